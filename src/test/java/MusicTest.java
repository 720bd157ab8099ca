import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * The menu tune and the sounds, through MicroEmulator's MMAPI players. This machine has no sound
 * device, so the players cannot make a sound: their state shows which one was started.
 */
public class MusicTest {
  @BeforeClass
  public static void start() {
    Emulator.startToMenu();
    GameCanvas.hintsOn = false; // no hint messages
  }

  static Player player(int id) {
    // Players are indexed by sound id. 0 is the menu tune and 4 the pick-up sound.
    return ((Player[]) Emulator.field("musicPlayers"))[id];
  }

  static void pickUpPoints() {
    Emulator.newGame(0);
    // The player is placed on points worth 20, so picking them up plays sound 4.
    Emulator.teleport(100, 192);
  }

  @Test
  public void theMenuTuneStartsWithTheFirstMenuAndASoundReachesItsPlayerInPlay() {
    Emulator.await(() -> player(0).getState() == Player.STARTED, "the menu tune");
    pickUpPoints();
    Emulator.await(() -> player(4).getState() == Player.STARTED, "the pick-up sound");
    assertNotEquals("the tune was stopped", Player.STARTED, player(0).getState());
  }

  @Test
  public void musicOffStopsItAllAndQueuesNothingAndOnQueuesAgain() {
    // Music is turned off and then on again, so the options end as they began.
    Emulator.toMenu();
    for (boolean on : new boolean[] {false, true}) {
      MenuTest.open(3, Emulator.OPTIONS);
      Emulator.press(Emulator.DOWN);
      Emulator.press(Emulator.FIRE);
      assertEquals(on, GameCanvas.musicOn);
      // All 13 players, ids 0 to 12, must be stopped after either toggle.
      for (int id = 0; id < 13; id++) {
        assertNotEquals("stopped", Player.STARTED, player(id).getState());
      }
      Emulator.press(Emulator.RIGHT_SOFT);
      pickUpPoints();
      Emulator.sleep(500);
      assertEquals(20, GameCanvas.score);
      // With music off, the pick-up sound is never started.
      assertEquals(on, player(4).getState() == Player.STARTED);
      Emulator.toMenu();
    }
  }
}
