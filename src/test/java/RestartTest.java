import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Options, high scores and the saved game are in the record stores, which outlast a restart. */
public class RestartTest {
  /**
   * This separate home holds the record store files of both runs.
   */
  static final File HOME = new File("target/restart-home").getAbsoluteFile();

  /** The first run, in a JVM of its own: turns hints off, enters a high score, saves a game. */
  public static void main(String[] args) {
    // With file storage, the record stores are kept under user.home and outlast the JVM.
    Emulator.startToMenu("--rms", "file");
    MenuTest.open(3, Emulator.OPTIONS);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.await(() -> GameCanvas.state == Emulator.MENU, "the main menu");
    // the last life lost, falling into the pit, with 77 points: the name entry
    Emulator.newGame(0);
    GameCanvas.lives = 1;
    GameCanvas.score = 77;
    Emulator.teleport(560, 200);
    GameCanvas.playerMode = 3;
    Emulator.await(() -> GameCanvas.state == Emulator.NAME_ENTRY, "the name entry");
    // FIRE and then the right soft key enter a one-letter name.
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.await(() -> GameCanvas.state == Emulator.SCORES, "the high scores");
    // a game on boss stage 5 with 123 points, left by exit, which saves it
    Emulator.newGame(5);
    GameCanvas.score = 123;
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.await(() -> GameCanvas.state == Emulator.MENU, "the main menu");
    // From the in-game menu, with continue at item 0, UP wraps to exit. Leaving this way saves the
    // game.
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.FIRE);
    Emulator.await(() -> MIDletBridge.getCurrentMIDlet() != App.instance, "the MIDlet to end");
    // The game's threads never stop, so the JVM is ended here. Its exit code 0 is checked by the
    // test.
    System.exit(0);
  }

  @Test
  public void optionsHighScoresAndTheSavedGameAreBackAfterARestart() throws Exception {
    // Files left by an earlier run would spoil the check.
    new ProcessBuilder("rm", "-rf", HOME.getPath()).start().waitFor();
    // The first run is a separate JVM with user.home set to HOME. Its output goes to a log file.
    Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Djava.awt.headless=true", "-Duser.home=" + HOME, "-cp", System.getProperty("java.class.path"),
        "RestartTest").redirectErrorStream(true).redirectOutput(new File("target/restart-first-run.log"))
        .start();
    assertEquals("the first run", 0, first.waitFor());
    // This JVM then reads the same stores the first run left.
    System.setProperty("user.home", HOME.getPath());
    Emulator.startToMenu("--rms", "file");
    assertFalse("hints stay off", GameCanvas.hintsOn);
    assertEquals(77, GameCanvas.hofScores[0]);
    assertEquals("the name typed", 1, GameCanvas.hofNameLengths[0]);
    assertEquals("continue is offered", 0, GameCanvas.menuCursor);
    Emulator.press(Emulator.FIRE);
    Emulator.awaitPlay();
    assertEquals(5, GameCanvas.stage);
    // The boss stage's tables must be loaded along with the saved game.
    assertEquals("the boss stage's tables", 60, GameCanvas.lookupValues[GameCanvas.rowStart[82] + 3]);
    assertEquals(123, GameCanvas.score);
    assertEquals(3, GameCanvas.lives);
  }
}
