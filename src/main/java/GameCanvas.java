/*
 * Runs a side-scrolling game on a full-screen canvas: one thread requests repaints in a loop, and
 * paint drives a state machine whose state picks the intro loader, a menu, help, name entry, high
 * scores or play. Key events set bits in inputMask and call handleKey, which requests a state by
 * writing nextState. paint applies it through changeState, or, for values of 1000 and up, shows a
 * loading screen and runs processCommand on the next paint. Levels, entities and projectiles live
 * in parallel arrays loaded from resources; updateGame steps a frame and drawGame renders it. A
 * second thread plays music queued by requestMusic.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All fields are static, so the one instance mainly receives the canvas callbacks and serves as
 * the Runnable for both worker threads.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
  /**
   * Set by the constructor before any thread starts, because runOnThread hands this object to new
   * Thread.
   */
  public static GameCanvas instance;
  /**
   * While true, keyPressed discards input except the left soft key (-6), which clears it;
   * updateGame returns without stepping, and paint overlays the pause panel. showNotify sets it
   * only during play (state 0x70).
   */
  public static boolean paused;

  /**
   * Translates digit keys '0' to '9' (key codes 0x30 to 0x39) into action numbers that keyPressed
   * uses as bit positions in inputMask. '4', '6', '8' and '5' give the standard game actions LEFT
   * (2), RIGHT (5), DOWN (6) and FIRE (8). '1', '2' and '3' give 15, 16 and 17, which updateGame
   * treats as jumps to the left, straight up and to the right.
   */
  private static final byte[] keyMap = {0, 15, 16, 17, 2, 8, 5, 0, 6, 0};
  /**
   * Shift amounts for shiftRight: index 1 halves a size to centre, index 2 uses the full size to
   * right- or bottom-align, and index 0 shifts a non-negative size by 31 bits down to 0, leaving
   * the position unchanged.
   */
  private static final int[] shiftTable = {31, 1, 0};

  /**
   * Counts intro loading steps; paint's state 0x68 increments it and passes it to loadStep until
   * it passes 11.
   */
  public static int introStep = 0;
  /**
   * Time in milliseconds at which the current intro image has been shown long enough; 0 means no
   * intro timer is running.
   */
  private static long deadline;
  /**
   * False until the first intro deadline passes and the second image (/menu.png) replaces the
   * first.
   */
  private static boolean menuLoaded = false;
  private static Image screenImage;

  /**
   * Command handed from runOnThread to run: -1 starts the repaint loop and -2 the music loop. run
   * resets it to 0 as soon as it has copied it.
   */
  private static int threadCommand = 0;

  /**
   * Per-font glyph tables for the two fonts read by loadFonts: source X and Y of each glyph in
   * fontImages and its width, indexed by glyph code.
   */
  public static final byte[][] glyphX = new byte[2][],
      glyphY = new byte[2][], glyphWidths = new byte[2][];
  /**
   * Per-font metrics: line height, the advance used for negative glyph codes, and the number of
   * pixels by which consecutive glyphs overlap.
   */
  public static final byte[] fontHeight = new byte[2],
      spaceWidth = new byte[2], glyphOverlap = new byte[2];
  public static final Image[] fontImages = new Image[2];
  /**
   * String i occupies textData from textOffsets[i] up to but not including textOffsets[i + 1], so
   * textOffsets has one more entry than there are strings. Bytes are glyph codes, with negative
   * codes for spaces and markers.
   */
  public static short[] textOffsets;
  public static byte[] textData;
  /**
   * Per sprite part: which of sheetImages it comes from, its source position in that sheet, and
   * its size in pixels.
   */
  public static byte[] spriteImageIds;
  public static short[] spriteOffsetPX;
  public static short[] spriteOffsetPY;
  public static short[] spriteWidthPX;
  public static short[] spriteHeightPX;
  /**
   * frameStart[f] is the first index into partIds, partOffsetX and partOffsetY for composite frame
   * f; the part list runs until a negative part id.
   */
  public static short[] frameStart;
  public static short[] partOffsetX;
  public static short[] partOffsetY;
  public static short[] partIds;
  /**
   * Nine sprite sheets read by loadImages. drawFlippedLayer takes image id ^ 1 as the mirrored
   * copy of a sheet.
   */
  public static Image[] sheetImages;
  /**
   * Shared by openRecord and saveRecord. Each call opens and closes its own store, so nothing
   * stays open between calls.
   */
  private static RecordStore recordStore;
  /**
   * Time of the last throttle return. changeState sets it to 0 so that the first throttle after a
   * state change does not wait.
   */
  public static long lastFrameTime;
  public static final Random random = new Random();
  /**
   * Jagged lookup tables read by loadTables: row t starts at lookupValues[rowStart[t]] and has
   * rowCount[t] entries. Many rows are animation frame lists, so rowCount[t] - 1 is used as the
   * start of a countdown through them.
   */
  public static int tableSize;
  public static int entryCount;
  public static short[] lookupValues;
  public static short[] rowStart;
  public static short[] rowCount;
  /**
   * Current screen. 101 (0x65) is the first intro state, 0x70 is play, and 0x71 to 0x7a are menus
   * and other screens.
   */
  public static int state = 101;
  /**
   * Requested state, or 0 for none. paint applies it at the start of the next frame, so key
   * callbacks can set it without drawing anything; values of 1000 and above are commands rather
   * than screens.
   */
  public static int nextState;
  /**
   * One bit per action number from keyToAction, set on press and cleared on release. For example
   * LEFT (2) is 0x4, RIGHT (5) is 0x20, DOWN (6) is 0x40, FIRE (8) is 0x100, and the three jump
   * keys 15 to 17 together are 0x38000.
   */
  public static int inputMask;
  /**
   * True until the main menu music has started once. Entering play sets it again, so the menu
   * music restarts after a game.
   */
  public static boolean firstRun = true;
  /**
   * Whether a saved game record exists. Together with gameStarted it enables the first main menu
   * row.
   */
  private static boolean hasSave;
  /**
   * Command being carried out (1001 to 1007). While it is nonzero, key presses are dropped until
   * paint has run processCommand and cleared it.
   */
  public static int pendingState;
  /**
   * Graphics of the paint call in progress; drawing helpers that take no Graphics argument draw
   * through it.
   */
  public static Graphics frameGraphics;

  /**
   * 0xa00 is 2560, or 10 px per frame in 1/256 units.
   */
  public static final int maxVelocity = 0xa00;

  public static final int[][] messageLines = {{0x32, 0x33, 0x34, 0x35, 0x36,
                                            0x37, 0x38, 0x39, 0x3a, 0x3b,
                                            0x3c, 0x3d, 0x3e},
                                           {0x3f, 0x40, 0x41, 0x42, 0x43,
                                            0x44, 0x45, 0x46},
                                           {0x47, 0x48, 0x49, 0x4a, 0x4b,
                                            0x4c, 0x4d, 0x4e},
                                           {0x4f, 0x50, 0x51, 0x52, 0x53,
                                            0x54},
                                           {0x55, 0x56, 0x57, 0x58},
                                           {0x59, 0x5a, 0x5b, 0x5c},
                                           {0x5d, 0x5e, 0x5f, 0x60, 0x61,
                                            0x62},
                                           {0x63, 0x64, 0x65, 0x66, 0x67,
                                            0x68},
                                           {0x69, 0x6a, 0x6b, 0x6c, 0x6d},
                                           {0x6e, 0x6f, 0x70},
                                           {0x27, 0x28, 0x29, 0x2a},
                                           {0x2b, 0x2c, 0x2d, 0x2e, 0x2f}};

  /**
   * One tile value per 16x16 map cell in row-major order, followed by one extra row of mapWidth
   * bytes.
   */
  private static byte[] tileMap;
  private static int mapWidth;
  private static int pixelWidth;
  private static int pixelHeight;

  /**
   * Rightmost allowed player X, 17 px short of the map's right edge.
   */
  private static int maxPlayerX;

  /**
   * Per-cell flags built by loadLevel. Bit 7 marks solid walls (tile type 5), and bit 5 marks
   * walls and slopes (types 5 and up). The low 5 bits count the non-wall cells between this cell
   * and the nearest wall to its left, capped at 31.
   */
  private static byte[] tileFlags;
  private static byte[] tileTypes;

  /**
   * Surface offset below the tile top at the left and right edges of each tile type, used by
   * initSlopes. Type 3 is flat 6 px down, type 6 runs from 15 at its left column to 0, type 7 from
   * 0 to 15, and the other types are flat at 0.
   */
  public static final byte[] slopeStart = {0, 0, 0, 6, 0, 0, 0x10, 0};
  public static final byte[] slopeEnd = {0, 0, 0, 6, 0, 0, 0, 0x10};
  /**
   * Surface offset, in pixels below the tile top, for each tile type and each of the 16 pixel
   * columns of a tile.
   */
  public static final byte[][] slopeHeights = new byte[8][0x10];

  /**
   * Number of level entities (pickups, platforms, traps, vents, message pickups and enemies), each
   * addressed by one index into the parallel arrays below.
   */
  private static int enemyCount;

  /**
   * Entity kind by index, with 0 meaning gone. 1 to 16 are pickups, platforms and hazards, 20 to
   * 49 are message pickups, and 50 and up are enemies whose class is the type minus 50, with 54
   * the boss.
   */
  private static byte[] enemyTypes;
  private static short[] enemyX;
  private static short[] enemyY;
  /**
   * Length of the per-enemy state arrays (patrolMin through enemyAlertTimer), which use the same
   * entity index as enemyTypes.
   */
  private static int itemCount;

  /**
   * An engaged enemy walks toward the player and is clamped to patrolMin..patrolMax, which is also
   * its trigger zone. When it dies, damageEnemy reuses the pair as the apex X and Y of its flight.
   */
  private static short[] patrolMin;
  private static short[] patrolMax;
  /**
   * Range an idle enemy walks back and forth across.
   */
  private static short[] routeMin;
  private static short[] routeMax;

  /**
   * Per-enemy facing; drawFlippedLayer mirrors the sprite when it is true.
   */
  private static boolean[] facingLeft;
  private static byte[] enemyHealth;
  /**
   * Per-enemy animation state. 0 is idle or walking and 3 marks a dying enemy; the frames come
   * from table 46 + class * 4 + state.
   */
  private static byte[] enemyState;
  /**
   * Frame countdown within the current state's animation. It reaches 0 on the last frame, and
   * tickCooldown then returns the enemy to state 0.
   */
  private static byte[] enemyCooldown;
  /**
   * Per-entity timer with several uses: an animation frame counter for pickups, the crumble
   * countdown of falling platforms, the vertical speed of moving platforms, the trigger countdown
   * of traps, the refire delay of vents and enemies, and the flight direction of a dying enemy.
   */
  private static byte[] enemyTimer;
  /**
   * Frames left in an enemy's alert. alertEnemy sets it to 40, and updateWalker and updateBoss
   * count it down.
   */
  private static byte[] enemyAlertTimer;
  /**
   * Up to 25 projectile and effect slots, with projectileCount one past the last slot in use. A
   * type above 0 is a moving shot and a type below 0 is a short-lived effect.
   */
  private static final byte[] projectileType = new byte[25];
  private static final short[] projectileX = new short[projectileType.length];
  private static final short[] projectileY = new short[projectileType.length];
  private static final boolean[] projectileDir =
      new boolean[projectileType.length];
  /**
   * For straight shots, the X at which they expire; for lobbed shots, the divisor of their
   * parabola; for effects, a count of remaining frames.
   */
  private static final short[] projectileRange =
      new short[projectileType.length];
  /**
   * Starting point of straight shots. For lobbed shots startX and startY are the parabola apex,
   * and score popups keep their number in startX.
   */
  private static final short[] projectileStartX =
      new short[projectileType.length];
  private static final short[] projectileStartY =
      new short[projectileType.length];
  private static int projectileCount;
  /**
   * Entity lookup grid in 128 px cells. Cell (tx, ty) lists its entities in spriteIndices from
   * tileGrid[ty * tileColumns + tx] up to the next cell's start, which is why tileGrid holds one
   * extra end entry.
   */
  private static int tileColumns;
  private static int maxTileX;
  private static int maxTileY;
  private static short[] tileGrid;
  /**
   * Entity indices grouped by grid cell. Only the group of the cell under the camera origin is
   * updated, drawn and collided each frame.
   */
  private static short[] spriteIndices;
  /**
   * Half-open range in spriteIndices for the current frame, set at the start of updateGame.
   */
  private static int spriteFrom;
  private static int spriteTo;
  /**
   * Player position in pixels, X at the middle of the body and Y at the feet; headY is the top of
   * the body.
   */
  private static int playerX;
  private static int playerY;
  private static int headY;
  /**
   * Where the player respawns. loadLevel sets it from the level file, and tryRestoreLevel moves
   * the player back to it.
   */
  private static int checkpointX;
  private static int checkpointY;
  /**
   * Y where the current fall began, or -1 when not falling; movePlayerY compares it on landing to
   * apply fall damage.
   */
  private static int fallStartY;
  /**
   * Tile column of playerX and tile row of the feet. playerRow is the head's tile row and
   * playerIndex the head's cell in tileMap.
   */
  private static int playerTileX;
  private static int playerTileRow;
  private static int playerRow;
  private static int playerIndex;
  /**
   * Walk frame counter, raised each walking frame and reset when standing or attacking.
   */
  private static int walkStep;
  /**
   * Horizontal speed in whole pixels per frame, and vertical speed in 1/256 pixel per frame, so
   * -2816 is 11 px upward.
   */
  private static int velocityX;
  private static int velocityY;
  private static boolean playerFacingLeft;
  /**
   * 0 standing or walking, 1 crouching, 2 rising in a jump, 3 falling or knocked back.
   */
  public static int playerMode;
  private static int animation;
  /**
   * When set at the start of a grounded frame, the player switches between standing and crouching;
   * crouchToggleNext carries a toggle into the next frame.
   */
  public static boolean crouchToggle;
  public static boolean crouchToggleNext;
  /**
   * Frames spent standing without walking. A jump within 5 such frames keeps horizontal speed, and
   * the value 999 rules that out after an animation.
   */
  public static int idleFrames;
  /**
   * Jump key pressed since the last frame: UP (1) or one of the digit jumps 15 to 17. updateGame
   * clears it at the end of each frame.
   */
  public static int actionKey;
  public static int score;
  /**
   * Player health from 0 to 100; at 0 the death animation and the restart sequence run.
   */
  public static int health;
  public static int lives;
  /**
   * Frames left in the player's current animation, counting down to 0, or -1 when none is playing.
   */
  public static int animationTimer;
  /**
   * 0 to 2 are combo levels of the basic attack, 3 and 4 are weapons given by message pickups, and
   * 5 is the one-shot power weapon; savedWeapon holds the weapon to return to.
   */
  public static int weapon;
  public static int savedWeapon;
  /**
   * Frames until the player may attack again, counted down every frame.
   */
  private static int cooldown;
  /**
   * Frames left in which another fire press advances the combo weapon; when it runs out, weapons 0
   * to 2 drop back to 0.
   */
  private static int comboTimer;
  /**
   * Consecutive frames DOWN has been held; more than 10 sets lookingDown.
   */
  private static int downHeldFrames;
  /**
   * Entity index of the platform the player stands on, or -1.
   */
  public static int ridingPlatform;
  /**
   * When true, reduceHealth ignores all damage.
   */
  public static boolean godMode;
  /**
   * While true and DOWN is held, updateGame lowers cameraY so the view shows more below the
   * player.
   */
  public static boolean lookingDown;
  /**
   * tick at which the player was last hit. While it is positive, reduceHealth ignores damage and
   * drawGame blinks the player; updateGame clears it 7 ticks later.
   */
  public static int hitFlash = -1;
  /**
   * Popup message on screen, or -1. While it is shown updateGame does not run, and messageEntity
   * is the pickup that opened it.
   */
  public static int messageIndex = -1;
  public static int messageEntity = 0;
  /**
   * Frames left showing the hurt pose after a vent hit, or -1.
   */
  public static int ventHitTimer = -1;
  /**
   * Level number from 0 to 16. stage / 6 picks the tile set, and stages where (stage + 1) % 6 == 0
   * (5 and 11) are boss stages.
   */
  public static int stage = 0;
  /**
   * Tile set currently loaded, -1 before the first level, so loadTileset can skip reloading the
   * same set.
   */
  public static int loadedTileset = -1;
  /**
   * True while a game is in progress. It enables Continue on the main menu and makes exit save the
   * game.
   */
  public static boolean gameStarted = false;
  /**
   * 0 to 2 for the running game. It selects which entities appear and multiplies score by 1 <<
   * difficulty.
   */
  public static int difficulty;
  /**
   * Distance at which an engaged walker stops approaching, indexed by its attack type from table
   * 83.
   */
  private static final int[] attackRanges = {0, 4 * 12, 0x10 + 3};
  /**
   * Next attack state for the boss, alternating between 4 and 2.
   */
  private static int attackPattern = 4;
  /**
   * Frame counter raised once per updateGame step; it drives blinking, hazard timing and hitFlash.
   */
  public static int tick;
  /**
   * Position of the figure that walks in after the player dies; -100 keeps it out of view until
   * then.
   */
  private static int helperX = -100;
  private static int helperY = -100;
  /**
   * 0 walks toward the player, 1 plays its stop animation, 2 walks off; helperTimer counts frames
   * of the current animation.
   */
  private static int helperState = 2;
  private static int helperTimer = 0;
  /**
   * Camera top-left in map pixels.
   */
  private static int scrollX;
  private static int scrollY;
  /**
   * Tile column and row at the camera's top-left as of the last drawGame, used to detect one-tile
   * scrolls.
   */
  private static int viewTileX;
  private static int viewTileY;
  /**
   * Largest camera X and Y; the view is 208 px wide and 198 px tall above the 10 px bottom bar.
   */
  private static int maxCameraX;
  private static int maxCameraY;
  /**
   * Forces drawGame to redraw the whole tile cache on the next frame.
   */
  public static boolean needsRedraw;
  /**
   * Map column and row stored in each of the 14 slots of the tile cache, which wraps around.
   */
  private static final int[] viewColumns = new int[14];
  private static final int[] viewRows = new int[14];
  /**
   * Pixel offset in offscreenImage of the slot holding the leftmost column and top row on screen;
   * always cacheColumn * 16 and cacheRow * 16.
   */
  private static int cacheOffsetX;
  private static int cacheOffsetY;
  private static int cacheColumn;
  private static int cacheRow;
  /**
   * 224 x 224 image: the 14 x 14 tile cache during play, and the prepared background of menu
   * screens.
   */
  public static Image offscreenImage;
  public static Graphics offscreenGraphics;
  /**
   * Distance in pixels from the top of the screen to the player's feet: 148 normally, down to 74
   * while looking down.
   */
  public static int cameraY;
  /**
   * Source position in tileImage of each tile value, for the current tile set.
   */
  private static short[] tileSrcX;
  private static short[] tileSrcY;
  private static Image tileImage;
  /**
   * playerX at the start of the frame, so drawGame can move the camera by the same amount.
   */
  private static int previousPlayerX;
  /**
   * Bottom 208 x 10 bar with the soft key labels, prepared by loadHudImages.
   */
  private static Image hudImage;

  // cheat codes typed on the number keys, matched against the last digits
  private static final int[] keyMatchValues = {0x4630, 0x538350};
  /**
   * Each digit key shifts its low four bits into keyCombo, so the mask 0xfffff compares the last
   * five digits typed and 0xfffffff the last seven.
   */
  private static final int[] keyMatchMasks = {0xfffff, 0xfffffff};
  /**
   * Digits typed during play, four bits each; any other key resets it to -1.
   */
  public static int keyCombo = -1;
  public static Image titleImage;
  public static Image panelImage;
  public static Image cursorImage;
  /**
   * Screen positions that centre the title image in the top 41 px and the panel image
   * horizontally.
   */
  private static int titleX;
  private static int titleY;
  private static int panelX;
  private static int panelHalfHeight;
  /**
   * Menu row that is neither drawn nor selectable, or -1.
   */
  private static int disabledIndex;
  /**
   * Y of the first menu row; rows are 10 px apart.
   */
  private static int menuTop;
  /**
   * Number of rows in the open menu; on the help screen, the highest first line that can be
   * scrolled to.
   */
  public static int scrollOffset;
  /**
   * Selected menu row, or the first visible line on the help screen.
   */
  public static int menuCursor = 0;
  /**
   * On the options screen, whether a setting changed so that leaving saves them; on the help
   * screen, whether the last frame scrolled, which adds a 200 ms delay.
   */
  public static boolean scrollDelay;
  /**
   * Main menu row restored when the menu opens again.
   */
  public static int savedCursor;
  /**
   * Difficulty chosen in options (0 to 2), copied to difficulty when a new game starts.
   */
  public static int difficultySetting = 1;
  public static boolean hintsOn = true;
  /**
   * State entered for each main menu row. Row 1 (new game) is handled in handleKey, and row 0
   * becomes a saved game load when no game is running.
   */
  public static final int[] menuStateIds = {0x70, 0x00, 0x74, 0x73, 0x76, 0x72,
                                            0x3E9};
  /**
   * Menu description for openMenu: item text ids, then the title, left soft key and right soft key
   * text ids, an alignment (1 centres items) and one trailing value that openMenu does not read.
   */
  public static final int[] mainMenuIds = {1, 2, 3, 4, 5, 6, 7, 0x13, 0x12,
                                           8, 1, 1};
  public static final int[] aboutMenuIds = {
      9, 10, 11, 0xc, 0xd, 0xe, 0xf, 0x10, 0x11, 6, 8, 0x13, 1, 1};
  public static final int[] endingMenuIds = {0x24, 8, 8, 0x20, 1, 1};
  /**
   * Start offset in textData of each wrapped help line, plus one entry after the last line.
   */
  private static short[] lineStarts;
  public static int lineCount;
  /**
   * Help pictures: the line each one is drawn on, and the X shift that keeps its leftmost part at
   * the text margin.
   */
  private static int pictureCount;
  private static final int[] pictureLines = new int[0xa];
  private static final int[] pictureOffsets = new int[0xa];
  /**
   * Name entry grid: column count, number of characters, cell size and the centre of the top-left
   * cell.
   */
  private static int menuCols;
  private static int itemTotal;
  private static int cellWidth;
  private static int cellHeight;
  private static int gridLeft;
  private static int gridTop;
  /**
   * Name being entered, as glyph codes; textLength is how many bytes are used.
   */
  public static final byte[] textBuffer = new byte[0x68];
  public static byte textLength;
  private static int gridCursor;
  /**
   * Hall of fame of 10 entries, best first; hofTop = (249 - 100) >> 1 = 74 is the Y of the first
   * row.
   */
  public static final int hofSize = 10;
  public static final int hofLastIndex = hofSize - 1;
  private static final int hofTop = 249 - hofSize * 10 >> 1;
  /**
   * Row to highlight on the next hall of fame draw, or -1.
   */
  public static int hofHighlight = -1;
  /**
   * Entry names as glyph codes in fixed 30-byte buffers, with their used lengths and scores.
   */
  public static final byte[][] hofText = new byte[hofSize][30];
  public static final byte[] hofNameLengths = new byte[hofSize];
  public static final int[] hofScores = new int[hofSize];

  /**
   * Options menu in the openMenu layout: three items, a title, two soft keys, and alignment 0
   * (left-aligned at X 25).
   */
  public static final int[] optionsMenuIds = {0x14, 0x18, 0x1b, 4,
                                            0x12, 0x13, 0, 1};

  /**
   * Stored with the options; musicOn gates every requestMusic call.
   */
  public static boolean musicOn = true;
  public static boolean sfxOn = true;

  /**
   * One MIDI player per sound, from /0.mid to /12.mid; index 0 is requested when the main menu
   * opens.
   */
  private static final Player[] musicPlayers = new Player[13];
  /**
   * Sound to start next, or -1. requestMusic writes it and musicLoop takes it, both under the
   * class lock.
   */
  private static int pendingMusic = -1;

  /**
   * Sets instance first, because both threads started by runOnThread run this object; the repaint
   * thread starts before the music thread.
   */
  public GameCanvas() {
    instance = this;
    // The first intro image; paint shows it in state 0x67.
    GameCanvas.screenImage = loadImage("/logo.png");
    runOnThread(-1);
    runOnThread(-2);
  }

  /**
   * Clears inputMask because key releases that happen while the canvas is hidden are never
   * delivered, which would leave actions stuck on; during play it also pauses.
   */
  public final void showNotify() {
    inputMask = 0;
    if (state == 0x70) {
      paused = true;
    }
  }

  /**
   * Does the same as showNotify, so both losing and regaining the screen clear input and pause
   * play.
   */
  public final void hideNotify() {
    showNotify();
  }

  /**
   * Soft keys, the select key and digits are mapped before getGameAction is asked. Left soft (-6)
   * gives 0x16, select (-5) gives FIRE (8), digits go through keyMap, and any key getGameAction
   * rejects becomes 0.
   */
  private final int keyToAction(int key) {
    if (key == -6) {
      return 0x16;
    }
    if (key == -5) {
      return 8;
    }
    if (key >= 0x30 && key <= 0x39) {
      return keyMap[key - 0x30];
    }
    try {
      return getGameAction(key);
    } catch (Exception __e) {
      return 0;
    }
  }

  /**
   * -10 is ignored outright. While paused only -6 does anything (it resumes), and while a command
   * is pending all keys are dropped.
   */
  public final void keyPressed(int key) {
    if (key == -10) {
      return;
    }
    if (paused) {
      inputMask = 0;
      if (key == -6) {
        paused = false;
      }
      return;
    }
    if (GameCanvas.pendingState != 0) {
      return;
    }
    int action = keyToAction(key);
    // The bit stays set until keyReleased, so updateGame sees held keys, while handleKey reacts to
    // the press once.
    inputMask |= 1 << action;
    handleKey(key, action);
  }

  /**
   * Clears the action's bit even while paused, so a key held across a pause does not stay set.
   */
  public final void keyReleased(int key) {
    int action = keyToAction(key);
    inputMask &= ~(1 << action);
  }

  /**
   * Each repaint does one of four things: runs a pending command, applies a requested state,
   * advances the intro, or renders the current state.
   */
  public final void paint(Graphics g) {
    // The loading screen for this command was drawn on the previous paint. The command now runs
    // with music stopped, and pendingState is cleared only afterwards, so keys stay blocked during
    // loading.
    if (pendingState != 0) {
      stopMusic();
      processCommand();
      pendingState = 0;
      return;
    }
    if (nextState != 0) {
      // Commands (1001 saves and calls App.exit, 1003 loads a level, 1004 stores a score, 1005
      // saves options, 1006 restarts or ends, 1007 loads a saved game) are not run here. This
      // paint only draws a loading screen, and the command runs on the next paint.
      if (nextState >= 0x3e8) {
        try {
          pendingState = nextState;
          nextState = 0;
          g.setColor(0xfbcc98);
          g.fillRect(0, 0, 0xd0, 0xd0);
          // A level load shows the level number, except on boss stages, which get their own text.
          if (pendingState == 0x3eb) {
            if ((GameCanvas.stage + 1) % 6 != 0) {
              // patch the level number digits into the loading text
              byte tens = (byte) (stage / 10);
              // The last two bytes of string 0x31 are patched with the digits, and boss stages are
              // not counted. Stage 9 gives tens 0, written as -1 so it draws as a blank, and units
              // (1 + 9 - 1) % 10 = 9; stage 12 gives tens 1 and units 11 % 10 = 1, showing 11.
              textData[textOffsets[0x32] - 2] = tens == 0 ? (byte) -1 : tens;
              textData[textOffsets[0x32] - 1] =
                  (byte) ((1 + GameCanvas.stage - GameCanvas.stage / 6) % 10);
              drawTextLine(g, 0, 0x31, 0x68, 0x68, 5);
            } else {
              drawTextLine(g, 0, 0x30, 0x68, 0x68, 5);
            }
          } else {
            drawTextLine(g, 0, 0, 0x68, 0x68, 5);
          }
          return;
        } catch (Exception e) {
        }
      }
      // Reached directly for screen states, and for commands only if drawing the loading screen
      // threw.
      changeState();
    }
    // Intro states up to 0x6d: 0x65 moves to 0x67; 0x67 draws the current intro image once and
    // starts a 2.5 s timer; 0x68 runs one loading step per paint, so the image stays up while
    // resources load; 0x69 waits.
    if (state <= 0x6d) {
      switch (state) {
      case 0x65:
        nextState = 0x67;
        return;
      case 0x67:
        g.drawImage(screenImage, 0, 0, 0x14);
        nextState = 0x68;
        deadline = System.currentTimeMillis() + 2500L;
        return;
      case 0x68:
        GameCanvas.screenImage = null;
        // After step 11 the loader parks in 0x69; each step runs on its own paint.
        GameCanvas.introStep = GameCanvas.introStep + 1;
        if (introStep > 11) {
          nextState = 0x69;
          break;
        }
        loadStep(GameCanvas.introStep);
        break;
      default:
        break;
      }
      // The first expiry swaps in /menu.png and shows it through 0x67 again, which also restarts
      // the timer. The second expiry opens the main menu, but only once loading has reached 0x69.
      if (deadline != 0 && System.currentTimeMillis() > deadline) {
        if (menuLoaded) {
          if (state == 0x69) {
            nextState = 0x71;
            return;
          }
        } else {
          menuLoaded = true;
          GameCanvas.screenImage = loadImage("/menu.png");
          nextState = 0x67;
        }
      }
      return;
    }
    // Any exception from rendering is swallowed, dropping the rest of that frame.
    try {
      // The pause panel is drawn over whatever renderState produced; updateGame does not advance
      // while paused.
      renderState(g);
      if (paused) {
        g.setClip(0, 0, 0xd0, 0xd0);
        g.setColor(0xfbcc98);
        g.fillRect(0, 0xc6, 0xd0, 0xd0);
        drawTextLine(g, 0, 0x20, 2, 0xcb, 4);
        drawMenuLayout(g, 8, 8, 8, 0x50, 0x7a, false);
        drawTextLine(g, 0, 0x22, 0x68, 0x5e, 5);
      }
    } catch (Exception __e) {
    }
  }

  /**
   * Starts a worker thread on instance with a command, then spins until run has copied and cleared
   * threadCommand; without the wait, a second call could overwrite the first command before its
   * thread reads it. The calling thread also drops to priority 1.
   */
  private static final void runOnThread(int command) {
    threadCommand = command;
    new Thread(instance).start();
    Thread.currentThread().setPriority(1);
    while (threadCommand != 0) {
      Thread.yield();
    }
  }

  /**
   * Runs on the threads started by runOnThread; neither loop ever returns.
   */
  public final void run() {
    int command = threadCommand;
    threadCommand = 0;
    switch (command) {
    case -1:
      Thread.currentThread().setPriority(1);
      while (true) {
        // repaint is only a request, so this loop keeps asking for frames as fast as they are
        // served; the pacing of play comes from throttle inside updateGame.
        synchronized (this) {
          repaint();
        }
      }
    case -2:
      musicLoop();
      break;
    }
  }

  /**
   * Reads a resource from the application's JAR through the class of App.instance.
   */
  private static final DataInputStream openResource(String name) {
    return new DataInputStream(App.instance.getClass().getResourceAsStream(name));
  }

  /**
   * Offset for aligning a size: index 1 returns -(size / 2) and index 2 returns -size. For
   * example, a 40 px text gives -20 to centre and -40 to right-align.
   */
  private static final int shiftRight(int index, int value) {
    return -(value >>> shiftTable[index]);
  }

  /**
   * Resource /f holds two fonts, each as a glyph count, that many X, Y and width bytes, three
   * metric bytes, then a length-prefixed PNG.
   */
  private static final void loadFonts() throws Exception {
    DataInputStream stream = openResource("/f");
    for (int index = 0; index < 2; index++) {
      int count = stream.readUnsignedByte();
      glyphX[index] = readBytes(stream, count);
      glyphY[index] = readBytes(stream, count);
      glyphWidths[index] = readBytes(stream, count);
      fontHeight[index] = stream.readByte();
      spaceWidth[index] = stream.readByte();
      glyphOverlap[index] = stream.readByte();
      fontImages[index] = readImage(stream);
    }
    stream.close();
  }

  /**
   * For example, a 5 px glyph in a font with overlap 1 advances 5 + 1 - 1 = 5 px.
   */
  private static final int glyphAdvance(int index, int value) {
    // Negative glyph codes (space, break, picture markers) have no image and advance by
    // spaceWidth. Real glyphs advance by their own width. glyphOverlap is subtracted from either,
    // so glyphs overlap by that many pixels.
    return (value < 0 ? spaceWidth[index] : glyphWidths[index][value]) + 1 -
           glyphOverlap[index];
  }

  private static final int getFontHeight(int index) {
    return fontHeight[index];
  }

  /**
   * Draws one glyph by clipping to its cell and drawing the whole font image shifted so the
   * glyph's source position lands at (x, y); anchor 0x14 is TOP | LEFT. Returns the advance, which
   * callers add to x; negative codes draw nothing.
   */
  private static final int drawGlyph(Graphics g, int index, int value, int x,
                                     int y) {
    if (value >= 0) {
      g.setClip(x, y, glyphWidths[index][value], getFontHeight(index));
      g.drawImage(fontImages[index], x - glyphX[index][value],
                  y - glyphY[index][value], 0x14);
    }
    return glyphAdvance(index, value);
  }

  /**
   * Resource /t0 holds a count and that many string offsets, then a byte count and the glyph data.
   */
  private static final void loadTextTables() throws Exception {
    DataInputStream stream = openResource("/t0");
    GameCanvas.textOffsets = readShortArray(stream, stream.readUnsignedShort());
    GameCanvas.textData = readBytes(stream, stream.readUnsignedShort());
    stream.close();
  }

  /**
   * Length in glyphs of text string index.
   */
  private static final int stringLength(int index) {
    return textOffsets[index + 1] - textOffsets[index];
  }

  /**
   * Sum of glyph advances over data[start..end), used for alignment, wrapping and the name length
   * limit.
   */
  private static final int measureText(int fontIndex, byte[] data, int start,
                                       int end) {
    int index;
    int width = 0;
    for (index = start; index < end; index++) {
      width += glyphAdvance(fontIndex, data[index]);
    }
    return width;
  }

  /**
   * Draws text string textId; align works as in drawTextRange.
   */
  private static final void drawTextLine(Graphics g, int fontIndex, int textId,
                                         int x, int y, int align) {
    drawTextRange(g, fontIndex, textData, textOffsets[textId],
                  textOffsets[textId + 1], x, y, align);
  }

  /**
   * align packs a horizontal mode in its low two bits and a vertical mode above them, each 0 for
   * start, 1 for centre and 2 for end. For example 5 centres both ways, 6 right-aligns and centres
   * vertically, and 9 centres horizontally with y as the bottom.
   */
  private static final void drawTextRange(Graphics g, int fontIndex,
                                          byte[] data, int start, int end,
                                          int x, int y, int align) {
    int index;
    if ((align & 3) != 0) {
      x += shiftRight(align & 3, measureText(fontIndex, data, start, end));
    }
    // align > 3 means a vertical mode is present.
    if (align > 3) {
      y += shiftRight(align >>> 2, getFontHeight(fontIndex));
    }
    for (index = start; index < end; index++) {
      x += drawGlyph(g, fontIndex, data[index], x, y);
    }
  }

  /**
   * Writes the decimal digits of a non-negative value into a buffer and draws them; the digit
   * values 0 to 9 themselves are used as glyph codes.
   */
  private static final void drawNumber(Graphics g, int fontIndex, int value,
                                       int x, int y, int align) {
    byte[] buffer = new byte[0xa];
    int size = 0;
    int remaining = value;
    // The first pass counts digits (at least one, so 0 prints a single digit); the second fills
    // them from the right. For example, 407 gives size 3 and codes 4, 0, 7.
    do {
      size++;
    } while ((remaining /= 10) != 0);
    int position = size;
    remaining = value;
    do {
      buffer[--position] = (byte) (remaining % 10);
      remaining /= 10;
    } while (position > 0);
    drawTextRange(g, fontIndex, buffer, 0, size, x, y, align);
  }

  /**
   * Returns null when the image cannot be loaded.
   */
  private static final Image loadImage(String name) {
    try {
      return Image.createImage(name);
    } catch (Exception __e) {
      return null;
    }
  }

  /**
   * Resource /ch: a part count, then per part its sheet id, source X, source Y, width and height;
   * then the frameStart table; then the flat part lists with ids and offsets. Errors leave the
   * tables unset.
   */
  private static final void loadSpriteTables() {
    try {
      DataInputStream stream = openResource("/ch");
      int count = stream.readShort();
      GameCanvas.spriteImageIds = readBytes(stream, count);
      GameCanvas.spriteOffsetPX = readShortArray(stream, count);
      GameCanvas.spriteOffsetPY = readShortArray(stream, count);
      GameCanvas.spriteWidthPX = readShortArray(stream, count);
      GameCanvas.spriteHeightPX = readShortArray(stream, count);
      GameCanvas.frameStart = readShortArray(stream, stream.readShort());
      count = stream.readShort();
      GameCanvas.partIds = readShortArray(stream, count);
      GameCanvas.partOffsetX = readShortArray(stream, count);
      GameCanvas.partOffsetY = readShortArray(stream, count);
      stream.close();
    } catch (Exception __e) {
    }
  }

  /**
   * Draws a single sprite part with its top-left at (x, y).
   */
  private static final void drawSprite(Graphics g, int index, int x, int y) {
    g.setClip(x, y, spriteWidthPX[index], spriteHeightPX[index]);
    g.drawImage(sheetImages[spriteImageIds[index]],
                x - spriteOffsetPX[index], y - spriteOffsetPY[index], 0x14);
  }

  /**
   * Draws composite frame frame with its origin at (x, y), one part at a time until the negative
   * id that ends the list; parts wholly off the 208 x 208 screen are skipped by clipVisible.
   */
  private static final void drawSpriteLayer(Graphics g, int frame, int x,
                                            int y) {
    short part;
    int index;
    g.setClip(0, 0, 0xd0, 0xd0);
    for (index = GameCanvas.frameStart[frame];
         (part = GameCanvas.partIds[index]) >= 0; index++) {
      int drawX = x + GameCanvas.partOffsetX[index];
      int drawY = y + GameCanvas.partOffsetY[index];
      if (clipVisible(g, drawX, drawY, spriteWidthPX[part],
                      spriteHeightPX[part])) {
        g.drawImage(sheetImages[spriteImageIds[part]],
                    drawX - spriteOffsetPX[part],
                    drawY - spriteOffsetPY[part], 0x14);
      }
    }
  }

  /**
   * Mirrored form of drawSpriteLayer: each part's X offset is negated and its right edge placed at
   * that point, using the mirrored sheet.
   */
  private static final void drawFlippedLayer(Graphics g, int frame, int x,
                                             int y, boolean flipped) {
    short part;
    int index;
    if (!flipped) {
      drawSpriteLayer(g, frame, x, y);
    } else {
      for (index = GameCanvas.frameStart[frame];
           (part = GameCanvas.partIds[index]) >= 0; index++) {
        short width = spriteWidthPX[part];
        int drawY = y + GameCanvas.partOffsetY[index];
        int drawX = x - GameCanvas.partOffsetX[index];
        // odd image ids hold the mirrored copy of the sheet
        Image image = sheetImages[spriteImageIds[part] ^ 1];
        if (clipVisible(g, drawX - width, drawY, width, spriteHeightPX[part])) {
          // In the mirrored sheet, a part's source X is counted from the image's right edge. With
          // sheet width 100 and a part at source X 10 and width 12, the mirror lies at 78..90, and
          // drawing the image at drawX - 100 + 10 puts that span at drawX - 12..drawX, exactly the
          // clip.
          g.drawImage(image, drawX - image.getWidth() + spriteOffsetPX[part],
                      drawY - spriteOffsetPY[part], 0x14);
        }
      }
    }
  }

  /**
   * Returns false for rectangles wholly outside the 208 x 208 screen; otherwise sets the clip to
   * the rectangle, so the following draw is cut to it.
   */
  private final static boolean clipVisible(Graphics g, int x, int y, int width,
                                           int height) {
    if (x + width < 0 || y + height < 0 || x > 0xd0 || y > 0xd0) {
      return false;
    }
    g.setClip(x, y, width, height);
    return true;
  }

  /**
   * Help-screen form of drawSpriteLayer that keeps every part inside the text window from (28, 76)
   * to (216, 173): the clip is first trimmed in Y, then intersected with the window.
   */
  private static final void drawClippedSprites(Graphics g, int frame, int x,
                                               int y) {
    int index;
    short part;
    for (index = GameCanvas.frameStart[frame];
         (part = GameCanvas.partIds[index]) >= 0; index++) {
      int drawY = y + GameCanvas.partOffsetY[index];
      int top = Math.max(drawY, 0x4c);
      int height = Math.min(spriteHeightPX[part], 173 - top);
      int drawX = x + GameCanvas.partOffsetX[index];
      if (clipVisible(g, drawX, top, spriteWidthPX[part], height)) {
        g.clipRect(0x1c, 0x4c, 0xbc, 0x61);
        g.drawImage(sheetImages[spriteImageIds[part]],
                    drawX - spriteOffsetPX[part],
                    drawY - spriteOffsetPY[part], 0x14);
      }
    }
  }

  /**
   * Reads record 1 of an existing store into memory and closes the store before returning. A
   * missing store throws, and callers use that to fall back to defaults.
   */
  private static final DataInputStream openRecord(String name) throws Exception {
    recordStore = RecordStore.openRecordStore(name, false);
    byte[] data = recordStore.getRecord(1);
    recordStore.closeRecordStore();
    return new DataInputStream(new ByteArrayInputStream(data));
  }

  /**
   * Deletes and recreates the store, so the single record always has id 1, the id openRecord
   * reads; failures are ignored.
   */
  private static final void saveRecord(String name,
                                       ByteArrayOutputStream stream) {
    try {
      deleteRecord(name);
      recordStore = RecordStore.openRecordStore(name, true);
      recordStore.addRecord(stream.toByteArray(), 0, stream.size());
      recordStore.closeRecordStore();
    } catch (Exception __e) {
    }
  }

  /**
   * Ignores errors, including the store not existing.
   */
  private static final void deleteRecord(String name) {
    try {
      RecordStore.deleteRecordStore(name);
    } catch (Exception __e) {
    }
  }

  private static final boolean recordExists(String name) {
    try {
      RecordStore.openRecordStore(name, false).closeRecordStore();
    } catch (Exception __e) {
      return false;
    }
    return true;
  }

  /**
   * Busy-waits until delay ms have passed since lastFrameTime, then records the current time.
   * updateGame uses 73 ms per frame. loadLevel calls throttle(0) at its start only to stamp the
   * time, so the throttle(1500) at its end keeps the loading screen up at least 1.5 s in total.
   */
  private static final void throttle(int delay) {
    long now;
    while ((now = System.currentTimeMillis()) - GameCanvas.lastFrameTime <
           delay) {
      Thread.yield();
    }
    GameCanvas.lastFrameTime = now;
  }

  /**
   * Random bits under mask; for example, randomBits(1) is a coin flip.
   */
  private static final int randomBits(int mask) {
    return GameCanvas.random.nextInt() & mask;
  }

  private static final byte[] readBytes(DataInputStream stream, int count)
      throws Exception {
    byte[] array = new byte[count];
    stream.readFully(array);
    return array;
  }

  private static final short[] readShortArray(DataInputStream stream,
                                              int count)
      throws Exception {
    short[] array = new short[count];
    for (int index = 0; index < count; index++) {
      array[index] = stream.readShort();
    }
    return array;
  }

  private static final boolean[] readBooleanArray(DataInputStream stream,
                                                  int count)
      throws Exception {
    boolean[] array = new boolean[count];
    for (int index = 0; index < count; index++) {
      array[index] = stream.readBoolean();
    }
    return array;
  }

  /**
   * Each unsigned byte is shifted left by shift; with shift 3, coordinates are stored in 8 px
   * units, so byte 25 gives 200 px.
   */
  private static final short[] readScaledShorts(DataInputStream stream,
                                                int count,
                                                int shift)
      throws Exception {
    short[] array = new short[count];
    for (int index = 0; index < count; index++) {
      array[index] = (short) (stream.readUnsignedByte() << shift);
    }
    return array;
  }

  private static final void writeShortArray(DataOutputStream stream,
                                            short[] array)
      throws Exception {
    for (int index = 0; index < array.length; index++) {
      stream.writeShort(array[index]);
    }
  }

  private static final void writeBooleanArray(DataOutputStream stream,
                                              boolean[] array)
      throws Exception {
    for (int index = 0; index < array.length; index++) {
      stream.writeBoolean(array[index]);
    }
  }

  /**
   * Entry index of row table in the jagged lookup tables.
   */
  private static final int lookupTable(int table, int index) {
    return lookupValues[rowStart[table] + index];
  }

  /**
   * Reads a short length followed by that many bytes of encoded image.
   */
  private static final Image readImage(DataInputStream stream) throws Exception {
    byte[] data = new byte[stream.readShort()];
    stream.readFully(data);
    return Image.createImage(data, 0, data.length);
  }

  /**
   * One resource loading step per intro paint, in this order: sprite tables, text, slope and
   * lookup tables, music, fonts, sprite sheets and offscreen image, bottom bar, help text, high
   * scores and menu images, save check, options. Later steps use earlier ones: the bottom bar
   * needs text and fonts, and help wrapping needs text, fonts, sprite tables and the lookup
   * tables. Errors end a step silently.
   */
  private static final void loadStep(int step) {
    try {
      switch (step) {
      case 1:
        loadSpriteTables();
        break;
      case 2:
        loadTextTables();
        break;
      case 3:
        initSlopes();
        break;
      case 4:
        loadMusic();
        break;
      case 5:
        loadFonts();
        break;
      case 6:
        loadImages();
        break;
      case 7:
        loadHudImages();
        break;
      case 8:
        buildHelpText();
        break;
      case 9:
        loadHighScores();
        loadMenuImages();
        break;
      case 10:
        hasSave = recordExists("ss_save");
        break;
      case 11:
        // Options are read in the order saveOptions writes them; if the record is missing, the
        // defaults stay.
        try {
          DataInputStream stream = openRecord("ss_opt");
          musicOn = stream.readBoolean();
          sfxOn = stream.readBoolean();
          difficultySetting = stream.readByte();
          hintsOn = stream.readBoolean();
          break;
        } catch (Exception __e) {
        }
      }
    } catch (Exception __e) {
    }
  }

  /**
   * Applies nextState when it differs from state: runs the entry actions of the new state, clears
   * inputMask so a key held across the switch does not act in the new state, and resets
   * lastFrameTime. nextState is cleared either way.
   */
  private static final void changeState() {
    if (nextState != state) {
      switch (state) {
      // Leaving the main menu remembers the selected row.
      case 0x71:
        savedCursor = menuCursor;
        break;
      default:
        break;
      }
      switch (nextState) {
      // Entering play stops the menu music, marks a game in progress, forces a full tile redraw,
      // and resets camera and input state; hasSave is cleared.
      case 0x70:
        stopMusic();
        hasSave = false;
        needsRedraw = true;
        gameStarted = true;
        crouchToggle = false;
        actionKey = 0;
        keyCombo = -1;
        GameCanvas.cameraY = 148;
        GameCanvas.lookingDown = false;
        GameCanvas.idleFrames = 999;
        GameCanvas.firstRun = true;
        break;
      // Row 0 (continue) is disabled when no game is running and no save exists, and the cursor is
      // then moved off it; coming back from play selects row 0.
      case 0x71: {
        boolean canContinue = gameStarted || hasSave;
        openMenu(mainMenuIds, canContinue ? -1 : 0);
        menuCursor = savedCursor;
        if (GameCanvas.state == 0x70) {
          menuCursor = 0;
        }
        if (!canContinue && menuCursor == 0) {
          menuCursor = 1;
        }
        // Starts the menu music once after each return from play, if music is on.
        if (GameCanvas.firstRun && GameCanvas.musicOn) {
          firstRun = false;
          requestMusic(0);
        }
        break;
      }
      case 0x72:
        openMenu(aboutMenuIds, -1);
        break;
      case 0x73:
        scrollDelay = false;
        openMenu(optionsMenuIds, -1);
        break;
      case 0x74:
        drawHighScores();
        break;
      case 0x75:
        drawNameEntry();
        break;
      case 0x76:
        // Help screen: draws the frame and the first 10 wrapped lines into the offscreen image,
        // and sets scrollOffset to the last line that can be at the top.
        drawMenuLayout(offscreenGraphics, 5, 8, 0x13, 0x29, 0xd0, true);
        for (int index = 0; index < 10; index++) {
          drawHelpLine(index);
        }
        menuCursor = 0;
        scrollOffset = Math.max(0, lineCount - 10);
        scrollDelay = false;
        break;
      // The ending screen ends the running game.
      case 0x7a:
        gameStarted = false;
        openMenu(endingMenuIds, -1);
        break;
      default:
        break;
      }
      inputMask = 0;
      state = nextState;
      lastFrameTime = 0L;
    }
    nextState = 0;
  }

  /**
   * Runs the command in pendingState; paint has already shown the loading screen for it.
   */
  private static final void processCommand() {
    switch (pendingState) {
    case 1001:
      // Exit saves a game in progress first.
      if (gameStarted) {
        saveGame();
      }
      App.exit();
      return;
    case 1003:
      loadLevel();
      nextState = 0x70;
      break;
    // Storing a score: the new entry replaces the last (lowest) slot and is bubbled up while it
    // beats the one above, so equal scores stay below older ones. For example, with scores 500,
    // 300 and lower below them, a new 400 ends in slot 1. Then the whole table is written back and
    // the new row is highlighted.
    case 1004: {
      int index;
      hofNameLengths[hofLastIndex] = textLength;
      System.arraycopy(textBuffer, 0, hofText[hofLastIndex], 0, textLength);
      hofScores[hofLastIndex] = score;
      hofHighlight = hofLastIndex;
      while (hofHighlight > 0 &&
             hofScores[hofHighlight] > hofScores[hofHighlight - 1]) {
        byte[] tmpText = hofText[hofHighlight];
        int tmpScore = hofScores[hofHighlight];
        byte tmpName = hofNameLengths[hofHighlight];
        hofText[hofHighlight] = hofText[hofHighlight - 1];
        hofScores[hofHighlight] = hofScores[hofHighlight - 1];
        hofNameLengths[hofHighlight] = hofNameLengths[hofHighlight - 1];
        hofHighlight--;
        hofText[hofHighlight] = tmpText;
        hofScores[hofHighlight] = tmpScore;
        hofNameLengths[hofHighlight] = tmpName;
      }
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(byteOut);
      try {
        out.write(hofNameLengths);
        for (index = 0; index < hofSize; index++) {
          out.write(hofText[index]);
          out.writeInt(hofScores[index]);
        }
        saveRecord("ss_hof", byteOut);
      } catch (Exception __e) {
      }
      nextState = 0x74;
      return;
    }
    case 1005:
      saveOptions();
      nextState = 0x71;
      break;
    // After a death or the ending, the game is saved, then tryRestoreLevel respawns at the
    // checkpoint. If that is refused (no lives left, or past stage 16), the save is deleted and
    // the player goes to name entry when the score beats the lowest entry, or to the hall of fame
    // otherwise.
    case 1006:
      saveGame();
      if (!tryRestoreLevel()) {
        deleteRecord("ss_save");
        gameStarted = false;
        nextState = score > hofScores[hofLastIndex] ? 0x75 : 0x74;
        return;
      }
      break;
    // Loading a save that was written at 0 health goes through command 1006 to respawn or end the
    // game.
    case 1007:
      loadGame();
      nextState = health > 0 ? 0x70 : 0x3ee;
      return;
    }
  }

  /**
   * Writes the four options in the order loadStep 11 reads them; difficultySetting is written as
   * one byte.
   */
  private static final void saveOptions() {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(byteOut);
    try {
      out.writeBoolean(musicOn);
      out.writeBoolean(sfxOn);
      out.write(difficultySetting);
      out.writeBoolean(hintsOn);
      saveRecord("ss_opt", byteOut);
    } catch (Exception __e) {
    }
  }

  /**
   * During play, keys go to handlePlayKey. Elsewhere the soft keys are remapped, left (-6) to
   * select (8) and right (-7) to back (0x16), and the '2' jump action (16) acts as UP.
   */
  private static final void handleKey(int key, int action) {
    if (state == 0x70) {
      handlePlayKey(key, action);
      return;
    }
    if (key == -6) {
      action = 8;
    }
    if (key == -7) {
      action = 0x16;
    }
    if (action == 0x10) {
      action = 1;
    }
    switch (state) {
    case 0x71:
      // Row 1 starts a new game from stage 0 with 3 lives and full health. Row 0 continues the
      // running game, or loads the save (command 1007) when none is running; other rows open their
      // screens.
      if (menuNavigate(action)) {
        if (menuCursor == 1) {
          stage = 0;
          score = 0;
          lives = 3;
          health = 100;
          ridingPlatform = -1;
          weapon = 0;
          godMode = false;
          difficulty = difficultySetting;
          nextState = 0x3eb;
        } else {
          nextState =
              menuCursor == 0 && !gameStarted ? 0x3ef : menuStateIds[menuCursor];
        }
      }
      break;
    case 0x72:
    case 0x74:
    case 0x76:
      if (action == 0x16) {
        nextState = 0x71;
      }
      break;
    case 0x73:
      // Back saves the options (command 1005) only when a setting has changed; otherwise
      // menuNavigate returns to the main menu without saving.
      if (action == 0x16 && scrollDelay) {
        nextState = 0x3ed;
      } else if (menuNavigate(action)) {
        scrollDelay = true;
        switch (menuCursor) {
        case 0:
          // Difficulty cycles 0, 1, 2, 0.
          difficultySetting++;
          if (difficultySetting >= 3) {
            difficultySetting = 0;
          }
          break;
        case 1:
          toggleSound();
          break;
        case 2:
          hintsOn = !hintsOn;
          break;
        default:
          break;
        }
      }
      break;
    case 0x75:
      handleNameKey(key, action);
      break;
    // Leaving the ending screen increments stage and runs command 1006, which saves and then
    // respawns or ends the game as tryRestoreLevel decides.
    case 0x7a:
      if (action == 0x16) {
        GameCanvas.stage = GameCanvas.stage + 1;
        nextState = 0x3ee;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Draws the current state. In play it first runs one updateGame step, unless a popup message is
   * up, then drawGame; each is guarded separately, so an error in one still lets the other run.
   */
  private static final void renderState(Graphics g) {
    frameGraphics = g;
    DirectUtils.getDirectGraphics(frameGraphics);
    switch (state) {
    case 0x70:
      if (messageIndex < 0) {
        try {
          updateGame();
        } catch (Exception __e) {
          System.out.println("AERROR");
        }
      }
      try {
        drawGame();
      } catch (Exception __e) {
        System.out.println("RERROR");
      }
      break;
    case 0x71:
      drawBackground();
      drawCursor();
      break;
    case 0x72:
    case 0x74:
    case 0x7a:
      drawBackground();
      break;
    case 0x73:
      drawBackground();
      drawCursor();
      drawOption(1, musicOn);
      drawOption(2, hintsOn);
      // The difficulty label is text 0x15 plus the setting; drawOption picks text 25 or 26 for off
      // and on.
      drawMenuItem(0, difficultySetting, 0x15);
      break;
    case 0x75:
      drawNameCursor();
      break;
    case 0x76:
      drawHelpScreen();
      break;
    default:
      break;
    }
  }

  /**
   * Each row is the slope profile of a tile type, with 16 surface heights, one per pixel column
   * inside a tile. isSolidAt and findGroundY add it to the tile top. Row 0 is skipped and stays all
   * zeros.
   */
  private static final void initSlopes() {
    for (int type = 1; type < 8; type++) {
      byte start = slopeStart[type];
      byte end = slopeEnd[type];
      boolean reverse = false;
      byte base = start;
      int range = Math.abs(end - start);
      if (start > end) {
        reverse = true;
        base = end;
      }
      for (int step = 0; step < 0x10; step++) {
        // When start > end, indices are filled in reverse so the slope runs the other way. For
        // example, type 6 (16 down to 0) gives index 15 = 0 and index 0 = 15. Type 7 (0 up to 16)
        // gives index n = n.
        int index = reverse ? step ^ 0xf : step;
        // For example, type 3 has start and end 6 and range 0, so all 16 columns are 6 px below
        // the tile top; type 7 has range 16, so column n gets 16 * n >> 4 = n.
        slopeHeights[type][index] = (byte) (base + (range * step >> 4));
      }
    }
    // Loads the normal lookup tables last; loadStep runs this method as step 3.
    loadTables("a");
  }

  /**
   * Drops the current tables and collects garbage before reading, so two sets are never held at
   * once. The file holds the row count, the total entry count, rowStart, rowCount, and then all
   * entries.
   */
  private static void loadTables(String name) {
    rowStart = null;
    rowCount = null;
    lookupValues = null;
    System.gc();
    DataInputStream stream = openResource("/" + name);
    try {
      entryCount = stream.readShort();
      tableSize = stream.readShort();
      rowStart = readShortArray(stream, entryCount);
      rowCount = readShortArray(stream, entryCount);
      lookupValues = readShortArray(stream, tableSize);
      stream.close();
    } catch (Exception __e) {
    }
    System.gc();
  }

  /**
   * Respawns at the checkpoint with full health and cleared movement, or returns false when no
   * lives remain or the stage is past 16. The camera is placed so the player sits at (104, 148) on
   * screen, and hitFlash = tick gives a short invulnerability.
   */
  private static final boolean tryRestoreLevel() {
    if (lives <= 0 || stage > 0x10) {
      return false;
    }
    playerFacingLeft = false;
    crouchToggle = false;
    playerMode = 0;
    velocityX = 0;
    actionKey = 0;
    comboTimer = 0;
    downHeldFrames = 0;
    hitFlash = tick;
    ridingPlatform = -1;
    fallStartY = -1;
    health = 100;
    // The power weapon is not kept across a respawn.
    if (weapon == 5) {
      weapon = savedWeapon;
    }
    setPlayerX(checkpointX);
    setPlayerY(checkpointY);
    scrollX = checkpointX - 104;
    scrollY = checkpointY - 148;
    nextState = 0x70;
    return true;
  }

  /**
   * Builds the level for stage from resource "/" + stage and derives the collision flags; health
   * is restored at the start of each tile set and on boss stages.
   */
  private static void loadLevel() {
    int index, tileRow, tileColumn, tileValue;
    // Stamps the start time for the throttle(1500) at the end.
    throttle(0);
    saveOptions();
    tileMap = null;
    tileFlags = null;
    System.gc();
    // Six stages share a tile set: stage / 6 gives set 0 for stages 0 to 5.
    if (loadTileset(stage / 6)) {
      health = 100;
    }
    // Boss stages load their own tables, and the other stages the normal ones.
    if ((stage + 1) % 6 == 0) {
      loadTables("a1");
      health = 100;
    } else {
      loadTables("a");
    }
    try {
      DataInputStream stream = openResource("/" + stage);
      mapWidth = stream.readShort();
      int rows = stream.readShort();
      // The extra row is read by the tile cache: with the camera at maxCameraY, its bottom row
      // reaches row number rows. For example, 20 rows give (320 - 199) >> 4 = 7, and 7 + 13 = 20.
      tileMap = new byte[(index = mapWidth * rows) + mapWidth];
      for (int tile = 0; tile < index; tile++) {
        tileMap[tile] = stream.readByte();
      }
      // Level size in pixels and the movement and camera limits; for example, 40 columns give 640
      // px, maxPlayerX 623 and maxCameraX 431.
      pixelWidth = mapWidth << 4;
      maxPlayerX = pixelWidth - 16 - 1;
      pixelHeight = rows << 4;
      maxCameraX = pixelWidth - 0xd0 - 1;
      maxCameraY = pixelHeight - 198 - 1;
      playerMode = 0;
      // The level file continues with the start position, which is also the first checkpoint.
      previousPlayerX = checkpointX = stream.readShort();
      setPlayerX(checkpointX);
      setPlayerY(checkpointY = stream.readShort());
      fallStartY = -1;
      velocityX = 0;
      velocityY = 0;
      playerFacingLeft = false;
      walkStep = 0;
      scrollX = playerX - 104;
      animationTimer = -1;
      cooldown = 0;
      comboTimer = 0;
      downHeldFrames = 0;
      hitFlash = tick;
      // Entity records: a count, the types, X in 8 px units, Y, then one difficulty mask byte
      // each.
      enemyCount = stream.readUnsignedByte();
      enemyTypes = readBytes(stream, enemyCount);
      enemyX = readScaledShorts(stream, enemyCount, 3);
      enemyY = readShortArray(stream, enemyCount);
      enemyTimer = new byte[enemyCount];
      int difficultyBit = 1 << difficulty;
      for (int enemy = 0; enemy < enemyCount; enemy++) {
        int mask = stream.readUnsignedByte();
        // An entity appears only if its mask has bit 1 << difficulty; at difficulty 2, for
        // example, the mask needs bit 4. Other entities become type 0.
        if ((mask & difficultyBit) == 0) {
          enemyTypes[enemy] = 0;
          continue;
        }
        byte type = enemyTypes[enemy];
        switch (type) {
        // Falling platforms and traps start idle at -1; the moving platform starts at -2, its
        // vertical speed in px per frame.
        case 8:
        case 9:
        case 10:
        case 14:
          enemyTimer[enemy] = -1;
          continue;
        case 15:
          enemyTimer[enemy] = -2;
          continue;
        default:
          // Other pickups start at a random frame of their animation: with 4 frames, 3 & random
          // gives 0 to 3. Message pickups use row 20 (types 20 to 29) or row 21 (30 and up), and
          // an empty row gives -1, meaning no animation.
          if (enemyTypes[enemy] < 50) {
            if (type > 20) {
              type = type >= 30 ? (byte) 21 : (byte) 20;
            }
            tileValue = rowCount[type] - 1;
            enemyTimer[enemy] = (byte) (tileValue < 0 ? -1 : tileValue &
                                                                  randomBits(
                                                                      0x7f));
          }
          break;
        }
      }
      // Per-enemy ranges, all in 8 px units.
      itemCount = stream.readUnsignedByte();
      patrolMin = readScaledShorts(stream, itemCount, 3);
      patrolMax = readScaledShorts(stream, itemCount, 3);
      routeMin = readScaledShorts(stream, itemCount, 3);
      routeMax = readScaledShorts(stream, itemCount, 3);
      facingLeft = new boolean[itemCount];
      enemyState = new byte[itemCount];
      enemyCooldown = new byte[itemCount];
      enemyHealth = new byte[itemCount];
      enemyAlertTimer = new byte[itemCount];
      for (int item = 0; item < itemCount; item++) {
        int typeIndex;
        // Enemies get starting health from table 82 by class, and a random facing.
        if ((typeIndex = enemyTypes[item] - 50) >= 0) {
          enemyHealth[item] = (byte) lookupTable(82, typeIndex);
          facingLeft[item] = randomBits(1) == 0;
        }
      }
      // The entity grid: its size, the cell start indices (with one end entry), and the grouped
      // entity indices.
      tileColumns = stream.readShort();
      maxTileX = tileColumns - 1;
      int gridRows = stream.readShort();
      maxTileY = gridRows - 1;
      tileGrid = readShortArray(stream, tileColumns * gridRows + 1);
      spriteIndices = readScaledShorts(stream, stream.readShort(), 0);
      stream.close();
      System.gc();
      // low bits: free run length to the left, high bits: wall / solid flags
      tileFlags = new byte[index];
      int tile = 0;
      // Low bits: walks each row from column 1, counting non-wall cells since the last type 5
      // cell. A wall resets the count to -1, so the next cell gets 0. For example, a wall at
      // column 2 gives column 7 the value 4, for cells 3 to 6 between them.
      for (tileRow = 0; tileRow < rows; tileRow++) {
        tileValue = 0;
        tile++;
        for (tileColumn = 1; tileColumn < mapWidth; tileColumn++) {
          if (tileTypes[tileMap[tile]] != 5) {
            tileValue = Math.min(tileValue + 1, 0x1f);
            tileFlags[tile] = (byte) tileValue;
          } else {
            tileValue = -1;
          }
          tile++;
        }
      }
      // High bits: type 5 gets 0xe0 (-32) and types 6 and 7 get 0x20; the variable tileRow is
      // reused here as a cell index.
      for (tileRow = 0; tileRow < index; tileRow++) {
        byte type = tileTypes[tileMap[tileRow]];
        tileFlags[tileRow] |=
            type == 5 ? (byte) -32 : type > 5 ? (byte) 32 : 0;
      }
      projectileCount = 0;
      needsRedraw = true;
    } catch (Exception __e) {
    }
    // When a saved game is being loaded (command 1007), loadGame is about to overwrite the state,
    // so no save is written and the loading screen is not held.
    if (pendingState != 0x3ef) {
      saveGame();
      throttle(1500);
    }
  }

  /**
   * This returns true only when a different tile set was loaded, and the caller then restores
   * health.
   */
  private static final boolean loadTileset(int index) {
    if (loadedTileset == index) {
      return false;
    }
    loadedTileset = index;
    // Releases the old tile image before loading the new one.
    tileImage = null;
    System.gc();
    tileImage = loadImage("/t" + index + ".png");
    // Resource /w holds one block per tile set in order; the loop reads blocks 0 to index and
    // keeps only the last.
    DataInputStream stream = openResource("/w");
    try {
      for (int tileIndex = 0; tileIndex <= loadedTileset; tileIndex++) {
        int count = stream.readUnsignedByte();
        GameCanvas.tileSrcX = readScaledShorts(stream, count, 0);
        GameCanvas.tileSrcY = readScaledShorts(stream, count, 0);
        tileTypes = readBytes(stream, count);
      }
      stream.close();
    } catch (Exception __e) {
    }
    return true;
  }

  /**
   * Puts a projectile or effect into slot projectileCount. For shots (type > 0), x is offset by
   * value ahead of the shooter and the range ends 110 px ahead. For effects (type < 0), the range
   * is a frame count: 15 for score popups (-5), 100 for bubbles (-6), otherwise the frame count
   * from table 67 - type; value is kept in startX. Type 0 is ignored.
   */
  private static final void spawnEntity(int type,
                                        int x,
                                        int y,
                                        int value,
                                        boolean facingLeft) {
    if (type == 0) {
      return;
    }
    GameCanvas.projectileY[projectileCount] = GameCanvas.projectileStartY[projectileCount] =
        (short) y;
    if (type > 0) {
      GameCanvas.projectileX[projectileCount] = GameCanvas.projectileStartX[projectileCount] =
          (short) (facingLeft ? x - value : x + value);
      GameCanvas.projectileRange[projectileCount] =
          (short) (facingLeft ? x - 110 : x + 110);
      GameCanvas.projectileDir[projectileCount] = facingLeft;
      switch (type) {
      case 3:
      case 2:
        // lobbed shot: parabola apex halfway to the landing point
        GameCanvas.projectileRange[projectileCount] =
            (short) (facingLeft ? x - 48 : x + 48);
        GameCanvas.projectileStartX[projectileCount] =
            (short) ((GameCanvas.projectileStartX[projectileCount] +
                      GameCanvas.projectileRange[projectileCount]) >>
                     1);
        GameCanvas.projectileStartY[projectileCount] -= 8;
        // For example, x 100 facing right with value 0 gives landing X 148, apex X (100 + 148) / 2
        // = 124, diff 24 and divisor 576 / 8 = 72; at the landing point the shot is 24 * 24 / 72 =
        // 8 px below the apex, back at launch height.
        int diff = GameCanvas.projectileRange[projectileCount] -
                   GameCanvas.projectileStartX[projectileCount];
        GameCanvas.projectileRange[projectileCount] =
            (short) (diff * diff / 8);
        break;
      case 5:
        // Vent streams last 3 more frames, counted down in updateGame.
        GameCanvas.projectileRange[projectileCount] = 3;
        break;
      default:
        break;
      }
    } else {
      GameCanvas.projectileX[projectileCount] = (short) x;
      GameCanvas.projectileDir[projectileCount] = false;
      GameCanvas.projectileRange[projectileCount] =
          type == -5 ? (short) 15 : type == -6 ? (short) 100 : (short) (rowCount[67 - type] - 1);
      GameCanvas.projectileStartX[projectileCount] = (short) value;
    }
    GameCanvas.projectileType[projectileCount++] = (byte) type;
    // Sound 9 accompanies types 1 and 3.
    if (type == 1 || type == 3) {
      requestMusic(9);
    }
  }

  /**
   * Explosion effect plus area damage 22 px to each side of x at height y. Explosive shots carry
   * non-positive damage in table 73, so the magnitude is used; -20, for example, deals 20.
   */
  private static final void spawnExplosion(int x, int y, int damage) {
    spawnEntity(-1, x, y, 0, false);
    damageArea(x - 22, x + 22, y, Math.abs(damage));
    requestMusic(7);
  }

  /**
   * Whether pixel (x, y) is inside solid ground. Types 5 and up are solid from their slope surface
   * down, so type 5 (surface 0) is solid throughout. With checkPlatforms, type 4 also counts in
   * its top 8 px and type 3 from 6 px down; types below 5 are otherwise passable.
   */
  private static final boolean isSolidAt(int x,
                                         int y,
                                         boolean checkPlatforms) {
    byte type = tileTypes[tileMap[(y >> 4) * mapWidth + (x >> 4)]];
    if (checkPlatforms) {
      int sub = y & 0xf;
      if (type == 4 && sub < 8) {
        return true;
      }
      if (type == 3 && sub >= 6) {
        return true;
      }
    }
    if (type < 5) {
      return false;
    }
    return slopeHeights[type][x & 0xf] <= (y & 0xf);
  }

  /**
   * Scans the tile column of x from the row of fromY to the row of toY, and returns the first
   * surface (row * 16 + slope height) within [fromY, toY], or -1. Only types 3 and up have
   * surfaces. For example, a type 3 tile in row 10 has its surface at 166, so a fall from 160 to
   * 170 lands at 166.
   */
  private static final int findGroundY(int x, int fromY, int toY) {
    int row = fromY >> 4;
    int index = row * mapWidth + (x >> 4);
    int toRow = toY >> 4;
    int sub = x & 0xf;
    for (; row <= toRow; row++) {
      byte type = tileTypes[tileMap[index]];
      if (type >= 3) {
        int value = (row << 4) + slopeHeights[type][sub];
        if (value >= fromY && value <= toY) {
          return value;
        }
      }
      index += mapWidth;
    }
    return -1;
  }

  /**
   * Called again after playerMode changes, since getBodyHeight, and so the head row, depends on
   * it.
   */
  private static void updatePlayerRow() {
    // headY is the Y of the head, and playerRow and playerIndex are based on it.
    playerRow = (headY = playerY - getBodyHeight()) >> 4;
    playerIndex = playerRow * mapWidth + playerTileX;
  }

  /**
   * Keeps the head row and updates the column and the head cell index.
   */
  private static final void setPlayerX(int x) {
    int tileY = playerRow * mapWidth;
    playerTileX = (playerX = x) >> 4;
    playerIndex = tileY + playerTileX;
  }

  /**
   * Sets the feet position and recomputes the head row and cell.
   */
  private static final void setPlayerY(int y) {
    playerTileRow = (playerY = y) >> 4;
    updatePlayerRow();
  }

  /**
   * Whether any cell in column x >> 4, from the head row down to the feet row, has bit 7 (a type 5
   * wall). When standing or crouching the feet row itself is left out, since the feet rest on its
   * surface.
   */
  private static final boolean hitsWall(int x) {
    int column = x >> 4;
    int from = playerRow * mapWidth + column;
    int to = playerTileRow * mapWidth + column -
             (playerMode <= 1 ? mapWidth : 0);
    for (int index = from; index <= to; index += mapWidth) {
      if ((tileFlags[index] & ~0x7f) != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Moves the player by dx and returns 1 when no ground is found below, so the caller starts a
   * fall; otherwise returns 0.
   */
  private static final int movePlayerX(int dx) {
    int index = playerX + dx;
    for (int idx = spriteFrom; idx < spriteTo; ++idx) {
      int row = GameCanvas.spriteIndices[idx];
      // Living enemies at a similar height block movement: if the player was not already
      // overlapping one and would end within 16 px of it, the enemy is alerted and the player
      // stops 16 px from it.
      if (GameCanvas.enemyTypes[row] - 50 < 0 ||
          GameCanvas.enemyHealth[row] <= 0 ||
          Math.abs(GameCanvas.playerY - GameCanvas.enemyY[row]) >=
              getEnemyHeight(GameCanvas.enemyTypes[row])) {
        continue;
      }
      if (Math.abs(GameCanvas.playerX - GameCanvas.enemyX[row]) >= 0x10 &&
          Math.abs(GameCanvas.enemyX[row] - index) < 0x10) {
        alertEnemy(row);
        index = GameCanvas.enemyX[row] + (dx < 0 ? 0x10 : -0x10);
      }
    }
    setPlayerX(index);
    // Walls are checked 8 px to either side of the centre. Moving left with the edge at 62 (column
    // 3) snaps to ((62 + 16) & ~15) + 8 = 72, putting the body's left edge at 64. Moving right
    // with the edge at 98 (column 6) snaps to ((98 - 16) | 15) - 8 = 87, putting the right edge at
    // 95.
    if (dx < 0) {
      index -= 8;
      if (hitsWall(index)) {
        setPlayerX(((index + 16) & ~0xf) + 8);
      } else if (GameCanvas.playerX < 0x10) {
        setPlayerX(0x10);
      }
    } else {
      index += 8;
      if (hitsWall(index)) {
        setPlayerX(((index - 16) | 0xf) - 8);
      }
      if (GameCanvas.playerX > GameCanvas.maxPlayerX) {
        setPlayerX(GameCanvas.maxPlayerX);
      }
    }
    // Ground is searched from 6 px above the feet to |dx| below, so the player follows slopes up
    // and down while walking.
    int result = findGroundY(GameCanvas.playerX, GameCanvas.playerY - 6,
                             GameCanvas.playerY + Math.abs(dx));
    if (result < 0) {
      return 1;
    }
    setPlayerY(result);
    // Standing in a type 2 cell (the row above the feet row) costs 15 health.
    if (tileTypes[tileMap[playerTileRow * mapWidth + playerTileX - mapWidth]] ==
        2) {
      reduceHealth(0xf, false, 0xc);
    }
    return 0;
  }

  /**
   * Moves the player vertically by level px. Falling below the map loses a life and restarts
   * (1006), except on boss stages, where it advances the stage.
   */
  private static final void movePlayerY(int level) {
    if (playerY + level > pixelHeight) {
      if ((stage + 1) % 6 != 0) {
        lives--;
        nextState = 0x3ee;
      } else {
        advanceStage();
      }
      return;
    }
    int previousLevel = playerY;
    setPlayerY(playerY + level);
    if (level <= 0) {
      // Rising into the map top, or into a cell with bit 5 at the head, snaps the player down so
      // the feet are 41 px below the next tile boundary and stops the rise. A bump effect appears
      // when the snap actually pushed the player back.
      if (playerY < 0x29 || (tileFlags[playerIndex] & 32) != 0) {
        setPlayerY((((headY + 16) & ~0xf) + 0x29));
        velocityY = 0;
        if (previousLevel + level - 0x29 > 0 &&
            GameCanvas.playerY > previousLevel + level) {
          spawnEntity(-2, GameCanvas.playerX,
                      GameCanvas.playerY - getBodyHeight(), 0, false);
        }
      }
    } else {
      // Falling: a platform (type 8 to 10 or 15) with a nonzero timer catches the player if it is
      // within 8 px horizontally and its top was crossed this frame. For the moving platform the
      // top is taken where its speed will carry it.
      for (int index = spriteFrom; index < spriteTo; ++index) {
        int platform = GameCanvas.spriteIndices[index];
        int enemyOffsetY = GameCanvas.enemyTypes[platform] != 0x0f
                               ? 0
                               : GameCanvas.enemyTimer[platform];
        int enemyBottomY = GameCanvas.enemyY[platform] + enemyOffsetY;
        if ((GameCanvas.enemyTypes[platform] != 0x0f &&
             GameCanvas.enemyTypes[platform] != 8 &&
             GameCanvas.enemyTypes[platform] != 9 &&
             GameCanvas.enemyTypes[platform] != 10) ||
            GameCanvas.enemyTimer[platform] == 0 ||
            Math.abs(GameCanvas.playerX - GameCanvas.enemyX[platform]) > 8 ||
            enemyBottomY < previousLevel || enemyBottomY > GameCanvas.playerY) {
          continue;
        }
        GameCanvas.ridingPlatform = platform;
        setPlayerY(GameCanvas.enemyY[platform]);
        updatePlayerRow();
        GameCanvas.playerMode = 0;
        GameCanvas.fallStartY = -1;
        return;
      }
      // The fall height is measured from the first falling frame.
      if (fallStartY < 0) {
        fallStartY = previousLevel;
      }
      int groundY =
          findGroundY(GameCanvas.playerX, previousLevel, GameCanvas.playerY);
      if (groundY >= 0) {
        setPlayerY(groundY);
        if (tileTypes[tileMap[playerTileRow * mapWidth + playerTileX -
                              mapWidth]] == 2) {
          reduceHealth(0xf, false, 0xc);
        }
        // falling damage
        if (playerY - fallStartY > 128) {
          reduceHealth(30, true, 3);
          crouchToggleNext = true;
        }
        playerMode = 0;
        fallStartY = -1;
      }
    }
  }

  /**
   * Starts animation id from its last frame; updateGame counts animationTimer down to 0, then to
   * -1.
   */
  private static final void setAnimation(int id) {
    GameCanvas.animation = id;
    GameCanvas.animationTimer = rowCount[id] - 1;
  }

  /**
   * Tests whether the player overlaps entity index: within 12 px horizontally, and, for message
   * pickups (type 20 and up), at exactly the same foot level; for others the entity's Y must lie
   * between 8 px below the feet and the head. Ordinary pickups other than the exit (13) are
   * removed with a sparkle effect and a sound (5 for health, none for type 7, 4 otherwise); the
   * caller handles the exit and message pickups.
   */
  private static final boolean checkPickup(int index) {
    int dy = GameCanvas.playerY - GameCanvas.enemyY[index];
    int type = GameCanvas.enemyTypes[index] >= 20 ? 1 : 0;
    boolean collected =
        Math.abs(GameCanvas.playerX - GameCanvas.enemyX[index]) < 12 &&
        (type != 0
             ? dy == 0
             : (dy >= -8 && dy <= GameCanvas.getBodyHeight()));
    if (collected && GameCanvas.enemyTypes[index] != 13 && type == 0) {
      if (GameCanvas.enemyTypes[index] != 7) {
        requestMusic(
            GameCanvas.enemyTypes[index] != 2 ? 4 : 5);
      }
      spawnEntity(-3, GameCanvas.enemyX[index], GameCanvas.enemyY[index], 0, false);
      GameCanvas.enemyTypes[index] = 0;
    }
    return collected;
  }

  /**
   * Steps an enemy's animation; past its last frame the enemy returns to state 0.
   */
  private static final void tickCooldown(int enemyType, int index) {
    if (--GameCanvas.enemyCooldown[index] < 0) {
      setEnemyState(enemyType, index, 0);
    }
  }

  /**
   * Sets an enemy's state and starts its animation from table 46 + class * 4 + state at the last
   * frame.
   */
  private static final void setEnemyState(int enemyClass,
                                          int index,
                                          int state) {
    GameCanvas.enemyState[index] = (byte) state;
    GameCanvas.enemyCooldown[index] =
        (byte) (rowCount[0x2e + enemyClass * 4 + state] - 1);
  }

  /**
   * Alerts the enemy and subtracts damage. A kill starts state 3, adds score from table 85 and
   * sets up the flight: direction 1 or -1 away from the player, apex 48 px further that way and 64
   * px higher. A survivor turns toward the player and flinches back to state 0, except class 4
   * (the boss), which flinches on about one hit in three.
   */
  private static final void damageEnemy(int index, int damage) {
    alertEnemy(index);
    int enemyClass = GameCanvas.enemyTypes[index] - 50;
    if ((GameCanvas.enemyHealth[index] -= damage) <= 0) {
      // dying enemies fly off along a parabola away from the player
      setEnemyState(enemyClass, index, 3);
      addScore(lookupTable(85, enemyClass));
      GameCanvas.enemyTimer[index] =
          (byte) (GameCanvas.playerX < GameCanvas.enemyX[index] ? 1 : -1);
      GameCanvas.patrolMin[index] = (short) (GameCanvas.enemyX[index] +
                                             GameCanvas.enemyTimer[index] * 48);
      GameCanvas.patrolMax[index] =
          (short) (GameCanvas.enemyY[index] - 64);
    } else {
      GameCanvas.facingLeft[index] =
          GameCanvas.playerX < GameCanvas.enemyX[index];
      if (enemyClass != 4 || GameCanvas.random.nextInt() % 3 == 0) {
        setEnemyState(enemyClass, index, 0);
      }
    }
  }

  /**
   * Applies damage unless god mode, death or invulnerability rules it out. Reaching 0 starts death
   * animation 0x25 with no other effects; otherwise invulnerability starts, an optional hit effect
   * spawns at the head, and sound soundId is requested.
   */
  private static final void reduceHealth(int amount,
                                         boolean spawnHit,
                                         int soundId) {
    if (GameCanvas.godMode || GameCanvas.health <= 0 || hitFlash > 0) {
      return;
    }
    if ((GameCanvas.health -= amount) <= 0) {
      GameCanvas.health = 0;
      setAnimation(0x25);
      return;
    }
    hitFlash = tick;
    if (spawnHit) {
      spawnEntity(-2, GameCanvas.playerX, GameCanvas.playerY - getBodyHeight(), 0, false);
    }
    requestMusic(soundId);
  }

  /**
   * Score is shifted by difficulty: 100 points give 100, 200 or 400.
   */
  private static final void addScore(int amount) {
    score += amount << difficulty;
  }

  /**
   * Whether enemy index notices the player. The player must be alive, in front of the enemy if
   * needFacing, with feet from 16 px above to 25 px below the enemy's, and either within 156 px or
   * the enemy on screen. The line of sight reads the wall-free count in tileFlags, in the tile row
   * above the enemy's feet row, at the right-hand one of the two columns; it holds when no wall
   * cell lies from the left column up to the right one.
   */
  private static final boolean canSeePlayer(int index, boolean needFacing) {
    if (GameCanvas.health <= 0) {
      return false;
    }
    if (needFacing &&
        GameCanvas.playerX < GameCanvas.enemyX[index] ^
            GameCanvas.facingLeft[index]) {
      return false;
    }
    int dy = GameCanvas.playerY + 0x10 - GameCanvas.enemyY[index];
    if (!(dy >= 0 && dy <= 0x29)) {
      return false;
    }
    int enemyX = GameCanvas.enemyX[index];
    // An enemy 200 px away, for example, is still noticed while it is on screen, but not once it
    // has scrolled off.
    if (Math.abs(enemyX - GameCanvas.playerX) > 156 &&
        (enemyX < GameCanvas.scrollX ||
         enemyX > GameCanvas.scrollX + 0xd0)) {
      return false;
    }
    int enemyTileX = enemyX >> 4;
    int row = (GameCanvas.enemyY[index] >> 4) - 1;
    if (enemyTileX < GameCanvas.playerTileX) {
      if ((tileFlags[row * mapWidth + GameCanvas.playerTileX] & 0x1f) >=
          GameCanvas.playerTileX - enemyTileX) {
        return true;
      }
    } else if ((tileFlags[row * mapWidth + enemyTileX] & 0x1f) >=
               enemyTileX - GameCanvas.playerTileX) {
      return true;
    }
    return false;
  }

  private static final void alertEnemy(int index) {
    GameCanvas.enemyAlertTimer[index] = 40;
  }

  /**
   * Per-frame logic for enemies of type 50 and up; the boss comes here only while dying.
   */
  private static final void updateWalker(int index) {
    int state = GameCanvas.enemyState[index];
    // Dying: the enemy steps 1 px at a time along y = (x - apexX)^2 / 36 + apexY until it has
    // moved at least 8 px this frame. It starts 48 px from the apex, and 48 * 48 / 36 = 64, so the
    // curve begins at its own position, rises 64 px and falls again.
    if (state == 3) {
      int startX = GameCanvas.enemyX[index];
      int startY = GameCanvas.enemyY[index];
      int dx;
      do {
        GameCanvas.enemyX[index] += GameCanvas.enemyTimer[index];
        int ex = GameCanvas.enemyX[index] - GameCanvas.patrolMin[index];
        dx = GameCanvas.enemyX[index] - startX;
        dx *= dx;
        GameCanvas.enemyY[index] = (short) (ex * ex / 36 +
                                            GameCanvas.patrolMax[index]);
      } while (dx +
                   (GameCanvas.enemyY[index] - startY) * (GameCanvas.enemyY[index] - startY) <
               64);
      // When the boss flies out of the map it is removed and the ending screen follows.
      if ((GameCanvas.enemyY[index] >= pixelHeight ||
           GameCanvas.enemyX[index] >= pixelWidth ||
           GameCanvas.enemyX[index] <= 0) &&
          GameCanvas.enemyTypes[index] == 0x36) {
        GameCanvas.enemyTypes[index] = 0;
        nextState = 0x7a;
      }
      return;
    }
    int enemyClass = GameCanvas.enemyTypes[index] - 50;
    int mode = 0;
    int enemyX = GameCanvas.enemyX[index];
    boolean hasTrigger =
        enemyX > GameCanvas.patrolMin[index] && enemyX < GameCanvas.patrolMax[index];
    // Class 1 does not walk; it reacts from where it stands and notices the player from either
    // side.
    boolean chasePlayer = enemyClass == 1;
    // While alerted (enemyAlertTimer counts down from 40), an enemy inside its trigger zone turns
    // to face the player and keeps its alert refreshed.
    if (GameCanvas.enemyAlertTimer[index] != 0 && GameCanvas.enemyHealth[index] > 0) {
      GameCanvas.enemyAlertTimer[index]--;
      // Outside its trigger zone, an alerted enemy has to face the player to keep engaging.
      if (canSeePlayer(index, !hasTrigger)) {
        if (hasTrigger) {
          GameCanvas.enemyAlertTimer[index] = 40;
          GameCanvas.facingLeft[index] = GameCanvas.playerX < GameCanvas.enemyX[index];
        }
        mode = 1;
      }
    } else if (hasTrigger && canSeePlayer(index, !chasePlayer)) {
      GameCanvas.enemyAlertTimer[index] = 40;
    }
    // Engaged enemies move within the patrol range and use the attack type from table 83; idle
    // ones walk their route.
    int lowerBound = mode != 0 ? GameCanvas.patrolMin[index] : GameCanvas.routeMin[index];
    int upperBound = mode != 0 ? GameCanvas.patrolMax[index] : GameCanvas.routeMax[index];
    int attackType = mode != 0 ? lookupTable(83, enemyClass) : 0;
    // enemyTimer delays the next attack. Once it is 0, an engaged enemy attacks when its attack
    // type is 1 or the player is within 22 px, and the delay restarts from table 79.
    if (GameCanvas.enemyTimer[index] > 0) {
      GameCanvas.enemyTimer[index]--;
    } else if (mode != 0 &&
               (attackType == 1 ||
                Math.abs(enemyX - GameCanvas.playerX) <= 22)) {
      setEnemyState(enemyClass, index, attackType);
      GameCanvas.enemyTimer[index] = (byte) lookupTable(79, enemyClass);
      return;
    }
    // Attack in progress. On the last frame (cooldown 0), state 1 fires a shot of type table 86 at
    // height table 81 and offset table 80, unless the player is within 22 px. A player in front
    // within 22 px and overlapping in height takes table 84 damage.
    if (state != 0) {
      if (state == 1 && GameCanvas.enemyCooldown[index] == 0 &&
          Math.abs(enemyX - GameCanvas.playerX) > 22) {
        spawnEntity(lookupTable(86, enemyClass), enemyX,
                    GameCanvas.enemyY[index] - lookupTable(81, enemyClass),
                    lookupTable(80, enemyClass), GameCanvas.facingLeft[index]);
      }
      if (GameCanvas.enemyCooldown[index] == 0 &&
          GameCanvas.facingLeft[index] ^ GameCanvas.playerX > enemyX &&
          Math.abs(enemyX - GameCanvas.playerX) <= 22 &&
          GameCanvas.enemyY[index] - getEnemyHeight(GameCanvas.enemyTypes[index]) <=
              GameCanvas.playerY &&
          GameCanvas.enemyY[index] >= GameCanvas.playerY - (getBodyHeight() >> 1)) {
        requestMusic(2);
        reduceHealth(lookupTable(84, enemyClass), enemyClass != 0, 12);
      }
      tickCooldown(enemyClass, index);
      return;
    }
    // Engaged and already within reach for its attack type: stands still with cooldown 0.
    if (mode != 0 &&
        Math.abs(GameCanvas.enemyX[index] - GameCanvas.playerX) <=
            attackRanges[attackType]) {
      GameCanvas.enemyCooldown[index] = 0;
      return;
    }
    if (chasePlayer) {
      tickCooldown(enemyClass, index);
      return;
    }
    boolean facingLeft = GameCanvas.facingLeft[index];
    // Walks toward the player when engaged; otherwise toward the end of its range it is heading
    // for, turning at either end.
    int targetX =
        mode != 0 ? GameCanvas.playerX : enemyX <= lowerBound ? upperBound
                                         : enemyX >= upperBound
                                             ? lowerBound
                                             : facingLeft ? lowerBound
                                                          : upperBound;
    // Turning takes a whole frame; the enemy moves only once it faces its target.
    if (facingLeft ^ enemyX > targetX) {
      GameCanvas.facingLeft[index] = !facingLeft;
      return;
    }
    if (facingLeft) {
      enemyX -= 2;
      if (enemyX <= GameCanvas.patrolMin[index]) {
        enemyX = GameCanvas.patrolMin[index];
        GameCanvas.enemyCooldown[index] = 0;
      }
    } else {
      enemyX += 2;
      if (enemyX >= GameCanvas.patrolMax[index]) {
        enemyX = GameCanvas.patrolMax[index];
        GameCanvas.enemyCooldown[index] = 0;
      }
    }
    GameCanvas.enemyX[index] = (short) enemyX;
    int dy = GameCanvas.enemyY[index] - GameCanvas.playerY;
    if (dy >= 0 && dy <= getBodyHeight() && enemyX == GameCanvas.playerX) {
      reduceHealth(lookupTable(84, enemyClass), enemyClass != 0, 12);
    }
    tickCooldown(enemyClass, index);
  }

  private static final void updateBoss(int index) {
    int state = GameCanvas.enemyState[index];
    if (state == 3) {
      updateWalker(index);
      return;
    }
    int mode = 0;
    int enemyX = GameCanvas.enemyX[index];
    boolean hasTrigger =
        enemyX > GameCanvas.patrolMin[index] && enemyX < GameCanvas.patrolMax[index];
    if (GameCanvas.enemyAlertTimer[index] != 0 && GameCanvas.enemyHealth[index] > 0) {
      GameCanvas.enemyAlertTimer[index]--;
      if (canSeePlayer(index, !hasTrigger)) {
        if (hasTrigger) {
          GameCanvas.enemyAlertTimer[index] = 40;
          GameCanvas.facingLeft[index] = GameCanvas.playerX < GameCanvas.enemyX[index];
        }
        mode = 1;
      }
    } else if (hasTrigger && canSeePlayer(index, true)) {
      GameCanvas.enemyAlertTimer[index] = 40;
    }
    int lowerBound = mode != 0 ? GameCanvas.patrolMin[index] : GameCanvas.routeMin[index];
    int upperBound = mode != 0 ? GameCanvas.patrolMax[index] : GameCanvas.routeMax[index];
    if (GameCanvas.enemyTimer[index] > 0) {
      GameCanvas.enemyTimer[index]--;
    } else if (mode != 0 &&
               Math.abs(enemyX - GameCanvas.playerX) <= 34) {
      // alternates between the two attack states
      setEnemyState(4, index, attackPattern);
      if (attackPattern == 2) {
        attackPattern = 4;
        GameCanvas.enemyTimer[index] = 3;
      } else {
        attackPattern = 2;
        GameCanvas.enemyTimer[index] = (byte) lookupTable(79, 4);
      }
      return;
    }
    if (state != 0) {
      if (GameCanvas.enemyCooldown[index] == 0 &&
          GameCanvas.facingLeft[index] ^ GameCanvas.playerX > enemyX &&
          Math.abs(enemyX - GameCanvas.playerX) <= 34 &&
          GameCanvas.enemyY[index] - getEnemyHeight(GameCanvas.enemyTypes[index]) <=
              GameCanvas.playerY &&
          GameCanvas.enemyY[index] >= GameCanvas.playerY - (getBodyHeight() >> 1)) {
        requestMusic(2);
        reduceHealth(lookupTable(84, 4), true, 12);
        if (attackPattern != 4 || GameCanvas.random.nextInt() % 3 == 0) {
          velocityY = -2816;
          velocityX = (attackPattern != 4 ? 3 : 1) *
                      (GameCanvas.facingLeft[index] ? -1 : 1);
          playerMode = 3;
        }
      }
      tickCooldown(4, index);
      return;
    }
    if (mode != 0 &&
        Math.abs(GameCanvas.enemyX[index] - GameCanvas.playerX) <= 34) {
      GameCanvas.enemyCooldown[index] = 0;
      return;
    }
    boolean facingLeft = GameCanvas.facingLeft[index];
    int targetX =
        mode != 0 ? GameCanvas.playerX : enemyX <= lowerBound ? upperBound
                                         : enemyX >= upperBound
                                             ? lowerBound
                                             : facingLeft ? lowerBound
                                                          : upperBound;
    if (facingLeft ^ enemyX > targetX) {
      GameCanvas.facingLeft[index] = !facingLeft;
      return;
    }
    if (facingLeft) {
      enemyX -= 2;
      if (enemyX <= GameCanvas.patrolMin[index]) {
        enemyX = GameCanvas.patrolMin[index];
        GameCanvas.enemyCooldown[index] = 0;
      }
    } else {
      enemyX += 2;
      if (enemyX >= GameCanvas.patrolMax[index]) {
        enemyX = GameCanvas.patrolMax[index];
        GameCanvas.enemyCooldown[index] = 0;
      }
    }
    GameCanvas.enemyX[index] = (short) enemyX;
    int dy = GameCanvas.enemyY[index] - GameCanvas.playerY;
    if (dy >= 0 && dy <= getBodyHeight() && enemyX == GameCanvas.playerX) {
      reduceHealth(lookupTable(84, 4), true, 12);
    }
    tickCooldown(4, index);
  }

  private static final void damageArea(int minX,
                                       int maxX,
                                       int minY,
                                       int damage) {
    int index;
    for (index = spriteFrom; index < spriteTo; index++) {
      int row = GameCanvas.spriteIndices[index];
      byte enemyType;
      try {
        if ((enemyType = GameCanvas.enemyTypes[row]) >= 50 &&
            GameCanvas.enemyHealth[row] > 0 && GameCanvas.enemyX[row] >= minX &&
            GameCanvas.enemyX[row] <= maxX && minY <= GameCanvas.enemyY[row] &&
            minY >= GameCanvas.enemyY[row] - getEnemyHeight(enemyType)) {
          damageEnemy(row, damage);
        }
      } catch (Exception e) {
      }
    }
    index = minY - GameCanvas.playerY;
    if (GameCanvas.playerX < minX || GameCanvas.playerX > maxX || index > 0 ||
        index < -(0x10 + 0x19) || damage == 0) {
      return;
    }
    reduceHealth(damage, true, 12);
    velocityY = -2816;
    playerMode = 3;
  }

  private static final int getBodyHeight() {
    if ((stage + 1) % 6 == 0) {
      return 36;
    }
    if (playerMode != 1) {
      return 41;
    }
    return 37;
  }

  private static final int getEnemyHeight(int type) {
    if (type == 54) {
      return 48;
    }
    return 35;
  }

  private static final int getEnemyWidth(int type) {
    if (type == 54) {
      return 10;
    }
    return 7;
  }

  private static final boolean tryFire() {
    if ((inputMask & 0x100) != 0 && cooldown <= 0 && health > 0) {
      if (playerMode == 1) {
        crouchToggleNext = true;
        return true;
      }
      int enemyInRange = 0;
      walkStep = 0;
      // Each fire press while comboTimer runs cycles weapon levels 0 to 2 (0, 1, 2, 0). The timer
      // is then reset to 15 and counts down by one each frame.
      if (weapon <= 2 && comboTimer > 0) {
        weapon = (weapon + 1) % 3;
      }
      if (animationTimer >= 0 && animation == 0x2c) {
        return false;
      }
      if (weapon == 5) {
        for (int index = spriteFrom; index < spriteTo; index++) {
          int row = GameCanvas.spriteIndices[index];
          byte enemyType;
          if ((enemyType = GameCanvas.enemyTypes[row]) != 0 &&
              enemyType >= 50 && GameCanvas.enemyHealth[row] > 0 &&
              GameCanvas.playerY == GameCanvas.enemyY[row] &&
              Math.abs(GameCanvas.playerX - GameCanvas.enemyX[row]) <
                  32) {
            enemyInRange = 1;
            break;
          }
        }
      }
      setAnimation(0x26 + weapon + enemyInRange);
      cooldown = lookupTable(28, weapon);
      comboTimer = 0xf;
      return true;
    }
    return false;
  }

  private static final void advanceStage() {
    GameCanvas.stage = GameCanvas.stage + 1;
    if (GameCanvas.stage > 0x10) {
      nextState = 0x7a;
      return;
    }
    nextState = 0x3eb;
    requestMusic(10);
    try {
      Thread.sleep(700L);
    } catch (Exception __e) {
    }
  }

  private static void updateGame() throws Exception {
    if (paused) {
      return;
    }
    throttle(73);
    int idx;
    int enemyType;
    GameCanvas.tick = GameCanvas.tick + 1;
    lookupValues[GameCanvas.rowStart[15]] =
        (short) (((GameCanvas.tick & 4) >> 2) + 0xc);
    lookupValues[GameCanvas.rowStart[74] + 2] =
        (short) lookupTable(75, GameCanvas.tick & rowCount[75] - 1);
    cameraY = GameCanvas.lookingDown && (inputMask & 0x40) != 0
               ? Math.max(GameCanvas.cameraY - 4, 74)
               : Math.min(GameCanvas.cameraY + 4, 148);
    int tileX = Math.max(0, Math.min(GameCanvas.scrollX >> 7, GameCanvas.maxTileX));
    int tileY = Math.max(0, Math.min(GameCanvas.scrollY >> 7, GameCanvas.maxTileY));
    idx = tileY * tileColumns + tileX;
    spriteFrom = tileGrid[idx];
    spriteTo = tileGrid[idx + 1];
    ventHitTimer = ventHitTimer >= 0 ? ventHitTimer - 1 : -1;
    for (int index = spriteFrom; index < spriteTo; index++) {
      idx = GameCanvas.spriteIndices[index];
      switch (enemyType = GameCanvas.enemyTypes[idx]) {
      case 1:
        if (checkPickup(idx)) {
          lives++;
        }
        break;
      case 2:
        if (health < 100 && checkPickup(idx)) {
          health = Math.min(health + 10, 100);
        }
        break;
      case 3:
      case 4:
      case 5:
        int value;
        if (checkPickup(idx)) {
          addScore(value = lookupTable(0x17, enemyType));
          spawnEntity(-5, enemyX[idx], enemyY[idx] - 4, value << difficulty, false);
        }
        break;
      case 7:
        if (weapon != 5 && GameCanvas.playerMode == 1 &&
            checkPickup(idx)) {
          GameCanvas.savedWeapon = GameCanvas.weapon;
          GameCanvas.weapon = 5;
        }
        break;
      case 8:
      case 9:
      case 10: {
        int timer = GameCanvas.enemyTimer[idx];
        if (timer == 0) {
          // falling platform
          if ((GameCanvas.enemyY[idx] += 5) < pixelHeight &&
              GameCanvas.enemyY[idx] < GameCanvas.scrollY + 0xd0) {
            if (ridingPlatform == idx) {
              ridingPlatform = -1;
              playerMode = 3;
            }
          } else {
            enemyTypes[idx] = 0;
          }
        } else if (timer < -11) {
          GameCanvas.enemyTimer[idx] = (byte) (rowCount[enemyType] - 1);
        }
        // This reads as (ridden by the player && timer < 0) || timer < -1. Once a crumbling
        // platform starts counting down it keeps going after the player leaves.
        if (GameCanvas.ridingPlatform == idx && timer < 0 || timer < -1) {
          GameCanvas.enemyTimer[idx]--;
        }
        if (GameCanvas.ridingPlatform == idx) {
          if (Math.abs(GameCanvas.playerX - GameCanvas.enemyX[idx]) > 8) {
            GameCanvas.ridingPlatform = -1;
            break;
          }
          setPlayerY(GameCanvas.enemyY[idx]);
        }
        break;
      }
      case 13:
        if (checkPickup(idx) && GameCanvas.nextState == 0) {
          advanceStage();
          return;
        }
        break;
      case 14:
        if (GameCanvas.enemyTimer[idx] == 0) {
          spawnEntity(4, GameCanvas.enemyX[idx],
                      GameCanvas.enemyY[idx], 0, false);
          GameCanvas.enemyTypes[idx] = 0;
          break;
        }
        if (GameCanvas.enemyTimer[idx] == -1 &&
            Math.abs(GameCanvas.playerX - GameCanvas.enemyX[idx]) < 30 &&
            GameCanvas.playerY > GameCanvas.enemyY[idx]) {
          GameCanvas.enemyTimer[idx] = (byte) (rowCount[0xe] - 1);
        }
        break;
      case 15: {
        // moving platform reverses when the next tile is not empty
        int tile = GameCanvas.tileMap[((GameCanvas.enemyY[idx] +
                                        GameCanvas.enemyTimer[idx] * 4) >>
                                       4) *
                                          GameCanvas.mapWidth +
                                      ((GameCanvas.enemyX[idx] - 8) >> 4)];
        if (tile != 0x20) {
          GameCanvas.enemyTimer[idx] =
              (byte) -GameCanvas.enemyTimer[idx];
        }
        GameCanvas.enemyY[idx] += GameCanvas.enemyTimer[idx];
        if (GameCanvas.ridingPlatform == idx) {
          setPlayerY(GameCanvas.enemyY[idx]);
        }
        break;
      }
      case 16:
        if (GameCanvas.enemyTimer[idx] <= 0) {
          spawnEntity(5, GameCanvas.enemyX[idx], GameCanvas.enemyY[idx], 0,
                      false);
          GameCanvas.enemyTimer[idx] = 50;
          break;
        }
        GameCanvas.enemyTimer[idx]--;
        break;
      default:
        if (enemyType >= 50) {
          if (enemyType == 0x36) {
            updateBoss(idx);
            break;
          }
          updateWalker(idx);
          break;
        }
        if (enemyType >= 20 && checkPickup(idx)) {
          messageIndex = enemyType - 20;
          // Pickups of type 20 and up open a message popup that pauses updates until the right
          // soft key closes it. Messages 0 to 9 are skipped when hintsOn is off.
          if (!hintsOn && messageIndex < 10) {
            messageIndex = -1;
            break;
          }
          messageEntity = idx;
          return;
        }
        break;
      }
    }
    int max = GameCanvas.projectileCount;
    int nextFreeSlot = -1;
    tileY = -1;
    for (int index = 0; index < max; index++) {
      if ((enemyType = GameCanvas.projectileType[index]) == 0) {
        if (nextFreeSlot < 0) {
          nextFreeSlot = index;
        }
        continue;
      }
      if (enemyType > 0) {
        int damage = lookupTable(73, enemyType);
        if (GameCanvas.projectileX[index] < 0 ||
            GameCanvas.projectileX[index] >= pixelWidth ||
            GameCanvas.projectileY[index] >= pixelHeight) {
          GameCanvas.projectileType[index] = 0;
        } else
        if (lookupTable(78, enemyType) != 0 &&
            GameCanvas.projectileX[index] > GameCanvas.projectileRange[index] ^
                GameCanvas.projectileDir[index] ||
            enemyType == 5 && GameCanvas.projectileRange[index]-- < 0 ||
            isSolidAt(GameCanvas.projectileX[index],
                      GameCanvas.projectileY[index] +
                          (enemyType == 4 ? 17 : 0),
                      enemyType == 2 || enemyType == 3)) {
          if (enemyType == 4) {
            spawnEntity(-4, GameCanvas.projectileX[index],
                        GameCanvas.projectileY[index] + 17, 0, false);
          }
          if (enemyType == 3) {
            requestMusic(1);
          }
          if (damage <= 0) {
            spawnExplosion(GameCanvas.projectileX[index],
                            GameCanvas.projectileY[index], damage);
          }
          GameCanvas.projectileType[index] = 0;
        } else {
          int px = GameCanvas.projectileX[index];
          int py = GameCanvas.projectileY[index];
          if (Math.abs(GameCanvas.playerX - px) < 8) {
            int dy = GameCanvas.playerY - py;
            if (dy > 0 &&
                dy <= (enemyType == 5 ? 81 : GameCanvas.getBodyHeight())) {
              // a running attack animation deflects incoming shots
              if ((enemyType == 1 || enemyType == 2) &&
                  animation >= (enemyType == 1 ? 0x29 : 0x26) &&
                  GameCanvas.animation <= 0x2b &&
                  GameCanvas.animationTimer <= 2 && GameCanvas.animationTimer >= 0) {
                GameCanvas.projectileDir[index] = GameCanvas.playerFacingLeft;
              } else {
                if (damage <= 0) {
                  spawnExplosion(px, py, damage);
                } else {
                  reduceHealth(damage, GameCanvas.projectileType[index] != 1, 12);
                  if (enemyType == 5 && GameCanvas.health > 0) {
                    ventHitTimer = 3;
                    requestMusic(8);
                  }
                }
                if (enemyType != 5 ||
                    GameCanvas.projectileRange[index] <= 0) {
                  GameCanvas.projectileType[index] = 0;
                }
              }
            }
          }
          if (GameCanvas.projectileType[index] != 0) {
            for (idx = spriteFrom; idx < spriteTo; idx++) {
              int targetIndex = GameCanvas.spriteIndices[idx];
              int targetType;
              int depth;
              if ((targetType = GameCanvas.enemyTypes[targetIndex]) >= 50 &&
                  GameCanvas.enemyHealth[targetIndex] > 0 &&
                  Math.abs(GameCanvas.enemyX[targetIndex] - px) <
                      getEnemyWidth(targetType) &&
                  (depth = GameCanvas.enemyY[targetIndex] - py) > 0 &&
                  depth < getEnemyHeight(targetType)) {
                if (enemyType != 5 ||
                    GameCanvas.projectileRange[index] <= 0) {
                  GameCanvas.projectileType[index] = 0;
                }
                if (damage > 0) {
                  if (enemyType == 3) {
                    requestMusic(1);
                  }
                  damageEnemy(targetIndex, damage);
                  break;
                }
                spawnExplosion(px, py, damage);
                GameCanvas.projectileType[index] = 0;
              }
            }
          }
          if (GameCanvas.projectileType[index] != 0) {
            if (GameCanvas.projectileDir[index]) {
              GameCanvas.projectileX[index] -=
                  lookupTable(76, enemyType);
            } else {
              GameCanvas.projectileX[index] +=
                  lookupTable(76, enemyType);
            }
            if (enemyType == 2 || enemyType == 3) {
              int startY = GameCanvas.projectileY[index];
              int dx = GameCanvas.projectileX[index] -
                       GameCanvas.projectileStartX[index];
              int sq = dx * dx;
              GameCanvas.projectileY[index] =
                  (short) (GameCanvas.projectileStartY[index] +
                           sq / GameCanvas.projectileRange[index]);
              int groundY = findGroundY(GameCanvas.projectileX[index], startY,
                                        GameCanvas.projectileY[index]);
              if (groundY >= 0) {
                GameCanvas.projectileY[index] = (short) groundY;
              }
            } else {
              GameCanvas.projectileY[index] +=
                  lookupTable(77, enemyType);
            }
          }
        }
      } else {
        if (--GameCanvas.projectileRange[index] < 0) {
          GameCanvas.projectileType[index] = 0;
        }
        if (enemyType == -5) {
          GameCanvas.projectileY[index]--;
        }
        if (enemyType == -6 &&
            GameCanvas.tileTypes[GameCanvas.tileMap[(--projectileY[index] - 8 >>
                                                    4) *
                                                       GameCanvas.mapWidth +
                                                   (GameCanvas.projectileX[index] >>
                                                    4)]] != 1) {
          GameCanvas.projectileType[index] = 0;
        }
        if (enemyType == -2) {
          GameCanvas.projectileX[index] = (short) GameCanvas.playerX;
          GameCanvas.projectileY[index] =
              (short) (GameCanvas.playerY - getBodyHeight());
        }
      }
      if (nextFreeSlot >= 0) {
        GameCanvas.projectileType[nextFreeSlot] =
            GameCanvas.projectileType[index];
        GameCanvas.projectileType[index] = 0;
        GameCanvas.projectileX[nextFreeSlot] = GameCanvas.projectileX[index];
        GameCanvas.projectileStartX[nextFreeSlot] =
            GameCanvas.projectileStartX[index];
        GameCanvas.projectileStartY[nextFreeSlot] =
            GameCanvas.projectileStartY[index];
        GameCanvas.projectileY[nextFreeSlot] = GameCanvas.projectileY[index];
        GameCanvas.projectileRange[nextFreeSlot] =
            GameCanvas.projectileRange[index];
        GameCanvas.projectileDir[nextFreeSlot] = GameCanvas.projectileDir[index];
      }
      tileY = index;
      nextFreeSlot = -1;
    }
    if (GameCanvas.projectileCount == max) {
      GameCanvas.projectileCount = tileY + 1;
    }
    // After the death animation ends, a walk-on sequence runs: helperState 0 walks in, 1 plays
    // its animation, and 2 walks out. A stage restart follows once the figure leaves the screen
    // area.
    if (GameCanvas.animation == 0x25 && GameCanvas.animationTimer == -1 &&
        GameCanvas.health <= 0) {
      max = rowCount[0x59] - 1;
      switch (helperState) {
      case 0:
      case 2:
        if (--helperTimer < 0) {
          helperTimer = max;
        }
        if ((helperX += playerFacingLeft ? 2 : -2) <= scrollX + 40 + 0xd0 &&
            helperX >= scrollX - 40) {
          if (Math.abs(helperX - playerX) < 2 && helperState == 0) {
            helperState = 1;
            helperTimer = rowCount[0x58] - 1;
          }
          break;
        }
        nextState = 0x3ee;
        return;
      case 1:
        if (--helperTimer < 0) {
          helperState = 2;
          helperTimer = max;
          return;
        }
        break;
      default:
        break;
      }
      return;
    }
    crouchToggleNext = false;
    if (tileTypes[tileMap[playerIndex]] == 1 && (GameCanvas.tick & 7) == 0) {
      reduceHealth(1, false, 12);
      if ((GameCanvas.tick & 1) == randomBits(1)) {
        spawnEntity(-6, GameCanvas.playerX,
                    GameCanvas.playerY - getBodyHeight(), 0, false);
      }
    }
    cooldown--;
    if ((inputMask & 0x40) != 0) {
      GameCanvas.lookingDown = GameCanvas.downHeldFrames++ > 10;
    } else {
      GameCanvas.downHeldFrames = 0;
    }
    if (weapon <= 2 && --comboTimer <= 0) {
      weapon = 0;
    }
    if (hitFlash > 0 && GameCanvas.tick - hitFlash > 6) {
      hitFlash = 0;
    }
    previousPlayerX = GameCanvas.playerX;
    boolean moving = true;
    boolean attacked = false;
    if (GameCanvas.animationTimer >= 0 &&
        (GameCanvas.playerMode <= 1 ||
         GameCanvas.animation >= 0x26 && GameCanvas.animation <= 0x2c)) {
      attacked = true;
      GameCanvas.animationTimer--;
      GameCanvas.idleFrames = 999;
      if (GameCanvas.animation == 0x25) {
        if (GameCanvas.animationTimer == 0) {
          requestMusic(12);
          try {
            Thread.sleep(500L);
          } catch (Exception __e) {
          }
          if ((GameCanvas.stage + 1) % 6 == 0) {
            advanceStage();
            return;
          }
          GameCanvas.lives--;
          helperState = 0;
          helperTimer = rowCount[0x57] - 1;
          // The helper starts at the screen edge opposite the one the player faced.
          helperX = scrollX +
                      (playerFacingLeft ? 0
                                   : 0xd0);
          helperY = GameCanvas.playerY;
          return;
        }
      } else if (GameCanvas.animationTimer == 0) {
        if (GameCanvas.weapon == 5 && GameCanvas.animation == 0x2b) {
          int slash = lookupTable(33, GameCanvas.weapon) + 3;

          spawnEntity(3, GameCanvas.playerX +
                             (playerFacingLeft ? -slash : slash),
                      GameCanvas.playerY - lookupTable(34, weapon),
                      lookupTable(33, weapon),
                      GameCanvas.playerFacingLeft);
        } else {
          tryAttack(lookupTable(27, weapon));
        }
        if (GameCanvas.weapon == 5 && GameCanvas.animation == 0x2b) {
          weapon = savedWeapon;
        }
      }
      moving = playerMode > 1;
    }
    if (moving) {
      if (GameCanvas.playerMode == 1 ||
          GameCanvas.playerMode == 0 && GameCanvas.actionKey == 0) {
        if (crouchToggle || actionKey != 0) {
          GameCanvas.playerMode = GameCanvas.playerMode == 0 &&
                                          (GameCanvas.stage + 1) % 6 != 0
                                      ? 1
                                      : 0;
          updatePlayerRow();
        }
        if (!tryFire()) {
          if ((inputMask & 0x24) != 0) {
            GameCanvas.playerMode = 0;
            updatePlayerRow();
            boolean leftPressed = (inputMask & 4) != 0;
            GameCanvas.velocityX = leftPressed ? -3 : 3;
            GameCanvas.walkStep++;
            playerFacingLeft = leftPressed;
            if (movePlayerX(velocityX) > 0) {
              // walked off an edge: try to land on a platform at this height
              idx = 0;
              for (int index = spriteFrom; index < spriteTo; index++) {
                int targetIndex = GameCanvas.spriteIndices[index];
                int targetType;
                if ((targetType = GameCanvas.enemyTypes[targetIndex]) ==
                        0x0f ||
                    targetType == 8 ||
                    targetType == 9 || targetType == 10) {
                  if (GameCanvas.enemyTimer[targetIndex] != 0) {
                    if (Math.abs(playerX -
                                 GameCanvas.enemyX[targetIndex]) <= 8 &&
                        GameCanvas.enemyY[targetIndex] ==
                            GameCanvas.playerY) {
                      ridingPlatform = targetIndex;
                      setPlayerY(enemyY[targetIndex]);
                      playerMode = 0;
                      updatePlayerRow();
                      fallStartY = -1;
                      idx = 1;
                      break;
                    }
                  }
                }
              }
              if (idx == 0) {
                velocityX = playerFacingLeft ? -1 : 1;
                playerMode = 3;
              }
            }
            GameCanvas.idleFrames = 0;
          } else {
            GameCanvas.walkStep = 0;
            GameCanvas.velocityX = 0;
            idleFrames++;
          }
        }
        velocityY = 0;
      } else {
        if (GameCanvas.playerMode <= 1 &&
            (GameCanvas.weapon != 5 || (GameCanvas.stage + 1) % 6 == 0)) {
          GameCanvas.velocityY = 0;
          if ((GameCanvas.inputMask & 0x38002) != 0 &&
              GameCanvas.playerY > 41) {
            switch (actionKey) {
            case 1:
              velocityX = idleFrames <= 5 ? (playerFacingLeft ? -3 : 3) : 0;
              break;
            case 15:
              GameCanvas.velocityX = -3;
              GameCanvas.playerFacingLeft = true;
              break;
            case 16:
              velocityX = 0;
              break;
            case 17:
              GameCanvas.velocityX = 3;
              GameCanvas.playerFacingLeft = false;
              break;
            }
            velocityY = -2816;
            GameCanvas.playerMode = 2;
            ridingPlatform = -1;
          }
        }
        if ((inputMask & 0x38002) == 0) {
          playerMode = 3;
          ridingPlatform = -1;
        }
        if ((inputMask & 0x4) != 0) {
          GameCanvas.playerFacingLeft = true;
        }
        if ((inputMask & 0x20) != 0) {
          GameCanvas.playerFacingLeft = false;
        }
        velocityY += GameCanvas.playerMode == 3 && velocityY < 0 ? 1024 : 0x100;
        int moveX = velocityX;
        int moveY = velocityY >> 8;
        if (moveY < -10) {
          moveY = -10;
        }
        if (moveY > 10) {
          moveY = 10;
          if (GameCanvas.velocityY > maxVelocity) {
            moveX = velocityX * maxVelocity / GameCanvas.velocityY;
          }
        }
        tryFire();
        if (moveY != 0) {
          movePlayerY(moveY);
        }
        if (moveX != 0) {
          movePlayerX(moveX);
        }
      }
    }
    if (!attacked) {
      crouchToggle = crouchToggleNext;
    }
    actionKey = 0;
  }

  private static final boolean tryAttack(int damage) {
    int currentWeapon = weapon;
    int attackWidth = lookupTable(33, currentWeapon);
    int yOffset = lookupTable(34, currentWeapon);
    int rangeX = lookupTable(35, currentWeapon);
    int rangeY = lookupTable(36, currentWeapon);
    int minX = playerX + (playerFacingLeft ? -(attackWidth + rangeX) : attackWidth);
    int minY = playerY - yOffset;
    int maxX = minX + rangeX;
    int maxY = minY + rangeY;
    for (int index = spriteFrom; index < spriteTo; index++) {
      int row = spriteIndices[index];
      byte enemyType;
      if ((enemyType = enemyTypes[row]) == 0) {
        continue;
      }
      if (enemyType < 50 || enemyHealth[row] <= 0) {
        continue;
      }
      int hitWidth = getEnemyWidth(enemyType);
      int hitHeight = getEnemyHeight(enemyType);
      int left = Math.max(minX, enemyX[row] - hitWidth);
      int right = Math.min(maxX, enemyX[row] + hitWidth);
      int top = Math.max(minY, enemyY[row] - hitHeight);
      int bottom = Math.min(maxY, enemyY[row]);
      if (left >= right || top >= bottom) {
        continue;
      }
      if (enemyHealth[row] - damage > 0) {
        requestMusic(currentWeapon <= 2 ? 3 : 2);
      } else {
        requestMusic(6);
      }
      damageEnemy(row, damage);
      return true;
    }
    return false;
  }

  private static void drawGame() throws Exception {
    int predictedX = GameCanvas.scrollX + (GameCanvas.playerX - previousPlayerX);
    GameCanvas.scrollX = Math.min(
        Math.max(GameCanvas.playerX - (playerFacingLeft ? 0x9c : 0x34), predictedX - 4),
        predictedX + 4);
    GameCanvas.scrollY = GameCanvas.playerY - GameCanvas.cameraY;
    scrollX = Math.max(Math.min(scrollX, GameCanvas.maxCameraX), 0);
    GameCanvas.scrollY = Math.max(Math.min(GameCanvas.scrollY, maxCameraY), 0);
    GameCanvas.cameraY = GameCanvas.playerY - GameCanvas.scrollY;
    int originY = GameCanvas.scrollY;
    int previousTileX = GameCanvas.viewTileX;
    int previousTileY = GameCanvas.viewTileY;
    GameCanvas.viewTileX = GameCanvas.scrollX >> 4;
    GameCanvas.viewTileY = GameCanvas.scrollY >> 4;
    int deltaX = GameCanvas.viewTileX - previousTileX;
    int deltaY = GameCanvas.viewTileY - previousTileY;
    if (Math.abs(deltaX) >= 2 || Math.abs(deltaY) >= 2 ||
        GameCanvas.needsRedraw) {
      rebuildViewport();
    } else {
      // the offscreen buffer is a 14x14 ring of tiles; redraw only the new edge
      if (deltaX != 0) {
        int column;
        int slot;
        if (deltaX < 0) {
          GameCanvas.cacheColumn--;
          if (GameCanvas.cacheColumn < 0) {
            GameCanvas.cacheColumn = 13;
          }
          column = GameCanvas.viewTileX;
          slot = GameCanvas.cacheColumn;
        } else {
          slot = GameCanvas.cacheColumn;
          GameCanvas.cacheColumn++;
          if (GameCanvas.cacheColumn == 14) {
            GameCanvas.cacheColumn = 0;
          }
          column = GameCanvas.viewTileX + 14 - 1;
        }
        GameCanvas.viewColumns[slot] = column;
        GameCanvas.cacheOffsetX = GameCanvas.cacheColumn << 4;
        int destX = slot << 4;
        for (int row = 0; row < 14; row++) {
          int destY = row << 4;
          byte tile = tileMap[viewRows[row] * mapWidth + column];
          offscreenGraphics.setClip(destX, destY, 16, 16);
          offscreenGraphics.drawImage(tileImage, destX - tileSrcX[tile],
                                      destY - tileSrcY[tile], 0);
        }
      }
      if (deltaY != 0) {
        int row;
        int slot;
        if (deltaY < 0) {
          GameCanvas.cacheRow--;
          if (GameCanvas.cacheRow < 0) {
            GameCanvas.cacheRow = 13;
          }
          row = GameCanvas.viewTileY;
          slot = GameCanvas.cacheRow;
        } else {
          slot = GameCanvas.cacheRow;
          GameCanvas.cacheRow++;
          if (GameCanvas.cacheRow == 14) {
            GameCanvas.cacheRow = 0;
          }
          row = GameCanvas.viewTileY + 14 - 1;
        }
        GameCanvas.viewRows[slot] = row;
        GameCanvas.cacheOffsetY = GameCanvas.cacheRow << 4;
        int destY = slot << 4;
        for (int column = 0; column < 14; column++) {
          int destX = column << 4;
          byte tile = tileMap[row * mapWidth + GameCanvas.viewColumns[column]];
          offscreenGraphics.setClip(destX, destY, 16, 16);
          offscreenGraphics.drawImage(tileImage, destX - tileSrcX[tile],
                                      destY - tileSrcY[tile], 0);
        }
      }
    }
    int drawX =
        -(GameCanvas.scrollX & 0xf) - GameCanvas.cacheOffsetX;
    int drawY =
        -(GameCanvas.scrollY & 0xf) - GameCanvas.cacheOffsetY;
    frameGraphics.setClip(0, 0, 0xd0, 0xd0);
    frameGraphics.drawImage(offscreenImage, drawX, drawY, 0);
    frameGraphics.drawImage(offscreenImage, drawX + 0xe0, drawY, 0);
    frameGraphics.drawImage(offscreenImage, drawX, drawY + 0xe0, 0);
    frameGraphics.drawImage(offscreenImage, drawX + 0xe0, drawY + 0xe0, 0);
    for (int index = spriteFrom; index < spriteTo; index++) {
      int row = GameCanvas.spriteIndices[index];
      int animationType;
      if ((animationType = GameCanvas.enemyTypes[row]) >= 50) {
        continue;
      }
      if (animationType >= 20) {
        animationType = animationType <= 29 ? 20 : 21;
      }
      int frameIndex = GameCanvas.rowCount[animationType] - 1;
      int ticks = GameCanvas.enemyTimer[row];
      int animationId = lookupTable(animationType, 0);
      switch (animationType) {
      case 8:
      case 9:
      case 10:
        animationId = lookupTable(animationType,
                                  ticks == 0 ? 0 : rowCount[animationType] -
                                                       1);
        // fall through
      case 14:
        if (GameCanvas.enemyTimer[row] <= 0) {
          break;
        }
        // fall through
      default:
        if (animationType == 20 && !hintsOn) {
          animationId = 197;
        } else if (frameIndex > 0 && ticks >= 0) {
          animationId = lookupTable(
              animationType, GameCanvas.enemyTimer[row] =
                                 (byte) (ticks == 0 ? frameIndex
                                                    : (ticks - 1) %
                                                          frameIndex));
        }
        break;
      }
      drawSpriteLayer(frameGraphics, animationId,
                      GameCanvas.enemyX[row] - GameCanvas.scrollX,
                      GameCanvas.enemyY[row] - originY);
    }
    for (int index = GameCanvas.spriteFrom; index < GameCanvas.spriteTo;
         index++) {
      int row = GameCanvas.spriteIndices[index];
      int animationType;
      if ((animationType = GameCanvas.enemyTypes[row]) >= 50) {
        drawFlippedLayer(
            frameGraphics,
            lookupTable(46 + (animationType - 50) * 4 +
                            GameCanvas.enemyState[row],
                        GameCanvas.enemyCooldown[row]),
            GameCanvas.enemyX[row] - GameCanvas.scrollX,
            GameCanvas.enemyY[row] - originY, GameCanvas.facingLeft[row]);
      }
    }
    int powered = GameCanvas.weapon == 5 ? 1 : 0;
    int animationType = GameCanvas.weapon;
    int frameIndex;
    if (GameCanvas.ventHitTimer >= 0) {
      frameIndex = 0x16;
      animationType = GameCanvas.playerMode != 1 ? 0 : 1;
    } else if (GameCanvas.animationTimer >= 0) {
      frameIndex = GameCanvas.animation;
      animationType = GameCanvas.animationTimer;
    } else if (GameCanvas.health <= 0) {
      frameIndex = GameCanvas.helperState != 0 ? 0x18 : 0x25;
      animationType = 0;
      drawFlippedLayer(frameGraphics,
                       lookupTable(GameCanvas.helperState == 1 ? 0x58
                                   : GameCanvas.helperState == 0 ? 0x57
                                                                   : 0x59,
                                   GameCanvas.helperTimer),
                       GameCanvas.helperX - GameCanvas.scrollX,
                       GameCanvas.helperY - originY, GameCanvas.playerFacingLeft);
    } else if (GameCanvas.playerMode == 2 && GameCanvas.velocityY <= 0) {
      frameIndex = 0x1e;
    } else if (GameCanvas.playerMode > 1) {
      frameIndex = 0x1f;
    } else if (GameCanvas.playerMode == 1) {
      frameIndex = 0x20;
      if (GameCanvas.idleFrames % 10 > 5) {
        animationType = GameCanvas.weapon == 5 ? 7 : 6;
      }
    } else if (GameCanvas.weapon > 0 && GameCanvas.weapon <= 2 &&
               GameCanvas.walkStep == 0) {
      frameIndex = 0x26;
      animationType = rowCount[0x26] - 1;
    } else if (GameCanvas.playerMode == 0 && GameCanvas.walkStep == 0) {
      frameIndex = 0x1d;
      if (GameCanvas.idleFrames % 10 > 5) {
        animationType = GameCanvas.weapon == 5 ? 7 : 6;
      }
    } else {
      frameIndex = powered != 0 ? 0x1a : 0x19;
      animationType = GameCanvas.walkStep % rowCount[frameIndex];
    }
    if (GameCanvas.hitFlash <= 0 || (tick & 1) == 1) {
      drawFlippedLayer(frameGraphics,
                       lookupTable(frameIndex, animationType),
                       GameCanvas.playerX - GameCanvas.scrollX,
                       GameCanvas.playerY - originY, GameCanvas.playerFacingLeft);
    }
    for (int index = 0; index < GameCanvas.projectileCount; ++index) {
      frameIndex = GameCanvas.projectileType[index];
      if (frameIndex > 0) {
        drawFlippedLayer(frameGraphics, lookupTable(74, frameIndex),
                         GameCanvas.projectileX[index] - GameCanvas.scrollX,
                         GameCanvas.projectileY[index] - GameCanvas.scrollY,
                         GameCanvas.projectileDir[index]);
      } else if (frameIndex < 0) {
        if (frameIndex == -5) {
          drawNumber(frameGraphics, 1, GameCanvas.projectileStartX[index],
                     GameCanvas.projectileX[index] - GameCanvas.scrollX,
                     GameCanvas.projectileY[index] - GameCanvas.scrollY,
                     5);
        } else if (frameIndex == -6) {
          frameGraphics.setClip(0, 0, 0xd0, 0xd0);
          frameGraphics.setColor(0xffffff);
          int size = randomBits(3);
          int arcSize = size + 1 >> 1;
          frameGraphics.drawRoundRect(GameCanvas.projectileX[index] - arcSize -
                                          GameCanvas.scrollX,
                                      GameCanvas.projectileY[index] - arcSize -
                                          GameCanvas.scrollY,
                                      size, size, arcSize, arcSize);
        } else {
          drawSpriteLayer(frameGraphics,
                          lookupTable(67 - frameIndex,
                                      GameCanvas.projectileRange[index]),
                          GameCanvas.projectileX[index] - GameCanvas.scrollX,
                          GameCanvas.projectileY[index] - GameCanvas.scrollY);
        }
      }
    }
    if (GameCanvas.messageIndex >= 0) {
      int count = messageLines[GameCanvas.messageIndex].length;
      int menuY = (0xc6 - (count * 9 + 13 + 17) >> 1) +
                  (count % 2 == 1 ? 4 : 0);
      frameGraphics.setClip(0, 0xc6, 0xd0, 0xa);
      frameGraphics.setColor(0xfbcc98);
      frameGraphics.fillRect(0, 0, 0xd0, 0xd0);
      drawTextLine(frameGraphics, 0, 0x20, 0xce, 0xcb, 6);
      drawMenuLayout(frameGraphics, 8, 8, 8, 0, 0xc6, false);
      for (int index = 0; index < count; index++) {
        drawTextLine(frameGraphics, 0,
                     messageLines[GameCanvas.messageIndex][index], 0x68,
                     menuY + 13 + index * 9, 5);
      }
      return;
    }
    drawSpriteLayer(frameGraphics, 0x2c, 205, 3);
    frameGraphics.setClip(0, 0, 0xd0, 0xd0);
    frameGraphics.setColor(0x31fcfa);
    frameGraphics.drawLine(22, 5, 40, 5);
    frameGraphics.drawLine(21, 9, 39, 9);
    frameGraphics.drawLine(21, 6, 21, 9);
    frameGraphics.drawLine(40, 5, 40, 8);
    int barWidth = health * 18 / 100;
    frameGraphics.setColor(0xd9906e);
    frameGraphics.drawLine(22, 6, 21 + barWidth, 6);
    frameGraphics.setColor(0xed1b23);
    frameGraphics.fillRect(22, 7, barWidth, 2);
    drawNumber(frameGraphics, 1, score, 183, 5, 2);
    if ((stage + 1) % 6 != 0) {
      drawSpriteLayer(frameGraphics, 0x2a, 3, 3);
      drawNumber(frameGraphics, 1, lives, 28, 19, 4);
      drawSpriteLayer(frameGraphics, 0x2b, 19, 25);
    }
    frameGraphics.setClip(0, 0xc6, 0xd0, 0xa);
    frameGraphics.drawImage(hudImage, 0, 0xd0, 0x24);
  }

  private static void loadHudImages() {
    hudImage = Image.createImage(0xd0, 0xa);
    Graphics g = hudImage.getGraphics();
    g.setClip(0, 0, 0xd0, 0xa);
    g.setColor(0xfbcc98);
    g.fillRect(0, 0, 0xd0, 0xa);
    drawTextLine(g, 0, 0x22, 2, 5, 4);
    drawTextLine(g, 0, 0x13, 0xce, 5, 6);
  }

  private static void handlePlayKey(int key, int action) {
    int weaponType;
    if (messageIndex >= 0 && key != -7) {
      return;
    }
    lookingDown = false;
    if (key >> 4 == 3) {
      keyCombo = (keyCombo << 4) + (key & 0xf);
      for (int index = 0; index < 2; index++) {
        if ((keyCombo & keyMatchMasks[index]) == keyMatchValues[index]) {
          switch (index) {
          case 0:
            godMode = !godMode;
            break;
          case 1:
            if (GameCanvas.stage < 0x10) {
              advanceStage();
            }
            break;
          }
        }
      }
    } else {
      keyCombo = -1;
    }
    switch (action) {
    case 1:
    case 0xf:
    case 0x10:
    case 0x11:
      actionKey = action;
      break;
    case 6:
      switch (playerMode) {
      case 0:
        crouchToggle = true;
        break;
      case 1:
        if ((tileFlags[playerTileRow * mapWidth + playerTileX] & 32) == 0) {
          setPlayerY(playerY + 1);
          playerMode = 3;
          ridingPlatform = -1;
        }
        break;
      }
      break;
    case 0x16:
      if (messageIndex >= 0 || nextState != 0) {
        return;
      }
      paused = true;
      break;
    default:
      if (key == -7) {
        if (messageIndex < 0) {
          nextState = 0x71;
        } else {
          weaponType = messageIndex + 20 == 0x1e ? 3 : messageIndex + 20 == 0x1f ? 4 : -1;
          if (weaponType >= 0) {
            savedWeapon = GameCanvas.weapon;
            weapon = weaponType;
          }
          enemyTypes[messageEntity] = 0;
          GameCanvas.messageIndex = -1;
          inputMask = 0;
        }
      }
      break;
    }
  }

  private static void loadMenuImages() {
    titleImage = loadImage("/c.png");
    panelImage = loadImage("/p.png");
    cursorImage = loadImage("/f.png");
    titleX = 0xd0 - titleImage.getWidth() >> 1;
    titleY = 0x29 - titleImage.getHeight() >> 1;
    panelX = 0xd0 - panelImage.getWidth() >> 1;
    panelHalfHeight = panelImage.getHeight() >> 1;
  }

  private static void drawMenuLayout(Graphics g,
                                     int titleText,
                                     int leftText,
                                     int rightText,
                                     int startY,
                                     int endY,
                                     boolean redraw) {
    if (redraw) {
      g.setColor(4);
      g.setClip(0, 0, 0xd0, 0xd0);
      g.fillRect(0, 0, 0xd0, 0xd0);
      g.drawImage(titleImage, titleX, titleY, 0);
    }
    g.setClip(0, 0, 0xd0, 0xd0);
    int centerY = startY + endY >> 1;
    int optionLineY = centerY + panelHalfHeight - 17;
    int headerLineY = centerY - panelHalfHeight + 0xd;
    g.drawImage(panelImage, panelX, centerY - panelHalfHeight, 0);
    drawTextLine(g, 0, titleText, 0x68, headerLineY, 1);
    drawTextLine(g, 0, leftText, 0x1b, optionLineY, 8);
    drawTextLine(g, 0, rightText, 0xb5, optionLineY, 10);
  }

  private static void drawMenuItem(int row, int valueId, int labelId) {
    if (row < 0) {
      return;
    }
    drawTextLine(frameGraphics, 0, valueId + labelId, 0xb7,
                 menuTop + 10 * row + 1, 2);
  }

  private static void drawOption(int row, boolean enabled) {
    drawMenuItem(row, enabled ? 1 : 0, 25);
  }

  private static void openMenu(int[] data, int disabledIndex) {
    int index;
    scrollOffset = data.length - 5;
    int align = data[data.length - 2];
    int textX = align == 1 ? 0x68 : 25;
    GameCanvas.disabledIndex = disabledIndex;
    GameCanvas.menuTop = 249 - 10 * scrollOffset >> 1;
    drawMenuLayout(offscreenGraphics, data[data.length - 5],
                   data[data.length - 4], data[data.length - 3], 0x29, 0xd0,
                   true);
    menuCursor = 0;
    int top = GameCanvas.menuTop + 1;
    for (index = 0; index < scrollOffset; index++) {
      // The disabled item (disabledIndex) is not drawn, and menuNavigate steps over it.
      if (index != GameCanvas.disabledIndex) {
        drawTextLine(offscreenGraphics, 0, data[index], textX, top, align);
      }
      top += 10;
    }
    drawSprite(offscreenGraphics, 0, 0xa0, 0x94);
  }

  private static void drawBackground() {
    frameGraphics.drawImage(offscreenImage, 0, 0, 20);
  }

  private static boolean menuNavigate(int action) {
    switch (action) {
    case 1:
      do {
        if (--menuCursor < 0) {
          menuCursor = scrollOffset - 1;
        }
      } while (menuCursor == disabledIndex);
      break;
    case 6:
      do {
        if (++menuCursor >= scrollOffset) {
          menuCursor = 0;
        }
      } while (menuCursor == disabledIndex);
      break;
    case 0x16:
      nextState = 0x71;
      break;
    case 8:
      return true;
    }
    return false;
  }

  private static void drawCursor() {
    frameGraphics.setClip(0, 0, 0xd0, 0xd0);
    frameGraphics.drawImage(cursorImage, 0, menuTop + 10 * menuCursor + 8, 0);
  }

  private static void buildHelpText() {
    int i, part;
    for (i = 0; i < rowCount[0x48]; i++) {
      int minX = 0;
      for (part = frameStart[lookupTable(0x48, i)]; partIds[part] >= 0;
           part++) {
        minX = Math.min(minX, partOffsetX[part]);
      }
      pictureOffsets[i] = -minX;
    }
    int[] lineBreaks = new int[100];
    lineBreaks[0] = 0;
    int lineWidth = 0;
    int minLineWidth = 0;
    int breakPosition = -1;
    // word-wrap the help text; -1 marks a space, -2 a line break, -5 a picture
    i = lineBreaks[0] = textOffsets[28];
    for (int maxPos = textOffsets[29]; i < maxPos; i++) {
      int glyph;
      switch (glyph = textData[i]) {
      case -5:
        pictureLines[pictureCount++] = ++lineCount + 1;
        lineBreaks[lineCount] = i + 1;
      case -2:
        lineBreaks[++lineCount] = i + 1;
        breakPosition = -1;
        lineWidth = minLineWidth = 0;
        break;
      case -1:
        breakPosition = i;
        lineWidth += glyphAdvance(0, glyph);
        minLineWidth = lineWidth;
        break;
      default:
        if ((lineWidth += glyphAdvance(0, glyph)) > 188) {
          if (breakPosition >= 0) {
            lineBreaks[++lineCount] = breakPosition + 1;
            breakPosition = -1;
            lineWidth -= minLineWidth;
          }
        }
        break;
      }
    }
    lineStarts = new short[lineCount + 1];
    for (i = 0; i <= lineCount; i++) {
      lineStarts[i] = (short) lineBreaks[i];
    }
  }

  private static void drawHelpScreen() {
    int y;
    throttle(scrollDelay ? 200 : 0);
    scrollDelay = false;
    if ((inputMask & 0x10002) != 0 && menuCursor > 0) {
      menuCursor--;
      scrollDelay = true;
    } else if ((inputMask & 0x40) != 0 && menuCursor < scrollOffset) {
      menuCursor++;
      scrollDelay = true;
    }
    drawMenuLayout(frameGraphics, 5, 8, 0x13, 0x29, 0xd0, true);
    for (int index = menuCursor; index < menuCursor + 10; index++) {
      if (index >= lineCount) {
        continue;
      }
      drawTextRange(frameGraphics, 0, textData, lineStarts[index],
                    lineStarts[index + 1] - 1, 0x1c, 0x4c +
                                                         (index - menuCursor) *
                                                             9,
                    0);
    }
    frameGraphics.setClip(0x1c, 0x4c, 0xbc, 0x61);
    for (int index = 0; index < pictureCount; index++) {
      y = 0x4c + (pictureLines[index] - menuCursor) * 9;
      drawClippedSprites(frameGraphics, lookupTable(0x48, index),
                         0x1c + pictureOffsets[index], y - 1);
    }
    if (menuCursor != 0) {
      drawTextLine(frameGraphics, 0, 0x25, 0x68, 0xb4, 9);
    }
    if (menuCursor < scrollOffset) {
      drawTextLine(frameGraphics, 0, 0x26, 0x68, 0xb1, 1);
    }
  }

  private static void drawNameEntry() {
    int index;
    int i = textOffsets[30];
    menuCols = textData[i];
    int rows = textData[i + 1];
    itemTotal = stringLength(31);
    cellWidth = 0x9a / menuCols;
    cellHeight = 0x4f / (rows + 1);
    gridLeft = 0xd0 - (menuCols - 1) * cellWidth >> 1;
    gridTop = 0x101 - (rows - 1) * cellHeight >> 1;
    drawMenuLayout(offscreenGraphics, 29, 18, 32, 41, 0xd0, true);
    offscreenGraphics.setClip(0, 0, 0xd0, 0xd0);
    offscreenGraphics.setColor(0x822723);
    offscreenGraphics.drawRoundRect(0x1b, 0x4f, 0x97, 0xe, 4, 4);
    index = textOffsets[31];
    for (i = 0; i < itemTotal; i++) {
      int row = i / menuCols;
      int col = i % menuCols;
      int x = gridLeft + col * cellWidth;
      int y = gridTop + row * cellHeight + 1;
      drawTextRange(offscreenGraphics, 0, textData, index + i, index + i + 1, x,
                    y, 1);
    }
    gridCursor = 0;
  }

  private static void handleNameKey(int key, int action) {
    if (key == 35) {
      if (textLength > 0) {
        textLength--;
      }
      return;
    }
    switch (action) {
    case 1:
      gridCursor = Math.max(gridCursor - menuCols, 0);
      break;
    case 2:
      gridCursor = Math.max(gridCursor - 1, 0);
      break;
    case 5:
      gridCursor = Math.min(gridCursor + 1, itemTotal - 1);
      break;
    case 6:
      gridCursor = Math.min(gridCursor + menuCols, itemTotal - 1);
      break;
    case 8:
      // the last cell of the grid deletes a character
      if (gridCursor == itemTotal - 1) {
        if (textLength > 0) {
          textLength--;
        }
      } else {
        textBuffer[textLength++] = textData[textOffsets[31] + gridCursor];
        if (measureText(0, textBuffer, 0, textLength) > 96) {
          textLength--;
        }
      }
      break;
    case 0x16:
      nextState = 0x3ec;
      break;
    }
  }

  private static void drawNameCursor() {
    drawBackground();
    int col = gridCursor % menuCols;
    int row = gridCursor / menuCols;
    int x = gridLeft + col * cellWidth;
    int y = gridTop + row * cellHeight - 1;
    frameGraphics.setColor(0x822723);
    frameGraphics.drawRoundRect(x - (cellWidth >> 1) + 1, y, cellWidth - 2 - 1,
                                10, 1, 1);
    frameGraphics.drawRoundRect(0x1b, 0x4f, 0x97, 0xe, 4, 4);
    drawTextRange(frameGraphics, 0, textBuffer, 0, textLength, 0x68, 0x52, 1);
  }

  private static void loadImages() {
    offscreenImage = Image.createImage(0xe0, 0xe0);
    offscreenGraphics = offscreenImage.getGraphics();
    sheetImages = new Image[9];
    try {
      DataInputStream stream = openResource("/m");
      for (int index = 0; index < 9; index++) {
        sheetImages[index] = readImage(stream);
      }
      stream.close();
    } catch (Exception __e) {
    }
  }

  private static final void rebuildViewport() {
    int index;
    System.gc();
    GameCanvas.viewTileX = GameCanvas.scrollX >> 4;
    GameCanvas.viewTileY = GameCanvas.scrollY >> 4;
    GameCanvas.cacheOffsetY = GameCanvas.cacheOffsetX =
        GameCanvas.cacheRow = GameCanvas.cacheColumn = 0;
    for (index = 0; index < 14; index++) {
      GameCanvas.viewColumns[index] = GameCanvas.viewTileX + index;
    }
    for (index = 0; index < 14; index++) {
      GameCanvas.viewRows[index] = GameCanvas.viewTileY + index;
    }
    for (int column = 0, x = 0; column < 14; column++) {
      for (int row = 0, y = 0; row < 14; row++) {
        byte tile = tileMap[GameCanvas.viewRows[row] * mapWidth +
                            GameCanvas.viewColumns[column]];
        offscreenGraphics.setClip(x, y, 16, 16);
        offscreenGraphics.drawImage(tileImage, x - tileSrcX[tile],
                                    y - tileSrcY[tile], 0);
        y += 16;
      }
      x += 16;
    }
    GameCanvas.needsRedraw = false;
  }

  private static void drawHelpLine(int index) {
    int y = 0x4c + index % 10 * 9;
    if (index >= lineCount) {
      return;
    }
    drawTextRange(offscreenGraphics, 0, textData, lineStarts[index],
                  lineStarts[index + 1] - 1, 0x1c, y, 0);
  }

  private static void loadGame() {
    try {
      DataInputStream stream = openRecord("ss_save");
      GameCanvas.stage = stream.read();
      GameCanvas.difficulty = stream.read();
      loadLevel();
      GameCanvas.health = stream.read();
      GameCanvas.lives = stream.read();
      GameCanvas.weapon = stream.read();
      GameCanvas.savedWeapon = stream.read();
      GameCanvas.score = stream.readInt();
      GameCanvas.playerFacingLeft = stream.readBoolean();
      GameCanvas.playerRow = stream.readShort();
      setPlayerX(stream.readShort());
      setPlayerY(stream.readShort());
      GameCanvas.checkpointX = stream.readShort();
      GameCanvas.checkpointY = stream.readShort();
      GameCanvas.fallStartY = stream.readShort();
      GameCanvas.scrollX = playerX - 104;
      GameCanvas.scrollY = playerY - 148;
      GameCanvas.playerMode = stream.read();
      GameCanvas.velocityX = stream.readShort();
      GameCanvas.velocityY = stream.readShort();
      GameCanvas.animation = stream.read();
      GameCanvas.animationTimer = stream.readByte();
      GameCanvas.cooldown = stream.readByte();
      GameCanvas.comboTimer = stream.readByte();
      GameCanvas.downHeldFrames = stream.readByte();
      GameCanvas.ridingPlatform = stream.readByte();
      GameCanvas.enemyTypes = readBytes(stream, enemyCount);
      GameCanvas.enemyX = readShortArray(stream, enemyCount);
      GameCanvas.enemyY = readShortArray(stream, enemyCount);
      GameCanvas.enemyTimer = readBytes(stream, enemyCount);
      GameCanvas.enemyState = readBytes(stream, itemCount);
      GameCanvas.enemyCooldown = readBytes(stream, itemCount);
      GameCanvas.enemyAlertTimer = readBytes(stream, itemCount);
      GameCanvas.facingLeft = readBooleanArray(stream, itemCount);
      GameCanvas.enemyHealth = readBytes(stream, itemCount);
      for (int index = 0; index < itemCount; index++) {
        if (GameCanvas.enemyTypes[index] - 50 >= 0 &&
            GameCanvas.enemyHealth[index] <= 0) {
          GameCanvas.enemyTypes[index] = 0;
        }
      }
    } catch (Exception __e) {
    }
  }

  private static void saveGame() {
    try {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(byteOut);
      out.write(GameCanvas.stage);
      out.write(GameCanvas.difficulty);
      out.write(GameCanvas.health);
      out.write(GameCanvas.lives);
      out.write(GameCanvas.weapon);
      out.write(GameCanvas.savedWeapon);
      out.writeInt(GameCanvas.score);
      out.writeBoolean(GameCanvas.playerFacingLeft);
      out.writeShort(GameCanvas.playerRow);
      out.writeShort(GameCanvas.playerX);
      out.writeShort(GameCanvas.playerY);
      out.writeShort(GameCanvas.checkpointX);
      out.writeShort(GameCanvas.checkpointY);
      out.writeShort(GameCanvas.fallStartY);
      out.write(GameCanvas.playerMode);
      out.writeShort(GameCanvas.velocityX);
      out.writeShort(GameCanvas.velocityY);
      out.write(GameCanvas.animation);
      out.writeByte(GameCanvas.animationTimer);
      out.writeByte(GameCanvas.cooldown);
      out.writeByte(GameCanvas.comboTimer);
      out.writeByte(GameCanvas.downHeldFrames);
      out.writeByte(GameCanvas.ridingPlatform);
      out.write(GameCanvas.enemyTypes);
      writeShortArray(out, GameCanvas.enemyX);
      writeShortArray(out, GameCanvas.enemyY);
      out.write(GameCanvas.enemyTimer);
      out.write(GameCanvas.enemyState);
      out.write(GameCanvas.enemyCooldown);
      out.write(GameCanvas.enemyAlertTimer);
      writeBooleanArray(out, GameCanvas.facingLeft);
      out.write(GameCanvas.enemyHealth);
      saveRecord("ss_save", byteOut);
    } catch (Exception __e) {
    }
  }

  private static void loadHighScores() {
    try {
      DataInputStream stream = openRecord("ss_hof");
      stream.read(hofNameLengths);
      for (int index = 0; index < hofSize; index++) {
        stream.read(hofText[index]);
        hofScores[index] = stream.readInt();
      }
    } catch (Exception __e) {
      for (int index = 0; index < hofSize; index++) {
        int length = stringLength(33);
        hofNameLengths[index] = (byte) length;
        System.arraycopy(textData, textOffsets[33], hofText[index], 0, length);
        hofScores[index] = 0;
      }
    }
  }

  private static void drawHighScores() {
    drawMenuLayout(offscreenGraphics, 3, 8, 19, 41, 0xd0, true);
    if (hofHighlight >= 0) {
      offscreenGraphics.setColor(0x822723);
      offscreenGraphics.setClip(0, 0, 0xd0, 0xd0);
      offscreenGraphics.drawRoundRect(27, hofTop + hofHighlight * 10, 154, 10, 2, 2);
    }
    int y = hofTop + 1;
    for (int index = 0; index < hofSize; index++) {
      drawTextRange(offscreenGraphics, 0, hofText[index], 0, hofNameLengths[index],
                    0x1b, y, 0);
      drawNumber(offscreenGraphics, 0, hofScores[index], 0xb5, y, 2);
      y += 10;
    }
    hofHighlight = -1;
  }

  private static void loadMusic() {
    for (int index = 0; index < 13; index++) {
      try {
        DataInputStream stream = openResource("/" + index + ".mid");
        musicPlayers[index] = Manager.createPlayer(stream, "audio/midi");
        musicPlayers[index].realize();
      } catch (Exception __e) {
      }
    }
  }

  private static void toggleSound() {
    musicOn = !musicOn;
    stopMusic();
  }

  private static final void playMusic(int index) {
    Player player;
    if ((player = musicPlayers[index]) == null) {
      return;
    }
    // keep the requested player if it is already started
    int keep = player.getState() != 400 ? index : -1;
    for (index = 0; index < 13; index++) {
      if (index == keep) {
        continue;
      }
      try {
        musicPlayers[index].deallocate();
      } catch (Exception e) {
      }
    }
    Thread.yield();
    try {
      player.start();
    } catch (Exception e) {
    }
  }

  private static synchronized void requestMusic(int songId) {
    if (musicOn && songId >= 0) {
      pendingMusic = songId;
    }
  }

  private static void stopMusic() {
    pendingMusic = -1;
    for (int index = 0; index < 13; index++) {
      try {
        musicPlayers[index].deallocate();
      } catch (Exception e) {
      }
    }
  }

  private static void musicLoop() {
    while (true) {
      int songId;
      synchronized (GameCanvas.class) {
        songId = pendingMusic;
        pendingMusic = -1;
      }
      if (songId >= 0) {
        playMusic(songId);
      }
      Thread.yield();
    }
  }
}
