/*
 * Tests for stage 0's pick-ups, hint messages, hazards, bomb dropper, steam vent, crumbling
 * platform and lift. Before each test, hints are turned off and a new game starts on stage 0. Each
 * test teleports the player to a spot on the stage, then waits on health, lives, score, entities,
 * or on effects found by scanning projectileType.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Pick-ups and hazards of stage 0. */
public class StageTest {
  @BeforeClass
  public static void start() {
    Emulator.startToMenu();
  }

  @Before
  public void newGame() {
    GameCanvas.hintsOn = false; // hint messages only where a test wants them
    Emulator.newGame(0);
    Emulator.onlyEnemies();
  }

  /**
   * Scans every projectile slot for the given type; the tests use negative types for the effects
   * they await, such as the pop-up, the bubble and the explosion.
   */
  static boolean effect(int type) {
    byte[] types = (byte[]) Emulator.field("projectileType");
    for (int i = 0; i < types.length; i++) {
      if (types[i] == type) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void pickUpsGiveALifeHealthAndPointsWithAPopUp() {
    Emulator.teleport(100, 192);
    // 10 points doubled: 10 << 1 = 20.
    assertEquals("points, doubled on normal", 10 << 1, GameCanvas.score);
    Emulator.await(() -> effect(-5), "the points' pop-up");
    Emulator.teleport(520, 192);
    assertTrue("health is not taken at full health", Emulator.entity(2) >= 0);
    // A health pick-up is taken only once health is below full; from 50 it gives back 10.
    GameCanvas.health = 50;
    Emulator.await(() -> GameCanvas.health == 60, "health");
    Emulator.teleport(790, 48);
    Emulator.hold(Emulator.RIGHT, 400);
    // Lives start at 3, so the extra life makes 4; falling off the stage later brings them to 2.
    assertEquals("an extra life", 4, GameCanvas.lives);
  }

  @Test
  public void hintsOpenAMessageThatTheRightSoftKeyClosesUnlessHintsAreOff() {
    Emulator.teleport(72, 192);
    Emulator.sleep(300);
    assertEquals("hints off: no message", -1, GameCanvas.messageIndex);
    assertTrue("the hint stays", Emulator.entity(20) >= 0);
    GameCanvas.hintsOn = true;
    Emulator.await(() -> GameCanvas.messageIndex == 0, "message 0");
    // The tick counter stays frozen while a message is open.
    int tick = GameCanvas.tick;
    Emulator.sleep(300);
    assertEquals("play waits for the message", tick, GameCanvas.tick);
    Emulator.press(Emulator.FIRE);
    assertEquals("only the right soft key closes it", 0, GameCanvas.messageIndex);
    Emulator.press(Emulator.RIGHT_SOFT);
    assertEquals(-1, GameCanvas.messageIndex);
    assertEquals("taken", -1, Emulator.entity(20));
  }

  @Test
  public void spikesAndDeepWaterHurtAndWaterBubbles() {
    Emulator.teleport(384, 192);
    Emulator.hold(Emulator.RIGHT, 150);
    // Spikes take 15 of the full 100 health.
    Emulator.await(() -> GameCanvas.health == 100 - 15, "the spikes");
    Emulator.teleport(464, 192);
    Emulator.await(() -> effect(-6), "a bubble");
    assertTrue("the water", GameCanvas.health < 100 - 15);
  }

  @Test
  public void theDropperDropsABombThatExplodesAndTheVentBlowsSteam() {
    Emulator.teleport(880, 192);
    Emulator.await(() -> effect(4), "the bomb");
    assertEquals("the dropper is spent", -1, Emulator.entity(14));
    Emulator.await(() -> effect(-1), "the explosion");
    // The explosion takes 20.
    assertEquals(100 - 20, GameCanvas.health);
    Emulator.teleport(920, 192);
    Emulator.await(() -> GameCanvas.health < 80, "the steam");
    assertTrue("the steam", effect(5));
    assertTrue("the player shows it", GameCanvas.ventHitTimer >= 0);
  }

  @Test
  public void aCrumblingPlatformFallsAfterItIsSteppedOn() {
    int platform = Emulator.entity(8);
    Emulator.teleport(538, 192);
    Emulator.hold(Emulator.RIGHT, 250);
    assertEquals("standing on it", platform, Emulator.intField("ridingPlatform"));
    // The platform either moves below 192 or is removed.
    Emulator.await(() -> Emulator.entityY(platform) > 192 || Emulator.entity(8) < 0, "the fall");
    Emulator.await(() -> GameCanvas.lives == 2, "the player falling off the stage");
  }

  @Test
  public void theLiftCarriesThePlayer() {
    int lift = Emulator.entity(15);
    byte[] speed = (byte[]) Emulator.field("enemyTimer");
    Emulator.teleport(744, 192);
    // Waits until the lift is at the bottom and its speed, kept in enemyTimer, is negative, so it
    // is about to rise.
    Emulator.await(() -> Emulator.entityY(lift) >= 180 && speed[lift] < 0, "the lift at the bottom");
    Emulator.hold('2', 900);
    Emulator.await(() -> Emulator.intField("ridingPlatform") == lift, "landing on the lift");
    int y = Emulator.y();
    Emulator.sleep(500);
    assertTrue("carried up", Emulator.y() < y);
    // While riding, the player's y matches the lift's.
    assertEquals(Emulator.entityY(lift), Emulator.y());
  }
}
