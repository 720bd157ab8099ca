import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.fail;

/**
 * Runs the real App in MicroEmulator's headless mode inside the test JVM, on a 208x208 screen,
 * presses keys through the emulator's display and reads GameCanvas's static state. The game never
 * stops its threads, so each test class runs in a JVM of its own (see the pom).
 */
final class Emulator {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, POUND = 35;
  static final int PLAY = 0x70, MENU = 0x71, ABOUT = 0x72, OPTIONS = 0x73, SCORES = 0x74;
  static final int NAME_ENTRY = 0x75, HELP = 0x76, ENDING = 0x7a;

  /** Starts the MIDlet and waits for the main menu; options go to the emulator. */
  static void startToMenu(String... options) {
    start(options);
    await(() -> GameCanvas.state == MENU, "the main menu");
  }

  static void start(String... options) {
    List<String> args = new ArrayList<>(Arrays.asList(options));
    // The caller's options must come before these, and the MIDlet class name goes last. The system
    // class loader lets the tests read the same GameCanvas statics the running game writes.
    args.addAll(Arrays.asList("--usesystemclassloader", "--resizableDevice", "208", "208", "App"));
    Headless.main(args.toArray(new String[0]));
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Presses and releases a key, holding it for a few game ticks. */
  static void press(int key) {
    hold(key, 150);
  }

  static void hold(int key, int millis) {
    // Both calls go through the display, on this thread, while the game reads keys on its own
    // thread.
    display().keyPressed(key);
    sleep(millis);
    display().keyReleased(key);
    // The pause after the release lets the game see it before the next key comes.
    sleep(150);
  }

  /** Presses the digit keys of a number, one after another. */
  static void type(String digits) {
    for (char digit : digits.toCharArray()) {
      // The char widens to its character code, so '2' sends key code 50.
      press(digit);
    }
  }

  static void await(BooleanSupplier condition, String what) {
    // Thirty seconds. A timeout names the state in hex so it can be matched against the constants
    // above.
    long deadline = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        fail("timed out waiting for " + what + " (state 0x" + Integer.toHexString(GameCanvas.state) + ")");
      }
      sleep(20);
    }
  }

  /** Waits for the game to come back to play after a loading screen. */
  static void awaitPlay() {
    // All three state fields must be settled, and the extra 300 ms lets the stage run a few ticks.
    await(() -> GameCanvas.state == PLAY && GameCanvas.nextState == 0 && GameCanvas.pendingState == 0,
          "play");
    sleep(300);
  }

  /** Starts a new game from the main menu (going back to it first), on the given stage. */
  static void newGame(int stage) {
    toMenu();
    // Item 1 is the first item below continue, whether or not continue is shown.
    GameCanvas.menuCursor = 1;
    press(FIRE);
    awaitPlay();
    if (stage != 0) {
      // The stage has to be set before nextState is written, because the game's thread may act on
      // nextState at once.
      GameCanvas.stage = stage;
      GameCanvas.nextState = 0x3eb;
      awaitPlay();
    }
  }

  /** Goes back to the main menu, once any command the game has under way is done. */
  static void toMenu() {
    GameCanvas.paused = false;
    // These are cleared so that a pause or an open message left by an earlier test does not carry
    // over.
    GameCanvas.messageIndex = -1;
    await(() -> {
      // A menu switch is asked for only while no other change is pending, so a change already
      // under way is not overwritten. The check repeats on every poll.
      if (GameCanvas.state != MENU && GameCanvas.nextState == 0 && GameCanvas.pendingState == 0) {
        GameCanvas.nextState = MENU;
      }
      return GameCanvas.state == MENU && GameCanvas.nextState == 0;
    }, "the main menu");
  }

  /** Puts the player's feet at x, y, with the camera on it, while the game is held still. */
  static void teleport(int x, int y) {
    // The game is held still so its thread cannot move the player between the writes below.
    GameCanvas.paused = true;
    sleep(150);
    // y is set before x. scrollX becomes x minus 104, half the 208-px screen, so x 600 gives
    // scrollX 496.
    call("setPlayerY", y);
    call("setPlayerX", x);
    set("previousPlayerX", x);
    set("scrollX", x - 104);
    GameCanvas.paused = false;
    sleep(150);
  }

  static int x() {
    return intField("playerX");
  }

  static int y() {
    return intField("playerY");
  }

  /** Takes out every enemy but those of the given types. */
  static void onlyEnemies(int... kept) {
    byte[] types = (byte[]) Emulator.field("enemyTypes");
    for (int i = 0; i < types.length; i++) {
      // Entries below 50 always stay. From 50 up, an entry stays only if it is listed, so no
      // arguments clears them all.
      boolean keep = types[i] < 50;
      for (int type : kept) {
        keep |= types[i] == type;
      }
      types[i] = keep ? types[i] : 0;
    }
  }

  /** The first entity of a type in the loaded stage, or -1. */
  static int entity(int type) {
    byte[] types = (byte[]) field("enemyTypes");
    for (int i = 0; i < types.length; i++) {
      if (types[i] == type) {
        return i;
      }
    }
    return -1;
  }

  static int entityX(int index) {
    return ((short[]) field("enemyX"))[index];
  }

  static int entityY(int index) {
    return ((short[]) field("enemyY"))[index];
  }

  /** Calls one of GameCanvas's private static methods. */
  static Object call(String name, Object... args) {
    try {
      for (java.lang.reflect.Method method : GameCanvas.class.getDeclaredMethods()) {
        // The match is by name and argument count only, so the first such overload wins. The boxed
        // arguments are unboxed by invoke.
        if (method.getName().equals(name) && method.getParameterCount() == args.length) {
          method.setAccessible(true);
          return method.invoke(null, args);
        }
      }
      throw new IllegalArgumentException(name);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  static void sleep(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The emulator's screen as last painted. */
  static BufferedImage screen() {
    J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
  }

  static int pixel(int x, int y) {
    // The alpha byte is dropped so the result compares with plain 0xRRGGBB constants.
    return screen().getRGB(x, y) & 0xffffff;
  }

  /** A static field of GameCanvas that it keeps private. */
  static Object field(String name) {
    try {
      Field field = GameCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  static int intField(String name) {
    return ((Number) field(name)).intValue();
  }

  static void set(String name, Object value) {
    try {
      Field field = GameCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
