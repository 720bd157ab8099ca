/*
 * JUnit tests that drive the game from its main menu through the emulator: a new game, stage
 * exits, the boss stages, the last boss with its ending, and the high-score name entry. Each test
 * moves, teleports or directly sets state on the player, then waits on GameCanvas's static fields
 * or on screen pixels before asserting. All tests share one running game, started once in start(),
 * so each opens with its own toMenu or newGame call instead of relying on what an earlier test
 * left.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** New game, stage clear, the boss stages, the ending and the high-score name entry. */
public class StageFlowTest {
  /**
   * Colours sampled at fixed screen pixels to tell whether the HUD strip, the health bar and the
   * lives icon are drawn.
   */
  static final int HUD = 0xfbcc98, HEALTH = 0xed1b23, LIFE_ICON = 0x3060c0;

  @BeforeClass
  public static void start() {
    Emulator.startToMenu();
    // Hint messages would stop play until closed, which would stall the waits below.
    GameCanvas.hintsOn = false; // no hint messages
  }

  /**
   * Waits until the stage number is set and the pending state reaches the value the tests treat as
   * loading, and then until play resumes.
   */
  static void awaitStage(int stage) {
    Emulator.await(() -> GameCanvas.stage == stage && GameCanvas.pendingState == 0x3eb, "stage " + stage + " loading");
    Emulator.awaitPlay();
  }

  @Test
  public void aNewGameShowsLevelOneThenTheStageWithTheHudAndTheCameraFollows() {
    Emulator.toMenu();
    // Cursor 1 is the first item shown when no game or save exists, as StartTest asserts.
    GameCanvas.menuCursor = 1;
    Emulator.press(Emulator.FIRE);
    Emulator.await(() -> GameCanvas.pendingState == 0x3eb, "the loading text");
    // The entry at index 0x32 marks where the loading text ends; its last two values are the stage
    // number's tens digit, -1 when there is none, and its ones digit.
    int end = GameCanvas.textOffsets[0x32];
    assertEquals("level 1: no tens", -1, GameCanvas.textData[end - 2]);
    assertEquals("level 1", 1, GameCanvas.textData[end - 1]);
    Emulator.await(() -> Emulator.pixel(4, 4) == HUD, "the loading screen");
    Emulator.awaitPlay();
    assertEquals(0, GameCanvas.stage);
    assertEquals("the health bar", HEALTH, Emulator.pixel(22, 7));
    assertEquals("the lives icon", LIFE_ICON, Emulator.pixel(4, 8));
    assertEquals("the soft-key captions' strip", HUD, Emulator.pixel(100, 204));
    int scroll = Emulator.intField("scrollX");
    Emulator.hold(Emulator.RIGHT, 2500);
    // The player's position on screen; the test takes the view to be 208 pixels wide.
    int x = Emulator.x() - Emulator.intField("scrollX");
    assertTrue("the camera moved", Emulator.intField("scrollX") > scroll);
    assertTrue("the player is in view", x > 0 && x < 208);
  }

  @Test
  public void theExitLeadsToTheNextStageAndTheBossStagesPlayByTheirOwnRules() {
    Emulator.newGame(4);
    Emulator.onlyEnemies();
    Emulator.teleport(990, 192);
    Emulator.hold(Emulator.RIGHT, 300);
    awaitStage(5);
    // The value at this row and column is 60 after a boss stage's tables load and 24 after a
    // normal stage's, so it shows which tables are in use.
    assertEquals("a boss stage's tables", 60, GameCanvas.lookupValues[GameCanvas.rowStart[82] + 3]);
    Emulator.newGame(0);
    assertEquals("a new game's tables", 24, GameCanvas.lookupValues[GameCanvas.rowStart[82] + 3]);
    Emulator.newGame(5);
    // On a boss stage the lives icon is not drawn and DOWN leaves playerMode at 0.
    assertNotEquals("no lives shown", LIFE_ICON, Emulator.pixel(4, 8));
    Emulator.press(Emulator.DOWN);
    assertEquals("no crouching", 0, GameCanvas.playerMode);
    assertEquals(0, GameCanvas.loadedTileset);
    Emulator.onlyEnemies();
    Emulator.teleport(290, 192);
    Emulator.hold(Emulator.RIGHT, 400);
    awaitStage(6);
    assertEquals("the second tile set", 1, GameCanvas.loadedTileset);
    assertEquals("the normal tables again", 24, GameCanvas.lookupValues[GameCanvas.rowStart[82] + 3]);
    // Jumps straight to stage 11 by setting the stage and the next state, skipping stages 7 to 10.
    GameCanvas.stage = 11;
    GameCanvas.nextState = 0x3eb;
    Emulator.awaitPlay();
    Emulator.onlyEnemies();
    Emulator.teleport(290, 192);
    Emulator.hold(Emulator.RIGHT, 400);
    awaitStage(12);
    // The tile set in use goes from 0 to 1 at stage 6 and to 2 at stage 12.
    assertEquals("the third tile set", 2, GameCanvas.loadedTileset);
  }

  @Test
  public void theLastBossFliesOffToTheEndingThenTheGameEnds() {
    Emulator.newGame(16);
    GameCanvas.godMode = true;
    GameCanvas.score = 0;
    int boss = Emulator.entity(54);
    ((byte[]) Emulator.field("enemyHealth"))[boss] = 1;
    // Paused, so that setPlayerX and tryAttack can be called directly without the game loop moving
    // anything in between.
    GameCanvas.paused = true;
    Emulator.sleep(150);
    GameCanvas.weapon = 0;
    Emulator.call("setPlayerX", Emulator.entityX(boss) - 28); // a reach to 8 px short of its middle
    assertTrue("the boss's wider body is hit", (Boolean) Emulator.call("tryAttack", 0));
    GameCanvas.paused = false;
    GameCanvas.weapon = 4; // the longest reach, handed out on stage 2
    Emulator.teleport(Emulator.entityX(boss) - 24, 192);
    // At most ten presses, stopping as soon as the boss's health reaches 0.
    for (int i = 0; i < 10 && ((byte[]) Emulator.field("enemyHealth"))[boss] > 0; i++) {
      Emulator.press(Emulator.FIRE);
    }
    Emulator.await(() -> GameCanvas.state == Emulator.ENDING, "the ending");
    assertTrue("the boss's points", GameCanvas.score > 0);
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.await(() -> GameCanvas.state == Emulator.NAME_ENTRY, "the name entry");
    // Once the ending is dismissed, the game counts as over before the name entry opens.
    assertTrue("the game is over", !GameCanvas.gameStarted);
    // through the exit with no points: the high-score table
    Emulator.newGame(16);
    Emulator.onlyEnemies();
    GameCanvas.score = 0;
    Emulator.teleport(280, 192);
    Emulator.hold(Emulator.RIGHT, 400);
    Emulator.await(() -> GameCanvas.state == Emulator.ENDING, "the ending");
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.await(() -> GameCanvas.state == Emulator.SCORES, "the high scores");
  }

  @Test
  public void theNameEntryGridTypesAStoredSortedHighlightedName() throws Exception {
    Emulator.newGame(0);
    GameCanvas.hofScores[0] = 50000;
    GameCanvas.score = 40000;
    GameCanvas.lives = 1;
    // With one life left and playerMode 3, losing that life ends the game; 40000 earns a table
    // row, so the name entry opens.
    Emulator.teleport(560, 200); // over the pit, below its platforms
    GameCanvas.playerMode = 3;
    Emulator.await(() -> GameCanvas.state == Emulator.NAME_ENTRY, "the name entry");
    GameCanvas.textLength = 0;
    // Pairs of key and expected cursor: from 0, RIGHT gives 1, DOWN gives 9, LEFT gives 8 and UP
    // gives 0, so the grid is eight cells wide.
    int[] moves = {Emulator.RIGHT, 1, Emulator.DOWN, 9, Emulator.LEFT, 8, Emulator.UP, 0};
    for (int i = 0; i < moves.length; i += 2) {
      Emulator.press(moves[i]);
      assertEquals(moves[i + 1], Emulator.intField("gridCursor"));
    }
    Emulator.press(Emulator.FIRE);
    assertEquals(1, GameCanvas.textLength);
    assertEquals("A", 10, GameCanvas.textBuffer[0]);
    // Five rounds of DOWN, RIGHT, RIGHT move the cursor diagonally to the cell that deletes.
    for (int i = 0; i < 5; i++) {
      Emulator.press(Emulator.DOWN);
      Emulator.press(Emulator.RIGHT);
      Emulator.press(Emulator.RIGHT);
    }
    Emulator.press(Emulator.FIRE);
    assertEquals("the last cell deletes", 0, GameCanvas.textLength);
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.LEFT); // W
    // Twenty presses go past the width limit, so the name stops growing before full reaches 20.
    for (int i = 0; i < 20; i++) {
      Emulator.press(Emulator.FIRE);
    }
    int full = GameCanvas.textLength;
    assertTrue("a name stops at 96 px",
               (Integer) Emulator.call("measureText", 0, GameCanvas.textBuffer, 0, full) <= 96 && full < 20);
    Emulator.press(Emulator.POUND);
    assertEquals("# deletes", full - 1, GameCanvas.textLength);
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.await(() -> GameCanvas.state == Emulator.SCORES, "the high scores");
    assertEquals(50000, GameCanvas.hofScores[0]);
    assertEquals("sorted below the better score", 40000, GameCanvas.hofScores[1]);
    // The new row, second in the table, is drawn in the highlight colour.
    Emulator.await(() -> Emulator.pixel(27 + 20, 74 + 10) == 0x822723, "the new row highlighted");
    RecordStore store = RecordStore.openRecordStore("ss_hof", false);
    DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    store.closeRecordStore();
    // Skips the bytes before the position the test expects to hold the second row's score, since
    // 40000 sorted below 50000.
    saved.skipBytes(10 + 30 + 4 + 30);
    assertEquals("stored", 40000, saved.readInt());
  }
}
