/*
 * Checks the player's movement on stage 0 with its enemies removed: walking, a standing jump and
 * the jumps on keys 1, 2 and 3, crouching and dropping through a ledge, slopes and walls, and fall
 * damage. Positions are the player's feet in pixels, and y 192 is the ground line at every spot
 * used. A smaller y is higher, so lowestY finds the peak of a jump by sampling y every 10 ms while
 * the key is held.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MoveTest {
  @BeforeClass
  public static void start() {
    Emulator.startToMenu();
    GameCanvas.hintsOn = false; // no hint messages
  }

  /** A new game on stage 0, with its enemies taken out so that nothing pushes the player. */
  @Before
  public void newGame() {
    Emulator.newGame(0);
    Emulator.onlyEnemies();
  }

  /**
   * Waits for playerMode 0 before returning, so the next step starts from the ground.
   */
  static int lowestY(int key, int millis) {
    Emulator.display().keyPressed(key);
    int lowest = Emulator.y();
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
      lowest = Math.min(lowest, Emulator.y());
      Emulator.sleep(10);
    }
    Emulator.display().keyReleased(key);
    Emulator.await(() -> GameCanvas.playerMode == 0, "landing");
    return lowest;
  }

  @Test
  public void walkAndJumpUpStraightAndSideways() {
    Emulator.hold(Emulator.RIGHT, 600);
    assertTrue("walked right", Emulator.x() > 60);
    int x = Emulator.x();
    Emulator.hold(Emulator.LEFT, 300);
    assertTrue("walked left", Emulator.x() < x);
    Emulator.sleep(600); // standing still for a while: up jumps straight
    x = Emulator.x();
    assertTrue("up jumps", lowestY(Emulator.UP, 800) < 192 - 40);
    // An unchanged x after the jump shows the jump went straight up.
    assertEquals("straight up", x, Emulator.x());
    assertEquals(192, Emulator.y());
    assertTrue("2 jumps", lowestY('2', 800) < 192 - 40);
    lowestY('3', 800);
    // Key 3 must carry the player more than 20 px right, and key 1 more than 20 px left.
    assertTrue("3 jumps to the right", Emulator.x() > x + 20);
    x = Emulator.x();
    lowestY('1', 800);
    assertTrue("1 jumps to the left", Emulator.x() < x - 20);
  }

  @Test
  public void crouchStandAndDropThroughALedge() {
    Emulator.press(Emulator.DOWN);
    assertEquals("crouched", 1, GameCanvas.playerMode);
    // On solid ground a second down keeps the crouch at y 192; only on a ledge does it drop the
    // player through.
    Emulator.press(Emulator.DOWN);
    assertEquals("no dropping through the ground", 1, GameCanvas.playerMode);
    assertEquals(192, Emulator.y());
    Emulator.press(Emulator.UP);
    assertEquals("standing", 0, GameCanvas.playerMode);
    assertEquals(192, Emulator.y());
    Emulator.teleport(616, 150); // on the ledge whose top is 6 px into its tile
    // The first down crouches and the second drops the player through the ledge to the ground.
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.DOWN);
    Emulator.await(() -> Emulator.y() == 192 && GameCanvas.playerMode == 0, "the drop to the ground");
  }

  @Test
  public void slopesCarryAndWallsStop() {
    Emulator.teleport(200, 192);
    Emulator.hold(Emulator.RIGHT, 1000);
    // From x 200, a second of walking right climbs the slope onto the step, whose top is y 176.
    assertEquals("up the slope onto the step", 176, Emulator.y());
    Emulator.teleport(290, 192);
    Emulator.hold(Emulator.RIGHT, 900);
    // Starting at 290, the walk must stop short of x 313 and stay on the ground line.
    assertTrue("stopped by the wall", Emulator.x() < 320 - 7);
    assertEquals(192, Emulator.y());
    Emulator.teleport(300, 192); // a wall one tile high in place of the slope down from the step
    ((byte[]) Emulator.field("tileMap"))[11 * 64 + 17] = 1;
    ((byte[]) Emulator.field("tileFlags"))[11 * 64 + 17] = -32;
    // Index 11 * 64 + 17 = 721 is set to tile 1 with flags -32, which makes the low wall; walking
    // left from 300 then stops at exactly 296.
    Emulator.hold(Emulator.LEFT, 600);
    assertEquals("stopped by the low wall", 296, Emulator.x());
  }

  @Test
  public void aLongFallHurts() {
    Emulator.teleport(100, 70);
    // Setting playerMode to 3 makes the player fall from the spot just set.
    GameCanvas.playerMode = 3;
    Emulator.await(() -> Emulator.y() == 192, "the landing");
    // A 122 px fall costs no health while a 132 px fall costs 30, so the harmful height lies
    // between the two.
    assertEquals("a fall of 122 px", 100, GameCanvas.health);
    Emulator.teleport(100, 60);
    GameCanvas.playerMode = 3;
    Emulator.await(() -> Emulator.y() == 192, "the landing");
    assertEquals("a fall of 132 px", 70, GameCanvas.health);
  }
}
