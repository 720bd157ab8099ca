import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the phone starts: it shows the one GameCanvas, which runs the whole game. */
public final class App extends MIDlet {
  public static App instance;
  private GameCanvas canvas;

  protected void startApp() {
    instance = this;
    // startApp runs again after every resume from pauseApp, so the canvas is made once and the
    // game keeps its state.
    if (canvas == null) {
      canvas = new GameCanvas();
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  public static void exit() {
    instance.notifyDestroyed();
  }
}
