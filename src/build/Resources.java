// Writes every resource file that GameCanvas reads into the build output (the folder named by the
// only argument), so they ship inside the MIDlet JAR: text, fonts, art, sprites and frames, tables,
// tile sets, the 17 stages and the music. The art is a blank placeholder of flat-coloured boxes;
// the text is encoded to the glyph codes of font 0, the encoding the text file's format needs.
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Each step builds a resource in memory as a Data buffer and then copies it to a file under out.
 * Static fields carry results from one step to a later one, so the steps depend on the order main
 * calls them in.
 */
public class Resources {
  /**
   * The output folder, set once by main and read by write and writePng; it is null until main has
   * run.
   */
  static File out;

  /**
   * fonts must run before text, because wrap measures with glyphWidths, which font sets. sprites
   * must run before tables, because tables copies the frame ids that sprites stores in static
   * fields. With no argument, args[0] throws before anything is written.
   */
  public static void main(String[] args) throws IOException {
    out = new File(args[0]);
    // A false result from mkdirs is ignored; if the folder still does not exist, the first
    // FileOutputStream throws instead.
    out.mkdirs();
    sprites();
    fonts();
    text();
    images();
    tables();
    tiles();
    stages();
    music();
  }

  // ---------------------------------------------------------------- files

  /** A file's contents, written big-endian as DataInputStream reads them. */
  static class Data extends DataOutputStream {
    /**
     * Every write lands in an in-memory buffer, so a whole file is assembled, with counts and
     * offsets known, before anything touches the disk.
     */
    Data() {
      super(new ByteArrayOutputStream());
    }

    /**
     * Inside this class, out is the stream field inherited from the filter stream, which shadows
     * Resources.out. It holds the buffer passed to super in the constructor, so the cast cannot
     * fail.
     */
    void writeTo(FileOutputStream file) throws IOException {
      ((ByteArrayOutputStream) out).writeTo(file);
    }
  }

  static Data data() {
    return new Data();
  }

  /**
   * The name is relative to the output folder, and an existing file is replaced;
   * try-with-resources closes the file even when copying fails.
   */
  static void write(String name, Data data) throws IOException {
    try (FileOutputStream file = new FileOutputStream(new File(out, name))) {
      data.writeTo(file);
    }
  }

  /**
   * Encodes into memory rather than straight to a file, so image can write the byte count before
   * the bytes.
   */
  static byte[] png(BufferedImage image) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(image, "png", bytes);
    return bytes.toByteArray();
  }

  static void writePng(String name, BufferedImage image) throws IOException {
    try (FileOutputStream file = new FileOutputStream(new File(out, name))) {
      file.write(png(image));
    }
  }

  /** The `img` of the layouts: s16 length, then the PNG. */
  static void image(Data data, BufferedImage image) throws IOException {
    // The length goes first as a 16-bit value so a reader knows how many PNG bytes follow.
    byte[] bytes = png(image);
    data.writeShort(bytes.length);
    data.write(bytes);
  }

  /**
   * A new ARGB image starts fully transparent, so filling the whole area makes the box opaque.
   */
  static BufferedImage box(int width, int height, int rgb) {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    fill(image, 0, 0, width, height, rgb);
    return image;
  }

  static void fill(BufferedImage image, int x, int y, int width, int height, int rgb) {
    Graphics2D g = image.createGraphics();
    // Color(int) ignores any alpha bits and is always opaque, so filled areas are solid and
    // unfilled areas stay transparent.
    g.setColor(new Color(rgb));
    g.fillRect(x, y, width, height);
    g.dispose();
  }

  // ---------------------------------------------------------------- fonts and text

  /** Font 0's glyphs: codes 0..9 are the digits, as drawNumber and the level number need. */
  static final String CHARS =
      "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.,!?:'-+()/<>^";
  /**
   * FONT_HEIGHT is the number of rows cut for every glyph and the row step on the sheet; SPACE is
   * the space width stored in the font header and used by wrap.
   */
  static final int FONT_HEIGHT = 9, SPACE = 2;
  /**
   * Widths of the first font written (font 0), which wrap needs to measure text.
   */
  static byte[] glyphWidths;

  /**
   * /f holds two fonts back to back: font 0 with every character in CHARS, then a bold font of
   * only the ten digits in another colour.
   */
  static void fonts() throws IOException {
    Data data = data();
    font(data, CHARS, new Font("DejaVu Sans Condensed", Font.PLAIN, 9), 0x2a1a10);
    font(data, CHARS.substring(0, 10), new Font("DejaVu Sans", Font.BOLD, 9), 0xffee33);
    write("f", data);
  }

  /** One font of /f: glyph boxes packed in rows whose origins stay within 0..127. */
  static void font(Data data, String chars, Font font, int rgb) throws IOException {
    int count = chars.length();
    BufferedImage[] glyphs = new BufferedImage[count];
    // 99 lies below any row of a 24-row glyph image, so the minimum becomes the highest inked row
    // over all glyphs. Cutting every glyph from that shared row keeps their baselines aligned on
    // the sheet.
    int top = 99;
    for (int i = 0; i < count; i++) {
      // Each glyph is drawn on its own 24x24 canvas at x 2 and baseline 16, leaving room on every
      // side for the ink scan.
      glyphs[i] = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = glyphs[i].createGraphics();
      // With antialiasing off, each pixel is either inked or transparent, so ink finds hard edges
      // by testing alpha alone.
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                         RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      g.setFont(font);
      g.setColor(new Color(rgb));
      g.drawString(chars.substring(i, i + 1), 2, 16);
      g.dispose();
      top = Math.min(top, ink(glyphs[i])[2]);
    }
    BufferedImage sheet = new BufferedImage(144, 64, BufferedImage.TYPE_INT_ARGB);
    byte[] xs = new byte[count], ys = new byte[count], widths = new byte[count];
    int x = 0, y = 0;
    for (int i = 0; i < count; i++) {
      int[] columns = ink(glyphs[i]);
      // The width runs from the leftmost to the rightmost inked column, both inclusive; for
      // example, columns 3 through 7 give width 5.
      int width = columns[1] - columns[0] + 1;
      // The test comes before placing the glyph, so every stored x origin is at most 127 and fits
      // a signed byte. A glyph starting near 127 may reach past it, which is why the sheet is 144
      // wide. Each new row starts FONT_HEIGHT + 1 pixels lower.
      if (x > 127) {
        x = 0;
        y += FONT_HEIGHT + 1;
      }
      xs[i] = (byte) x;
      ys[i] = (byte) y;
      widths[i] = (byte) width;
      // Only FONT_HEIGHT rows starting at the shared top are copied; any ink below them is
      // dropped.
      sheet.getGraphics().drawImage(glyphs[i].getSubimage(columns[0], top, width, FONT_HEIGHT),
                                    x, y, null);
      // One blank column separates neighbouring glyphs on the sheet.
      x += width + 1;
    }
    // Record layout: count, then the x, y and width arrays, each count bytes long, then height,
    // space and overlap bytes, then the length-prefixed sheet.
    data.writeByte(count);
    data.write(xs);
    data.write(ys);
    data.write(widths);
    // Only the first call sets glyphWidths, so wrap always measures font 0 even after the digit
    // font is made.
    glyphWidths = glyphWidths == null ? widths : glyphWidths;
    data.writeByte(FONT_HEIGHT);
    data.writeByte(SPACE);
    data.writeByte(0); // no overlap
    // The sheet is trimmed to the rows actually used: the last row's y plus one glyph height.
    image(data, sheet.getSubimage(0, 0, 144, y + FONT_HEIGHT));
  }

  /** The glyph's inked box: left, right, top, bottom. */
  static int[] ink(BufferedImage glyph) {
    // Starts as an impossible box (left 99, right -1); a glyph with no ink comes back with left
    // greater than right.
    int[] box = {99, -1, 99, -1};
    for (int y = 0; y < glyph.getHeight(); y++) {
      for (int x = 0; x < glyph.getWidth(); x++) {
        // The unsigned shift isolates the alpha byte without sign extension, so any
        // non-transparent pixel counts as ink.
        if (glyph.getRGB(x, y) >>> 24 != 0) {
          box[0] = Math.min(box[0], x);
          box[1] = Math.max(box[1], x);
          box[2] = Math.min(box[2], y);
          // Rows are scanned top to bottom, so the last inked row seen is the bottom and needs no
          // max.
          box[3] = y;
        }
      }
    }
    return box;
  }

  /** Glyph codes of a string: a space is -1, a line break -2 and '@' a help picture, -5. */
  static byte[] encode(String text) {
    byte[] codes = new byte[text.length()];
    for (int i = 0; i < codes.length; i++) {
      char c = text.charAt(i);
      // 'A' maps to 10, and digits map to themselves. indexOf returns -1 for an unknown character,
      // which is also the space code, so the next check tells the two apart. CHARS has 76 entries,
      // so every code fits a byte.
      int code = c == ' ' ? -1 : c == '\n' ? -2 : c == '@' ? -5 : CHARS.indexOf(c);
      if (code == -1 && c != ' ') {
        throw new IllegalArgumentException("no glyph for " + c);
      }
      codes[i] = (byte) code;
    }
    return codes;
  }

  /** Breaks lines at spaces so that no line of font 0 is wider than the menu panel's text. */
  static String wrap(String text, int width) {
    StringBuilder lines = new StringBuilder(text);
    // line is the width of the current line so far, word is the width since its last space, and
    // space is that space's index, or -1 when the line has none yet.
    int line = 0, word = 0, space = -1;
    for (int i = 0; i < lines.length(); i++) {
      char c = lines.charAt(i);
      // An explicit break and a picture mark both start a fresh line, so both reset the counters.
      if (c == '\n' || c == '@') {
        line = word = 0;
        space = -1;
        continue;
      }
      // Each character advances by its glyph width plus one pixel of gap, and a space by SPACE +
      // 1, which is 3. Any other character must be in CHARS, and fonts must already have run.
      int advance = (c == ' ' ? SPACE : glyphWidths[CHARS.indexOf(c)]) + 1;
      line += advance;
      word = c == ' ' ? 0 : word + advance;
      space = c == ' ' ? i : space;
      // The last space becomes a break, and the new line then holds only the word after it. For
      // example, at width 150 a line reaching 152 with 20 px of word after its last space restarts
      // at 20. A single word wider than the limit is never split.
      if (line > width && space >= 0) {
        lines.setCharAt(space, '\n');
        line = word;
        space = -1;
      }
    }
    return lines.toString();
  }

  /**
   * Each '@' starts a help item with a picture. The text is wrapped at 150 px before it is
   * encoded.
   */
  static final String HELP =
      "Reach the door at the end of each stage. Fifteen levels and two boss stages lie "
      + "between you and the last boss.\n\n"
      + "Walk: 4 and 6 or Left and Right. Jump: 2 or Up, 1 and 3 jump sideways. Crouch: 8 "
      + "or Down, and Up to stand up. Crouched on a ledge, Down drops through it. Attack: 5 "
      + "or Enter. Left soft key: pause. Right soft key: menu, and it closes messages.\n\n"
      + "Attack again while the last blow is fresh to chain stronger blows.\n"
      + "@The door ends a stage.@A red box fills some health.@A green box gives an extra "
      + "life.@Yellow boxes give points.@A purple power-up, taken crouching, makes your next "
      + "attack fly.@A cyan box holds a hint.@Spikes and deep water hurt.@Watch out for "
      + "things that drop from above and for steam vents.\n\n"
      + "Enemies give points when defeated, more on harder difficulties. Falling from high "
      + "up hurts, and falling off a stage costs a life.\n";

  static void text() throws IOException {
    // An entry's position in this array is its text id, so entries can only be replaced in place,
    // never inserted or removed.
    String[] texts = {
        "Please wait",
        "Continue", "New game", "High scores", "Options", "Help", "About", "Exit",
        "",
        "A side-scrolling", "action game.", "", "Run, jump and", "fight through", "seventeen stages",
        "to the last boss.", "", "Version 1.0",
        "Select", "Menu",
        "Difficulty", "Easy", "Normal", "Hard",
        "Music", "Off", "On",
        "Hints",
        wrap(HELP, 150),
        "Enter your name",
        null, // the name-entry grid's columns and rows, as two raw bytes
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ.-!? <",
        "OK",
        "Nobody",
        "Pause",
        "",
        "Well done, you won!",
        "^", "v", // the marks of more help text above and below
        // message 10: weapon 3
        "A new weapon!", "It reaches further", "and hits harder.", "Attack with 5 or Enter.",
        // message 11: weapon 4
        "The strongest weapon!", "It hits harder than", "any other and knocks", "shots out of the air.",
        "Attack with 5 or Enter.",
        "Boss stage",
        "Level 00", // the last two codes are the level number, patched in by the game
        // message 0
        "Welcome!", "", "4 or Left: walk left", "6 or Right: walk right", "2 or Up: jump",
        "1 and 3: jump sideways", "8 or Down: crouch", "5 or Enter: attack",
        "Left soft key: pause", "Right soft key: menu", "", "The right soft key", "closes this message.",
        // message 1
        "Attack again while", "the last blow is fresh", "to chain a combo:", "each blow in the chain",
        "is stronger.", "", "Wait a moment and", "the chain starts over.",
        // message 2
        "Ledges carry you", "from above only:", "jump up through them.", "", "Crouch on a ledge and",
        "press Down again to", "drop through it.", "",
        // message 3
        "Falling from high", "up hurts, so look", "before you leap.", "", "Hold Down to look",
        "further down.",
        // message 4
        "Spikes hurt while", "you stand in them.", "Deep water hurts too,", "so get out quickly.",
        // message 5
        "Red boxes give health,", "green boxes a life", "and yellow boxes", "give points.",
        // message 6
        "Crumbling platforms", "fall soon after you", "step on them.", "", "Jump onto a lift",
        "to ride it up.",
        // message 7
        "Enemies notice you", "when you come close.", "Some strike, others", "throw things at you.",
        "", "Defeat them for points.",
        // message 8
        "Watch out for things", "that drop from above", "and for steam vents.", "", "Keep moving!",
        // message 9
        "Crouch on a power-up", "to take it: your next", "attack flies.",
    };
    // Guards the count of 113 ids, since an added or dropped entry would shift every later id.
    if (texts.length != 0x71) {
      throw new IllegalStateException("text ids: " + texts.length);
    }
    ByteArrayOutputStream codes = new ByteArrayOutputStream();
    Data data = data();
    // There are 114 offsets: text i runs from offset i to offset i+1, and the extra one marks the
    // end. An empty text takes zero bytes, so its offset equals the next.
    data.writeShort(texts.length + 1);
    for (String text : texts) {
      data.writeShort(codes.size());
      // The null entry is written as the two raw bytes 8 and 4 rather than as encoded text.
      codes.write(text == null ? new byte[] {8, 4} : encode(text));
    }
    data.writeShort(codes.size());
    // After the end offset, the total code length is written once more, and then the codes follow
    // the table.
    data.writeShort(codes.size());
    codes.writeTo(data);
    write("t0", data);
  }

  // ---------------------------------------------------------------- screens and menu art

  static void images() throws IOException {
    BufferedImage logo = box(208, 208, 0x203048);
    fill(logo, 44, 64, 120, 80, 0xe0a040);
    writePng("logo.png", logo);
    BufferedImage menu = box(208, 208, 0x402018);
    fill(menu, 24, 24, 160, 160, 0x70a050);
    writePng("menu.png", menu);
    writePng("c.png", box(160, 25, 0xc04830));
    BufferedImage panel = box(176, 164, 0x7a3a20);
    fill(panel, 3, 3, 170, 158, 0xf4e2bc);
    writePng("p.png", panel);
    writePng("f.png", box(12, 3, 0xffe040));
  }

  // ---------------------------------------------------------------- sprites and frames

  static final int SHEET_WIDTH = 128;
  /**
   * A sprite's id is its index in this list. Its colour is used only to paint the sheets and is
   * never written to /ch.
   */
  static final List<int[]> spriteList = new ArrayList<>(); // sheet, x, y, width, height, rgb
  /**
   * Maps a sheet/width/height/colour key to an existing id, so repeated requests share one sprite.
   */
  static final Map<String, Integer> spriteIds = new HashMap<>();
  /**
   * Row-packing cursor for each of the nine sheets: the next free x, the top of the current row,
   * and the tallest sprite in that row.
   */
  static final int[] sheetX = new int[9], sheetY = new int[9], sheetRow = new int[9];
  static final int FRAMES = 198;
  static final int[][] frames = new int[FRAMES][];
  /**
   * Starts at 1 because frame 0 is EMPTY.
   */
  static int nextFrame = 1;

  /** A flat box on a sheet (the same box is made once); returns its sprite id. */
  static int sprite(int sheet, int width, int height, int rgb) {
    String key = sheet + "/" + width + "/" + height + "/" + rgb;
    Integer id = spriteIds.get(key);
    if (id != null) {
      return id;
    }
    // Shelf packing: for example, at x 120 a 14-wide sprite would end at 134, past 128, so it
    // opens a new row below the tallest sprite of the current one.
    if (sheetX[sheet] + width > SHEET_WIDTH) {
      sheetX[sheet] = 0;
      sheetY[sheet] += sheetRow[sheet];
      sheetRow[sheet] = 0;
    }
    spriteList.add(new int[] {sheet, sheetX[sheet], sheetY[sheet], width, height, rgb});
    sheetX[sheet] += width;
    sheetRow[sheet] = Math.max(sheetRow[sheet], height);
    spriteIds.put(key, spriteList.size() - 1);
    return spriteList.size() - 1;
  }

  /** A frame of parts (sprite, dx, dy, ...) at the next id the code does not read on its own. */
  static int frame(int... parts) {
    // Frames 12, 13 and 0x2a to 0x2c are filled directly by sprites, so frame() must never hand
    // out those ids.
    while (nextFrame == 12 || nextFrame == 13 || (nextFrame >= 0x2a && nextFrame <= 0x2c)) {
      nextFrame++;
    }
    frames[nextFrame] = parts;
    return nextFrame++;
  }

  static final int EMPTY = 0;
  static final int PLAYER = 0x3060c0, PLAYER_BLINK = 0x6890e8, HURT = 0xe8e8ff, EYE = 0xffffff;
  static final int[] WEAPON = {0xf0c090, 0xffa040, 0xff6020, 0xc0c0d0, 0x40e0e0, 0xc040e0};
  static final int[] ENEMY = {0xc03030, 0x309030, 0xc07020, 0x802080, 0x202020};
  // frame ids that the tables use
  static int[] stand = new int[8], rise = new int[6], fall = new int[6], crouch = new int[8];
  static int[][] attack = new int[7][];
  static int[] walk, walkPowered, death, hurt, helperIn, helperAct, helperOut;
  static int[][][] enemy = new int[5][5][];
  static int[] life, health, points3, points4, points5, power, hint, weaponMessage;
  static int exit;
  static int[] crumbling = new int[3], dropper, effects[] = new int[4][], pictures;
  static int vent, spin[], shots[];

  static void sprites() throws IOException {
    // Created first, so it gets sprite id 0.
    sprite(8, 8, 8, 0xd04020); // sprite 0: the emblem drawn on every menu
    frames[EMPTY] = new int[0];
    // the player faces right; sheet 0 and its mirror
    int body = sprite(0, 14, 41, PLAYER), low = sprite(0, 14, 37, PLAYER);
    int eye = sprite(0, 3, 3, EYE);
    for (int w = 0; w < 6; w++) {
      int held = sprite(0, 4, 12, WEAPON[w]);
      stand[w] = frame(body, -7, -41, eye, 2, -37, held, 5, -28);
      rise[w] = frame(body, -7, -41, eye, 2, -37, held, 5, -38);
      fall[w] = frame(body, -7, -41, eye, 2, -37, held, 5, -18);
      crouch[w] = frame(low, -7, -37, eye, 2, -33, held, 5, -24);
      // The swing piece grows 3 px with each weapon, from 10 px for weapon 0 to 25 px for weapon
      // 5.
      int swing = sprite(0, 10 + 3 * w, 4, WEAPON[w]);
      int[] row = {frame(body, -7, -41, eye, 2, -37, swing, 7, -26),
                   frame(body, -7, -41, eye, 2, -37, held, 7, -34),
                   frame(body, -7, -41, eye, 2, -37, held, -10, -36)};
      attack[w] = row;
    }
    // Row 6 gets its own first frame, a 12-px piece in weapon 5's colour, and reuses row 5's
    // second and third frames.
    attack[6] = new int[] {frame(body, -7, -41, eye, 2, -37, sprite(0, 12, 4, WEAPON[5]), 7, -32),
                           attack[5][1], attack[5][2]};
    int blink = sprite(0, 14, 41, PLAYER_BLINK), lowBlink = sprite(0, 14, 37, PLAYER_BLINK);
    int held5 = sprite(0, 4, 12, WEAPON[5]);
    // Slots 6 and 7 of stand and crouch are blink poses, one without and one with weapon 5's held
    // piece.
    stand[6] = frame(blink, -7, -41);
    stand[7] = frame(blink, -7, -41, held5, 5, -28);
    crouch[6] = frame(lowBlink, -7, -37);
    crouch[7] = frame(lowBlink, -7, -37, held5, 5, -24);
    int foot = sprite(0, 6, 3, 0x202040);
    walk = new int[4];
    walkPowered = new int[4];
    for (int i = 0; i < 4; i++) {
      // The foot alternates between x -7 and x 1, and the body sits one pixel higher on even
      // steps.
      int step = i % 2 == 0 ? -7 : 1;
      walk[i] = frame(body, -7, -42 + i % 2, eye, 2, -38 + i % 2, foot, step, -3);
      walkPowered[i] = frame(body, -7, -42 + i % 2, eye, 2, -38 + i % 2, foot, step, -3,
                             held5, 5, -28);
    }
    int bright = sprite(0, 14, 41, HURT);
    hurt = new int[] {frame(bright, -7, -41), frame(sprite(0, 14, 37, HURT), -7, -37)};
    // Four death frames; the last two repeat the first hurt frame.
    death = new int[] {frame(sprite(0, 30, 10, PLAYER), -15, -10),
                       frame(sprite(0, 14, 24, PLAYER), -7, -24), hurt[0], hurt[0]};
    // enemies: sheet 2 and its mirror; a row a state: walk, ranged, melee, dying, second melee
    for (int c = 0; c < 5; c++) {
      int width = c == 4 ? 20 : 14, height = c == 4 ? 48 : 35;
      int torso = sprite(2, width, height, ENEMY[c]), look = sprite(2, 3, 3, 0xffff80);
      int leg = sprite(2, 6, 3, 0x101010), arm = sprite(2, 12, 4, ENEMY[c]);
      // Centres the torso over the origin with its bottom on it: width 14 and height 35 give (-7,
      // -35).
      int x = -width / 2, y = -height;
      // The eye sits 5 px inside the front edge, so the figure faces right like the player.
      int still = frame(torso, x, y, look, x + width - 5, y + 4);
      int step = frame(torso, x, y - 1, look, x + width - 5, y + 3, leg, x + 1, -3);
      int reach = frame(torso, x, y, look, x + width - 5, y + 4, arm, -x, y + 10);
      int windUp = frame(torso, x, y, look, x + width - 5, y + 4, arm, x - 8, y + 6);
      int big = frame(torso, x, y, look, x + width - 5, y + 4, sprite(2, 20, 6, ENEMY[c]), -x, y + 14);
      // The dying pose swaps width and height to lie flat: a 14x35 torso becomes 35x14 at (-17,
      // -14).
      int tumble = frame(sprite(2, height, width, ENEMY[c]), -height / 2, -width);
      enemy[c][0] = new int[] {still, step, still, step};
      enemy[c][1] = new int[] {reach, windUp, windUp, windUp};
      enemy[c][2] = new int[] {reach, reach, windUp, windUp, windUp};
      enemy[c][3] = new int[] {tumble};
      enemy[c][4] = new int[] {big, big, windUp, windUp, windUp, windUp};
    }
    // things that stand or hang in a stage: sheet 4 (drawn unflipped)
    life = bob(0x30c040);
    health = bob(0xe03030);
    points3 = bob(0xe8d040);
    points4 = bob(0xf0c020);
    points5 = bob(0xffa800);
    power = bob(0xb040e0);
    hint = bob(0x40d0e0);
    weaponMessage = bob(0xff8040);
    // Slot 197 is filled directly.
    frames[197] = new int[] {sprite(4, 10, 10, 0x808080), -5, -10};
    exit = frame(sprite(4, 20, 32, 0x8a5a2a), -10, -32, sprite(4, 4, 4, 0xffd040), 4, -18);
    int intact = sprite(4, 24, 6, 0xa08060), cracked = sprite(4, 11, 6, 0x806040);
    // The cracked frame is two 11-px halves at -12 and 1, leaving a 2-px gap at x -1 and 0.
    crumbling = new int[] {frame(sprite(4, 24, 6, 0x504030), -12, 0),
                           frame(cracked, -12, 0, cracked, 1, 0), frame(intact, -12, 0)};
    int hanging = sprite(4, 12, 10, 0x606070);
    dropper = new int[] {frame(hanging, -6, 0), frame(hanging, -5, 0), frame(hanging, -7, 0)};
    // The fixed slots 12 and 13 are the same plate, marked by a red or a green light.
    frames[12] = new int[] {sprite(4, 24, 6, 0x909090), -12, 0, sprite(4, 4, 3, 0xff4040), -2, 1};
    frames[13] = new int[] {sprite(4, 24, 6, 0x909090), -12, 0, sprite(4, 4, 3, 0x40ff40), -2, 1};
    vent = frame(sprite(4, 16, 5, 0x505050), -8, 0);
    // shots, thrown from either side: sheet 6 and its mirror
    spin = new int[] {frame(sprite(6, 6, 6, 0xd0d0d0), -3, -3), frame(sprite(6, 8, 4, 0xd0d0d0), -4, -2),
                      frame(sprite(6, 6, 6, 0xa0a0a0), -3, -3), frame(sprite(6, 4, 8, 0xd0d0d0), -2, -4)};
    // Shot kind 0 has no picture, and kind 2 reuses the first spin frame.
    shots = new int[] {EMPTY, frame(sprite(6, 6, 4, 0xffff60), -3, -2), spin[0],
                       frame(sprite(6, 10, 6, WEAPON[5]), -5, -3),
                       frame(sprite(6, 8, 10, 0x303030), -4, 6),
                       frame(sprite(6, 12, 64, 0xd8e8f0), -6, 0)};
    // effects: explosion, bump, sparkle, splash
    effects[0] = new int[4];
    for (int i = 0; i < 4; i++) {
      // The sizes shrink 26, 20, 14, 8, with the colours alternating between frames.
      int size = 26 - 6 * i;
      effects[0][i] = frame(sprite(6, size, size, i % 2 == 0 ? 0xff8020 : 0xffd040), -size / 2, -size / 2);
    }
    int star = sprite(6, 4, 4, 0xffffa0);
    effects[1] = new int[] {frame(sprite(6, 6, 6, EYE), -3, -3), frame(star, -2, -2)};
    effects[2] = new int[] {frame(star, -2, -14), frame(star, -6, -10, star, 2, -10),
                            frame(star, -2, -6)};
    effects[3] = new int[] {frame(sprite(6, 16, 6, 0x60a0ff), -8, -6),
                            frame(sprite(6, 12, 4, 0x60a0ff), -6, -4),
                            frame(sprite(6, 8, 3, 0x60a0ff), -4, -3)};
    // the helper who takes the player away after a death; carrying in the last row
    int helper = sprite(4, 14, 41, 0xf0f0f0), carried = sprite(4, 30, 8, PLAYER);
    int shoe = sprite(4, 6, 3, 0x404040);
    helperIn = new int[] {frame(helper, -7, -41, shoe, -7, -3), frame(helper, -7, -42, shoe, 1, -3),
                          frame(helper, -7, -41, shoe, -7, -3), frame(helper, -7, -42, shoe, 1, -3)};
    int bent = frame(sprite(4, 14, 30, 0xf0f0f0), -7, -30);
    helperAct = new int[] {bent, bent, helperIn[0], helperIn[0], bent, bent};
    helperOut = new int[4];
    for (int i = 0; i < 4; i++) {
      // The carried figure rides above the helper, and both bob one pixel on odd frames while the
      // shoe alternates like a walk.
      helperOut[i] = frame(helper, -7, -41 - i % 2, carried, -15, -49 - i % 2, shoe, i % 2 == 0 ? -7 : 1, -3);
    }
    // the HUD icons and the help pictures: sheet 8, never mirrored
    frames[0x2a] = new int[] {sprite(8, 12, 12, PLAYER), 0, 0, sprite(8, 3, 3, EYE), 7, 2};
    frames[0x2b] = new int[] {sprite(8, 4, 4, 0xffffff), -2, -6};
    frames[0x2c] = new int[] {sprite(8, 8, 8, 0xffd040), -8, 0};
    int[] colours = {0x8a5a2a, 0xe03030, 0x30c040, 0xf0c020, 0xb040e0, 0x40d0e0, 0xb0b0b0, 0x606070};
    pictures = new int[colours.length];
    for (int i = 0; i < colours.length; i++) {
      pictures[i] = frame(sprite(8, 8, 8, colours[i]), 0, -9);
    }
    // Must run last, because it writes the sprite and frame lists as they stand.
    writeSprites();
  }

  /** Two frames of a pick-up that bobs up and down. */
  static int[] bob(int rgb) {
    // The up frame sits one pixel higher. Each pose is listed twice, so it lasts two entries of
    // the four.
    int item = sprite(4, 10, 10, rgb), up = frame(item, -5, -11), down = frame(item, -5, -10);
    return new int[] {down, down, up, up};
  }

  static void writeSprites() throws IOException {
    Data data = data();
    int count = spriteList.size();
    // The sprite table is written column by column: every sheet byte first, then the x, y, width
    // and height values as shorts.
    data.writeShort(count);
    for (int[] s : spriteList) {
      data.writeByte(s[0]);
    }
    for (int field = 1; field <= 4; field++) {
      for (int[] s : spriteList) {
        data.writeShort(s[field]);
      }
    }
    List<int[]> parts = new ArrayList<>(); // sprite, dx, dy
    data.writeShort(FRAMES);
    // Each frame writes the index of its first part; its parts follow in the shared list, closed
    // by a sprite -1 terminator. An unset slot, like EMPTY, is a lone terminator.
    for (int f = 0; f < FRAMES; f++) {
      data.writeShort(parts.size());
      int[] frame = frames[f] == null ? new int[0] : frames[f];
      for (int i = 0; i < frame.length; i += 3) {
        parts.add(new int[] {frame[i], frame[i + 1], frame[i + 2]});
      }
      parts.add(new int[] {-1, 0, 0});
    }
    data.writeShort(parts.size());
    // The parts are also written column-wise: all sprite ids, then all dx values, then all dy
    // values.
    for (int field = 0; field < 3; field++) {
      for (int[] part : parts) {
        data.writeShort(part[field]);
      }
    }
    write("ch", data);
    // /m: the nine sheets; sheet 2k+1 is the mirror of sheet 2k
    data = data();
    for (int sheet = 0; sheet < 9; sheet++) {
      // Sheets 0, 2, 4 and 6 are painted from their own sprites, and 1, 3, 5 and 7 from the even
      // sheet below them, so sheet 3 copies sheet 2. Sheet 8 paints itself.
      int source = sheet == 8 ? 8 : sheet & ~1;
      // Odd sheets never receive sprites, and a sheet that is still empty would have height 0, so
      // the height is kept at least 1 for BufferedImage.
      BufferedImage image = new BufferedImage(SHEET_WIDTH, Math.max(1, sheetY[source] + sheetRow[source]),
                                              BufferedImage.TYPE_INT_ARGB);
      for (int[] s : spriteList) {
        if (s[0] == source) {
          fill(image, s[1], s[2], s[3], s[4], s[5]);
        }
      }
      if (sheet != source) {
        BufferedImage mirror = new BufferedImage(image.getWidth(), image.getHeight(),
                                                 BufferedImage.TYPE_INT_ARGB);
        // A negative draw width flips the image horizontally: a sprite at x lands at 128 - x -
        // width on the mirror.
        mirror.createGraphics().drawImage(image, image.getWidth(), 0, -image.getWidth(),
                                          image.getHeight(), null);
        image = mirror;
      }
      image(data, image);
    }
    write("m", data);
  }

  // ---------------------------------------------------------------- tables

  static void tables() throws IOException {
    // Every row starts as a single EMPTY frame, so no row is ever zero-length.
    int[][] rows = new int[90][];
    for (int r = 0; r < rows.length; r++) {
      rows[r] = new int[] {EMPTY};
    }
    rows[1] = life;
    rows[2] = health;
    rows[3] = points3;
    rows[4] = points4;
    rows[5] = points5;
    rows[7] = power;
    int[] c = crumbling; // falling, cracked, intact
    // Rows 8 to 10 run the same platform through 4, 6 and 8 steps; each sequence hangs on the
    // cracked frame for longer.
    rows[8] = new int[] {c[0], c[1], c[1], c[2]};
    rows[9] = new int[] {c[0], c[1], c[1], c[1], c[1], c[2]};
    rows[10] = new int[] {c[0], c[1], c[1], c[1], c[1], c[1], c[1], c[2]};
    rows[13] = new int[] {exit};
    int[] d = dropper;
    rows[14] = new int[] {d[0], d[1], d[2], d[1], d[2], d[1], d[2], d[1]};
    // This row holds the fixed frame 12, not a value returned by frame().
    rows[15] = new int[] {12};
    rows[16] = new int[] {vent};
    rows[20] = hint;
    rows[21] = weaponMessage;
    rows[22] = hurt;
    rows[23] = new int[] {0, 0, 0, 10, 20, 30};
    rows[25] = walk;
    rows[26] = walkPowered;
    rows[27] = new int[] {4, 6, 9, 10, 14, 12};
    rows[28] = new int[] {4, 4, 4, 5, 6, 5};
    rows[29] = stand;
    rows[30] = rise;
    rows[31] = fall;
    rows[32] = crouch;
    rows[33] = new int[] {4, 4, 4, 6, 6, 8};
    rows[34] = new int[] {34, 34, 34, 34, 34, 26};
    rows[35] = new int[] {16, 18, 20, 24, 28, 18};
    rows[36] = new int[] {26, 26, 26, 26, 26, 26};
    rows[37] = death;
    for (int w = 0; w < 7; w++) {
      rows[38 + w] = attack[w];
    }
    // Classes 0 to 3 fill four rows each (46 to 61), and class 4 fills five (62 to 66), so row 67
    // stays EMPTY.
    for (int e = 0; e < 5; e++) {
      for (int s = 0; s < (e == 4 ? 5 : 4); s++) {
        rows[46 + 4 * e + s] = enemy[e][s];
      }
    }
    for (int i = 0; i < 4; i++) {
      rows[68 + i] = effects[i];
    }
    rows[72] = pictures;
    rows[73] = new int[] {0, 8, 6, 16, -20, 5};
    rows[74] = shots;
    rows[75] = spin;
    rows[76] = new int[] {0, 6, 4, 6, 0, 0};
    rows[77] = new int[] {0, 0, 0, 0, 6, 0};
    rows[78] = new int[] {0, 1, 0, 0, 0, 0};
    // per enemy class 0..4: cooldown, shot distance, shot height, health, attack kind,
    // melee damage, points, shot type
    int[][] classes = {{12, 0, 0, 12, 2, 8, 20, 0},
                       {18, 10, 28, 10, 1, 6, 25, 2},
                       {16, 10, 24, 14, 1, 6, 30, 1},
                       {10, 0, 0, 24, 2, 10, 40, 0},
                       {6, 0, 0, 70, 2, 12, 200, 0}};
    // Transposes the table so that row 79 + field is indexed by class; for example, row 82 holds
    // health {12, 10, 14, 24, 70}.
    for (int field = 0; field < 8; field++) {
      rows[79 + field] = new int[5];
      for (int e = 0; e < 5; e++) {
        rows[79 + field][e] = classes[e][field];
      }
    }
    rows[87] = helperIn;
    rows[88] = helperAct;
    rows[89] = helperOut;
    writeTables("a", rows);
    // boss stages: the strong enemy of class 3 is tougher and strikes harder
    rows[82] = new int[] {12, 10, 14, 60, 70};
    rows[84] = new int[] {8, 6, 6, 14, 12};
    rows[85] = new int[] {20, 25, 30, 150, 200};
    writeTables("a1", rows);
  }

  /**
   * Layout, all as shorts: row count, total value count, each row's start index, each row's
   * length, then every value. For example, rows of lengths 1, 4 and 1 start at 0, 1 and 5.
   * Negative values such as -20 are written in 16-bit two's complement.
   */
  static void writeTables(String name, int[][] rows) throws IOException {
    Data data = data();
    int size = 0;
    for (int[] row : rows) {
      size += row.length;
    }
    data.writeShort(rows.length);
    data.writeShort(size);
    for (int r = 0, start = 0; r < rows.length; start += rows[r++].length) {
      data.writeShort(start);
    }
    for (int[] row : rows) {
      data.writeShort(row.length);
    }
    for (int[] row : rows) {
      for (int value : row) {
        data.writeShort(value);
      }
    }
    write(name, data);
  }

  // ---------------------------------------------------------------- tile sets

  /** Map characters: the tile index is the position here, except the lift track at 0x20. */
  static final String TILES = ".#=-/\\~^";
  /**
   * Index → type. By their drawing in tiles(): 5 is a solid block, 3 and 4 are ledges, 6 and 7 are
   * slopes, 1 is drawn in the water shade and 2 in the spike shade.
   */
  static final int[] TILE_TYPES = {0, 5, 3, 4, 6, 7, 1, 2};
  /**
   * Index 32 falls on the third row, first column, of a 16-wide sheet.
   */
  static final int TRACK = 0x20;

  /**
   * For each set, /w gets a count of 33, then 33 x bytes, 33 y bytes and 33 type bytes; the
   * picture goes separately to t<set>.png.
   */
  static void tiles() throws IOException {
    int[][] shades = {{0x8cc8f0, 0x7a5230, 0xa07850, 0x30a050, 0x2860c0, 0xb0b0b0, 0x606060},
                      {0x303860, 0x505868, 0x7880a0, 0x5080a0, 0x2040a0, 0xc0c0d0, 0x9090a0},
                      {0xe8b070, 0x904020, 0xc06030, 0x908030, 0x3070a0, 0xe0d0c0, 0x705040}};
    Data data = data();
    for (int set = 0; set < 3; set++) {
      int[] shade = shades[set]; // sky, block, ledge, slope, water, spikes, track
      BufferedImage sheet = box(256, 48, shade[0]);
      data.writeByte(TRACK + 1);
      for (int i = 0; i <= TRACK; i++) {
        data.writeByte((i % 16) * 16);
      }
      for (int i = 0; i <= TRACK; i++) {
        data.writeByte((i / 16) * 16);
      }
      for (int i = 0; i <= TRACK; i++) {
        // Indices beyond the eight map characters have type 0 and stay sky, except the track.
        int type = i < TILE_TYPES.length ? TILE_TYPES[i] : 0;
        data.writeByte(type);
        int x = (i % 16) * 16, y = (i / 16) * 16;
        if (type == 5) {
          fill(sheet, x, y, 16, 16, shade[1]);
        } else if (type == 3 || type == 4) {
          // A type 3 ledge is a 4-px bar 6 px down the cell; a type 4 ledge sits at the cell's
          // top.
          fill(sheet, x, y + (type == 3 ? 6 : 0), 16, 4, shade[2]);
        } else if (type >= 6) {
          for (int column = 0; column < 16; column++) {
            // For type 6, column 0 fills only the bottom pixel and column 15 the whole height, so
            // it rises to the right; type 7 is the reverse.
            int top = type == 6 ? 15 - column : column; // the code's slope profiles
            fill(sheet, x + column, y + top, 1, 16 - top, shade[3]);
          }
        } else if (type == 1) {
          fill(sheet, x, y, 16, 16, shade[4]);
        } else if (type == 2) {
          fill(sheet, x, y + 8, 16, 8, shade[5]);
        } else if (i == TRACK) {
          // The track has type 0 but is drawn as a 2-px line down the middle of its cell.
          fill(sheet, x + 7, y, 2, 16, shade[6]);
        }
      }
      writePng("t" + set + ".png", sheet);
    }
    write("w", data);
  }

  // ---------------------------------------------------------------- stages

  // One plain layout serves the normal stages; the boss stages share an arena. Entities stand
  // in the map as letters: things that stand are at the cell's foot, platforms, lifts and
  // things that hang at the cell's top.
  static final String[] LAYOUT = {
      "................................................................",
      "................................................................",
      "..................................................L.............",
      "..............................................|-------..........",
      "..............................................|.................",
      "..............................................|.................",
      "..............................................|.......#####.....",
      "..........................................c...|.......#####.....",
      ".........................................----.|........D.V......",
      "....................###...#~~~~#.....====.....|.................",
      "...............n....###...#~~~~#..............|.................",
      "......a...r../###\\..###^^^#~~~~#H......b.m..q.T..a..o.......P.E.",
      "##################################xyz###########################",
  };
  static final String[] ARENA = {
      ".....................",
      ".....................",
      ".....................",
      ".....................",
      ".....................",
      ".....................",
      ".....................",
      ".....................",
      ".....................",
      ".....................",
      "..............-----..",
      "....H.............E..",
      "#####################",
  };
  /**
   * A letter's index here selects its type in ENTITY_TYPES: 'L' gives 1, digits give 20 to 29, and
   * 'q' and 'p' share 53.
   */
  static final String ENTITIES = "LHabcPxyzEDTV0123456789WXmnopqrB";
  static final int[] ENTITY_TYPES = {1, 2, 3, 4, 5, 7, 8, 9, 10, 13, 14, 15, 16,
                                     20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
                                     50, 51, 52, 53, 53, 52, 54};

  static void stages() throws IOException {
    for (int stage = 0; stage <= 16; stage++) {
      // Stages 5, 11 and 16 use the arena, making three arena stages out of 17.
      boolean arena = (stage + 1) % 6 == 0 || stage == 16;
      // The row array is cloned because put replaces rows, which must not change the shared
      // layouts.
      String[] map = (arena ? ARENA : LAYOUT).clone();
      if (arena) { // the strong enemy of a boss stage, or the last boss
        map[11] = put(map[11], 11, stage == 16 ? 'B' : 'p');
      } else if (stage == 0) { // the hint pick-ups, at the things they tell of
        // Hints '0' to '9' replace whatever character stood at these columns of the row above the
        // ground.
        int[] at = {4, 38, 37, 45, 18, 8, 33, 11, 53, 59};
        for (int h = 0; h < at.length; h++) {
          map[11] = put(map[11], at[h], (char) ('0' + h));
        }
      } else if (stage <= 2) { // the two weapon messages
        map[11] = put(map[11], 5, stage == 1 ? 'W' : 'X');
      }
      writeStage(stage, map);
    }
  }

  /**
   * Swaps one character; the column must lie inside the row.
   */
  static String put(String row, int column, char c) {
    return row.substring(0, column) + c + row.substring(column + 1);
  }

  static void writeStage(int stage, String[] map) throws IOException {
    int width = map[0].length(), rows = map.length;
    byte[] tiles = new byte[width * rows];
    List<int[]> entities = new ArrayList<>(); // type, x, y, mask
    for (int r = 0; r < rows; r++) {
      for (int col = 0; col < width; col++) {
        char ch = map[r].charAt(col);
        int e = ENTITIES.indexOf(ch);
        // '|' and 'T' become track tiles. Other characters not in TILES, such as entity letters,
        // become tile 0, because -1 is raised to 0.
        tiles[r * width + col] = (byte) (ch == '|' || ch == 'T' ? TRACK : Math.max(0, TILES.indexOf(ch)));
        if (e >= 0) {
          int type = ENTITY_TYPES[e];
          // Types 8 to 10 and 14 to 16 anchor at the cell's top (r * 16) and the rest at its foot.
          // For example, an 'a' in row 11 gets y 192, the top of the ground row.
          boolean top = (type >= 8 && type <= 10) || (type >= 14 && type <= 16);
          int mask = ch == 'q' ? 6 : ch == 'r' ? 4 : 7; // present on normal and hard / hard only
          // x is the cell's centre: column 6 gives 104.
          entities.add(new int[] {type, col * 16 + 8, (top ? r : r + 1) * 16, mask});
        }
      }
    }
    Data data = data();
    data.writeShort(width);
    data.writeShort(rows);
    data.write(tiles);
    // y 192 is the top of row 12, the ground in both maps.
    data.writeShort(40); // the start, on the ground
    data.writeShort(192);
    int n = entities.size();
    // Entities are written column-wise: types, x in 8-px units as bytes (104 becomes 13), y as
    // shorts, then mask bytes. The count must fit a byte.
    data.writeByte(n);
    for (int[] e : entities) {
      data.writeByte(e[0]);
    }
    for (int[] e : entities) {
      data.writeByte(e[1] / 8);
    }
    for (int[] e : entities) {
      data.writeShort(e[2]);
    }
    for (int[] e : entities) {
      data.writeByte(e[3]);
    }
    // every entity carries patrol data: an enemy's trigger zone is the ground it stands on,
    // its patrol zone up to 40 px either side of its start
    int[][] zones = new int[n][];
    for (int i = 0; i < n; i++) {
      int[] e = entities.get(i);
      int left = e[1], right = e[1];
      // Only types 50 and above get a zone scan; anything else has a zero-width zone at its own x.
      if (e[0] >= 50) {
        // The row the enemy stands in, one above its foot: y 192 gives row 11.
        int row = e[2] / 16 - 1;
        // Steps a cell at a time, up to 96 px, while the next cell is walkable.
        while (left > e[1] - 96 && walkable(map, row, (left - 16) / 16)) {
          left -= 16;
        }
        while (right < e[1] + 96 && walkable(map, row, (right + 16) / 16)) {
          right += 16;
        }
      }
      // The trigger zone extends 8 px past the outer cell centres; the patrol zone is clipped to
      // 40 px either side. A non-enemy at x 104 gets {96, 112, 104, 104}.
      zones[i] = new int[] {left - 8, right + 8, Math.max(left, e[1] - 40), Math.min(right, e[1] + 40)};
    }
    data.writeByte(n);
    for (int field = 0; field < 4; field++) {
      for (int[] zone : zones) {
        // Negative edges are raised to 0 before conversion to 8-px units.
        data.writeByte(Math.max(0, zone[field]) / 8);
      }
    }
    // 128-px cells: each lists the entities within reach of a camera whose corner is in it
    int columns = (width * 16 + 127) / 128, cellRows = (rows * 16 + 127) / 128;
    data.writeShort(columns);
    data.writeShort(cellRows);
    List<Integer> list = new ArrayList<>();
    for (int cell = 0; cell < columns * cellRows; cell++) {
      data.writeShort(list.size());
      // Only the cell's column sets the range, so every row of cells repeats the list of the row
      // above. The range runs from 96 px left of the cell to its right edge plus 208 px plus 96.
      int from = (cell % columns) * 128 - 96, to = (cell % columns) * 128 + 128 + 208 + 96;
      for (int i = 0; i < n; i++) {
        if (zones[i][1] >= from && zones[i][0] <= to) {
          list.add(i);
        }
      }
    }
    // The total entry count is written twice, and the byte indices follow.
    data.writeShort(list.size());
    data.writeShort(list.size());
    for (int i : list) {
      data.writeByte(i);
    }
    write(String.valueOf(stage), data);
  }

  /** An enemy can walk in this cell: nothing solid in it, and ground below it. */
  static boolean walkable(String[] map, int row, int column) {
    // The row below must exist. Types below 3, including the water and spike shades, count as
    // open, and types 3 and up count as ground.
    return column >= 0 && column < map[0].length() && type(map[row].charAt(column)) < 3
        && type(map[row + 1].charAt(column)) >= 3;
  }

  static int type(char tile) {
    int index = TILES.indexOf(tile);
    // Characters outside TILES, including '|' and entity letters, count as type 0.
    return index < 0 ? 0 : TILE_TYPES[index];
  }

  // ---------------------------------------------------------------- music

  /** Thirteen short standard MIDI files, a different pitch for each id; the menu tune is longer. */
  static void music() throws IOException {
    for (int id = 0; id < 13; id++) {
      ByteArrayOutputStream track = new ByteArrayOutputStream();
      // Tune 0 has eight notes and the others three.
      int notes = id == 0 ? 8 : 3;
      for (int i = 0; i < notes; i++) {
        // The base pitch rises 2 per id. Tune 0 adds its interval list; the others climb by 4, so
        // id 2 plays 52, 56, 60.
        int pitch = 48 + 2 * id + (id == 0 ? new int[] {0, 4, 7, 12, 7, 4, 0, -5}[i] : 4 * i);
        // Each note is a note-on at delta 0 with velocity 100, then a note-off 48 ticks later, an
        // eighth note at 96 ticks per quarter. Every delta fits one variable-length byte.
        track.write(new byte[] {0, (byte) 0x90, (byte) pitch, 100, 48, (byte) 0x80, (byte) pitch, 0});
      }
      // The end-of-track meta event closes the track.
      track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
      Data data = data();
      data.writeBytes("MThd");
      data.writeInt(6);
      data.writeShort(0); // format 0
      data.writeShort(1); // one track
      data.writeShort(96); // ticks per quarter note
      data.writeBytes("MTrk");
      // The track was assembled separately so that its byte length is known before the header that
      // holds it.
      data.writeInt(track.size());
      track.writeTo(data);
      write(id + ".mid", data);
    }
  }
}
