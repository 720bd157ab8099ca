/*
 * Each test starts a game through its own newGame, which also removes every enemy. It then drives
 * GameCanvas by keys, by reflective calls such as reduceHealth, or by writing its static fields,
 * and waits for the resulting state. fallOffTheStage drops the player below the ground, and saved
 * tells whether the ss_save record store exists. All tests share one MIDlet, so a test leaves the
 * game where it ended, and the next newGame goes back to the menu first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Losing a life, game over, pause, the in-game menu and the cheats. */
public class PlayFlowTest {
  @BeforeClass
  public static void start() {
    Emulator.startToMenu();
    GameCanvas.hintsOn = false; // no hint messages
  }

  static void newGame(int stage) {
    Emulator.newGame(stage);
    Emulator.onlyEnemies();
  }

  static void fallOffTheStage() {
    Emulator.teleport(560, 205); // below the pit's platforms, or under a boss stage's ground
    // Mode 3 makes the player fall from below the ground.
    GameCanvas.playerMode = 3;
  }

  static boolean saved() {
    // The store is looked up by name in the emulator's list, not opened, so the check creates
    // nothing.
    for (String name : RecordStore.listRecordStores()) {
      if (name.equals("ss_save")) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void aLostLifeBringsTheHelperThenTheStageStartsOverAndSoDoesAFall() {
    newGame(0);
    Emulator.hold(Emulator.RIGHT, 800);
    // 100 damage takes all of the player's health. The asserts below trace the helper coming and
    // leaving, then a restart at x 40, y 192 with one life fewer.
    Emulator.call("reduceHealth", 100, false, 12);
    assertEquals("dying", 0x25, Emulator.intField("animation"));
    Emulator.await(() -> Emulator.intField("helperState") == 1, "the helper at the player");
    Emulator.await(() -> Emulator.intField("helperState") == 2, "the helper leaving");
    Emulator.await(() -> GameCanvas.health == 100, "the restart");
    assertEquals(2, GameCanvas.lives);
    assertEquals("at the start", 40, Emulator.x());
    assertEquals(192, Emulator.y());
    fallOffTheStage();
    // The fall costs a second life, bringing lives to 1, and again restarts at x 40.
    Emulator.await(() -> GameCanvas.lives == 1 && Emulator.y() == 192, "the restart after the fall");
    assertEquals(40, Emulator.x());
  }

  @Test
  public void onABossStageDyingOrFallingMovesOn() {
    newGame(5);
    Emulator.sleep(800); // past the moment of safety that a stage starts with
    Emulator.call("reduceHealth", 100, false, 12);
    // On boss stage 5, losing all health moves on to stage 6 rather than restarting.
    Emulator.await(() -> GameCanvas.stage == 6, "the next stage");
    Emulator.awaitPlay();
    GameCanvas.stage = 11;
    // As in Emulator.newGame, 0x3eb in nextState loads the stage just written, here boss stage 11.
    GameCanvas.nextState = 0x3eb;
    Emulator.awaitPlay();
    fallOffTheStage();
    Emulator.await(() -> GameCanvas.stage == 12, "the next stage");
    // Lives stay at 3 through both the death and the fall.
    assertEquals("no life lost", 3, GameCanvas.lives);
  }

  @Test
  public void theLastLifeLostDeletesTheSaveAndShowsTheHighScores() {
    newGame(0);
    // newGame has already saved, so ss_save exists before the last life is lost.
    assertTrue("each stage start saves", saved());
    GameCanvas.lives = 1;
    GameCanvas.score = 0;
    fallOffTheStage();
    // With score 0, the last fall ends at the high-score screen, and by then the save is deleted
    // and gameStarted is false.
    Emulator.await(() -> GameCanvas.state == Emulator.SCORES, "the high scores");
    assertFalse(saved());
    assertFalse(GameCanvas.gameStarted);
  }

  @Test
  public void theLeftSoftKeyAndTheHostPauseAndResumeWithNoKeyHeld() {
    newGame(0);
    Emulator.press(Emulator.LEFT_SOFT);
    assertTrue(GameCanvas.paused);
    int tick = GameCanvas.tick;
    Emulator.sleep(300);
    // tick standing still over 300 ms shows the game loop is held.
    assertEquals("held still", tick, GameCanvas.tick);
    Emulator.press(Emulator.LEFT_SOFT);
    assertFalse(GameCanvas.paused);
    // RIGHT stays held while another Displayable takes the screen; hideNotify pauses the game and
    // inputMask must drop to 0, so the key is forgotten.
    Emulator.display().keyPressed(Emulator.RIGHT);
    Emulator.sleep(300);
    Display display = Display.getDisplay(App.instance);
    display.setCurrent(new Form("call"));
    Emulator.await(() -> GameCanvas.paused, "the pause on hideNotify");
    assertEquals("no key held", 0, GameCanvas.inputMask);
    Emulator.display().keyReleased(Emulator.RIGHT);
    // Showing the canvas again does not resume; only the left soft key does, and an unchanged x
    // shows RIGHT no longer acts.
    display.setCurrent(GameCanvas.instance);
    Emulator.sleep(300);
    assertTrue("still paused on showNotify", GameCanvas.paused);
    Emulator.press(Emulator.LEFT_SOFT);
    int x = Emulator.x();
    Emulator.sleep(300);
    assertEquals("not walking", x, Emulator.x());
  }

  @Test
  public void theRightSoftKeyOpensTheMenuWhoseContinueReturnsToTheSameSpot() {
    newGame(2);
    // Walking right first moves the player off the start, so a matching x proves that continue
    // resumed at the same spot.
    Emulator.hold(Emulator.RIGHT, 800);
    int x = Emulator.x();
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.await(() -> GameCanvas.state == Emulator.MENU, "the main menu");
    // With a game under way, continue is item 0 and the menu opens on it.
    assertEquals("continue on top", 0, GameCanvas.menuCursor);
    Emulator.press(Emulator.FIRE);
    Emulator.await(() -> GameCanvas.state == Emulator.PLAY, "play");
    assertEquals(2, GameCanvas.stage);
    assertEquals(x, Emulator.x());
  }

  @Test
  public void cheatsToggleGodModeAndSkipAStageButNotPastTheLast() {
    newGame(0);
    // Typing 04630 toggles godMode each time, as the two asserts show, and 0538350 skips to the
    // next stage.
    Emulator.type("04630");
    assertTrue(GameCanvas.godMode);
    // With god mode on, 30 damage leaves health at 100.
    Emulator.call("reduceHealth", 30, false, 12);
    assertEquals("no damage", 100, GameCanvas.health);
    Emulator.type("04630");
    assertFalse(GameCanvas.godMode);
    Emulator.type("0538350");
    Emulator.await(() -> GameCanvas.stage == 1, "the next stage");
    Emulator.awaitPlay();
    // On stage 16 the skip code leaves both stage and nextState unchanged after 500 ms, so it does
    // not go past stage 16.
    GameCanvas.stage = 16;
    GameCanvas.nextState = 0x3eb;
    Emulator.awaitPlay();
    Emulator.type("0538350");
    Emulator.sleep(500);
    assertEquals(16, GameCanvas.stage);
    assertEquals(0, GameCanvas.nextState);
  }
}
