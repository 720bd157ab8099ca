/*
 * Starts the game and checks its start-up: the logo state, the menu splash, then the main menu. It
 * also checks that the data and images read while loading are present, and that pausing and
 * resuming the app keeps the same canvas on the display.
 */
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

public class StartTest {
  @Test
  public void logoThenLoadingAndTheMenuSplashThenTheMainMenuAndAfterAPauseTheSameCanvas()
      throws Exception {
    Emulator.start();
    Emulator.await(() -> GameCanvas.state == 0x68, "the logo");
    assertEquals("the logo", 0x203048, Emulator.pixel(4, 4));
    Emulator.await(() -> Emulator.pixel(4, 4) == 0x402018, "the menu splash");
    Emulator.await(() -> GameCanvas.state == Emulator.MENU, "the main menu");
    // what the eleven loading steps read
    assertNotNull(GameCanvas.partIds);
    assertNotNull(GameCanvas.textData);
    assertNotNull(GameCanvas.lookupValues);
    assertNotNull(GameCanvas.fontImages[1]);
    assertNotNull(GameCanvas.sheetImages[8]);
    assertNotNull(GameCanvas.panelImage);
    // Cursor 1, since the continue item is left out.
    assertEquals("continue is left out with no game and no save", 1, GameCanvas.menuCursor);
    GameCanvas canvas = GameCanvas.instance;
    MIDletAccess host = MIDletBridge.getMIDletAccess();
    // Pausing and resuming through the host must reuse the existing canvas, not build a new one.
    host.pauseApp();
    host.startApp();
    assertSame(canvas, GameCanvas.instance);
    assertSame(canvas, Display.getDisplay(App.instance).getCurrent());
  }
}
