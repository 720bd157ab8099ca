/*
 * Drives combat in the emulator: the attack combo, weapons handed out by stage messages, the
 * power-up that is only taken crouching, an enemy that notices, chases, strikes and dies, and a
 * ranged enemy's shot. Each test starts its own game through Emulator.newGame and, where needed,
 * removes other enemies with onlyEnemies. It then presses keys and reads GameCanvas's static
 * fields, either public ones or through reflection.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FightTest {
  @BeforeClass
  public static void start() {
    Emulator.startToMenu();
    GameCanvas.hintsOn = false; // no hint messages
  }

  @Test
  public void attacksChainACombo() {
    Emulator.newGame(0);
    Emulator.press(Emulator.FIRE);
    assertEquals("the attack of weapon 0", 0x26, Emulator.intField("animation"));
    // Each blow pressed inside the chain's window moves the weapon one step, 1, 2, then back to 0,
    // and a fourth gives 1 again; the 200 ms gaps keep the presses apart as separate blows.
    for (int weapon : new int[] {1, 2, 0}) {
      Emulator.sleep(200);
      Emulator.press(Emulator.FIRE);
      assertEquals("a fresh blow raises the weapon", weapon, GameCanvas.weapon);
    }
    Emulator.sleep(200);
    Emulator.press(Emulator.FIRE);
    assertEquals(1, GameCanvas.weapon);
    // Left alone for 1.5 s, the chain lapses and the weapon falls back to 0.
    Emulator.sleep(1500);
    assertEquals("the chain runs out", 0, GameCanvas.weapon);
  }

  @Test
  public void theWeaponMessagesHandOutWeaponsThreeAndFour() {
    for (int stage = 1; stage <= 2; stage++) {
      Emulator.newGame(stage);
      // Stage 1 shows message 10 and stage 2 shows message 11. Dismissing the message with the
      // right soft key leaves weapon 3 or weapon 4.
      int message = 9 + stage;
      Emulator.display().keyPressed(Emulator.RIGHT);
      Emulator.await(() -> GameCanvas.messageIndex == message, "the message");
      Emulator.display().keyReleased(Emulator.RIGHT);
      Emulator.press(Emulator.RIGHT_SOFT);
      assertEquals(-1, GameCanvas.messageIndex);
      assertEquals(2 + stage, GameCanvas.weapon);
    }
  }

  @Test
  public void thePowerUpIsTakenCrouchingAndThrowsTheNextAttack() {
    Emulator.newGame(0);
    Emulator.onlyEnemies();
    // Stage 0's power-up lies at x 968 on the ground line y 192; merely standing there must leave
    // the weapon at 0.
    Emulator.teleport(968, 192);
    Emulator.sleep(300);
    assertEquals("not taken standing", 0, GameCanvas.weapon);
    Emulator.press(Emulator.DOWN);
    assertEquals(5, GameCanvas.weapon);
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.FIRE);
    // Slot 0 of projectileType turning 3 is the thrown slash; after it is thrown, the weapon is
    // back to the one held before.
    Emulator.await(() -> ((byte[]) Emulator.field("projectileType"))[0] == 3, "the thrown slash");
    assertEquals("back to the weapon held before", 0, GameCanvas.weapon);
  }

  @Test
  public void anEnemyNoticesChasesStrikesAndDiesInAnArcForPoints() {
    Emulator.newGame(0);
    Emulator.onlyEnemies(50);
    int enemy = Emulator.entity(50);
    int start = Emulator.entityX(enemy);
    Emulator.teleport(600, 192);
    // alert aliases the game's own enemyAlertTimer array, so the await below sees each change
    // without another reflective read; health works the same way further down.
    byte[] alert = (byte[]) Emulator.field("enemyAlertTimer");
    Emulator.await(() -> alert[enemy] > 0, "the enemy to notice the player");
    Emulator.await(() -> GameCanvas.health < 100, "a strike");
    assertTrue("it came closer", Emulator.entityX(enemy) < start);
    byte[] health = (byte[]) Emulator.field("enemyHealth");
    int before = health[enemy];
    Emulator.press(Emulator.FIRE);
    Emulator.sleep(300);
    assertTrue("hit", health[enemy] < before);
    // Up to 20 more blows, stopping as soon as the enemy's health reaches 0.
    for (int i = 0; i < 20 && health[enemy] > 0; i++) {
      Emulator.press(Emulator.FIRE);
    }
    assertEquals("dying", 3, ((byte[]) Emulator.field("enemyState"))[enemy]);
    // Type 50 is worth 20 points, shifted left once to 40 on normal difficulty.
    assertEquals("its points, doubled on normal", 20 << 1, GameCanvas.score);
    // While dying, the enemy rises more than 32 px above the ground line.
    Emulator.await(() -> Emulator.entityY(enemy) < 192 - 32, "the arc");
  }

  @Test
  public void aRangedEnemyShoots() {
    Emulator.newGame(0);
    Emulator.onlyEnemies(52);
    // God mode keeps the player alive while the test waits for a shot.
    GameCanvas.godMode = true;
    Emulator.teleport(770, 192);
    Emulator.await(() -> ((byte[]) Emulator.field("projectileType"))[0] == 1, "a shot");
  }
}
