/*
 * Renders a match scene onto a 240×320 drawing area and owns every image, sprite sheet and table
 * that scene needs, all held in static fields. Callers run loadTables, then loadSection once per
 * section index 0 to 6 to load resources in stages, then call update and draw each frame, and
 * finally unload to drop everything. Scene objects keep positions in scene coordinates, and
 * cameraX and cameraY are subtracted only at draw time. In orientations 1 and 2, drawImageRegion
 * and drawLines rotate the output onto a landscape screen. A failure while loading or releasing
 * sets Main.skipRequested instead of throwing to the caller.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Platform {

  /**
   * Bottom edge of the clip used for pitch lines and target markers in portrait; loadGraphics sets
   * it to screenHeight.
   */
  private static int clipHeight;
  /**
   * Incremented once per drawn frame; addSkidmark reads its low bit to thin marks out when
   * colorScheme is 0.
   */
  private static int blinkCounter;
  public static boolean enabled;
  /**
   * Scene-space offset subtracted from every drawn position to get screen coordinates; cameraY is
   * used the same way.
   */
  public static int cameraX;
  public static int cameraY;
  private static int bgX;
  private static int bgY;
  private static int centerStep;
  private static Image ballImage;
  /**
   * Ball position seen by the previous updateBallSpin call, which gives the movement since then.
   */
  private static int lastBallX;
  private static int lastBallY;
  private static int panelY;
  private static Image tunnelImage;
  private static int[] topRail;
  private static int[] leftBorder;
  private static int[] fieldRowData;
  private static int[] bottomRail;
  private static int[] rightBorder;
  private static int[] outline;
  private static int[] arcSizes;
  private static int[] arcCenters;
  private static int[] arcAngles;
  private static int[] polyCoords;
  public static int centerX;
  private static SpriteSheet mudLeftSprite;
  private static SpriteSheet mudRightSprite;
  /**
   * Three anchor points, each as {x, y}, where mud is drawn; built once by loadMud.
   */
  private static int[][] mudPositions;
  private static SpriteSheet skidSprite;
  /**
   * Ring of skid marks with four ints per mark: x, y, transform, frame. An x below zero marks an
   * empty slot.
   */
  private static int[] skidBuffer;
  private static int skidMargin;
  private static int skidIndex;
  private static int upperSkidPalette;
  private static int lowerSkidPalette;
  private static SpriteSheet crowdFlagSprite;
  /**
   * One row per flag: {x, height above the scene origin, animation frame 0..7, unused here 0..1}.
   */
  private static int[][] crowdPositions;
  private static SpriteSheet crosshairSprite;
  public static int orientation;
  public static int screenWidth;
  public static int screenHeight;
  private static SpriteSheet pointerSprite;
  private static int barStartY;
  private static int barSpacing;
  private static SpriteSheet skillBarSprite;
  private static int[][] slotCounts;
  private static SpriteSheet dashSprite;
  private static Image backBuffer;
  private static Graphics backGraphics;
  private static int barOffset;
  private static int barLength;
  private static Image dashImage;
  private static short[] dataShorts;
  private static SpriteSheet headerSprite;
  private static byte[] resourceBytes;
  private static int nameBaseY;
  private static int bonusTime;
  private static byte[] paletteBytes;
  private static int hazardX;
  private static int hazardY;
  private static Image skyImage;
  private static int[] crowdPalette;
  private static int[][] cornerOffsets = {{7447, 0}, {9495, 0}, {7447, 32015}, {9495, 32015}};
  private static SpriteSheet ghostSprite;
  private static SpriteSheet cardSprite;
  private static int fadeStep;
  private static int propIdx;
  private static int[] markings;
  private static SpriteSheet cursorSprite;
  private static SpriteSheet fenceSprite;
  private static int frameTimer;
  private static int[][] objectPositions;
  private static int[] checkpointTimes;
  public static int marginX;
  public static boolean forward;
  private static int countdown;
  private static int autoCloseTimer;
  private static int lastChoiceSlot;
  private static boolean forceTracking;
  private static int animState;
  private static int animTick;
  private static int[] bonusPos;
  private static int holdTimer;
  private static int hudH;
  private static int choiceBase;
  private static boolean inTunnel;
  private static boolean leftFlag;
  private static boolean rightFlag;
  private static boolean clampTarget;
  private static int recording;
  private static int counter;
  /**
   * Output of setTargetFromWorld; callers read both values right after the call because the next
   * call overwrites them.
   */
  public static int[] cameraTarget = new int[2];
  public static int colorScheme;
  private static int[] keyBuffer;
  private static int[] pitchOffsetTable;
  private static int[] particleData;
  private static int[] multX;
  private static int[] multY;
  private static int[][] touchPositions;
  private static int bufferSize;
  private static int trailState;
  private static SpriteSheet auxSprite;
  private static SpriteSheet adBoardSprite;
  private static SpriteSheet netShadowSprite;
  private static short[] activeRecords;
  private static boolean[] cloudVisible;
  private static SpriteSheet iconSprite;
  private static TextBuffer hudText;
  private static TextBuffer nameText;
  private static SpriteSheet gaugeSprite;
  private static SpriteSheet markerSprite;
  private static SpriteSheet badgeSprite;
  private static int grassFrameA;
  private static int grassFrameB;
  private static int clipOriginX;
  private static int clipOriginY;
  private static int scrollStep;
  private static int minY;
  private static int[] sectorLengths;
  private static byte[] cloudBytes;
  private static boolean[] visibleFlags;
  private static SpriteSheet[] formationSprites;
  private static int baseY;
  private static int drawOrderSize;
  private static int lastCameraX;
  private static int[][][] cornerTable;
  private static int[][] frameTable;
  public static boolean replayMode;
  private static short[] cursorPositions;
  private static int cornerFlagWidth;
  private static int hudSlotC;
  private static int pulseLevel;
  private static boolean curveFlag;
  private static SpriteSheet overlaySprite;
  private static SpriteSheet panelSprite;
  public static boolean pauseFlag;
  private static boolean holdFlag;
  private static boolean inTurn;
  private static int lastTimeIdx;
  private static int choiceIndex;
  private static short[] frameShorts;
  private static int bgImageH;
  private static int hoverIndex = -1;
  private static int selectedIndex = -1;
  private static int scrollPos = 0;
  private static int glowLevel = 0;
  public static boolean musicOn;
  public static boolean demoMode;
  public static boolean pendingLeft;
  public static boolean pendingUp;
  private static SpriteSheet[] highlightSprites;
  private static SpriteSheet[][] bodySprites;
  private static SpriteSheet[] legSprites;
  public static int pendingCell;
  public static int cameraMode;
  public static byte[][] sequences;
  public static short[][][] animFrames;
  private static short[][] legFrames;
  private static SpriteSheet shadowSprite;
  private static int[] shadowX;
  private static int[] shadowY;
  public static int[][] animLengths = new int[3][5];
  public static int fadeMode;
  private static Image hudImage;
  private static int bgImageW;
  private static int bgImageXOffset;
  private static int hoverLimit;
  private static int bgTiles;
  public static int graphicsMode;
  public static int marginY;
  private static int dragStart;
  private static int startIndex;
  private static boolean blinkOn;
  private static int aimStep;
  private static int gaugeX;
  private static int gaugeY;
  private static int endIndex;
  private static int[] turnOffsets;
  private static int frameWidth;
  private static int itemIndex;
  private static int endTime;
  private static boolean showHud;
  private static boolean autoScroll = true;
  private static SpriteSheet logoSprite;
  private static int hudMargin;
  private static final int[] frameOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
  private static int chargeDuration;
  private static int[] particleColors;
  public static int animX;
  private static int rowOffset;
  private static int frameGroup;
  private static int[][] zoneBounds;
  private static int[][] zoneCenters;
  private static int barStep;
  private static byte[] eventLog;
  private static int bonusBaseY;
  private static int[] goalPositions;
  private static boolean[][] drawnFlags;

  /**
   * Shares the pitch geometry arrays from PitchData by reference, so both see the same data; must
   * run before drawPitchLines.
   */
  public static void loadTables() {
    markings = PitchData.markings;
    topRail = PitchData.topRail;
    leftBorder = PitchData.leftBorder;
    fieldRowData = PitchData.fieldRowData;
    bottomRail = PitchData.bottomRail;
    rightBorder = PitchData.rightBorder;
    outline = PitchData.outline;
    arcSizes = PitchData.arcSizes;
    arcCenters = PitchData.arcCenters;
    arcAngles = PitchData.arcAngles;
    polyCoords = new int[4];
  }

  /**
   * Public entry for staged loading. Any exception is caught here and turned into
   * Main.skipRequested = 1, so one broken section does not throw to the caller.
   */
  public static void loadSection(int i) {
    if (DebugLog.enabled) {
      DebugLog.log("Load GameRender: " + i);
    }
    try {
      loadGraphics(i);
    } catch (Exception exception) {
      if (DebugLog.enabled) {
        DebugLog.log("ERROR LOADING GameRender -" + " section: " + i + "   : " + exception);
      }
      Main.skipRequested = 1;
    }
  }

  public static void unload() {
    reset(false);
  }

  /**
   * Uses replayMode as the replay flag and 0 as the index for all per-frame updates.
   */
  public static void update() {
    step(replayMode, 0);
  }

  public static void draw(Graphics g) {
    drawScene(g, replayMode, 0);
    // Counted after drawing, so addSkidmark calls made during the next update see the new parity.
    ++blinkCounter;
  }

  private static void loadGraphics(int i) {
    // Orientations 1 and 2 are landscape and swap the two dimensions. Every other value is treated
    // as portrait 240×320.
    if (orientation != 1 && orientation != 2) {
      screenWidth = 240;
      screenHeight = 320;
    } else {
      screenWidth = 320;
      screenHeight = 240;
    }
    clipHeight = screenHeight;
    enabled = true;
    if (DebugLog.enabled) {
      DebugLog.log("graphics load # " + i);
    }
    // The HUD loads for every section index, including indexes no case below handles.
    loadHud(i);
    switch (i) {
      case 0:
        loadPlayerSprites();
        allocateBuffers();
        return;
      case 1:
        loadPitchGraphics();
        return;
      case 2:
        loadNet();
        loadBall();
        loadBallSprites();
        loadReplayResources();
        return;
      case 3:
        loadAnimations();
        loadSkidmarks();
        clearSkidmarks();
        loadManagerSprite();
        return;
      case 4:
        loadCornerFlags();
        loadCrowd();
        return;
      case 5:
        loadTunnel();
        loadMud();
        loadAdBoards();
        return;
      case 6:
        computeZones();
        initParticles();
        initTrails();
        // Sets enabled again even though it was set above; both paths leave it true.
        enabled = true;
        break;
      default:
        return;
    }
  }

  /**
   * The flag is passed only to releaseReplayResources. A failure in any release stops the
   * remaining releases in this order and sets Main.skipRequested.
   */
  private static void reset(boolean flag) {
    try {
      unloadPitchGraphics();
      unloadPlayerSprites();
      unloadManagerSprite();
      releaseBuffers();
      unloadCornerFlags();
      unloadSkidmarks();
      unloadMud();
      unloadHudAll();
      unloadStippleImage();
      unloadBall();
      unloadBallSprites();
      unloadCrowd();
      unloadAdBoards();
      unloadTunnel();
      unloadNet();
      releaseReplayResources(flag);
    } catch (Exception _ex) {
      Main.skipRequested = 1;
    }
  }

  /**
   * Runs the per-frame updates in a fixed order; updateBallSpin compares against the position it
   * saved on its last run, so it relies on being called once per frame.
   */
  private static void step(boolean flag, int i) {
    updateWobble();
    updateBallSpin();
    updateAll();
    buildPieceLayout();
    updateReplay(flag, i);
    animateCrowd();
    updateTrails(trailState);
    updateEffects();
    updateMenu();
    advanceFrame();
    updatePhase();
    updateParticles();
  }

  /**
   * Layers are painted back to front, so later calls cover earlier ones: ground, mud and lines
   * first, then the pieces, then crowd, tunnel, particles and overlays on top.
   */
  private static void drawScene(Graphics g, boolean flag, int i) {
    // Resets the clip to the full surface, because several draw steps narrow it and later layers
    // must not inherit that.
    g.setClip(0, 0, 240, 320);
    drawPitchTiles(g);
    drawMud(g);
    drawPitchLines(g);
    drawSkidmarks(g);
    drawBallTarget(g);
    drawNetShadows(g);
    drawCornerShadows(g);
    drawAdBoards(g);
    drawPieces(g, flag);
    drawIndicator(g, false);
    drawBallMarker(g);
    drawCrowd(g);
    drawTunnel(g);
    paintParticles(g, flag);
    drawTrails(g);
    paintReplay(g, flag, i);
    sendStatusEvent();
    renderOverlay(g, flag);
  }

  private static void loadBall() {
    ballImage = ResourceLoader.loadImage("/ball.png");
  }

  private static void unloadBall() {
    ballImage = null;
  }

  // Advances the ball's roll frame from its movement since the last update.
  private static void updateBallSpin() {
    // Movement since the last frame, taken as previous minus current and scaled by 256; shifting
    // right by 8 restores the raw delta for the angle.
    int i = (lastBallX - ActorStateMachine.objectState[0]) << 8;
    int j = (lastBallY - ActorStateMachine.objectState[1]) << 8;
    // Adding 16 and keeping bits 5 to 7 rounds the 8-bit angle to the nearest of eight octants
    // (0..7).
    int state = ((MathUtil.atan2(i >> 8, j >> 8) + 16) & 0xe0) >> 5;
    // Shifting right by 12 is the raw delta divided by 16, floored. A delta of 32 gives 2, 15
    // gives 0, and -5 gives -1.
    int i1 = i >> 12;
    int j1 = j >> 12;
    // Frames 0..15 hold horizontal roll and 16..31 hold vertical roll. Octants above 3 step
    // forward and the rest step backward; horizontal movement wins whenever it is at least one
    // step.
    if (state > 3) {
      if (i1 != 0) {
        ActorStateMachine.objectState[13] = (ActorStateMachine.objectState[13] + i1) & 0xf;
      } else {
        ActorStateMachine.objectState[13] = ((ActorStateMachine.objectState[13] + j1) & 0xf) + 16;
      }
    } else if (i1 != 0) {
      ActorStateMachine.objectState[13] = (ActorStateMachine.objectState[13] - i1) & 0xf;
    } else {
      ActorStateMachine.objectState[13] = ((ActorStateMachine.objectState[13] - j1) & 0xf) + 16;
    }
    lastBallX = ActorStateMachine.objectState[0];
    lastBallY = ActorStateMachine.objectState[1];
  }

  private static void loadTunnel() {
    tunnelImage = ResourceLoader.loadImage("/tunnel_sideonview.png");
  }

  private static void unloadTunnel() {
    tunnelImage = null;
  }

  private static void drawTunnel(Graphics g) {
    // Drawn only when viewMode is 0 and gameMode is not 5; crowd flags are also hidden when
    // gameMode is 5.
    if (GameLogic.viewMode == 0 && GameLogic.gameMode != 5) {
      drawImageRegion(g, tunnelImage, 1086 - cameraX, -167 - cameraY, tunnelImage.getWidth(), tunnelImage.getHeight(), 0, 0, 0);
    }
  }

  private static void drawPitchLines(Graphics g) {
    // Portrait clips to clipHeight; landscape orientations keep the full 240×320 clip, because
    // drawLines rotates the lines itself.
    if (orientation != 1 && orientation != 2) {
      g.setClip(0, 0, 240, clipHeight);
    } else {
      g.setClip(0, 0, 240, 320);
    }
    g.setColor(0x88b578);
    // 14 values give 7 points joined by 6 segments; the 8-value tables below give 3 segments each.
    drawLines(g, outline, 0, 14);

    if (colorScheme == 0) {
      g.setColor(0xbae896);
    } else {
      g.setColor(0xa6d482);
    }
    drawLines(g, topRail, 0, 14);
    drawLines(g, leftBorder, 0, 8);
    drawLines(g, fieldRowData, 0, 8);
    drawLines(g, bottomRail, 0, 8);
    drawLines(g, rightBorder, 0, 8);
    g.setColor(0x88b578);
    for (int i = 0; i < 10; i++) {
      // The first two arcs use the outline color, and the rest switch to the scheme color.
      if (i == 2) {
        if (colorScheme == 0) {
          g.setColor(0xbae896);
        } else {
          g.setColor(0xa6d482);
        }
      }
      // Arcs 0 to 6 are outlined and arcs 7 to 9 are filled. Each bounding box is its center minus
      // half its size on each axis.
      if (i < 7) {
        drawArcShape(g, arcCenters[i << 1] - (arcSizes[i << 1] >> 1), arcCenters[(i << 1) + 1] - (arcSizes[(i << 1) + 1] >> 1),
            arcSizes[i << 1], arcSizes[(i << 1) + 1], arcAngles[i << 1], arcAngles[(i << 1) + 1]);
      } else {
        fillArcShape(g, arcCenters[i << 1] - (arcSizes[i << 1] >> 1), arcCenters[(i << 1) + 1] - (arcSizes[(i << 1) + 1] >> 1),
            arcSizes[i << 1], arcSizes[(i << 1) + 1], arcAngles[i << 1], arcAngles[(i << 1) + 1]);
      }
    }
  }

  private static void loadMud() {
    byte abyte0[] = ResourceLoader.loadBytes("/mudleftpal.bin");
    // Little-endian 16-bit value read from bytes 4 and 5 of the palette file; a third of it is
    // passed as the count argument to both mud sheets.
    int i = (abyte0[4] & 0xff) | ((abyte0[5] & 0xff) << 8);
    mudLeftSprite = SpriteSheet.load("/mudleft.spr", abyte0, 8, i / 3, 2, true);
    mudRightSprite = SpriteSheet.load("/mudright.spr", abyte0, 8, i / 3, 2, true);
    mudPositions = new int[3][2];
    for (int k = 0; k < 3; k++) {
      switch (k) {
        case 0:
          setTargetFromWorld(8471, 0, 0);
          mudPositions[0][0] = cameraTarget[0];
          mudPositions[0][1] = cameraTarget[1];
          // The first anchor moves right and the last moves left by a third of the cell width, and
          // the middle anchor stays where it is.
          mudPositions[0][0] += mudLeftSprite.getCellWidth(0) / 3;
          break;
        case 1:
          setTargetFromWorld(8471, 16007, 0);
          mudPositions[1][0] = cameraTarget[0];
          mudPositions[1][1] = cameraTarget[1];
          break;
        default:
          setTargetFromWorld(8471, 32015, 0);
          mudPositions[2][0] = cameraTarget[0];
          mudPositions[2][1] = cameraTarget[1];
          mudPositions[2][0] -= mudLeftSprite.getCellWidth(0) / 3;
          break;
      }
    }
  }


  private static void unloadMud() {
    mudLeftSprite = null;
    mudRightSprite = null;
    mudPositions = (int[][]) null;
  }


  private static void drawMud(Graphics g) {
    int i = 1;
    if (colorScheme > 0) {
      i = 0;
    }
    for (int j = 0; j < 3; j++) {
      // The left sheet is drawn to end at the anchor and the right sheet to start there; both are
      // centered vertically on the anchor.
      mudLeftSprite.drawCell(g, (mudPositions[j][0] - mudLeftSprite.getCellWidth(0)) - cameraX, (mudPositions[j][1] - (mudLeftSprite.getCellHeight(0) >> 1)) - cameraY, 0, i, 20, 0);
      mudRightSprite.drawCell(g, mudPositions[j][0] - cameraX, (mudPositions[j][1] - (mudRightSprite.getCellHeight(0) >> 1)) - cameraY, 0, i, 20, 0);
    }
  }

  private static void loadSkidmarks() {
    byte abyte0[] = ResourceLoader.loadBytes("/skidmarkspal.bin");
    int j = (abyte0[4] & 0xff) | ((abyte0[5] & 0xff) << 8);
    int i = 8;
    if (colorScheme == 0) {
      // Scheme 0 starts reading the palette j bytes further in. The upper and lower palette
      // indexes below also swap with the scheme.
      i = 8 + j;
    }
    skidSprite = SpriteSheet.load("/skidmarks.spr", abyte0, i, j / 3, 2, true);
    skidBuffer = new int[256];
    if (colorScheme == 0) {
      lowerSkidPalette = 1;
      upperSkidPalette = 0;
    } else {
      lowerSkidPalette = 0;
      upperSkidPalette = 1;
    }
    // Half the cell width, used as the cull margin in drawSkidmarks so marks partly on screen
    // still draw.
    skidMargin = skidSprite.getCellWidth(0) >> 1;
  }


  private static void unloadSkidmarks() {
    skidSprite = null;
    skidBuffer = null;
  }


  private static void clearSkidmarks() {
    // Sets only the x slot of each mark to -1, which drawSkidmarks treats as empty; the other
    // three values are left as they were.
    for (int i = 0; i < 256; i += 4) {
      skidBuffer[i] = -1;
    }
    skidIndex = 0;
  }


  public static void addSkidmark(int[] param1) {
    // Any colorScheme above 0 records every call. Scheme 0 records only on even blinkCounter
    // frames, about half the marks.
    if (colorScheme > 0 || (colorScheme == 0 && (blinkCounter & 1) == 0)) {
      setTargetFromWorld(param1[0], param1[1], 0);

      // Marks whose projected y lies from 80 to 112 inclusive are dropped. For example, y = 100
      // fails both tests, while y = 78 passes the first.
      if (cameraTarget[1] + 16 < 96 || cameraTarget[1] - 16 > 96) {
        skidBuffer[skidIndex + 0] = cameraTarget[0];
        skidBuffer[skidIndex + 1] = cameraTarget[1];
        int frame;
        int transform;
        // Heading octant selects the mark frame and its transform.
        switch (((param1[17] + 16) & 0xff) >> 5) {
          case 0:
            frame = 0;
            transform = 0;
            break;
          case 1:
            frame = 1;
            transform = 0;
            break;
          case 2:
            frame = 2;
            transform = 0;
            break;
          case 3:
            frame = 1;
            transform = 5;
            break;
          case 4:
            frame = 0;
            transform = 2;
            break;
          case 5:
            frame = 1;
            transform = 3;
            break;
          case 6:
            frame = 2;
            transform = 1;
            break;
          default:
            transform = 6;
            frame = 1;
            break;
        }

        skidBuffer[skidIndex + 2] = transform;
        skidBuffer[skidIndex + 3] = frame;
        skidIndex += 4;
        // Wraps after 16 marks, so only the first 64 ints are ever written; the rest keep the -1
        // set by clearSkidmarks and are skipped when drawing.
        if (skidIndex >= 64) {
          skidIndex = 0;
        }
      }
    }
  }


  private static void drawSkidmarks(Graphics g) {
    for (int i = 0; i < 256; i += 4) {
      if (skidBuffer[i] >= 0) {
        int j = skidBuffer[i + 0] - cameraX;
        int k = skidBuffer[i + 1] - cameraY;
        // Skips marks lying more than skidMargin outside the screen on any side.
        if ((j < -skidMargin || j > screenWidth + skidMargin || k < -skidMargin || k > screenHeight + skidMargin)) {
          continue;
        }
        int palette = upperSkidPalette;
        // Marks below row 96 use the lower palette, the same row addSkidmark keeps clear.
        if (skidBuffer[i + 1] > 96) {
          palette = lowerSkidPalette;
        }
        skidSprite.drawCell(g, skidBuffer[i + 0] - cameraX, skidBuffer[i + 1] - cameraY, skidBuffer[i + 3], palette, 3, skidBuffer[i + 2]);
      }
    }
  }


  private static void loadCrowd() {
    // The first call builds from crowdPalette entries 0 and 1. Entries 2 and 3 are then copied
    // over them, so the second call builds from the second pair, and crowdPalette is changed as a
    // result.
    byte abyte0[] = makeFlagData(crowdPalette);
    crowdPalette[0] = crowdPalette[2];
    crowdPalette[1] = crowdPalette[3];
    byte abyte1[] = makeFlagData(crowdPalette);
    byte abyte2[] = new byte[60];
    System.arraycopy(abyte0, 0, abyte2, 0, 30);
    System.arraycopy(abyte1, 0, abyte2, 30, 30);
    // Two 30-byte palettes joined into 60 bytes; drawCrowd picks palette 0 or 1 by x position.
    crowdFlagSprite = SpriteSheet.load("/crowdflag.spr", abyte2, 0, 10, 2, false);
    crowdPositions = new int[64][4];
    for (int i = 0; i < 64; i++) {
      // Absolute value of a remainder by 256, so heights run from 96 to 351. The frame gets 0..7
      // and the last field gets 0..1.
      crowdPositions[i][1] = 96 + MathUtil.abs(MathUtil.random() % 256);
      crowdPositions[i][2] = MathUtil.abs(MathUtil.random() % 8);
      crowdPositions[i][3] = MathUtil.abs(MathUtil.random() % 2);
      int j;
      // Rerolls columns that fall on the first four of every block of 13.
      for (; ((j = MathUtil.abs(MathUtil.random() % 139)) - 10) % 13 == 0 || ((j - 10) - 1) % 13 == 0 || ((j - 10) - 2) % 13 == 0 || ((j - 10) - 3) % 13 == 0; ) { }
      // Columns 64 to 75 move 64 higher. Because heights are at least 96, the height test here
      // always passes.
      if (j > 63 && j <= 75 && (crowdPositions[i][1] / 16) > 2) {
        crowdPositions[i][1] = crowdPositions[i][1] + 64;
      }
      // Columns are 16 units apart, so x runs from 0 to 2208.
      crowdPositions[i][0] = 16 * j;
    }
  }

  // Builds a 30-byte palette of two colors, each in four darkening shades.
  private static byte[] makeFlagData(int i[]) {
    int j = 0;
    // Writing starts at offset 3, and two colors × four shades × three bytes fill bytes 3 to 26;
    // bytes 0 to 2 and 27 to 29 stay zero.
    int k = 3;
    byte abyte0[] = new byte[30];
    for (int l = 0; l < 2; l++) {
      for (int i1 = 0; i1 < 4; i1++) {
        for (int j1 = 0; j1 < 3; j1++) {
          // Takes red, green and blue in that order from a 0xRRGGBB value.
          int k1 = (i[j] >> (2 - j1) * 8) & 0xff;
          // Amounts subtracted for shades 0 to 3 are 0, 35, 65 and 90. For example, shade 2 is (45
          // - 6) × 2 × 1000 / 1200 = 65. Results below zero clamp to 0.
          k1 -= (45 - 3 * i1) * i1 * 1000 / 1200;
          if (k1 < 0) {
            k1 = 0;
          }
          abyte0[k + j1] = (byte) (k1 & 0xff);
        }

        k += 3;
      }

      j++;
    }

    return abyte0;
  }

  private static void unloadCrowd() {
    crowdFlagSprite = null;
    crowdPositions = (int[][]) null;
  }


  private static void animateCrowd() {
    for (int i = 0; i < 64; i++) {
      // Loops each flag's frame through 0 to 7.
      if (++crowdPositions[i][2] > 7) {
        crowdPositions[i][2] = 0;
      }
    }

  }


  private static void drawCrowd(Graphics g) {
    if (GameLogic.gameState == 2) {
      return;
    }
    if (GameLogic.gameMode == 5) {
      return;
    }
    for (int i = 0; i < 64; i++) {
      int l;
      if (crowdPositions[i][0] < 1456) {
        l = 0;
      } else {
        l = 1;
      }
      // Height is subtracted, so flags sit above the scene origin and move with the camera.
      crowdFlagSprite.drawCell(g, crowdPositions[i][0] - cameraX, -cameraY - crowdPositions[i][1], crowdPositions[i][2], l, 36, 0);
    }

  }


  private static void drawBallTarget(Graphics g) {
    // Shown while aiming (gameState 1024 with substate 16384, or gameState 8192 with a target) and
    // only if bit 1 of the controlled player's flags is set; drawBallMarker uses the same test.
    if (((GameLogic.gameState == 1024 && GameLogic.substate == 16384) || (GameLogic.gameState == 8192 && GameLogic.hasTarget()))
        && (ActorStateMachine.playerFlags[GameLogic.controlledPlayer][0] & 2) == 2) {
      // Projects the target at height 0, giving the ground spot drawn with frame 1; drawBallMarker
      // projects the real height and draws frame 0.
      setTargetFromWorld(GameLogic.targetPosition[0], GameLogic.targetPosition[1], 0);
      cameraTarget[0] -= cameraX;
      cameraTarget[1] -= cameraY;
      if (orientation != 1 && orientation != 2) {
        g.setClip(0, 0, 240, clipHeight);
      } else {
        g.setClip(0, 0, 240, 320);
      }
      g.setColor(0xff00ff);
      crosshairSprite.drawCell(g, cameraTarget[0], cameraTarget[1], 1, 0, 3, 0);
    }
  }

  private static void drawBallMarker(Graphics g) {
    if (((GameLogic.gameState == 1024 && GameLogic.substate == 16384) || (GameLogic.gameState == 8192 && GameLogic.hasTarget()))
        && (ActorStateMachine.playerFlags[GameLogic.controlledPlayer][0] & 2) == 2) {
      setTargetFromWorld(GameLogic.targetPosition[0], GameLogic.targetPosition[1], GameLogic.targetPosition[2]);
      cameraTarget[0] -= cameraX;
      cameraTarget[1] -= cameraY;
      if (orientation != 1 && orientation != 2) {
        g.setClip(0, 0, 240, clipHeight);
      } else {
        g.setClip(0, 0, 240, 320);
      }
      g.setColor(0xff00ff);
      crosshairSprite.drawCell(g, cameraTarget[0], cameraTarget[1], 0, 0, 3, 0);
    }

  }

  // Unpacks the appearance bits in l and draws the player's sprite layers.
  private static void drawPlayer(Graphics g, int i, int j, int k, int l, boolean flag) {
    // Bit 8 gives i1, bits 6 and 7 pick the body set j1, bit 5 is an override, bits 3 and 4 give
    // l1, and bits 1 and 2 give i2. For example, l = 74 gives j1 = 1, l1 = 1, i2 = 1 and i1 = 0.
    int i1 = (l >> 8) & 1;
    int j1 = (l >> 6) & 3;
    int k1 = (l >> 5) & 1;
    int l1 = (l >> 3) & 3;
    int i2 = (l >> 1) & 3;
    // When bit 0 is set, l1 moves to the upper range 4 + i2.
    if ((l & 1) != 0) {
      l1 = 4 + i2;
    }
    int j2;
    if (colorScheme > 0) {
      j2 = i1;
    } else {
      j2 = i2;
    }
    // The override replaces both palette indexes: body set 2 uses 0 and 0, and any other set uses
    // 2 and 3.
    if (k1 != 0) {
      if (j1 == 2) {
        i1 = 0;
        j2 = 0;
      } else {
        i1 = 2;
        j2 = 3;
      }
    }
    bodySprites[j1][0].drawCell(g, i, j, k, i1, 0, 0);
    bodySprites[j1][1].drawCell(g, i, j, k, j2, 0, 0);
    bodySprites[j1][2].drawCell(g, i, j, k, i2, 0, 0);
    bodySprites[j1][3].drawCell(g, i, j, k, l1, 0, 0);
    // A leg frame equal to its row's length means the pose has no legs, so both leg layers are
    // skipped.
    if (legFrames[j1][k] != legFrames[j1].length) {
      legSprites[0].drawCell(g, i, j, legFrames[j1][k], i1, 0, 0);
      legSprites[1].drawCell(g, i, j, legFrames[j1][k], i2, 0, 0);
    }
    if (flag) {
      highlightSprites[j1].drawCell(g, i, j, k, 0, 0, 0);
    }
  }


  /**
   * Each pass clears the lowest set bit, so the loop runs once per set bit. For example, 11
   * (binary 1011) gives 3, and -1 gives 32.
   */
  private static int countBits(int i) {
    int j;
    for (j = 0; i != 0; j++) {
      i &= i - 1;
    }
    return j;
  }


  private static void drawImageRegion(Graphics g, Image img, int x, int y, int w, int h, int xOffset, int yOffset, int trans) {
    // Rejects a source rectangle that runs past the image; nothing is drawn, and the message
    // prints only in debug builds.
    if (xOffset + w > img.getWidth() || yOffset + h > img.getHeight()) {
      if (DebugLog.enabled) {
        System.out.println("Frame out of source image!");
      }
      return;
    }
    if (orientation != 1 && orientation != 2) {
      g.drawRegion(img, xOffset, yOffset, w, h, trans, x, y, 20);
      return;
    }
    int rot = 0;
    // Landscape maps the MIDP transforms none, rotate-180 and mirror onto their rotated versions;
    // any other value becomes 0. Anchor 20 is TOP | LEFT.
    if (orientation == 1) {
      if (trans == 0) {
        rot = 5;
      } else if (trans == 3) {
        rot = 6;
      } else if (trans == 2) {
        rot = 7;
      }
      // Orientation 1 turns a point (x, y) into (240 - y - h, x). For example, x = 10, y = 20 and
      // h = 30 give (190, 10).
      g.drawRegion(img, xOffset, yOffset, w, h, rot, 240 - y - h, x, 20);
      return;
    }
    if (trans == 0) {
      rot = 6;
    } else if (trans == 3) {
      rot = 5;
    } else if (trans == 2) {
      rot = 4;
    }
    // Orientation 2 turns a point (x, y) into (y, 320 - x - w), the reverse rotation of
    // orientation 1.
    g.drawRegion(img, xOffset, yOffset, w, h, rot, y, 320 - x - w, 20);
  }


  private static void drawLines(Graphics g, int arr[], int start, int len) {
    // Joins consecutive (x, y) pairs, so len values give len / 2 - 1 segments.
    for (int i = start; i < start + len - 2; i = i + 2) {
      if (orientation != 1 && orientation != 2) {
        int aX, aY, bX, bY;
        aX = arr[i] - cameraX;
        aY = arr[1 + i] - cameraY;
        bX = arr[i + 2] - cameraX;
        bY = arr[1 + (i + 2)] - cameraY;
        // In portrait, a segment is dropped only when both ends lie past the same screen edge;
        // landscape draws every segment without this test.
        if ((aX >= 0 || bX >= 0) && (aX <= 240 || bX <= 240) && (aY >= 0 || bY >= 0) && (aY <= clipHeight || bY <= clipHeight)) {
          g.drawLine(aX, aY, bX, bY);
        }
      } else if (orientation == 1) {
        // Same mapping as drawImageRegion: orientation 1 sends (x, y) to (240 - y, x), and
        // orientation 2 sends it to (y, 320 - x).
        g.drawLine(240 - (arr[1 + i] - cameraY), arr[i] - cameraX, 240 - (arr[1 + (i + 2)] - cameraY), arr[i + 2] - cameraX);
      } else {
        g.drawLine(arr[1 + i] - cameraY, 320 - (arr[i] - cameraX), arr[1 + (i + 2)] - cameraY, 320 - (arr[i + 2] - cameraX));
      }
    }
  }

}
