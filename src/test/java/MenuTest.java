/*
 * Exercises the main menu and its screens through key presses: cursor movement and both select
 * keys, the options and their save to the record store, the default high-score table, help's
 * wrapping, pictures and scroll marks, and about's lines. A single MIDlet serves every test.
 * backToTheMenu returns to the menu before each test, and open walks the cursor down to an item
 * and waits for that item's state. Checks on what is drawn read pixels from the emulator's last
 * painted screen and look for the exact INK and DOOR colours.
 */
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest {
  /**
   * Exact RGB values looked for on screen: INK is the colour of text and of help's scroll marks,
   * and DOOR is a colour found inside help's first picture.
   */
  static final int INK = 0x2a1a10, DOOR = 0x8a5a2a;

  @BeforeClass
  public static void start() {
    Emulator.startToMenu();
  }

  @Before
  public void backToTheMenu() {
    // The right soft key backs out of every screen this class opens.
    if (GameCanvas.state != Emulator.MENU) {
      Emulator.press(Emulator.RIGHT_SOFT);
      Emulator.await(() -> GameCanvas.state == Emulator.MENU, "the main menu");
    }
  }

  static void open(int item, int state) {
    // Only down is pressed, so items above the cursor are reached by wrapping; item must be one
    // the cursor can land on, or the loop does not end.
    while (GameCanvas.menuCursor != item) {
      Emulator.press(Emulator.DOWN);
    }
    Emulator.press(Emulator.FIRE);
    Emulator.await(() -> GameCanvas.state == state, "menu item " + item);
  }

  /**
   * The bounds are inclusive, so 27 to 100 covers 74 columns; the scan returns at the first INK
   * pixel.
   */
  static boolean inkIn(int left, int top, int right, int bottom) {
    for (int y = top; y <= bottom; y++) {
      for (int x = left; x <= right; x++) {
        if (Emulator.pixel(x, y) == INK) {
          return true;
        }
      }
    }
    return false;
  }

  @Test
  public void theCursorSkipsTheLeftOutContinueAndBothSelectKeysOpenAnItem() {
    // A fresh menu leaves continue out, so the items run 1 to 6, and up from 1 wraps to 6.
    GameCanvas.menuCursor = 1;
    Emulator.press(Emulator.UP);
    assertEquals("up from the first item wraps to exit, past continue", 6, GameCanvas.menuCursor);
    Emulator.press(Emulator.DOWN);
    assertEquals(1, GameCanvas.menuCursor);
    Emulator.press(Emulator.DOWN);
    // Fire opens item 2, the high scores; after the menu comes back, the left soft key opens the
    // same item.
    Emulator.press(Emulator.FIRE);
    Emulator.await(() -> GameCanvas.state == Emulator.SCORES, "high scores by Enter");
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.await(() -> GameCanvas.state == Emulator.MENU, "the main menu");
    assertEquals("the cursor is kept", 2, GameCanvas.menuCursor);
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.await(() -> GameCanvas.state == Emulator.SCORES, "high scores by the left soft key");
  }

  @Test
  public void optionsCycleAndAChangeIsSavedToTheRecordStore() throws Exception {
    open(3, Emulator.OPTIONS);
    // Difficulty cycles modulo 3, so starting from 1 three presses give 2, 0, 1.
    int difficulty = GameCanvas.difficultySetting;
    for (int i = 0; i < 3; i++) {
      Emulator.press(Emulator.FIRE);
      assertEquals("easy, normal, hard, round again", (difficulty + i + 1) % 3, GameCanvas.difficultySetting);
    }
    // A fourth press leaves difficulty one step past its start, the value the saved record is
    // checked for.
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    assertFalse("music off", GameCanvas.musicOn);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    assertFalse("hints off", GameCanvas.hintsOn);
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.await(() -> GameCanvas.state == Emulator.MENU, "the main menu");
    // Record 1 of ss_opt is read back in this order: the music flag (now off), a flag not touched
    // here (true), the difficulty byte, and the hints flag (now off).
    RecordStore store = RecordStore.openRecordStore("ss_opt", false);
    DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    store.closeRecordStore();
    assertFalse(saved.readBoolean());
    assertTrue(saved.readBoolean());
    assertEquals((difficulty + 1) % 3, saved.readByte());
    assertFalse(saved.readBoolean());
  }

  @Test
  public void highScoresShowTenDefaultRowsWhenNoneAreStored() {
    open(2, Emulator.SCORES);
    // The default name is text entry 0x21, whose bytes run from textOffsets[0x21] up to the start
    // of entry 0x22.
    byte[] nobody = new byte[GameCanvas.textOffsets[0x22] - GameCanvas.textOffsets[0x21]];
    System.arraycopy(GameCanvas.textData, GameCanvas.textOffsets[0x21], nobody, 0, nobody.length);
    for (int row = 0; row < 10; row++) {
      assertEquals(0, GameCanvas.hofScores[row]);
      assertEquals(nobody.length, GameCanvas.hofNameLengths[row]);
      byte[] name = new byte[nobody.length];
      System.arraycopy(GameCanvas.hofText[row], 0, name, 0, name.length);
      assertArrayEquals(nobody, name);
      // Rows are drawn 10 px apart from y 75, so row 3 is looked for between y 105 and 113.
      int top = 75 + 10 * row;
      Emulator.await(() -> inkIn(27, top, 100, top + 8), "row " + row);
    }
  }

  @Test
  public void helpIsWrappedWithItsPicturesAndScrollsWithItsMarks() {
    open(4, Emulator.HELP);
    // Line i runs from lineStarts[i] to lineStarts[i + 1] - 1; when the two starts are equal, the
    // line holds no text.
    short[] lines = (short[]) Emulator.field("lineStarts");
    int[] pictureLines = (int[]) Emulator.field("pictureLines");
    int pictures = Emulator.intField("pictureCount");
    assertEquals("a picture for each mark", GameCanvas.rowCount[0x48], pictures);
    for (int line = 0; line < GameCanvas.lineCount; line++) {
      // Every wrapped line of help must measure at most 188 px.
      int width = (Integer) Emulator.call("measureText", 0, GameCanvas.textData, (int) lines[line],
                                          lines[line + 1] - 1);
      assertTrue("line " + line + " fits", width <= 188);
    }
    for (int p = 0; p < pictures; p++) {
      // The line just before each entry of pictureLines is the one left empty for its picture.
      int pictureLine = pictureLines[p] - 1;
      assertEquals("a picture's line holds no text", lines[pictureLine], lines[pictureLine + 1]);
    }
    assertEquals(0, GameCanvas.menuCursor);
    // The lower mark sits in x 98..110, y 179..186, and the upper mark in x 98..110, y 170..176;
    // at the top only the lower one is drawn.
    Emulator.await(() -> inkIn(98, 179, 110, 186), "the mark below");
    assertFalse("no mark above at the top", inkIn(98, 170, 110, 176));
    Emulator.hold(Emulator.DOWN, 400);
    assertTrue("scrolled down", GameCanvas.menuCursor > 0);
    Emulator.await(() -> inkIn(98, 170, 110, 176), "the mark above");
    Emulator.display().keyPressed(Emulator.DOWN);
    // Down is held until the first picture's line is within 3 lines of the top, which puts the
    // picture on screen.
    Emulator.await(() -> GameCanvas.menuCursor >= pictureLines[0] - 3, "the first picture's line");
    Emulator.display().keyReleased(Emulator.DOWN);
    Emulator.sleep(300);
    // Lines are 9 px apart from y 0x4c; with pictureLines[0] at 20 and menuCursor at 17, the pixel
    // checked is at y 76 + 27 - 8 = 95.
    int pictureY = 0x4c + (pictureLines[0] - GameCanvas.menuCursor) * 9 - 8;
    Emulator.await(() -> Emulator.pixel(30, pictureY) == DOOR, "the first picture in its line");
    Emulator.display().keyPressed(Emulator.DOWN);
    // Holding down until menuCursor equals scrollOffset reaches the end of help, where the lower
    // mark disappears.
    Emulator.await(() -> GameCanvas.menuCursor == Emulator.intField("scrollOffset"), "the end");
    Emulator.display().keyReleased(Emulator.DOWN);
    Emulator.sleep(300);
    assertFalse("no mark below at the end", inkIn(98, 179, 110, 186));
    int end = GameCanvas.menuCursor;
    Emulator.press(Emulator.UP);
    assertTrue("scrolled up", GameCanvas.menuCursor < end);
  }

  @Test
  public void aboutShowsItsNineLines() {
    open(5, Emulator.ABOUT);
    // In about, scrollOffset holds the number of items, 9.
    assertEquals("nine items", 9, Emulator.intField("scrollOffset"));
    Emulator.await(() -> inkIn(20, 80, 188, 88), "the first line");
    for (int line = 0; line < 9; line++) {
      // About's lines are text entries 9 to 17. An entry whose offset equals the next entry's
      // offset is empty and must leave its 10 px row bare.
      int id = 9 + line;
      boolean empty = GameCanvas.textOffsets[id] == GameCanvas.textOffsets[id + 1];
      assertEquals("line " + line, !empty, inkIn(20, 80 + 10 * line, 188, 88 + 10 * line));
    }
  }
}
