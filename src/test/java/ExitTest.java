/*
 * Picks exit, up from the menu's first item, and waits until the emulator no longer runs App's
 * MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test
  public void exitEndsTheMidlet() {
    Emulator.startToMenu();
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.FIRE);
    Emulator.await(() -> MIDletBridge.getCurrentMIDlet() != App.instance, "the MIDlet to end");
  }
}
