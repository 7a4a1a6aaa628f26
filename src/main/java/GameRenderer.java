/*
 * Runs a menu system driven by a packed binary file and draws it onto the screen, with all state
 * held in static fields shared by every method. init must run first: it builds the text buffers,
 * fonts and tables and resolves the display language. loadSection is then called once per section
 * number to load a menu step by step. Section 0 sets currentTeam, which the later sections rely
 * on, and section 2 loads packedData, which section 5 reads. Each frame handleKey remaps keys and
 * feeds the script, and render redraws while dirtyFlag is above zero; unload releases the loaded
 * arrays and sprites.
 */
import java.util.Random;
import javax.microedition.midlet.MIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameRenderer
{
    /**
     * Off-screen 240x320 image created by loadSection section 6; when currentTeam is 1, render
     * draws into it and copies it to the real screen at the end.
     */
    private static Image backImage;
    
    private static Graphics screenGraphics;
    private static Random random;
    /**
     * Language index chosen in loadHeader and used for string lookups such as the one in
     * createLoadingImage; it stays -1 until resolved.
     */
    public static int selectedIndex = -1;
	/**
	 * When it is 0 or more and currentTeam is 1, changeScene copies it once into selectedIndex and
	 * gameState[2], then sets it back to -1.
	 */
	public static int lastMenuIndex = -1;
    public static int loadMode = 0;
    /**
     * Number of frames still to redraw; render uses up one per call. It is set to 10 after a scene
     * change, to 4 on a forced redraw and to 1 on any key press.
     */
    public static int dirtyFlag;
    public static int currentTeam;
    private static StringBuffer textBuffer;
    private static StringBuffer labelBuffer;
    /**
     * Bytes of the current menu file, loaded in section 2 and read in little-endian order through
     * the two cursors below.
     */
    private static byte[] packedData;
    /**
     * Cursor for readDataByte, readDataShort, readDataInt and readString; render moves it back to
     * entryOffset before reading an entry.
     */
    private static int dataPos;
    /**
     * Second cursor, separate from dataPos, used only by readByte, readShort and readInt.
     */
    private static int readPos;
    private static int headerOffset;

    /**
     * Start of the record bytes in packedData; loadBuffer copies from here up to chunkEnd.
     */
    private static int chunkStart;
    private static int chunkEnd;
    /**
     * render reads and draws the entry only while this is zero or more.
     */
    private static int entryOffset;

    /**
     * Layout records: each starts with a type byte, then a byte that must be nonzero for the node
     * to be drawn, then type-specific fields.
     */
    private static byte[] byteBuffer;
	/**
	 * Stack of up to 8 saved boxes for overlays; sectionCount is its depth.
	 */
	private static short[][] keyStates = new short[8][4];
    private static int sectionCount;
    /**
     * Left and right soft-key label ids passed to readCellValue; renderSoftKeys treats the value
     * 28 as a label it may skip.
     */
    private static int[] pairBuffer = new int[2];
    public static Graphics activeGraphics;
    private static Sprite[] buttons;
    private static Image overlayImage;
    private static byte[] digitBuffer;
    public static TextBuffer canvasState;
    public static Screen callback; 

    /**
     * Filled by Packer.wrapText; entry 0 is read as the wrapped line count, and the whole table is
     * handed to Packer.drawLines.
     */
    private static short[] itemIds;

    /**
     * Line count of the text last wrapped by layoutText.
     */
    public static int lineCount;
    /**
     * First line of wrapped text to show; read by layoutText and drawScrolled.
     */
    public static int scrollOffset;
    /**
     * Number of whole lines that fit in the text box, set by layoutText.
     */
    public static int visibleLines;
	/**
	 * 256 ints that survive scene changes and are saved by saveMenu, 4 bytes each.
	 */
	public static int[] gameState;
    /**
     * Maps a cell position (0..19) to the player index that squadState entries are keyed by;
     * swapSlots and commitSwap exchange entries so the data follows the player.
     */
    public static int[] lineupOrder;
    /**
     * layoutText sets entries 253 and 254 to 1 when wrapped lines are hidden above or below the
     * visible window.
     */
    public static int[] flags;
	/**
	 * Per-counter flags: the low 6 bits are the limit, 0x80 makes it wrap, 0x40 links it to a
	 * gameState slot.
	 */
	private static byte[] counterFlags;
	/**
	 * Selected item, kept in 0..itemCount-1 and wrapping at both ends.
	 */
	private static int currentIndex;
    private static int itemCount;
	/**
	 * True only while the node that matches currentIndex is being drawn, so that its alternate
	 * colour is used.
	 */
	private static boolean dirty;
	
	/**
	 * Start of the selected item's script entry, -1 right after a scene change; runScript skips
	 * scripts unless it is positive.
	 */
	private static int returnPos;
	/**
	 * Scene saved by actions 0 and 1 so that actions 2 and 3 can return to it.
	 */
	private static int lastKey;
    public static int captainFlag;
    /**
     * The menu's two scroll slots, five ints each (horizontal 0..4, vertical 5..9): the step, the
     * scroll position, the last step, the visible size and the step table's offset. render draws
     * overlayImage when slot 7 is above zero or visibleLines is nonzero.
     */
    private static int[] scrollSlots = new int[10];
	/**
	 * Scratch box: entries 0..3 are x, y, w, h; 4..7 receive a copy.
	 */
	public static short[] keyMap = new short[8];
    private static boolean alphaEnabled;
    private static Image backgroundImage;
    private static int imageHeight;
    private static int[] indexTable;
    private static Font[] fonts;
    public static int pendingScene;
    /**
     * Set by loadSection; 1 and 2 are the two rotated modes that handleKey, renderSoftKeys and
     * fillRectRotated handle specially.
     */
    public static int inputMode;
    /**
     * Both cache markers are set back to -1 in section 0, so nothing cached carries over into a
     * new menu.
     */
    public static int cachedStrip = -1;
    private static int cachedFrame = -1;
    public static TextBuffer textLine = new TextBuffer(200, 0);

    /**
     * resolveCell reads row (ptr & 0x7fff) of this table for indirect text; row 0 also supplies
     * format arguments.
     */
    public static TextBuffer[][] cellGrid;
    /**
     * Scratch text for type 12 numbers under 1000, needing room for a sign and three digits.
     */
    private static TextBuffer numberText;
    private static TextBuffer[] rowTexts = new TextBuffer[2];
    public static TextBuffer timeText;
    public static TextBuffer[] nameTexts = new TextBuffer[2];
    public static TextBuffer[] scoreTexts = new TextBuffer[2];
    private static TextBuffer currentSprite;
    /** My Team's squad, each player's marks and stats, saved and loaded under id 31. */
    public static int[] squadState;
    /**
     * handleKey runs the script only while this is zero.
     */
    private static int inputLocked;
    public static boolean changed = false;
    /**
     * The 13 values last handed to storeSnapshot.
     */
    public static int[] keyHistory = new int[13];
    public static boolean highlightFlag = false;
    public static int[] colorTable2;
    public static TextBuffer currentCell = new TextBuffer();
    private static byte[] dataBytes;
    private static byte[][] rowData;
    private static int[][] tableData;
    public static int[] colorValues;
    private static byte[][] columnData;
    /**
     * layoutElement reads row itemId - 1 for items 2 to 11, using column 1 for x and column 0 for
     * y. Formation.load refills it in processEvent.
     */
    private static int[][] offsetTable;
    public static boolean visible;
    private static byte selectedSlot = -1;
    private static int[] scoreParts = {0, 0, 0};
    public static boolean paused = false;
    private static Sprite[] iconSprites;
    private static Sprite[] flagSprites;
    public static int menuX;
    public static int menuY;
    private static boolean scrolling = false;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int offsetX;
    public static int offsetY;
    public static int step;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int lineSpacing;
    public static int textColor;
    /**
     * Two banks of 20 triples, each a 17-char slot followed by two 1-char slots, built in init.
     */
    public static char[][][] textTable;
    public static int page = 0;
    public static int pageCount = 1;
    private static int[][] formationTable;
    public static byte[][] paletteData;
    /**
     * Indexed by gameState[3] when changeScene starts the clock, so gameState[3] must stay between
     * 0 and 2.
     */
    private static byte[] stepSizes = {2, 3, 5};
    public static int[] bestTimes;
    public static int[] barWidths;
    private static int drawCount;
    private static boolean blink = false;
    private static int blinkTimer;
    /**
     * Per group, 20 teams times 6 shorts each, the layout loadTeamStats and saveTeamStats
     * serialise.
     */
    public static short[][] levelData;
    private static int frameCounter;
    public static int markerX;
    public static int markerY;
    public static int[] resultValues;
    public static String message;
    
    
    static {
        final String[] server = {"spr", "monyhn", "tetris"};
    }
    
    /**
     * Sets up Text and resolves the language. gameState is allocated first so that loadMenu(1) has
     * an array to work with.
     */
    private static void loadHeader() {
        try {
            Packer.init(Device.midlet);
            byte[] data = ResourceLoader.loadBytes("/hdr");
            Packer.load(data);
            gameState = new int[256];
            currentTeam = 2;
            // When loadMenu(1) returns 0, the value then held in gameState[2] is the language
            // candidate; otherwise -1 is passed and Text decides alone.
            int index = (loadMenu(1) == 0) ? gameState[2] : -1;
            // currentTeam is set to 2 again so that any change made by loadMenu does not carry
            // over.
            currentTeam = 2;
            // a negative result marks a language that still has to be confirmed
            if ((index = Packer.resolveLanguage(index)) < 0) {
                // The negative code is decoded with -1 - index, so -1 maps to 0 and -3 maps to 2;
                // Device.selected is raised only in this case.
                index = -1 - index;
                selectedIndex = index;
                Device.selected = 1;
            }
            else {
                selectedIndex = index;
            }
            // Both indexes start out equal once the language is known.
            lastMenuIndex = index;
            Packer.apply(Packer.lookup(index));
            // The chunk is loaded only after setLanguage has run.
            Packer.loadChunk(2);
        }
        catch (Exception e) {
            if (DebugLog.enabled) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Builds, once, a small image showing string 5 of the selected language on a solid fill, sized
     * to the text plus a 1-pixel border on each side. Any exception, such as a failed allocation,
     * repeats the whole attempt.
     */
    public static void createLoadingImage() {
        boolean retry;
        // retried until the image could be created
        do {
            retry = false;
            try {
                // Nothing is rebuilt while an image exists; clearLoadingImage sets it to null so
                // the next call makes a new one.
                if (backgroundImage == null) {
                    Packer.getString(selectedIndex, 5, currentCell);
                    // For example, a font height of 14 and a text width of 60 give a 62x16 image,
                    // or 16x62 in orientations 1 and 2.
                    imageHeight = measureItem(1);
                    final int imageWidth = renderStep(1, currentCell, 0, currentCell.length);
                    // In orientations 1 and 2 width and height are swapped, and the text position
                    // depends on which of the two is active.
                    if (Platform.orientation == 1 || Platform.orientation == 2) {
                        backgroundImage = Image.createImage(imageHeight + 2, imageWidth + 2);
                        final Graphics g = backgroundImage.getGraphics();
                        g.setClip(0, 0, imageHeight + 2, imageWidth + 2);
                        g.setColor(3422012);
                        g.fillRect(0, 0, imageHeight + 2, imageWidth + 2);
                        if (Platform.orientation == 1) {
                            drawFrame(g, 1, 240 - (imageHeight + 1), 1, currentCell, 0, currentCell.length, 2, 0);
                        }
                        else {
                            drawFrame(g, 320 - (imageWidth + 1), 1, 1, currentCell, 0, currentCell.length, 2, 0);
                        }
                    }
                    else {
                        backgroundImage = Image.createImage(imageWidth + 2, imageHeight + 2);
                        final Graphics g = backgroundImage.getGraphics();
                        g.setClip(0, 0, imageWidth + 2, imageHeight + 2);
                        g.setColor(3422012);
                        g.fillRect(0, 0, imageWidth + 2, imageHeight + 2);
                        drawFrame(g, 1, 1, 1, currentCell, 0, currentCell.length, 2, 4);
                    }
                }
            }
            catch (Exception e) {
                retry = true;
                if (DebugLog.enabled) {
                    System.out.println("XMLMenuSystem.createLoadingImage() error: " + e);
                }
            }
        } while (retry);
    }
    
    /**
     * Common work of every loading screen and the logos: the loading label, built once a menu and
     * its fonts are loaded; before the first menu there is nothing to write it with.
     */
    public static void loadCommon() {
        if (packedData != null) {
            createLoadingImage();
        }
    }

    public static void clearLoadingImage() {
        backgroundImage = null;
    }
    
    /**
     * Loads one extra text chunk for the given team id: chunk 3 for 1 and chunk 4 for 3; any other
     * id loads nothing.
     */
    private static void advanceSection(final int v) {
        if (v == 1) {
            Packer.loadChunk(3);
        }
        if (v == 3) {
            Packer.loadChunk(4);
        }
    }
    
    /**
     * Must run before any loadSection call, since it creates the buffers, fonts and state arrays
     * that the loading and drawing code use.
     */
    public static void init() {
        random = new Random();
        textBuffer = new StringBuffer(32);
        labelBuffer = new StringBuffer(32);
        pendingScene = -1;
        selectedIndex = -1;
        lastMenuIndex = -1;
        // Image names map to "/" + lower-case name + ".png", and a failed load returns null
        // instead of throwing; pending URLs are handed to Device.pendingUrl.
        callback = new Screen(240, 320) {
            public final Image loadImage(final String name) {
                try {
                    return ResourceLoader.loadImage("/" + name.toLowerCase() + ".png");
                }
                catch (Exception e) {
                    return null;
                }
            }
            
            @Override
			public final void setPendingUrl(final String url) {
                Device.pendingUrl = url;
            }
        };
        // Five rows of 120 shorts, seen as 20 groups of 6 values, all set to zero.
        levelData = new short[5][120];
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 20; ++j) {
                for (int k = 0; k < 6; ++k) {
                    levelData[i][j * 6 + k] = 0;
                }
            }
        }
        // Team stats are loaded before loadHeader resolves the language.
        loadTeamStats();
        loadHeader();
        // Label and sprite buffers are filled to their full capacity: three zeros, 20 spaces and
        // six spaces per row.
        numberText = new TextBuffer(3, 1);
        numberText.append("000");
        currentSprite = new TextBuffer(20, 0);
        currentSprite.append("                    ");
        for (int i = 0; i < 2; ++i) {
            rowTexts[i] = new TextBuffer(6, 0);
            for (int j = 0; j < 6; ++j) {
                rowTexts[i].append(" ");
            }
        }
        // Starts as six characters, " 00:00", matching the buffer's capacity.
        timeText = new TextBuffer(6, 1);
        timeText.append(" 00:00");
        textTable = new char[2][60][];
        for (int i = 0; i < 20; ++i) {
            textTable[0][i * 3 + 0] = new char[17];
            textTable[0][i * 3 + 1] = new char[1];
            textTable[0][i * 3 + 2] = new char[1];
            textTable[1][i * 3 + 0] = new char[17];
            textTable[1][i * 3 + 1] = new char[1];
            textTable[1][i * 3 + 2] = new char[1];
        }
        // Entry 0 is a proportional, bold, medium font; entries 1 and 2 are proportional, plain
        // and small.
        fonts = new Font[3];
        fonts[0] = Font.getFont(64, 1, 0);
        fonts[1] = Font.getFont(64, 0, 8);
        fonts[2] = Font.getFont(64, 0, 8);
        new TextBuffer();
        // A fresh gameState replaces the one loadHeader made and is zeroed before loadMenu(1) runs
        // again.
        gameState = new int[256];
        squadState = new int[256];
        bestTimes = new int[256];
        barWidths = new int[256];
        // Every slot of both tables starts at 5000.
        for (int i = 0; i < 256; ++i) {
            bestTimes[i] = 5000;
            barWidths[i] = 5000;
        }
        for (int i = 0; i < 256; ++i) {
            gameState[i] = 0;
        }
        loadMenu(1);
        colorTable2 = GameData.colorTable;
        formationTable = GameData.formations;
        paletteData = GameData.palettes;
        colorValues = new int[4];
        lineupOrder = new int[20];
        // Two columns of 21 empty text cells.
        cellGrid = new TextBuffer[2][21];
        for (int i = 0; i < 21; ++i) {
            cellGrid[0][i] = new TextBuffer();
            cellGrid[1][i] = new TextBuffer();
        }
    }
    
    /**
     * Loads one stage of a menu per call, picked by section, and sets inputMode each time. Callers
     * step through sections 0 to 6 in order: 0 stores menuId in currentTeam, 2 needs that value,
     * and 5 needs the packedData that 2 loads. Any exception sets Device.skipRequested to 1.
     */
    public static void loadSection(final int menuId, final int section, final int sceneArg, final int mode) {
        if (DebugLog.enabled) {
            DebugLog.log("Load XMLMenuSystem: " + section);
        }
        try {
            inputMode = mode;
            switch (section) {
                case 0: {
                    cachedStrip = -1;
                    cachedFrame = -1;
                    currentTeam = menuId;
                    break;
                }
                case 1: {
                    advanceSection(currentTeam);
                    break;
                }
                case 2: {
                    // Per-menu arrays are allocated fresh on every load, and alpha drawing starts
                    // off.
                    digitBuffer = new byte[128];
                    itemIds = new short[150];
                    flags = new int[256];
                    counterFlags = new byte[256];
                    alphaEnabled = false;
                    textBuffer.setLength(0);
                    // The two zeros in "/menu00.bin" are replaced by the decimal digits of
                    // currentTeam, so team 3 gives "/menu03.bin"; only values from 0 to 99 produce
                    // two digits.
                    textBuffer.insert(0, "/menu00.bin");
                    textBuffer.setCharAt(5, (char)(48 + currentTeam / 10));
                    textBuffer.setCharAt(6, (char)(48 + currentTeam % 10));
                    packedData = ResourceLoader.loadBytes(textBuffer.toString());
                    // Start of the button table, taken from the little-endian word at bytes 12 and
                    // 13; bytes 0x34 and 0x01 give 308.
                    dataPos = (packedData[12] & 0xFF) | (packedData[13] & 0xFF) << 8;
                    // The first byte is the button count. Each button then has three
                    // zero-terminated strings: an image name, an optional sheet name, and a third
                    // string that is read and not kept.
                    final int len = readDataByte();
                    buttons = new Sprite[len];
                    for (int i = 0; i < len; ++i) {
                        readString(textBuffer);
                        readString(labelBuffer);
                        // An empty image name leaves that button slot null.
                        if (textBuffer.length() > 0) {
                            if (labelBuffer.length() > 0) {
                                final byte[] sheet;
                                // The sheet's bytes 4 and 5 hold the frame width, and frames
                                // follow an 8-byte header. A 1208-byte sheet with width 100 gives
                                // (1208 - 8) / 100 = 12 frames, and loadSheet receives width / 3.
                                final int frameWidth = ((sheet = ResourceLoader.loadBytes(labelBuffer.toString()))[4] & 0xFF) | (sheet[5] & 0xFF) << 8;
                                final int frameCount = (sheet.length - 8) / frameWidth;
                                buttons[i] = Sprite.loadSheet(textBuffer.toString(), sheet, 8, frameWidth / 3, frameCount, true);
                            }
                            else {
                                buttons[i] = Sprite.load(textBuffer.toString());
                            }
                        }
                        readString(textBuffer);
                    }
                    break;
                }
                case 3: {
                    // Sections 3 and 4 do work only for menu 1.
                    if (menuId == 1) {
                        loadMoreGames();
                        break;
                    }
                    break;
                }
                case 4: {
                    if (menuId == 1) {
                        dataBytes = ResourceLoader.loadBytes("/tdata.bin");
                    }
                    break;
                }
                case 5: {
                    // byteBuffer gets as many bytes as the word at offset 8 minus the word at
                    // offset 6.
                    final int size = ((packedData[8] & 0xFF) | (packedData[9] & 0xFF) << 8) - ((packedData[6] & 0xFF) | (packedData[7] & 0xFF) << 8);
                    byteBuffer = new byte[size];
                    int scene;
                    // The scene from setupMenu is used when it is positive; otherwise byte 16 of
                    // the file gives a default. A waiting pendingScene, left by a match played
                    // to its end, overrides both and is cleared once used; that scene records
                    // the result when the favourite team played (leaving the match cleared
                    // highlightFlag).
                    if ((scene = setupMenu(currentTeam, sceneArg)) <= 0) {
                        scene = (packedData[16] & 0xFF);
                    }
                    if (pendingScene > 0) {
                        scene = pendingScene;
                        pendingScene = -1;
                        highlightFlag = favoriteTeamPlaying;
                    }
                    changeScene(scene);
                    // Ten frames of redraw follow the scene change.
                    dirtyFlag = 10;
                    break;
                }
                case 6: {
                    // Section 6 creates the back buffer that render uses when currentTeam is 1.
                    backImage = Image.createImage(240, 320);
                    screenGraphics = backImage.getGraphics();
                    break;
                }
            }
        }
        catch (Exception ex) {
            if (DebugLog.enabled) {
                DebugLog.log("ERROR LOADING XMLMenuSystem - section: " + section + "   : " + ex);
            }
            Device.skipRequested = 1;
        }
    }
    
    /**
     * Restores state only when a menu file is loaded, then releases every button sprite and drops
     * all per-menu arrays, including the back buffer. An exception sets Device.skipRequested to 1.
     */
    public static void unload() {
        try {
            Device.waitingInput = false;
            if (packedData != null) {
                applyOptions(currentTeam);
            }
            if (buttons != null) {
                for (int i = 0; i < buttons.length; ++i) {
                    if (buttons[i] != null) {
                        buttons[i].release();
                        buttons[i] = null;
                    }
                }
            }
            buttons = null;
            packedData = null;
            byteBuffer = null;
            digitBuffer = null;
            itemIds = null;
            flags = null;
            counterFlags = null;
            indexTable = null;
            screenGraphics = null;
            backImage = null;
        }
        catch (Exception ex) {
            if (DebugLog.enabled) {
                DebugLog.log("ERROR UNLOADING XMLMenuSystem: " + ex);
            }
            Device.skipRequested = 1;
        }
    }
    
    /**
     * Turns raw key bits into script input. Bit 0x100 is first mapped per team and screen: it may
     * jump to another scene or add 0x20 or 0x40. Bit 0x10 also adds 0x40, and directions are
     * rotated for inputMode 1 or 2.
     */
    public static void handleKey(int keys, final boolean forceRedraw) {
        if (forceRedraw) {
            dirtyFlag = 4;
        }
        // The shared generator advances once per call, with the result discarded, so its later
        // values depend on how many times this ran.
        random.nextInt();
        if ((keys & 0x100) != 0x0) {
            if (currentTeam == 1) {
                if (captainFlag == 2 || captainFlag == 3 || captainFlag == 4) {
                    changeScene(31);
                }
                else {
                    keys |= 0x20;
                }
            }
            else if (currentTeam == 3) {
                if (Device.screen == 6) {
                    keys |= 0x40;
                }
                else if (Device.screen == 7) {
                    if (captainFlag == 0 || captainFlag == 3) {
                        changeScene(3, 0);
                    }
                    else {
                        keys |= 0x20;
                    }
                }
            }
        }
        if ((keys & 0x10) != 0x0) {
            keys |= 0x40;
        }
        // remap the direction keys when the screen is rotated
        if (inputMode == 1 || inputMode == 2) {
            // Mode 1 maps 0x1 to 0x8, 0x2 to 0x4, 0x4 to 0x1 and 0x8 to 0x2; mode 2 maps 0x1 to
            // 0x4, 0x2 to 0x8, 0x4 to 0x2 and 0x8 to 0x1. Only the first direction bit found is
            // moved, so in mode 1 keys 0x5 become 0xC.
            if (inputMode == 1) {
                if ((keys & 0x1) != 0x0) {
                    keys = ((keys & 0xFFFFFFFE) | 0x8);
                }
                else if ((keys & 0x2) != 0x0) {
                    keys = ((keys & 0xFFFFFFFD) | 0x4);
                }
                else if ((keys & 0x4) != 0x0) {
                    keys = ((keys & 0xFFFFFFFB) | 0x1);
                }
                else if ((keys & 0x8) != 0x0) {
                    keys = ((keys & 0xFFFFFFF7) | 0x2);
                }
            }
            else if ((keys & 0x1) != 0x0) {
                keys = ((keys & 0xFFFFFFFE) | 0x4);
            }
            else if ((keys & 0x2) != 0x0) {
                keys = ((keys & 0xFFFFFFFD) | 0x8);
            }
            else if ((keys & 0x4) != 0x0) {
                keys = ((keys & 0xFFFFFFFB) | 0x2);
            }
            else if ((keys & 0x8) != 0x0) {
                keys = ((keys & 0xFFFFFFF7) | 0x1);
            }
        }
        if (inputLocked == 0) {
            runScript(keys);
        }
        // Any nonzero input, counted after remapping, asks for one redraw; team 1 with captainFlag
        // 1 also refills the team sheet.
        if (keys != 0) {
            dirtyFlag = 1;
            if (currentTeam == 1 && captainFlag == 1) {
                fillTeamSheet();
            }
        }
    }
    
    /**
     * Redraws the menu entry at entryOffset while dirtyFlag is above zero, then the soft keys.
     * Team 1 draws into backImage and copies it to g at the end with a top-left anchor; other
     * teams draw straight to g.
     */
    public static void render(final Graphics g) {
        drawCount = 0;
        if (currentTeam == 1) {
            GameRenderer.activeGraphics = screenGraphics;
        }
        else {
            GameRenderer.activeGraphics = g;
        }
        Packer.setGraphics(GameRenderer.activeGraphics);
        if (dirtyFlag > 0) {
            --dirtyFlag;
            if (entryOffset >= 0) {
                // An entry holds a font id and a text color, two skipped bytes, a node index and a
                // layout byte, one more skipped byte, a length-prefixed block, two skipped bytes,
                // and two further length-prefixed blocks. When done, dataPos points just past the
                // entry.
                dataPos = entryOffset;
                final int fontId = readDataByte();
                final int textColor = readDataByte();
                readDataByte();
                readDataByte();
                final int nodeIndex = readDataByte();
                final int layout = readDataByte();
                readDataByte();
                final int attrLength = readDataByte();
                dataPos += attrLength;
                dataPos += 2;
                final int childLength = readDataByte();
                dataPos += childLength;
                final int extraLength = readDataByte();
                dataPos += extraLength;
                loadBuffer();
                // Team 3 with captainFlag 0 stops here unless on screen 7, which also skips the
                // finished-state soft keys below.
                if (currentTeam == 3 && captainFlag == 0 && Device.screen != 7) {
                    return;
                }
                drawNode(0, 0, 0, 0);
                if (currentTeam != 3) {
                    renderSoftKeys(fontId, textColor, nodeIndex, layout);
                }
                else if (captainFlag == 5) {
                    // Cells 2 and 3 of buttons[5] meet at the screen's centre along the bottom
                    // edge, with cell 0 left of cell 2 and cell 1 right of cell 3, each 1 pixel
                    // apart. Each cell is shown only when its flag (251, 253, 254 or 252) is 1,
                    // and cells 0 and 1 are also shown when captainFlag is 22.
                    final int w0 = buttons[5].getCellWidth(0);
                    final int w2 = buttons[5].getCellWidth(2);
                    final int w3 = buttons[5].getCellWidth(3);
                    final int cellHeight = buttons[5].getCellHeight(0) + 2;
                    GameRenderer.activeGraphics.setClip(0, 0, 240, 320);
                    if (flags[251] == 1 || captainFlag == 22) {
                        buttons[5].drawCell(GameRenderer.activeGraphics, (Platform.screenWidth >> 1) - w0 - w2 - 1, Platform.screenHeight - cellHeight, 0, 0, 0, 0);
                    }
                    if (flags[253] == 1) {
                        buttons[5].drawCell(GameRenderer.activeGraphics, (Platform.screenWidth >> 1) - w2, Platform.screenHeight - cellHeight, 2, 0, 0, 0);
                    }
                    if (flags[254] == 1) {
                        buttons[5].drawCell(GameRenderer.activeGraphics, Platform.screenWidth >> 1, Platform.screenHeight - cellHeight, 3, 0, 0, 0);
                    }
                    if (flags[252] == 1 || captainFlag == 22) {
                        buttons[5].drawCell(GameRenderer.activeGraphics, (Platform.screenWidth >> 1) + w3 + 1, Platform.screenHeight - cellHeight, 1, 0, 0, 0);
                    }
                }
                if (overlayImage != null && (scrollSlots[7] > 0 || visibleLines != 0)) {
                    GameRenderer.activeGraphics.setClip(0, 0, 240, 320);
                    // Anchor 33 is horizontal centre plus bottom, so the overlay sits centred on
                    // the bottom edge of the 240x320 area.
                    GameRenderer.activeGraphics.drawImage(overlayImage, 120, 320, 33);
                }
            }
        }
        if (currentTeam == 3 && Device.isFinished()) {
            // Node index 255 draws only black bars, with no background node.
            renderSoftKeys(0, 0, 255, 2);
        }
        if (currentTeam == 1) {
            g.drawImage(backImage, 0, 0, 20);
        }
    }
    
    /**
     * Draws the soft-key bar and its two labels on any screen except 3 and 5. Drawing is skipped
     * only when both labels are 28 and the game is finished or on screen 6, unless screen 6 is in
     * gameState 1 with a substate bit in 0x1001 set.
     */
    public static void renderSoftKeys(final int fontId, final int textColor, int nodeIndex, final int layout) {
        if (Device.screen != 3 && Device.screen != 5) {
            if (pairBuffer[0] != 28 || pairBuffer[1] != 28 || (!Device.isFinished() && Device.screen != 6) || (Device.screen == 6 && GameLogic.gameState == 1 && (GameLogic.substate & 0x1001) != 0x0)) {
                GameRenderer.activeGraphics.setClip(0, 0, 240, 320);
                if (nodeIndex != 255) {
                    loadBuffer();
                    // byteBuffer holds 2-byte little-endian node offsets, so nodeIndex 3 reads
                    // bytes 6 and 7. The node is drawn full width, with its measured height,
                    // against the bottom edge.
                    final int node = (byteBuffer[(nodeIndex << 1) + 0] & 0xFF) | (byteBuffer[(nodeIndex << 1) + 1] & 0xFF) << 8;
                    final int height = measureHeight(node);
                    drawNode(node, true, 0, 320 - height, 240, height, 0);
                    // Team 1 adds the buttons[12] cells in the same centred order as render, drawn
                    // at the bar's vertical middle, 320 - height / 2.
                    if (currentTeam == 1) {
                        final int w0 = buttons[12].getCellWidth(0);
                        final int w2 = buttons[12].getCellWidth(2);
                        final int w3 = buttons[12].getCellWidth(3);
                        if (flags[251] == 1 || captainFlag == 22) {
                            buttons[12].drawCell(GameRenderer.activeGraphics, 120 - w0 - w2 - 1, 320 - (height >> 1), 0, 0, 2, 0);
                        }
                        if (flags[253] == 1) {
                            buttons[12].drawCell(GameRenderer.activeGraphics, 120 - w2, 320 - (height >> 1), 2, 0, 2, 0);
                        }
                        if (flags[254] == 1) {
                            buttons[12].drawCell(GameRenderer.activeGraphics, 120, 320 - (height >> 1), 3, 0, 2, 0);
                        }
                        if (flags[252] == 1 || captainFlag == 22) {
                            buttons[12].drawCell(GameRenderer.activeGraphics, 120 + w3 + 1, 320 - (height >> 1), 1, 0, 2, 0);
                        }
                    }
                }
                else {
                    // With no node, black fills are used instead: in orientations 1 and 2, a
                    // 16x112 side strip for each label that is not 28; otherwise a strip from y
                    // 304 down.
                    GameRenderer.activeGraphics.setColor(0);
                    if (Platform.orientation == 1 || Platform.orientation == 2) {
                        if (pairBuffer[0] != 28) {
                            GameRenderer.activeGraphics.fillRect(0, 208, 16, 112);
                        }
                        if (pairBuffer[1] != 28) {
                            GameRenderer.activeGraphics.fillRect(224, 208, 16, 112);
                        }
                    }
                    else {
                        GameRenderer.activeGraphics.fillRect(0, 304, 240, 320);
                    }
                }
                // nodeIndex is reused to hold the value readCellValue returns for the label, which
                // is passed as the count after start 0.
                nodeIndex = readCellValue(currentCell, pairBuffer[0], 0);
                // On screens 5, 6 and 7 in a rotated input mode, labels go to fixed positions that
                // depend on the orientation.
                if ((Device.screen == 6 || Device.screen == 7 || Device.screen == 5) && (inputMode == 1 || inputMode == 2)) {
                    if (Platform.orientation == 1) {
                        drawClipped(264, 240, fontId, currentCell, 0, nodeIndex, textColor, 33);
                    }
                    else {
                        drawClipped(56, 0, fontId, currentCell, 0, nodeIndex, textColor, 17);
                    }
                }
                else {
                    // The low 4 bits of layout give the side margin and the upper bits the
                    // distance from the bottom. Layout 0x52 puts the left label bottom-left at (2,
                    // 315) and, further down, the right label bottom-right at (238, 315).
                    drawClipped(layout & 0xF, 320 - (layout >> 4), fontId, currentCell, 0, nodeIndex, textColor, 36);
                }
                nodeIndex = readCellValue(currentCell, pairBuffer[1], 0);
                if ((Device.screen == 6 || Device.screen == 7 || Device.screen == 5) && (inputMode == 1 || inputMode == 2)) {
                    if (Platform.orientation == 1) {
                        drawClipped(264, 0, fontId, currentCell, 0, nodeIndex, textColor, 17);
                    }
                    else {
                        drawClipped(56, 224, fontId, currentCell, 0, nodeIndex, textColor, 17);
                    }
                }
                else {
                    drawClipped(240 - (layout & 0xF), 320 - (layout >> 4), fontId, currentCell, 0, nodeIndex, textColor, 40);
                }
            }
        }
        else if (Device.isFinished()) {
            return;
        }
    }
    
    /**
     * Reads bytes from dataPos up to a zero byte, which is consumed but not stored, and turns each
     * byte into the char with code 0 to 255. A leading zero gives an empty string; inserting at
     * pos++ appends in order.
     */
    private static String readString(final StringBuffer sb) {
        sb.setLength(0);
        char c = '\0';
        int pos = 0;
        while ((c = (char)readDataByte()) != '\0') {
            sb.insert(pos++, c);
        }
        return sb.toString();
    }
    
    /**
     * Reads one unsigned byte (0 to 255) at readPos and advances readPos by one.
     */
    private static int readByte() {
        final byte b = packedData[readPos];
        ++readPos;
        return b & 0xFF;
    }
    
    /**
     * Little-endian 16-bit value at readPos: bytes 0x34 and 0x12 give 0x1234; readPos advances by
     * 2.
     */
    private static int readShort() {
        final byte b = packedData[readPos + 0];
        final byte b2 = packedData[readPos + 1];
        readPos += 2;
        return (b & 0xFF) | (b2 & 0xFF) << 8;
    }
    
    /**
     * Little-endian 32-bit value at readPos; a top byte of 0x80 or more gives a negative int.
     */
    private static int readInt() {
        final byte b = packedData[readPos + 0];
        final byte b2 = packedData[readPos + 1];
        final byte b3 = packedData[readPos + 2];
        final byte b4 = packedData[readPos + 3];
        readPos += 4;
        return (b & 0xFF) | (b2 & 0xFF) << 8 | (b3 & 0xFF) << 16 | (b4 & 0xFF) << 24;
    }
    
    /**
     * Same as readByte but on dataPos; reading past the end of packedData throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int readDataByte() {
        final byte b = packedData[dataPos];
        ++dataPos;
        return b & 0xFF;
    }
    
    private static int readDataShort() {
        final byte b = packedData[dataPos + 0];
        final byte b2 = packedData[dataPos + 1];
        dataPos += 2;
        return (b & 0xFF) | (b2 & 0xFF) << 8;
    }
    
    private static int readDataInt() {
        final byte b = packedData[dataPos + 0];
        final byte b2 = packedData[dataPos + 1];
        final byte b3 = packedData[dataPos + 2];
        final byte b4 = packedData[dataPos + 3];
        dataPos += 4;
        return (b & 0xFF) | (b2 & 0xFF) << 8 | (b3 & 0xFF) << 16 | (b4 & 0xFF) << 24;
    }
    
    /**
     * Fills a rectangle given in unrotated coordinates, mapping it onto the screen for inputMode 1
     * or 2 by swapping width and height. In mode 1, (10, 20, 30, 40) becomes (180, 10, 40, 30); in
     * mode 2 it becomes (20, 280, 40, 30).
     */
    private static void fillRectRotated(final Graphics g, final int x, final int y, final int width, final int height) {
        if (inputMode != 1 && inputMode != 2) {
            g.fillRect(x, y, width, height);
            return;
        }
        if (inputMode == 1) {
            g.fillRect(240 - y - height, x, height, width);
        }
        else {
            g.fillRect(y, 320 - x - width, height, width);
        }
    }

    private static Graphics canvasBackground;

    private static StringBuffer strBuffer;

    private static byte[] strideBuffer;

    /**
     * Receives ARGB pixels for translucent boxes and must hold at least width * height entries.
     */
    private static int[] intBuffer;
    public static int homeIndex;

    /**
     * Maps a portrait rectangle onto the rotated screen. Mode 1 turns (x, y, w, h) into (240 - y -
     * h, x, h, w), and mode 2 into (y, 320 - x - w, h, w). For example, x=10, y=20, w=30, h=5 in
     * mode 1 gives (215, 10, 5, 30).
     */
    private static void drawOrientedRect(Graphics graphics, int x, int y, int w, int h)
    {
        if(inputMode != 1 && inputMode != 2)
            graphics.drawRect(x, y, w, h);
        else
        if(inputMode == 1)
            graphics.drawRect(240 - y - h, x, h, w);
        else
            graphics.drawRect(y, 320 - x - w, h, w);
    }

    public static int readCellValue(TextBuffer text, int buffer, int offset)
    {
        // Loads the text stored at buffer + offset into text and reports its length.
        Packer.loadText(offset + buffer, text);
        return text.length;
    }

    /**
     * A pointer with bit 15 set names a row of cellGrid; for example, 0x8003 with idx 2 yields a
     * copy of cellGrid[3][2]. Otherwise the text at ptr + idx is loaded and formatted with
     * cellGrid[0]. The result may be a different object from the one passed in, so callers assign
     * it back.
     */
    private static TextBuffer resolveCell(TextBuffer text, int ptr, int idx)
    {
        if((ptr & 0x8000) != 0)
        {
            ptr &= 0x7fff;
            short next = cellGrid[ptr][idx].length;
            text = cellGrid[ptr][idx].substring(0, next);
        } else
        {
            Packer.loadText(ptr + idx, text);
            text = text.format(cellGrid[0]);
        }
        return text;
    }

    private static int renderStep(int frameDataOffset, TextBuffer barDataBuffer, int width, int height)
    {
        // Packs frame 0 of the font record before measuring. The cache is cleared because the
        // packed frame may no longer match cachedFrame.
        buttons[packedData[chunkEnd + frameDataOffset * 6] & 0xff].packCell(0);
        cachedStrip = -1;
        return Packer.textWidth(barDataBuffer, width, height);
    }

    /**
     * Stores g for both this class and Packer, then draws. Arguments pass through by position:
     * buttonIndex becomes the drawn x, frameIndex the drawn y, frame the font record index and
     * offset the frame that gets packed.
     */
    public static void drawFrame(Graphics g, int buttonIndex, int frameIndex, int frame, TextBuffer barData, int x, int y, int offset, int pixel)
    {
        activeGraphics = g;
        Packer.setGraphics(g);
        drawClipped(buttonIndex, frameIndex, frame, barData, x, y, offset, pixel);
    }

    /**
     * frameIndex and buttonIndex are the portrait x and y, offset picks the font record and frame
     * selects its frame. drawNode passes x and y as the start and length of the text range. On
     * screens 5, 6 and 7, orientation 1 maps the point to (240 - y, x) and orientation 2 to (y,
     * 320 - x).
     */
    private static void drawClipped(int frameIndex, int buttonIndex, int offset, TextBuffer barData, int x, int y, int frame, int pixel)
    {
        int drawX = frameIndex;
        int drawY = buttonIndex;
        if((Platform.orientation == 1 || Platform.orientation == 2) && (Device.screen == 6 || Device.screen == 7 || Device.screen == 5))
            if(Platform.orientation == 1)
            {
                drawX = 240 - buttonIndex;
                drawY = frameIndex;
            } else
            {
                drawX = buttonIndex;
                drawY = 320 - frameIndex;
            }
        // Packing is skipped when the same record and frame were packed last, so repeated text in
        // one font costs a single packCell.
        if(cachedStrip != offset || cachedFrame != frame)
        {
            buttons[packedData[chunkEnd + offset * 6] & 0xff].packCell(frame);
            cachedFrame = frame;
            cachedStrip = offset;
        }
        Packer.drawText(barData, x, y, drawX, drawY, pixel);
    }

    /**
     * Wraps text to the node width (minimum) and returns its total height in pixels as line count
     * times line height. It also sets lineCount, visibleLines and the scroll flags used later by
     * drawScrolled and readRecords.
     */
    private static int layoutText(int frameDataOffset, TextBuffer stringBuff, int start, int length, int minimum, int itemHeight)
    {
        buttons[packedData[chunkEnd + frameDataOffset * 6] & 0xff].packCell(0);
        cachedStrip = -1;
        Packer.wrapText(stringBuff, start, length, itemIds, minimum, (short) 92);
        int lineHeight = Packer.lineHeight();
        // Whole lines that fit: for example, itemHeight 50 with line height 12 gives 4.
        visibleLines = itemHeight / lineHeight;
        lineCount = itemIds[0];
        // Flag 253 marks lines hidden above the window, meaning scrollOffset is past the first
        // line.
        if(scrollOffset <= 0)
            flags[253] = 0;
        else
            flags[253] = 1;
        // Flag 254 marks lines hidden below. With 10 lines, 4 visible and scrollOffset 6, 6 + 4 >=
        // 10, so the flag is cleared.
        if(scrollOffset + visibleLines >= lineCount)
            flags[254] = 0;
        else
            flags[254] = 1;
        return lineCount * lineHeight;
    }

    private static int measureItem(int frameDataOffset)
    {
        // Returns the line height of the font record after packing its frame 0; the cache is
        // cleared for the same reason as in renderStep.
        buttons[packedData[chunkEnd + frameDataOffset * 6] & 0xff].packCell(0);
        cachedStrip = -1;
        return Packer.lineHeight();
    }

    /**
     * Draws the visible window of the text last wrapped by layoutText, anchored at (buttonIndex,
     * anotherUnkValue) after the landscape point mapping.
     */
    private static void drawScrolled(Graphics g, int index, int buttonIndex, int anotherUnkValue, int offset, TextBuffer barData, int frame, int pixel)
    {
        int drawX = buttonIndex;
        int drawY = anotherUnkValue;
        Packer.setGraphics(g);
        if(cachedStrip != offset || cachedFrame != frame)
        {
            buttons[packedData[chunkEnd + offset * 6] & 0xff].packCell(frame);
            cachedFrame = frame;
            cachedStrip = offset;
        }
        // The number of lines drawn is visibleLines, cut to what remains after index. With 10
        // lines, 4 visible and index 7, only 3 are drawn.
        int localItemId = visibleLines;
        if(lineCount - index <= localItemId)
            localItemId = lineCount - index;
        if(index < 1)
            index = 1;
        if(index != 1)
            index++;
        if(index > lineCount)
        {
            index = 1;
            localItemId = lineCount;
        }
        if(inputMode == 1 || inputMode == 2)
            if(inputMode == 1)
            {
                drawX = 240 - anotherUnkValue;
                drawY = buttonIndex;
            } else
            {
                drawX = anotherUnkValue;
                drawY = 320 - buttonIndex;
            }
        Packer.drawLines(barData, itemIds, index, localItemId, drawX, drawY, pixel);
    }

    /**
     * Writes startPlace as ASCII digits into value at byteBuffer over maxPlaces places and returns
     * the count written. A negative value gets a leading '-' first. Leading zeros are dropped
     * unless zeroPad is nonzero, and the last place is always written.
     */
    private static int writeDecimal(byte value[], int byteBuffer, int startPlace, int maxPlaces, int zeroPad)
    {
        int index = 0;
        if(startPlace < 0)
        {
            value[byteBuffer] = 45;
            startPlace = -startPlace;
            index = 1;
        }
        // j starts at 10^(maxPlaces - 1), the weight of the leftmost place.
        int j = 1;
        for(int i = maxPlaces - 1; i > 0; i--)
            j *= 10;

        for(int i = maxPlaces; i > 0; i--)
        {
            // Trace of 1234 with maxPlaces 5 and zeroPad 0: the digits are 0, 1, 2, 3, 4. The
            // leading 0 is skipped, then '1' sets zeroPad so later zeros are kept, giving "1234"
            // and a return of 4.
            int l = startPlace / j % 10;
            if(i == 1 || zeroPad != 0 || l != 0)
            {
                value[byteBuffer + index] = (byte)(l + 48);
                zeroPad = 1;
                index++;
            }
            j /= 10;
        }

        return index;
    }

    /**
     * Draws the grid node at offset with origin (originX, originY) and size gridWidth
     * by gridHeight. The middle column and middle row repeat to fill that size, while edge cells
     * keep their measured size.
     */
    private static void drawGrid(int offset, int originX, int originY, int gridWidth, int gridHeight, int columns, int rows)
    {
        int columnWidth[] = {
            0, 0, 0
        };
        int rowHeight[] = {
            0, 0, 0
        };
        // Skips the grid's 2-byte header to reach its first child.
        offset += 2;
        int firstOffset = offset;
        // First pass: column widths come from the first row and row heights from the first column,
        // with children stepped over by nodeSize.
        for(int row = 0; row < rows; row++)
        {
            for(int column = 0; column < columns; column++)
            {
                if(row == 0)
                    columnWidth[column] = measureNode(offset);
                if(column == 0)
                    rowHeight[row] = measureHeight(offset);
                offset += nodeSize(offset);
            }

        }

        // The second pass restarts at the first child.
        offset = firstOffset;
        int bigCursorY = originY;
        for(int row = 0; row < rows; row++)
        {
            int localRows = 1;
            // The middle row repeats to fill the height. Rows of 8, 10 and 8 in a height of 50
            // repeat (50 - 16) / 10 + 1 = 4 times.
            if(row == 1)
                localRows = (gridHeight - (rowHeight[0] + rowHeight[2])) / rowHeight[1] + 1;
            int rowOffset = offset;
            int bigCursorX;
            for(; localRows > 0; localRows--)
            {
                // Each repetition redraws the same child records of this row.
                offset = rowOffset;
                bigCursorX = originX;
                for(int column = 0; column < columns; column++)
                {
                    int notUsed = 1;
                    // The middle column repeats the same way across the width.
                    if(column == 1)
                        notUsed = (gridWidth - (columnWidth[0] + columnWidth[2])) / columnWidth[1] + 1;
                    int finalColumnWidth = columnWidth[column];
                    while(notUsed > 0) 
                    {
                        // The last middle tile is narrowed so it ends exactly where the right
                        // column begins, at originX + gridWidth - columnWidth[2].
                        if(column == 1 && bigCursorX + columnWidth[column] >= (originX + gridWidth) - columnWidth[2])
                            finalColumnWidth = ((originX + gridWidth) - columnWidth[2]) - bigCursorX;
                        // Cells are drawn left-anchored with flag false, so box nodes use their
                        // own stored size rather than the cell size.
                        drawNode(offset, false, bigCursorX, bigCursorY, finalColumnWidth, rowHeight[row], 0);
                        bigCursorX += columnWidth[column];
                        notUsed--;
                    }
                    // After the middle column the cursor snaps to that boundary, so the right
                    // column sits flush with the right edge.
                    if(column == 1)
                        bigCursorX = (originX + gridWidth) - columnWidth[2];
                    offset += nodeSize(offset);
                }

                bigCursorY += rowHeight[row];
            }

        }

    }

    /**
     * Returns a node's natural width: the stored byte at offset + 2 for types 5, 7, 8 and 12; a
     * sprite cell width for 1 and 3; cell width times the repeat count for 6; the sum of three
     * children for 4 and 10; and the first child for 11. Unlisted types give 0.
     */
    private static int measureNode(int offset)
    {        int nodeWidth = 0;
        switch(byteBuffer[offset] & 0xff)
        {
        case 5: // '\005'
            nodeWidth = byteBuffer[offset + 2] & 0xff;
            break;

        case 6: // '\006'
            nodeWidth = buttons[byteBuffer[offset + 2] & 0xff].getCellWidth(0);
            nodeWidth *= byteBuffer[offset + 3] & 0xff;
            break;

        case 7: // '\007'
            nodeWidth = byteBuffer[offset + 2] & 0xff;
            break;
        case 8: // '\b'
            nodeWidth = byteBuffer[offset + 2] & 0xff;
            break;
        case 1: // '\001'
            nodeWidth = buttons[byteBuffer[offset + 2] & 0xff].getCellWidth(byteBuffer[offset + 3] & 0xff);
            break;

        case 3: // '\003'
            nodeWidth = buttons[byteBuffer[offset + 2] & 0xff].getCellWidth(0);
            break;

        case 4: // '\004'
        case 10: // '\n'
        {
            int localOffset = offset + 2;
            for(int notUsed = 0; notUsed < 3; notUsed++)
            {
                nodeWidth += measureNode(localOffset);
                localOffset += nodeSize(localOffset);
            }
        }
            break;

        case 11: // '\013'
        {
            int localOffset = offset + 2;
            nodeWidth += measureNode(localOffset);
        }
            break;

        case 12: // '\f'
            nodeWidth = byteBuffer[offset + 2] & 0xff;
            break;
        }
        return nodeWidth;
    }

    private static int measureHeight(int offset)
    {        int baseHeight = 0;
        // Returns a node's natural height: the stored byte at offset + 3 for types 5, 7, 8 and 12,
        // and sprite cell heights for 1, 3 and 6. For containers it sums heights down the first
        // column. Unlisted types give 0.
        switch(byteBuffer[offset] & 0xff)
        {
        case 5: // '\005'
            baseHeight = byteBuffer[offset + 3] & 0xff;
            break;

        case 6: // '\006'
            baseHeight = buttons[byteBuffer[offset + 2] & 0xff].getCellHeight(0);
            break;

        case 7: // '\007'
            baseHeight = byteBuffer[offset + 3] & 0xff;
            break;
        case 8: // '\b'
            baseHeight = byteBuffer[offset + 3] & 0xff;
            break;
        case 12: // '\f'
            baseHeight = byteBuffer[offset + 3] & 0xff;
            break;
        case 1: // '\001'
            baseHeight = buttons[byteBuffer[offset + 2] & 0xff].getCellHeight(byteBuffer[offset + 3] & 0xff);
            break;

        case 3: // '\003'
            baseHeight = buttons[byteBuffer[offset + 2] & 0xff].getCellHeight(0);
            break;

        case 4: // '\004'
        {
            // For a 3x3 grid, the first child of each row is measured, then three children are
            // skipped to reach the next row.
            int localOffset = offset + 2;
            for(int notUsed = 0; notUsed < 3; notUsed++)
            {
                baseHeight += measureHeight(localOffset);
                for(int notUsed2 = 0; notUsed2 < 3; notUsed2++)
                    localOffset += nodeSize(localOffset);

            }
        }
            break;

        case 10: // '\n'
        {
            int localOffset = offset + 2;
            baseHeight += measureHeight(localOffset);
        }
            break;

        case 11: // '\013'
        {
            int localOffset = offset + 2;
            for(int notUsed = 0; notUsed < 3; notUsed++)
            {
                baseHeight += measureHeight(localOffset);
                localOffset += nodeSize(localOffset);
            }
        }
            break;
        }
        return baseHeight;
    }

    /**
     * Draws one node at (nodeBaseX, nodeBaseY) within width by height. flag true keeps the passed
     * size for box nodes; otherwise they use their stored size. The last parameter sets the
     * anchor: 0 for left, 1 for right (x moved to the right edge) and 2 for horizontal centre.
     */
    private static void drawNode(int offset, boolean flag, int nodeBaseX,int nodeBaseY, int width,int height, int unused)
    {
        int startX = nodeBaseX;
        int startY = nodeBaseY;
        // In the listed captainFlag states with team 3, drawing is clipped to a band that starts
        // at Platform.animX and spans Platform.animY, laid across the rotated screen in landscape.
        // Otherwise the whole 240x320 screen is open.
        if(currentTeam == 3 && Platform.cameraMode2 != 5 && (captainFlag == 6 || captainFlag == 7 || captainFlag == 8 || captainFlag == 9 || captainFlag == 5 || captainFlag == 10))
            if(inputMode == 1 || inputMode == 2)
            {
                if(inputMode == 1)
                    activeGraphics.setClip((240 - Platform.animX) - Platform.animY, 0, Platform.animY, 320);
                else
                    activeGraphics.setClip(Platform.animX, 0, Platform.animY, 320);
            } else
            {
                activeGraphics.setClip(0, Platform.animX, 240, Platform.animY);
            }
        else
            activeGraphics.setClip(0, 0, 240, 320);
        // Anchor values follow MIDP Graphics: 4 is LEFT, 8 RIGHT and 1 HCENTER; text later adds 16
        // for TOP.
        int anchor = 4;
        if(unused == 1)
        {
            anchor = 8;
            nodeBaseX += width;
        } else
        if(unused == 2)
        {
            anchor = 1;
            nodeBaseX += width / 2;
        }
        switch(byteBuffer[offset] & 0xff)
        {
        case 5: // '\005'
            // On screens 5, 6 and 7 in landscape, a full-width box widens to 320 and any other box
            // shifts right by 40.
            if(Device.screen == 6 || Device.screen == 7 || Device.screen == 5)
                if(inputMode == 1 || inputMode == 2)
                {
                    if(width == 240)
                        width = 320;
                    else
                        nodeBaseX += 40;
                }
            if(byteBuffer[offset + 1] != 0)
            {
                if(!flag)
                {
                    width = byteBuffer[offset + 2] & 0xff;
                    height = byteBuffer[offset + 3] & 0xff;
                }
                activeGraphics.setClip(0, 0, 240, 320);
                // A negative byte 13 (high bit set) adds a shadow in colour bytes 10..12, one
                // pixel down and right of the box.
                if(byteBuffer[offset + 13] < 0)
                {
                    activeGraphics.setColor(byteBuffer[offset + 10] & 0xff, byteBuffer[offset + 11] & 0xff, byteBuffer[offset + 12] & 0xff);
                    fillRectRotated(activeGraphics, nodeBaseX + 1, nodeBaseY + 1, width, height);
                }
                // With alpha on and byte 14 below 255, every entry of intBuffer is set to alpha
                // byte 14 over RGB bytes 4..6. For example, alpha 128 over (255, 0, 0) gives
                // 0x80FF0000.
                if(alphaEnabled && (byteBuffer[offset + 14] & 0xff) != 255)
                {
                    if(intBuffer == null || intBuffer.length < width * height)
                        intBuffer = new int[width * height];
                    for(int k1 = 0; k1 < width * height; k1++)
                    {
                        int alpha = byteBuffer[offset + 14] & 0xff;
                        int red = byteBuffer[offset + 4] & 0xff;
                        int green = byteBuffer[offset + 5] & 0xff;
                        int blue = byteBuffer[offset + 6] & 0xff;
                        intBuffer[k1] = alpha << 24 | red << 16 | green << 8 | blue;
                    }
                    activeGraphics.drawRGB(intBuffer, 0, width, nodeBaseX, nodeBaseY, width, height, true);
                } else
                {
                    // Opaque box: filled with bytes 4..6, then outlined with bytes 7..9. drawRect
                    // covers w + 1 pixels, hence width - 1 and height - 1.
                    activeGraphics.setColor(byteBuffer[offset + 4] & 0xff, byteBuffer[offset + 5] & 0xff, byteBuffer[offset + 6] & 0xff);
                    fillRectRotated(activeGraphics, nodeBaseX, nodeBaseY, width, height);
                    activeGraphics.setColor(byteBuffer[offset + 7] & 0xff, byteBuffer[offset + 8] & 0xff, byteBuffer[offset + 9] & 0xff);
                    drawOrientedRect(activeGraphics, nodeBaseX, nodeBaseY, width - 1, height - 1);
                }
            }
            break;

        case 3: // '\003'
            int rotation = 0;
            // On screens 5, 6 and 7 the image is turned with rotation 5 (mode 1) or 6 (mode 2).
            // Its corner is remapped using the cell height or width, then moved 40 along y: down
            // in mode 1, up in mode 2.
            if(Device.screen == 6 || Device.screen == 7 || Device.screen == 5)
            {
                if(inputMode == 1 || inputMode == 2)
                    if(inputMode == 1)
                    {
                        rotation = 5;
                        nodeBaseY = nodeBaseX;
                        nodeBaseX = (240 - startY) - buttons[byteBuffer[offset + 2] & 0xff].getCellHeight(0);
                        nodeBaseY += 40;
                    } else
                    if(inputMode == 2)
                    {
                        rotation = 6;
                        int alignedX = nodeBaseX;
                        nodeBaseX = startY;
                        nodeBaseY = (320 - alignedX) - buttons[byteBuffer[offset + 2] & 0xff].getCellWidth(0);
                        nodeBaseY -= 40;
                    }
            }
            if(byteBuffer[offset + 1] != 0)
                buttons[byteBuffer[offset + 2] & 0xff].drawCell(activeGraphics, nodeBaseX, nodeBaseY, 0, byteBuffer[offset + 3] & 0xff, anchor, rotation);
            break;

        case 6: // '\006'
            if(byteBuffer[offset + 1] != 0)
            {
                // Bytes 5..8 form a big-endian value. Below the maximum in byte 4, the width
                // shrinks in proportion: 100 wide, value 3 and maximum 10 draws 30.
                int numerator = (byteBuffer[offset + 5] & 0xff) << 24 | (byteBuffer[offset + 6] & 0xff) << 16 | (byteBuffer[offset + 7] & 0xff) << 8 | (byteBuffer[offset + 8] & 0xff) << 0;
                if(numerator < byteBuffer[offset + 4])
                    width = (width * numerator) / byteBuffer[offset + 4];
                // The clip cuts the tiles at that width; byte 3 tiles are laid left to right, each
                // drawn with byte 9.
                activeGraphics.setClip(nodeBaseX, nodeBaseY, width, height);
                for(int i = byteBuffer[offset + 3] & 0xff; i > 0; i--)
                {
                    buttons[byteBuffer[offset + 2] & 0xff].drawCell(activeGraphics, nodeBaseX, nodeBaseY, 0, byteBuffer[offset + 9] & 0xff, anchor, 0);
                    nodeBaseX += buttons[byteBuffer[offset + 2] & 0xff].getCellWidth(0);
                }

            }
            break;

        case 7: // '\007'
            if(Device.screen == 6 || Device.screen == 7 || Device.screen == 5)
                if(inputMode == 1 || inputMode == 2)
                    nodeBaseX += 40;
            if(byteBuffer[offset + 1] != 0)
            {
                // Text is chosen by a 16-bit pointer in bytes 4..5 and index byte 6. It is drawn
                // whole (start 0, full length) with font record byte 7 and frame byte 8,
                // top-anchored.
                currentCell = resolveCell(currentCell, (byteBuffer[offset + 4] & 0xff) << 8 | byteBuffer[offset + 5] & 0xff, byteBuffer[offset + 6] & 0xff);
                drawClipped(nodeBaseX, nodeBaseY, byteBuffer[offset + 7] & 0xff, currentCell, 0, currentCell.length, byteBuffer[offset + 8] & 0xff, 16 | anchor);
            }
            break;

        case 8: // '\b'
            if(Device.screen == 6 || Device.screen == 7 || Device.screen == 5)
                if(inputMode == 1 || inputMode == 2)
                    nodeBaseX += 40;
            if(byteBuffer[offset + 1] != 0)
            {
                currentCell = resolveCell(currentCell, (byteBuffer[offset + 4] & 0xff) << 8 | byteBuffer[offset + 5] & 0xff, byteBuffer[offset + 6] & 0xff);
                // layoutText returns the wrapped height and updates the scroll state that
                // drawScrolled uses below.
                int localItemHeight = layoutText(byteBuffer[offset + 7] & 0xff, currentCell, 0, currentCell.length, width, height);
                // When byte 9 is 0, short text is centred vertically: height 40 with text 24 moves
                // down 8 and shrinks to 24. A background in bytes 10..12 is then filled unless
                // that colour is 0xfffffe.
                if(byteBuffer[offset + 9] == 0)
                {
                    if(localItemHeight < height)
                    {
                        int yOffset = (height - localItemHeight) / 2;
                        height = localItemHeight;
                        nodeBaseY += yOffset;
                    }
                    activeGraphics.setClip(0, 0, 240, 320);
                    activeGraphics.setColor(byteBuffer[offset + 10] & 0xff, byteBuffer[offset + 11] & 0xff, byteBuffer[offset + 12] & 0xff);
                    int rgb = (byteBuffer[offset + 10] & 0xff) << 16 | (byteBuffer[offset + 11] & 0xff) << 8 | byteBuffer[offset + 12] & 0xff;
                    if(rgb != 0xfffffe)
                        fillRectRotated(activeGraphics, nodeBaseX - 1, nodeBaseY, width + 4, height);
                }
                // Lines are drawn centred on the box as HCENTER | TOP, starting from scrollOffset.
                anchor = 0;
                nodeBaseX += width / 2;
                drawScrolled(activeGraphics, scrollOffset, nodeBaseX, nodeBaseY, byteBuffer[offset + 7] & 0xff, currentCell, byteBuffer[offset + 8] & 0xff, 16 | 1);
            }
            break;

        case 12: // '\f'
            if(byteBuffer[offset + 1] != 0)
            {
                // Bytes 6..9 hold a big-endian int. Values under 1000, negatives included, are
                // written by hand into numberText with up to three digits; for example, -42
                // becomes "-42" with length 3.
                int value = (byteBuffer[offset + 6] & 0xff) << 24 | (byteBuffer[offset + 7] & 0xff) << 16 | (byteBuffer[offset + 8] & 0xff) << 8 | byteBuffer[offset + 9] & 0xff;
                int printSize = 0;
                if(value < 1000)
                {
                    int isNegative = 0;
                    if(value < 0)
                    {
                        isNegative = 1;
                        numberText.setCharAt(0, '-');
                        value *= -1;
                    }
                    if(value < 10)
                    {
                        numberText.setCharAt(isNegative + 0, (char) (value + 48));
                        printSize = isNegative + 1;
                    } else
                    if(value < 100)
                    {
                        numberText.setCharAt(isNegative + 0, (char) (value / 10 + 48));
                        numberText.setCharAt(isNegative + 1, (char) (value % 10 + 48));
                        printSize = isNegative + 2;
                    } else
                    {
                        int hundreds = value / 100;
                        int tens = (value % 100) / 10;
                        int ones = value % 10;
                        numberText.setCharAt(isNegative + 0, (char) (hundreds + 48));
                        numberText.setCharAt(isNegative + 1, (char) (tens + 48));
                        numberText.setCharAt(isNegative + 2, (char) (ones + 48));
                        printSize = isNegative + 3;
                    }
                    drawClipped(nodeBaseX, nodeBaseY, byteBuffer[offset + 4] & 0xff, numberText, 0, printSize, byteBuffer[offset + 5] & 0xff, 16 | anchor);
                } else
                {
                    // Larger values go through writeDecimal, with byte 2 as the place count and
                    // byte 3 as the zero-pad switch, and are then turned into text from
                    // digitBuffer.
                    printSize = writeDecimal(digitBuffer, 0, value, byteBuffer[offset + 2], byteBuffer[offset + 3]);
                    canvasState = decodeUtf8(digitBuffer, 0, printSize);
                    drawClipped(nodeBaseX, nodeBaseY, byteBuffer[offset + 4] & 0xff, canvasState, 0, printSize, byteBuffer[offset + 5] & 0xff, 16 | anchor);
                }
            }
            break;

        case 1: // '\001'
            // Sprite cell clipped to the node box. In landscape on screens 5, 6 and 7, x shifts by
            // 40 and the clip rectangle is rotated like drawOrientedRect.
            if((Device.screen == 6 || Device.screen == 7 || Device.screen == 5) && (inputMode == 1 || inputMode == 2))
            {
                nodeBaseX += 40;
                if(inputMode == 1)
                    activeGraphics.setClip((240 - startY) - height, nodeBaseX, height, width);
                else
                    activeGraphics.setClip(startY, (320 - nodeBaseX) - width, height, width);
            } else
            {
                activeGraphics.setClip(startX, startY, width, height);
            }
            if(byteBuffer[offset + 1] != 0)
                buttons[byteBuffer[offset + 2] & 0xff].drawCell(activeGraphics, nodeBaseX, nodeBaseY, byteBuffer[offset + 3] & 0xff, byteBuffer[offset + 4] & 0xff, anchor, 0);
            break;

        // Grid containers draw only when visible; the last two arguments give columns then rows:
        // 3x3, 3x1 or 1x3.
        case 4: // '\004'
            if(byteBuffer[offset + 1] != 0)
                drawGrid(offset, nodeBaseX, nodeBaseY, width, height, 3, 3);
            break;
        case 10: // '\n'
            if(byteBuffer[offset + 1] != 0)
                drawGrid(offset, nodeBaseX, nodeBaseY, width, height, 3, 1);
            break;

        case 11: // '\013'
            if(byteBuffer[offset + 1] != 0)
                drawGrid(offset, nodeBaseX, nodeBaseY, width, height, 1, 3);
            break;

        default:
            break;
        }    }

    /**
     * Returns a record's byte length so callers can step to the next sibling. Leaf types have
     * fixed sizes. Containers count a 2-byte header plus the sizes of their children, nine for
     * type 4 or three for types 10 and 11. Unlisted types give 0.
     */
    private static int nodeSize(int offset)
    {
        int size = 0;
        int localOffset = offset;
        switch(byteBuffer[offset] & 0xff)
        {
        case 1: // '\001'
            size = 5;
            break;

        case 5: // '\005'
            size = 15;
            break;

        case 6: // '\006'
            size = 10;
            break;

        case 7: // '\007'
            size = 9;
            break;

        case 8: // '\b'
            size = 13;
            break;

        case 3: // '\003'
            size = 4;
            break;

        case 12: // '\f'
            size = 10;
            break;

        case 4: // '\004'
            localOffset = offset + 2;
            size += 2;
            for(int i = 0; i < 9; i++)
                size += nodeSize(localOffset + size - 2);

            break;

        case 10: // '\n'
        case 11: // '\013'
            localOffset = offset + 2;
            size += 2;
            for(int i = 0; i < 3; i++)
                size += nodeSize(localOffset + size - 2);

            break;

        }
        return size;
    }

    private static void loadBuffer()
    {
        // Copies the record bytes between chunkStart and chunkEnd into byteBuffer
        // from index 0. chunkEnd must not be below chunkStart, and the buffer must be large
        // enough for the range.
        int byteSize = chunkEnd - chunkStart;
        System.arraycopy(packedData, chunkStart, byteBuffer, 0, byteSize);
    }

    /**
     * Reads patch records from the data stream and writes their bytes into byteBuffer.
     * With writeFlag false the same bytes are still consumed, so the stream ends at the same place
     * either way.
     */
    private static void readRecords(boolean writeFlag)
    {
        int recordCount = readDataByte();
        for(int i = 0; i < recordCount; i++)
        {
            // Target is the little-endian 16-bit table entry at 2 * first byte, plus 1, plus the
            // second byte. For example, entry bytes 0x20, 0x01 (288) with offset 4 start writing
            // at 293.
            int sourceAddr = readDataByte();
            sourceAddr = sourceAddr << 1;
            int bufferOffset = readDataByte();
            bufferOffset = (byteBuffer[sourceAddr] & 0xff | (byteBuffer[sourceAddr + 1] & 0xff) << 8) + 1 + bufferOffset;
            // Control byte: the low 3 bits give the count of bytes to write (0 to 7), and bits
            // 0x40 or 0x80 also read a flag index byte.
            int control = readDataByte();
            int flagIndex = 0;
            if((control & 0xc0) != 0)
                flagIndex = readDataByte();
            // Bit 0x80 writes flags[flagIndex] high byte first, so count 2 with value 0x1234 gives
            // 0x12 then 0x34. With neither bit set, the bytes come literally from the stream.
            for(int j = 0; j < (control & 7); j++)
            {
                int valueToWrite = 0;
                // Bit 0x40 takes precedence over 0x80 and writes 1 when scrollSlots[7] is
                // positive or the wrapped text has more lines than fit.
                if((control & 0x40) != 0)
                {    if(scrollSlots[7] > 0 || lineCount > visibleLines)
                        valueToWrite = 1;
                } else
                if((control & 0x80) != 0)
                {    valueToWrite = flags[flagIndex] >> (((control & 7) - 1) - j) * 8 & 0xff;
                } else
                {
                    valueToWrite = readDataByte();
                }
                if(writeFlag)
                    byteBuffer[bufferOffset] = (byte)valueToWrite;
                bufferOffset++;
            }

        }

    }

	public static boolean active = false;
    /**
     * Pixels already slid; layoutElement adds this to an element's x while fadeDelay is positive.
     */
    private static int cursorStep;
	public static int alertCode;
    /**
     * One row per pairing holding two team indices, with -1 for a bye; fillRoundRobin writes it
     * and applyPairResults reads it.
     */
    private static byte[][] matchPairs;
  /**
   * Holds -1 until applyOptions copies a vibration slot from gameState into it.
   */
  private static byte vibrateMode = -1;
   /**
    * Five RGB colours per side, indexed [side][0..4], written by computeShirtColors.
    */
   private static int[][] tableRows;
   /**
    * Per-side shade bytes passed to Sprite.loadSheet: three leading zeros, then four colours times
    * three shades times three channels, 39 bytes in all.
    */
   private static byte[][] sectionBytes;
  /**
   * Joined as "a.b.c" on screen 1 type 7, so the initial value shows as "0.0.0".
   */
  private static int[] versionParts = { 0, 0, 0 };
	private static Sprite[] kitSprites;
    /**
     * Substitutions already carried onto the pitch: the first substitutionQueue entry that
     * refreshPositions reloads.
     */
    public static int substitutionsOnPitch;

	/**
	 * Reads one node record (a flag byte, then four shorts for the box) and draws it, then its
	 * children in order, threading nodeIndex through the recursion and returning the index after
	 * the last node it read.
	 */
	private static int drawNode(int nodeIndex, int mode, int offX, int offY)
	{
		int extraColor = 255;
		short[] box = keyMap;
		
		int flagBits = readDataByte();
		for (int pos = 0; pos < 4; pos++)
		{
			box[pos] = (short)readDataShort();
		}
		
		// mode bit 0: position is relative to the scroll counters
		if ((mode&1)!=0)
		{
			mode = 0;
			box[0] -= (short)scrollSlots[1];
			box[1] -= (short)scrollSlots[6];

			// With list scrolling active, a node whose y falls outside 0..scrollSlots[8] is hidden;
			// for example, with a height of 100 and y of 120 it gets mode 2.
			if ((scrollSlots[7] > 0) && ((box[1] < 0) || (box[1] >= scrollSlots[8])))
			{
				mode = 2;
			}
		}
		box[0] += (short)offX;
		box[1] += (short)offY;
		int lastX = box[0];
		short lastY = box[1];
		
		int colorIndex;
		int childCount;
		int drawFlags;
		// Types 0 and 1 are containers: a child count byte, then optional bytes selected by the
		// flags: 0x80 colour, 0x40 alternate colour used while selected, 0x20 a skipped byte that
		// makes the children scroll-relative, 0x08 an overlay colour.
		if ((flagBits & 3) < 2)
		{
			int altColor = 255;
			colorIndex = 255;
			childCount = readDataByte();
			if ((flagBits & 0x80) != 0)
			{
				colorIndex = readDataByte();
			}
			if ((flagBits & 0x40) != 0)
			{
				altColor = readDataByte();
			}
			if (dirty && altColor != 255)
			{
				colorIndex = altColor;
			}
			if ((flagBits & 0x20) != 0)
			{
				readDataByte();
				mode = 1;
			}
			if ((flagBits & 0x10) != 0)
			{
				lastX -= scrollSlots[1];
			}
			if ((flagBits & 8) != 0)
			{
				extraColor = readDataByte();
			}
			System.arraycopy(box, 0, box, 4, 4);
			drawFlags = 0;
		}
		else
		{
			// type 3: draw another node from the header table at this position
			if ((flagBits & 3) == 3)
			{
				// Index into the 16-bit offset table at headerOffset.
				int framesToAnimate = readDataByte();
				loadBuffer();
				readRecords(true);
				if ((flagBits & 128)!=0)
				{
					// A scene with no items treats every such node as selected; otherwise only the
					// one whose index equals currentIndex is selected, and its script position is
					// kept for runScript.
					if ((itemCount == 0) || (currentIndex == nodeIndex))
					{
						dirty = true;
						returnPos = dataPos;
					}
					// Skips the 4-byte script header and the length-prefixed action bytes that
					// runScript parses.
					dataPos += 4;
					int len = readDataByte();
					dataPos += len;
					nodeIndex++;
				}
				int posBackup = dataPos;
				// Jumps to the referenced node; for example, index 2 reads its little-endian
				// offset from headerOffset+4 and +5.
				dataPos = (0xFF & packedData[headerOffset + framesToAnimate * 2 + 0])|((0xFF & packedData[headerOffset + framesToAnimate * 2 + 1])<<8);
				readDataByte();
				readRecords(dirty);
				drawNode(nodeIndex, mode, lastX, lastY);
				// The selection applies only to the referenced node, and the saved position lets
				// the caller go on with the next sibling.
				dirty = false;
				loadBuffer();
				dataPos = posBackup;
				return nodeIndex;
			}
			colorIndex = readDataByte();
			drawFlags = readDataByte();
			childCount = 0;
		}
		
		// mode bit 1: node is hidden
		if( (mode&2)!=0 )
		{
			colorIndex = 0x0FF;
			extraColor = 0x0FF;
		}
		if( colorIndex != 255 && (mode&2)==0 )
		{
			// byteBuffer holds a 16-bit offset for each colour index; for example, index 3 reads
			// bytes 6 and 7.
			int itemOffset = ( (byteBuffer[(colorIndex<<1)+0])&0x0FF )|( ( (byteBuffer[(colorIndex<<1)+1])&0x0FF )<<8);
			if( layoutElement(currentTeam, box, drawFlags >> 2) )
			{
				// Pins the box 18 px above the bottom of the screen and makes it 4 px taller; for
				// example, with a height of 320 and h of 20, y becomes 282 and h 24.
				if( currentTeam == 3 && (captainFlag==6 || captainFlag==7 || captainFlag==8 || captainFlag==9 || captainFlag==5 || captainFlag==10) )
				{
					box[1] = (short)(Platform.screenHeight-18-box[3]);
					box[3] += 4;
					if( (inputMode== 1 || inputMode== 2) && captainFlag==6 )
						box[1] += 9;
				}
				if( (inputMode== 1 || inputMode== 2) )
				{
					switch (captainFlag)
					{
					case 2:
						if ((byteBuffer[itemOffset]&0x0FF)==12)
						{
							// Integer scaling by 1.3: x = 100 becomes 130.
							box[0] = (short)(box[0]*1300/1000);
						}
						break;
					case 12:
						box[0] = (short)(box[0]*1150/1000);
						break;
					default:
						break;
					}
				}
				if( Device.screen == 7 )
				{
					drawNode( itemOffset, drawFlags != 2, box[0]-4, box[1]+36, box[2]+16, box[3], drawFlags & 3 );
				}else{
					drawNode( itemOffset, drawFlags != 2, box[0], box[1], box[2], box[3], drawFlags & 3 );
				}
			}
		}

		// The overlay box is pushed before the children and popped after them; when 8 boxes are
		// already saved, the overlay is dropped.
		if( extraColor != 255 && sectionCount < 8 )
		{
			System.arraycopy(box, 0, keyStates[sectionCount++],0,4);
		}else{
			extraColor = 255;
		}
		
		for( int child = 0; child < childCount; child++ )
		{
			nodeIndex = drawNode(nodeIndex, mode, lastX, lastY);
		}
		
		// the overlay is drawn after the children, with the saved box
		if( extraColor != 255 )
		{
			// Children push and pop in balance, so the top entry is this node's box.
			short[] bb = keyStates[--sectionCount];
			drawNode( ( (byteBuffer[(extraColor<<1)+0])&0x0FF )|( ( (byteBuffer[(extraColor<<1)+1])&0x0FF )<<8 ), drawFlags != 2, bb[0], bb[1], bb[2], bb[3], drawFlags & 3 );
		}

		return nodeIndex;
	}

	/**
	 * Reads the counter table: a length byte at entryOffset+7, divided by 6, gives the number of
	 * records of (index, flag byte, int); for example, 18 gives 3 records. With canControl true it
	 * only writes linked counters back to gameState; with false it loads them from gameState, or
	 * from the int for unlinked ones. dataPos is restored afterwards.
	 */
	private static void loadCounters(boolean canControl)
	{
		if (entryOffset < 0)
		{
			return;
		}
		
		int backupPos = dataPos;
		dataPos = entryOffset;
		dataPos += 7;
		int n = readDataByte() /6;
		
		for (int index=0; index<n; index++)
		{
			int flagIndex = readDataByte();
			int counterBits = readDataByte();
			counterFlags[flagIndex] = (byte)counterBits;
			int stateSlot = readDataInt();
			// bit 0x40 links the counter to a game state slot
			if((counterBits&0x40)!=0){
				if(canControl)
					gameState[stateSlot] = flags[flagIndex];
				else
					flags[flagIndex] = gameState[stateSlot];
			} else if(!canControl){
				flags[flagIndex] = stateSlot;
			}
		}
		dataPos = backupPos;
	}

	public static void setPointer(int p1, int p2)
	{
		if (Device.screen == 6 && GameLogic.gameState == 1 && (GameLogic.substate & 0x1001) !=0 && (p1 == 28) && (p2 == 28))
		{
			return;
		}
		pairBuffer[0] = p1;
		pairBuffer[1] = p2;
	}

	public static void changeScene(int newCaptainFlag)
	{
		// Re-entering scene 36 while not paused decrements gameState[185].
		if ((newCaptainFlag == captainFlag) && (newCaptainFlag == 36) && !Device.paused)
		{
			gameState[185] --;
		}
		
		handleEvent(currentTeam, captainFlag, newCaptainFlag);
		// Leaving the scene may have started a loading screen, which unloads this menu.
		if (packedData == null)
		{
			return;
		}
		int caseBranchState = 0;
		
		if ((currentTeam == 1) && (newCaptainFlag == 2))
		{
			// The nested call does the whole switch to scene 18, so this call must stop here.
			if (gameState[205] == 0)
			{
				changeScene(18);
				return;
			}
			caseBranchState = 5;
			
			if(highlightFlag)
				recordMatchResult();
			
			if(callback.isPending())
			{
				gameState[208] = 171;
				caseBranchState ++;
				gameState[198] = 1;
			}
		}
		
		// State 6 is reached only when the callback is pending, and then scene 3 is entered in
		// place of 2.
		switch(caseBranchState)
		{
		case 6:
			newCaptainFlag = 3;
			break;
		default:
			break;
		}
		scrollOffset = 0;
		lineCount = 0;
		currentIndex = 0;
		dirty = false;
		returnPos = -1;
		captainFlag = newCaptainFlag;
		dirtyFlag = 1;
		headerOffset = (0xFF & packedData[4 ])|((0xFF & packedData[5])<<8);
		chunkStart = (0xFF & packedData[6])|((0xFF & packedData[7])<<8);
		chunkEnd = (0xFF & packedData[8])|((0xFF & packedData[9  ])<<8);
		readPos = packedData[2] & 0xFF;
		readPos |= (packedData[3] & 0xFF) << 8;
		
		// scene table: count byte followed by 16-bit entry offsets
		if (captainFlag < (packedData[readPos]&0x000000FF))
		{
			++readPos;
			// Entry layout: bytes 2-3 are the pointer pair, byte 6 is itemCount, byte 7 is the
			// length of a block that is skipped along with 2 more bytes, and then come two scroll
			// slot records.
			readPos = (0xFF & packedData[readPos + 0 + captainFlag * 2 ] )|( (0xFF & packedData[readPos + 1+ captainFlag * 2])<<8);
			entryOffset = readPos;
			readPos += 6;
			itemCount = readByte();
			int len = readByte();
			readPos += len;
			readPos += 2;
			if ((packedData[entryOffset+2]!=0) && (packedData[entryOffset+3]!=0))
			{
				setPointer(packedData[entryOffset+2], packedData[entryOffset+3]);
			}
			
			// A slot record is a length byte; when that is positive it is followed by a max byte,
			// a short and a table whose start is saved, and the len-3 remaining bytes are skipped.
			// A zero length leaves the max at -1, which turns stepAnimation off for that slot.
			for (int i0=0,j0=0; i0 < 2; i0++,j0+=5)
			{
				scrollSlots[j0+0] = 0;
				scrollSlots[j0+1] = 0;
				scrollSlots[j0+2] = -1;
				if ((len = readByte())>0)
				{	
					scrollSlots[j0+2] = readByte();
					scrollSlots[j0+3] = readShort();
					scrollSlots[j0+4] = readPos;
					readPos += len - 3;
				}
			}
		}
		else{
			entryOffset =-1;
		}
		// Counters missing from the scene's table must start at 0.
		for (int i1 = 0; i1 < 256; i1++)
		{
			flags[i1] = 0;
			counterFlags[i1] = 0;
		}

		loadCounters(false);
		if ((lastMenuIndex >= 0)  && (currentTeam == 1))
		{
			gameState[2] = selectedIndex = lastMenuIndex;
			lastMenuIndex = -1;
		}
		onScreenEnter(currentTeam, captainFlag);
		dirtyFlag = 1;
	}

	/**
	 * Handles one tick of the keys bitmask for the selected item and returns the keys minus those
	 * its entries consumed.
	 */
	private static int runScript(int keys)
	{
		if (returnPos > 0)
		{
			readPos = returnPos;
			int writePos = 0;
			int targetCaptainFlag = 0;
			int trigCaptainFlag = -1;
			int trigKeysFlag = 0;
			// The top byte of this header is an event code (255 means none); bits 12-17 and 18-23
			// hold cursor steps.
			int dx = readInt();
			int cf = dx >>24;
			cf &= 255;
			int len = readByte();
			// each entry: action in the low nibble, key bit in bits 4-6, then its argument
			while(len>0)
			{
				int entryKey = readByte();
				int entryArg = readByte();
				len -= 2;
				int extraArg=0;
				// Bit 0x80 adds a flag index and an alternate argument, which is used when that
				// flag is 0.
				if ((entryKey & 128) != 0)
				{
					int flagIndex = readByte();
					extraArg = readByte();
					len -= 2;
					if (flags[flagIndex] == 0)
					{
						entryArg = extraArg;
					}
				}
				int entryType = entryKey & 15;
				// Bits 4-6 choose the key bit; for example, entryKey 0x24 is action 4 on key 4.
				int ky = (1 << (((entryKey) >> 4) & 7));
				// The extra gameState index byte is read before the key test, so the stream stays
				// aligned even when this entry is skipped.
				if (((entryType ==7) || (entryType ==9)) || (entryType ==8)) { extraArg = readByte(); len--; }
				if((keys&ky)==0){ continue; }else{
					switch (entryType)
					{
					case 0:
						loadCounters(true);
						// fall through
					case 1:
						lastKey = captainFlag;
						trigCaptainFlag = entryArg;
						break;
					case 2:
						loadCounters(true);
						// fall through
					case 3:
						trigCaptainFlag = lastKey;
						break;
					// Counts up to the 6-bit limit; with a limit of 5, going from 4 to 5 either
					// wraps to 0 (0x80 set) or stays at 4.
					case 4:
						flags[entryArg]++;
						if (flags[entryArg] >= (counterFlags[entryArg] & 0x3f))
						{
							if ((counterFlags[entryArg] & 0x80) == 0)
							{
								flags[entryArg] = (counterFlags[entryArg] & 0x3f) - 1;
							}
							else
							{
								flags[entryArg] -= counterFlags[entryArg] & 0x3f;
							}
						}
						break;
					// Going below 0 either stays at 0 or, when wrapping, goes to limit-1.
					case 5:
						flags[entryArg]-- ;
						if (flags[entryArg] < 0)
						{
							if ((counterFlags[entryArg] & 0x80) == 0)
							{
								flags[entryArg] = 0;
							}
							else
							{
								flags[entryArg] = (counterFlags[entryArg] & 0x3f) - 1;
							}
						}
						break;
					// Defers runCommand until after the loop; the method then returns early and
					// skips cursor and scroll handling.
					case 6:
						writePos = 1;
						targetCaptainFlag = entryArg;
						loadCounters(true);
						break;
					case 7:
					case 8:
					case 9:
						gameState[extraArg] = entryArg;
						break;
					default:
						break;
					}
				trigKeysFlag |= ky;
				}
			}
			if (cf != 255)
			{
				keys = processEvent(currentTeam, keys, cf);
				// An event that starts a loading screen has unloaded this menu: nothing is left
				// to step.
				if (packedData == null)
				{
					return keys;
				}
			}
			// Matched keys are removed so that the caller does not act on them again.
			keys &= ~trigKeysFlag;
			if (trigCaptainFlag >= 0)
			{
				changeScene(trigCaptainFlag);
				if (packedData == null)
				{
					return keys;
				}
			}
			if (writePos != 0)
			{
				changeScene(currentTeam, targetCaptainFlag);
				return keys;
			}
			if (itemCount != 0)
			{
				// signed 6-bit cursor steps packed in the entry header
				if ((keys & 1) != 0)
					currentIndex = currentIndex + (dx << 14 >> 26);
				if ((keys & 2) != 0)
					currentIndex = currentIndex + (dx << 8 >> 26);
				// A step past either end wraps round, as UP and DOWN do.
				currentIndex = (currentIndex % itemCount + itemCount) % itemCount;
				// Wraps: key 4 at index 0 selects itemCount-1.
				if ((keys & 4) != 0)
				{
					if (currentIndex > 0)
						currentIndex = currentIndex - 1;
					else
						currentIndex = itemCount - 1;
					cursorStep = 0;
				}
				if ((keys & 8) != 0)
				{
					if (currentIndex < itemCount - 1)
						currentIndex = currentIndex + 1;
					else
						currentIndex = 0;
					cursorStep = 0;
				}
				if (scrollSlots[7] > 0)
				{
					// scroll so that the selected item stays visible
					int index2 = (0xFF & packedData[scrollSlots[9]+currentIndex*2+0] ) 
						| ((0xFF & packedData[scrollSlots[9]+currentIndex*2+1] )<<8);
					while ((index2 < scrollSlots[6]) && (scrollSlots[5] > 0))
					{
						scrollSlots[5] --;
						scrollSlots[6] = (0xFF & packedData[scrollSlots[9]+scrollSlots[5]*2+0] ) 
							| ((0xFF & packedData[scrollSlots[9]+scrollSlots[5]*2+1] )<<8);
					}
					while ((index2 >= scrollSlots[6] + scrollSlots[8]) && (scrollSlots[5] < scrollSlots[7]))
					{
						scrollSlots[5]++;
						scrollSlots[6] = (0xFF & packedData[scrollSlots[9] + scrollSlots[5] * 2 + 0])
							| ((0xFF & packedData[scrollSlots[9] + scrollSlots[5] * 2 + 1]) << 8);
					}
				}
			}
		}
		if (scrollSlots[7] < 0)
		{
			if ((keys & 4) != 0)
			{
				if (scrollOffset > 0)
				{
					scrollOffset -= visibleLines;
					SoundManager.idleTime = 0;
				}
				if (scrollOffset < 0)
				{
					scrollOffset = 0;
				}
			}
			if ((keys & 8) != 0 && scrollOffset + visibleLines < lineCount)
			{
				scrollOffset += visibleLines;
				SoundManager.idleTime = 0;
			}
		}
		stepAnimation(keys, 1, 0);
		// Keys 4 and 8 scroll slot 5 only when there are no items, since otherwise they move the
		// cursor.
		if (itemCount == 0)
		{
			stepAnimation(keys, 4, 5);
		}
		setResultFlags();
		return keys;
	}

	/**
	 * key moves the position down and the next bit up, within 0..max, and the position then picks
	 * a 16-bit value; for example, with a table at 500 and position 3, bytes 506 and 507 are read.
	 */
	private static void stepAnimation(int keys, int key, int slot)
	{
		if (scrollSlots[slot + 2] <= 0)
			return;
		if ((keys & key) != 0)
		{
			scrollSlots[slot + 0]--;
			if (scrollSlots[slot + 0] < 0)
			{
				scrollSlots[slot + 0] = 0;
			}
		}
		if ((keys & (key + key)) != 0)
		{
			scrollSlots[slot + 0]++;
			if (scrollSlots[slot + 0] > scrollSlots[slot + 2])
			{
				scrollSlots[slot + 0] = scrollSlots[slot + 2];
			}
		}
		scrollSlots[slot + 1] = scrollSlots[slot + 4] + scrollSlots[slot + 0] * 2;
		scrollSlots[slot + 1] = (0xFF &
				packedData[scrollSlots[slot + 1] + 0])
				| ((0xFF
						& packedData[scrollSlots[slot + 1] + 1]) << 8);
	}

	/**
	 * Record "menu"+which: 2 header bytes, then 256 big-endian ints. Header bytes are used only
	 * for 1 and 3. Returns 1 if the record is missing or reading it throws, including a record
	 * that is too short.
	 */
	private static int loadMenu(int which)
	{
		int oom = 0;
		try
		{
			int i;
			if (which == 2) which = 1;
			byte[] buff = ResourceLoader.loadRecord("menu" + which);
			if (buff != null)
			{
				if (which == 1 || which ==3)
				{
					selectedIndex = buff[0];
					
					loadMode = buff[1];
				}

				for (i = 0; i < 256; ++i)
				{
					int j = 4 * i + 2;

					gameState[i] = ((buff[j+0]&0xFF)<<24) | ((buff[j+1]&0xFF)<<16) | ((buff[j+2]&0xFF)<<8) | (buff[j+3]&0xFF);
				}
			}
			else
			{
				oom = 1;
			}
		}
		catch (Exception e)
		{
			oom = 1;
		}
		
		return oom;
		
	}

	/**
	 * Writes the layout that loadMenu reads, 1030 bytes, under currentTeam, and returns 1 when the
	 * save fails.
	 */
	private static int saveMenu()
	{
		int oom = 0;
		int i;
		byte[] menu = new byte[2 + 256 * 4];
		menu[0] = (byte) selectedIndex;
		menu[1] = (byte) (SoundManager.isEnabled() ? 1 : 0);
		menu[1] = (byte) loadMode;

		for (i = 0; i < 256; ++i)
		{
			int j = 2 + 4 * i;
			menu[j + 0] = (byte) ((gameState[i]>>24) & 0xff);
			menu[j + 1] = (byte) ((gameState[i]>>16) & 0xff);
			menu[j + 2] = (byte) ((gameState[i]>> 8)&0xff);
			menu[j + 3] = (byte) ((gameState[i]   & 0xff));
		}

		if (!ResourceLoader.saveRecord("menu" + currentTeam, menu, 2 + 256 * 4))
		{
			oom = 1;
		}
		return oom;
	}

	/**
	 * Clears 240x320 and, on screens 3 and 5 only, draws a bar: at the bottom by default, on the
	 * left for orientation 1, on the right for 2.
	 */
	public static void drawProgressBar(Graphics g, int cur, int total)
	{
		int barPos;

		g.setColor(0x34373C);
		g.setClip(0,0,240,320);
		g.fillRect(0,0,240,320);

		g.setGrayScale(0xFF);
		if (Device.screen == 3 || Device.screen == 5)
		{
			if( Device.screen == 5 )
				setPointer(28,28);
			if( Platform.orientation != 1 && Platform.orientation != 2 )
			{
				barPos = 308;
				g.drawRect(59, 310, 123, 5);
			}else if( Platform.orientation == 1 )
			{
				barPos = 7;
				g.drawRect(5,79,5,163);
			}else{
				barPos = 228;
				g.drawRect(230,79,5,163);
			}
			if (cur > 0)
			{
				// Clamped fill: cur 50 of total 100 gives 60 px across or 80 px up.
				if (cur > total)
					cur = total;
				g.setColor(0xCB0900);
				if( Platform.orientation != 1 && Platform.orientation != 2 )
				{
					g.fillRect(60, barPos+3, 120 * cur / total, 4);
				}
				else
				{
					int len = 160 * cur / total;
					if( Platform.orientation == 1 )
						g.fillRect(barPos-1, 80, 4, len);
					else
						g.fillRect(barPos+3, 240 - len + 2, 4, len);
				}
			}
			// The image is placed next to the bar, on the side that faces the middle of the
			// screen.
			if (backgroundImage != null)
			{
				if( Platform.orientation == 1 || Platform.orientation == 2 )
				{
					if( Platform.orientation == 1 )
					{
						g.drawImage(backgroundImage, barPos + imageHeight+5+1, 160, Graphics.RIGHT | Graphics.VCENTER);
						return;
					}
					g.drawImage(backgroundImage, barPos - imageHeight, 160, Graphics.LEFT | Graphics.VCENTER);
					return;
				}
				g.drawImage(backgroundImage, 120, barPos - imageHeight, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * times chooses a stage: 1 does full setup and saving, 2 reloads, 3 loads menu3. Any throwable
	 * sets Device.skipRequested, and oom is returned unchanged.
	 */
	private static int setupMenu(int times, int oom)
	{
		try
		{
			switch (times)
			{
				case 1:
				{
					try
					{
						java.lang.String ver;
						// Splits "a.b.c"; for example, "1.2.3" gives 1, 2 and 3.
						if( (ver = ((MIDlet)Device.midlet).getAppProperty("MIDlet-Version")) != null )
						{
							int i0 = ver.indexOf('.', 0);
							versionParts[0] = Integer.parseInt(ver.substring(0, i0) );
							int i1 = ver.indexOf('.', i0+1);
							versionParts[1] = Integer.parseInt( ver.substring(i0+1,i1) );
							i1++;
							versionParts[2] = Integer.parseInt( ver.substring(i1, ver.length()) );
						}
					}catch(Exception e1)
					{
						// version stays 0.0.0 when it cannot be read
					}
					try
					{
						matchPairs = new byte[11][2];
						tableRows = new int[2][10];
						sectionBytes = new byte[2][39];
						offsetTable = new int[11][2];
					} catch (Exception e1) {
					}
					kitSprites = new Sprite[6];
					kitSprites[0] = Sprite.load("/mlb01.spr");
					kitSprites[1] = Sprite.load("/mlb02.spr");
					
					kitSprites[2] = Sprite.load("/mlb03.spr");
					kitSprites[3] = Sprite.load("/mlb04.spr");
					
					kitSprites[4] = Sprite.load("/mlb05.spr");
					kitSprites[5] = Sprite.load("/mlb06.spr");
					
					gameState[0]=0;
					gameState[1]=0;
					gameState[3]=1;
					gameState[236]=0;
					gameState[237]=0;
					gameState[195]=0;
					gameState[4]=1;

					// loadMenu below can overwrite this with the saved value.
					gameState[2]=selectedIndex;

					loadMenu(1);
					// The loaded value is replaced by the current sound state: 0 when enabled.
					if( SoundManager.isEnabled() ) gameState[0]=0;
					else gameState[0]=1;
					
					if( vibrateMode == 1 ) gameState[1]=0;
					else if( vibrateMode == 0 ) gameState[1]=1;
					
					if( active )
					{
						gameState[239] = MathUtil.min(gameState[239]+1, 7);
						active = false;
						gameState[240] = keyHistory[12];
						alertCode = 15;
					}
					
					// Saved at once so that the setup above is kept in the record.
					saveMenu();
					
					if( gameState[205] == 1 )
					{
						if(DebugLog.enabled) DebugLog.log("Change bg image, My Team has been set!");
						loadTeamImage();
					}
					break;
				}
				case 2:
					loadMenu(1);
					break;
				case 3:
					loadMenu(3);
					// This stage stores the sound state the other way round: 1 when enabled.
					if( SoundManager.isEnabled() ) gameState[0]=1;
					else gameState[0]=0;
					
					if( vibrateMode == 0 ) gameState[16]=1;
					else gameState[16]=0;
					break;
				default:	break;
			}
		}catch(Exception  e ){ Device.skipRequested = 1; }
		catch(OutOfMemoryError e ){ Device.skipRequested = 1; }
		catch(Error e ){ Device.skipRequested = 1; }
		return oom;
	}
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;

    /**
     * Shared scratch buffer that setLevelCell clears and refills on every call, so its content
     * lasts only until the next call.
     */
    public static TextBuffer commentary = new TextBuffer(200, 0);
    private static TextBuffer tempBuffer;
    public static int[] slotValues;

    public static boolean busy;

    public static int flipFlag;

    /**
     * Set by startLevelTransition: false on the menu path, true on the direct path.
     */
    private static boolean deferredLoad = false;
    public static int nextAction;
    public static int selectedLevel;
    public static int awaySide;
    public static int bonusCount;
    private static int currentLayout;
    private static int colCount;
    private static int cellWidth;
    private static int cellHeight;
    private static int stepCount;
    private static int eventCounter;

    public static int activeBank = 0;
    public static int altLangIndex = 1;
    /**
     * Set when a code-entry choice opens another menu; while it is true, item 68 skips its
     * save-and-return step.
     */
    private static boolean itemPending = false;
    /**
     * Number of slide steps for layout elements. Item 35 raises it only when dirty is set,
     * and item 36 clears it.
     */
    private static int fadeDelay;
    public static int lastPeriod;
    public static int currentPeriod;
    public static String appUrl;
    /** The referee's strictness: at 0 he may book a foul, as his booking roll allows. */
    public static int aiLevel;
    /** Each step lowers the referee's booking roll by 5 in 64. */
    public static int skillLevel;
    /** The kind of screen; on any but 1 the second logo is cut to its top part. */
    public static int deviceType;

    /**
     * Handles one menu event: type picks the screen group, param the item id, and code carries
     * input bits tested with fixed masks (0x50, 0x20, 3, 0x40). The code value is returned
     * unchanged, so the caller gets back exactly the bits it passed.
     */
    private static int processEvent(int type, int code, int param) {
        switch (type) {
            case 1:
                switch (param) {
                    case 2:
                        if ((code & 0x50) != 0) {
                            gameState[194] = 1;
                            GameLogic.gameMode = 1;
                            nextAction = 2;
                            // readShort on table slot gameState[230]*2+1 yields the team record
                            // offset. Slot 1 + gameState[200]*2 inside that record yields the
                            // entry offset, whose bytes 27 and 28 hold packed nibbles.
                            int teamPtr = readShort(gameState[230] * 2 + 1);
                            int slot = 0;
                            int entryPtr = readShort(teamPtr + 1 + gameState[200] * 2);
                            // The high nibble of byte 27, wrapped by MathUtil.wrapIndex with 9,
                            // goes to slot 202. The low nibble of byte 27 and both nibbles of byte
                            // 28 fill slots 5 to 7. Masking with 0xF after the shift drops the
                            // sign bits of negative bytes, so each value is 0 to 15.
                            gameState[202] = dataBytes[entryPtr + 27] >> 4 & 0xF;
                            gameState[202] = MathUtil.wrapIndex(gameState[202], 9);
                            gameState[203] = 3;
                            gameState[5] = dataBytes[entryPtr + 28] & 0xF;
                            gameState[6] = dataBytes[entryPtr + 28] >> 4 & 0xF;
                            gameState[7] = dataBytes[entryPtr + 27] & 0xF;
                        }
                        break;
                    case 27:
                        if ((code & 0x50) != 0) {
                            gameState[194] = 0;
                            GameLogic.gameMode = 3;
                            resetPlayerOrder();
                        }
                        break;
                    case 28:
                        // Change bits (mask 3) refresh preview 1 even when confirm bits arrive in
                        // the same code value.
                        if ((code & 3) != 0) {
                            cycleSelection(1);
                        }
                        if ((code & 0x50) != 0) {
                            // Only the first confirm stores the choice in 242/241 and sets the 205
                            // latch; a flags[0] value of 5 is never recorded there.
                            if (gameState[205] == 0 && flags[0] != 5) {
                                gameState[242] = flags[0];
                                gameState[241] = flags[1];
                                gameState[205] = 1;
                            }
                            gameState[191] = flags[0];
                            gameState[192] = flags[1];
                            gameState[194] = 2;
                            // Same record layout as item 2, but indexed by the current flags
                            // selection and written to slots 186 to 190 instead.
                            int teamPtr = readShort(gameState[191] * 2 + 1);
                            gameState[193] = dataBytes[teamPtr];
                            // Odd values load as they are and even values load one lower, so
                            // loadTeamData always receives an odd number: 4 loads 3, and 5 loads
                            // 5.
                            if ((gameState[193] & 1) != 0) {
                                shufflePermutation(gameState[193]);
                            } else {
                                shufflePermutation(gameState[193] - 1);
                            }
                            // Clears slot 185 and the blocks 30 to 139 and 162 to 183 before the
                            // new setup is filled in.
                            gameState[185] = 0;
                            for (int i = 0; i < 110; i++) {
                                gameState[30 + i] = 0;
                            }
                            for (int i = 0; i < 22; i++) {
                                gameState[162 + i] = 0;
                            }
                            int entryPtr = readShort(teamPtr + 1 + gameState[192] * 2);
                            gameState[189] = dataBytes[entryPtr + 27] >> 4 & 0xF;
                            gameState[190] = 3;
                            gameState[186] = dataBytes[entryPtr + 28] & 0xF;
                            gameState[187] = dataBytes[entryPtr + 28] >> 4 & 0xF;
                            gameState[188] = dataBytes[entryPtr + 27] & 0xF;
                            // Slots 10 to 29 start as the identity order 0 to 19.
                            for (int i = 0; i < 20; i++) {
                                gameState[10 + i] = i;
                            }
                            changeScene(25);
                        }
                        break;
                    case 29:
                        if ((code & 3) != 0) {
                            cycleSelection(2);
                        }
                        if ((code & 0x20) != 0) {
                            GameLogic.gameMode = 0;
                        }
                        break;
                    case 31:
                    case 32:
                        if ((code & 3) != 0) {
                            // On a change, offsetTable is refilled from flags[1] and flags[2].
                            // refreshFormation runs on every event for items 31 and 32, not only
                            // on changes.
                            ResourceLoader2.loadTable(flags[1], flags[2], offsetTable);
                        }
                        setFormationFlags();
                        break;
                    case 33:
                        if ((code & 3) != 0) {
                            boolean soundOn;
                            // A flags[0] value of 0 turns sound on, and the test sound plays only
                            // after it has been enabled.
                            SoundManager.setEnabled(soundOn = flags[0] == 0);
                            if (soundOn) {
                                GameLogic.playEventSound(0);
                            }
                        }
                        break;
                    case 35:
                        if ((code & 3) != 0) {
                            selectedLevel = flags[1];
                            SoundManager.setVibrateEnabled((selectedLevel == 0));
                            if (selectedLevel == 0)
                                SoundManager.vibrate(200);
                        }
                        break;
                    case 78:
                        if ((code & 0x50) != 0) {
                            gameState[242] = flags[0];
                            gameState[241] = flags[1];
                            loadTeamImage();
                            if (gameState[205] != 0) {
                                changeScene(12);
                            } else {
                                gameState[205] = 1;
                                changeScene(2);
                            }
                            saveMenu();
                        }
                        if ((code & 0x20) != 0 && gameState[205] != 0) {
                            changeScene(12);
                        }
                        // falls through
                    case 38:
                        // Item 78 arrives here without a break, so its change bits also refresh
                        // preview 1.
                        if ((code & 3) != 0) {
                            cycleSelection(1);
                            // Only item 78 copies a level row. With base = 6*flags[1]-2, entries
                            // base+2 to base+7 are 6*flags[1] to 6*flags[1]+5, so flags[1]=1
                            // copies levelData[team][6..11] into flags[2..7].
                            if (param == 78) {
                                int team = flags[0];
                                int base = 6 * flags[1] - 2;
                                flags[2] = levelData[team][base + 2];
                                flags[3] = levelData[team][base + 3];
                                flags[4] = levelData[team][base + 4];
                                flags[5] = levelData[team][base + 5];
                                flags[6] = levelData[team][base + 6];
                                flags[7] = levelData[team][base + 7];
                            }
                        }
                        break;
                    case 61:
                        if ((code & 0x50) != 0)
                            startLevelTransition(true);
                        break;
                    case 64:
                        if ((code & 0x50) != 0)
                            changeScene(25);
                        break;
                    case 67:
                        if ((code & 0x50) != 0) {
                            gameState[184] = 1;
                            resetStats(true);
                        }
                        break;
                    case 68:
                        // Reads SoundManager.heldKeys directly instead of the code argument.
                        if ((SoundManager.heldKeys & 0x40) != 0 && flags[0] != 0) {
                            if (flags[0] == 0) {
                                changeScene(25);
                            } else {
                                switch (flags[0]) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                        itemPending = true;
                                        gameState[255] = 100;
                                        changeScene(1);
                                        break;
                                    case 5:
                                        clearSlotSelections();
                                        break;
                                    case 6:
                                        clearCellSelections();
                                        break;
                                    case 7:
                                        for (int i = 0; i < 20; i++) {
                                            // Choice 7 sets bit 8 in the first char of entries 2,
                                            // 5, ... 59 of the active text bank and sets
                                            // squadState[40] to squadState[59] to 1.
                                            textTable[activeBank][i * 3 + 2][0] |= 8;
                                            squadState[40 + i] = 1;
                                        }
                                        break;
                                    case 8:
                                        resetValueTable();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Choices that leave itemPending false persist squadState and bestTimes through
                            // runWithState with true, clear slot 240 and return to menu 25.
                            if (!itemPending) {
                                runWithState(squadState, 31, true);
                                runWithState(bestTimes, 32, true);
                                gameState[240] = 0;
                                changeScene(25);
                            }
                        }
                        break;
                    case 70:
                        if ((code & 0x50) != 0) {
                            // The first confirm sets slot 8 and shows menu 38. The break leaves
                            // the switch, so only later confirms reach changeScene.
                            if (gameState[8] == 0) {
                                gameState[8] = 1;
                                changeScene(38);
                                break;
                            }
                            changeScene(currentTeam, 0);
                        }
                        break;
                    case 73:
                    case 74:
                    case 75:
                    case 76:
                    case 77:
                        if ((code & 0x50) != 0) {
                            // When slot 205 equals 1, the stored choice in 241/242 becomes the
                            // entry and team; otherwise both start at 0.
                            if (gameState[205] == 1) {
                                gameState[200] = gameState[241];
                                gameState[230] = gameState[242];
                            } else {
                                gameState[200] = 0;
                                gameState[230] = 0;
                            }
                            gameState[232] = 0;
                            gameState[201] = 1;
                            GameLogic.gameMode = 5;
                            gameState[194] = 0;
                            ActorStateMachine.teamFlags[0][0] |= 2;
                            // The item id picks the tier: items 73 to 77 set Progress.level to 0,
                            // 2, 4, 8 or 10. These are the boundaries tested when type 3 item 10
                            // advances a level.
                            switch (param) {
                                case 73:
                                    eventCounter = 1;
                                    stepCount = 2;
                                    Progress.level = 0;
                                    break;
                                case 74:
                                    eventCounter = 2;
                                    stepCount = 2;
                                    Progress.level = 2;
                                    break;
                                case 75:
                                    eventCounter = 3;
                                    stepCount = 4;
                                    Progress.level = 4;
                                    break;
                                case 76:
                                    eventCounter = 4;
                                    stepCount = 2;
                                    Progress.level = 8;
                                    break;
                                case 77:
                                    eventCounter = 5;
                                    stepCount = 5;
                                    Progress.level = 10;
                                    break;
                                default:
                                    break;
                            }
                            resetStats(false);
                            resetPlayerOrder();
                        }
                        break;
                    case 79:
                        if ((code & 0x50) != 0) {
                            commitSwap();
                        }
                        break;
                    case 80:
                        if ((code & 3) != 0) {
                            // The cell shows the choice as a one-based number, so flags[0]=0
                            // displays 1.
                            setLevelCell(0, 0, flags[0] + 1);
                            scrollOffset = 0;
                        }
                        // Slot 240 decides whether confirming calls setupMatch or a plain
                        // changeScene.
                        if ((SoundManager.heldKeys & 0x50) != 0) {
                            gameState[239] = flags[0];
                            if (gameState[240] != 0)
                                setupMatch(228, 0, 36, 37, 0, 1, 22, 0, 315);
                            else
                                changeScene(currentTeam, 0);
                        }
                        break;
                    case 81:
                        currentLayout = 81;
                        colCount = 272;
                        cellWidth = 277;
                        // cellHeight is the inclusive span from colCount to 276: 276 - 272 + 1 =
                        // 5.
                        cellHeight = 276 - colCount + 1;
                        break;
                    case 82:
                        currentLayout = 82;
                        colCount = 282;
                        cellWidth = 298;
                        cellHeight = 16;
                        break;
                    case 83:
                        // Items 83 and 84 change only currentLayout and cellWidth; colCount and
                        // cellHeight keep the values set by the last item 81 or 82.
                        currentLayout = 80;
                        cellWidth = 165;
                        break;
                    case 84:
                        currentLayout = 32;
                        cellWidth = 166;
                        break;
                    case 85:
                        if (gameState[205] == 1) {
                            gameState[200] = gameState[241];
                            gameState[230] = gameState[242];
                        } else {
                            gameState[200] = 0;
                            gameState[230] = 0;
                        }
                        gameState[232] = 0;
                        gameState[201] = 1;
                        GameLogic.gameMode = 2;
                        nextAction = 2;
                        gameState[194] = 0;
                        resetStats(false);
                        resetPlayerOrder();
                        break;
                    case 86:
                        // Until item 81 or 82 has run, cellHeight keeps its default of 0, so the
                        // reset is skipped.
                        if ((code & 3) != 0 && cellHeight != 0) {
                            scrollOffset = 0;
                        }
                        break;
                    case 87:
                        // high byte set: the low 24 bits name a scene, else a menu
                        if ((code & 0x50) != 0 && flags[2] != -1) {
                            if (flags[2] >> 24 != 0) {
                                changeScene(currentTeam, flags[2] & 0xFFFFFF);
                            } else {
                                // A menu value opens that menu, as in the flags[3] branch below.
                                // A value of -1 in either disables that branch.
                                changeScene(flags[2]);
                            }
                        }
                        if ((code & 0x20) != 0 && flags[3] != -1) {
                            if (flags[3] >> 24 != 0) {
                                changeScene(currentTeam, flags[3] & 0xFFFFFF);
                                break;
                            }
                            changeScene(flags[3]);
                        }
                        break;
                    case 138:
                    case 139:
                        if ((code & 0x50) != 0) {
                            int slot;
                            if (param == 138)
                                slot = 208;
                            else
                                slot = 209;
                            // Item 138 checks slot 208 and item 139 checks slot 209; only the
                            // value 171 switches to screen 8.
                            if (gameState[slot] == 171)
                                Device.setScreen(8);
                        }
                        break;
                    default:
                        break;
                }
                // After the item switch, ids 5 to 24 map to selections 0 to 19 in the active bank;
                // for example, param 7 gives index 2.
                if (param >= 5 && param <= 24) {
                    if ((code & 0x50) != 0) {
                        int index = (param - 5);
                        handleSelection(index, activeBank);
                    }
                }
                break;
            case 2:
                switch (param) {
                    case 7:
                        if ((code & 0x40) != 0) {
                            loadCounters(true);
                            // Passes type 2 into changeScene, which then uses gameState[0] as the
                            // load mode.
                            changeScene(type, gameState[0]);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (param) {
                    case 1:
                        if ((code & 0x40) != 0) {
                            SoundManager.setEnabled((flags[0] == 1));
                            GameLogic.playEventSound(15);
                        }
                        break;
                    case 4:
                        if ((code & 0x40) != 0) {
                            selectedLevel = flags[2];
                            SoundManager.setVibrateEnabled((selectedLevel == 1));
                            if (selectedLevel == 1)
                                SoundManager.vibrate(200);
                        }
                        break;
                    case 10:
                        if ((code & 0x40) != 0) {
                            // Phase 6 advances Progress.level; any other phase just restarts at
                            // phase 0 with no delay.
                            if (Progress.phase == 6) {
                                int i = Progress.level;
                                Progress.tick = 0;
                                Progress.level += 1;
                                // An animation plays when the step crosses a tier start (2, 4, 8,
                                // 10) or passes 14. Going from level 3 to 4 meets i<4 && level>3,
                                // which gives animation 7, phase 4 and delay 30. Going from 4 to 5
                                // meets no test and restarts at phase 0.
                                if ((i < 2 && Progress.level > 1) || (i < 4 && Progress.level > 3) || (i < 8 && Progress.level > 7) || (i < 10 && Progress.level > 9) || Progress.level > 14) {
                                    Platform.react(7);
                                    Progress.phase = 4;
                                    Progress.delay = 30;
                                } else {
                                    Progress.phase = 0;
                                    Progress.delay = 0;
                                }
                            } else {
                                Progress.phase = 0;
                                Progress.delay = 0;
                            }
                            Device.setScreen(6);
                        } else if ((code & 0x20) != 0)
                            if (Progress.phase == 6) {
                                Progress.phase = 0;
                                Progress.delay = 0;
                                Device.setScreen(6);
                            } else {
                                Device.selected = 11;
                                Device.setScreen(3);
                            }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return code;
    }

    /**
     * Moves to another screen. Type 3 handles returns from play, type 2 the loading screen, and
     * type 1 menu exits and match start. Type 1 params 0 and 2 share the tail that sets
     * orientation, the key latch and actor slots; other params return early.
     */
    public static void changeScene(int type, int param) {
        // Only the match start (type 1, param 0) clears this, so GameLogic.keyLatched ends false
        // on a fresh match and true after param 2.
        boolean latchKeys = true;
        switch (type) {
            case 3:
                // setPointer's arguments depend first on replay mode, then on game state 1 with
                // any of the substate bits 4097. The replay path also clears the pending input,
                // music and demo flags.
                if (Platform.replayMode) {
                    setPointer(339, 28);
                    Platform.pendingLeft = false;
                    Platform.musicOn = false;
                    Platform.pendingUp = false;
                    Platform.demoMode = false;
                } else if (GameLogic.gameState == 1 && (GameLogic.substate & 4097) != 0) setPointer(28, 340);
                else setPointer(28, 28);
                switch (param) {
                    case 2:
                        Device.selected = 32;
                    // Param 2 falls into param 3 after selecting 32, and param 3 overrides that
                    // with 5. Both then open screen 3 with busy set.
                    case 3:
                        if (param == 3) Device.selected = 5;
                        inputMode = 0;
                        busy = true;
                        Device.setScreen(3);
                        return;
                    case 0:
                        GameLogic.keyLatched = false;
                        // With a positive slot 1, the next period starts. Otherwise the round
                        // resets only when lastPeriod differs from currentPeriod, and the clock is
                        // updated.
                        if (gameState[1] > 0) {
                            GameLogic.startPeriod(++GameLogic.currentPeriod);
                        } else {
                            if (lastPeriod != currentPeriod)
                                GameLogic.resetRound();
                            GameLogic.updateClock();
                        }
                        Device.setScreen(6);
                        dirtyFlag = 0;
                        return;
                    case 1:
                        inputMode = 0;
                        busy = false;
                        // Param 1 stores squadState and bestTimes with false before returning to
                        // screen 3, clearing the selection and the highlight.
                        runWithState(squadState, 31, false);
                        runWithState(bestTimes, 32, false);
                        Device.selected = -1;
                        Device.setScreen(3);
                        highlightFlag = false;
                        return;
                    default:
                        return;
                }
            case 2:
                Device.selected = -1;
                // Sound is on only for load mode 0, and loadMode is set before createLoadingImage
                // runs.
                SoundManager.setEnabled((param == 0));
                loadMode = param;
                createLoadingImage();
                Device.setScreen(2);
                return;
            case 1:
                switch (param) {
                    case 3:
                        busy = false;
                        Device.selected = 2;
                        runWithState(squadState, 31, false);
                        runWithState(bestTimes, 32, false);
                        Device.setScreen(3);
                        changeScene(2);
                        highlightFlag = false;
                        return;
                    case 4:
                        // When busy, param 4 acts as param 2 through a recursive call, which
                        // reaches the shared tail without match setup.
                        if (busy) {
                            changeScene(type, 2);
                        } else
                            changeScene(2);
                        return;
                    case 5:
                        // Slot data is saved only when gameState exists. The URL is then opened,
                        // any exception is ignored, and the MIDlet ends either way.
                        if (gameState != null) {
                            saveMenu();
                            saveMenu();
                        }
                        try {
                            Device.midlet.openUrl(appUrl);
                        } catch (Exception exception) {
                        }
                        ((MIDlet) Device.midlet).notifyDestroyed();
                        return;
                    case 1:
                        if (gameState != null) {
                            saveMenu();
                            saveMenu();
                        }
                        Device.setState(4);
                        return;
                    // Order matters here: prepareMatch and GameLogic.init run before setupTeams
                    // reads slots 200, 230, 201 and 232, and the clock length comes from
                    // stepSizes.
                    case 0:
                        ActorStateMachine.resetBuffers();
                        busy = false;
                        GameLogic.pendingAction = gameState[9];
                        latchKeys = false;
                        clearTeamFlags();
                        GameLogic.init();
                        setupTeams(gameState[200], gameState[230], gameState[201], gameState[232], 2, 0);
                        GameLogic.startClock(stepSizes[gameState[3]]);
                        // Slot 194 picks the colour scheme: 0 uses a random scheme only in game
                        // mode 3, 1 takes slot 195, and other values are random. nextInt() & 1
                        // keeps just the low bit, giving 0 or 1.
                        switch (gameState[194]) {
                            case 0:
                                if (GameLogic.gameMode == 3)
                                    Platform.colorScheme = random.nextInt() & 1;
                                else
                                    Platform.colorScheme = 0;
                                break;
                            case 1:
                                Platform.colorScheme = gameState[195];
                                break;
                            default:
                                Platform.colorScheme = random.nextInt() & 1;
                                break;
                        }
                        // Scheme 0 starts at position 222; any other scheme starts at 244.
                        if (Platform.colorScheme == 0)
                            GameLogic.startPosition = 222;
                        else
                            GameLogic.startPosition = 244;
                        break;
                    case 2:
                        break;
                    default:
                        return;
                }
                // The param 0 path has just cleared busy, so refreshPositions runs only on the
                // param 2 path while busy.
                if (busy) refreshPositions();
                // Slot 235 values 0 and 1 map directly; any other value gives orientation 2.
                if (gameState[235] == 0)
                    Platform.orientation = 0;
                else if (gameState[235] == 1)
                    Platform.orientation = 1;
                else Platform.orientation = 2;
                selectedLevel = gameState[1];
                Device.setScreen(5);
                GameLogic.keyLatched = latchKeys;
                // Slots 5 to 7 hold nibbles of 0 to 15 (item 2 of processEvent fills them) and are
                // stored one higher, so 0 becomes 1.
                ActorStateMachine.slotIndices[0] = (byte) (gameState[5] + 1);
                ActorStateMachine.slotIndices[1] = (byte) (gameState[6] + 1);
                ActorStateMachine.slotIndices[2] = (byte) (gameState[7] + 1);
                return;
            default:
                break;
        }
    }

    /**
     * Adjusts one element rectangle before drawing and returns whether the caller should still
     * draw it. The arithmetic uses rect[0..3] as the element's x, y, width and height and
     * rect[4..7] as the area it sits in, and writes results back into rect.
     */
    private static boolean layoutElement(int type, short[] rect, int itemId) {
        boolean drawDefault = true;
        switch (type) {
            case 1:
                if (itemId == 33) {
                    // progress bar: red background, green fill scaled out of 5000
                    short x = rect[0];
                    short y = rect[1];
                    short width = rect[2];
                    short height = rect[3];
                    // drawCount grows by one per bar, so successive bars read consecutive
                    // lineupOrder entries starting at offset scrollSlots[5]. The value then indexes
                    // barWidths.
                    int valueIndex = lineupOrder[drawCount + scrollSlots[5]];
                    // Fill is a share of 5000: width 100 with a value of 2500 fills 100*2500/5000
                    // = 50 pixels. Multiplying before dividing keeps the integer result precise.
                    int fillWidth = barWidths[valueIndex] * width / 5000;
                    // The clip resets to the full 240 by 320 area so a clip left by earlier
                    // drawing cannot cut the bar.
                    activeGraphics.setClip(0, 0, 240, 320);
                    activeGraphics.setColor(13631488);
                    activeGraphics.fillRect(x, y, width, height);
                    activeGraphics.setColor(53248);
                    activeGraphics.fillRect(x, y, fillWidth, height);
                    activeGraphics.setColor(0);
                    activeGraphics.drawRect(x, y, width, height);
                    drawCount++;
                    // The bar has already been drawn here, so the default draw is skipped.
                    drawDefault = false;
                }
                if (itemId == 35 && dirty) {
                    fadeDelay = 15;
                }
                if (itemId == 36) {
                    fadeDelay = 0;
                }
                if (itemId == 1) {
                    rect[0] = rect[4];
                    // Item 1 sits at the area's left edge, centred vertically: area y 100, area
                    // height 40 and element height 10 give 100 + 20 - 5 = 115.
                    rect[1] = (short) (rect[5] + rect[7] / 2 - rect[3] / 2);
                }
                if (itemId >= 2 && itemId <= 11) {
                    // Items 2 to 11 take positions from offsetTable row itemId - 1, scaled by the
                    // area size and divided by fixed constants, then moved up by half their height
                    // minus one.
                    rect[0] = (short) (rect[4] + offsetTable[itemId - 1][1] * rect[6] / 32015);
                    rect[1] = (short) (rect[5] + offsetTable[itemId - 1][0] * rect[7] / 16942);
                    rect[1] -= rect[3] / 2 - 1;
                }
                if (itemId == 30) {
                    // Item 30 is centred horizontally and placed a quarter of the free height
                    // down. Area height 200 and element height 40 give 160/4 = 40; with flags[1]=4
                    // it moves up a further 160/6 = 26, ending at 14.
                    rect[0] = (short) (rect[4] + (rect[6] - rect[2]) / 2);
                    rect[1] = (short) (rect[5] + (rect[7] - rect[3]) / 4);
                    if (flags[1] == 4) {
                        rect[1] -= (short) ((rect[7] - rect[3]) / 6);
                    }
                    if (flags[1] == 3) {
                        rect[1] -= (short) ((rect[7] - rect[3]) / 8);
                    }
                } else if (itemId == 31) {
                    rect[0] = (short) (rect[4] + (rect[6] - rect[2]) / 2);
                    // Item 31 sits three quarters down; flags[1] values of 4 and 3 push it lower
                    // by a quarter or an eighth of the free height.
                    rect[1] = (short) (rect[5] + (rect[7] - rect[3]) * 3 / 4);
                    if (flags[1] == 4) {
                        rect[1] += (short) ((rect[7] - rect[3]) / 4);
                    }
                    if (flags[1] == 3) {
                        rect[1] += (short) ((rect[7] - rect[3]) / 8);
                    }
                } else if (itemId == 32) {
                    // Item 32 is three quarters across and vertically centred; flags[1]=3 moves it
                    // left by an eighth of the free width.
                    rect[0] = (short) (rect[4] + (rect[6] - rect[2]) * 3 / 4);
                    rect[1] = (short) (rect[5] + (rect[7] - rect[3]) / 2);
                    if (flags[1] == 3) {
                        rect[0] -= (short) ((rect[6] - rect[2]) / 8);
                    }
                }
                // After the per-item placement, flags[1]=1 moves all of items 30 to 32 left by an
                // eighth of the free width.
                if (flags[1] == 1 && itemId >= 30 && itemId <= 32) {
                    rect[0] -= (short) ((rect[6] - rect[2]) / 8);
                }
                break;
            case 3:
                if (itemId == 35 && dirty) {
                    fadeDelay = 10;
                }
                if (itemId == 36) {
                    fadeDelay = 0;
                }
                break;
            default:
                break;
        }
        // While a slide is active, every element in both cases is shifted right by cursorStep
        // pixels.
        if (fadeDelay > 0) {
            rect[0] += cursorStep;
        }
        // Each call below fadeDelay adds one pixel and sets dirtyFlag so another frame is drawn;
        // with fadeDelay 15 the offset grows to 15 over 15 calls. Item 36 sets fadeDelay to 0,
        // which stops the shift at once.
        if (cursorStep < fadeDelay) {
            cursorStep++;
            dirtyFlag = 1;
        }
        return drawDefault;
    }

    /**
     * Both paths set game mode 1 and slot 194 to 2, then open a menu. The menu path clears
     * deferredLoad and branches on slot 184: 0 resets stats and opens menu 21, otherwise menu 13
     * opens.
     */
    private static void startLevelTransition(boolean fromMenu) {
        if (fromMenu) {
            GameLogic.gameMode = 1;
            gameState[194] = 2;
            deferredLoad = false;
            if (gameState[184] == 0) {
                resetStats(true);
                changeScene(21);
                return;
            }
            changeScene(13);
            return;
        }
        // The direct path sets deferredLoad and always opens menu 21 without resetting stats.
        GameLogic.gameMode = 1;
        gameState[194] = 2;
        deferredLoad = true;
        changeScene(21);
    }

    /**
     * Writes a number into one grid cell through the shared commentary buffer. The grid receives
     * copy() rather than the buffer itself, which the next call clears.
     */
    public static void setLevelCell(int row, int col, int value) {
        commentary.setLength(0);
        commentary.append(value);
        cellGrid[row][col] = commentary.copy();
    }
    /**
     * Count of substitutions applied so far, which is also the index of the next substitutionQueue pair to
     * fill.
     */
    public static int substitutionCount;

   // Copies a zero-terminated single-byte string into the shared commentary buffer.
   private static TextBuffer byteToString(byte[] bytes, int offset, int length) {
      // The scan shortens length to the first zero byte, so a string shorter than its field ends
      // early.
      for(int i = 0; i < length; ++i) {
         if(bytes[i + offset] == 0) {
            length = i;
            break;
         }
      }

      commentary.setLength(length);

      for(int i = 0; i < length; ++i) {
         // Masking with 255 maps signed bytes to chars 0 to 255 rather than negative values.
         commentary.setCharAt(i, (char)(bytes[i + offset] & 255));
      }

      return commentary.copy();
   }

   // Decodes multi-byte sequences; a length of -1 means "up to the terminating zero".
   public static TextBuffer decodeUtf8(char[] chars, int offset, int length) {
      if(length == -1) {
         // Counts chars up to the first zero, so length ends as the number of chars before the
         // terminator (0 for an empty string).
         length = 0;
         for(int i = 0; chars[i + offset] != 0; ++i) {
            length = i + 1;
         }
      }

      char[] decoded = new char[length];

      for(int i = 0; i < length; ++i) {
         if((chars[i + offset] & 128) != 0) {
            int byteCount = 1;

            // Counts the leading one bits of a lead char. For 0xC3 (11000011), bit 6 is set and
            // bit 5 is clear, so byteCount becomes 2. The loop is capped at 7.
            while((chars[i + offset] & 1 << 7 - byteCount) != 0 && byteCount < 7) {
               ++byteCount;
            }

            // Keeps only the payload bits below the marker bits. For 0xC3 with byteCount 2, the
            // mask is (1 << 5) - 1 = 31, giving 3.
            int code = chars[i + offset] & (1 << 7 - byteCount) - 1;

            while(byteCount > 1) {
               // Each continuation char adds its low 6 bits. Advancing offset makes later reads of
               // i + offset skip the consumed chars, and decrementing length keeps the output
               // count aligned. For 0xC3 0xA9 this gives 3 << 6 | 0x29 = 0xE9.
               code = code << 6 | chars[i + offset + 1] & 63;
               --length;
               --byteCount;
               ++offset;
            }

            decoded[i] = (char)code;
         } else {
            decoded[i] = chars[i + offset];
         }

         // A zero ends decoding and becomes the final length. After a multi-byte sequence, offset
         // has moved, so this tests the last consumed continuation char.
         if(chars[i + offset] == 0) {
            length = i;
            break;
         }
      }

      // The decoded array can be longer than length when sequences were merged. Only the first
      // length chars form the result.
      return new TextBuffer(decoded, 0, length);
   }

   /**
    * Same scheme as the char[] overload, but the caller supplies an exact length. The & 128 test
    * works on signed bytes because the sign bit is bit 7.
    */
   private static TextBuffer decodeUtf8(byte[] bytes, int offset, int length) {
      char[] decoded = new char[length];

      for(int i = 0; i < length; ++i) {
         if((bytes[i + offset] & 128) != 0) {
            int byteCount = 1;

            while((bytes[i + offset] & 1 << 7 - byteCount) != 0 && byteCount < 7) {
               ++byteCount;
            }

            int code = bytes[i + offset] & (1 << 7 - byteCount) - 1;

            while(byteCount > 1) {
               code = code << 6 | bytes[i + offset + 1] & 63;
               --length;
               --byteCount;
               ++offset;
            }

            decoded[i] = (char)code;
         } else {
            // Only reached when the top bit is clear, so the byte is non-negative and the cast
            // keeps its value.
            decoded[i] = (char)bytes[i + offset];
         }

         if(bytes[i + offset] == 0) {
            length = i;
            break;
         }
      }

      return new TextBuffer(decoded, 0, length);
   }

   /**
    * Side one uses flags[0] as team and flags[1] as kit, and side two uses flags[2] and flags[3].
    * Names are loaded before colours, and colours before sprites.
    */
   private static void buildShirtMenu(boolean hasSecond) {
      loadSlotData(0, flags[0]);
      int team1 = flags[0];
      int kit1 = flags[1];
      int team2 = 0;
      int kit2 = 0;
      setSlotFlags(computeLineupValue(team1, kit1), 20);
      // The count byte at the team entry is the number of kit records. It is stored with bit 7
      // set.
      counterFlags[1] = (byte)(dataBytes[readShort(flags[0] * 2 + 1)] | 128);
      if(hasSecond) {
         loadSlotData(1, flags[2]);
         team2 = flags[2];
         kit2 = flags[3];
         setSlotFlags(computeLineupValue(team2, kit2), 30);
         counterFlags[3] = (byte)(dataBytes[readShort(flags[2] * 2 + 1)] | 128);
      }

      computeShirtColors(team1, kit1, team2, kit2, hasSecond);
      buttons[2] = kitSprites[flags[0]];
      if(hasSecond) {
         buttons[3] = kitSprites[flags[2]];
      }

      // Must run after computeShirtColors, since the sheet is cut using the freshly written
      // sectionBytes[0].
      buttons[0] = Sprite.loadSheet("/mshirt.png", sectionBytes[0], 0, 13, 1, false);
      if(hasSecond) {
         buttons[1] = Sprite.loadSheet("/mshirt.png", sectionBytes[1], 0, 13, 1, false);
      }

   }

   private static void fillTeamSheet() {
      int[] lineColors = new int[]{12355349, 1094478, 2663930, 15478582, 0};
      // Row 0 of formationTable is read per line, and rows 1 and up hold how many slots each of
      // the five lines gets. The formation chosen in gameState[202] selects row gameState[202] +
      // 1.
      int formationRow = gameState[202] + 1;
      int slot = 0;

      for(int line = 0; line < 5; ++line) {
         for(int count = formationTable[formationRow][line]; count > 0; --count) {
            flags[10 + slot] = formationTable[0][line];
            // Slots alternate between two colour and code pairs by parity, so slot 0 gets code 2,
            // slot 1 gets code 1, and so on.
            if((slot & 1) == 0) {
               flags[10 + slot] = 3026477;
               flags[220 + slot] = 2;
            } else {
               flags[10 + slot] = 5395024;
               flags[220 + slot] = 1;
            }

            flags[61 + slot] = lineColors[line];
            if(line < 4) {
               // Only the first four lines get a flags[240 + slot] value, running 4 to 7.
               flags[240 + slot] = 4 + line;
            }

            // Either a squadState bit in mask 504 for the player in lineupOrder[slot], or bit 64 of
            // the player's textTable flags, overrides the slot colour.
            if((squadState[lineupOrder[slot]] & 504) != 0) {
               flags[10 + slot] = 12040119;
            }

            if((textTable[activeBank][2 + 3 * slot][0] & 64) != 0) {
               flags[10 + slot] = 12040119;
            }

            ++slot;
         }
      }

      // flags[9] holds the captain slot, and 255 means none. If the captain is the current slot,
      // that slot alone is marked with code 4. Otherwise the current slot is marked with code 0
      // and any captain keeps code 4.
      if(captainFlag != 0) {
         int captain;
         if((captain = flags[10 - 1]) == currentIndex) {
            flags[10 + currentIndex] = 16070205;
            flags[220 + currentIndex] = 4;
         } else {
            flags[10 + currentIndex] = 16777215;
            flags[220 + currentIndex] = 0;
            if(captain != 255) {
               flags[10 + captain] = 14688552;
               flags[220 + captain] = 4;
            }
         }
      }

      int target = 30;
      // Copies the 11 entries of the selected palette row into flags[30] to flags[40].
      int palette = gameState[10 + 192];

      for(int i = 0; i < 11; ++i) {
         flags[target] = paletteData[palette][i];
         ++target;
      }

   }

    private static void cycleSelection(int v) {
        // Maps the cursor to the kit slot of its pair. currentIndex 2 or 3 gives slot 3, whose
        // team sits in flags[2].
        int slot = currentIndex / 2 * 2 + 1;
        byte totalOptions = dataBytes[readShort(flags[slot - 1] * 2 + 1)];
        // An even cursor means the team changed, so the kit resets to 0 and the name list for that
        // row is reloaded.
        if ((currentIndex & 1) == 0) {
            flags[slot] = 0;
            counterFlags[slot] = (byte) (totalOptions | 128);
            loadSlotData(currentIndex / 2, flags[slot - 1]);
        }
        // Wraps the kit index: -1 becomes totalOptions - 1, and totalOptions becomes 0.
        if (flags[slot] < 0) {
            flags[slot] = totalOptions - 1;
        }
        if (flags[slot] >= totalOptions) {
            flags[slot] = 0;
        }
        computeShirtColors(flags[0], flags[1], flags[2], flags[3], (v == 2));
        buttons[0] = Sprite.loadSheet("/mshirt.png", sectionBytes[0], 0, 13, 1, false);
        buttons[2] = kitSprites[flags[0]];
        if (v == 2) {
            buttons[3] = kitSprites[flags[2]];
        }
        setSlotFlags(computeLineupValue(flags[0], flags[1]), 20);
        if (v == 2) {
            buttons[1] = Sprite.loadSheet("/mshirt.png", sectionBytes[1], 0, 13, 1, false);
            setSlotFlags(computeLineupValue(flags[2], flags[3]), 30);
        }
    }

    private static void computeShirtColors(int team1, int shirt1, int team2, int shirt2, boolean hasSecond) {
        int[] offset = new int[]{0, 0};
        int[] variant = new int[]{0, 0};
        int[] resolved = new int[2];
        // Resolves the kit record offset in two steps: the team's entry offset, then the kit's
        // 16-bit offset inside that entry.
        offset[0] = readShort(shirt1 * 2 + readShort(team1 * 2 + 1) + 1);
        if (hasSecond) {
            offset[1] = readShort(shirt2 * 2 + readShort(team2 * 2 + 1) + 1);
        }
        // Try other kit variants while both teams would wear clashing colours.
        if (hasSecond && sameShirtColor(offset[0], offset[1], variant[0], variant[1])) {
            // A variant of 4 reads the colour bytes four positions later in the kit record. The
            // second side's alternate is tried first, then the first side's alternate.
            variant[1] = 4;
            if (sameShirtColor(offset[0], offset[1], variant[0], variant[1])) {
                variant[0] = 4;
                variant[1] = 0;
                if (sameShirtColor(offset[0], offset[1], variant[0], variant[1])) {
                    variant[1] = 4;
                    variant[0] = 0;
                }
            }
        }
        // Start of the colour table, placed right after dataBytes[0] 16-bit offsets. Each entry is
        // 4 bytes, and its low 24 bits are RGB.
        int tbl = dataBytes[0] * 2 + 1;
        for (int i = 0; i < 2; i++) {
            int flag = offset[i] + 20 + variant[i];
            // The top two bits of the kit colour byte select a mode, and its low six bits index
            // the colour table.
            resolved[i] = dataBytes[flag] >> 6 & 3;
            int lo = dataBytes[flag] & 0x3F;
            tableRows[i][0] = readInt(tbl + lo * 4) & 0xFFFFFF;
            tableRows[i][3] = readInt(tbl + (dataBytes[flag] & 0x3F) * 4) & 0xFFFFFF;
            tableRows[i][1] = readInt(tbl + (dataBytes[flag] & 0x3F) * 4) & 0xFFFFFF;
            tableRows[i][4] = readInt(tbl + (dataBytes[(flag + 2)] & 0x3F) * 4) & 0xFFFFFF;
            tableRows[i][2] = readInt(tbl + (dataBytes[(flag - 1)] & 0x3F) * 4) & 0xFFFFFF;
            colorValues[i * 2] = tableRows[i][0];
            colorValues[i * 2 + 1] = readInt(tbl + (dataBytes[(flag + 1)] & 0x3F) * 4) & 0xFFFFFF;
            // Mode 2 replaces colour 3 with the secondary colour. Mode 1 also replaces colour 1,
            // so both shaded parts take the secondary colour.
            if (resolved[i] == 2) {
                tableRows[i][3] = colorValues[i * 2 + 1];
            } else {
                if (resolved[i] == 1) {
                    tableRows[i][3] = colorValues[i * 2 + 1];
                    tableRows[i][1] = colorValues[i * 2 + 1];
                }
            }
        }
        for (int c = 0; c < 2; c++) {
            int index = 0;
            for (int b = 0; b < 3; b++) {
                sectionBytes[c][index++] = 0;
            }
            for (int g = 0; g < 4; g++) {
                for (int r = 0; r < 3; r++) {
                    for (int b = 0; b < 3; b++) {
                        // (b - 2) * -1 * 8 gives shifts 16, 8 and 0, so the bytes come out in red,
                        // green, blue order.
                        sectionBytes[c][index] = (byte) (tableRows[c][g] >> (b - 2) * -1 * 8 & 0xFF);
                        // Darkens shade r by (50 - 10r) * r, which is 0, 40 and 60 for r = 0, 1,
                        // 2, clamped at zero. A channel of 80 at r = 2 becomes 20.
                        if ((sectionBytes[c][index] & 0xFF) - (50 - 10 * r) * r < 0) {
                            sectionBytes[c][index] = 0;
                        } else {
                            sectionBytes[c][index] -= (50 - 10 * r) * r;
                        }
                        index++;
                    }
                }
            }
        }
    }

    private static void sortPlayersByRating() {
        int j;
        int i;
        byte[] container = new byte[22];
        int tmp = 0;
        // gameState[193] is the number of entries. The container holds 22, so larger counts would
        // overflow it.
        int swap = gameState[10 + 183];
        for (i = 0; i < swap; i++) {
            container[i] = (byte) i;
        }
        boolean flag = true;
        while (flag) {
            flag = false;
            for (i = 0; i < swap - 1; i++) {
                j = i + 1;
                byte a = container[i];
                byte b = container[j];
                // Bubble sort, descending, on the first of each 5-int record at gameState[30 + i *
                // 5], with ties broken by the fifth field. It repeats until a pass makes no swap.
                if ((gameState[20 + 10 + a * 5] < gameState[20 + 10 + b * 5]) || (gameState[20 + 10 + a * 5] == gameState[20 + 10 + b * 5] && gameState[24 + 10 + a * 5] < gameState[24 + 10 + b * 5])) {
                    tmp = container[i];
                    container[i] = container[j];
                    container[j] = (byte) tmp;
                    flag = true;
                }
            }
        }
        for (i = 0; i < swap; i++) {
            int row = container[i] & 0xFF;
            // Each sorted row takes 6 ints in flags: the original index, then its five fields.
            flags[10 + 0 + i * 6] = row;
            flags[10 + 1 + i * 6] = gameState[20 + 10 + row * 5];
            flags[10 + 2 + i * 6] = gameState[20 + 1 + 10 + row * 5];
            flags[10 + 3 + i * 6] = gameState[20 + 2 + 10 + row * 5];
            flags[10 + 4 + i * 6] = gameState[20 + 3 + 10 + row * 5];
            flags[10 + 5 + i * 6] = gameState[20 + 4 + 10 + row * 5];
        }
    }

   private static int findPlayerSlot(int player) {
      for(int i = 0; i < gameState[10 + 183]; ++i) {
         if(flags[10 + 0 + i * 6] == player) {
            return i;
         }
      }

      // An unmatched player returns 0, which cannot be told apart from the first row.
      return 0;
   }

    private static int getPlayerStat(int i) {
        return gameState[20 + 10 + i * 5];
    }

    // Little-endian 16-bit value from the data bytes.
    private static int readShort(int off) {
        return (dataBytes[off + 0 + 0] & 0xFF) |
                (dataBytes[off + 0 + 1] & 0xFF) << 8;
    }

    // Little-endian 32-bit value from the data bytes.
    private static int readInt(int off) {
        return (dataBytes[off + 0 + 0] & 0xFF) |
                (dataBytes[off + 0 + 1] & 0xFF) << 8 |
                (dataBytes[off + 0 + 2] & 0xFF) << 16 |
                (dataBytes[off + 0 + 3] & 0xFF) << 24;
    }

   private static int computeLineupValue(int team, int kit) {
      // Reads byte 29 of the kit record, subtracts 47, multiplies by 85 and shifts right by 8
      // (about one third), then scales by 10. A byte of 56 gives 9 * 85 = 765, then 765 >> 8 = 2,
      // so the result is 20.
      return ((dataBytes[readShort(readShort(team * 2 + 1) + kit * 2 + 1) + 29] - 47) * 85 >> 8) * 10;
   }

    private static void loadSlotData(int row, int team) {
        int entry = readShort(team * 2 + 1);
        byte count = dataBytes[entry];
        int filled = 0;
        for (int i = 0; i < count; ++i) {
            // Team 5 fills cells through resolveCell with 252. Other teams read one string per kit
            // record.
            if (team == 5) {
                resolveCell(cellGrid[row][i], 252, i);
            } else {
                filled = readNameSlot(row, readShort(i * 2 + readShort(team * 2 + 1) + 1), filled);
            }
        }
    }

    private static int readNameSlot(int row, int offset, int slot) {
        int slen = 0;
        // Names are capped at 16 bytes even when no terminator is found.
        while (slen < 16 && dataBytes[offset + slen] != 0) {
            slen++;
        }
        cellGrid[row][slot] = byteToString(dataBytes, offset, slen);
        return slot + 1;
    }

    private static int findPlayerRecordOffset() {
        int teamEntry = readShort(gameState[230] * 2 + 1);
        // Player records start 30 bytes into the kit record chosen by gameState[230] and
        // gameState[200].
        return readShort(gameState[200] * 2 + teamEntry + 1) + 30;
    }

    private static void loadPlayerRecords(boolean includeAll) {
        int[] values = new int[10];
        int targ = findPlayerRecordOffset();
        int reps = 0;
        int indOffset = 1;
        // With includeAll, 19 records come from lineupOrder[1..19]. Otherwise 20 come from
        // lineupOrder[0..19].
        if (includeAll) {
            reps = 19;
        } else {
            indOffset = 0;
            reps = 20;
        }
        for (int seq = 0; seq < reps; seq++) {
            int recordOffset = targ;
            for (int work = 0; work < lineupOrder[indOffset + seq]; work++) {
                // Records are variable-length. The low nibble is the name length, with 0 meaning
                // 16, and 10 packed bytes follow the name, so each skip is length + 1 + 10.
                int skipLength = dataBytes[recordOffset] & 0xF;
                if (skipLength == 0) {
                    skipLength = 16;
                }
                recordOffset += (skipLength + 1) + 10;
            }
            int nameSize = 0;
            if (!includeAll) {
                // The header's high nibble goes to flags[41 + seq], and only when includeAll is
                // false.
                flags[10 + 31 + seq] = (byte) ((dataBytes[recordOffset] >> 4) & 0xF);
            }
            if ((nameSize = dataBytes[recordOffset++] & 0xF) == 0) {
                nameSize = 16;
            }
            cellGrid[0][seq] = decodeUtf8(dataBytes, recordOffset, nameSize);
            int pos = recordOffset + nameSize;
            int bits = 0;
            int ss = 0;
            // Ten 6-bit attributes packed into two 32-bit words.
            while (ss < 10) {
                if (ss == 0 || ss == 5) {
                    bits = readInt(pos);
                    pos += 4;
                    nameSize = 0;
                }
                values[ss] = (bits >> nameSize) & 63;
                // Rescales 0..63 to 10..100. 0 gives 10, and 63 gives (5670 + 32) / 63 + 10 = 100.
                values[ss] = ((values[ss] * 90 + 32) / 63) + 10;
                nameSize += 6;
                ss++;
            }
            int starMarker = 0;
            int pid = lineupOrder[indOffset + seq];
            if (squadState[73] == pid) {
                starMarker = 2;
                if (DebugLog.enabled) {
                    DebugLog.log(new StringBuffer().append("Player ").append(seq).append(" is a star player!").toString());
                }
            }
            char teamFlags = textTable[activeBank][seq * 3 + 2][0];
            // Later tests override earlier ones, so bit 4 wins over bit 2, which wins over bits
            // 32, 16 and 1. The default is 5, raised to 6 for bit 8 or the star player.
            flags[200 + seq] = 5;
            if ((teamFlags & 8) != 0 || starMarker == 2) {
                flags[200 + seq] = 6;
            }
            if ((teamFlags & 1) != 0) {
                flags[200 + seq] = 1;
            }
            if ((teamFlags & 16) != 0) {
                flags[200 + seq] = 8;
            }
            if ((teamFlags & 32) != 0) {
                flags[200 + seq] = 7;
            }
            if ((teamFlags & 2) != 0) {
                flags[200 + seq] = 2;
            }
            if ((teamFlags & 4) != 0) {
                flags[200 + seq] = 3;
            }
            flags[81 + seq] = values[5];
            flags[101 + seq] = values[0];
            flags[121 + seq] = values[7];
            flags[141 + seq] = values[8];
            // The 7-bit value after the two attribute words, which readPlayerAttributes returns as
            // stats[11].
            flags[180 + seq] = (byte) (dataBytes[pos] & 127);
        }
    }

   private static void setupTeamMenu(int team, int offset, int[] values, boolean human) {
      int bank = human?activeBank:altLangIndex;
      if(DebugLog.enabled) {
         DebugLog.log((new StringBuffer()).append("Setting up player menu data for team: ").append(team).append(", human? ").append(human).toString());
      }

      int start = offset;

      for(int i = 0; i < 20; ++i) {
         // -113 clears bits 16, 32 and 64 in every flag entry before names are reloaded.
         textTable[bank][i * 3 + 2][0] &= -113;
      }

      for(int player = 0; player < 20; ++player) {
         // Human teams map each record to its menu slot. Others use the record order.
         int slot = human?indexOfSlot(player):player;
         int nameLength;
         if((nameLength = dataBytes[offset++] & 15) == 0) {
            nameLength = 16;
         }

         int c;
         for(c = 0; c < nameLength; ++c) {
            textTable[bank][slot * 3 + 0][c] = (char)(dataBytes[offset++] & 255);
         }

         if(human && squadState[73] == player) {
            textTable[bank][slot * 3 + 2][0] |= 8;
         }

         // Pads the name with zeros to 17 chars, so a 16-char name is still terminated.
         while(c < 16 + 1) {
            textTable[bank][slot * 3 + 0][c] = 0;
            ++c;
         }

         offset += 10;
         // Rescans from the team's first record to reach this player, so offset and this call must
         // point to the same data.
         int[] attributes = readPlayerAttributes(player, start);
         textTable[bank][slot * 3 + 1][0] = (char)attributes[10 + 1];
         // Only slots 0 to 10 get their stats applied to actors.
         if(slot < 11) {
            if(DebugLog.enabled) {
               DebugLog.log((new StringBuffer()).append("Team: ").append(team).append(", Player = ").append(player).append(":").toString());
            }

            loadPlayerStats(ActorStateMachine.actorSlots[team][slot], attributes);
         }
      }

   }

   private static void updateStarFlags(boolean human) {
      clearCellFlags();
      if(human) {
         for(int i = 0; i < 20; ++i) {
            // Mask 56 sets flag 2, and mask 448 sets flag 4. These bits decide codes 2 and 3 in
            // loadPlayerRecords.
            if((squadState[lineupOrder[i]] & 56) != 0) {
               textTable[activeBank][i * 3 + 2][0] |= 2;
            }

            if((squadState[lineupOrder[i]] & 448) != 0) {
               textTable[activeBank][i * 3 + 2][0] |= 4;
            }

            if(squadState[40 + lineupOrder[i]] != 0) {
                textTable[activeBank][i * 3 + 2][0] |= 8;
            }
        }
      }

   }

    private static int[] readPlayerAttributes(int ind, int off) {
        int nameLength = 0;
        int lowBits = 0;
        int number = 0;
        int[] stats = new int[12];
        // Walks past ind earlier records, using the same length + 1 + 10 rule as
        // loadPlayerRecords.
        for (int seq = 0; seq < ind; seq++) {
            nameLength = dataBytes[off] & 15;
            if (nameLength == 0) {
                nameLength = 16;
            }
            off += nameLength + 1 + 10;
        }
        if ((nameLength = dataBytes[off] & 15) == 0) {
            nameLength = 16;
        }
        int pos = off + (nameLength + 1);
        int attrs = 0;
        int shift = 0;
        for (int a = 0; a < 10; a++) {
            if (a == 0 || a == 5) {
                attrs = readInt(pos + 0);
                pos += 4;
                shift = 0;
            }
            stats[a] = (attrs >> shift) & 63;
            stats[a] = ((stats[a] * 90 + 32) / 63) + 10;
            // Attribute 5 is scaled by 2.1 and attribute 6 by 0.4, so 100 becomes 210 and 40
            // respectively.
            if (a == 5) {
                stats[a] = (stats[a] * 210) / 100;
            } else {
                if (a == 6) {
                    stats[a] = (stats[a] * 40) / 100;
                }
            }
            shift += 6;
        }
        // After the fifth attribute of the second word, shift is 30, so this keeps the word's top
        // two bits.
        lowBits = (byte) ((attrs >> shift) & 3);
        number = (byte) (dataBytes[pos++] & 127);
        // Packs a 5-bit value: the low two bits of the byte after the number go to bits 3 to 4,
        // lowBits to bits 1 to 2, and bit 4 of that byte to bit 0.
        stats[10] = (((byte) (dataBytes[pos] & 7) & 3) << 3) | ((lowBits & 3) << 1) | ((byte) ((dataBytes[pos] >> 4) & 1) & 1);
        stats[11] = number;
        return stats;
    }

   private static boolean sameShirtColor(int first, int second, int firstVariant, int secondVariant) {
      byte firstRow = 0;
      byte[] kinds = new byte[2];
      // The + 3 points at the top byte of each 4-byte colour entry, which readInt masks off. That
      // byte is compared here as a kind code.
      int base = dataBytes[0] * 2 + 1 + 3;
      int firstMode = dataBytes[0 + first + 20 + firstVariant] >> 6 & 3;
      int secondMode = dataBytes[0 + second + 20 + secondVariant] >> 6 & 3;
      if(firstMode == 1) {
         firstRow = 21;
      } else {
         firstRow = 20;
      }

      byte secondRow = 20;
      if(secondMode == 1) {
         secondRow = 21;
      }

      // The row (20 or 21) follows the mode just as computeShirtColors picks its primary or
      // secondary colour.
      kinds[0] = dataBytes[base + (dataBytes[0 + first + firstRow + firstVariant] & 63) * 4];
      kinds[1] = dataBytes[base + (dataBytes[0 + second + secondRow + secondVariant] & 63) * 4];

      for(int i = 0; i < 2; ++i) {
         // Kind 8 is compared as if it were kind 1.
         if(kinds[i] == 8) {
            kinds[i] = 1;
         }
      }

      if(kinds[0] == kinds[1]) {
         return true;
      } else {
         for(int i = 0; i < 2; ++i) {
            // Besides equal kinds, kind 9 also clashes with kind 2.
            if(kinds[i] == 9 && (kinds[i ^ 1] == 2 || kinds[i ^ 1] == 9)) {
               return true;
            }
         }

         return false;
      }
   }

   private static void loadCurrentTeam() {
      // Fills matchPairs from gameState[185] and gameState[193], then looks for the pair
      // containing gameState[192]. If several pairs match, the last one wins.
      fillRoundRobin(gameState[10 + 175], gameState[10 + 183]);

      for(int i = 0; i < gameState[10 + 183] / 2; ++i) {
         if(matchPairs[i][0] == gameState[10 + 182] || matchPairs[i][1] == gameState[10 + 182]) {
            gameState[10 + 190] = gameState[10 + 223] = matchPairs[i][0];
            gameState[10 + 191] = gameState[10 + 224] = matchPairs[i][1];
         }
      }

   }
    public static TextBuffer headerText;
    public static TextBuffer[] iconSlots = new TextBuffer[2];
    public static TextBuffer[] rightTexts = new TextBuffer[2];
    private static TextBuffer spareText;
    public static boolean favoriteTeamPlaying = false;
    /**
     * Consecutive 13-value blocks; initMatchState reads block gameState[239].
     */
    public static int[] snapshot = GameData.scenarios;
    public static int[] savedValues;
    public static boolean hasPlayed;
    public static int ownSlot;
    public static int rivalSlot;
    public static int ownStat;
    public static int rivalStat;
    public static int counter;


    private static void initMatchState() {
        boolean homeFirst = true;
        int homeLeague = gameState[230];
        int awayLeague = gameState[232];
        int homeTeam = gameState[200];
        int awayTeam = gameState[201];

        for(int i = 0; i < 2; ++i) {
            iconSlots[i] = new TextBuffer();
            rightTexts[i] = new TextBuffer();
        }

        // In mode 2, gameState[192] decides which of the two teams is the own side, and the other
        // team is packed into squadState[60] with its league in bits 8 and up.
        if (gameState[194] == 2) {
            loadCurrentTeam();

            homeTeam = gameState[233];
            awayTeam = gameState[234];
            nextAction = 1;
            sortPlayersByRating();
            if (gameState[192] == homeTeam) {
                ownSlot = findPlayerSlot(homeTeam);
                rivalSlot = findPlayerSlot(awayTeam);
                ownStat = getPlayerStat(homeTeam);
                rivalStat = getPlayerStat(awayTeam);
                squadState[60] = awayTeam | awayLeague << 8;
            } else {
                // homeFirst goes to setupTeamMenu for side 0 and its negation for side 1, so
                // exactly one side gets true.
                homeFirst = false;
                ownSlot = findPlayerSlot(awayTeam);
                rivalSlot = findPlayerSlot(homeTeam);
                ownStat = getPlayerStat(awayTeam);
                rivalStat = getPlayerStat(homeTeam);
                squadState[60] = homeTeam | homeLeague << 8;
            }
        } else if (gameState[194] == 3) {
            // The teams are read again after the snapshot is applied, so the setup below uses the
            // values present after that call.
            if (!hasPlayed) {
                int base = gameState[239] * 13;
                int[] buf = new int[13];

                for (int i = 0; i < 13; i++) {
                    buf[i] = snapshot[base + i];
                }
                clearCellFlags();
                storeSnapshot(buf);
                pickTeamCodes(buf);

                homeLeague = gameState[230];
                awayLeague = gameState[232];
                homeTeam = gameState[200];
                awayTeam = gameState[201];
            }
            nextAction = 3;
            GameLogic.gameMode = 1;
        }

        // Reused for both sides, so every entry used is written again before the second
        // copyPlayerState; index 11 is never written here.
        int[] buffer = new int[12];
        computeShirtColors(homeLeague, homeTeam, awayLeague, awayTeam, true);
        // Two-level lookup: the league's table offset sits at 1 + 2*league, and the team's record
        // offset sits at that table + 1 + 2*team.
        int offset = readShort(readShort(homeLeague * 2 + 1) + 1 + 2 * homeTeam);
        int league = homeLeague;
        int team = homeTeam;
        int len;
        // Teams of league 5 get their texts from readCellValue ids 252 and 262 rather than from
        // the record bytes.
        if (homeLeague != 5) {
            iconSlots[0] = decodeUtf8(dataBytes, offset + 16, 3);
            // Scans at most 16 bytes for a zero terminator; for name bytes "ABC" followed by 0,
            // len becomes 3.
            for(len = 0; len < 16 && dataBytes[offset + 0 + len] != 0; ++len) {
            }
            rightTexts[0] = decodeUtf8(dataBytes, offset + 0, len);
        } else {
            readCellValue(rightTexts[0], 252, homeTeam);
            readCellValue(iconSlots[0], 262, homeTeam);
        }

        buffer[0] = 1;
        // In mode 2 the team that is not gameState[192] takes the high nibble of record byte 27;
        // for example 0x5A gives 5. The masking with 15 also drops any sign extension.
        if (gameState[194] == 2 && homeTeam != gameState[192]) {
            buffer[1] = (dataBytes[offset + 27] >> 4) & 15;
            buffer[2] = 1;
        } else {
            buffer[1] = (byte)gameState[202];
            buffer[2] = (byte)gameState[203];
        }

        buffer[3] = 0;
        buffer[4] = 0;

        for(byte b = 0; b < 5; ++b) {
            buffer[5 + b] = tableRows[0][b];
        }

        buffer[10] = computeLineupValue(league, team);
        GameLogic.copyPlayerState(0, buffer);
        // Skips the 30-byte header so that setupTeamMenu starts at the bytes that follow it.
        offset += 30;
        setupTeamMenu(0, offset, buffer, homeFirst);


        offset = readShort(awayTeam * 2 + readShort(awayLeague * 2 + 1) + 1);
        league = awayLeague;
        team = awayTeam;
        if (awayLeague != 5) {
            for(len = 0; len < 16 && dataBytes[offset + 0 + len] != 0; ++len) {
            }

            rightTexts[1] = decodeUtf8(dataBytes, offset + 0, len);
            iconSlots[1] = decodeUtf8(dataBytes, offset + 16, 3);
        } else {
            readCellValue(rightTexts[1], 252, awayTeam);
            readCellValue(iconSlots[1], 262, awayTeam);
        }

        buffer[0] = 0;
        if (gameState[194] == 2 && awayTeam != gameState[192]) {
            buffer[1] = (dataBytes[offset + 27] >> 4) & 15;
            buffer[2] = 1;
        } else {
            buffer[1] = (byte)gameState[202];
            buffer[2] = (byte)gameState[203];
        }

        buffer[3] = 1;
        buffer[4] = 0;

        for(int i = 0; i < 5; ++i) {
            buffer[5 + i] = tableRows[1][i];
        }

        buffer[10] = computeLineupValue(league, team);
        GameLogic.copyPlayerState(1, buffer);
        offset += 30;
        setupTeamMenu(1, offset, buffer, !homeFirst);
    }

    // Builds the pairings of one round of a round-robin schedule; -1 marks a bye.
    private static void fillRoundRobin(int round, int teams) {
        // With an odd count, one phantom team is added, and any index at or above realTeams
        // becomes a bye (-1).
        int realTeams = teams;
        if ((teams & 1) != 0) {
            teams = teams + 1;
        }
        int raw;
        int rot;
        int first;
        // A negative entry encodes rotation -raw-1 with the two positions swapped when stored;
        // shufflePermutation only produces non-negative entries.
        if ((raw = gameState[140 + round]) < 0) {
            rot = -raw - 1;
        } else {
            rot = raw;
        }
        int count = 0;
        if ((rot & 1) == 0) {
            first = rot / 2;
        } else {
            // Circle method: team teams-1 stays fixed and the others rotate modulo teams-1. For
            // teams=4 and rot=0 the pairs are [0,3] and [1,2]; for rot=1, first=2 and the pairs
            // are [3,2] and [0,1].
            first = (teams - 1) / 2 + rot / 2 + 1;
        }
        for (int i = 0; i < teams / 2; i++) {
            int match2 = (first + i) % (teams - 1);
            int match1;
            // Pair 0 always includes the fixed team. An odd rotation puts it in match2, which
            // swaps its position for that round.
            if (i == 0) {
                if ((rot & 1) != 0) {
                    match1 = match2;
                    match2 = teams - 1;
                } else {
                    match1 = teams - 1;
                }
            } else {
                match1 = (teams - 1 - i + first) % (teams - 1);
            }
            if (match1 >= realTeams) {
                match1 = -1;
            }
            if (match2 >= realTeams) {
                match2 = -1;
            }
            if (raw < 0) {
                matchPairs[count][0] = (byte) match1;
                matchPairs[count][1] = (byte) match2;
            } else {
                matchPairs[count][0] = (byte) match2;
                matchPairs[count][1] = (byte) match1;
            }
            count++;
        }
    }

    private static void applyPairResults(int score1) {
        boolean skipBye = false;
        // Once a bye row has been seen, this pair and every later pair read the next row. Results
        // still go to compact slot i, so flags[10..] holds no bye entries.
        for (int i = 0; i < gameState[193] / 2; i++) {
            int k = i;
            if (matchPairs[i][0] == -1 || matchPairs[i][1] == -1) {
                skipBye = true;
            }
            if (skipBye) {
                k++;
            }
            int score;
            // The pair that contains gameState[192] takes the caller's score; every other pair is
            // simulated.
            if (matchPairs[k][0] == gameState[192] || matchPairs[k][1] == gameState[192]) {
                score = score1;
            } else {
                score = simulateScore(matchPairs[k][0], matchPairs[k][1]);
            }
            byte team1 = matchPairs[k][0];
            byte team2 = matchPairs[k][1];
            // Only the low byte of the home score is kept, and the away score comes from bits 16
            // and up, matching simulateScore's packing.
            int home = score & 0xFF;
            int away = score >> 16;
            k = i;
            flags[10 + k * 4] = team1;
            flags[11 + k * 4] = team2;
            flags[12 + k * 4] = home;
            flags[13 + k * 4] = away;
            // Each team has a 5-int table block at 30 + team*5 holding points, wins, draws, losses
            // and goal difference; 162+team counts matches played.
            gameState[162 + team1]++;
            gameState[162 + team2]++;
            int team1b = team1 * 5;
            int team2b = team2 * 5;
            if (home == away) {
                gameState[30 + team1b]++;
                gameState[30 + team2b]++;
                gameState[32 + team1b]++;
                gameState[32 + team2b]++;
            } else {
                // For example, 2-1 gives team1 3 points and a win, gives team2 a loss, and sets
                // the goal differences to +1 and -1.
                if (home > away) {
                    gameState[30 + team1b] += 3;
                    gameState[31 + team1b]++;
                    gameState[33 + team2b]++;
                } else {
                    gameState[30 + team2b] += 3;
                    gameState[33 + team1b]++;
                    gameState[31 + team2b]++;
                }
            }
            gameState[34 + team1b] += home - away;
            gameState[34 + team2b] += away - home;
        }
    }

    // Simulates a match; the second team's goals are in the high 16 bits, the first team's in the low bits.
    private static int simulateScore(int team1, int team2) {
        int[] scores = new int[2];
        int[][] goal_XPs = new int[2][5];
        int i;
        int j;
        for (i = 0; i < 2; i++) {
            scores[i] = 0;
        }
        // Both teams' records are looked up in league gameState[230], regardless of their own
        // leagues.
        i = readShort(gameState[230] * 2 + 1);
        int offset1 = readShort(team1 * 2 + i + 1);
        int offset2 = readShort(team2 * 2 + i + 1);
        for (int k = 0; k < 5; k++) {
            // Five strength values per team: record byte 29 plus 0..15, minus 6 for the first team
            // and 7 for the second.
            goal_XPs[0][k] = (dataBytes[offset1 + 29] + (random.nextInt() & 0xF)) - 6;
            goal_XPs[1][k] = (dataBytes[offset2 + 29] + (random.nextInt() & 0xF)) - 7;
        }
        // Each team gets 7 to 14 attacking steps.
        int tests = 7 + (random.nextInt() & 0x7);

        for (int team = 0; team < 2; team++) {
            int player = 2;
            j = team;
            for (i = 0; i < tests; i++) {

                // The side in possession (j) compares its value at position player, plus 2..9,
                // against the other side's value at the mirrored position 4-player, plus 0..7.
                if (goal_XPs[j][player] + ((random.nextInt() >> 7) & 0x7) + 2 >= goal_XPs[j ^ 1][4 - player] + (random.nextInt() & 0x7)) {
                    player++;
                    if (player == 5) {
                        j ^= 1;
                        // A finished move scores when a random byte exceeds 64, which happens for
                        // 191 of the 256 values; the goal always counts for the outer loop's team,
                        // not for j.
                        if ((((random.nextInt() >> 9) ) & 255) > 64) {
                            scores[team]++;
                            player = 2;
                        } else {
                            player = 1;
                        }
                    }
                } else {
                    // On a lost duel, possession flips and the position mirrors; for example,
                    // position 3 becomes 1 for the other side, and 4 would become 0 and is raised
                    // to 1.
                    j ^= 1;
                    player = 4 - player;
                    if (player <= 0) {
                        player = 1;
                    }
                }
            }
        }
        return (scores[1] << 16) | scores[0];
    }

    private static void setFormationFlags() {
        // Maps flags[1] values 0 to 4 to three values in flags[30..32]; any other value leaves
        // them unchanged.
        switch (flags[1]) {
            case 0:
                flags[30] = 3;
                flags[31] = 3;
                flags[32] = 1;
                break;
            case 1:
                flags[30] = 0;
                flags[31] = 0;
                flags[32] = 0;
                break;
            case 2:
                flags[30] = 1;
                flags[31] = 1;
                flags[32] = 1;
                break;
            case 3:
                flags[30] = 3;
                flags[31] = 3;
                flags[32] = 3;
                break;
            case 4:
                flags[30] = 2;
                flags[31] = 2;
                flags[32] = 1;
                break;
        }
    }


    /**
     * Temporarily swaps gameState and currentTeam so that saveMenu or loadMenu work on the given
     * array under the given id, then puts the previous values back.
     */
    public static void runWithState(int[] state, int team, boolean wasChanged) {
        int[] oldState = gameState;
        int oldTeam = currentTeam;

        gameState = state;
        currentTeam = team;
        if (wasChanged) {
            saveMenu();
        } else {
            loadMenu(currentTeam);
        }
        gameState = oldState;
        currentTeam = oldTeam;
    }



    private static void resetStats(boolean save) {
        clearCellFlags();
        for (int i = 0; i < 256; i++) {
            squadState[i] = 0;
        }

        for (int i = 0; i < 20; i++) {
            // Every best time starts at 5000.
            bestTimes[i] = 5000;
        }

        squadState[61] = 0;
        squadState[63] = 0;
        squadState[65] = -101;
        squadState[69] = -101;

        pickRandomSlot();

        // Saving comes after pickRandomSlot, so the stored arrays are those left after that call;
        // squadState is stored under id 31 and bestTimes under id 32.
        if (save) {
            runWithState(squadState, 31, true);
            runWithState(bestTimes, 32, true);
        }

        updateStarFlags(false);
    }


    /**
     * Restores the identity order that packPlayerStats and setupTeams read through lineupOrder.
     */
    private static void resetPlayerOrder() {
        for (int i = 0; i < 20; i++) {
            lineupOrder[i] = i;
        }
    }

    private static void packPlayerStats() {
        // Each squadState[20+p] packs three byte stats; for example, 0x0A1432 unpacks to 50, 20 and
        // 10. buildScoreboard also writes flags[100..109], so whichever runs later decides those
        // slots.
        for (int i = 0; i < 20; i++) {
            // Stats
            flags[81 + i] = (squadState[20 + lineupOrder[i]] & 255) >> 0;
            flags[101 + i] = (squadState[20 + lineupOrder[i]] & 65280) >> 8;
            flags[121 + i] = (squadState[20 + lineupOrder[i]] & 16711680) >> 16;
        }
    }

    private static void setResultFlags() {

        // Sets flag pairs 253/254 and 251/252 to 0 or 1. For itemCount 1 they depend on the scroll
        // position; for example, scrollOffset 0, visibleLines 5 and lineCount 8 give 0 then 1.
        if (itemCount == 0) {
            if (scrollSlots[7] < 0) {
                flags[253] = 0;
                flags[254] = 0;
            } else if (scrollSlots[6] == 0) {
                flags[253] = 0;
                flags[254] = 1;
            } else if (scrollSlots[5] >= scrollSlots[7]) {
                flags[253] = 1;
                flags[254] = 0;
            } else {
                flags[253] = 1;
                flags[254] = 1;
            }
        } else if (itemCount == 1) {
            if (scrollOffset <= 0) {
                flags[253] = 0;
            } else {
                flags[253] = 1;
            }

            if (scrollOffset + visibleLines >= lineCount) {
                flags[254] = 0;
            } else {
                flags[254] = 1;
            }
        } else {
            flags[253] = 1;
            flags[254] = 1;
        }

        // A negative scrollSlots[2] clears both flags. Otherwise the first flag is 0 only when
        // scrollSlots[1] is 0, and the second is 0 when scrollSlots[1] has reached scrollSlots[2]; for
        // example, 2 and 2 give 1 then 0.
        if (scrollSlots[2] < 0) {
            flags[251] = 0;
            flags[252] = 0;
        } else if (scrollSlots[1] == 0) {
            flags[251] = 0;
            flags[252] = 1;
        } else if (scrollSlots[1] >= scrollSlots[2]) {
            flags[251] = 1;
            flags[252] = 0;
        } else {
            flags[251] = 1;
            flags[252] = 1;
        }
    }


    private static void clearTeamFlags() {
        // Clears field 43 of all 11 actors on both sides.
        for (byte b = 0; b < 2; b = (byte) (b + 1)) {
            for (byte b1 = 0; b1 < 11; b1 = (byte) (b1 + 1)) {
                ActorStateMachine.actorSlots[b][b1][43] = 0;
            }
        }
        GameLogic.injuredPlayer = null;
    }

    private static void loadPlayerStats(int[] stats, int[] attributes) {
        stats[28] = attributes[0];
        stats[29] = attributes[1];
        stats[30] = attributes[2];
        stats[32] = attributes[3];
        stats[33] = attributes[4];
        // Field 39 is 130 plus the source value scaled by 100/256; for example, 128 gives 180 and
        // 255 gives 229.
        stats[39] = 130 + ((attributes[5] * 100) >> 8);
        stats[34] = attributes[6];
        stats[35] = attributes[7];
        stats[36] = 100 + attributes[8];
        stats[37] = attributes[9];
        stats[44] = attributes[10];
        if (DebugLog.enabled) {
            String[] stringsToSend = { "Shooting Accuracy", "Shot Power", "Heading Accuracy", "Dribbling", "Ball Control", "StatSpeed", "Pace", "Passing", "Tackling", "Strength", "Description"};
            for (int i = 0; i < 11; i++) {
                DebugLog.log(stringsToSend[i] + " = " + attributes[i]);
            }
        }

        // bonusCount is 3 - gameState[4] as set in setupTeams, so this +55 applies only when
        // gameState[4] is 2; the cap below keeps the result within 255.
        if (bonusCount == 1) {
            stats[36] += 55;
        }

        stats[36] = MathUtil.min(stats[36], 255);
        // Uses field 39 before the 280 cap; for example, 229 gives (255-229)>>3 = 3.
        stats[38] = (255 - stats[39]) >> 3;
        if (DebugLog.enabled) {
            DebugLog.log("player speed " + stats[39]);
        }
        stats[39] = MathUtil.min(stats[39], 280);
        stats[42] = stats[32];
        stats[31] = stats[30];
    }

    private static void shufflePermutation(int size) {
        int i = 0;
        // Rejection sampling: each slot draws until its value differs from all earlier slots, so
        // gameState[140..140+size-1] ends up holding a permutation of 0..size-1. A size of 0 draws
        // nothing.
        while (i < size) {
            do {
                gameState[140 + i] = (random.nextInt() & 65535) % size;
                boolean duplicate = false;
                for (int k = 0; k < i; k++) {
                    if (gameState[140 + k] == gameState[140 + i]) {
                        duplicate = true;
                        break;
                    }
                }

                if (!duplicate) {
                    i++;
                    break;
                }
            } while (true);
        }
    }

    private static void setupTeams(int t1, int t1Home, int t2, int t2Home, int side1, int side2) {
        // Entries 0/1 and 2/3 pair each team with the table index passed to lookupPlayerIndex.
        int[] teamIds = new int[4]; teamIds[0] = t1; teamIds[1] = t1Home; teamIds[2] = t2; teamIds[3] = t2Home;
        favoriteTeamPlaying = false;
        // A lower gameState[4] gives a larger bonusCount and a larger speedFactor; for example, 0
        // gives 3 and 60.
        bonusCount = 3 - gameState[4];
        ActorStateMachine.speedFactor = 20 * bonusCount;
        ActorStateMachine.clearAll();
        ActorStateMachine.resetKickoff();
        // initMatchState runs before the per-side loop, so copyPlayerState and setupTeamMenu have
        // already run for both sides.
        initMatchState();
        for (int side = 0; side < 2; ++side) {
            short[] actorRefArray = ActorStateMachine.teamFlags[side];
            int teamPtr = lookupPlayerIndex(teamIds[side * 2], teamIds[side * 2 + 1]);
            // The record's byte 29 is read as unsigned here, unlike its signed use in
            // simulateScore.
            actorRefArray[14] = (short) (dataBytes[teamPtr + 29] & 255);
            actorRefArray[2] = 3;
            actorRefArray[1] = 0;
            actorRefArray[10] = 0;
            actorRefArray[7] = 0;
            actorRefArray[11] = 0;
            actorRefArray[9] = 0;
            actorRefArray[8] = 0;
            actorRefArray[12] = 0;
            actorRefArray[6] = 0;
            // Mode 5 chooses the flags by side position and also ORs in the side index. Mode 2
            // chooses them by whether this side is gameState[192].
            if (GameLogic.gameMode == 5) {
                actorRefArray[0] |= (short) (side == 0 ? side1 : side2);
                actorRefArray[0] |= (short) side;
            } else if (gameState[194] == 2) {
                if (teamIds[side * 2] == gameState[192]) {
                    actorRefArray[0] |= side1;
                } else {
                    actorRefArray[0] |= side2;
                }
            } else {
                actorRefArray[0] |= (short) (side == 0 ? side1 : side2);
            }

            // The side whose flags include bit 2 provides activeActor, taken from its slot 1;
            // favoriteTeamPlaying is set when that team and table match gameState[241] and [242].
            if ((actorRefArray[0] & 2) == 2) {

                ActorStateMachine.activeActor = ActorStateMachine.actorSlots[side][1];
                if (teamIds[side * 2] == gameState[241] && teamIds[side * 2 + 1] == gameState[242]) {
                    favoriteTeamPlaying = true;
                }
            }
            ActorStateMachine.actorSlots[side][0][40] = 0;
            int slot = 1;
            for (int line = 1; line < Formations.lineSizes[actorRefArray[4]][0] + 1; ++line) {
                for (int k = 0; k < Formations.lineSizes[actorRefArray[4]][line]; ++k) {
                    ActorStateMachine.actorSlots[side][slot++][40] = line;
                }
            }
            if (DebugLog.enabled) {
                for (int i = 0; i < 16; ++i) {
                    DebugLog.log("" + (char) (dataBytes[teamPtr + i] & 255));
                }
                DebugLog.log("");
            }
            for (int n2 = 0; n2 < 11; ++n2) {
                initPlayerSlot(ActorStateMachine.actorSlots[side][n2], n2, n2, lineupOrder[n2], side);
            }
        }
        // Runs after initMatchState, so this change to gameState[200], [202] and [203] affects
        // only later reads, not the buffers built for this match.
        if (GameLogic.gameMode != 5 && gameState[194] == 2 && t2 == gameState[192]) {
            gameState[200] = t2;
            gameState[202] = gameState[189];
            gameState[203] = gameState[190];
        }
        Formations.placePlayers();
    }

    // Reads the data offset of entry "entry" in the table selected by "table".
    private static int lookupPlayerIndex(int entry, int table) {
        // Reads 16-bit little-endian offsets: bytes 0x34 then 0x12 give 0x1234.
        int tableOffset = dataBytes[1 + (table << 1)] & 255 | (dataBytes[1 + (table << 1) + 1] & 255) << 8;
        return dataBytes[tableOffset + 1 + (entry << 1)] & 255 | (dataBytes[tableOffset + 1 + (entry << 1) + 1] & 255) << 8;
    }

    private static void initPlayerSlot(int[] actor, int slot, int role, int teamIndex, int side) {
        actor[13] = slot;
        actor[54] = role;
        actor[45] = teamIndex;
        actor[10] = 0;
        actor[43] = 0;
        // Bit 0 of the side's flag word sets field 53 to 128.
        actor[53] = (ActorStateMachine.teamFlags[side][0] & 1) == 1 ? 128 : 0;
        actor[11] = 243;
        actor[12] = 486;
        // Bit 8 of the first char of the role's third text entry in the active bank raises four
        // fields by 10. These add to the current values, so the fields must already hold their
        // base values.
        if ((textTable[activeBank][role * 3 + 2][0] & 8) != 0) {
            actor[36] += 10;
            actor[28] += 10;
            actor[35] += 10;
            actor[29] += 10;
        }

    }

    private static void buildScoreboard() {
        cellGrid[0][0] = iconSlots[0];
        cellGrid[0][1] = iconSlots[1];

        int unused = 0;
        if (ActorStateMachine.teamFlags[0][7] > 0) {
            // Side 0's percentage of the two field-7 totals; for example, 30 and 10 give 75, and
            // side 1 gets the remaining 25. Side 0 gets 0 when its own total is not positive,
            // which also avoids dividing by zero.
            flags[100] = (ActorStateMachine.teamFlags[0][7] * 100) / (ActorStateMachine.teamFlags[0][7] + ActorStateMachine.teamFlags[1][7]);

        } else {
            flags[100] = 0;
        }
        flags[101] = 100 - flags[100];
        flags[102] = ActorStateMachine.teamFlags[0][6];
        flags[103] = ActorStateMachine.teamFlags[1][6];
        flags[104] = ActorStateMachine.teamFlags[0][8];
        flags[105] = ActorStateMachine.teamFlags[1][8];
        flags[106] = ActorStateMachine.teamFlags[0][9];
        flags[107] = ActorStateMachine.teamFlags[1][9];
        flags[108] = ActorStateMachine.teamFlags[0][10];
        flags[109] = ActorStateMachine.teamFlags[1][10];

        int index = 100;

        // Copies flags[100..109] into row 0, columns 2 to 11.
        for (int i = 0; i < 10; ++i) {
            setLevelCell(0, 2 + i, flags[index++]);
        }

        commentary.setLength(0);
        commentary.append(iconSlots[0]);
        commentary.append(" ");
        readCellValue(currentCell, 65, 0);
        commentary.append(currentCell);
        commentary.append(" ");
        commentary.append(iconSlots[1]);
        // commentary is reused as a scratch buffer, so its copy is stored; this replaces the
        // iconSlots[1] reference set at the start.
        cellGrid[0][1] = commentary.copy();
    }

    private static void storeSnapshot(int[] arr) {
        int unused = 0;

        for (int i = 0; i < 13; i++) {
            keyHistory[i] = arr[i];
        }

        // Marks the new values as pending for code that checks changed.
        changed = true;
    }
    private static Image backImg;
    private static int constantDataOffset;
    private static int currentChunkDataIndex;
    private static byte[] stringData;
    private static int[] point = new int[2];
    public static TextBuffer mainText;
    public static int offsetYLeds;
    public static short[] bricks = new short[8];
    public static int indexOld;
    private static TextBuffer textGameOver;
    public static TextBuffer tempText = new TextBuffer();
    public static int startedX;
    public static int[] dataG;
    /**
     * Substitution queue: entry k keeps its two cells at 2k and 2k+1.
     */
    public static int[] substitutionQueue;

    /**
     * Copies keyHistory into match state: indexes 2 and 3 go to teamFlags column 6 of each
     * team, 1 and 0 to the period and minutes, 6 to the current team, 8 and 9 to objectState, 4
     * picks a slot-marking mode and 7 the way the match starts.
     */
    public static final void applySetup() {
        changed = false;
        ActorStateMachine.teamFlags[0][6] = (short) keyHistory[2];
        ActorStateMachine.teamFlags[1][6] = (short) keyHistory[3];
        // When either team's column-6 value is nonzero, column 9 gets that value plus 0..2 and
        // column 8 gets column 9 plus 0..2, because abs of nextRandom() % 3 is at most 2. For
        // example 2 may become 3 and then 4, so column 8 >= column 9 >= column 6. The team with
        // the higher value gets 60 in column 7; on a tie team 1 gets 60.
        if (ActorStateMachine.teamFlags[0][6] != 0 || ActorStateMachine.teamFlags[1][6] != 0) {
            for (int i = 0; i < 2; i++) {
                ActorStateMachine.teamFlags[i][9] = (short) (ActorStateMachine.teamFlags[i][6] + MathUtil.abs(MathUtil.random() % 3));
                ActorStateMachine.teamFlags[i][8] = (short) (ActorStateMachine.teamFlags[i][9] + MathUtil.abs(MathUtil.random() % 3));
            }
            if (ActorStateMachine.teamFlags[0][6] > ActorStateMachine.teamFlags[1][6]) {
                ActorStateMachine.teamFlags[0][7] = 60;
                ActorStateMachine.teamFlags[1][7] = 40;
            } else {
                ActorStateMachine.teamFlags[0][7] = 40;
                ActorStateMachine.teamFlags[1][7] = 60;
            }
        }
        GameLogic.periodIndex = keyHistory[1];
        GameLogic.minutes = keyHistory[0];
        // Worked example: minutes 2 and a limit of 1000 give 2*1000 + 999 = 2999, one below the
        // start of the next minute.
        GameLogic.periodStartTime = (GameLogic.minutes * GameLogic.periodLimitMs) + (GameLogic.periodLimitMs - 1);
        GameLogic.elapsedMs = GameLogic.periodStartTime;
        GameLogic.currentTeam = keyHistory[6];
        ActorStateMachine.objectState[0] = keyHistory[8];
        ActorStateMachine.objectState[1] = keyHistory[9];
        // Mode 1 marks one slot whose field 40 is 1 with bit 2, mode 2 marks two slots among 1..10
        // with bit 2, and mode 3 marks one slot whose field 40 is 3 with bit 4. Any other value
        // leaves teamLength 0, so nothing is marked.
        if (keyHistory[4] != 0) {
            int teamNo = -1;
            int reserved = 0;
            int amount = 0;
            int flagBits = 0;
            int toX = -1;
            int teamLength = 0;
            switch (keyHistory[4]) {
                case 1:
                    toX = 1;
                    flagBits = 2;
                    teamLength = 1;
                    break;
                case 2:
                    toX = 0;
                    flagBits = 2;
                    teamLength = 2;
                    break;
                case 3:
                    toX = 3;
                    flagBits = 4;
                    teamLength = 1;
                    break;
            }
            // teamNo ends as the first matching slot and amount as the number of matches; for toX
            // 0 the range is forced to slots 1..10 whatever the scan found.
            for (int i = 0; i < teamLength; i++) {
                for (int slot = 0; slot < 11; slot++) {
                    if (ActorStateMachine.actorSlots[0][slot][40] == toX) {
                        if (teamNo < 0) {
                            teamNo = slot;
                        }
                        amount++;
                    }
                }
                if (toX == 0) {
                    teamNo = 1;
                    amount = 10;
                }
                // pick a random slot whose cell has none of the low flag bits set
                int pick;
                // The pick lies in teamNo .. teamNo+amount-1 and is redrawn while its cell already
                // carries a mark, so mode 2 never marks the same cell twice.
                do {
                    pick = MathUtil.random() & 0xff;
                    pick = teamNo + (pick % amount);
                } while ((textTable[activeBank][(ActorStateMachine.actorSlots[0][pick][54] * 3) + 2][0] & 0x7) != 0);
                // Bit-4 picks are moved to a different fixed position and go through
                // applyMoveEffect; bit-2 picks also get field 43 set to 2.
                if (flagBits != 4) {
                    ActorStateMachine.actorSlots[0][pick][0] = -65536 * 100;
                    ActorStateMachine.actorSlots[0][pick][1] = -65536 * 100;
                    if (flagBits == 2) {
                        ActorStateMachine.actorSlots[0][pick][43] = 2;
                    }
                } else {
                    ActorStateMachine.actorSlots[0][pick][0] = -65536 * 4;
                    ActorStateMachine.actorSlots[0][pick][1] = 1049395200;
                    ActorStateMachine.applyMoveEffect(ActorStateMachine.actorSlots[0][pick], 0, 0, 0, 81);
                }
                int cellIndex = ActorStateMachine.actorSlots[0][pick][54];
                // The mark makes later draws skip this cell, and classifyCell reads bits 0x2 and
                // 0x4.
                textTable[activeBank][(cellIndex * 3) + 2][0] |= (char) flagBits;
            }
        }
        // Values 0 to 2 start play through finishSetup with different state arguments, 3 returns
        // without starting, and 4 hands over to ResourceLoader2.start; any other value does
        // nothing.
        switch (keyHistory[7]) {
            case 0:
                finishSetup(64, 131072);
                return;
            case 1:
                finishSetup(67108864, -1);
                return;
            case 2:
                finishSetup(16777216, -1);
                return;
            case 3:
                return;
            case 4:
                ResourceLoader2.start();
                break;
        }
    }

    /**
     * Snapshots objectState into savedPosition and ORs bit 4 into flag 0 of the current team only,
     * keeping the other team's existing bits. It then prepares resources, puts both teams in phase
     * 5 and only after that passes mode and param to GameLogic.setState.
     */
    private static final void finishSetup(int mode, int param) {
        GameLogic.savedPosition[0] = ActorStateMachine.objectState[0];
        GameLogic.savedPosition[1] = ActorStateMachine.objectState[1];
        for (int team = 0; team < 2; team++) {
            ActorStateMachine.teamFlags[team][0] |= GameLogic.currentTeam == team ? 4 : 0;
        }
        ResourceLoader2.prepare();
        ActorStateMachine.setPhase(0, 5);
        ActorStateMachine.setPhase(1, 5);
        // The restart's taker goes to the ball, as at a match's restart: the keeper for a goal kick.
        int[][] side = ActorStateMachine.actorSlots[GameLogic.currentTeam];
        GameLogic.placeTaker(mode == 67108864 ? side[0] : GameLogic.findNearestPlayer(ActorStateMachine.objectState, GameLogic.currentTeam, 4));
        GameLogic.setState(mode, param, -1, -1);
    }

    /**
     * nextRandom() & 0xff gives 0..255, % 19 gives 0..18 and the +1 shifts it to 1..19.
     * handleSelection refuses item 4 for the player index equal to squadState[73].
     */
    private static final void pickRandomSlot() {
        // random value from 1 to 19
        int slot = MathUtil.random() & 0xff;
        slot %= 19;
        slot++;
        squadState[73] = slot;
    }

    /**
     * Returns a cell type, and only type 6 lets handleSelection swap. Type 4 means three or more
     * substitutions are done and a pending selection in flags[9] lies on the other half (below 11
     * versus 11 and up). In a match, flags 0x10/0x20 give 3 and 0x40 gives 2. Field cells (below
     * 11) give 1 when marked 0x2, otherwise 6. Other cells give 5 for squadState bits 0x38, 0 for bits
     * 0x1c0 or flag 0x4, otherwise 6.
     */
    private static final int classifyCell(int cell) {
        int result;
        if ((substitutionCount >= 3) && (flags[9] != 255) && ((flags[9] >= 11 && cell < 11) || (flags[9] < 11 && cell >= 11))) {
            result = 4;
        } else {
            // Both masks read the player's squadState entry through lineupOrder; 448 is 0x1c0, the
            // mask item 3 and clearCellSelections clear.
            char lowFlags = (char) (squadState[0 + lineupOrder[cell]] & 0x38);
            char highFlags = (char) (squadState[0 + lineupOrder[cell]] & 448);
            if (busy) {
                char cellFlags = textTable[activeBank][cell * 3 + 2][0];
                if ((cellFlags & 0x30) != 0) {
                    result = 3;
                } else if ((cellFlags & 0x40) != 0) {
                    result = 2;
                } else if (cell < 11) {
                    if ((cellFlags & 0x2) != 0) {
                        result = 1;
                    } else {
                        result = 6;
                    }
                } else if (cell >= 11) {
                    if (lowFlags != 0) {
                        result = 5;
                    } else if (highFlags != 0 || (cellFlags & 0x4) != 0) {
                        result = 0;
                    } else {
                        result = 6;
                    }
                } else if (cell == 0) {
                    result = 6;
                } else {
                    result = 6;
                }
            } else {
                // Outside a match only the squadState bits count, and 0x1c0 takes precedence over 0x38.
                if (highFlags != 0) {
                    result = 0;
                } else {
                    if (lowFlags != 0) {
                        result = 5;
                    } else {
                        result = 6;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Swaps the three row references rather than their contents, so each cell's flag row moves
     * with it.
     */
    private static final void swapCellRows(int i, int j) {
        for (int row = 0; row < 3; row++) {
            char[] cs = textTable[activeBank][i * 3 + row];
            textTable[activeBank][i * 3 + row] = textTable[activeBank][j * 3 + row];
            textTable[activeBank][j * 3 + row] = cs;
        }
    }

    /**
     * Orders the two cells and swaps their player mapping and rows. During a match, when both are
     * field cells and teamNo is valid, it also exchanges the listed per-actor fields of the two
     * slots. Fields not listed, and the rest of field 10, stay with the slot.
     */
    private static final void swapSlots(int fromX, int toX, int teamNo) {
        if (fromX > toX) {
            int tmp = fromX;
            fromX = toX;
            toX = tmp;
        }
        int index = lineupOrder[fromX];
        lineupOrder[fromX] = lineupOrder[toX];
        lineupOrder[toX] = index;
        swapCellRows(fromX, toX);
        if (busy && fromX < 11 && toX < 11 && teamNo >= 0) {
            int[] first = ActorStateMachine.actorSlots[teamNo][fromX];
            int[] second = ActorStateMachine.actorSlots[teamNo][toX];
            swapStatFields(first, second, 45);
            swapStatFields(first, second, 42);
            swapStatFields(first, second, 33);
            swapStatFields(first, second, 43);
            swapStatFields(first, second, 44);
            swapStatFields(first, second, 32);
            swapStatFields(first, second, 30);
            swapStatFields(first, second, 31);
            swapStatFields(first, second, 34);
            swapStatFields(first, second, 35);
            swapStatFields(first, second, 28);
            swapStatFields(first, second, 29);
            swapStatFields(first, second, 39);
            swapStatFields(first, second, 37);
            swapStatFields(first, second, 36);
            swapStatFields(first, second, 38);
            // exchange only the 0x11000000 bits of field 10
            int firstBits = first[10] & 0x11000000;
            int secondBits = second[10] & 0x11000000;
            // XOR with all ones inverts the mask, so only the 0x11000000 bits are cleared.
            first[10] &= (0x11000000 ^ 0xffffffff);
            second[10] &= (0x11000000 ^ 0xffffffff);
            first[10] |= secondBits;
            second[10] |= firstBits;
        }
    }

    private static final void swapStatFields(int[] first, int[] second, int field) {
        int tmp = first[field];
        first[field] = second[field];
        second[field] = tmp;
    }

    /**
     * Applies the pair queued at substitutionCount, where handleSelection stored the field cell first and
     * the bench cell second. Both cells get their substitution flags, which makes classifyCell
     * return 3, and the rows and mapping are swapped. The pair is reversed so its second entry
     * names the field cell that now holds the incoming player, and substitutionCount advances.
     */
    private static final void commitSwap() {
        int outCell = substitutionQueue[substitutionCount * 2 + 0];
        int inCell = substitutionQueue[substitutionCount * 2 + 1];
        int team = GameLogic.getActiveTeam();
        textTable[activeBank][outCell * 3 + 2][0] |= 0x10;
        textTable[activeBank][inCell * 3 + 2][0] |= 0x20;
        swapCellRows(outCell, inCell);
        // Field 54 of the outgoing field slot records the bench cell it came from.
        ActorStateMachine.actorSlots[team][outCell][54] = inCell;
        int x = lineupOrder[outCell];
        lineupOrder[outCell] = lineupOrder[inCell];
        lineupOrder[inCell] = x;
        int y = substitutionQueue[substitutionCount * 2 + 0];
        substitutionQueue[substitutionCount * 2 + 0] = substitutionQueue[substitutionCount * 2 + 1];
        substitutionQueue[substitutionCount * 2 + 1] = y;
        substitutionCount++;
    }

    /**
     * Reloads every committed substitution from substitutionsOnPitch up to substitutionCount; for example substitutionsOnPitch 1
     * and substitutionCount 3 handle entries 1 and 2. Each time, the player index in the field cell named by
     * the pair's second entry is read with the home team base, which comes from gameState[200] and
     * gameState[230], plus 30. That player is loaded into substitutes[x*2+1].
     */
    private static final void refreshPositions() {
        int side = GameLogic.getActiveTeam();
        int playerBase = lookupPlayerIndex(gameState[200], gameState[230]);
        int attributeBase = playerBase + 30;
        for (int x = substitutionsOnPitch; x < substitutionCount; x++) {
            int cell = substitutionQueue[x * 2 + 1];
            int index = lineupOrder[cell];
            int[] attributes = readPlayerAttributes(index, attributeBase);
            loadPlayerStats(ActorStateMachine.substitutes[x * 2 + 1], attributes);
            initPlayerSlot(ActorStateMachine.substitutes[x * 2 + 1], cell,
                    cell, index, side);
        }
    }

    /**
     * With an item pending it applies the item to the selected cell. In pause mode 1 a first tap
     * stores a selection and a second tap swaps or queues a substitution. Refusals show a message
     * through setupMatch with a code between 316 and 321.
     */
    private static final void handleSelection(int selected, int offsetX) {
        int cellType = classifyCell(selected);
        if (itemPending) {
            boolean state = false;
            switch (gameState[240]) {
                case 1:
                    // Item 1 needs bits 0x7 of squadState[player] and bits 0xff00 of
                    // squadState[20+player]; -8 clears 0x7 and -65281 clears 0xff00.
                    if ((squadState[lineupOrder[selected]] & 0x7) != 0 && (squadState[20 + lineupOrder[selected]] & 0xff00) != 0) {
                        squadState[lineupOrder[selected]] &= -8;
                        squadState[20 + lineupOrder[selected]] &= -65281;
                        state = true;
                        break;
                    }
                    setupMatch(318, 0, 34, 28, 1, 0, -1, 0, 320);
                    break;
                case 2:
                    if ((squadState[lineupOrder[selected]] & 0x38) == 0) {
                        setupMatch(316, 0, 34, 28, 1, 0, -1, 0, 320);
                        break;
                    }
                    // -57 clears bits 0x38 and -449 clears bits 0x1c0, the same masks classifyCell
                    // tests.
                    squadState[lineupOrder[selected]] &= -57;
                    state = true;
                    break;
                case 3:
                    if ((squadState[lineupOrder[selected]] & 0x1c0) == 0) {
                        setupMatch(317, 0, 34, 28, 1, 0, -1, 0, 320);
                        break;
                    }
                    squadState[lineupOrder[selected]] &= -449;
                    state = true;
                    break;
                case 4:
                    // Item 4 works once per player: the cell must lack flag 0x8, squadState[40+player]
                    // must not already be 1, and the player must not be the one pickRandomSlot
                    // chose.
                    if ((textTable[activeBank][selected * 3 + 2][0] & 0x8) == 0 && squadState[40 + lineupOrder[selected]] != 1 && squadState[73] != lineupOrder[selected]) {
                        textTable[activeBank][selected * 3 + 2][0] |= 0x8;
                        squadState[40 + lineupOrder[selected]] = 1;
                        state = true;
                        break;
                    }
                    setupMatch(319, 0, 34, 28, 1, 0, -1, 0, 320);
                    break;
                default:
                    break;
            }
            // On success squadState is persisted with code 31, the screen moves to scene 25 and the
            // item kind is cleared. On refusal itemPending stays set, so the next tap tries again, until
            // the lineup is left.
            if (state) {
                itemPending = false;

                runWithState(squadState, 31, true);

                changeScene(25);
                gameState[240] = 0;
            }
        } else if (captainFlag == 1) {
            if (cellType == 6) {
                int previous;
                // 255 means nothing is selected. Tapping the same cell twice just deselects and
                // reloads records.
                if ((previous = flags[9]) == 255) {
                    flags[9] = selected;
                } else {
                    flags[9] = 255;
                    boolean refresh = true;
                    if (selected != previous) {
                        // The bitwise & of 0/1 values acts as a logical and. The swap is immediate
                        // when both cells are on the same side of 11, or at any time outside a
                        // match.
                        if (((selected < 11 ? 1 : 0) & (previous < 11 ? 1 : 0)) != 0
                                || (((selected >= 11 ? 1 : 0) & (previous >= 11 ? 1
                                : 0)) != 0)
                                || !busy) {
                            swapSlots(selected, previous, offsetX);
                        } else {
                            // a swap between the two halves is queued as a substitution
                            if (selected > previous) {
                                int tmp = selected;
                                selected = previous;
                                previous = tmp;
                            }
                            substitutionQueue[substitutionCount * 2 + 0] = selected;
                            substitutionQueue[substitutionCount * 2 + 1] = previous;
                            changeScene(19);
                            refresh = false;
                        }
                    }
                    if (refresh) {
                        loadPlayerRecords(false);
                    }
                }
            } else {
                // The refused cell's type goes along as the message's second value.
                setupMatch(321, cellType, 34, 28, 1, 0, -1, 0, 320);
            }
        }
    }

    /**
     * Draws a random group 0..4, reads that group's offset from the short table at roll*2+1 and
     * its size from dataBytes, then draws an index below the size. This repeats until
     * computeLineupValue equals data[10] for the home side, then again with data[11] for the away
     * side. Results go to gameState 200/230 (home) and 201/232 (away).
     */
    private static final void pickTeamCodes(int[] data) {
        int homeIndex = 0;
        int awayIndex = 0;
        int homeGroup;
        do {
            int roll = MathUtil.random() & 0xff;
            roll = roll % 5;
            homeGroup = roll;
            int offset = readShort(roll * 2 + 1);
            byte groupSize = dataBytes[offset];
            roll = MathUtil.random() & 0xff;
            roll = roll % groupSize;
            homeIndex = roll;
        } while (computeLineupValue(homeGroup, homeIndex) != data[10]);
        int awayGroup;
        do {
            int roll = MathUtil.random() & 0xff;
            roll = roll % 5;
            awayGroup = roll;
            int offset = readShort(roll * 2 + 1);
            byte groupSize = dataBytes[offset];
            roll = MathUtil.random() & 0xff;
            roll = roll % groupSize;
            awayIndex = roll;
        } while (computeLineupValue(awayGroup, awayIndex) != data[11]);
        gameState[200] = homeIndex;
        gameState[230] = homeGroup;
        gameState[201] = awayIndex;
        gameState[232] = awayGroup;
    }

    /**
     * Clears bits 0x38 from the squadState entry of every player in the 20 cells.
     */
    private static final void clearSlotSelections() {
        for (int i = 0; i < 20; i++) {
            if ((squadState[lineupOrder[i]] & 0x38) != 0) {
                squadState[lineupOrder[i]] &= -57;
            }
        }
    }

    /**
     * Sets all 256 entries to 5000, then persists the table with code 32.
     */
    private static final void resetValueTable() {
        for (int i = 0; i < 256; i++) {
            bestTimes[i] = 5000;
        }

        runWithState(bestTimes, 32, true);
    }

    /**
     * Clears bits 0x1c0 from the squadState entry of every player in the 20 cells.
     */
    private static final void clearCellSelections() {
        for (int i = 0; i < 20; i++) {
            if ((squadState[lineupOrder[i]] & 0x1c0) != 0) {
                squadState[lineupOrder[i]] &= -449;
            }
        }
    }

    /**
     * base is teamIdx*6-2, so base+2..base+7 reach the team's fields 0..5; teamIdx 3 gives base 16
     * and touches 18..23. Field 0 counts every result, and fields 1, 2 and 3 count a higher, equal
     * or lower column-6 value for the side (won, drawn, lost). Fields 4 and 5 add the side's own and the opponent's
     * values, and the stats are then saved.
     */
    private static final void recordMatchResult() {
        int teamIdx = gameState[241];
        int groupIdx = gameState[242];
        int base = teamIdx * 6 - 2;
        // The side is team 0 when its flag 0 has bit 2 set, otherwise team 1.
        int side = (ActorStateMachine.teamFlags[0][0] & 2) == 2 ? 0 : 1;
        levelData[groupIdx][base + 2]++;
        levelData[groupIdx][base + 7] = (short) (levelData[groupIdx][base + 7] + ActorStateMachine.teamFlags[side ^ 1][6]);
        levelData[groupIdx][base + 6] = (short) (levelData[groupIdx][base + 6] + ActorStateMachine.teamFlags[side][6]);
        if (ActorStateMachine.teamFlags[side][6] > ActorStateMachine.teamFlags[side ^ 1][6]) {
            levelData[groupIdx][base + 3]++;
        } else if (ActorStateMachine.teamFlags[side][6]
                < ActorStateMachine.teamFlags[side ^ 1][6]) {
            levelData[groupIdx][base + 5]++;
        } else {
            levelData[groupIdx][base + 4]++;
        }
        // Each banned or injured player who sat this match out has served a match of it.
        for (int cell = 11; cell < 20; cell++) {
            if ((squadState[lineupOrder[cell]] & 0x38) != 0) {
                squadState[lineupOrder[cell]] -= 1 << 3;
            }
            if ((squadState[lineupOrder[cell]] & 0x1c0) != 0) {
                squadState[lineupOrder[cell]] -= 1 << 6;
            }
        }
        runWithState(squadState, 31, true);
        highlightFlag = false;
        saveTeamStats();
    }

    /**
     * Entry 0 is always 0, and entry i (1..4) is 1 when value < 50+10i. For example 65 gives
     * 0,0,1,1,1 against the thresholds 60, 70, 80 and 90.
     */
    private static final void setSlotFlags(int value, int targetBase) {
        for (int i = 0; i < 5; i++) {
            if (i != 0 && value < 50 + i * 10) {
                flags[targetBase + i] = 1;
            } else {
                flags[targetBase + i] = 0;
            }
        }
    }

    /**
     * Zeroes the flag char of all 20 cells in both text buffers, removing every mark and
     * substitution flag.
     */
    private static final void clearCellFlags() {
        for (int i = 0; i < 2; i++) {
            for (int cell = 0; cell < 20; cell++) {
                textTable[i][cell * 3 + 2][0] = '\0';
            }
        }
    }

    /**
     * Each advice condition flags one of nine candidates. The score-gap cases (0 and 1) store the
     * absolute gap with setLevelCell and set alertCode 10, and any later condition overwrites
     * alertCode with 11. Example: goalDiff -3 with bonusCount 1 flags candidate 0. The result is a
     * random flagged candidate, or 0 when none is flagged.
     */
    private static final int chooseAdviceCode() {
        int goalDiff = ActorStateMachine.teamFlags[GameLogic.getActiveTeam()][6] - ActorStateMachine.teamFlags[GameLogic.getActiveTeam() ^ 1][6];
        int column1Total = 0;
        int column2Total = 0;
        int column7Total = 0;
        int column6Total = 0;
        boolean hasAdvice = false;
        int[] candidates = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
        for (int i = 0; i < 20; i++) {
            column1Total += ActorStateMachine.actionCounts[i][1];
            column2Total += ActorStateMachine.actionCounts[i][2];
            column7Total += ActorStateMachine.actionCounts[i][7];
            column6Total += ActorStateMachine.actionCounts[i][6];
        }
        if (goalDiff < -2 && bonusCount < 3) {
            setLevelCell(0, 0, goalDiff * -1);
            alertCode = 10;
            candidates[0] = 1;
            hasAdvice = true;
        }
        if (goalDiff > 2 && bonusCount > 1) {
            setLevelCell(0, 0, goalDiff);
            alertCode = 10;
            candidates[1] = 1;
            hasAdvice = true;
        }
        if (column1Total < 2) {
            alertCode = 11;
            candidates[2] = 1;
            hasAdvice = true;
        }
        if (column2Total < 2) {
            alertCode = 11;
            candidates[3] = 1;
            hasAdvice = true;
        }
        if (GameLogic.cancelCount < 3) {
            alertCode = 11;
            candidates[4] = 1;
            hasAdvice = true;
        }
        if (GameLogic.switchCount < 3) {
            alertCode = 11;
            candidates[5] = 1;
            hasAdvice = true;
        }
        if (GameLogic.kickCount < 3) {
            alertCode = 11;
            candidates[6] = 1;
            hasAdvice = true;
        }
        if (column6Total < 8) {
            alertCode = 11;
            candidates[7] = 1;
            hasAdvice = true;
        }
        if (column7Total > 8) {
            alertCode = 11;
            candidates[8] = 1;
            hasAdvice = true;
        }
        int choice = 0;
        if (hasAdvice) {
            // pick one of the flagged candidates at random
            do {
                int roll = MathUtil.random() & 0xff;
                roll = roll % 9;
                choice = roll;
            } while (candidates[choice] < 0);
        }
        return choice;
    }

    /**
     * Finds the team record by group gameState[242] and team gameState[241] through two short offset
     * tables. In record bytes 20 and 21 the top two bits are a kit mode and the low six bits index
     * 4-byte colour entries after the header at dataBytes[0]*2+1. The entry's first three bytes form
     * the colour and its fourth the style.
     */
    private static final void loadTeamImage() {
        int pos = 0;
        int colorField = 20;
        int resourceSize = ResourceLoader.getResourceSize("/mbg.png");
        byte[] dstClr = new byte[3];
        buttons[4] = null;
        byte[] pngData = ResourceLoader.loadBytes("/mbg.png");
        int teamOffset = readShort(readShort(gameState[242] * 2 + 1)
                + (gameState[241] * 2) + 1);
        int kitMode = (dataBytes[teamOffset + 20] >> 6) & 0x3;
        int primaryStyle = dataBytes[dataBytes[0] * 2 + 1 + 3
                + ((dataBytes[teamOffset + 20] & 0x3f) * 4)];
        int secondaryStyle = dataBytes[dataBytes[0] * 2 + 1 + 3
                + ((dataBytes[teamOffset + 21] & 0x3f) * 4)];
        // In kit mode 1 the second colour is used when the first has style 1, or style 0 while the
        // second's style is not 1; the style then follows the chosen colour.
        if (kitMode == 1) {
            if (primaryStyle == 0) {
                if (secondaryStyle != 1) {
                    colorField = 21;
                    primaryStyle = secondaryStyle;
                }
            } else if (primaryStyle == 1) {
                colorField = 21;
                primaryStyle = secondaryStyle;
            }
        }
        int dst = readInt(dataBytes[0] * 2 + 1
                + ((dataBytes[teamOffset + colorField] & 0x3f) * 4)) & 0xffffff;
        for (int c = 0; c < 3; c++) {
            // The shift is (2-c)*8, so the highest byte goes first: 0x336699 becomes 0x33, 0x66,
            // 0x99. Style 8 adds 40 to each byte, wrapping past 255.
            dstClr[c] = (byte) ((dst >> (c - 2) * -1 * 8) & 0xff);
            if (primaryStyle == 8) {
                dstClr[c] += 40;
            }
        }
        // tint the palette entries of the image towards the team colour
        pos = Sprite.findPaletteChunk(pngData, resourceSize);
        // In PNG the chunk length sits just before the chunk type, and pos-5 is its lowest byte,
        // so only lengths up to 255 are read; dividing by 3 gives the entry count.
        int paletteSize = (pngData[pos - 5] & 0xff) / 3;
        for (int entry = 0; entry < paletteSize; entry++) {
            // The branch uses the entry's first byte for all three channels. Darker entries scale
            // by colour/128, so 128 maps exactly onto the colour: colour 64 and byte 64 give
            // 64*64/128 = 32. Brighter entries scale their excess over 128 by (255-colour)/128 in
            // 8.8 fixed point and add the colour. With colour 64, byte 200 gives scale 382, then
            // 72*382>>8 = 107, plus 64 = 171.
            if ((pngData[pos] & 0xff) <= 128) {
                for (int channel = 0; channel < 3; channel++) {
                    pngData[pos + channel] = (byte) ((((dstClr[channel] & 0xff)
                            * (pngData[pos + channel] & 0xff)) / 128) & 0xff);
                }
            } else {
                for (int channel = 0; channel < 3; channel++) {
                    int scale = (255 - (dstClr[channel] & 0xff) << 8) / 128;
                    pngData[pos + channel] = (byte) ((pngData[pos + channel] & 0xff) - 128);
                    pngData[pos + channel] = (byte) (((pngData[pos + channel]) * scale) >> 8);
                    pngData[pos + channel] += dstClr[channel];
                }
            }
            pos += 3;
        }
        // store the new checksum after the palette
        int crc = Sprite.writeCrc(pngData, 41);
        pngData[41 + paletteSize * 3 + 0] = (byte) ((crc >> 24) & 0xff);
        pngData[41 + paletteSize * 3 + 1] = (byte) ((crc >> 16) & 0xff);
        pngData[41 + paletteSize * 3 + 2] = (byte) ((crc >> 8) & 0xff);
        pngData[41 + paletteSize * 3 + 3] = (byte) ((crc >> 0) & 0xff);
        buttons[4] = Sprite.loadIndexed("/mbg.png", pngData, null, 1,
                paletteSize, 1, false);
    }

    /**
     * Also sets the shared chunkEnd from the little-endian 16-bit value in
     * packedData bytes 8 and 9. The image indexes stored at that offset and six bytes later
     * choose which sprites supply the five cells.
     */
    private static final Object[] buildMenuItems() {
        chunkEnd = (packedData[8] & 0xff)
                | ((packedData[9] & 0xff) << 8);
        Object[] objects = new Object[5];
        objects[0] = buttons[packedData[chunkEnd + 0 + 0]
                & 0xff].packCell(2);
        objects[1] = buttons[packedData[chunkEnd + 6 + 0]
                & 0xff].packCell(6);
        objects[2] = buttons[packedData[chunkEnd + 6 + 0]
                & 0xff].packCell(3);
        objects[3] = buttons[packedData[chunkEnd + 0 + 0]
                & 0xff].packCell(2);
        objects[4] = buttons[packedData[chunkEnd + 0 + 0]
                & 0xff].packCell(3);
        return objects;
    }

    private static final void loadMoreGames() {
        byte[] midiData = ResourceLoader.loadBytes("/moregames");
        // The items are set before open is called with the loaded bytes.
        callback.items = buildMenuItems();
        callback.open(midiData);
    }

    /**
     * Stores the message ids in gameState 206/207 and the mode in gameState 253. flags[3] and flags[4]
     * take the back position and visible count, with bit 0x1000000 set on the mode when extra is 1
     * and on flags[3] when pushedButtonBackY is 1. The screen switches to scene 39 before the
     * pointer is placed.
     */
    private static final void setupMatch(int setA, int setB, int startX,
                                         int startY, int mode, int extra, int pushedButtonBackX,
                                         int pushedButtonBackY, int maxItemsVisible) {
        gameState[206] = setA;
        gameState[207] = setB;
        gameState[253] = mode;

        if (extra == 1) {
            gameState[253] |= 0x1000000;
        }
        changeScene(39);
        flags[4] = maxItemsVisible;
        flags[3] = pushedButtonBackX;
        if (pushedButtonBackY == 1) {
            flags[3] |= 0x1000000;
        }
        setPointer(startX, startY);
    }

    /**
     * Returns 0 on success and 1 when the record is absent or reading throws, for example on a
     * record shorter than 1200 bytes. Shorts are read big-endian in group, team, field order,
     * matching saveTeamStats; a failed read may leave levelData partly overwritten.
     */
    private static final int loadTeamStats() {
        int result = 0;
        try {
            byte[] data = ResourceLoader.loadRecord("myteamstats");
            if (data != null) {
                int pos = 0;
                for (int group = 0; group < 5; group++) {
                    for (int team = 0; team < 20; team++) {
                        for (int field = 0; field < 6; field++) {
                            levelData[group][team * 6 + field] = (short) (((((data[pos]) & 0xff) << 8)) | ((((data[pos + 1]) & 0xff) << 0)));
                            pos += 2;
                        }
                    }
                }
            } else {
                result = 1;
            }
        } catch (Exception exception) {
            result = 1;
        }
        return result;
    }

    /**
     * Writes 5 groups times 20 teams times 6 shorts, high byte first (300 becomes 0x01, 0x2C), for
     * 1200 bytes. It returns 1 when saveRecord reports failure.
     */
    private static final int saveTeamStats() {
        int result = 0;
        byte[] data = new byte[1200];
        int pos = 0;
        for (int group = 0; group < 5; group++) {
            for (int team = 0; team < 20; team++) {
                for (int field = 0; field < 6; field++) {
                    data[pos] = (byte) ((levelData[group][team * 6 + field] >> 8) & 0xff);
                    data[pos + 1] = (byte) ((levelData[group][team * 6 + field] >> 0) & 0xff);
                    pos += 2;
                }
            }
        }
        if (!ResourceLoader.saveRecord("myteamstats", data, 1200)) {
            result = 1;
        }
        return result;
    }
  private static Image bufferImage;
  private static Graphics bufferGraphics;
  private static byte[] extraBytes;
  private static int delayTicks;
  public static int colLimit;
  private static boolean unlockedFlag = false;
  /**
   * When true, entering screen 1 type 0 jumps to setPointer(109, 27); handleEvent clears it for
   * any param other than 39.
   */
  private static boolean returnFlag = false;

  /**
   * Stage 1 applies settings where 0 means enabled, saves, and drops the tables and sprites. Stage
   * 3 treats 1 as enabled and reads vibration from slot 16. Any other stage does nothing.
   */
  private static void applyOptions(int stage) {
    switch (stage) {
    case 1:
      if (gameState != null) {
        // Sound is enabled only when gameState[0] is 0, and loadMode keeps the same raw value.
        SoundManager.setEnabled(gameState[0] == 0);
        loadMode = gameState[0];
        vibrateMode = (byte) gameState[1];
        SoundManager.setVibrateEnabled(vibrateMode == 0);
      }
      indexTable = null;
      if (gameState != null) {
        saveMenu();
        if (selectedIndex >= 0) {
          saveMenu();
        }
      }
      dataBytes = null;
      matchPairs = (byte[][]) null;
      // The inner rows are cleared before the outer reference is dropped.
      if (tableRows != null) {
        tableRows[0] = null;
        tableRows[1] = null;
      }
      tableRows = (int[][]) null;
      offsetTable = (int[][]) null;
      if (kitSprites != null) {
        kitSprites[0] = null;
        kitSprites[1] = null;
        kitSprites[2] = null;
        kitSprites[3] = null;
        kitSprites[4] = null;
        kitSprites[5] = null;
      }
      kitSprites = null;
      if (iconSprites != null) {
        iconSprites[0] = null;
        iconSprites[1] = null;
        iconSprites[2] = null;
      }
      iconSprites = null;
      if (gameState != null) {
        // XOR with 1 flips the low bit, so a stored 0 gives 1 and a stored 1 gives 0.
        flipFlag = gameState[236] ^ 1;
        colLimit = gameState[237];
      }
      if (kitSprites != null) {
        for (int index = 0; index < 6; index++) {
          kitSprites[index] = null;
        }
        kitSprites = null;
        return;
      }
      break;
    case 3:
      if (gameState != null) {
        saveMenu();
        SoundManager.setEnabled(gameState[0] == 1);
        vibrateMode = (byte) gameState[16];
        SoundManager.setVibrateEnabled(vibrateMode == 1);
      }
      break;
    default:
      break;
    }
  }

  /**
   * prepareScreen runs before every screen. Screen 1 builds menu data keyed by type, screen 2
   * records the selection, and screen 3 handles in-match screens. Several cases hand off to
   * another screen through setPointer.
   */
  /** A new screen starts with no key presses left over from the one that opened it. */
  private static void prepareScreen() {
    SoundManager.heldKeys = 0;
  }

  private static void onScreenEnter(int screen, int type) {
    prepareScreen();
    switch (screen) {
    case 1:
      switch (type) {
      case 0:
        // kitSprites must still be loaded here, because applyOptions stage 1 sets it to null.
        buttons[2] = kitSprites[gameState[230]];
        ResourceLoader2.loadTable(gameState[203], gameState[202], offsetTable);
        fillTeamSheet();
        loadPlayerRecords(false);
        packPlayerStats();
        if (returnFlag) {
          setPointer(109, 27);
          return;
        }
        break;
      case 1:
        buttons[2] = kitSprites[gameState[230]];
        // Flags 251 and 252 are both 1 only while scrollSlots[2] is positive.
        if (scrollSlots[2] > 0) {
          flags[251] = 1;
          flags[252] = 1;
        } else {
          flags[251] = 0;
          flags[252] = 0;
        }
        flags[253] = 0;
        flags[254] = 1;
        ResourceLoader2.loadTable(gameState[203], gameState[202], offsetTable);
        fillTeamSheet();
        loadPlayerRecords(false);
        return;
      case 7:
        commentary.setLength(0);
        commentary.append(versionParts[0] + "." + versionParts[1] + "." + versionParts[2]);
        cellGrid[0][0] = commentary.copy();
        return;
      case 8:
        flags[0] = currentLayout;
        flags[1] = colCount;
        flags[2] = 0;
        // OR with 0x80 sets the top bit of the stored byte; for example, a height of 5 stores
        // 0x85, which reads back as -123 because the byte is signed.
        counterFlags[2] = (byte) (cellHeight | 0x80);
        flags[3] = cellWidth;
        return;
      case 9:
        flags[0] = currentLayout;
        flags[3] = cellWidth;
        cellHeight = 0;
        return;
      case 10:
        return;
      case 12:
        flags[1] = 0;
        return;
      case 14:
        if (flags[0] == 0) {
          setPointer(28, 27);
          return;
        }
        break;
      case 15:
        // The pending reward's kind, 1 to 8 as the reward event (68) reads it; 0 is none.
        flags[0] = gameState[240];
        return;
      case 16:
        if (unlockedFlag) {
          flags[0] = 1;
          return;
        }
        break;
      case 19:
        cellGrid[0][0] = decodeUtf8(textTable[activeBank][substitutionQueue[substitutionCount * 2 + 1] * 3 + 0], 0, -1);
        cellGrid[0][1] = decodeUtf8(textTable[activeBank][substitutionQueue[substitutionCount * 2 + 0] * 3 + 0], 0, -1);
        return;
      case 21:
      case 23: {
        // Advances the generator; the returned value is discarded.
        random.nextInt();
        int unusedOffset = 0;
        // Once gameState[205] is 1, the first pair comes from slots 242 and 241 and only the
        // second pair is drawn. Otherwise both pairs are drawn at random.
        if (gameState[205] == 1) {
          flags[0] = gameState[242];
          flags[1] = gameState[241];
          // A byte masked to 0..255 modulo 5 picks a group from 0 to 4, and a second byte modulo
          // that group's size picks a member. For example, 200 % 5 gives group 0, read through
          // readShort(1). Sizes must be positive, because % by zero throws ArithmeticException.
          flags[2] = MathUtil.abs(MathUtil.random() & 0xff) % 5;
          int offset = readShort(flags[2] * 2 + 1);
          byte size = dataBytes[offset];
          flags[3] = MathUtil.abs(MathUtil.random() & 0xff) % size;
        } else {
          flags[0] = MathUtil.abs(MathUtil.random() & 0xff) % 5;
          int offset = readShort(flags[0] * 2 + 1);
          byte size = dataBytes[offset];
          flags[1] = MathUtil.abs(MathUtil.random() & 0xff) % size;
          flags[2] = MathUtil.abs(MathUtil.random() & 0xff) % 5;
          int offset2 = readShort(flags[2] * 2 + 1);
          byte size2 = dataBytes[offset2];
          flags[3] = MathUtil.abs(MathUtil.random() & 0xff) % size2;
        }
        // All 256 entries are reset before the match is set up.
        for (int index = 0; index < 256; index++) {
          barWidths[index] = 5000;
        }
      }
      // falls through
      case 20:
        if (type == 20 && gameState[205] == 1) {
          // The choice opens at the kept favourite, as the match's choices (21 and 23) do.
          flags[0] = gameState[242];
          flags[1] = gameState[241];
        }
        if (gameState[205] == 0 && captainFlag == 20) {
          setPointer(34, 28);
        }
        // Any exception from setupMatch is swallowed, and its stack trace is printed only when
        // DebugLog.enabled is set.
        try {
          buildShirtMenu(type == 23);
        } catch (Exception exception) {
          if (DebugLog.enabled) {
            exception.printStackTrace();
          }
        }
        if (type == 20) {
          // Each entry spans six columns: with column = 6*flags[1]-2, the reads cover 6*flags[1]
          // to 6*flags[1]+5. For example, flags[1]=2 reads columns 12 to 17 of row flags[0].
          int row = flags[0];
          int column = 6 * flags[1] - 2;
          flags[2] = levelData[row][column + 2];
          flags[3] = levelData[row][column + 3];
          flags[4] = levelData[row][column + 4];
          flags[5] = levelData[row][column + 5];
          flags[6] = levelData[row][column + 6];
          flags[7] = levelData[row][column + 7];
          return;
        }
        break;
      case 22:
        // Slot 199 acts as a one-time marker: only the first entry pushes the dialog.
        if (gameState[199] == 0) {
          gameState[199] = 1;
          setupMatch(280, 0, 34, 28, 22, 0, -1, 0, 314);
        }
        if (highlightFlag) {
          recordMatchResult();
        }
        setLevelCell(0, 0, flags[0] + 1);
        // Slot 194 becomes 3 here, while case 25 sets it to 2; handleEvent copies values back only
        // while it is 2.
        gameState[194] = 3;
        GameLogic.gameMode = 1;
        resetStats(false);
        resetPlayerOrder();
        return;
      case 25:
        // After the last round the season's end is shown instead.
        if (gameState[184] == 1 && gameState[185] >= gameState[193] - 1) {
          changeScene(35);
          return;
        }
        // Copies the staged values (slots 185 to 193) into the live slots, reloads squadState and
        // bestTimes, and rebuilds the lineup from gameState[10..29].
        gameState[194] = 2;
        gameState[230] = gameState[191];
        gameState[232] = gameState[191];
        gameState[200] = gameState[192];
        gameState[184] = 1;
        runWithState(squadState, 31, false);
        runWithState(bestTimes, 32, false);
        System.arraycopy(bestTimes, 0, barWidths, 0, 256);
        for (int slot = 0; slot < 20; slot++) {
          lineupOrder[slot] = gameState[10 + slot];
        }
        // swap flagged starters with the next free bench slot
        for (int slot = 0; slot < 20; slot++) {
          // Only the first 11 slots are checked; a player counts as flagged when any of bits 3 to
          // 8 (mask 0x1f8) is set in squadState. For example, a value of 8 is flagged and a value of 7
          // is not.
          if (slot < 11 && (squadState[lineupOrder[slot]] & 0x1f8) > 0) {
            int spare = 11;
            // After the first hit in a pass, spare goes up by one and a new pass starts. A pass
            // with no hit, or spare reaching 19, ends the search. The two entries are then
            // swapped, and both are written back to gameState[10 + index].
            while (true) {
              int found = 0;
              for (int starter = 0; starter < 11; starter++) {
                if (lineupOrder[starter] == spare || (squadState[lineupOrder[spare]] & 0x1f8) > 0) {
                  found = 1;
                  spare++;
                  break;
                }
              }
              if (found == 0 || spare >= 19) {
                int swap = lineupOrder[slot];
                lineupOrder[slot] = lineupOrder[spare];
                lineupOrder[spare] = swap;
                gameState[10 + slot] = lineupOrder[slot];
                gameState[10 + spare] = lineupOrder[spare];
                break;
              }
            }
          }
        }
        // Runs after every swap is done, so it sees the final order.
        updateStarFlags(true);
        gameState[202] = gameState[189];
        gameState[203] = gameState[190];
        gameState[5] = gameState[186];
        gameState[6] = gameState[187];
        gameState[7] = gameState[188];
        fillRoundRobin(gameState[185], gameState[193]);
        saveMenu();
        return;
      case 26:
        flags[5] = 0;
        flags[6] = 1;
        loadSlotData(0, gameState[230]);
        // Flags 0 to 11 take squadState[61..72] in order; flags 12 to 15 below are derived from those
        // values.
        flags[0] = squadState[61];
        flags[1] = squadState[62];
        flags[2] = squadState[63];
        flags[3] = squadState[64];
        flags[4] = squadState[65];
        flags[5] = squadState[66];
        flags[6] = squadState[67];
        flags[7] = squadState[68];
        flags[8] = squadState[69];
        flags[9] = squadState[70];
        flags[10] = squadState[71];
        flags[11] = squadState[72];
        // Flags 12 and 13 are 1 when flags[0] and flags[2] are positive. Flags 14 and 15 are 1
        // when flags[4] and flags[8] are at least -100.
        if (flags[2] <= 0)
          flags[13] = 0;
        else
          flags[13] = 1;
        if (flags[0] <= 0)
          flags[12] = 0;
        else
          flags[12] = 1;
        if (flags[4] < -100)
          flags[14] = 0;
        else
          flags[14] = 1;
        if (flags[8] < -100) {
          flags[15] = 0;
          return;
        }
        flags[15] = 1;
        return;
      case 27:
        loadSlotData(0, gameState[230]);
        ResourceLoader2.loadTable(flags[1], gameState[202], offsetTable);
        setFormationFlags();
        return;
      case 28:
        loadPlayerRecords(true);
        return;
      case 30:
        // Lowers scrollSlots[7] by 22 minus slot 193; a value of 20 there subtracts 2.
        scrollSlots[7] -= 22 - gameState[193];
        loadSlotData(0, gameState[230]);
        sortPlayersByRating();
        return;
      case 32:
        // slotIndices are one-based, so gameState[5..7] hold them minus one. handleEvent screen 1
        // type 28 with param 32 adds the one back.
        gameState[5] = ActorStateMachine.slotIndices[0] - 1;
        gameState[6] = ActorStateMachine.slotIndices[1] - 1;
        gameState[7] = ActorStateMachine.slotIndices[2] - 1;
        return;
      case 34:
      case 37:
        loadSlotData(0, gameState[230]);
        loadCurrentTeam();
        flags[1] = gameState[233];
        flags[3] = gameState[234];
        // Exactly one of flags 25 and 26 is 1, depending on whether slot 233 equals slot 192.
        if (flags[1] == gameState[192]) {
          flags[25] = 0;
          flags[26] = 1;
        } else {
          flags[25] = 1;
          flags[26] = 0;
        }
        // flags[100] is the one-based form of slot 185, and flags[101] is slot 193 minus one.
        flags[100] = gameState[185] + 1;
        setLevelCell(0, 20, flags[100]);
        flags[101] = gameState[193] - 1;
        buildShirtMenu(true);
        return;
      case 35: {
        gameState[184] = 0;
        gameState[185] = 0;
        saveMenu();
        sortPlayersByRating();
        homeIndex = findPlayerSlot(gameState[192]);
        // Position 0 reads entry 229. Any other position becomes the number rank followed by entry
        // 248, using index rank-1 for ranks 1 to 3 and index 3 above that. For example, homeIndex
        // 4 gives "5" plus index 3.
        if (homeIndex == 0) {
          readCellValue(cellGrid[0][20], 229, gameState[191]);
          flags[0] = 0;
          return;
        }
        commentary.setLength(0);
        commentary.append(homeIndex + 1);
        int rank;
        if ((rank = homeIndex + 1) < 4) {
          readCellValue(currentCell, 248, rank - 1);
          commentary.append(currentCell);
        } else {
          readCellValue(currentCell, 248, 3);
          commentary.append(currentCell);
        }
        cellGrid[0][20] = commentary.copy();
        flags[0] = 1;
        break;
      }
      case 36:
        if (highlightFlag) {
          recordMatchResult();
        }
        flags[5] = 0;
        flags[6] = 1;
        fillRoundRobin(gameState[185], gameState[193]);
        // Integer division: a value of 19 in slot 193 gives (22-19)/2 = 1.
        scrollSlots[7] -= (22 - gameState[193]) / 2;
        loadSlotData(0, gameState[230]);
        // The << binds tighter than |, so the first value fills the low bits and the second is
        // shifted left by 16.
        applyPairResults(ActorStateMachine.teamFlags[0][6]
                         | ActorStateMachine.teamFlags[1][6] << 16);
        flags[0] = 0;
        // flags[0] becomes 1 when the next round reaches slot 193 minus one.
        if (gameState[185] + 1 >= gameState[193] - 1) {
          flags[0] = 1;
        }
        // Slot 185 is raised only for the save and then restored, so the saved copy is one round
        // ahead; handleEvent type 36 makes the in-memory increment. Setting Device.paused stops
        // this from repeating until the flag is cleared.
        if (!Device.paused) {
          gameState[185]++;
          saveMenu();
          gameState[185]--;
          Device.paused = true;
          return;
        }
        break;
      default:
        break;
      }
      return;
    case 2:
      switch (type) {
      case 1:
        gameState[2] = selectedIndex;
        break;
      default:
        break;
      }
      return;
    case 3:
      switch (type) {
      case 0:
      case 3:
        setPointer(26, 28);
        return;
      case 1:
        setPointer(36, 37);
        return;
      case 2:
        buildScoreboard();
        if (GameLogic.gameState == 128) {
          setPointer(34, 603);
          return;
        }
        break;
      case 4:
        if (GameLogic.gameMode != 5) {
          flags[0] = 372;
          // Masking to 0..65535 keeps the value non-negative, so % 10 gives 0 to 9. In mode 5 the
          // range is stepCount, which must be positive, added to Progress.hintText.
          flags[1] = (random.nextInt() & 0xffff) % 10;
        } else {
          flags[2] = stepCount;
          flags[0] = 507;
          flags[1] = Progress.hintText + (random.nextInt() & 0xffff) % flags[2];
        }
        setPointer(28, 28);
        return;
      case 5:
        if (Platform.cameraMode2 == 5) {
          Platform.react(6);
          Platform.setPhase(0, 42);
          return;
        }
        return;
      case 6:
        return;
      case 7:
        return;
      case 8:
        return;
      case 9: {
        flags[0] = 368;
        int team = GameLogic.getActiveTeam();
        cellGrid[0][0] = iconSlots[team];
        // The pair at substitutionsOnPitch selects the two text rows, and the labels come from
        // ActorStateMachine.
        int first = substitutionQueue[substitutionsOnPitch * 2 + 0];
        setLevelCell(0, 1, getLabel(ActorStateMachine.menuIndex, true));
        cellGrid[0][2] = decodeUtf8(textTable[activeBank][first * 3 + 0], 0, -1);
        int second = substitutionQueue[substitutionsOnPitch * 2 + 1];
        setLevelCell(0, 3, getLabel(ActorStateMachine.controlledState, true));
        cellGrid[0][4] = decodeUtf8(textTable[activeBank][second * 3 + 0], 0, -1);
        return;
      }
      case 12: {
        // bestSlot is expected in lineupOrder[0..19]; if it is missing, slot stays -1, the text
        // index becomes negative and the lookup throws.
        int slot = -1;
        for (int index = 0; index < 20; index++) {
          if (lineupOrder[index] == ActorStateMachine.bestSlot) {
            slot = index;
            break;
          }
        }
        Object unusedLabel = null;
        commentary.setLength(0);
        commentary.append(getLabel(slot, true) + ". ");
        char[] name = textTable[activeBank][slot * 3 + 0];
        commentary.append(decodeUtf8(name, 0, -1));
        cellGrid[0][0] = commentary.copy();
        ActorStateMachine.copyRowToTeam();
        setPointer(34, 604);
        return;
      }
      case 13:
        flags[0] = chooseAdviceCode();
        break;
      case 14:
        setPointer(36, 37);
        // Selections 6 and 7 each pick a message id, and 7 also advances eventCounter before
        // showing it.
        if (Progress.shownResult == 6) {
          flags[0] = 548;
          flags[1] = 0;
          return;
        }
        if (Progress.shownResult == 7) {
          eventCounter++;
          readCellValue(cellGrid[0][0], 66, eventCounter);
          flags[0] = 560;
          flags[1] = 0;
          return;
        }
        return;
      default:
        return;
      }
      // Reached only by type 13 and by type 2 when GameLogic.gameState is not 128.
      setPointer(34, 28);
      break;
    default:
      break;
    }
  }

  /**
   * Each entry takes three rows; row index*3+1 holds the label, and its first char is returned as
   * an int. For example, index 4 reads row 13. useActive chooses activeBank, otherwise
   * altLangIndex is used.
   */
  public static int getLabel(int index, boolean useActive) {
    return textTable[useActive ? activeBank : altLangIndex][index * 3 + 1][0];
  }

  /**
   * Linear search of the 20 lineup entries; with duplicates the earliest position wins, and -1
   * means not found.
   */
  private static int indexOfSlot(int value) {
    for (int index = 0; index < 20; index++) {
      if (lineupOrder[index] == value) {
        return index;
      }
    }
    return -1;
  }

  /**
   * Resets lineCount and scrollOffset on every event, then copies the screen's choices back into
   * gameState. param 39 keeps returnFlag set, and param 32 on type 28 also refreshes slotIndices.
   */
  private static void handleEvent(int screen, int type, int param) {
    lineCount = 0;
    scrollOffset = 0;
    switch (screen) {
    case 1:
      switch (type) {
      case 0:
        if (param != 39) {
          returnFlag = false;
          return;
        }
        break;
      case 1:
        if (param != 39) {
          returnFlag = false;
          // Leaving the lineup ends a reward's use; a refusal's message (39) comes back to it.
          itemPending = false;
        }
        // While slot 194 is 2 and busy is false, the lineup is copied back to gameState[10..29],
        // the reverse of the load in case 25.
        if (gameState[194] == 2 && !busy) {
          for (int index = 0; index < 20; index++) {
            gameState[10 + index] = lineupOrder[index];
          }
        }
        break;
      case 10:
        saveMenu();
        // Only a changed index reapplies Packer and saves a second time.
        if (selectedIndex != gameState[2]) {
          selectedIndex = gameState[2];
          Packer.apply(Packer.lookup(selectedIndex));
          saveMenu();
          return;
        }
        break;
      case 19:
        delayTicks = 32;
        return;
      case 23:
        gameState[230] = flags[0];
        gameState[232] = flags[2];
        gameState[200] = flags[1];
        gameState[201] = flags[3];
        // On the first choice whose flags[0] is not 5, the pair is kept in slots 242 and 241, and
        // slot 205 is set so later draws reuse it.
        if (gameState[205] == 0 && flags[0] != 5) {
          gameState[242] = flags[0];
          gameState[241] = flags[1];
          gameState[205] = 1;
        }
        if (GameLogic.gameMode == 3) {
          nextAction = 2;
          loadCounters(true);
          changeScene(currentTeam, 0);
        }
        resetStats(false);
        resetPlayerOrder();
        return;
      case 27:
        // While slot 194 is 2, the live values are copied back into the staging slots that
        // onScreenEnter case 25 reads.
        if (gameState[194] == 2) {
          gameState[189] = gameState[202];
          gameState[190] = gameState[203];
          return;
        }
        break;
      case 28:
        if (gameState[194] == 2) {
          gameState[186] = gameState[5];
          gameState[187] = gameState[6];
          gameState[188] = gameState[7];
        }
        if (param == 32) {
          // Stored back in one-based form, the reverse of onScreenEnter screen 1 type 32.
          ActorStateMachine.slotIndices[0] = (byte) (gameState[5] + 1);
          ActorStateMachine.slotIndices[1] = (byte) (gameState[6] + 1);
          ActorStateMachine.slotIndices[2] = (byte) (gameState[7] + 1);
          return;
        }
        break;
      case 29:
        saveMenu();
        break;
      case 36:
        // Matches the round that onScreenEnter case 36 already saved one ahead.
        gameState[185]++;
        return;
      default:
        break;
      }
      return;
    case 2:
      switch (type) {
      case 1:
        // The index is kept in lastMenuIndex across loadMenu(2) and then restored to both
        // selectedIndex and gameState[2].
        lastMenuIndex = selectedIndex = gameState[2];
        saveMenu();
        loadMenu(2);
        selectedIndex = gameState[2] = lastMenuIndex;
        runWithState(squadState, 31, false);
        runWithState(bestTimes, 32, false);
        Device.selected = 2;
        Packer.apply(Packer.lookup(selectedIndex));
        return;
      default:
        return;
      }
    case 3:
      setPointer(28, 28);
      return;
    default:
      break;
    }
  }
}
