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
    private static int chunkStart;
    private static int chunkEnd;
    /**
     * render reads and draws the entry only while this is zero or more.
     */
    private static int entryOffset;
    private static byte[] byteBuffer;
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
    private static short[] itemIds;
    public static int cursorX;
    public static int scrollOffset;
    public static int goalMargin;
    public static int[] gameState;
    public static int[] counters;
    public static int[] flags;
    private static byte[] counterFlags;
    private static int currentIndex;
    private static int itemCount;
    private static boolean dirty;
    private static int returnPos;
    private static int lastKey;
    public static int captainFlag;
    /**
     * render draws overlayImage when slot 7 is above zero or goalMargin is nonzero.
     */
    private static int[] counters2 = new int[10];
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
    public static TextBuffer[][] cellGrid;
    private static TextBuffer labelBuffer2;
    private static TextBuffer[] rowTexts = new TextBuffer[2];
    public static TextBuffer timeText;
    public static TextBuffer[] nameTexts = new TextBuffer[2];
    public static TextBuffer[] scoreTexts = new TextBuffer[2];
    private static TextBuffer currentSprite;
    public static int[] flags2;
    /**
     * handleKey runs the script only while this is zero.
     */
    private static int inputLocked;
    public static boolean changed = false;
    public static int[] keyHistory = new int[13];
    public static boolean highlightFlag = false;
    public static int[] colorTable2;
    public static TextBuffer currentCell = new TextBuffer();
    private static byte[] dataBytes;
    private static byte[][] rowData;
    private static int[][] tableData;
    public static int[] colorValues;
    private static byte[][] columnData;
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
    private static int textColor;
    /**
     * Two banks of 20 triples, each a 17-char slot followed by two 1-char slots, built in init.
     */
    public static char[][][] textTable;
    public static int page = 0;
    public static int pageCount = 1;
    private static int[][] formationTable;
    public static byte[][] paletteData;
    private static byte[] stepSizes = {2, 3, 5};
    public static int[] bestTimes;
    public static int[] barWidths;
    private static int drawCount;
    private static boolean blink = false;
    private static int blinkTimer;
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
            Text.setMidlet(Main.midlet);
            byte[] data = ResourceLoader.loadBytes("/hdr");
            Text.load(data);
            gameState = new int[256];
            currentTeam = 2;
            // When loadMenu(1) returns 0, the value then held in gameState[2] is the language
            // candidate; otherwise -1 is passed and Text decides alone.
            int index = (loadMenu(1) == 0) ? gameState[2] : -1;
            // currentTeam is set to 2 again so that any change made by loadMenu does not carry
            // over.
            currentTeam = 2;
            // a negative result marks a language that still has to be confirmed
            if ((index = Text.resolveLanguage(index)) < 0) {
                // The negative code is decoded with -1 - index, so -1 maps to 0 and -3 maps to 2;
                // Main.selected is raised only in this case.
                index = -1 - index;
                selectedIndex = index;
                Main.selected = 1;
            }
            else {
                selectedIndex = index;
            }
            // Both indexes start out equal once the language is known.
            lastMenuIndex = index;
            Text.setLanguage(index);
            // The chunk is loaded only after setLanguage has run.
            Text.loadChunk(2);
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
                    Text.getString(selectedIndex, 5, currentCell);
                    // For example, a font height of 14 and a text width of 60 give a 62x16 image,
                    // or 16x62 in orientations 1 and 2.
                    imageHeight = getFontHeight(1);
                    final int imageWidth = getTextWidth(1, currentCell, 0, currentCell.length);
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
    
    public static void clearLoadingImage() {
        backgroundImage = null;
    }
    
    /**
     * Loads one extra text chunk for the given team id: chunk 3 for 1 and chunk 4 for 3; any other
     * id loads nothing.
     */
    private static void advanceSection(final int v) {
        if (v == 1) {
            Text.loadChunk(3);
        }
        if (v == 3) {
            Text.loadChunk(4);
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
        // instead of throwing; pending URLs are handed to Main.pendingUrl.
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
                Main.pendingUrl = url;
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
        labelBuffer2 = new TextBuffer(3, 1);
        labelBuffer2.append("000");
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
        flags2 = new int[256];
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
        counters = new int[20];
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
     * and 5 needs the packedData that 2 loads. Any exception sets Main.skipRequested to 1.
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
                    // the file gives a default. A waiting pendingScene overrides both and is
                    // cleared once used.
                    if ((scene = setupMenu(currentTeam, sceneArg)) <= 0) {
                        scene = (packedData[16] & 0xFF);
                    }
                    if (pendingScene > 0) {
                        scene = pendingScene;
                        pendingScene = -1;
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
            Main.skipRequested = 1;
        }
    }
    
    /**
     * Restores state only when a menu file is loaded, then releases every button sprite and drops
     * all per-menu arrays, including the back buffer. An exception sets Main.skipRequested to 1.
     */
    public static void unload() {
        try {
            Main.waitingInput = false;
            if (packedData != null) {
                restoreState(currentTeam);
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
            Main.skipRequested = 1;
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
                if (Main.screen == 6) {
                    keys |= 0x40;
                }
                else if (Main.screen == 7) {
                    if (captainFlag == 0 || captainFlag == 3) {
                        jumpToScene(3, 0);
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
        Text.setGraphics(GameRenderer.activeGraphics);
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
                if (currentTeam == 3 && captainFlag == 0 && Main.screen != 7) {
                    return;
                }
                drawMenu(0, 0, 0, 0);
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
                if (overlayImage != null && (counters2[7] > 0 || goalMargin != 0)) {
                    GameRenderer.activeGraphics.setClip(0, 0, 240, 320);
                    // Anchor 33 is horizontal centre plus bottom, so the overlay sits centred on
                    // the bottom edge of the 240x320 area.
                    GameRenderer.activeGraphics.drawImage(overlayImage, 120, 320, 33);
                }
            }
        }
        if (currentTeam == 3 && Main.isFinished()) {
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
        if (Main.screen != 3 && Main.screen != 5) {
            if (pairBuffer[0] != 28 || pairBuffer[1] != 28 || (!Main.isFinished() && Main.screen != 6) || (Main.screen == 6 && Game.gameState == 1 && (Game.substate & 0x1001) != 0x0)) {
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
                if ((Main.screen == 6 || Main.screen == 7 || Main.screen == 5) && (inputMode == 1 || inputMode == 2)) {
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
                if ((Main.screen == 6 || Main.screen == 7 || Main.screen == 5) && (inputMode == 1 || inputMode == 2)) {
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
        else if (Main.isFinished()) {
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
}
