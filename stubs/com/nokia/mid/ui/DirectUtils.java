// Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. The phone's
// version returns a DirectGraphics view of the Graphics; GameCanvas ignores the result, so this
// returns the Graphics itself.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
  public static Graphics getDirectGraphics(Graphics g) {
    return g;
  }
}
