/*
 * Renders a match scene onto a 240×320 drawing area and owns every image, sprite sheet and table
 * that scene needs, all held in static fields. Callers run loadTables, then loadSection once per
 * section index 0 to 6 to load resources in stages, then call update and draw each frame, and
 * finally unload to drop everything. Scene objects keep positions in scene coordinates, and
 * cameraX and cameraY are subtracted only at draw time. In orientations 1 and 2, drawImageRegion
 * and drawLines rotate the output onto a landscape screen. A failure while loading or releasing
 * sets Device.skipRequested instead of throwing to the caller.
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

    /**
     * Set true by camera mode 5 once the camera has settled within 5 pixels of its fixed target.
     */
    public static boolean enabled;
  /**
   * Scene-space offset subtracted from every drawn position to get screen coordinates; cameraY is
   * used the same way.
   */
  public static int cameraX;

    /**
     * Pairs with cameraX: playback loads both from words 1 and 2 of a log record, and recording
     * stores them cut to 16 bits.
     */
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
  private static int[] halfwayLine;
  private static int[] nearPenaltyArea;
  private static int[] nearGoalArea;
  private static int[] farPenaltyArea;
  private static int[] farGoalArea;
  private static int[] outline;
  private static int[] arcSizes;
  private static int[] arcCenters;
  private static int[] arcAngles;
    /**
     * Holds two screen points as x0, y0, x1, y1; drawSelectionLine needs at least four entries
     * here.
     */
    private static int[] polyCoords;
  public static int centerX;
  private static Sprite mudLeftSprite;
  private static Sprite mudRightSprite;
  /**
   * Three anchor points, each as {x, y}, where mud is drawn; built once by loadMud.
   */
  private static int[][] mudPositions;
  private static Sprite skidSprite;
  /**
   * Ring of skid marks with four ints per mark: x, y, transform, frame. An x below zero marks an
   * empty slot.
   */
  private static int[] skidBuffer;
  private static int skidMargin;
  private static int skidIndex;
  private static int upperSkidPalette;
  private static int lowerSkidPalette;
  private static Sprite crowdFlagSprite;
  /**
   * One row per flag: {x, height above the scene origin, animation frame 0..7, unused here 0..1}.
   */
  private static int[][] crowdPositions;
  private static Sprite crosshairSprite;


    /**
     * Values 1 and 2 select the two rotated drawing paths; every other value draws unrotated.
     */
    public static int orientation;
  public static int screenWidth;
  public static int screenHeight;

    // Pointers
    private static Sprite pointerSprite;

    /**
     * Used as a running right-to-left offset for the banner's status icons; it is set back to 3 on
     * every frame before the first icon.
     */
    private static int barStartY;
  private static int barSpacing;
  private static Sprite skillBarSprite;

    /** Players per formation line: [team][line]. */
    private static int[][] slotCounts;

    /**
     * Background of the score strip, drawn along the top in portrait and along a side edge when
     * rotated.
     */
    private static Sprite dashSprite;
   /**
    * Wrapping tile cache 16 pixels larger than the view on each axis, so one spare tile row and
    * column can hold tiles about to scroll in.
    */
   private static Image backBuffer;
  private static Graphics backGraphics;
  private static int barOffset;

    /**
     * Height of the lineup panel: 163 in portrait, and 163 * 86 / 100 = 140 when rotated.
     */
    private static int barLength;

    /**
     * Tile used to fill the lineup panel's background.
     */
    private static Image dashImage;
  private static short[] dataShorts;
  private static Sprite headerSprite;
   /**
    * Eight x,y offset pairs into the grass sheet; drawTile uses pairs 0 to 3 for sloped tiles and
    * pairs 4 to 7 for flat ones.
    */
   private static byte[] resourceBytes;

    /**
     * Distance of the score strip from its screen edge; in orientation 1 it is measured inward
     * from x = 240.
     */
    private static int nameBaseY;
  private static int bonusTime;
  private static byte[] paletteBytes;
    /**
     * Top of the row above the player-name strip; nameBaseY and barY are measured from it.
     */
    private static int hazardX;

    /**
     * Y position shared by the team flags, both scores and the clock text.
     */
    private static int hazardY;
  private static Image skyImage;
  private static int[] crowdPalette;
    /**
     * Two ground coordinates per post, passed as the first two arguments of project with zero
     * height. Posts 0 and 2 share the first coordinate and get their depth nudged by the ball flag
     * in buildDrawList.
     */
    private static int[][] cornerOffsets = {{7447, 0}, {9495, 0}, {7447, 32015}, {9495, 32015}};
  private static Sprite ghostSprite;

    // Cards
    private static Sprite cardSprite;
  private static int fadeStep;

    /**
     * Vertical spacing between lineup lines, set by layoutSlots from the sprite height.
     */
    private static int propIdx;
  private static int[] markings;
  private static Sprite cursorSprite;
  private static Sprite fenceSprite;

    /**
     * Horizontal step between lineup slots, set by layoutSlots from the sprite width.
     */
    private static int frameTimer;
  private static int[][] objectPositions;
  private static int[] checkpointTimes;
  public static int marginX;
    /**
     * False means the replay runs by itself (drawScoreboard moves recordCursor to readIndex); true
     * means it holds and moves only by stepping.
     */
    public static boolean forward;
  private static int countdown;
  private static int autoCloseTimer;
  private static int lastChoiceSlot;

    /**
     * When false, smoothCamera multiplies cameraSpeed by 16 before using it as the step cap.
     */
    private static boolean forceTracking;
  private static int animState;
  private static int animTick;
  private static int[] bonusPos;
  private static int holdTimer;
  private static int hudH;
  private static int choiceBase;

/**
 * True while a commentary message is pending or on screen; updateMenu does nothing while it is
 * false.
 */
private static boolean inTunnel;
  private static boolean leftFlag;
  private static boolean rightFlag;
  private static boolean clampTarget;

    /**
     * Receives word 0 of a replayed record, which recording always sets to (short) 0x8000, that is
     * -32768.
     */
    private static int counter;
  /**
   * Output of setTargetFromWorld; callers read both values right after the call because the next
   * call overwrites them.
   */
  public static int[] cameraTarget = new int[2];
    /**
     * The trails are allocated, moved and drawn only while this is positive.
     */
    public static int colorScheme;
  private static int[] keyBuffer;
  private static int[] pitchOffsetTable;

/**
 * Four ints per particle: x, y, packed RGB colour and a size phase from 0 to 5.
 */
private static int[] particleData;
  private static int[] multX;
  private static int[] multY;
  private static int[][] touchPositions;
  private static int bufferSize;
    /**
     * Set to glowLevel after a right step, to minus glowLevel after a left step, to 0 while
     * holding and to 1 while running.
     */
    private static int trailState;
  private static Sprite auxSprite;
  private static Sprite adBoardSprite;
  private static Sprite netShadowSprite;

    /**
     * Points at eventLog while playback reads the log (cursor 0 or 2), otherwise null.
     */
    private static short[] activeRecords;

    /** Whether a particle is drawn 2x2 instead of 1x1. */
    private static boolean[] cloudVisible;
  private static Sprite iconSprite;

    // Scores
    private static TextBuffer hudText;

    /** Two-character score text. */
    private static TextBuffer nameText;
  private static Sprite gaugeSprite;
  private static Sprite markerSprite;
  private static Sprite badgeSprite;
  private static int grassFrameA;
  private static int grassFrameB;

/**
 * clipOriginX, clipOriginY, clipWidth and hudH describe the panel area; paintPanel reloads the
 * vertical values from GameRenderer.keyMap on the first tick of phase 0.
 */
private static int clipOriginX;
  private static int clipOriginY;
  private static int scrollStep;

/**
 * Tick counter inside the current panel phase; setPhase puts it at -1 so the first updatePhase
 * brings it to 0.
 */
private static int minY;
  private static int[] sectorLengths;

    /** Particle age, -1 when the slot is free. */
    private static byte[] cloudBytes;
  private static boolean[] visibleFlags;

    /**
     * One sheet per team, each tinted with that team's colours by loadFormation; only index 0 is
     * used for cell sizes.
     */
    private static Sprite[] formationSprites;
  private static int baseY;
  private static int drawOrderSize;
   /**
    * Scroll position the back buffer was last drawn for; initBackBuffer sets it to
    * Integer.MAX_VALUE so the first drawPitchTiles sees a huge jump and redraws everything.
    */
   private static int lastCameraX;

    /** Formation layout: [team][slot][0 = x, 1 = y, 2 = player id]. */
    private static int[][][] cornerTable;
  private static int[][] frameTable;
  public static boolean replayMode;
    /**
     * Three x,y pairs, one each for the aim (0), selected (1) and target (2) pointers; the pair
     * -999,-999 hides that pointer.
     */
    private static short[] cursorPositions;
  private static int cornerFlagWidth;
  private static int hudSlotC;
    /**
     * Ticks a step key has been held; after more than 4 ticks glowLevel grows.
     */
    private static int pulseLevel;
    /**
     * When true, cameraX is centred on focusY directly instead of on the projected column.
     */
    private static boolean directX;
  private static Sprite overlaySprite;
  private static Sprite panelSprite;
  public static boolean pauseFlag;
  private static boolean holdFlag;
  private static boolean inTurn;

    /**
     * Low byte of a replayed record's time word, which recording fills with the seconds; -1 when
     * no log is used.
     */
    private static int replaySeconds;
  private static int choiceIndex;
  private static short[] frameShorts;
  private static int bgImageH;
  private static int shownEntry = -1;
  private static int selectedIndex = -1;
  private static int scrollPos = 0;
    /**
     * Frames moved per step, from 1 to 3; set to 0 mid-step to stop the loop when endIndex is
     * reached.
     */
    private static int glowLevel = 0;
  public static boolean musicOn;
  public static boolean demoMode;
  public static boolean pendingLeft;
  public static boolean pendingUp;
  private static Sprite[] ballSprites;
  private static Sprite[][] playerSprites;
  private static Sprite[] legSprites;
  public static int pendingCell;
  public static int cameraMode;
/**
 * animFrames[anim][direction][frame] gives a display frame for each of eight directions; a null
 * direction row means that direction has no frames.
 */
public static short[][][] animFrames;
  private static short[][] levelRows;
  private static Sprite shadowSprite;

    /**
     * trailLayer gives each trail a layer, 0 to 2; layerSlant gives the horizontal slant for each
     * layer and layerLength the vertical length.
     */
    private static int[] trailLayer;
  private static int[] layerSlant;
  public static int fadeMode;
  private static Image hudImage;
  private static int bgImageW;
  private static int bgImageXOffset;
  private static int hoverLimit;
  private static int bgTiles;
  public static int graphicsMode;
  public static int marginY;

    /**
     * High byte of a replayed record's time word, which recording fills with the minutes; -1 when
     * no log is used.
     */
    private static int replayMinutes;
    /**
     * Oldest frame start, found by startPlayback; running replay wraps back to it.
     */
    private static int startIndex;
  private static boolean blinkOn;
    /**
     * Camera mode 7 stores the end it is sweeping toward here: 1 heads for 32015, 0 heads for 0,
     * and a negative value forces 32015.
     */
    private static int aimStep;
  private static int gaugeX;
  private static int gaugeY;
    /**
     * Newest frame start before the cursor when playback began; stepping never goes past it.
     */
    private static int endIndex;
  private static int[] turnOffsets;
  private static int frameWidth;
  private static int itemIndex;
  private static int endTime;
  private static boolean showHud;
  private static boolean autoScroll = true;
  private static Sprite logoSprite;
  private static int hudMargin;
    /**
     * Indexed as faceAnim * 2 + frame, with frame 0 or 1, so the twelve entries cover faceAnim 0
     * to 5.
     */
    private static final int[] frameOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
  private static int chargeDuration;
  private static int[] particleColors;

/**
 * animX is the top of the band paintPanel draws and animY its height, both in unrotated
 * coordinates.
 */
public static int animX;
  private static int rowOffset;
  public static int frameGroup;
  private static int[][] zoneBounds;
  private static int[][] zoneCenters;
  private static int barStep;
  private static int bonusBaseY;
  private static int[] goalPositions;
  private static boolean[][] drawnFlags;

  /**
   * Shares the pitch geometry arrays from PitchData by reference, so both see the same data; must
   * run before drawPitchLines.
   */
  public static void loadTables() {
    markings = PitchData.markings;
    halfwayLine = PitchData.halfwayLine;
    nearPenaltyArea = PitchData.nearPenaltyArea;
    nearGoalArea = PitchData.nearGoalArea;
    farPenaltyArea = PitchData.farPenaltyArea;
    farGoalArea = PitchData.farGoalArea;
    outline = PitchData.outline;
    arcSizes = PitchData.arcSizes;
    arcCenters = PitchData.arcCenters;
    arcAngles = PitchData.arcAngles;
    polyCoords = new int[4];
  }

  /**
   * Public entry for staged loading. Any exception is caught here and turned into
   * Device.skipRequested = 1, so one broken section does not throw to the caller.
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
      Device.skipRequested = 1;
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
        allocSorting();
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
   * remaining releases in this order and sets Device.skipRequested.
   */
  private static void reset(boolean flag) {
    try {
      unloadPitchGraphics();
      unloadPlayerSprites();
      unloadManagerSprite();
      freeSorting();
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
      Device.skipRequested = 1;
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
    buildDrawList();
    updateReplay(flag, i);
    animateCrowd();
    updateTrails(trailState);
    updateParticles2();
    updateMenu();
    tickFace();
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
    drawObjects(g, flag);
    drawFace(g, false);
    drawBallMarker(g);
    drawCrowd(g);
    drawTunnel(g);
    paintParticles(g, flag);
    drawTrails(g);
    paintReplay(g, flag, i);
    updateSpeech();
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
    drawLines(g, halfwayLine, 0, 14);
    drawLines(g, nearPenaltyArea, 0, 8);
    drawLines(g, nearGoalArea, 0, 8);
    drawLines(g, farPenaltyArea, 0, 8);
    drawLines(g, farGoalArea, 0, 8);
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
        drawArcRotated(g, arcCenters[i << 1] - (arcSizes[i << 1] >> 1), arcCenters[(i << 1) + 1] - (arcSizes[(i << 1) + 1] >> 1),
            arcSizes[i << 1], arcSizes[(i << 1) + 1], arcAngles[i << 1], arcAngles[(i << 1) + 1]);
      } else {
        fillArcRotated(g, arcCenters[i << 1] - (arcSizes[i << 1] >> 1), arcCenters[(i << 1) + 1] - (arcSizes[(i << 1) + 1] >> 1),
            arcSizes[i << 1], arcSizes[(i << 1) + 1], arcAngles[i << 1], arcAngles[(i << 1) + 1]);
      }
    }
  }

  private static void loadMud() {
    byte palette[] = ResourceLoader.loadBytes("/mudleftpal.bin");
    // Little-endian 16-bit value read from bytes 4 and 5 of the palette file; a third of it is
    // passed as the count argument to both mud sheets.
    int i = (palette[4] & 0xff) | ((palette[5] & 0xff) << 8);
    mudLeftSprite = Sprite.loadSheet("/mudleft.spr", palette, 8, i / 3, 2, true);
    mudRightSprite = Sprite.loadSheet("/mudright.spr", palette, 8, i / 3, 2, true);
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
    byte palette[] = ResourceLoader.loadBytes("/skidmarkspal.bin");
    int j = (palette[4] & 0xff) | ((palette[5] & 0xff) << 8);
    int i = 8;
    if (colorScheme == 0) {
      // Scheme 0 starts reading the palette j bytes further in. The upper and lower palette
      // indexes below also swap with the scheme.
      i = 8 + j;
    }
    skidSprite = Sprite.loadSheet("/skidmarks.spr", palette, i, j / 3, 2, true);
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


  public static void addSkidmark(int[] player) {
    // Any colorScheme above 0 records every call. Scheme 0 records only on even blinkCounter
    // frames, about half the marks.
    if (colorScheme > 0 || (colorScheme == 0 && (blinkCounter & 1) == 0)) {
      setTargetFromWorld(player[0], player[1], 0);

      // Marks whose projected y lies from 80 to 112 inclusive are dropped. For example, y = 100
      // fails both tests, while y = 78 passes the first.
      if (cameraTarget[1] + 16 < 96 || cameraTarget[1] - 16 > 96) {
        skidBuffer[skidIndex + 0] = cameraTarget[0];
        skidBuffer[skidIndex + 1] = cameraTarget[1];
        int frame;
        int transform;
        // Heading octant selects the mark frame and its transform.
        switch (((player[17] + 16) & 0xff) >> 5) {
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
    byte firstFlag[] = makeFlagData(crowdPalette);
    crowdPalette[0] = crowdPalette[2];
    crowdPalette[1] = crowdPalette[3];
    byte secondFlag[] = makeFlagData(crowdPalette);
    byte flagPalettes[] = new byte[60];
    System.arraycopy(firstFlag, 0, flagPalettes, 0, 30);
    System.arraycopy(secondFlag, 0, flagPalettes, 30, 30);
    // Two 30-byte palettes joined into 60 bytes; drawCrowd picks palette 0 or 1 by x position.
    crowdFlagSprite = Sprite.loadSheet("/crowdflag.spr", flagPalettes, 0, 10, 2, false);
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
    byte palette[] = new byte[30];
    for (int l = 0; l < 2; l++) {
      for (int shade = 0; shade < 4; shade++) {
        for (int channel = 0; channel < 3; channel++) {
          // Takes red, green and blue in that order from a 0xRRGGBB value.
          int value = (i[j] >> (2 - channel) * 8) & 0xff;
          // Amounts subtracted for shades 0 to 3 are 0, 35, 65 and 90. For example, shade 2 is (45
          // - 6) × 2 × 1000 / 1200 = 65. Results below zero clamp to 0.
          value -= (45 - 3 * shade) * shade * 1000 / 1200;
          if (value < 0) {
            value = 0;
          }
          palette[k + channel] = (byte) (value & 0xff);
        }

        k += 3;
      }

      j++;
    }

    return palette;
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
    if (((GameLogic.gameState == 1024 && GameLogic.substate == 16384) || (GameLogic.gameState == 8192 && (GameLogic.aimPoint != null)))
        && (ActorStateMachine.teamFlags[GameLogic.currentTeam][0] & 2) == 2) {
      // Projects the target at height 0, giving the ground spot drawn with frame 1; drawBallMarker
      // projects the real height and draws frame 0.
      setTargetFromWorld(GameLogic.aimPoint[0], GameLogic.aimPoint[1], 0);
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
    if (((GameLogic.gameState == 1024 && GameLogic.substate == 16384) || (GameLogic.gameState == 8192 && (GameLogic.aimPoint != null)))
        && (ActorStateMachine.teamFlags[GameLogic.currentTeam][0] & 2) == 2) {
      setTargetFromWorld(GameLogic.aimPoint[0], GameLogic.aimPoint[1], GameLogic.aimPoint[2]);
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
    playerSprites[j1][0].drawCell(g, i, j, k, i1, 0, 0);
    playerSprites[j1][1].drawCell(g, i, j, k, j2, 0, 0);
    playerSprites[j1][2].drawCell(g, i, j, k, i2, 0, 0);
    playerSprites[j1][3].drawCell(g, i, j, k, l1, 0, 0);
    // A leg frame equal to its row's length means the pose has no legs, so both leg layers are
    // skipped.
    if (levelRows[j1][k] != levelRows[j1].length) {
      legSprites[0].drawCell(g, i, j, levelRows[j1][k], i1, 0, 0);
      legSprites[1].drawCell(g, i, j, levelRows[j1][k], i2, 0, 0);
    }
    if (flag) {
      ballSprites[j1].drawCell(g, i, j, k, 0, 0, 0);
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
   private static int stageIndex;
   private static int carWorldX;
   private static int carWorldY;
   private static int frameCounter;
   private static int hudSlotD;
   private static int hudState;
   private static int scrollOffsetZ;
   private static Sprite cornerFlagSprite;
   private static int cornerFlagHeight;
   private static Sprite cornerShadowSprite;
   private static int[][] cornerPositions;
   private static int lastCameraY;
   private static Sprite hudSprite;
   /**
    * Map height in tiles, read from byte 3 of the map data; holdTimer holds the map width from
    * byte 2.
    */
   private static int mapHeightTiles;
   private static int[] netPositions;
   private static int frameIndex;
    /**
     * Horizontal leads added to the projected focus: the large and small leads serve teams with
     * flag bit 2, cameraLead serves the other teams.
     */
    private static int cameraLeadLarge;
   private static int cameraLeadSmall;
   private static int cameraLead;
    /**
     * Cap on the camera's movement per frame, in pixels, on each axis.
     */
    private static int cameraSpeed;
    /**
     * World position focused by camera modes 2 and 8.
     */
    private static int[] targetPos;
   private static int focusY;
    /**
     * First world coordinate of the focus, passed as the x argument of setTargetFromWorld;
     * focusY is the second, passed as y.
     */
    private static int focusX;
    /**
     * When true, cameraY is centred on focusX directly instead of on the projected row.
     */
    private static boolean directY;

    /**
     * When true, smoothCamera keeps the computed position for one frame and then clears the flag;
     * camera mode 5 leaves its target alone while it is set.
     */
    private static boolean snapCamera;

    /** Replay ring buffer, four shorts per frame. */
    private static short[] eventLog;

    /**
     * Read index into activeRecords; resetReplayBuffer sets it to 0.
     */
    private static int readIndex;

   // Orientations 1 and 2 draw the arc rotated by a quarter turn either way.
   private static void drawArcRotated(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
      if (orientation != 1 && orientation != 2) {
         if (x + width >= cameraX && x <= cameraX + 240 && y + height >= cameraY && y <= cameraY + clipHeight) {
            graphics.drawArc(x - cameraX, y - cameraY, width, height, startAngle, arcAngle);
         }
      } else if (orientation == 1) {
         // Subtracting 90 within 0..359 matches the quarter-turn swap of x/y and width/height
         // below; for example startAngle 0 becomes 270.
         startAngle = (startAngle + 360 - 90) % 360;
         graphics.drawArc(240 - (y - cameraY) - height, x - cameraX, height, width, startAngle, arcAngle);
      } else {
         startAngle = (startAngle + 360 - 270) % 360;
         graphics.drawArc(y - cameraY, 320 - (x - cameraX) - width, height, width, startAngle, arcAngle);
      }
   }

   private static void fillArcRotated(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
      if (orientation != 1 && orientation != 2) {
         graphics.fillArc(x - cameraX, y - cameraY, width, height, startAngle, arcAngle);
      } else if (orientation == 1) {
         graphics.fillArc(240 - (y - cameraY) - height, x - cameraX, height, width, startAngle, arcAngle);
      } else {
         graphics.fillArc(y - cameraY, 320 - (x - cameraX) - width, height, width, startAngle, arcAngle);
      }
   }

   /**
    * Loads the flag sprite and works out the screen-space anchor of each of the four corners by
    * running the world extremes through setTargetFromWorld. Sprite cell i is drawn for corner i.
    */
   private static void loadCornerFlags() {
      cornerFlagSprite = Sprite.load("/corner_flag.spr");
      cornerFlagWidth = cornerFlagSprite.getCellWidth(0);
      cornerFlagHeight = cornerFlagSprite.getCellHeight(0);
      cornerShadowSprite = Sprite.load("/corner_shad.spr");
      cornerPositions = new int[4][2];
      setTargetFromWorld(0, 0, 0);
      // Copied straight away because the next setTargetFromWorld call overwrites cameraTarget.
      cornerPositions[0][0] = cameraTarget[0];
      cornerPositions[0][1] = cameraTarget[1];
      setTargetFromWorld(0, 32015, 0);
      cornerPositions[1][0] = cameraTarget[0];
      cornerPositions[1][1] = cameraTarget[1];
      setTargetFromWorld(16942, 0, 0);
      cornerPositions[2][0] = cameraTarget[0];
      cornerPositions[2][1] = cameraTarget[1];
      setTargetFromWorld(16942, 32015, 0);
      cornerPositions[3][0] = cameraTarget[0];
      cornerPositions[3][1] = cameraTarget[1];
   }

   private static void unloadCornerFlags() {
      cornerFlagSprite = null;
      cornerShadowSprite = null;
      cornerPositions = (int[][])null;
   }

   private static void drawCornerFlag(Graphics graphics, int corner) {
      if (orientation != 1 && orientation != 2) {
         // Resets any clip left on this Graphics by earlier tile drawing, so the flag is not cut
         // to the last 16x16 cell.
         graphics.setClip(0, 0, 240, clipHeight);
      } else {
         graphics.setClip(0, 0, 240, 320);
      }

      cornerFlagSprite.drawCell(graphics, cornerPositions[corner][0] - cameraX, cornerPositions[corner][1] - cameraY, corner, 0, 20, 0);
   }

   /**
    * Sets no clip of its own, so it relies on the caller's current clip being the full view.
    */
   private static void drawCornerShadows(Graphics graphics) {
      for(int corner = 0; corner < 4; ++corner) {
         cornerShadowSprite.drawCell(graphics, cornerPositions[corner][0] - cameraX, cornerPositions[corner][1] - cameraY, corner, 0, 20, 0);
      }

   }

   private static void loadAdBoards() {
      adBoardSprite = Sprite.load("/adboards.spr");
   }

   private static void unloadAdBoards() {
      adBoardSprite = null;
   }

   /**
    * Walks two diagonal rows of boards down the pitch, 71 pixels apart, until boardY reaches the
    * map height in pixels. Each step moves the left row 36 pixels left and the right row 36 pixels
    * right: the second pair sits at (362, 57) and (1819, 57). The left row cycles cells 0 to 3 and
    * the right row cells 4 to 7.
    */
   private static void drawAdBoards(Graphics graphics) {
      int leftX = 398;
      int rightX = 1783;
      int boardY = -14;
      int frame = 0;

      while (boardY < mapHeightTiles * 16) {
         adBoardSprite.drawCell(graphics, leftX - cameraX, boardY - cameraY, frame, 0, 20, 0);
         adBoardSprite.drawCell(graphics, rightX - cameraX, boardY - cameraY, frame + 4, 0, 20, 0);
         leftX -= 36;
         rightX += 36;
         boardY += 71;
         frame++;
         // Masking with 3 keeps frame in 0..3, so frame + 4 stays in 4..7.
         frame &= 3;
      }

   }

   private static void loadPitchGraphics() {
      // Copies the shared colours so the grey substitution below does not change
      // GameRenderer.colorValues.
      crowdPalette = new int[4];

      for(int i = 0; i < 4; ++i) {
         crowdPalette[i] = GameRenderer.colorValues[i];
      }

      // When both colours of a team match, the second one is replaced by dark or light grey for contrast.
      for(int team = 0; team < 2; ++team) {
         if (crowdPalette[team << 1] == crowdPalette[(team << 1) + 1]) {
            // The three channel sums exceed 384 only when the average channel is above 128, which
            // counts as a bright colour.
            if ((crowdPalette[team << 1] >> 0 & 255) + (crowdPalette[team << 1] >> 8 & 255) + (crowdPalette[team << 1] >> 16 & 255) > 384) {
               crowdPalette[(team << 1) + 1] = 4473924;
            } else {
               crowdPalette[(team << 1) + 1] = 16250871;
            }
         }
      }

      String crowdName = "/pitch_crowd";
      Image crowdImage = createPaletteImage(ResourceLoader.loadBytes((new StringBuffer()).append(crowdName).append(".png").toString()), ResourceLoader.getResourceSize((new StringBuffer()).append(crowdName).append(".png").toString()), crowdPalette, true);
      crowdImage.getWidth();
      short[] crowdTiles = ResourceLoader.loadShortTable((new StringBuffer()).append(crowdName).append(".chr").toString());
      resourceBytes = new byte[]{32, 0, 32, 16, 32, 32, 32, 48, 48, 48, 48, 16, 0, 48, 0, 16};
      byte[] grassPalette;
      // The palette size is a little-endian 16-bit value in bytes 4 and 5; palettes start at byte
      // 8 and hold paletteSize / 3 RGB entries.
      int paletteSize = (grassPalette = ResourceLoader.loadBytes("/grasspal.bin"))[4] & 255 | (grassPalette[5] & 255) << 8;
      int paletteOffset = 8;
      if (colorScheme == 0) {
         // Scheme 0 skips the first palette and uses the one after it.
         paletteOffset = 8 + paletteSize;
      }

      Sprite grassSprite = Sprite.loadSheet("/grass.png", grassPalette, paletteOffset, paletteSize / 3, 2, true);
      if (colorScheme == 0) {
         // The two sheet frames swap roles with the scheme; drawTile uses grassFrameA for the
         // first six map rows and grassFrameB for the rest.
         grassFrameB = 1;
         grassFrameA = 0;
      } else {
         grassFrameB = 0;
         grassFrameA = 1;
      }

      byte[] mapData = ResourceLoader.readResource("/fifa09map.bin", ResourceLoader.getResourceSize("/fifa09map.bin"));
      hudImage = ResourceLoader.loadImage("/stand_shadow.png");
      // Map bytes 2 and 3 give width and height in tiles; tile entries start at byte 4.
      initBackBuffer(crowdImage, crowdTiles, grassSprite, mapData, mapData[2] & 255, mapData[3] & 255);
   }

   private static void unloadPitchGraphics() {
      backGraphics = null;
      backBuffer = null;
      skyImage = null;
      dataShorts = null;
      hudSprite = null;
      paletteBytes = null;
      hudImage = null;
   }

   /**
    * Must run before drawPitchTiles; it stores the loaded resources in the fields the tile code
    * reads and forces a full redraw on the next frame.
    */
   private static void initBackBuffer(Image crowdImage, short[] crowdTiles, Sprite grassSprite, byte[] mapData, int mapWidth, int mapHeight) {
      if (orientation != 1 && orientation != 2) {
         backBuffer = Image.createImage(256, 336);
      } else {
         backBuffer = Image.createImage(336, 256);
      }

      backGraphics = backBuffer.getGraphics();
      skyImage = crowdImage;
      dataShorts = crowdTiles;
      hudSprite = grassSprite;
      paletteBytes = mapData;
      holdTimer = mapWidth;
      mapHeightTiles = mapHeight;
      lastCameraX = Integer.MAX_VALUE;
      lastCameraY = Integer.MAX_VALUE;
   }

   // Redraws only the tile columns and rows that scrolled into the wrapping back buffer, then blits it in four pieces.
   private static void drawPitchTiles(Graphics graphics) {
      int viewWidth;
      int viewHeight;
      int bufferWidth;
      int bufferHeight;
      if (orientation != 1 && orientation != 2) {
         viewWidth = 240;
         viewHeight = 320;
         bufferWidth = 256;
         bufferHeight = 336;
      } else {
         viewWidth = 320;
         viewHeight = 240;
         bufferWidth = 336;
         bufferHeight = 256;
      }

      // scrollY is cameraY plus 256, i.e. 16 tile rows. Crowd rows are indexed from this shifted
      // origin, and the map index later subtracts the same 16 rows, so (scrollY >> 4) - 16 equals
      // cameraY >> 4.
      int scrollX = cameraX;
      int baseY = cameraY;
      int tileOffset = 0;
      int scrollY = baseY + 256;
      // Buffer position of the view's top-left; the buffer wraps, so this is the seam where the
      // four blits meet.
      int bufferX = scrollX % bufferWidth;
      int bufferY = scrollY % bufferHeight;
      // Whole tile columns and rows crossed since the last frame. Only these need repainting,
      // because everything else in the buffer is still valid.
      int columns = (scrollX >> 4) - (lastCameraX >> 4);
      int rows = (scrollY >> 4) - (lastCameraY >> 4);
      if (columns < 0) {
         columns = -columns;
      }

      if (rows < 0) {
         rows = -rows;
      }

      // After a large jump the whole buffer is redrawn column by column.
      if (columns > 8 || rows > 8) {
         // Full repaint: every buffer column (16 unrotated, 21 rotated) is drawn full height,
         // which also covers every row. For example, a first frame compares against
         // Integer.MAX_VALUE >> 4 and always lands here.
         columns = bufferWidth >> 4;
         rows = 0;
      }

      if (columns > 0) {
         int drawX = (bufferX >> 4) * 16;
         int drawY = bufferY & -16;
         int crowdIndex = (scrollY >> 4) * 139 + (scrollX >> 4);
         int mapIndex = (scrollY >> 4) * holdTimer + (scrollX >> 4);
         // When scrolling right, the new columns are the last ones of the buffer span. With one
         // new column and width 240, the offset is 15 tiles, which is the sixteenth and spare
         // buffer column. When scrolling left they start at offset 0.
         if (scrollX > lastCameraX) {
            drawX += viewWidth - (columns - 1) * 16;
            if (drawX >= bufferWidth) {
               drawX -= bufferWidth;
            }

            crowdIndex += (viewWidth >> 4) - (columns - 1);
            mapIndex += (viewWidth >> 4) - (columns - 1);
         }

         // Starts 17 rows up because the inner loop pre-increments by one map row before drawing,
         // so the first tile drawn is 16 rows above mapIndex.
         int columnMapStart = mapIndex - 17 * holdTimer;
         int columnCrowd = crowdIndex;
         int columnMap = columnMapStart;
         int column = 0;

         while (column < columns) {
            int crowdTile = columnCrowd;
            int mapTile = columnMap;

            for(int count = bufferHeight >> 4; count > 0; --count) {
               drawTile(backGraphics, drawX, drawY, mapTile += holdTimer);
               // The crowd grid is 139 tiles wide and 2224 / 139 = 16 rows tall, so it only covers
               // the 256 pixels above the map origin that the scrollY shift adds.
               if (crowdTile < 2224) {
                  int crowdCell = dataShorts[crowdTile] & '\uffff';
                  backGraphics.setClip(drawX, drawY, 16, 16);
                  // Each short picks a 16x16 cell of the crowd image: the high bits give the
                  // column and the low four bits the row. A clipped, offset drawImage shows just
                  // that cell.
                  backGraphics.drawImage(skyImage, drawX - (crowdCell >> 4) * 16, drawY - crowdCell % 16 * 16, 20);
               }

               crowdTile += 139;
               drawY += 16;
               if (drawY >= bufferHeight) {
                  drawY = 0;
               }
            }

            drawX += 16;
            if (drawX >= bufferWidth) {
               drawX = 0;
            }

            ++column;
            ++columnCrowd;
            ++columnMap;
         }
      }

      if (rows > 0) {
         int drawX = (bufferX >> 4) * 16;
         int drawY = bufferY & -16;
         int crowdIndex = (scrollY >> 4) * 139 + (scrollX >> 4);
         int mapIndex = (scrollY >> 4) * holdTimer + (scrollX >> 4);
         if (scrollY > lastCameraY) {
            drawY += viewHeight - (rows - 1) * 16;
            if (drawY >= bufferHeight) {
               drawY -= bufferHeight;
            }

            crowdIndex += ((viewHeight >> 4) - (rows - 1)) * 139;
            mapIndex += ((viewHeight >> 4) - (rows - 1)) * holdTimer;
         }

         // Rows start 16 map rows up to undo the 256-pixel shift in scrollY. The decrement before
         // the loop cancels the loop's pre-increment.
         int rowMapStart = mapIndex - 16 * holdTimer;
         int rowCrowd = crowdIndex;
         int rowMap = rowMapStart;
         int row = 0;

         while (row < rows) {
            int crowdTile = rowCrowd;
            int mapTile = rowMap;
            --mapTile;

            for(int count = bufferWidth >> 4; count > 0; --count) {
               drawTile(backGraphics, drawX, drawY, ++mapTile);
               if (crowdTile < 2224) {
                  int crowdCell = dataShorts[crowdTile] & '\uffff';
                  backGraphics.setClip(drawX, drawY, 16, 16);
                  backGraphics.drawImage(skyImage, drawX - (crowdCell >> 4) * 16, drawY - crowdCell % 16 * 16, 20);
               }

               ++crowdTile;
               drawX += 16;
               if (drawX >= bufferWidth) {
                  drawX = 0;
               }
            }

            drawY += 16;
            if (drawY >= bufferHeight) {
               drawY = 0;
            }

            ++row;
            rowCrowd += 139;
            rowMap += holdTimer;
         }
      }

      if (orientation != 1 && orientation != 2) {
         // The four copies at offsets of one buffer width and height put the wrapped pieces back
         // together. For example, bufferX 44 draws at -44 and 212, covering all 240 columns.
         graphics.drawImage(backBuffer, -bufferX, -bufferY, 20);
         graphics.drawImage(backBuffer, -bufferX + bufferWidth, -bufferY, 20);
         graphics.drawImage(backBuffer, -bufferX, -bufferY + bufferHeight, 20);
         graphics.drawImage(backBuffer, -bufferX + bufferWidth, -bufferY + bufferHeight, 20);
      } else {
         if (orientation == 1) {
            if (bufferWidth - bufferX > 0 && bufferHeight - bufferY > 0) {
               // Transform 5 is Sprite.TRANS_ROT90. Each buffer quadrant is rotated separately,
               // and its screen position is worked out from the seam so the turned pieces still
               // line up.
               graphics.drawRegion(backBuffer, bufferX, bufferY, bufferWidth - bufferX, bufferHeight - bufferY, 5, 240 - (bufferHeight - bufferY), 0, 20);
            }

            graphics.drawRegion(backBuffer, 0, bufferY, bufferX, bufferHeight - bufferY, 5, 240 - (bufferHeight - bufferY), bufferWidth - bufferX, 20);
            if (bufferWidth - bufferX > 0 && bufferY > 0) {
               graphics.drawRegion(backBuffer, bufferX, 0, bufferWidth - bufferX, bufferY, 5, 240 - (bufferHeight - bufferY) - bufferY, 0, 20);
            }

            if (bufferX > 0 && bufferY > 0) {
               graphics.drawRegion(backBuffer, 0, 0, bufferX, bufferY, 5, 240 - (bufferHeight - bufferY) - bufferY, bufferWidth - bufferX, 20);
            }
         } else {
            if (bufferWidth - bufferX > 0 && bufferHeight - bufferY > 0) {
               // Transform 6 is Sprite.TRANS_ROT270, the opposite quarter turn, with the quadrants
               // placed from the bottom of the 320-pixel screen upward.
               graphics.drawRegion(backBuffer, bufferX, bufferY, bufferWidth - bufferX, bufferHeight - bufferY, 6, 0, 320 - (bufferWidth - bufferX), 20);
            }

            graphics.drawRegion(backBuffer, 0, bufferY, bufferX, bufferHeight - bufferY, 6, 0, 320 - (bufferWidth - bufferX) - bufferX, 20);
            if (bufferWidth - bufferX > 0 && bufferY > 0) {
               graphics.drawRegion(backBuffer, bufferX, 0, bufferWidth - bufferX, bufferY, 6, bufferHeight - bufferY, 320 - (bufferWidth - bufferX), 20);
            }

            if (bufferX > 0 && bufferY > 0) {
               graphics.drawRegion(backBuffer, 0, 0, bufferX, bufferY, 6, bufferHeight - bufferY, 320 - (bufferWidth - bufferX) - bufferX, 20);
            }
         }
      }

      // Stored after drawing so the next frame only repaints the difference.
      lastCameraX = scrollX;
      lastCameraY = scrollY;
   }

   // Each map entry holds four bytes: a 16-bit offset, a slope for stripe shifting and stripe/split bits.
   private static void drawTile(Graphics graphics, int x, int y, int mapTile) {
      // Tiles outside the map's width times height are filled with a solid colour instead of
      // reading past the map data.
      if (mapTile >= 0 && mapTile < holdTimer * mapHeightTiles) {
         Image grassImage;
         if (mapTile < holdTimer * 6) {
            grassImage = hudSprite.frames[grassFrameA][0];
         } else {
            grassImage = hudSprite.frames[grassFrameB][0];
         }

         int standShadow = 0;
         if (mapTile >= holdTimer * 6 && mapTile < holdTimer * 7) {
            standShadow = 1;
         }

         int entry = (mapTile << 2) + 4;
         // The offset is little-endian, and its high byte keeps its sign because it is not masked.
         int offset = paletteBytes[entry + 0] & 255 | paletteBytes[entry + 1] << 8;
         byte slope = paletteBytes[entry + 2];
         int stripe = paletteBytes[entry + 3] >> 5 & 6;
         int split = paletteBytes[entry + 3] & 63;
         // The offset 32767 marks a tile that gets a solid fill instead of grass.
         if (offset == 32767) {
            graphics.setColor(65280);
            graphics.setClip(x, y, 16, 16);
            graphics.fillRect(x, y, 16, 16);
         } else {
            if (slope == 0) {
               graphics.setClip(x, y, 16, 16);
               graphics.drawImage(grassImage, x - resourceBytes[stripe + 8 + 0], y - (resourceBytes[stripe + 8 + 1] - split), 20);
            } else {
               // Draws in 2-pixel bands. Each band shifts the grass horizontally by offset >> 7,
               // and offset grows by twice the slope per band, so stripes lean across the tile.
               for(int line = 0; line < 16; line += 2) {
                  // The band holding line split toggles between the two stripe pairs, either at
                  // its first line or its second.
                  if (line == split || line + 1 == split) {
                     stripe ^= 4;
                  }

                  graphics.setClip(x, y + line, 16, 2);
                  graphics.drawImage(grassImage, x - (resourceBytes[stripe + 0] - (offset >> 7)), y - resourceBytes[stripe + 1], 20);
                  offset += slope << 1;
               }
            }

            if (standShadow != 0) {
               // The shadow cell is picked from the buffer x, so the stand-shadow image repeats
               // every hudImage.getWidth() pixels across the buffer.
               int shadowCell = x / 16 % (hudImage.getWidth() / 16);
               graphics.setClip(x, y, 16, 16);
               graphics.drawImage(hudImage, x - shadowCell * 16, y, 20);
            }
         }

      } else {
         graphics.setColor(16711935);
         graphics.setClip(x, y, 16, 16);
         graphics.fillRect(x, y, 16, 16);
      }
   }

   private static void loadNet() {
      netShadowSprite = Sprite.load("/net_shad_multibox_new.spr");
      gaugeSprite = Sprite.load("/net.spr");
      gaugeX = gaugeSprite.getCellWidth(0);
      gaugeY = gaugeSprite.getCellHeight(0);
      fenceSprite = Sprite.load("/net_wobble_l.spr");
      auxSprite = Sprite.load("/net_wobble_r.spr");
      // Each goal post's scene position, worked out once as loadCornerFlags does for the flags.
      netPositions = new int[8];
      for (int k = 0; k < 4; k++) {
         setTargetFromWorld(cornerOffsets[k][0], cornerOffsets[k][1], 0);
         netPositions[k << 1] = cameraTarget[0];
         netPositions[(k << 1) + 1] = cameraTarget[1];
      }
      pauseFlag = false;
      // Row g of frameTable has sectorLengths[g] entries, a wobble that goes out and back;
      // frameGroup chooses the row.
      frameTable = new int[][]{{0}, {0, 1, 0}, {0, 1, 2, 1, 0}};
      sectorLengths = new int[]{1, 3, 5};
   }

   private static void unloadNet() {
      gaugeSprite = null;
      netShadowSprite = null;
      fenceSprite = null;
      auxSprite = null;
   }

   /**
    * Steps the wobble one frame while pauseFlag is set. Once frameIndex reaches the row length it
    * clears the flag and parks frameIndex at -1, so drawNet stops reading frameTable.
    */
   private static void updateWobble() {
      if (pauseFlag) {
         ++frameIndex;
         if (frameIndex >= sectorLengths[frameGroup]) {
            pauseFlag = false;
            frameIndex = -1;
         }
      }

   }

   private static void drawNet(Graphics graphics, int side, boolean replay) {
      // netPositions holds an x,y pair per side at side*2 and side*2+1, and the side also selects
      // the sprite cell.
      gaugeSprite.drawCell(graphics, netPositions[side << 1] - cameraX, netPositions[(side << 1) + 1] - cameraY, side, 0, 20, 0);
      if (!replay) {
         if (pauseFlag) {
            // Needs frameIndex in 0..sectorLengths[frameGroup]-1 whenever pauseFlag is true, or
            // the table lookup goes out of range.
            fenceSprite.drawCell(graphics, 377 - cameraX, 322 - cameraY, frameTable[frameGroup][frameIndex], 0, 20, 0);
            auxSprite.drawCell(graphics, 1851 - cameraX, 322 - cameraY, frameTable[frameGroup][frameIndex], 0, 20, 0);
         }
      } else if (eventLog[readIndex + 1] >= 0) {
         fenceSprite.drawCell(graphics, 377 - cameraX, 322 - cameraY, eventLog[readIndex + 1], 0, 20, 0);
         auxSprite.drawCell(graphics, 1851 - cameraX, 322 - cameraY, eventLog[readIndex + 1], 0, 20, 0);
      }

   }

   private static void drawNetShadows(Graphics graphics) {
      netShadowSprite.drawCell(graphics, 260 - cameraX, 243 - cameraY, 0, 0, 20, 0);
      netShadowSprite.drawCell(graphics, 1817 - cameraX, 243 - cameraY, 1, 0, 20, 0);
   }

   private static void computeZones() {
      // With a 240-pixel screen these come to 80, 24 and 40.
      cameraLeadLarge = screenWidth / 3;
      cameraLeadSmall = screenWidth / 10;
      cameraLead = screenWidth / 6;
   }

   /**
    * The order matters: the play state picks cameraMode and the tracked data, and each later step
    * works from the result of the one before.
    */
   private static void updateAll() {
      updatePlayState();
      updateCameraTarget();
      clampTargetRange();
      computeCameraPosition();
      smoothCamera();
   }

   private static void updatePlayState() {
      // These flags and cameraSpeed are reset every frame, so they only hold a non-default
      // value on frames where a case below sets it again.
      clampTarget = false;
      directX = false;
      cameraSpeed = 7;
      forceTracking = false;
      // Frames since the penalty's aim (state 1024) began; on the first the view snaps to it.
      stageIndex = GameLogic.gameState == 1024 ? stageIndex + 1 : 0;
      switch(GameLogic.gameState) {
      case 1:
         switch(GameLogic.substate) {
         case 1:
            // Cases that test cameraMode first only set up on entering the mode. Later frames fall
            // through with the mode and the tracked array unchanged.
            if (cameraMode != 2) {
               cameraMode = 2;
               targetPos = ActorStateMachine.actorSlots[0][0];
               clampTarget = false;
               return;
            }
            break;
         case 2:
            if (GameLogic.periodIndex == 0) {
               cameraMode = 3;
               focusX = 8471;
               // halfNumber 0 and 1 pick different start values, while halfNumber 2 drops back to
               // mode 0.
               switch(GameLogic.halfNumber) {
               case 0:
                  focusY = 8003;
                  return;
               case 1:
                  focusY = 24009;
                  return;
               case 2:
                  cameraMode = 0;
                  break;
               default:
                  break;
               }
               return;
            }
            cameraMode = 0;
            return;
         case 4:
         case 8:
            cameraMode = 0;
            return;
         case 512:
            if (cameraMode != 8) {
               cameraMode = 8;
               targetPos = ActorStateMachine.actorSlots[GameLogic.scorerTeam][GameLogic.scorerIndex];
               clampTarget = false;
               return;
            }
            break;
         case 4096:
            if (cameraMode != 5) {
               cameraMode = 5;
               focusX = -256 + (screenHeight >> 1);
               focusY = 32015;
               directY = true;
               directX = false;
               snapCamera = true;
               clampTarget = false;
               enabled = false;
               return;
            }
            break;
         case 16777216:
         case 33554432:
            // The reference compare lets the camera switch when the phase's object array changes,
            // even if the mode already matches.
            if (cameraMode == 2 && targetPos == ActorStateMachine.substitutes[ActorStateMachine.phase]) {
               break;
            }
            cameraMode = 2;
            targetPos = ActorStateMachine.substitutes[ActorStateMachine.phase];
            snapCamera = true;
            clampTarget = false;
            return;
         case 67108864:
            if (cameraMode != 0) {
               cameraMode = 0;
               snapCamera = true;
            }
            break;
         default:
            break;
         }
         return;
      case 2:
         // In game modes 5 and 2 the camera always uses mode 0 with clamping.
         if (GameLogic.gameMode != 5 && GameLogic.gameMode != 2) {
            if ((ActorStateMachine.objectState[10] & 8192) != 0 && (ActorStateMachine.objectState[10] & 65536) == 0) {
               // When teamFlags[3] is below 128 the break leaves cameraMode as it was on the
               // previous frame.
               if (ActorStateMachine.objectState[3] >= 128) {
                  cameraMode = 2;
                  targetPos = ActorStateMachine.kickTarget;
                  return;
               }
               break;
            }
            if (GameLogic.passTarget != null && (ActorStateMachine.objectState[10] & 32) != 0 && (ActorStateMachine.objectState[10] & 1024) == 0) {
               if (ActorStateMachine.objectState[3] >= 128) {
                  cameraMode = 2;
                  targetPos = GameLogic.passTarget;
                  return;
               }
               break;
            }
            cameraMode = 1;
            clampTarget = true;
            return;
         }
         cameraMode = 0;
         clampTarget = true;
         return;
      case 16:
      case 2048:
      case 4096:
         if ((ActorStateMachine.teamFlags[GameLogic.currentTeam][0] & 2) == 2) {
            cameraMode = 2;
            targetPos = GameLogic.setPieceTaker;
            return;
         }
         break;
      case 32:
      case 8192:
         if ((ActorStateMachine.teamFlags[GameLogic.currentTeam][0] & 2) == 2) {
            // In the attacking half, mode 6 is only chosen when a ball position exists; otherwise
            // the earlier mode stays.
            if (GameLogic.isAttackingHalf()) {
               if (GameLogic.aimPoint != null) {
                  cameraMode = 6;
                  return;
               }
               break;
            }
            cameraMode = 2;
            targetPos = GameLogic.selectedPlayer;
            return;
         }
         break;
      case 64:
         if (GameLogic.substate == 524288) {
            if ((ActorStateMachine.teamFlags[GameLogic.currentTeam][0] & 2) == 2) {
               cameraMode = 2;
               targetPos = GameLogic.setPieceTaker;
               return;
            }
            break;
         }
         if (GameLogic.substate == 262144 && (ActorStateMachine.teamFlags[GameLogic.currentTeam][0] & 2) == 2) {
            cameraMode = 2;
            targetPos = GameLogic.selectedPlayer;
            return;
         }
         break;
      case 128:
         // Sets up mode 7 once on entry, with a longer cameraSpeed and forced tracking. While
         // the mode stays 7, the per-frame reset puts those values back to their defaults.
         if (cameraMode != 7) {
            aimStep = -1;
            focusX = -256;
            focusY = screenWidth;
            directY = true;
            directX = true;
            clampTarget = false;
            cameraSpeed = 12;
            forceTracking = true;
            cameraMode = 7;
            return;
         }
         break;
      case 1024:
         if (stageIndex == 1) {
            cameraMode = 3;
            snapCamera = true;
            // The penalty spot, which the ball marks, with the goal and its keeper beyond it.
            focusX = ActorStateMachine.objectState[0];
            focusY = ActorStateMachine.objectState[1];
            // Projected as on the pitch, not as the stands' sweep or the score card had it.
            directY = false;
            directX = false;
            return;
         }
         // Above stage 22, the substate bits 0x6000 decide between tracking a player and falling
         // back to mode 0.
         if (stageIndex > 22) {
            if ((GameLogic.substate & 0x6000) != 0) {
               if ((ActorStateMachine.teamFlags[GameLogic.currentTeam][0] & 2) == 2) {
                  if (GameLogic.setPieceTaker[22] == 12) {
                     if (GameLogic.aimPoint != null) {
                        cameraMode = 6;
                        return;
                     }
                     break;
                  }
                  if (GameLogic.kickRound == 0 && GameLogic.aimPoint != null) {
                     cameraMode = 2;
                     targetPos = GameLogic.bannerPlayer;
                     return;
                  }
               }
               break;
            }
            cameraMode = 0;
            return;
         }
         break;
      default:
         // Any game state without its own case resets the camera to mode 0.
         cameraMode = 0;
         break;
      }
   }

    /**
     * Camera position at the end of the previous frame, which is the starting point for easing.
     */
    private static int lastCameraX2;
    private static int prevCameraY;

    /**
     * Screen position of the head of each of the 100 trails.
     */
    private static int[] lineX;
    private static int[] lineY;

    private static int[] layerLength;

    /**
     * Trail colours: the row is a height band chosen in drawTrails, and the column is the segment
     * index 0 to 3.
     */
    private static int[][] trailColours;

    /**
     * cameraX at the last draw, so that updateTrails can shift the trails by how far the camera
     * has moved since.
     */
    private static int trailCameraX;
    private static int lineXStep;

    private static Sprite microGameSprite;
    /**
     * Blink phase for each pointer, flipped every time the pointer blinks.
     */
    private static boolean[] flags;

    private static Sprite penaltySprite;
    private static Sprite playerNameImage;

    /**
     * Position of the 3-pixel energy gauge, across the screen in portrait and down a side when
     * rotated.
     */
    private static int barY;

    /**
     * The player banner and energy gauge are drawn only when this is 5.
     */
    public static int cameraMode2;





    /// <summary>
    /// Updates the target camera position based on the current camera mode and game state.
    /// </summary>
    private static void updateCameraTarget() {
        // Each mode writes the focus (focusX, focusY). Mode 3 and any unlisted mode keep the
        // previous focus, so the camera holds its last aim.
        switch (cameraMode) {
            case 0:
                // When ball[1] lies outside -768..32783, the previous focus is kept and the camera
                // does not follow the ball there.
                if (ActorStateMachine.objectState[1] > -768 && ActorStateMachine.objectState[1] < 32783) {
                    focusX = ActorStateMachine.objectState[0];
                    focusY = ActorStateMachine.objectState[1];
                }
                return;

            case 1:
                // Bit 0x80 of ball[10] allows the camera to follow players. When the controlled
                // player is also the ball carrier, the carrier is the focus.
                if ((ActorStateMachine.objectState[10] & 0x80) != 0 && ActorStateMachine.activeActor != null && ActorStateMachine.ballCarrier != null && ActorStateMachine.activeActor == ActorStateMachine.ballCarrier) {
                    focusX = ActorStateMachine.ballCarrier[0];
                    focusY = ActorStateMachine.ballCarrier[1];
                    return;
                }

                // Otherwise the controlled player is the focus; without one, the ball is, under
                // the same range check as mode 0.
                if (ActorStateMachine.activeActor != null && (ActorStateMachine.objectState[10] & 0x80) != 0) {
                    focusX = ActorStateMachine.activeActor[0];
                    focusY = ActorStateMachine.activeActor[1];
                }else
                if (ActorStateMachine.objectState[1] > -768 && ActorStateMachine.objectState[1] < 32783) {
                    focusX = ActorStateMachine.objectState[0];
                    focusY = ActorStateMachine.objectState[1];
                }
                return;

            case 2:
                focusX = targetPos[0];
                focusY = targetPos[1];
                directY = false;
                directX = false;
                return;

            case 3:
                return;

            // Pans to a fixed point. Because directY is true, the vertical centre comes straight
            // from focusX, while the horizontal centre is projected from y = 16007, the y at
            // which setTargetFromWorld's span is zero.
            case 5:
                if (!snapCamera) {
                    focusX = -256 + (screenHeight >> 1);
                    focusY = 16007;
                    directY = true;
                    directX = false;
                    cameraSpeed = 4;
                    forceTracking = true;

                    // isAtTarget recomputes cameraTarget; enabled is set only after the camera has
                    // settled.
                    if (isAtTarget()) {
                        enabled = true;
                    }
                }
                return;

            case 6:
                focusX = GameLogic.aimPoint[0];
                focusY = GameLogic.aimPoint[1];
                return;

            // Sweeps back and forth across the second axis. Each time the camera settles, it picks
            // the far end from where cameraX lies against 1112 and drops its speed to 3. Because
            // aimStep changes only on a switch, the focus is not rewritten while the camera is
            // already heading that way.
            case 7:
                focusX = -256 + (screenHeight >> 1);
                directY = true;
                forceTracking = true;

                if (aimStep >= 0) {
                    cameraSpeed = 4;
                } else {
                    focusY = 32015;
                }

                if (isAtTarget()) {
                    if (cameraX < 1112 && aimStep != 1) {
                        aimStep = 1;
                        focusY = 32015;
                    }

                    if (cameraX > 1112 && aimStep != 0) {
                        aimStep = 0;
                        focusY = 0;
                    }

                    focusX = -256;
                    directY = true;
                    cameraSpeed = 3;
                }
                return;

            case 8:
                // Like mode 2, but the first coordinate is moved 768 units back.
                focusX = targetPos[0] - 768;
                focusY = targetPos[1];
                directY = false;
                directX = false;
                return;

            default:
                return;
        }
    }

    /// <summary>
    /// Clamps camera target position to valid field bounds if clamping is enabled.
    /// </summary>
    private static void clampTargetRange() {
        // Keeps the first coordinate within 2560..15662 and the second within 0..32015; with
        // clampTarget false, any value passes through.
        if (clampTarget) {
            if (focusX < 2560) focusX = 2560;
            if (focusX > 15662) focusX = 15662;
            if (focusY < 0) focusY = 0;
            if (focusY > 32015) focusY = 32015;
        }
    }

    /// <summary>
    /// Computes the final screen camera position from target coordinates,
    /// applies player-specific offsets, centers on screen, and enforces viewport limits.
    /// </summary>
    private static void computeCameraPosition() {

        // Projects the focus; height 0 puts it at ground level.
        setTargetFromWorld(focusX, focusY, 0);


        // Lead for teams whose flag bit 2 is set. A facing of more than 192 or less than 64 counts
        // as right, 65..191 counts as left, and exactly 64 or 192 adds no lead. Flag bit 1 mirrors
        // which side gets the large lead. The small lead is skipped when controlledPlayer[22] is
        // 85. For example, with bit 1 set and a facing of 100, cameraTarget[0] drops by
        // cameraLeadLarge.
        if (cameraMode == 1 &&
            (ActorStateMachine.objectState[10] & 0x80) != 0 &&
            ActorStateMachine.activeActor != null &&
            (ActorStateMachine.teamFlags[GameLogic.currentTeam][0] & 2) == 2) {

            boolean rightSide = false;
            boolean leftSide = false;
            int direction = ActorStateMachine.activeActor[17];

            if (direction > 192 || direction < 64) {
                rightSide = true;
            } else if (direction < 192 && direction > 64) {
                leftSide = true;
            }

            if ((ActorStateMachine.teamFlags[GameLogic.currentTeam][0] & 1) == 1) {
                if (leftSide) {
                    cameraTarget[0] -= cameraLeadLarge;
                } else if (rightSide && ActorStateMachine.activeActor[22] != 85) {
                    cameraTarget[0] -= cameraLeadSmall;
                }
            } else {
                if (leftSide && ActorStateMachine.activeActor[22] != 85) {
                    cameraTarget[0] += cameraLeadSmall;
                } else if (rightSide) {
                    cameraTarget[0] += cameraLeadLarge;
                }
            }

        } else if ((ActorStateMachine.objectState[10] & 0x80) != 0 && (ActorStateMachine.teamFlags[GameLogic.currentTeam][0] & 2) == 0 && ActorStateMachine.activeActor != null) {
            boolean rightSide = false;
            boolean leftSide = false;
            int direction = ActorStateMachine.activeActor[17];

            if (direction > 192 || direction < 64) {
                rightSide = true;
            } else if (direction < 192 && direction > 64) {
                leftSide = true;
            }

            if (leftSide) {
                cameraTarget[0] -= cameraLead;
            } else if (rightSide) {
                cameraTarget[0] += cameraLead;
            }
        }

        if (!directX) {
            cameraX = cameraTarget[0] - (screenWidth >> 1);
        } else {
            cameraX = focusY - (screenWidth >> 1);
        }

        if (!directY) {
            cameraY = cameraTarget[1] - (clipHeight >> 1);
        } else {
            cameraY = focusX - (clipHeight >> 1);
        }

        // Keeps the view inside the field image: with screenWidth 240, cameraX stays within
        // 0..1984, and cameraY may rise to -256 above the top.
        if (cameraX < 0) cameraX = 0;
        if (cameraX > 2224 - screenWidth) cameraX = 2224 - screenWidth;

        if (cameraY < -256) cameraY = -256;
        if (cameraY > mapHeightTiles * 16 - clipHeight) {
            cameraY = mapHeightTiles * 16 - clipHeight;
        }
    }


    /// <summary>
    /// Moves the camera smoothly from its previous position towards the computed one,
    /// faster while the ball is in certain states, or snaps to it once when requested.
    /// </summary>
    private static void smoothCamera() {
        // The deltas are scaled by 256, so the division by 4 or 6 keeps fractions until the final
        // shift. For example, a 60 pixel gap gives 15360 / 6 = 2560, which is 10 pixels unless the
        // cap is lower.
        int deltaX = (cameraX - lastCameraX2) << 8;
        int deltaY = (cameraY - prevCameraY) << 8;

        if (!snapCamera) {
            int stepX;
            int stepY;

            // Ball state bits choose the faster divisor 4: bit 0x20 set with 0x400 clear, or
            // either 0x40 or 0x2000 set.
            boolean shouldBoostSpeed =
                ((ActorStateMachine.objectState[10] & 0x20) != 0 && (ActorStateMachine.objectState[10] & 0x400) == 0) ||
                    ((ActorStateMachine.objectState[10] & 0x40) != 0 | (ActorStateMachine.objectState[10] & 0x2000) != 0);

            if (shouldBoostSpeed) {
                stepX = deltaX / 4;
                stepY = deltaY / 4;
            } else {
                stepX = deltaX / 6;
                stepY = deltaY / 6;
            }

            if (!forceTracking)
                cameraSpeed *= 16;

            // The step is capped at cameraSpeed pixels each way; for example, cameraSpeed 4 allows
            // at most 4 pixels per frame.
            if (stepX > (cameraSpeed << 8)) {
                stepX = cameraSpeed << 8;
            }
            if (stepY > (cameraSpeed << 8)) {
                stepY = cameraSpeed << 8;
            }

            if (stepX < -(cameraSpeed << 8)) {
                stepX = -(cameraSpeed << 8);
            }
            if (stepY < -(cameraSpeed << 8)) {
                stepY = -(cameraSpeed << 8);
            }

            // An arithmetic right shift floors, so a negative step of -10.5 pixels moves -11.
            cameraX = lastCameraX2 + (stepX >> 8);
            cameraY = prevCameraY + (stepY >> 8);
        } else {
            // cameraX and cameraY keep the clamped values from computeCameraPosition, so the view
            // jumps straight there.
            snapCamera = false;
            // no movement, just reset
        }

        // Recorded as the starting point for the next frame's easing.
        lastCameraX2 = cameraX;
        prevCameraY = cameraY;
    }

    /// <summary>
    /// Checks if current camera position is within ±5 pixels of the position it is heading to.
    /// </summary>
    private static boolean isAtTarget() {
        // Overwrites cameraTarget. The expected position centres vertically on screenHeight and
        // applies no lead or bounds, so it matches computeCameraPosition only where those add
        // nothing.
        setTargetFromWorld(focusX, focusY, 0);

        int expectedY = !directY
            ? cameraTarget[1] - (screenHeight >> 1)
            : focusX - (screenHeight >> 1);

        int expectedX = !directX
            ? cameraTarget[0] - (screenWidth >> 1)
            : focusY - (screenWidth >> 1);

        if (!(cameraX >= expectedX - 5 && cameraX <= expectedX + 5 &&
            cameraY >= expectedY - 5 && cameraY <= expectedY + 5)) {
            return false;
        }


        return true;
    }

    /// <summary>
    /// Projects a field position (x, y, height) into screen coordinates
    /// and stores the result in cameraTarget[].
    /// </summary>
    public static void setTargetFromWorld(int x, int y, int height) {
        // Mirroring makes span zero at y = 16007 and opposite in sign at the two ends. Worked
        // example with x 0, y 16007 and height 0: scaledX 0, falloff 346, screenDepth 0, width
        // term 6483, span -6483/16007 = 0, screenX 149760. That gives (585+158)*150/100 = 1114 and
        // 28*150/100 = 42.
        int mirroredY = 32015 - y;

        // perspective along the field depth
        int scaledX = (x * 1509) >> 8;
        // The falloff is smaller for larger scaledX, so the depth grows slightly more than
        // linearly with x.
        int falloff = ((99840 - scaledX) << 10) / 294982;
        int screenDepth = (((1024 - falloff)) * scaledX) >> 10;

        // width of the field row at this depth
        int span = (16007 - mirroredY) *
            ((149760 - (((99840 - screenDepth) * 118) >> 8)) >> 4) /
            16007;
        int screenX = (span << 4) + 149760;

        // offset and scale
        cameraTarget[0] = (screenX >> 8) + 158;
        cameraTarget[1] = (screenDepth >> 8) + 28;
        cameraTarget[0] = cameraTarget[0] * 150 / 100;
        cameraTarget[1] = cameraTarget[1] * 150 / 100;
        // Height lifts the point on screen: height 1000 gives -4769000 >> 16 = -73 pixels.
        cameraTarget[1] += (height * -4769) >> 16;
    }

    private static void initTrails() {
        // There are three layers. In layer 0 a trail steps 2 across and 4 down; in layer 2 it
        // steps 8 across and 16 down.
        layerSlant = new int[]{2, 4, 8};
        layerLength = new int[]{4, 8, 16};

        trailColours = new int[][] {
                new int[] {6710886, 8947848, 11184810, 13421772},
                new int[] {5804056, 7905352, 10006648, 12107944},
                new int[] {7913512, 10014808, 12116104, 14217400}
        };

        // updateTrails and drawTrails read these arrays whenever colorScheme is positive, so
        // colorScheme must already be positive when this runs.
        if (colorScheme > 0) {
            lineXStep = 1;
            lineX = new int[100];
            lineY = new int[100];
            trailLayer = new int[100];

            // The first 10 trails take layer 2, the next 40 take layer 1 and the last 50 take
            // layer 0. lineX starts at zero.
            for (int i = 0; i < 100; i++) {
                if (i < 10) {
                    trailLayer[i] = 2;
                } else if (i < 50) {
                    trailLayer[i] = 1;
                } else {
                    trailLayer[i] = 0;
                }

                // Starting below the screen makes the first downward pass respawn every trail
                // above the top at a random position.
                lineY[i] = screenHeight << 1;
            }

            trailCameraX = 0;
        }
    }


    private static void updateTrails(int steps) {
        int dir = 1;
        if (steps < 0) {
            dir = -1;
        }

        if (colorScheme > 0) {
            // The sign of steps sets the direction, and MathUtil.abs(steps) sets the number of
            // passes.
            for (int t = 0; t < MathUtil.abs(steps); t++) {
                for (int i = 0; i < 100; i++) {
                    // Each pass moves a trail along its slant by twice its layer's step.
                    lineX[i] -= (dir * (layerSlant[trailLayer[i]] * 2));
                    // Parallax: camera movement since the last draw is multiplied by layer+1 and
                    // divided by 4. A move of 8 pixels shifts layer 0 by 2 and layer 2 by 6. The
                    // shift is applied on every pass until drawTrails records the new cameraX.
                    lineX[i] += (((trailCameraX - cameraX) * (trailLayer[i] + 1))) >> 2;
                    lineY[i] += (dir * layerLength[trailLayer[i]] * 2);

                    // A trail moving down past the bottom is placed a random distance above the
                    // top, less twice its length, at a random x.
                    if (dir == 1 && lineY[i] > screenHeight) {
                        lineY[i] = -MathUtil.abs(MathUtil.random() % screenHeight) - (layerLength[trailLayer[i]] << 1);
                        lineX[i] = MathUtil.abs(MathUtil.random() % (screenWidth + screenHeight + (layerSlant[trailLayer[i]] * 2)));
                    } else if (dir == -1 && lineY[i] < 0) {
                        lineY[i] = MathUtil.abs(MathUtil.random() % screenHeight) - (layerLength[trailLayer[i]] << 1);
                        lineX[i] = MathUtil.abs(MathUtil.random() % (screenWidth + screenHeight + (layerSlant[trailLayer[i]] * 2)));
                    }
                }
            }
        }
    }

    private static void drawTrails(Graphics graphics) {
        if (GameLogic.gameMode == 5) {
            return;
        }

        if (colorScheme > 0) {
            if (orientation == 1 || orientation == 2) {
                //240, 320 coordinates rotated
                graphics.setClip(0, 0, 240, 320);
            } else {
                graphics.setClip(0, 0, 240, clipHeight);
            }

            for (int i = 0; i < 100; i++) {
                int band;
                // The colour band depends on the trail's absolute height: above 0 is band 0, 0..95
                // is band 1, and the rest is band 2.
                if (cameraY + lineY[i] < 0) {
                    band = 0; //frontBand
                } else if (cameraY + lineY[i] < 96) {
                    band = 1; //midBand
                } else {
                    band = 2; //backBand
                }

                // Each trail is drawn as four short segments, each a quarter of the layer's step,
                // coloured from columns 0 to 3. In layer 2, segment j starts 2j left and 4j down
                // and spans 2 by 3 pixels.
                for (int j = 0; j < 4; j++) {
                    int startX = lineX[i] - ((layerSlant[trailLayer[i]] * j) >> 2);
                    int endX = startX - (layerSlant[trailLayer[i]] >> 2);
                    int startY = lineY[i] + ((layerLength[trailLayer[i]] * j) >> 2);
                    int endY = startY + (layerLength[trailLayer[i]] >> 2) - 1;
                    graphics.setColor(trailColours[band][j]);

                    if (orientation == 1 || orientation == 2) {
                        if (orientation == 1) {
                            // Orientation 1 maps (x, y) to (240 - y, x); orientation 2 maps it to
                            // (y, 320 - x).
                            graphics.drawLine(240 - startY, startX, 240 - endY, endX);
                        } else {
                            graphics.drawLine(startY, 320 - startX, endY, 320 - endX);
                        }
                    } else {
                        graphics.drawLine(startX, startY, endX, endY);
                    }
                }
            }

            // Records the camera position that the next updateTrails measures its parallax
            // against.
            trailCameraX = cameraX;
        }
    }

    private static void renderOverlay(Graphics graphics, boolean hideHud) {
        if (!hideHud) {
            // The arguments (-1, -1) ask drawSkillBar to anchor itself over the ball carrier.
            drawSkillBar(graphics, -1, -1);
            drawPointers(graphics);
            if (GameLogic.gameMode != 5) {
                drawOverlays(graphics);
            }

            // Overlay modes 5 to 10 paint the panel instead of the renderer's frame, unless
            // cameraMode2 is 5.
            if (cameraMode2 != 5 && (GameRenderer.captainFlag == 6 || GameRenderer.captainFlag == 7 || GameRenderer.captainFlag == 8
                || GameRenderer.captainFlag == 9 || GameRenderer.captainFlag == 5 || GameRenderer.captainFlag == 10)) {
                paintPanel(graphics);
            } else {
                GameRenderer.render(graphics);
            }
            if (GameLogic.gameMode != 5 && Device.screen != 7 && GameLogic.gameState != 128) {
                paintFormationPanel(graphics);
                drawPenalties(graphics);
                paintParticles(graphics);
            }
        } else {
            GameRenderer.render(graphics);
        }
    }

    private static void loadSkillBar() {
        skillBarSprite = Sprite.load("/skill_bar.spr");
        microGameSprite = Sprite.load("/microgamegreen.png");
    }

    private static void unloadSkillBar() {
        skillBarSprite = null;
        microGameSprite = null;
    }

    private static void drawSkillBar(Graphics g, int x, int y) {
        int px;

        // The position (0, 0) means draw nothing. The bar appears only while PowerMeter.mode is 1.
        if (x == 0 && y == 0) {
            return;
        }

        if (PowerMeter.mode == 1) {
            // (-1, -1) with a carrier places the bar over the projected carrier, in view
            // coordinates, 30 pixels left. Otherwise, substate 32768 or game state 2048 place it
            // over setPieceTaker at ground level.
            if (x == -1 && y == -1 && ActorStateMachine.ballCarrier != null) {
                setTargetFromWorld(ActorStateMachine.ballCarrier[0], ActorStateMachine.ballCarrier[1], ActorStateMachine.ballCarrier[2]);
                cameraTarget[0] -= (cameraX + 30);
                cameraTarget[1] -= cameraY;
                x = cameraTarget[0];
                y = cameraTarget[1];
            } else if (GameLogic.substate == 32768 || GameLogic.gameState == 2048) {
                setTargetFromWorld(GameLogic.setPieceTaker[0], GameLogic.setPieceTaker[1], 0);
                cameraTarget[0] -= (cameraX + 30);
                cameraTarget[1] -= cameraY;
                x = cameraTarget[0];
                y = cameraTarget[1];
            }

            // The bar is 60 pixels wide, drawn 67 pixels above the anchor: caps at x and x+56,
            // with middle cells every 4 pixels from x+4 to x+52.
            int startX = x + 4;
            int endX = x + 60 - 4;

            if (orientation == 1 || orientation == 2) {
                //240, 320 coordinates rotated
                g.setClip(0, 0, 240, 320);
            } else {
                g.setClip(0, 0, 240, clipHeight);
            }

            skillBarSprite.drawCell(g, x, y - 67, 0, 0, 0, 0); //left
            skillBarSprite.drawCell(g, x + 60 - 4, y - 67, 3, 0, 0, 0);//right

            for (px = startX; px <= endX - 4; px += 4) {
                skillBarSprite.drawCell(g, px, y - 67, 1, 0, 0, 0); //middle
            }

            // Each zone is a start and end pair in PowerMeter.zones, scaled by 520/1000; a value
            // of 50 sits 26 pixels right of startX. The clip trims the 4-pixel fill cells to the
            // zone.
            for (int i = 0; i < PowerMeter.zoneCount; i++) {
                int start = startX + PowerMeter.zones[i << 1] * 520 / 1000;
                int end = startX + PowerMeter.zones[(i << 1) + 1] * 520 / 1000;

                // clip to the zone
                if (orientation == 1 || orientation == 2) {
                    //240, 320 coordinates rotated
                    if (orientation == 1) {
                        g.setClip(240 - (y - 67) - 12, start, 12, end - start);
                    } else {
                        g.setClip(y - 67, 320 - start - 12 - 4, 12, end - start);
                    }
                } else {
                    g.setClip(start, y - 67, end - start, 12);
                }

                for (px = start; px <= end + 4; px += 4) {
                    if (orientation == 1 || orientation == 2) {
                        if (orientation == 1) {
                            microGameSprite.drawCell(g, 240 - (y - 67) - 12, px + 1, 2, 0, 0, 5);
                        } else {
                            microGameSprite.drawCell(g, y - 67, 320 - (px + 1) - 4, 2, 0, 0, 6);
                        }
                    } else {
                        microGameSprite.drawCell(g, px + 1, y - 67, 2, 0, 0, 0); //zone indicator
                    }
                }
            }

            // clip back to default
            if (orientation == 1 || orientation == 2) {
                //240, 320 coordinates rotated
                g.setClip(0, 0, 240, 320);
            } else {
                g.setClip(0, 0, 240, clipHeight);
            }

            // The marker's offset is position scaled by 490/1000; a position of 100 is drawn 49
            // pixels in.
            int targetX = PowerMeter.position * 490 / 1000;
            skillBarSprite.drawCell(g, x + targetX + 4, y - 67, 4, 0, 0, 0); //indicator
        }
    }


    private static void loadPointers() {
        byte[] buf = ResourceLoader.loadBytes("/pointers_newpal.bin");

        // Header bytes 4 and 5 hold the row stride, low byte first. Rows follow the 8-byte header,
        // and the sheet gets a width of stride/3. For example, stride 720 gives a width of 240,
        // and a file of 8+720*20 bytes gives height 20.
        int stride = (buf[4] & 0xFF) | ((buf[5] & 0xFF) << 8);
        int height = (buf.length - 8) / stride;

        pointerSprite = Sprite.loadSheet("/pointers_new.spr", buf, 8, stride / 3, height, true);
        cursorPositions = new short[6];
        flags = new boolean[3];
    }

    private static void unloadPointers() {
        pointerSprite = null;
        cursorPositions = null;
    }

    private static void drawPointers(Graphics g) {
        int[] position;

        // No pointers are drawn during game state 1 when the substate has any bit of 0x100f set.
        if (GameLogic.gameState == 1 && (GameLogic.substate & 0x100f) != 0) {
            return;
        }

        if (orientation == 1 || orientation == 2) {
            //240, 320 coordinates rotated
            g.setClip(0, 0, 240, 320);
        } else {
            g.setClip(0, 0, 240, clipHeight);
        }

        // draw ALL pointers: aim(0) / selected(1) / target(2)
        for (int i = 0; i < 3; i++) {
            // cameraTarget is reused as scratch. drawPointer clamps it in place, so it afterwards
            // holds the last pointer's position rather than a projection.
            position = cameraTarget;
            position[0] = cursorPositions[i << 1];
            position[1] = cursorPositions[(i << 1) + 1];

            if (position[0] == -999 && position[1] == -999) {
                continue;
            }

            if (Device.screen == 7) {
                continue;
            }

            drawPointer(g, i, position);
        }
    }

    private static void drawPointer(Graphics g, int index, int[] position) {
        final int HIGHLIGHT = 5;
        int frame;

        frame = 0;
        switch (index) {
            case 0:
                // The aim pointer is hidden while the power bar is active or in game state
                // 67108864.
                if (PowerMeter.mode == 1 || GameLogic.gameState == 67108864) {
                    return;
                }
                break;

            case 1:
                if (GameLogic.selectedPlayer == null && GameLogic.nearestPlayer == null) {
                    return;
                }
                if ((ActorStateMachine.teamFlags[GameLogic.currentTeam][0] & 2) == 0) {
                    return;
                }
                frame = 4;
                break;

            case 2:
                // Since && binds before ||, the target pointer is hidden when all three targets
                // are null, or in game state 8192 regardless of targets.
                if (GameLogic.targetPlayer == null &&
                    GameLogic.passTarget == null &&
                    GameLogic.shotTarget == null || GameLogic.gameState == 8192) {
                    return;
                }
                if ((ActorStateMachine.teamFlags[GameLogic.currentTeam][0] & 2) == 0) {
                    return;
                }

                // In the two shot states, an off-screen x is replaced by shotTarget's first two
                // values.
                if (position[0] < 0 &&
                    (GameLogic.gameState == 67108864 || GameLogic.gameState == 536870912)) {
                    if (GameLogic.shotTarget != null) {
                        position[0] = GameLogic.shotTarget[0];
                        position[1] = GameLogic.shotTarget[1];
                    }

                }
                frame = 2;
                break;
        }

        int alphaType = 0; // set when the pointer should blink

        // Hidden in game mode 3, or in game mode 1 during period index 4.
        if (GameLogic.gameMode == 3 || GameLogic.gameMode == 1 && GameLogic.periodIndex == 4) {
            return;
        }

        if (GameLogic.gameState == 1 && (GameLogic.substate & 0x1ea00) != 0) {
            return;
        }

        // Blinking applies only to teams with flag bit 2, and ball bit 0x20 hides every pointer.
        if ((ActorStateMachine.teamFlags[GameLogic.currentTeam][0] & 2) == 2) {
            if ((ActorStateMachine.objectState[10] & 0x20) != 0) {
                return;
            }

            // blink pointers while the ball is in the crossing area
            if (GameLogic.ballOffScreen && (index == 1 || index == 2)) {
                if (DebugLog.enabled)
                    DebugLog.log("do flash GameLogic.ballOffScreen " + GameLogic.ballOffScreen);

                if (GameLogic.targetPlayer != null && index == 1 && GameLogic.gameState != 64) {
                    return;
                }

                alphaType = HIGHLIGHT;
            }

            if (GameLogic.gameState != 67108864 && GameLogic.lastTouched != null) { // highlight only non-shot pointers
                if (GameLogic.lastTouched == GameLogic.selectedPlayer && index == 1) {
                    alphaType = HIGHLIGHT;
                }
                if (GameLogic.lastTouched == GameLogic.targetPlayer && index == 2) {
                    alphaType = HIGHLIGHT;
                }
            }
        }

        if (alphaType != 0) {
            // On frames where blinkCounter is odd, a blinking pointer alternates between frame 1
            // and frame 5. On even frames it shows its base frame.
            if ((blinkCounter & 1) != 0) {
                if (flags[index]) {
                    frame = 1;
                    flags[index] = false;
                } else {
                    frame = HIGHLIGHT;
                    flags[index] = true;
                }
            }
        }

        int[] target = null;

        if (index == 1 || index == 2) {
            switch (index) {
                case 1:
                    target = GameLogic.selectedPlayer;
                    break;

                case 2:
                    target = GameLogic.targetPlayer;
                    break;
            }

            if (target == null) {
                return;
            }

            // Frame 3 marks a target past the opposing team's offset line. Teams with side bit 1
            // need flipFlag 1 and a target below that line; teams with side bit 0 need a target
            // above it.
            if ((GameRenderer.flipFlag == 1 && (ActorStateMachine.teamFlags[GameLogic.getActiveTeam()][0] & 1) == 1
                && target[1] < GameLogic.offsideLines[GameLogic.getActiveTeam() ^ 1])
                || ((ActorStateMachine.teamFlags[GameLogic.getActiveTeam()][0] & 1) == 0 && target[1] > GameLogic.offsideLines[GameLogic.getActiveTeam() ^ 1])) {
                frame = 3;
            }
        }

        // Moves the anchor so the pointer is drawn up and to the left of the point.
        position[0] -= 12;
        position[1] -= 54;

        int screenH = screenHeight;
        int flip = 0;
        int width = pointerSprite.getCellWidth(0);
        int height = pointerSprite.getCellHeight(0);

        if (position[0] < 0 && position[1] < 0) {
            return;
        }

        // Off-screen pointers are pinned to an edge, and flip records which one: left adds 1,
        // right adds 3, top adds 2, bottom adds nothing. A pointer off the right edge and off the
        // top gives 5. Pointers off both left and top were already dropped.
        if (position[0] < 0) {
            flip++;
            position[0] = 0;

            if (position[1] < 0) {
                position[1] = 0;
            } else if (position[1] > screenH - width) {
                position[1] = screenH - width;
            }
        } else if (position[0] > screenWidth - height) {
            flip += 1 + 2;
            position[0] = screenWidth - height - height;

            if (position[1] < 0) {
                position[1] = 0;
            } else if (position[1] > screenH - width) {
                position[1] = screenH - width;
            }
        }

        if (position[1] < 0) {
            flip += 2;
            position[1] = 0;
        } else if (position[1] > screenH - height) {
            flip += 0;
            position[1] = screenH - height - height;
        } // else, no change

        // The aim pointer needs a ball carrier; each pointer is skipped without its player.
        switch (index) {
            case 0:
                target = ActorStateMachine.ballCarrier;
                break;

            case 1:
                target = GameLogic.selectedPlayer;
                break;

            case 2:
                target = GameLogic.targetPlayer;
                break;
        }

        if (target == null) {
            return;
        }

        // Bit 8 in the text table row target[54]*3+2 forces flip to 4, replacing the edge value.
        if ((GameRenderer.textTable[GameRenderer.activeBank][target[54] * 3 + 2][0] & 8) != 0) {
            flip = 4;
        }

        pointerSprite.drawCell(g, position[0], position[1], flip, frame, 0, 0);
    }


    private static void loadPenalties() {
        penaltySprite = Sprite.load("/penalties.spr");
    }

    private static void unloadPenalties() {
        penaltySprite = null;
    }

    private static void drawPenalties(Graphics g) {

        // The markers appear only in game mode 3 or at period index 4.
        if (GameLogic.gameMode != 3 && GameLogic.periodIndex != 4) {
            return;
        }

        if (orientation == 1 || orientation == 2) {
            //240, 320 coordinates rotated
            g.setClip(0, 0, 240, 320);
        } else {
            g.setClip(0, 0, 240, clipHeight);
        }

        int xx;
        for (int j = 0; j < 2; j++) {
            xx = (j == 0 ? 14 : 126);

            for (int i = 0; i < 5; i++) {
                // Filled markers for side j are ((kickRound % 10) + 1 - j) >> 1. At kickRound 3,
                // side 0 shows 2 and side 1 shows 1. Cell 2 or cell 1 marks the value in
                // penaltyTaken, and unfilled slots use cell 0.
                if (i < ((GameLogic.kickRound % 10) + (1 - j)) >> 1) {
                    if (GameLogic.penaltyTaken[j][i])
                        penaltySprite.drawCell(g, xx + (penaltySprite.getCellWidth(0) * i), 26, 2, 0, 20, 0);
                    else
                        penaltySprite.drawCell(g, xx + (penaltySprite.getCellWidth(0) * i), 26, 1, 0, 20, 0);
                } else
                    penaltySprite.drawCell(g, xx + (penaltySprite.getCellWidth(0) * i), 26, 0, 0, 20, 0);
            }
        }

        // The score line is drawn only when the markers appear through period index 4, and it
        // needs hudText from loadScoreboard.
        if (GameLogic.gameMode != 3) {
            hudText.setMode(0);
            hudText.append(ActorStateMachine.teamFlags[0][15]);
            hudText.append(" : ");
            hudText.append(ActorStateMachine.teamFlags[1][15]);
            GameRenderer.drawFrame(g, 87, hazardY, 1, hudText, 0, hudText.length, 5, 20); // scores
        }
    }

    private static void loadScoreboard() {
        bgY = 9;
        hazardY = bgY;

        hudText = new TextBuffer(6, 1);
        hudText.append(" 00:00");
        nameText = new TextBuffer(2, 1);

        cardSprite = Sprite.load("/mcards.spr");
        dashSprite = Sprite.load("/score.png");
        playerNameImage = Sprite.load("/plrname.png");

        // With screenHeight 320 and a name image 20 tall, hazardX is 291, nameBaseY 292 and barY
        // 306.
        hazardX = ((screenHeight - playerNameImage.getCellHeight(0) - 9) + 0);
        nameBaseY = hazardX + 1;
        barY = hazardX + 15;
    }

    private static void unloadScoreboard() {
        hudText = null;
        nameText = null;
        dashSprite = null;
        playerNameImage = null;
        cardSprite = null;
    }

    private static void drawOverlays(Graphics g) {
        // Scores and stats are skipped when gameState has any bit of 0x40000088 set or when
        // Device.screen is 7. They are also skipped in game mode 2, and in game state 1 with
        // substate 512 when the active team equals ball[14]'s low bit.
        if (Device.screen != 7 && (GameLogic.gameState & 0x40000088) == 0) {
            if (GameLogic.gameMode != 2 && !(GameLogic.gameState == 1 && GameLogic.substate == 512
                && GameLogic.getActiveTeam() == (ActorStateMachine.objectState[14] & 1))) {
                paintScores(g);
                paintPlayerStats(g);
            }
            paintProgressBar(g);
            paintMessages(g);
        }

        // The status icon is drawn unless Device.screen is 7.
        if (Device.screen != 7) {
            paintStatusIcon(g);
        }
    }

    private static int fontWidth;

    private static Image arrowImage;

    private static int fillColor;

    private static int panelX;

    private static int lastCameraY2;

    private static int barY2;

    /** Particle data, four ints per particle: x, y (8.8 fixed point), dx, dy. */
    private static int[] cloudX;

    /**
     * Next write index into eventLog; it moves by 4 modulo 2880, so it stays a multiple of 4 and
     * the ring keeps the last 720 frames.
     */
    private static int recordCursor;

    /**
     * Set and cleared only by updateRecordingFlag; while true, stepReplayFrame appends a record on
     * every non-playback frame.
     */
    private static boolean recording;

    /**
     * Draws the score strip: team flags and both teams' scores.
     * param graphics the screen's graphics context
     */
    private static void paintScores(Graphics graphics) {
        // In state 1 the whole strip is hidden while any of the substate bits 0x1003 are set; the
        // clock and banner use the same test.
        if (GameLogic.gameState == 1) { 
            if ((GameLogic.substate & 0x1003) != 0) {
                return;
            } 
        }

        // The clip is reset first so that a clip left by an earlier draw cannot cut the strip.
        graphics.setClip(0, 0, 240, 320); 
        
        if (orientation == 1 || orientation == 2) {
            // rotated strip along the screen edge
            if (orientation == 1) {
                // Orientation 1 measures nameBaseY in from the right edge and pulls the strip back by
                // its cell height; orientation 2 instead places it from the bottom, at 320 - 11 -
                // cell width.
                dashSprite.drawCell(graphics, (240 - nameBaseY) - dashSprite.getCellHeight(0), 11, 0, 0, 0, 5);
            } else {
                dashSprite.drawCell(graphics, nameBaseY, 320 - 11 - dashSprite.getCellWidth(0), 0, 0, 0, 6);
            }
        } else {
            // Portrait: top strip
            dashSprite.drawCell(graphics, 11, nameBaseY, 0, 0, 0, 0);
        }

        // team flags
        GameRenderer.drawFrame(graphics, 26, hazardY, 1, 
                                    GameRenderer.iconSlots[0],
                                    0, 3, 
                                    5, 20);
        
        // The away flag uses iconSlots[1] at x = 141, while the home flag uses iconSlots[0] at x =
        // 26.
        GameRenderer.drawFrame(graphics, 141, hazardY, 1, 
                                    GameRenderer.iconSlots[1],
                                    0, 3, 
                                    5, 20);
        
        // Home team score
        short t = ActorStateMachine.teamFlags[0][6];
        // Two-digit scores put the tens digit in cell 0, so a score of 12 becomes '1' and '2'.
        if (t >= 10) {
            nameText.setCharAt(0, (char) ((t / 10) + '0'));
            nameText.setCharAt(1, (char) ((t % 10) + '0'));
        } else {
            // One-digit scores are right-aligned with a leading space, so 7 becomes " 7" and keeps
            // the same two-cell width.
            nameText.setCharAt(0, ' ');
            nameText.setCharAt(1, (char) (t + '0'));
        }
       
        // The same nameText buffer is reused for both scores, so each score must be drawn right
        // after it is filled.
        GameRenderer.drawFrame(graphics, 51, hazardY, 1, 
                               nameText,
                               0, 2,
                               5, 
                               20); 
        
        // Away team score
        t = ActorStateMachine.teamFlags[1][6];
        if (t >= 10) {
            nameText.setCharAt(0, (char) ((t / 10) + '0'));
            nameText.setCharAt(1, (char) ((t % 10) + '0'));
        } else {
            nameText.setCharAt(0, ' ');
            nameText.setCharAt(1, (char) (t + '0'));
        }
       
        GameRenderer.drawFrame(graphics, 166, hazardY, 1, 
                               nameText,
                               0, 2,
                               5, 
                               20); 
    }

    /**
     * Draws the match clock (e.g. "45:30") on the score strip.
     * param graphics the screen's graphics context
     */
    private static void paintPlayerStats(Graphics graphics) {
        // The clock is hidden under the same state 1 / 0x1003 rule as the score strip, and also in
        // game mode 3 or period 4.
        if ((GameLogic.gameState != 1) 
                || ((GameLogic.substate & 0x1003) == 0)) {
            if (((GameLogic.gameMode == 3)
                    || (GameLogic.periodIndex == 4)) == false) {
                // timer
                int m = GameLogic.periodStartMinutes[GameLogic.periodIndex] + GameLogic.minutes;
                // Minutes of 100 or more fill cells 0 and 1, so 105 gives '1', '0', '5'; below 100
                // only cell 1 is written, and cell 0 keeps whatever it held before.
                if (m >= 100) {
                    hudText.setCharAt(0, (char) ((m / 100) + '0'));
                    hudText.setCharAt(1, (char) (((m - 100) / 10) + '0'));
                } else {
                    hudText.setCharAt(1, (char) ((m / 10) + '0'));
                }

                hudText.setCharAt(2, (char) ((m % 10) + '0'));
               
                // Cell 3 is never written here, so the separator must already be in the buffer;
                // seconds of 37 fill cells 4 and 5 with '3' and '7'.
                hudText.setCharAt(4, (char) ((GameLogic.seconds / 10) + '0'));
              
                hudText.setCharAt(5, (char) ((GameLogic.seconds % 10) + '0'));
               
                GameRenderer.drawFrame(graphics, 83, hazardY, 
                                            1, hudText,
                                            0, 6,
                                            5, 
                                            20); 
            }
        }
    }

    /**
     * Draws the selected player's banner: name, number, card/status icons
     * and the remaining-energy gauge.
     * param graphics the screen's graphics context
     */
    private static void paintProgressBar(Graphics graphics) {
        if (cameraMode2 == 5) {
            // Only the banner background depends on this test; the text and gauge below have their
            // own conditions.
            if (GameLogic.gameState != 8
                    && GameLogic.gameState != 1073741824
                    && ((GameLogic.gameState != 1) 
                            || ((GameLogic.substate & 0x1003) == 0))) {
                graphics.setClip(0, 0, 240, 320); 
                if (orientation == 1 || orientation == 2) {
                    if (orientation == 1) {
                        playerNameImage.drawCell(graphics, (240 - hazardX) - playerNameImage.getCellHeight(0), 11, 
                                                 0, 0, 0, 5);
                    } else {
                        playerNameImage.drawCell(graphics, hazardX, 320 - 11 - playerNameImage.getCellWidth(0), 0, 0, 0, 6);
                    }   
                } else {
                    playerNameImage.drawCell(graphics, 11, hazardX, 0, 0, 0, 0); 
                }
            } 

            // The shown player is normally the active actor, with targetPlayer as a fallback; in
            // game mode 3 or state 1024 it is the substitute player and the substitute's team.
            int team = GameLogic.getActiveTeam();
            int[] o;
            if ((GameLogic.gameMode != 3)
                    && (GameLogic.gameState != 1024)) {
                if (ActorStateMachine.activeActor != null) {
                    o = ActorStateMachine.activeActor;
                } else {
                    o = GameLogic.targetPlayer;
                }
            } else {
                o = GameLogic.bannerPlayer;
                team = GameLogic.bannerTeam;
            } 
            // selectedPlayer takes over in three cases: state bit 0x20, state bit 0x40 with
            // substate bit 0x40000, or state bit 0x2000 outside the attacking half when
            // selectedPlayer is set.
            if (((GameLogic.gameState & 0x20) != 0) 
                    || ((GameLogic.gameState & 0x40) != 0
                            && ((GameLogic.substate & 0x40000) != 0))
                    || (((GameLogic.gameState & 0x2000) != 0)
                            && (GameLogic.isAttackingHalf() != true)
                            && (GameLogic.selectedPlayer != null))) {
                o = GameLogic.selectedPlayer;
            }
            
            boolean noPlayer = false;  
            // With no player, the banner falls back to slot 0 of the active team only when the
            // state matches and the team flag bit 2 is set; otherwise noPlayer hides the text and
            // the gauge is drawn full.
            if (o == null) {
                if (((GameLogic.gameState & 0x2400c300) == 0)
                        && ((GameLogic.gameState != 1)
                                || ((GameLogic.substate & 0x30) == 0))
                        || ((ActorStateMachine.teamFlags[GameLogic.currentTeam][0] & 2) != 2)) { 
                    noPlayer = true; 
                } else {
                    o = ActorStateMachine.actorSlots[GameLogic.getActiveTeam()][0];
                }
            } 
            
            if ((GameLogic.gameState != 8)
                    && (GameLogic.gameState != 1073741824)
                    && ((o != null)
                            || ((ActorStateMachine.teamFlags[GameLogic.currentTeam][0] & 2) == 2)
                                    && (GameLogic.substate == 262144)
                            || (GameLogic.gameMode == 3)
                            || (GameLogic.gameState == 1024))
                    && ((GameLogic.gameState != 1)
                            || ((GameLogic.substate & 0x1003) == 0))
                    && noPlayer == false) {
                int startPosX = 0;  
                int hflag = 0;
                // The active team's names come from text bank activeBank and the other team's from
                // altLangIndex.
                if (team == GameLogic.getActiveTeam()) {
                    hflag = GameRenderer.activeBank;
                } else {
                    hflag = GameRenderer.altLangIndex;
                } 
            
                // Each player has three text records starting at o[54] * 3; the first is the name,
                // and the third (+2) carries the flags tested for icon 6 below.
                TextBuffer playerName = GameRenderer.decodeUtf8(
                                            GameRenderer.textTable
                                                [hflag]
                                                [o[54] * 3 + 0], 
                                        0, -1);
                GameRenderer.drawFrame(graphics, 54, nameBaseY, 1, 
                                            playerName,
                                            0, 
                                            playerName.length,
                                            5, 20);
                
                // shirt number in front of the name
                int pid = GameRenderer.readCellValue(playerName, 
                                                        46 + GameRenderer.paletteData[ActorStateMachine.teamFlags[0][4]][o[13]],
                                                        0);
                GameRenderer.drawFrame(graphics, 26, nameBaseY, 1, 
                                            playerName,
                                            0, pid,
                                            5, 1);
                
                graphics.setClip(0, 0, 240, 320); 
            
                // status icons are placed right to left from the banner's end
                barStartY = 3;
                // Icons are drawn right to left from the banner's right end at 11 + start -
                // barStartY, and each drawn icon moves the offset left by its width plus a 2-pixel
                // gap.
                int start = playerNameImage.getCellWidth(0);

                if (o[43] == 1) {
                    cardSprite.drawCell(graphics, 11 + start - barStartY,
                                nameBaseY + 3, 1, 0, 24, 
                                0);
                    barStartY += cardSprite.getCellWidth(1) + 2;
                }

                if ((o[10] & 0x1000000) != 0) { 
                    cardSprite.drawCell(graphics, 11 + start - barStartY, 
                            nameBaseY + 3, 3, 0, 24, 0);
                    barStartY += cardSprite.getCellWidth(3) + 2;
                }
    
                // Icon 6 depends on bit 8 of the first char of the player's third text record, and
                // it is never shown in substates 4 and 8.
                if ((GameLogic.substate != 4)
                        && (GameLogic.substate != 8)
                        && ((GameRenderer.textTable
                                [hflag]
                                [o[54] * 3 + 2]
                                        [0] & 8) != 0)) { 
                    cardSprite.drawCell(graphics, 11 + start - barStartY, nameBaseY + 3, 6, 0, 24, 0);
                } 
            }

            int f = 0;
            if (noPlayer == true) {
                f = 0;
            } else {
                // Gauge fill is barWidths[o[45]] scaled from 5000 down to a 90-pixel track, plus
                // 1. For example, 2500 gives f = 46, so the dark rectangle covers the last 44
                // pixels, from x = 58 to x = 102. With noPlayer, f = 0 and the whole track is
                // dark.
                f = ((GameRenderer.barWidths[o[45]] * 90) 
                        / 5000) + 1;
            }

            graphics.setColor(0x3F00);
            if (orientation == 1
                    || orientation == 2) {
                if (orientation == 1) {
                    // Orientation 1 runs the gauge down from y = 12 + f, 3 pixels in from x = 240
                    // - barY; orientation 2 mirrors it from the bottom edge.
                    graphics.fillRect((240 - barY) - 3, 
                                      12 + f, 3,  90 - f);
                } else {
                    graphics.fillRect(barY,
                            ((320 - (12 + f)) - ((90 - f))),
                        3, 90 - f);
                } 
            } else {
                graphics.fillRect(12 + f, barY, 90 - f, 3);
            }
        }
    }

    /**
     * Draws both team names with their scores in the middle of the screen.
     * param graphics the screen's graphics context
     */
    private static void paintMessages(Graphics graphics) {
        // Shown only in state 1 while substate bit 0x1000 is set.
        if (GameLogic.gameState == 1) {
            if ((GameLogic.substate & 0x1000) == 0) {
                return;
            }

            int i = 0;

            // Show score
            
            GameRenderer.commentary.setLength(0);
            // Line one is the home name from rightTexts[0]; the score is added only after period
            // 0.
            GameRenderer.commentary.append(GameRenderer.rightTexts[i]);
            
            if (GameLogic.periodIndex != 0) {
                GameRenderer.commentary.append(" " + String.valueOf(ActorStateMachine.teamFlags[0][6]));
            } 
            
            // All lines are centred horizontally at sixteenths of the height: for a 320-pixel
            // height, y = 40, 60 and 80.
            GameRenderer.drawFrame(graphics, (screenWidth >> 1), 
                                        ((screenHeight >> 4) << 1), 
                                        2,
                                        GameRenderer.commentary, 
                                        0,
                                        GameRenderer.commentary.length, 
                                        0, 17);

            // During period 0 a middle line, entry 7 of string group 342, is placed between the
            // two team names.
            if (GameLogic.periodIndex == 0) {
                GameRenderer.readCellValue(
                        GameRenderer.currentCell, 
                        342, 7);
                GameRenderer.drawFrame(graphics, (screenWidth >> 1), 
                                            ((screenHeight >> 4) * 3), 
                                            2,
                                            GameRenderer.currentCell, 
                                            0,
                                            GameRenderer.currentCell.length, 0, 
                                            17); 
            }
            
            GameRenderer.commentary.setLength(0);
            // The away team uses rightTexts[1] and the away score from teamFlags[1][6].
            GameRenderer.commentary.append(GameRenderer.rightTexts[i + 1]);
            if (GameLogic.periodIndex != 0) {
                GameRenderer.commentary.append(" " + String.valueOf(ActorStateMachine.teamFlags[1][6]));
            } 
            GameRenderer.drawFrame(graphics, (screenWidth >> 1),
                                        ((screenHeight >> 4) << 2), 
                                        2,
                                        GameRenderer.commentary, 
                                        0,
                                        GameRenderer.commentary.length, 0, 
                                        17);
        }
    }

    /**
     * Draws the centred status message that fits the current match state.
     * param graphics the screen's graphics context
     */
    private static void paintStatusIcon(Graphics graphics) {
        // -1 means no message; any other value is an entry in string group 342.
        int iconCellIndex = -1;
        if (GameLogic.gameState == 4) {
            switch (GameLogic.nextState) {
                case 64:
                    iconCellIndex = 1;
                    break;
                case 16777216:
                    iconCellIndex = 0;
                    break;
                case 67108864:
                    iconCellIndex = 2;
                    break;
                
                case 268435456:
                    if (GameLogic.setPieceType == 4) {
                        iconCellIndex = 19;
                    } else {
                        iconCellIndex = 3;
                    }

                    break;
                default:
                    break;
            }
        } else if (GameLogic.gameState == 1) {
            if (GameLogic.substate == 8) {
                switch (GameLogic.periodIndex) {
                    case 0:
                        // Kickoff messages (substate 8) appear only during the first minute, with
                        // 4, 5 or 6 chosen by period; periods 2 and 3 share 6.
                        if (GameLogic.minutes < 1) {
                            iconCellIndex = 4;
                        }
                        
                        break;
                    case 1:
                        if (GameLogic.minutes < 1) {
                            iconCellIndex = 5;
                        }
                        
                        break;
                    case 2: 
                    case 3:
                        if (GameLogic.minutes < 1) {
                            iconCellIndex = 6;
                        }
                    
                        break; 
                    default:
                        break;
                }
            } else if (GameLogic.substate == 512) {
                iconCellIndex = 16;
            } else if (GameLogic.substate == 1024) {
                iconCellIndex = 15;
            }
        } else if (GameLogic.gameState == 65536) { 
            if (GameLogic.setPieceType == 3) {
                // For set piece 3, the message depends on whether the taker's field 43 is 2.
                if (GameLogic.foulOffender[43] == 2) {
                    iconCellIndex = 13;
                } else {
                    iconCellIndex = 12;
                }
            }
        } else if (GameLogic.gameState == 8) {
            switch (GameLogic.periodIndex) {
                case 0:
                    iconCellIndex = 8;
                    break;
                case 1:
                case 3:
                    iconCellIndex = 20;
                    break;
                case 2: 
                    iconCellIndex = 18;
                    break;
                default:
                    break;
            }
        } else if (GameLogic.gameState == 1073741824) {
            // The result message is chosen from the active team's point of view: 9 for a win, 10
            // for a draw, 11 for a loss.
            short myTotalScore = ActorStateMachine.teamFlags[GameLogic.getActiveTeam()][6];
            short enemyTotalScore = ActorStateMachine.teamFlags[GameLogic.getActiveTeam() ^ 1][6];

            if (myTotalScore > enemyTotalScore) {
                iconCellIndex = 9;
            } else if (myTotalScore == enemyTotalScore) {
                iconCellIndex = 10;
            } else {
                iconCellIndex = 11;
            }
        } else if ((GameLogic.substate == 8192) 
                && (GameLogic.periodIndex != 4)) {
             
            iconCellIndex = 17;
        } 

        if (iconCellIndex >= 0) {
            int e = 0;
            
            graphics.setClip(0, 0, 240, 320); 
            e = GameRenderer.readCellValue(GameRenderer.currentCell,
                                                  342, 
                                                  iconCellIndex);                   

            // The returned length e limits the draw to the loaded text, centred on the screen
            // middle.
            GameRenderer.drawFrame(graphics, (screenWidth >> 1), (screenHeight >> 1), 2, GameRenderer.currentCell, 0, e, 0, 1);
        }
    }
    
    /**
     * Allocates the particle pool (300 particles), all slots free.
     */
    private static void allocParticles() {
        // Four ints per particle, so 300 particles take 1200 ints.
        cloudX = new int[1200];
        cloudBytes = new byte[300];
        cloudVisible = new boolean[300];

        for (int i = 0; i < 300; i++) {
            cloudBytes[i] = -1; // inactive
        }
    }

    /**
     * Frees the particle pool.
     */
    private static void freeParticles() {
        // After this, the particle methods would throw NullPointerException until allocParticles
        // runs again.
        cloudX = null;
        cloudBytes = null;
        cloudVisible = null;
    }

    /**
     * Spawns new particles at a given location with random velocity.
     * param x world X coordinate of particle spawn
     * param y world Y coordinate of particle spawn
     * param count number of particles to create
     */
    private static void spawnParticles(int x, int y, int count) {
        for (int j = 0; j < count; j++) {
            // Each new particle takes the first free slot among indices 0 to 298; when none is
            // free, that particle is simply not created.
            for (int i = -1; ++i < 299;) {
                if (cloudBytes[i] != -1) {
                    continue;
                }
                // Positions are stored as 8.8 fixed point, so x = 100 becomes 25600. Velocities of
                // up to 1023 in magnitude move at most about 4 pixels per frame.
                cloudX[i * 4 + 0] = (x << 8);
                cloudX[i * 4 + 1] = (y << 8);
                cloudX[i * 4 + 2] = (MathUtil.random() % 1024);
                cloudX[i * 4 + 3] = (MathUtil.random() % 1024);

                if ((MathUtil.random() % 3) < 0) {
                    cloudVisible[i] = true;
                } else {
                    cloudVisible[i] = false;
                }
                // The starting age comes from MathUtil.randomBelow; updateParticles frees the slot
                // only when the age reaches exactly 20.
                cloudBytes[i] = (byte) MathUtil.abs(MathUtil.random() % 10);
                break;
            }
        }
    }
    
    /**
     * Updates all active particle positions.
     * Removes completed particles.
     */
    private static void updateParticles() {
        // On screen 7 nothing moves or ages, so particles stay frozen until that screen is left.
        if (Device.screen != 7) {
            for (int i = 0; i < 300; i++) {
                if (cloudBytes[i] != -1) {
                    // Adds the velocity to the 8.8 position.
                    cloudX[i * 4 + 0] += cloudX[i * 4 + 2];
                    cloudX[i * 4 + 1] += cloudX[i * 4 + 3];
                    cloudBytes[i]++;

                    if (cloudBytes[i] == 20) {
                        // Setting the age to -1 frees the slot for spawnParticles.
                        cloudBytes[i] = -1;
                    }
                }
            }
        }
    }
    
    
    /**
     * Renders all active particles, darkening them as they age.
     */
    private static void paintParticles(Graphics graphics) {
        if (Device.screen != 7) {
            for (int i = 0; i < 300; i++) {
                if (cloudBytes[i] != -1) {
                    int sz;
                    
                    if (cloudVisible[i]) {
                        sz = 2;
                    } else {
                        sz = 1;
                    } 

                    // The colour steps down from white once every four frames of age: ages 0 to 3
                    // are 0xFFFFFF, and age 19 gives 4 steps, 0xFFFFFF - 0x440088 = 0xBBFF77.
                    graphics.setColor(0xFFFFFF - 0x110022 * (cloudBytes[i] >> 2));
                    
                    // Shifting right by 8 turns the 8.8 value into whole pixels, which are drawn
                    // as screen coordinates with no camera offset.
                    graphics.fillRect(cloudX[i * 4 + 0] >> 8, 
                                        cloudX[i * 4 + 1] >> 8, sz, sz);
                }
            }
        }
    }

    /**
     * Loads the formation sprites in both teams' colours and lays out both teams' formations.
     */
    private static void loadFormation() {
        barLength = 163;
        if (orientation == 1 || orientation == 2) {
            barLength = barLength * 86 / 100;
        }

        formationSprites = new Sprite[2];

        // Only the first three entries are set: team i uses colorValues[2i] twice, then
        // colorValues[2i + 1].
        int[] c = new int[10];

        for (int i = 0; i < 2; i++) {
            c[0] = GameRenderer.colorValues[i << 1]; 
            c[1] = GameRenderer.colorValues[i << 1]; 
            c[2] = GameRenderer.colorValues[(i << 1) + 1]; 
            byte[] ct = (buildPaletteBytes(c));
            formationSprites[i] = Sprite.loadSheet(
                                        "/formation.spr",
                                        ct, 0, 10, 1, false);
        }

        // Eleven slots per team, and six line counters per team that layoutSlots adds to.
        cornerTable = new int[2][11][3]; 

        slotCounts = new int[2][6]; 

        // layoutSlots reads formationSprites and adds into the new slotCounts, so it must run
        // after both are created above and only once per allocation.
        layoutSlots(0);
        layoutSlots(1);
    }

    /*
     * Layout players
     */
    private static void layoutSlots(int teamIndex) {
        // Fill layer
        int startX, startY;
        int i = 0;
        int layers = 0;
        boolean fullLine = false; 
        int layer = 0;
        // Actors are read in slot order, and their line value in field 40 is compared with the
        // running line index. The index moves up by one when the value changes, so lines are
        // expected in ascending, consecutive order.
        for (int j = 0; j < 11; j++) {
            if (ActorStateMachine.actorSlots[teamIndex][j][40] != layers) {layers++;}
            cornerTable[teamIndex][i++][2] = ActorStateMachine.actorSlots[teamIndex][j][54];
            slotCounts[teamIndex][layers]++;
            // A line with five players narrows the horizontal step below.
            if (slotCounts[teamIndex][layers] == 5) {fullLine = true;} 
        }

        layers++;

        // line spacing
        if (layers == 5) { 
            // Five-line lineups are spaced by exactly the cell height and others by 105% of it;
            // rotated layouts then take 90% of that.
            propIdx = formationSprites[0].getCellHeight(0); 
        } else {
            propIdx = (formationSprites[0].getCellHeight(0) * 105) / 100;
        }
        
        if (orientation == 1 || orientation == 2) {
            propIdx = (propIdx * 90) / 100; 
        } 

        if (fullLine) {
            // Slot step is the cell width when any line has five players, otherwise 120% of it.
            frameTimer = formationSprites[0].getCellWidth(0); 
        } else {
            frameTimer = (formationSprites[0].getCellWidth(0) * 120) / 100; 
        }

        i = 0;
        if ((orientation == 1 || orientation == 2)) { 
            startY = 29;
        } else {
            // Portrait centres the block vertically: with height 320, barLength 163 and propIdx
            // 20, startY = 160 - 81 - 10 = 69.
            startY = (screenHeight >> 1) - (barLength >> 1) - (propIdx >> 1);
        }
        
        for (layer = 0; layer < layers; layer++) {
            if (((layers == 5) && (layer == 3)
                    && (slotCounts[teamIndex][layer] 
                            > slotCounts[teamIndex][4])) 
                    || (layer == 4)
                    && (slotCounts[teamIndex][layer] 
                            > slotCounts[teamIndex][3])
                    || ((layers == 5) && (layer == 2)
                            && (slotCounts[teamIndex][3] == 3))) {
               
                // Centres a wide line: with width 240, four players and frameTimer 20, startX =
                // 120 - 2 * 40 - 0 + 10 = 50.
                startX = (screenWidth >> 1) - 
                (slotCounts[teamIndex][layer] >> 1) * (frameTimer << 1)
                    - (((slotCounts[teamIndex][layer] & 1) * frameTimer) >> 1) 
                        + ((((1) - 
                            (slotCounts[teamIndex][layer] & 1)) * frameTimer) >> 1);

            } else {

                // Centres a narrow line: with width 240, three players and frameTimer 20, startX =
                // 120 - 1 * 25 - 10 + 0 = 85.
                startX = (screenWidth >> 1) - 
                        (slotCounts[teamIndex][layer] >> 1) 
                            * (frameTimer + ((frameTimer >> ((2))))) 
                                - (((slotCounts[teamIndex][layer] & 1) * frameTimer) >> 1) 
                                    + ((((1) - 
                                        (slotCounts[teamIndex][layer] & 1)) * frameTimer) >> 3);
            }
            
            for (int slot = 0; slot < slotCounts[teamIndex][layer]; slot++) {
                if ((layers == 5) && (slotCounts[teamIndex][layer] == 3)
                        && ((layer == 3 && slot == 1) || (layer == 4))) {
                    if (layer == 4) {
                        startY += (propIdx >> (2)); 
                    } else {
                        startY -= (propIdx >> (1)); 
                    }
                }

                // Column 2 was filled with the player id in the first pass, so only the x and y
                // columns are set here.
                cornerTable[teamIndex][i][0] = startX;
                cornerTable[teamIndex][i][1] = startY;
                i++;

                if ((layers == 5) && (layer == 3)
                        && (slotCounts[teamIndex][layer] == 3) 
                        && (slot == 1)) {
                    startY += (propIdx >> (1)); 
                }
               
                if (((layers == 5) && (layer == 3)
                        && (slotCounts[teamIndex][layer] 
                        > slotCounts[teamIndex][4])) 
                        || (layer == 4)
                        && (slotCounts[teamIndex][layer] 
                                > slotCounts[teamIndex][3])
                        || ((layers == 5)
                                && (layer == 2)
                                && (slotCounts[teamIndex][3] == 3))) {
                    startX += frameTimer << 1;
                } else {
                    startX += frameTimer + (frameTimer >> ((2)));
                }
            }
            if (layer != 3) {
                if ((orientation == 1 || orientation == 2)) { 
                    startY += propIdx + 5;
                } else {
                    startY += propIdx + (propIdx >> ((3))); 
                }
            } else {
                startY += propIdx >> (1); 
            }
        }
    }
    
    /**
     * paintFormationPanel must not run after this until loadFormation runs again.
     */
    private static void freeFormation() {
        formationSprites = null;
        cornerTable = null;
        slotCounts = null;
    }
    
   
    /**
     * Draws the team lineup panel, highlighting the players of the current line.
     */
    private static void paintFormationPanel(Graphics graphics) {
        // Shown only in state 1, substate 2, first period, for halfNumber 0 or 1, which is used as
        // the team index; eventStage 7 and -1 hide it.
        if (((GameLogic.gameState == 1) && (GameLogic.substate == 2)
                && (GameLogic.halfNumber < 2) && (GameLogic.eventStage != 7)
                && GameLogic.eventStage != -1) && (GameLogic.periodIndex == 0)) {
            int insetY;
            int insetX;
            
            // In portrait, insetX is the horizontal inset and insetY the vertical one; the rotated
            // branches swap their roles.
            if ((orientation == 1 || orientation == 2)) {
                insetX = 62;
                insetY = 25;
            } else {
                insetX = 22;
                insetY = 53;
            }

            if ((orientation == 1 || orientation == 2)) {
                if (orientation == 1) {
                    graphics.setClip((240 - insetY) - barLength, insetX,
                                    barLength, 196); 
                } else {
                    graphics.setClip(insetY, 320 - insetX - 196,
                        barLength, 196); 
                }
            } else {
                graphics.setClip(insetX, insetY, 196, barLength); 
            }

            // tile the panel background
            for (int x = 0; x <= 196 + dashImage.getWidth(); x += dashImage.getWidth()) {
                for (int y = 0; y <= barLength; y += dashImage.getHeight()) {
                    if ((orientation == 1 || orientation == 2)) {
                        if (orientation == 1) {
                            graphics.drawImage(dashImage, (240 - (insetY + y)) - 24, insetX + x, 20);
                        } else {
                            graphics.drawImage(dashImage, insetY + y, 320 - (insetX + x), 20);
                        }
                    } else {
                        graphics.drawImage(dashImage, insetX + x, insetY + y, 20);
                    }
                } 
            }

            graphics.setClip(0, 0, 240, 320); 

            // Moves up to the 24-pixel header band that sits above the tiled area.
            insetY -= 24;

            graphics.setColor(0x3F00);
            if ((orientation == 1 || orientation == 2)) {
                if (orientation == 1) {
                    graphics.fillRect((240 - insetY) - 24, insetX, 24, 195);
                } else {
                    graphics.fillRect(insetY, 320 - insetX - 196, 24, 195);
                }
            } else {
                graphics.fillRect(insetX, insetY, 195, 24);
            }
           
            // The outline covers both the header and the panel, barLength + 24 pixels tall.
            graphics.setColor(0x130E18);
            if ((orientation == 1 || orientation == 2)) {
                if (orientation == 1) {
                    graphics.drawRect((240 - insetY) - (barLength + 24), 
                                        insetX, barLength + 24 - 1, 195);
                } else {
                    graphics.drawRect(insetY, 320 - insetX - 196, 
                                        barLength + 24 - 1, 195);
                }
            } else {
                graphics.drawRect(insetX, insetY, 195, barLength + 24 - 1);
            }

            GameRenderer.drawFrame(graphics, ((screenWidth) >> 1), insetY + 3, 1, 
                                        GameRenderer.rightTexts[GameLogic.halfNumber],
                                        0, 
                                        GameRenderer.rightTexts[GameLogic.halfNumber].length,
                                        5, 3); 

            int x = 0;
            int X = 0;
            for (int i = 0; i < 11; i++) {
                // Slot positions come from layoutSlots; only the y position is nudged, 4 up when
                // rotated or 1 down in portrait.
                x = cornerTable[GameLogic.halfNumber][i][0];
                X = cornerTable[GameLogic.halfNumber][i][1];

                if ((orientation == 1 || orientation == 2)) {
                    X -= 4;
                } else {
                    X++;
                }
                graphics.setClip(0, 0, 240, 320); 

                // A player shows highlighted cell 1 when their line (field 40) equals eventStage.
                // When eventStage is 3, all lines above 3 are highlighted too.
                if ((ActorStateMachine.actorSlots[GameLogic.halfNumber][i][40] != GameLogic.eventStage)
                        && ((GameLogic.eventStage != 3) 
                                || (ActorStateMachine.actorSlots[GameLogic.halfNumber][i][40] < GameLogic.eventStage))) { 
                    formationSprites[GameLogic.halfNumber].drawCell(
                                                            graphics,
                                                            x, X,
                                                            0, 0, 
                                                            0x14, 0);
                } else {
                    formationSprites[GameLogic.halfNumber].drawCell(
                                    graphics,
                                    x, X,
                                    1, 0, 
                                    0x14, 0);
                }
                
                // A new label buffer is built for every player on every frame; getLabel is told
                // whether this team is the active one.
                TextBuffer playerName = 
                        new TextBuffer("" + GameRenderer.getLabel(
                                ActorStateMachine.actorSlots[GameLogic.halfNumber][i][54],                        
                                GameLogic.halfNumber == GameLogic.getActiveTeam()));
                
                // The label is centred on the sprite horizontally and placed a quarter of its
                // height down, minus 2.
                GameRenderer.drawFrame(graphics,
                                            x + (formationSprites[0].getCellWidth(0) >> 1),
                                            X + (((formationSprites[0].getCellHeight(0) >> ((2))))) - 2, 
                                            1, 
                                            playerName,
                                            0,
                                            playerName.length, 
                                            5, 3); 
            }
        }
    }

    private static void loadReplayResources() {
        headerSprite = Sprite.load("/replay_icons.spr");
        iconSprite = Sprite.load("/replay_buttons.spr");
        forward = true;
        // The log is made only once, 2880 shorts for 720 four-word frames, and it survives later
        // loads unless released with deleteLog.
        if (eventLog == null) {
            eventLog = new short[2880];
        }
    }

    /**
     * Clears the replay recording buffer.
     */
    public static void resetReplayBuffer() {
        // Does nothing before the log exists; recordCursor is left unchanged, so recording resumes
        // where it stopped.
        if (eventLog != null) {
            readIndex = 0;
            for (int i = 0; i < 2880; i++) {
                eventLog[i] = 0;
            }
        }
    }

    /**
     * Frees the replay sprites and optionally the replay log buffer.
     * param deleteLog if true, also release the replay log buffer
     */
    private static void releaseReplayResources(boolean deleteLog) {
        headerSprite = null;
        iconSprite = null;
        // Keeping the log lets a later loadReplayResources reuse the recorded frames.
        if (deleteLog == true) {
            eventLog = null;
        }
    }

    private static void updateReplay(boolean useLog, int cursor) {
        // The recording flag is updated before the step, so a frame that starts recording is
        // logged in the same tick.
        updateRecordingFlag();
        stepReplayFrame(useLog, cursor);
        updateCursor(useLog);
    }

    /**
     * Renders one frame of the replay screen.
     * param playback true while the replay is being played back
     * param cursor  replay mode passed on to the drawing helpers
     */
    private static void paintReplay(Graphics graphics, boolean playback, int cursor) {

        drawSelectionLine(graphics, playback);
        drawPlayers(graphics, playback, cursor);

        // On screen 7 the scoreboard is skipped, and the selection line and players are still
        // drawn.
        if (Device.screen != 7) {
            drawScoreboard(graphics, playback, cursor);
        }
    }

    /**
     * Detects start/end of a replay recording session and toggles the recording flag.
     */
    private static void updateRecordingFlag() {
        // Recording starts in state 2, or in state 1 with substate 1048576. It stops in state 1
        // with substate 512 or 1024 while stateTimer is below 50, and otherwise keeps its value.
        if ((GameLogic.gameState == 2) 
                || ((GameLogic.gameState == 1) 
                        && (GameLogic.substate == 1048576))) {
            recording = true;
        } else {
            if (GameLogic.gameState == 1 
                    && (GameLogic.substate == 512
                            || GameLogic.substate == 1024)
                    && (GameLogic.stateTimer < 50)) {
                recording = false;
            } 
        }
    }
     
    /**
     * In playback, restores the camera and clock of the next logged frame;
     * otherwise appends the current frame to the log while recording.
     */
    private static void stepReplayFrame(boolean useLog, int cursor) {
        if (useLog == true) {
            // Modes 0 and 2 read the record at recordCursor, which, once the ring has wrapped, is
            // the oldest frame kept.
            if ((cursor == 0) || (cursor == 2)) {
                readIndex = recordCursor;
                activeRecords = eventLog;
            } else {
                readIndex = -1;
                activeRecords = null;
            } 

            if (activeRecords != null) {
                // The time word splits back into seconds (low byte) and minutes (high byte); a
                // logged 45:30 is 0x2D1E, which reads back as 30 and 45.
                counter = activeRecords[readIndex + 0];
                cameraX = activeRecords[readIndex + 1]; 
                cameraY = activeRecords[readIndex + 2];
                replaySeconds = (activeRecords[readIndex + 3] & 0xFF);                
                replayMinutes = (activeRecords[readIndex + 3] >> 8);
            } else {
                // Without the log, the camera is centred on a fixed world point and both time
                // fields are set to -1.
                setTargetFromWorld(8471, 16007, 0);
                cameraX = cameraTarget[0] - (screenWidth >> 1);
                cameraY = cameraTarget[1] - (screenHeight >> 1);
                replaySeconds = -1; 
                replayMinutes = -1;
            } 
            
            // Only the log-reading modes wrap the index at 2880.
            if ((cursor == 0) || (cursor == 2)) {
                readIndex = (readIndex + 4) % 2880;
            } else {
                readIndex += 4;
            }
        } else if (recording && (Device.screen != 7)) {
            eventLog[recordCursor + 0] = (short) 0x8000; 
            eventLog[recordCursor + 1] = (short        ) cameraX;
            eventLog[recordCursor + 2] = (short        ) cameraY;
            // Packs minutes into the high byte and seconds into the low byte, the layout that
            // playback splits apart.
            eventLog[recordCursor + 3] = (short        ) 
                    ((GameLogic.minutes << 8) | 
                            (GameLogic.seconds & 0xFF));
            // Wraps after 720 frames, overwriting the oldest record.
            recordCursor = (recordCursor + 4) % 2880;
        }       
    }
    private static int displayWidth;
    private static int areaHeight;
    /**
     * Four ints that loadPlayerSprites puts into palette input slots 0–6; it sets them on each
     * call.
     */
    private static int[] ghostX;
    /**
     * Seven ints, one per palette block of the fourth sprite page, set into slot 9 of the palette
     * input.
     */
    private static int[] ghostY;
    /**
     * Rows 0 and 1 fill palette slots 0–4 for the first page, and their fourth entries fill slot 5
     * when colorScheme is above zero.
     */
    public static int[][] ghostPath = new int[3][5];
    public static int offsideLine;

/**
 * Per-animation parameters read by the frame code: index 5 is ticks per frame, index 6 is frame
 * count, and index 2 equal to 1 means the animation loops.
 */
public static byte[][] animLengths;
    private static int[] scratchPoints;
    private static int recordType;
    /**
     * Both stay -1 until drawPlayers reads a type-2 record; drawScoreboard draws its second text
     * line only when both are 0 or more.
     */
    private static int shownTeam = -1;

    // Moves the replay cursor from frame to frame according to the pressed keys.
    private static void updateCursor(boolean forward) {
        // The parameter hides the field of the same name, so the field is reached as
        // Platform.forward; a false argument does nothing.
        if (forward) {
            int x = 0;
            leftFlag = false;
            rightFlag = false;
            // Stepping works only in these two game states; elsewhere the arrow highlights are
            // cleared and the cursor stays.
            if (GameLogic.gameState != 131072 && GameLogic.gameState != 524288) {
                return;
            }
            // Saved so a step that lands on endIndex can put the cursor back.
            int oldEndIdx = recordCursor;
            // Key bit 64 moves the cursor to endIndex and switches to running; keys are cleared so
            // one press acts once.
            if ((SoundManager.heldKeys & 64) != 0) {
                recordCursor = endIndex;
                SoundManager.heldKeys = 0;
                Platform.forward = false;
                trailState = 1;
                return;
            } else if (!pendingLeft && !pendingUp) {
                // Right step: for each of glowLevel frames, scan forward 4 shorts at a time to the
                // next marker. With glowLevel 2, cursor 100 and markers at 108 and 120, the cursor
                // ends at 120 and trailState is 2. The scans end only if the ring holds a marker.
                if (musicOn || demoMode) {
                    musicOn = false;
                    Platform.forward = true;
                    rightFlag = true;
                    for (int i = 0; i < glowLevel; i++) {
                        do {
                            recordCursor = (recordCursor + 4) % 2880;
                        } while (eventLog[recordCursor] != Short.MIN_VALUE);
                        // Landing on endIndex undoes the whole step and zeroes glowLevel, which
                        // ends the loop and leaves trailState 0.
                        if (recordCursor == endIndex) {
                            recordCursor = oldEndIdx;
                            glowLevel = 0;
                        }
                    }
                    trailState = glowLevel;
                } else if ((SoundManager.heldKeys & 16) != 0) {
                    Platform.forward = !Platform.forward;
                    trailState = Platform.forward ? 0 : 1;
                    SoundManager.heldKeys = 0;
                    SoundManager.repeatCount = 0;
                } else if (SoundManager.heldKeys == 0) {
                    glowLevel = 1;
                    pulseLevel = 0;
                    if (Platform.forward) {
                        trailState = 0;
                    } else {
                        trailState = 1;
                    }
                }
            } else {
                // Left step mirrors the right one; adding 2880 before the modulo keeps the index
                // non-negative, so 0 goes to 2876.
                pendingLeft = false;
                Platform.forward = true;
                leftFlag = true;
                for (int i = 0; i < glowLevel; i++) {
                    while (true) {
                        recordCursor = ((recordCursor + 2880) - 4) % 2880;
                        if (eventLog[recordCursor] == Short.MIN_VALUE) {
                            break;
                        }
                    }
                    if (recordCursor == endIndex) {
                        recordCursor = oldEndIdx;
                        glowLevel = 0;
                    }
                }
                trailState = -glowLevel;
            }
            // holding a key speeds up the stepping, up to three frames at a time
            if ((SoundManager.heldKeys & 2) != 0 || (SoundManager.heldKeys & 1) != 0) {
                pulseLevel++;
                // Each tick with bit 1 or 2 held adds 1 to pulseLevel; on the fifth tick glowLevel
                // goes from 1 to 2, and five more ticks give 3.
                if (pulseLevel > 4 && glowLevel < 3) {
                    glowLevel++;
                    pulseLevel = 0;
                }
            }
            // At the newest frame, running mode wraps to the oldest frame; either way play then
            // holds with keys cleared.
            if (recordCursor == endIndex) {
                if (!Platform.forward) {
                    recordCursor = startIndex;
                }
                Platform.forward = true;
                trailState = 0;
                SoundManager.heldKeys = 0;
            }
        }
    }

    /**
     * True enters replay and places the cursor; false leaves it, resets the buffer and sets trailState
     * to 1.
     */
    public static void startPlayback(boolean flag) {
        replayMode = flag;
        if (replayMode) {
            // Clearing these hides the second text line until a new type-2 record is read.
            shownTeam = -1;
            shownEntry = -1;
            activeRecords = eventLog;
            // Starts one record before the cursor, wrapping below zero: cursor 0 gives 2876.
            readIndex = recordCursor - 4;
            readIndex = readIndex < 0 ? readIndex + 2880 : readIndex;
            // Backs up to the nearest marker before the cursor; that becomes endIndex, so the
            // frame at or after the cursor is not reached by stepping.
            while (activeRecords[readIndex + 0] != Short.MIN_VALUE) {
                readIndex -= 4;
                readIndex = readIndex < 0 ? readIndex + 2880 : readIndex;
            }
            endIndex = readIndex;
            readIndex -= 4;
            readIndex = readIndex < 0 ? readIndex + 2880 : readIndex;
            // walk back around the ring to find the oldest frame start
            while (readIndex != endIndex) {
                // Walking backward, the last marker seen is the first one after endIndex in
                // forward order, the oldest frame; if endIndex is the only marker, startIndex
                // keeps its earlier value.
                if (activeRecords[readIndex + 0] == Short.MIN_VALUE) {
                    startIndex = readIndex;
                }
                readIndex -= 4;
                readIndex = readIndex < 0 ? readIndex + 2880 : readIndex;
            }
            // Playback opens on the oldest frame at single-frame speed with no keys pending.
            recordCursor = startIndex;
            SoundManager.heldKeys = 0;
            glowLevel = 1;
            pulseLevel = 0;
            GameRenderer.setPointer(339, 28);
            return;
        }
        resetReplayBuffer();
        trailState = 1;
        GameRenderer.setPointer(28, 28);
    }

    private static void drawSelectionLine(Graphics graphics, boolean flag) {
        // Drawn only in game state 524288.
        if (flag && GameLogic.gameState == 524288) {
            graphics.setColor(16711680);
            // Each world point is projected into cameraTarget, which the next call overwrites, so
            // each result is copied first.
            setTargetFromWorld(0, offsideLine, 0);
            polyCoords[0] = cameraTarget[0];
            polyCoords[1] = cameraTarget[1];
            setTargetFromWorld(16942, offsideLine, 0);
            polyCoords[2] = cameraTarget[0];
            polyCoords[3] = cameraTarget[1];
            drawLines(graphics, polyCoords, 0, 4);
        }
    }

    private static void drawPlayers(Graphics graphics, boolean flag, int index) {
        // Nothing is drawn in game mode 5 or before a log exists.
        if (flag && GameLogic.gameMode != 5 && eventLog != null) {
            // Consumes records until the next frame marker, leaving readIndex on that marker; if
            // readIndex already sits on one, nothing is drawn and it does not move.
            while (eventLog[readIndex + 0] != Short.MIN_VALUE) {
                // Record type sits in bits 9–15 of the first short.
                recordType = eventLog[readIndex + 0] >> 9 & 127;
                if (recordType == 1) {
                    short x = eventLog[readIndex + 1];
                    short y = eventLog[readIndex + 2];
                    bufferSize = eventLog[readIndex + 3];
                    // Type 1 draws only the shadow cell given in the fourth short, centred on the
                    // point and shifted 4 left and 2 up.
                    ghostSprite.drawCell(graphics, (x - (ghostSprite.getCellWidth(bufferSize) >> 1)) - 4, (y - (ghostSprite.getCellHeight(bufferSize) >> 1)) - 2, bufferSize, 0, 20, 0);
                } else if (recordType != 0 && recordType != 11) {
                    if (recordType == 2) {
                        short x = eventLog[readIndex + 1];
                        short y = eventLog[readIndex + 2];
                        // The fourth short packs the text entry in its upper bits and a team bit
                        // in bit 0, read later by drawScoreboard.
                        shownEntry = eventLog[readIndex + 3] >> 1;
                        shownTeam = eventLog[readIndex + 3] & 1;
                        ghostSprite.drawCell(graphics, (x - (ghostSprite.getCellWidth(64) >> 1)) - 2, (y - ghostSprite.getCellHeight(64)) + 1, 64, 0, 20, 0);
                        // A type-2 record owns the record after it, so the cursor moves on here
                        // and again at the loop end; indexes 0 and 2 wrap at 2880.
                        if (index == 0 || index == 2) {
                            readIndex = (readIndex + 4) % 2880;
                        } else {
                            readIndex += 4;
                        }
                        x = eventLog[readIndex + 1];
                        y = eventLog[readIndex + 2];
                        bufferSize = eventLog[readIndex + 3];
                        // The 7-by-7 region comes from v = fourth short times 7: above 80 it is
                        // column 7, row v minus 80, else column 0, row v. Value 13 gives 91, so
                        // column 7, row 11; value 5 gives column 0, row 35.
                        int x2 = bufferSize * 7 > 80 ? 7 : 0;
                        int y2 = bufferSize * 7 > 80 ? (bufferSize * 7) - 80 : bufferSize * 7;
                        drawImageRegion(graphics, ballImage, x, y, 7, 7, x2, y2, 0);
                    } else if (recordType >= 7 && recordType <= 10) {
                        drawNet(graphics, recordType - 7, true);
                    } else if (recordType >= 13 && recordType <= 16) {
                        drawCornerFlag(graphics, recordType - 13);
                    }
                } else {
                    try {
                        // Types 0 and 11: the low 9 bits pick the bank; in the fourth short bit 0
                        // hides the shadow, bit 1 is the z flag, and the rest is the frame.
                        int bank = eventLog[readIndex + 0] & 511;
                        short x = eventLog[readIndex + 1];
                        short y = eventLog[readIndex + 2];
                        bufferSize = eventLog[readIndex + 3] >> 2;
                        int noShadow = (eventLog[readIndex + 3] & 1) == 1 ? 1 : 0;
                        boolean z = ((eventLog[readIndex + 3] >> 1) & 1) == 1;
                        counter = 0;
                        // Frames inside the range of animation 16, part 7 pick a matching shadow
                        // cell; others use cell 0. With a range start of 200 and a length entry of
                        // 5, frames 200–239 qualify and frame 213 uses cell 13.
                        if (bufferSize >= animFrames[16][7][0] && bufferSize < animFrames[16][7][0] + (8 * animLengths[16][6])) {
                            counter = bufferSize - animFrames[16][7][0];
                        }
                        if (noShadow == 0) {
                            ghostSprite.drawCell(graphics, (x - (ghostSprite.getCellWidth(counter) >> 1)) - 4, (y - (ghostSprite.getCellHeight(counter) >> 1)) - 2, counter, 0, 20, 0);
                        }
                        // The car's top-left corner is 24 left of and 48 above the record point.
                        drawPlayer(graphics, x - 24, y - 48, bufferSize, bank, z);
                    } catch (Exception e) {
                        if (DebugLog.enabled) {
                            DebugLog.log("player or goalie" + e);
                        }
                    }
                }
                if (index == 0 || index == 2) {
                    readIndex = (readIndex + 4) % 2880;
                } else {
                    readIndex += 4;
                }
            }
        }
    }

    private static void drawScoreboard(Graphics graphics, boolean flag, int index) {
        if (flag && GameLogic.gameMode != 5) {
            // The rotated layouts below also mirror against 240 and 320, the same bounds as this
            // clip.
            graphics.setClip(0, 0, 240, 320);
            int bgX;
            // bgX is the header's y position: 19 in layout 2, 3 otherwise.
            if (orientation == 2) {
                bgX = 19;
            } else {
                bgX = 3;
            }
            // The header shows for 5 out of every 10 counts of blinkCounter, which is not advanced
            // here.
            if (blinkCounter % 10 < 5) {
                headerSprite.drawCell(graphics, 3, bgX, 1, 0, 0, 0);
            }
            graphics.setColor(14150087);
            // Band above the controls: top, bottom and right edge, left edge fixed at 6. With a
            // 240 by 320 screen it runs from y 262 to 302 and x 6 to 234.
            int flagOffsetX = screenHeight - 17 - 2 - 39;
            int flagOffsetY = screenHeight - 17 - 1;
            int flagOffsetZ = screenWidth - 6;
            // The upright layout tiles dashImage across the band and outlines it; layouts 1 and 2
            // turn it into a vertical strip measured from the right or left. The clip trims the
            // last partial tile.
            if (orientation != 1 && orientation != 2) {
                graphics.setClip(6, flagOffsetX, flagOffsetZ - 6, flagOffsetY - flagOffsetX);
                for (int x = 6; x < flagOffsetZ; x += dashImage.getWidth()) {
                    for (int y = flagOffsetX; y < flagOffsetY; y += dashImage.getHeight()) {
                        graphics.drawImage(dashImage, x, y, 20);
                    }
                }
                graphics.drawRect(6, flagOffsetX, (flagOffsetZ - 6) - 1, (flagOffsetY - flagOffsetX) - 1);
            } else if (orientation == 1) {
                graphics.setClip(240 - flagOffsetY, 6, flagOffsetY - flagOffsetX, flagOffsetZ - 6);
                for (int x = 240 - flagOffsetY; x < (240 - flagOffsetX) + flagOffsetY; x += dashImage.getWidth()) {
                    for (int y = 6; y < flagOffsetZ; y += dashImage.getHeight()) {
                        graphics.drawImage(dashImage, x, y, 20);
                    }
                }
                graphics.drawRect(240 - flagOffsetY, 6, (flagOffsetY - flagOffsetX) - 1, (flagOffsetZ - 6) - 1);
            } else {
                graphics.setClip(flagOffsetX, 6, flagOffsetY - flagOffsetX, flagOffsetZ - 6);
                for (int x = flagOffsetX; x < flagOffsetY; x += dashImage.getWidth()) {
                    for (int y = 6; y < flagOffsetZ; y += dashImage.getHeight()) {
                        graphics.drawImage(dashImage, x, y, 20);
                    }
                }
                graphics.drawRect(flagOffsetX, 6, (flagOffsetY - flagOffsetX) - 1, (flagOffsetZ - 6) - 1);
            }
            TextBuffer counterText1;
            // The three labels depend on layout: 4, 5, 6 upright, 2, 5, 8 in layout 1 and 8, 5, 2
            // in layout 2; each is centred over its icon by adding half the icon cell width.
            if (orientation == 1 || orientation == 2) {
                if (orientation == 1) {
                    counterText1 = new TextBuffer("2");
                } else {
                    counterText1 = new TextBuffer("8");
                }
            } else {
                counterText1 = new TextBuffer("4");
            }
            GameRenderer.drawFrame(graphics, ((screenWidth - 5) - 1) - 9 - 48 + (iconSprite.getCellWidth(0) >> 1), (screenHeight - 17) - 1 - 39 - 3, 1, counterText1, 0, 1, 5, 17);
            TextBuffer counterText2 = new TextBuffer("5");
            GameRenderer.drawFrame(graphics, ((screenWidth - 5) - 1) - 6 - 32 + (iconSprite.getCellWidth(0) >> 1), (screenHeight - 17) - 1 - 39 - 3, 1, counterText2, 0, 1, 5, 17);
            TextBuffer counterText3;
            if (orientation == 1 || orientation == 2) {
                if (orientation == 1) {
                    counterText3 = new TextBuffer("8");
                } else {
                    counterText3 = new TextBuffer("2");
                }
            } else {
                counterText3 = new TextBuffer("6");
            }
            GameRenderer.drawFrame(graphics, ((screenWidth - 5) - 1) - 3 - 16 + (iconSprite.getCellWidth(0) >> 1), (screenHeight - 17) - 1 - 39 - 3, 1, counterText3, 0, 1, 5, 17);
            // counterText3 is reused as the buffer for entry 338, drawn at the left of the band.
            GameRenderer.readCellValue(counterText3, 338, 0);
            GameRenderer.drawFrame(graphics, 14, (screenHeight - 17) - 1 - 39 - 3, 1, counterText3, 0, counterText3.length, 5, 20);
            if (shownTeam >= 0 && shownEntry >= 0) {
                // Uses activeBank when the team bit matches the active team, else altLangIndex;
                // entries are three apart, so entry shownEntry times 3.
                TextBuffer shownName = GameRenderer.decodeUtf8(GameRenderer.textTable[shownTeam == GameLogic.getActiveTeam() ? GameRenderer.activeBank : GameRenderer.altLangIndex][(shownEntry * 3) + 0], 0, -1);
                GameRenderer.drawFrame(graphics, 14, (screenHeight - 17) - 1 - 13 - 3, 1, shownName, 0, shownName.length, 5, 20);
            }
            // Value v is replayMinutes plus the period's start minute. If v is 100 or more, three
            // digits go in slots 0–2, so 125 gives 1, 2, 5; otherwise slot 0 is blank, so 47 gives
            // a space, 4, 7. Slot 3 is left as it was.
            hudText.setCharAt(0, ' ');
            if (replayMinutes + GameLogic.periodStartMinutes[GameLogic.periodIndex] >= 100) {
                hudText.setCharAt(0, (char) (((replayMinutes + GameLogic.periodStartMinutes[GameLogic.periodIndex]) / 100) + 48));
                hudText.setCharAt(1, (char) ((((replayMinutes + GameLogic.periodStartMinutes[GameLogic.periodIndex]) - 100) / 10) + 48));
            } else {
                hudText.setCharAt(1, (char) (((replayMinutes + GameLogic.periodStartMinutes[GameLogic.periodIndex]) / 10) + 48));
            }
            hudText.setCharAt(2, (char) (((replayMinutes + GameLogic.periodStartMinutes[GameLogic.periodIndex]) % 10) + 48));
            // Always two digits, so 7 shows as 0 and 7.
            hudText.setCharAt(4, (char) ((replaySeconds / 10) + 48));
            hudText.setCharAt(5, (char) ((replaySeconds % 10) + 48));
            GameRenderer.drawFrame(graphics, screenWidth - 14, (screenHeight - 17) - 1 - 13 - 3, 1, hudText, 0, hudText.length, 5, 24);
            int leftState;
            // Icon cells: left 0, or 3 while leftFlag is set; middle 1 when holding, 4 when
            // running; right 2, or 5 while rightFlag is set.
            if (!leftFlag) {
                leftState = 0;
            } else {
                leftState = 3;
            }
            iconSprite.drawCell(graphics, (screenWidth - 5) - 1 - 9 - 48, (screenHeight - 17) - 1 - 26, leftState, 0, 0, 0);
            if (Platform.forward) {
                leftState = 1;
            } else {
                leftState = 4;
            }
            iconSprite.drawCell(graphics, (screenWidth - 5) - 1 - 6 - 32, (screenHeight - 17) - 1 - 26, leftState, 0, 0, 0);
            if (!rightFlag) {
                leftState = 2;
            } else {
                leftState = 5;
            }
            iconSprite.drawCell(graphics, (screenWidth - 5) - 1 - 3 - 16, (screenHeight - 17) - 1 - 26, leftState, 0, 0, 0);
            // Progress track 8 pixels thick, one row under the icons, starting 10 in and
            // screenWidth minus 77 long.
            flagOffsetX = (screenHeight - 17) - 1 - 26;
            flagOffsetX++;
            flagOffsetY = screenWidth - 77;
            graphics.setColor(16777215);
            if (orientation == 1 || orientation == 2) {
                if (orientation == 1) {
                    graphics.drawRect((240 - flagOffsetX) - 8, 10, 8, flagOffsetY);
                } else {
                    graphics.drawRect(flagOffsetX, 310 - flagOffsetY, 8, flagOffsetY);
                }
            } else {
                graphics.drawRect(10, flagOffsetX, flagOffsetY, 8);
            }
            // position of the replay cursor within the recorded span
            flagOffsetZ = readIndex - startIndex;
            if (flagOffsetZ < 0) {
                // Wrapped span: with startIndex 2000 and readIndex 400, the offset is 880 plus 400,
                // so 1280.
                flagOffsetZ = ((2880 - startIndex) + readIndex) - 0;
            }
            // Scales the offset to the track in fixed point times 10000 so integers keep
            // precision. Track 163, offset 1440: 1630000 / 2880 is 565, times 1440 / 10000 is 81,
            // so the mark sits at 91, halfway along.
            flagOffsetZ = 10 + (((flagOffsetY * 10000) / 2880) * flagOffsetZ) / 10000;
            if (orientation == 1 || orientation == 2) {
                if (orientation == 1) {
                    graphics.fillRect((240 - flagOffsetX) - 8, flagOffsetZ, 8, 1);
                } else {
                    graphics.fillRect(flagOffsetX, 320 - flagOffsetZ, 8, 1);
                }
            } else {
                graphics.fillRect(flagOffsetZ, flagOffsetX, 1, 8);
            }
            // While running, only for indexes 0 and 2, the cursor follows the frame drawPlayers
            // reached.
            if ((index == 0 || index == 2) && !forward) {
                recordCursor = readIndex;
            }
        }
    }

    private static void loadPlayerSprites() {
        ghostX = new int[]{16766881, 9002575, 12884600, 10859450};
        ghostY = new int[]{15061603, 7820353, 3158064, 12679976, 16766881, 9002575, 12884600};
        playerSprites = new Sprite[3][4];
        legSprites = new Sprite[2];
        // Ten-slot palette input for buildPaletteBytes: slots 7 and 8 fixed, 0–4 from a ghostPath
        // row or ghostX, 5, 6 and 9 changed per page. Each result block is copied at a stride of
        // 93 bytes; 651 holds seven blocks.
        int[] colorIndex2 = new int[10];
        colorIndex2[7] = 0;
        colorIndex2[8] = 3755075;
        colorIndex2[0] = ghostPath[1][0];
        colorIndex2[1] = ghostPath[1][1];
        colorIndex2[2] = ghostPath[1][2];
        colorIndex2[3] = ghostPath[1][3];
        colorIndex2[4] = ghostPath[1][4];
        String spriteBase = "/fifa09_xlarge_";
        byte[] yellow_r1_sVisorData = new byte[651];
        colorIndex2[0] = ghostPath[0][0];
        colorIndex2[1] = ghostPath[0][1];
        colorIndex2[2] = ghostPath[0][2];
        colorIndex2[3] = ghostPath[0][3];
        colorIndex2[4] = ghostPath[0][4];
        byte[] yellow_r2_sVisorBytes = buildPaletteBytes(colorIndex2);
        colorIndex2[0] = ghostPath[1][0];
        colorIndex2[1] = ghostPath[1][1];
        colorIndex2[2] = ghostPath[1][2];
        colorIndex2[3] = ghostPath[1][3];
        colorIndex2[4] = ghostPath[1][4];
        byte[] yellow_r3_sVisorBytes = buildPaletteBytes(colorIndex2);
        colorIndex2[0] = ghostX[3];
        colorIndex2[1] = ghostX[3];
        colorIndex2[2] = ghostX[3];
        colorIndex2[3] = ghostX[3];
        colorIndex2[4] = ghostX[3];
        byte[] yellow_r4_sVisorBytes = buildPaletteBytes(colorIndex2);
        // Page 0 blocks: ghostPath row 0, row 1, then all five slots set to ghostX[3].
        System.arraycopy(yellow_r2_sVisorBytes, 0, yellow_r1_sVisorData, 0, 93);
        System.arraycopy(yellow_r3_sVisorBytes, 0, yellow_r1_sVisorData, 93, 93);
        System.arraycopy(yellow_r4_sVisorBytes, 0, yellow_r1_sVisorData, 186, 93);
        playerSprites[2][0] = Sprite.loadSheet(spriteBase + "goalkeeper_pg00.spr", yellow_r4_sVisorBytes, 0, 31, 1, false);
        playerSprites[1][0] = Sprite.loadSheet(spriteBase + "outfield_pg00.spr", yellow_r1_sVisorData, 0, 31, 2, false);
        playerSprites[0][0] = Sprite.loadSheet(spriteBase + "default_group_pg00.spr", yellow_r1_sVisorData, 0, 31, 3, false);
        legSprites[0] = Sprite.loadSheet("/legs.spr", yellow_r1_sVisorData, 0, 31, 3, false);
        byte[] yellow_r2_legsBytes;
        byte[] yellow_r3_legsBytes;
        // Page 1 varies slot 5: from the ghostPath rows when colorScheme is above zero, else from
        // ghostX, which also rewrites the third block. The fourth block always uses ghostX[3].
        if (colorScheme > 0) {
            colorIndex2[5] = ghostPath[0][3];
            yellow_r2_legsBytes = buildPaletteBytes(colorIndex2);
            colorIndex2[5] = ghostPath[1][3];
            yellow_r3_legsBytes = buildPaletteBytes(colorIndex2);
        } else {
            colorIndex2[5] = ghostX[0];
            yellow_r2_legsBytes = buildPaletteBytes(colorIndex2);
            colorIndex2[5] = ghostX[1];
            yellow_r3_legsBytes = buildPaletteBytes(colorIndex2);
            colorIndex2[5] = ghostX[2];
            byte[] yellow_r4_sLegsBytes = buildPaletteBytes(colorIndex2);
            System.arraycopy(yellow_r4_sLegsBytes, 0, yellow_r1_sVisorData, 186, 93);
        }
        colorIndex2[5] = ghostX[3];
        byte[] blue_r4_sLegsBytes = buildPaletteBytes(colorIndex2);
        System.arraycopy(blue_r4_sLegsBytes, 0, yellow_r1_sVisorData, 279, 93);
        // The shared buffer is rewritten before each page, so each loadSheet call follows right
        // after its blocks are set.
        System.arraycopy(yellow_r2_legsBytes, 0, yellow_r1_sVisorData, 0, 93);
        System.arraycopy(yellow_r3_legsBytes, 0, yellow_r1_sVisorData, 93, 93);
        playerSprites[2][1] = Sprite.loadSheet(spriteBase + "goalkeeper_pg01.spr", blue_r4_sLegsBytes, 0, 31, 1, false);
        playerSprites[1][1] = Sprite.loadSheet(spriteBase + "outfield_pg01.spr", yellow_r1_sVisorData, 0, 31, 3, false);
        playerSprites[0][1] = Sprite.loadSheet(spriteBase + "default_group_pg01.spr", yellow_r1_sVisorData, 0, 31, 4, false);
        // Page 2 varies slot 6 over ghostX[0..2]; slot 5 keeps ghostX[3] from the step above.
        colorIndex2[6] = ghostX[0];
        byte[] yellow_r2_sSkinBytes = buildPaletteBytes(colorIndex2);
        colorIndex2[6] = ghostX[1];
        byte[] yellow_r3_sSkinBytes = buildPaletteBytes(colorIndex2);
        colorIndex2[6] = ghostX[2];
        byte[] yellow_r4_sSkinBytes = buildPaletteBytes(colorIndex2);
        System.arraycopy(yellow_r2_sSkinBytes, 0, yellow_r1_sVisorData, 0, 93);
        System.arraycopy(yellow_r3_sSkinBytes, 0, yellow_r1_sVisorData, 93, 93);
        System.arraycopy(yellow_r4_sSkinBytes, 0, yellow_r1_sVisorData, 186, 93);
        playerSprites[2][2] = Sprite.loadSheet(spriteBase + "goalkeeper_pg02.spr", yellow_r1_sVisorData, 0, 31, 3, false);
        playerSprites[1][2] = Sprite.loadSheet(spriteBase + "outfield_pg02.spr", yellow_r1_sVisorData, 0, 31, 3, false);
        playerSprites[0][2] = Sprite.loadSheet(spriteBase + "default_group_pg02.spr", yellow_r1_sVisorData, 0, 31, 3, false);
        legSprites[1] = Sprite.loadSheet("/legskin.spr", yellow_r1_sVisorData, 0, 31, 3, false);
        // Page 3 varies slot 9 over all seven ghostY values, filling all seven blocks.
        colorIndex2[9] = ghostY[0];
        byte[] green_r1_sWomenBytes = buildPaletteBytes(colorIndex2);
        colorIndex2[9] = ghostY[1];
        byte[] green_r2_sWomenBytes = buildPaletteBytes(colorIndex2);
        colorIndex2[9] = ghostY[2];
        byte[] green_r3_sWomenBytes = buildPaletteBytes(colorIndex2);
        colorIndex2[9] = ghostY[3];
        byte[] green_r4_sWomenBytes = buildPaletteBytes(colorIndex2);
        colorIndex2[9] = ghostY[4];
        byte[] preview1_sWomenBytes = buildPaletteBytes(colorIndex2);
        colorIndex2[9] = ghostY[5];
        byte[] preview2_sWomenBytes = buildPaletteBytes(colorIndex2);
        colorIndex2[9] = ghostY[6];
        byte[] preview3_sWomenBytes = buildPaletteBytes(colorIndex2);
        System.arraycopy(green_r1_sWomenBytes, 0, yellow_r1_sVisorData, 0, 93);
        System.arraycopy(green_r2_sWomenBytes, 0, yellow_r1_sVisorData, 93, 93);
        System.arraycopy(green_r3_sWomenBytes, 0, yellow_r1_sVisorData, 186, 93);
        System.arraycopy(green_r4_sWomenBytes, 0, yellow_r1_sVisorData, 279, 93);
        System.arraycopy(preview1_sWomenBytes, 0, yellow_r1_sVisorData, 372, 93);
        System.arraycopy(preview2_sWomenBytes, 0, yellow_r1_sVisorData, 465, 93);
        System.arraycopy(preview3_sWomenBytes, 0, yellow_r1_sVisorData, 558, 93);
        playerSprites[2][3] = Sprite.loadSheet(spriteBase + "goalkeeper_pg03.spr", yellow_r1_sVisorData, 0, 31, 7, false);
        playerSprites[1][3] = Sprite.loadSheet(spriteBase + "outfield_pg03.spr", yellow_r1_sVisorData, 0, 31, 7, false);
        playerSprites[0][3] = Sprite.loadSheet(spriteBase + "default_group_pg03.spr", yellow_r1_sVisorData, 0, 31, 7, false);
        // Indexed like the first index of playerSprites: 0 default group, 1 outfield, 2
        // goalkeeper.
        levelRows = new short[3][];
        levelRows[2] = ResourceLoader.loadShortTable(spriteBase + "goalkeeper_lookup");
        levelRows[1] = ResourceLoader.loadShortTable(spriteBase + "outfield_lookup");
        levelRows[0] = ResourceLoader.loadShortTable(spriteBase + "default_group_lookup");
        // Margins come from the first cell of goalkeeper page 0.
        marginX = playerSprites[2][0].getCellWidth(0);
        marginY = playerSprites[2][0].getCellHeight(0);
        ghostSprite = Sprite.load("/shadows.spr");
    }

    private static void unloadPlayerSprites() {
        // Drops the sheets; loadPlayerSprites must run again before players or shadows are drawn.
        playerSprites = (Sprite[][]) null;
        legSprites = null;
        ghostSprite = null;
    }

    private static void loadBallSprites() {
        // Same group order as playerSprites: 0 common, 1 outfield, 2 goalkeeper.
        ballSprites = new Sprite[3];
        ballSprites[2] = Sprite.load("/ball_goalkeeper.spr");
        ballSprites[0] = Sprite.load("/ball_common.spr");
        ballSprites[1] = Sprite.load("/ball_outfield.spr");
    }

    private static void unloadBallSprites() {
        ballSprites = null;
    }

    private static void loadAnimations() {
        String strName = "/fifa09_xlarge.anim";
        int numAnims = 0;
        int subCount = 0;
        int cursor = 0;
        // The whole file is read into memory and parsed with one running cursor.
        byte[] data = ResourceLoader.readResource(strName, ResourceLoader.getResourceSize(strName));
        cursor++;
        int versionMajor = 0;
        cursor++;
        int versionMinor = 0;
        cursor++;
        cursor++;
        // Bytes 0–2 are skipped and byte 3 is the format. From format 2 on, byte 4 holds flags:
        // bit 0 one-byte frames, bit 1 clear means no extra data, bit 2 one frame count per
        // animation. Older formats use two-byte frames, extra data and per-part counts.
        int formatVersion = data[3] & 255;
        boolean singleByteFrames = false;
        boolean hasExtraData = true;
        boolean sharedFrameCount = false;
        if (formatVersion >= 2) {
            cursor++;
            int formatFlags = data[4] & 255;
            if ((formatFlags & 1) != 0) {
                singleByteFrames = true;
            }
            if ((formatFlags & 2) == 0) {
                hasExtraData = false;
            }
            if ((formatFlags & 4) != 0) {
                sharedFrameCount = true;
            }
        }
        int countLo = data[cursor++] & 255;
        // Little-endian 16-bit count: bytes 0x2A then 0x01 give 298.
        int animCount = (data[cursor++] & 255) << 8 | countLo;
        Platform.animLengths = new byte[animCount][7];
        Platform.animFrames = new short[animCount][8][];
        // Two bytes after the count, two per animation and two more are skipped.
        cursor++;
        cursor++;
        // two bytes per animation are skipped
        for (int i = 0; i < animCount; i++) {
            cursor += 2;
        }
        cursor++;
        cursor++;
        for (int i = 0; i < animCount; i++) {
            // Six header bytes go to slots 0–5; slot 6 is kept for the frame count.
            for (int j = 0; j < 7; j++) {
                if (j != 6) {
                    Platform.animLengths[i][j] = data[cursor++];
                }
            }
            // A shared count is read once and reused for every part of this animation; the byte
            // slot keeps only its low 8 bits.
            if (sharedFrameCount) {
                int entryLo = data[cursor++] & 255;
                numAnims = (data[cursor++] & 255) << 8 | entryLo;
                Platform.animLengths[i][6] = (byte) numAnims;
            }
            // The number of parts is the number of bits set in header slot 0; each part's key byte
            // picks one of 8 part slots, so it must be 0–7.
            for (int j = 0; j < countBits(Platform.animLengths[i][0] & 255); j++) {
                int partKey = data[cursor++] & 255;
                if (!sharedFrameCount) {
                    // Per-part counts; only the first part's count goes into slot 6.
                    int partLo = data[cursor++] & 255;
                    numAnims = (data[cursor++] & 255) << 8 | partLo;
                    if (j == 0) {
                        Platform.animLengths[i][6] = (byte) numAnims;
                    }
                }
                // Length of extra data, skipped once the frames are read.
                if (hasExtraData) {
                    int extraLo = data[cursor++] & 255;
                    subCount = (data[cursor++] & 255) << 8 | extraLo;
                }
                Platform.animFrames[i][partKey] = new short[numAnims];
                for (int k = 0; k < numAnims; k++) {
                    // Frames are little-endian: 0x34 then 0x12 give 0x1234; one-byte frames get a
                    // zero high byte.
                    int frameLo = data[cursor++] & 255;
                    int frameHi;
                    if (singleByteFrames) {
                        frameHi = 0;
                    } else {
                        frameHi = data[cursor++] & 255;
                    }
                    Platform.animFrames[i][partKey][k] = (short) (frameHi << 8 | frameLo);
                }
                if (hasExtraData) {
                    for (int k = 0; k < subCount; k++) {
                        cursor++;
                    }
                }
            }
        }
        // Post-pass: a positive slot 3 becomes slot 4 minus slot 3, so 3 and 10 give 7; zero or
        // negative values stay as they are.
        for (int i = 0; i < animCount; i++) {
            if (Platform.animLengths[i][3] > 0) {
                Platform.animLengths[i][3] = (byte) (Platform.animLengths[i][4] - Platform.animLengths[i][3]);
            }
        }
    }

private static int[] barCentersX;

private static int hudRowFive;

private static int barRow;

private static int bestLapMs;

private static int clipWidth;

public static int animY;

/**
 * Countdown in ticks for how long phase 2 holds; setPhase stores the caller's duration here even
 * when it does not change the phase.
 */
private static int lastAnimation;

private static int particleTimer;

/**
 * Visible particle count in 8.8 fixed point, so visibleParticles >> 8 particles are drawn; it starts at
 * particleCount << 8 and drains after a delay.
 */
private static int visibleParticles;

/**
 * Particle count; particleData holds four times this many ints.
 */
private static int particleCount;

private static boolean autoSteer = true;
    /**
     * Ticks per face frame for each faceAnim. tickFace and drawFace both divide faceTick by it, so
     * an entry must never be zero.
     */
    private static int[] animPeriods;

    /**
     * Returns the frame to draw for a player's current animation and heading. player[51] is the
     * animation, player[50] the tick counter and player[17] a heading where 256 units make a full
     * turn. Adding 16 and shifting right by 5 rounds the heading to one of eight sectors; heading
     * 100 gives (116 & 0xff) >> 5 = 3. The frame index is ticks divided by ticks per frame. When
     * the sector has no frames, the search checks sector + n and then sector - n, both masked to
     * 0..7, with n growing until a non-null row is found.
     */
    private static int calculateDisplayFrame(int player[])
    {
        if(player[22]==9 && (player[10]&0x1000000)!=0)
            player[50] = player[50];

        int anim = player[51];
        int heading = player[17];
        int direction = ((heading + 16) & 0xff) >> 5;
        // A negative tick counter is clamped to 0 before the division so the frame index cannot go
        // negative.
        if(player[50] < 0)
            player[50] = 0;
        int animFrame = player[50] / animLengths[player[51]][5];
        int frame = -1;
        int directionAdjust = 0;
        // search outwards from the facing direction for a direction that has frames
        do {
            try {
                if ( animFrames[anim][(direction + directionAdjust) & 7] != null)
                    frame = animFrames[anim][(direction + directionAdjust) & 7][animFrame];
                else if (animFrames[anim][(direction - directionAdjust) & 7] != null)
                    frame = animFrames[anim][(direction - directionAdjust) & 7][animFrame];
                else
                    directionAdjust++;
            }
            catch (Exception exception)
            {
                // Failures are logged with all the inputs to the lookup. A tick past the row's
                // frames shows its first frame, so the loop runs again with frame 0.
                animFrame = 0;
                if (DebugLog.enabled)
                {
                    DebugLog.log(" excption in playerCalculateDisplayFrame "+exception);
                    DebugLog.log("animnumber "+anim);
                    DebugLog.log("direction "+direction);
                    DebugLog.log("directionadjust "+directionAdjust);
                    DebugLog.log("animframe"+animFrame);
                    DebugLog.log("tempo "+animLengths[player[51]][5]);
                    DebugLog.log("player[GameAI.OBJECT_PLAYER_ANIMFRAME "+player[50]);
                    exception.printStackTrace();
                }
            }
            if(frame != -1)
                return frame;
        }
        while(true);
    }

    /**
     * Advances the player's tick counter by one and handles the end of the animation. With 3 ticks
     * per frame and 4 frames, tick 12 gives 12 / 3 = 4, which is not below 4. A looping animation
     * then restarts at tick 0, and any other is held at tick 4 * 3 - 1 = 11, the last tick of the
     * final frame.
     */
    public static void advanceAnimFrame(int[] player)
    {
        player[50]++;
        if(player[50] / animLengths[player[51]][5] >= animLengths[player[51]][6])
            if(animLengths[player[51]][2] == 1)
                player[50] = 0;
            else
                player[50] = animLengths[player[51]][6] * animLengths[player[51]][5] - 1;
    }

    /**
     * Builds 93 bytes of RGB triples from ten 0xRRGGBB colours, after three leading bytes that are
     * left zero. Entries 0 to 5 and 9 each give three darkening shades, entry 6 gives six, entry 7
     * leaves a three-byte gap and entry 8 writes six fixed bytes. That adds up to 3 + 54 + 18 + 3
     * + 6 + 9 = 93. colorIndex advances for every entry, so colors must have ten elements even
     * though entries 7 and 8 never read theirs.
     */
    private static byte[] buildPaletteBytes(int colors[])
    {
        int colorIndex = 0;
        int pos = 3;
        byte palette[] = new byte[93];
        for(int entry = 0; entry < 10; entry++)
        {
            int shades = 3;
            if(entry == 6)
                shades = 6;
            else
            if(entry == 8)
            {
                shades = 0;
                palette[pos++] = 57;
                palette[pos++] = 76;
                palette[pos++] = 67;
                palette[pos++] = 58;
                palette[pos++] = 104;
                palette[pos++] = 34;
            } else
            if(entry == 7)
            {
                shades = 0;
                pos += 3;
            }
            for(int shade = 0; shade < shades; shade++)
            {
                for(int channel = 0; channel < 3; channel++)
                {
                    // The shift selects red, green and blue in turn: channel 0 shifts by 16, 1 by
                    // 8 and 2 by 0.
                    int value = (colors[colorIndex] >> (2 - channel) * 8) & 0xff;
                    int shaded;
                    if(shades == 6)
                    {
                        // In the six-shade ramp, bright channels drop 25 per shade and dim ones
                        // 15, so a channel of 200 gives 200, 175 … 75.
                        if(value > 80)
                            shaded = value - 25 * shade;
                        else
                            shaded = value - 15 * shade;
                    } else
                    {
                        // Three-shade darkening: shade 0 subtracts 0, shade 1 subtracts 40 and
                        // shade 2 subtracts (50 - 20) * 2 = 60.
                        shaded = value - (50 - shade * 10) * shade;
                    }
                    if(shaded < 0)
                        shaded = 0;
                    if(pos < 93)
                        palette[pos + channel] = (byte) (shaded & 0xff);
                }

                pos += 3;
            }

            colorIndex++;
        }

        return palette;
    }

    /**
     * Writes darkened palette entries into PNG bytes and decodes the result into an Image. RGB
     * triples start at offset 41, which is where PLTE chunk data begins after the 8-byte signature
     * and the 25-byte IHDR chunk, and the chunk length is read from offset 33. Each colour gets
     * four shades. The full palette skips the first triple and covers ten colours; the short one
     * starts at the first triple and covers four. The data array is changed in place, and length
     * limits how many bytes are decoded.
     */
    private static Image createPaletteImage(byte data[], int length, int colors[], boolean shortPalette)
    {
        int colorIndex = 0;
        int pos;
        int colorCount;
        if(!shortPalette)
        {
            pos = 3;
            colorCount = 10;
        } else
        {
            pos = 0;
            colorCount = 4;
        }
        // palette chunk length, stored big-endian at offset 33
        int chunkLength = ((data[33] & 0xff) << 24 | (data[34] & 0xff) << 16 | (data[35] & 0xff) << 8 | data[36] & 0xff);
        for(int entry = 0; entry < colorCount; entry++)
        {
            for(int shade = 0; shade < 4; shade++)
            {
                for(int channel = 0; channel < 3; channel++)
                {
                    int value = (colors[colorIndex] >> (2 - channel) * 8) & 0xff;
                    // Shade subtraction is (45 - 3s) * s * 1000 / 1200 with integer division,
                    // which gives 0, 35, 65 and 90 for shades 0 to 3; results below zero are
                    // clamped.
                    value -= (45 - shade * 3) * shade * 1000 / 1200;
                    if(value < 0)
                        value = 0;
                    data[41 + pos + channel] = (byte) (value & 0xff);
                }

                pos += 3;
            }

            colorIndex++;
        }

        // checksum is written right after the palette chunk data
        int crc = Sprite.writeCrc(data, 41);
        // The value from Sprite.writeCrc is stored big-endian right after the chunkLength bytes of
        // palette data, where the PNG chunk checksum lives; the palette must be filled in before
        // this call.
        data[41 + chunkLength + 0] = (byte) (crc >> 24 & 0xff);
        data[41 + chunkLength + 1] = (byte) (crc >> 16 & 0xff);
        data[41 + chunkLength + 2] = (byte) (crc >> 8 & 0xff);
        data[41 + chunkLength + 3] = (byte) (crc >> 0 & 0xff);
        return Image.createImage(data, 0, length);
    }

    /**
     * Loads the stipple tile used by the panel fill and sets the panel to idle phase 5, which is
     * the phase setPhase accepts a new phase 0 from.
     */
    private static void loadStippleImage()
    {
        dashImage = ResourceLoader.loadImage("/stippleblock.png");
        cameraMode2 = 5;
    }

    private static void unloadStippleImage()
    {
        dashImage = null;
    }

    /**
     * Starts phase 0 only from idle phase 5, starts phase 3 only while phase 2 holds, and accepts
     * any phase once lastAnimation has gone negative. The duration is always stored, so a request
     * during phase 2 can extend or shorten the hold even when the phase does not change.
     */
    public static void setPhase(int phase, int duration)
    {
        if(cameraMode2 == 5 && phase == 0 || cameraMode2 == 2 && phase == 3 || lastAnimation < 0)
        {
            cameraMode2 = phase;
            minY = -1;
        }
        lastAnimation = duration;
    }

    /**
     * Advances the panel one tick. Phases 0, 1, 3 and 4 move on once minY passes 4. Phase 2 also
     * waits for lastAnimation to count down. When the cursor is still more than visibleLines past
     * scrollOffset, phase 2 scrolls one step and holds 20 more ticks. The || stops at its first
     * true part, so lastAnimation is only decremented when that part is false.
     */
    private static void updatePhase()
    {
        // In game mode 5 the hold counter is set to 2 before it is decremented to 1, so phase 2
        // never runs out on its own.
        if(cameraMode2 == 2 && GameLogic.gameMode == 5)
            lastAnimation = 2;
        if(cameraMode2 != 5 && cameraMode2 != 2 && minY > 4 || --lastAnimation <= 0 && cameraMode2 == 2 && minY > 4)
            if(cameraMode2 == 2 && GameRenderer.scrollOffset + GameRenderer.visibleLines < GameRenderer.lineCount)
            {
                GameRenderer.scrollOffset += GameRenderer.visibleLines;
                lastAnimation = 20;
                minY = 0;
                return;
            } else
            {
                // Advancing resets minY to 0 and then falls through to the increment, so a new
                // phase starts counting at 1.
                cameraMode2++;
                minY = 0;
            }
        minY++;
    }

    /**
     * Draws the panel for the current phase as a band from animX with height animY inside the HUD
     * area. Phases 0 and 4 use a one-pixel line at the centre. Phase 1 grows the band from the
     * centre and phase 3 shrinks it. Phases 2 and 5 use the full height. In rotated orientations
     * the same band runs vertically, and orientation 1 mirrors it from x = 240.
     */
    private static void paintPanel(Graphics graphics)
    {
        animX = clipOriginY;
        animY = hudH;
        switch(cameraMode2)
        {
        case 5: // '\005'
        default:
            break;

        case 0: // '\0'
        case 4: // '\004'
            animX = clipOriginY + (hudH >> 1);
            animY = 1;
            break;

        case 1: // '\001'
            // The band grows by hudH/4 per tick while its top moves up by hudH/8, so it stays
            // centred. With hudH = 80 and minY = 2, the band is 40 high and starts 20 below
            // clipOriginY.
            animX = clipOriginY + (hudH >> 1) - (hudH / 8) * minY;
            animY = (hudH / 4) * minY;
            break;

        case 3: // '\003'
            animX = clipOriginY + (hudH >> 1) - (hudH / 8) * (4 - minY);
            animY = (hudH / 4) * (4 - minY);
            break;
        }
        // While the line closes, twelve particles are spawned at random positions along its centre
        // each frame.
        if(cameraMode2 == 4)
        {
            for(int i = 0; i < 12; i++)
            {
                if(orientation == 1 || orientation == 2)
                {
                    if(orientation == 1)
                        spawnParticles(240 - (animX + (animY >> 1)), MathUtil.random() % 320, 2);
                    else
                        spawnParticles(animX + (animY >> 1), MathUtil.random() % 320, 2);
                } else
                {
                    spawnParticles(MathUtil.random() % 240, animX + (animY >> 1), 2);
                }
            }

        }
        if(orientation == 1 || orientation == 2)
        {
            if(orientation == 1)
                graphics.setClip(240 - animX - animY, clipOriginX, animY, clipWidth);
            else
                graphics.setClip(animX, clipOriginX, animY, clipWidth);
        } else
        {
            graphics.setClip(clipOriginX, animX, clipWidth, animY);
        }
        if(cameraMode2 == 1 || cameraMode2 == 2 || cameraMode2 == 3)
        {
            // Phases 1 to 3 tile the stipple image over the panel using anchor 20, which is
            // Graphics.TOP | LEFT. The rotated cases swap the axes.
            for(int x = 0; x < clipWidth; x += dashImage.getWidth())
            {
                for(int y = 0; y < hudH; y += dashImage.getHeight())
                    if(orientation == 1 || orientation == 2)
                    {
                        if(orientation == 1)
                            graphics.drawImage(dashImage, 240 - (clipOriginY + y) - dashImage.getHeight(), clipOriginX + x, 20);
                        else
                            graphics.drawImage(dashImage, clipOriginY + y, 320 - (clipOriginX + x) - dashImage.getHeight(), 20);
                    } else
                    {
                        graphics.drawImage(dashImage, clipOriginX + x, clipOriginY + y, 20);
                    }

            }

        }
        if(cameraMode2 != 0 && cameraMode2 != 4)
        {
            GameRenderer.dirtyFlag = 1;
            GameRenderer.render(graphics);
            if(GameRenderer.captainFlag == 8 || GameRenderer.captainFlag == 5 || GameRenderer.captainFlag == 14)
                drawFace(graphics, GameRenderer.captainFlag == 8);
        } else
        {
            // On the first tick of phase 0, the scene is rendered once with the band zeroed, and
            // the panel rectangle is then reloaded from keyMap. The saved animX and animY are put
            // back so the edge lines below still use this frame's band.
            if(cameraMode2 == 0 && minY == 0)
            {
                int savedX = animX;
                int savedY = animY;
                animX = 0;
                animY = 0;
                GameRenderer.dirtyFlag = 1;
                GameRenderer.render(graphics);
                animX = savedX;
                animY = savedY;
                clipOriginX = 0;
                clipOriginY = GameRenderer.keyMap[1];
                clipWidth = screenWidth;
                hudH = GameRenderer.keyMap[3];
            }
            GameRenderer.renderSoftKeys(0, 0, 255, 2);
        }
        // The clip is reset to the full screen so the edge lines can be drawn outside the band.
        graphics.setClip(0, 0, 240, 320);
        int color = 0;
        int lineShift = 0;
        if(cameraMode2 == 0 || cameraMode2 == 4)
        {
            // During phases 0 and 4 the line colour scales with minY. The lines slide in from the
            // right in phase 0 and out to the left in phase 4: with screenWidth 240 and minY 1,
            // the shift is 180 in phase 0 and -60 in phase 4.
            color = 5592405 * minY;
            int slide = (screenWidth / 4) * minY;
            if(cameraMode2 == 0)
                lineShift = screenWidth - slide;
            else
                lineShift = -slide;
        }
        graphics.setColor(color);
        int lineX = clipOriginX + lineShift;
        if(orientation == 1 || orientation == 2)
        {
            if(orientation == 1)
            {
                graphics.drawLine(240 - animX - 1, lineX, 240 - animX - 1, lineX + screenWidth - 1);
                graphics.drawLine(240 - (animX + animY - 1) - 1, lineX, 240 - (animX + animY - 1) - 1, lineX + screenWidth - 1);
            } else
            {
                graphics.drawLine(animX, lineX, animX, lineX + screenWidth - 1);
                graphics.drawLine(animX + animY - 1, lineX, animX + animY - 1, lineX + screenWidth - 1);
            }
        } else
        {
            int lineEnd = lineX + (240) - 1;
            graphics.drawLine(lineX, animX, lineEnd, animX);
            graphics.drawLine(lineX, animX + animY - 1, lineEnd, animX + animY - 1);
        }
    }

    /**
     * Arms or cancels a commentary message. messageType picks a text range starting at choiceBase,
     * and game or angle state narrows it to choiceStart..choiceStart+choiceCount-1, from which one
     * index is taken at random. scoreDiff is the active team's teamFlags[...][6] minus the other
     * team's, and it stays 0 in game mode 3. Game modes 2, 4 and 5 never show a message. The
     * autoclose timer is reset to 30 on every call.
     */
    public static void openMenu(boolean show, int messageType)
    {
        int scoreDiff = 0;
        if(GameLogic.gameMode != 3)
            scoreDiff = ActorStateMachine.teamFlags[GameLogic.getActiveTeam()][6] - ActorStateMachine.teamFlags[(GameLogic.getActiveTeam() + 1) % 2][6];
        int choiceStart = -1;
        int choiceCount = -1;
        autoCloseTimer = 30;
        lastChoiceSlot = messageType;
        choiceBase = -1;
        if(GameLogic.gameMode == 5 || GameLogic.gameMode == 4 || GameLogic.gameMode == 2)
        {
            inTunnel = false;
            return;
        }
        inTunnel = show;
        if(!show)
            choiceIndex = -1;
        if(show)
        {
            choiceIndex = -1;
            if(messageType >= 0)
            {
                // each message type picks a random text from its own range
                switch(messageType)
                {
                case 0: // '\0'
                    choiceBase = 388;
                    int base = 0;
                    int heightDiff = 0;
                    switch(GameRenderer.nextAction)
                    {
                    case 1: // '\001'
                        // The thresholds cover every integer: a difference of 15 or more, -15 or
                        // less, 8 to 14, -14 to -8, -2 to 2, and the remaining -7 to -3 or 3 to 7
                        // each select a group. A difference of 10, for example, gives text 9.
                        int angleDiff = GameRenderer.rivalSlot - GameRenderer.ownSlot;
                        heightDiff = GameRenderer.ownStat - GameRenderer.rivalStat;
                        if(angleDiff >= 15)
                        {
                            choiceStart = 2;
                            choiceCount = 2;
                        } else
                        if(angleDiff <= -15)
                        {
                            choiceStart = 4;
                            choiceCount = 1;
                        } else
                        if(angleDiff >= 8)
                        {
                            choiceStart = 9;
                            choiceCount = 1;
                        } else
                        if(angleDiff <= -8)
                        {
                            choiceStart = 8;
                            choiceCount = 1;
                        } else
                        if(angleDiff >= -2 && angleDiff <= 2)
                        {
                            choiceStart = 5;
                            choiceCount = 2;
                        } else
                        if(angleDiff >= -7 && angleDiff <= 7)
                        {
                            choiceStart = 7;
                            choiceCount = 1;
                        }
                        break;

                    case 2: // '\002'
                        choiceStart = 0;
                        choiceCount = 2;
                        break;
                    }
                    GameRenderer.cellGrid[0][0] = GameRenderer.rightTexts[GameLogic.getActiveTeam()];
                    GameRenderer.cellGrid[0][2] = GameRenderer.rightTexts[(GameLogic.getActiveTeam() + 1) % 2];
                    GameRenderer.setLevelCell(0, 1, MathUtil.abs(heightDiff));
                    // If nextAction is neither 1 nor 2, choiceCount is still -1. Since x % -1 is 0
                    // in Java, choiceIndex becomes -1 and updateMenu shows nothing.
                    choiceIndex = choiceStart + (MathUtil.random() & 0xff) % choiceCount;
                    choiceStart = -1;
                    break;

                case 1: // '\001'
                    choiceBase = 401;
                    choiceCount = 1;
                    GameRenderer.cellGrid[0][0] = GameRenderer.rightTexts[GameLogic.getActiveTeam()];
                    GameRenderer.cellGrid[0][1] = GameRenderer.rightTexts[(GameLogic.getActiveTeam() + 1) % 2];
                    GameRenderer.cellGrid[0][2] = new TextBuffer(String.valueOf(ActorStateMachine.teamFlags[GameLogic.getActiveTeam()][6]));
                    GameRenderer.cellGrid[0][3] = new TextBuffer(String.valueOf(ActorStateMachine.teamFlags[(GameLogic.getActiveTeam() + 1) % 2][6]));
                    // A single text, so the index is always 0.
                    choiceIndex = 0 + (MathUtil.random() & 0xff) % 1;
                    choiceStart = -1;
                    break;

                case 2: // '\002'
                    choiceBase = 402;
                    GameRenderer.cellGrid[0][0] = GameRenderer.rightTexts[GameLogic.getActiveTeam()];
                    GameRenderer.cellGrid[0][1] = GameRenderer.rightTexts[(GameLogic.getActiveTeam() + 1) % 2];
                    GameRenderer.cellGrid[0][5] = new TextBuffer(String.valueOf(MathUtil.abs(scoreDiff)));
                    // Groups by score margin: behind by 2 or more uses texts 5 to 8, behind by 1
                    // uses 0 to 4, ahead by 1 uses 14 to 19, and ahead by 2 or more uses 9 to 13.
                    // A level score picks between 20 to 24 and 25 to 28 by team 0's value.
                    if(scoreDiff <= -2)
                    {
                        choiceStart = 5;
                        choiceCount = 4;
                    } else
                    if(scoreDiff == -1)
                    {
                        choiceStart = 0;
                        choiceCount = 5;
                    } else
                    if(scoreDiff == 1)
                    {
                        choiceStart = 14;
                        choiceCount = 6;
                    } else
                    if(scoreDiff >= 2)
                    {
                        choiceStart = 9;
                        choiceCount = 5;
                    } else
                    if(scoreDiff == 0)
                        if(ActorStateMachine.teamFlags[0][6] <= 1)
                        {
                            choiceStart = 20;
                            choiceCount = 5;
                        } else
                        {
                            choiceStart = 25;
                            choiceCount = 4;
                        }
                    break;

                case 3: // '\003'
                    GameRenderer.cellGrid[0][0] = GameRenderer.rightTexts[GameLogic.getActiveTeam()];
                    GameRenderer.cellGrid[0][1] = GameRenderer.rightTexts[(GameLogic.getActiveTeam() + 1) % 2];
                    GameRenderer.cellGrid[0][5] = new TextBuffer(String.valueOf(MathUtil.abs(scoreDiff)));
                    choiceBase = 433;
                    if(scoreDiff < -2)
                    {
                        choiceStart = 21;
                        choiceCount = 2;
                    } else
                    if(scoreDiff == -2)
                    {
                        choiceStart = 20;
                        choiceCount = 1;
                    } else
                    if(scoreDiff == -1)
                    {
                        choiceStart = 19;
                        choiceCount = 1;
                    } else
                    if(scoreDiff == 1)
                    {
                        choiceStart = 0;
                        choiceCount = 4;
                    } else
                    if(scoreDiff == 2)
                    {
                        choiceStart = 4;
                        choiceCount = 3;
                    } else
                    if(scoreDiff > 2)
                    {
                        choiceStart = 7;
                        choiceCount = 3;
                    } else
                    if(scoreDiff == 0)
                        if(ActorStateMachine.teamFlags[0][6] == 0)
                        {
                            choiceStart = 10;
                            choiceCount = 4;
                        } else
                        if(ActorStateMachine.teamFlags[0][6] == 1)
                        {
                            choiceStart = 14;
                            choiceCount = 3;
                        } else
                        {
                            choiceStart = 17;
                            choiceCount = 2;
                        }
                    break;

                case 4: // '\004'
                    choiceBase = 456;
                    choiceStart = 0;
                    choiceCount = 1;
                    break;

                case 5: // '\005'
                    choiceBase = 462;
                    choiceCount = 2;
                    // The name bank is chosen by whether injuredTeam equals the active team, the
                    // same way showMessage chooses banks per team.
                    int bank = GameLogic.injuredTeam == GameLogic.getActiveTeam() ? GameRenderer.activeBank : GameRenderer.altLangIndex;
                    char name[] = GameRenderer.textTable[bank][GameLogic.injuredPlayer[54] * 3 + 0];
                    GameRenderer.cellGrid[0][0] = GameRenderer.decodeUtf8(name, 0, -1);
                    choiceIndex = 0 + (MathUtil.random() & 0xff) % 2;
                    choiceStart = -1;
                    break;

                case 6: // '\006'
                    choiceBase = 457;
                    choiceStart = 0;
                    choiceCount = 1;
                    break;

                case 7: // '\007'
                    choiceBase = 460;
                    choiceStart = 0;
                    choiceCount = 2;
                    break;

                case 8: // '\b'
                    choiceBase = 458;
                    GameRenderer.cellGrid[0][0] = GameRenderer.rightTexts[GameLogic.getActiveTeam()];
                    GameRenderer.cellGrid[0][1] = GameRenderer.rightTexts[(GameLogic.getActiveTeam() + 1) % 2];
                    if(ActorStateMachine.teamFlags[GameLogic.getActiveTeam()][15] < ActorStateMachine.teamFlags[(GameLogic.getActiveTeam() + 1) % 2][15])
                    {
                        choiceStart = 1;
                        choiceCount = 1;
                    } else
                    {
                        choiceStart = 0;
                        choiceCount = 1;
                    }
                    break;
                }
                // Cases that set choiceStart leave the random pick to this step; cases that
                // already picked an index reset choiceStart to -1 so the pick is not repeated.
                if(choiceStart >= 0)
                    choiceIndex = choiceStart + (MathUtil.random() & 0xff) % choiceCount;
            }
        }
    }

    /**
     * Each tick while a message is pending: if scene 7 is not showing and an index was chosen, it
     * switches to scene 7 with text choiceBase + choiceIndex and requests panel phase 0 holding
     * for 30 ticks. Slot 9 never shows a text. After 30 ticks the message is cleared through
     * openMenu(false, -1).
     */
    private static void updateMenu()
    {
        if(inTunnel)
        {
            int choice = -1;
            if(lastChoiceSlot != 9)
                choice = choiceIndex;
            if(Device.screen != 7 && choice >= 0)
            {
                GameRenderer.changeScene(7);
                GameRenderer.flags[0] = choiceBase + choiceIndex;
                GameRenderer.dirtyFlag = 1;
                setPhase(0, 30);
            }
        }
        if(inTunnel)
        {
            autoCloseTimer--;
            if(autoCloseTimer == 0)
                openMenu(false, -1);
        }
    }

    /**
     * Shows the names of one slot's entries for a team, separated by two spaces. Each name is
     * taken from the team's language bank and cut at its first zero char. The starting entry is
     * the sum of the earlier slots' counts. Slot 3 also takes in slot 4's entries, so slotCounts
     * rows need at least five elements.
     */
    public static void showMessage(int team, int slot)
    {
        int length = 0;
        int entry = 0;
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < slot; i++)
            entry += slotCounts[team][i];

        buffer.setLength(0);
        char lastName[] = null;
        for(int i = 0; i < slotCounts[team][slot] || slot == 3 && i < slotCounts[team][slot] + slotCounts[team][slot + 1]; i++)
        {
            int bank = team == GameLogic.getActiveTeam() ? GameRenderer.activeBank : GameRenderer.altLangIndex;
            char name[] = GameRenderer.textTable[bank][cornerTable[team][entry][2] * 3 + 0];
            entry++;
            // names are zero-terminated
            for(length = 0; length < name.length && name[length] != 0; length++);
            for(int j = 0; j < length; j++)
                buffer.append(name[j]);

            buffer.append(' ');
            buffer.append(' ');
        }

        char chars[] = new char[buffer.length()];
        buffer.getChars(0, buffer.length(), chars, 0);
        GameRenderer.cellGrid[0][0] = GameRenderer.rightTexts[team];
        GameRenderer.cellGrid[0][1] = GameRenderer.decodeUtf8(chars, 0, chars.length);
        GameRenderer.changeScene(6);
        // Scene text id is 383 plus the slot. Slots 0 to 2 hold for 240 ticks and the rest for 24,
        // but setPhase only applies the new phase when the panel is idle or the hold has expired.
        GameRenderer.flags[0] = 383 + slot;
        GameRenderer.flags[1] = 0;
        GameRenderer.flags[2] = 1;
        GameRenderer.dirtyFlag = 1;
        int duration = 24;
        if(slot < 3)
            duration = 240;
        setPhase(0, duration);
    }

    /**
     * Loads HUD resources in three steps so the caller can spread the work over several frames. An
     * exception in one step is logged and swallowed, so the later steps still run when called.
     */
    private static void loadHud(int step)
    {
        if(DebugLog.enabled)
            DebugLog.log("hudLoad #" + step);
        try
        {
            switch(step)
            {
            default:
                break;

            case 0: // '\0'
                loadPointers();
                loadScoreboard();
                break;

            case 1: // '\001'
                loadPenalties();
                loadStippleImage();
                crosshairSprite = Sprite.load("/crosshair.spr");
                break;

            case 2: // '\002'
                loadSkillBar();
                loadFormation();
                allocParticles();
                break;
            }
        }
        catch(Exception e)
        {
            if(DebugLog.enabled)
                DebugLog.log("HUD load error: " + e);
        }
    }

    private static void unloadHudAll()
    {
        unloadPointers();
        unloadPenalties();
        freeFormation();
        unloadScoreboard();
        unloadSkillBar();
        crosshairSprite = null;
        freeParticles();
    }

    /**
     * Creates 64 particles at random screen positions, each with a random colour made from four
     * levels per channel and size phase 0. (240 * r) >> 8 with r from 0 to 255 keeps x within 0 to
     * 239, and y likewise within 0 to 319. All particles start visible, and they stay active in
     * game mode 1 until they fade.
     */
    private static void initParticles()
    {
        particleCount = 64;
        particleTimer = 0;
        // per particle: x, y, color, size phase
        particleData = new int[particleCount * 4];
        int count = 0;
        int index = 0;
        int red;
        int green;
        int blue;
        while(count < particleCount)
        {
            particleData[index + 0] = (240 * (MathUtil.random() & 0xff)) >> 8;
            particleData[index + 1] = (320 * (MathUtil.random() & 0xff)) >> 8;
            red = ((MathUtil.random() & 3) << 6) + 63;
            green = ((MathUtil.random() & 3) << 6) + 63;
            blue = ((MathUtil.random() & 3) << 6) + 63;
            particleData[index + 2] = (red << 16) | (green << 8) | (blue << 0);
            particleData[index + 3] = 0;
            count++;
            index+=4;
        }

        visibleParticles = particleCount << 8;
        if(GameLogic.gameMode == 1)
            inTurn = true;
        else
            inTurn = false;
    }

    /**
     * While active, each particle's y and size phase move by a random 1 to 4 and its x moves back
     * by one, so they drift diagonally. After 45 ticks the visible count drains by 160/256 of a
     * particle per tick. From 64 << 8 = 16384 that takes about 103 ticks, and then inTurn turns
     * off.
     */
    private static void updateParticles2()
    {
        if(autoSteer || inTurn)
        {
            int count = 0;
            int index = 0;
            while(count < particleCount)
            {
                int step = (MathUtil.random() & 3) + 1;
                particleData[index + 3] = (particleData[index + 3] + step) % 6;
                particleData[index + 1] += step;
                particleData[index + 0]--;
                count++;
                index+=4;
            }
        }
        particleTimer++;
        if(particleTimer > 45)
        {
            visibleParticles -= 160;
            if(visibleParticles <= 0)
            {
                visibleParticles = 0;
                inTurn = false;
            }
        }
    }

    /**
     * Draws the visible particles only during game state 1 in substate 1 or 4096, outside game
     * mode 5, and while they are active. Size phases 0 to 2 draw sizes 3 to 1 in the base colour,
     * and phases 3 to 5 draw sizes 0 to 2 in a brighter colour.
     */
    private static void paintParticles(Graphics graphics, boolean hidden)
    {
        if(!hidden && GameLogic.gameMode != 5 && !hidden && GameLogic.gameState == 1 && (GameLogic.substate == 4096 || GameLogic.substate == 1) && (autoSteer || inTurn)){
        if(orientation == 1 || orientation == 2)
            graphics.setClip(0, 0, 240, 320);
        else
            graphics.setClip(0, 0, 240, clipHeight);
        int count = 0;
        int index = 0;
        while(count < visibleParticles >> 8)
        {
            int size;
            if(particleData[index + 3] < 3)
            {
                size = 3 - particleData[index + 3];
                graphics.setColor(particleData[index + 2]);
            }
            else
            {
            size = particleData[index + 3] - 3;
            graphics.setColor(particleData[index + 2] + 3355443);
            }
            // Positions are made relative to the camera and masked to 16 bits before the modulo,
            // which keeps them non-negative and wraps them on screen. For example, x 10 with
            // cameraX 20 gives 65526 % 240 = 6. The y value is also offset by the size and halved.
            int px = ((particleData[index + 0] - cameraX) & 0xffff) % 240;
            int py = (((particleData[index + 1] - cameraY) & 0xffff) % 320 - size) >> 1;
            if(orientation == 1 || orientation == 2)
            {
                if(orientation == 1)
                    graphics.fillRect(240 - py, px, size, 3);
                else
                    graphics.fillRect(py, 320 - px, size, 3);
            }
            else
                graphics.fillRect(px, py, 3, size);
            // Particles that have moved past the right or bottom edge respawn at a new random
            // position.
            if(particleData[index + 0] > 240 || particleData[index + 1] > 320)
            {
                particleData[index + 0] = (240 * (MathUtil.random() & 0xff)) >> 8;
                particleData[index + 1] = (320 * (MathUtil.random() & 0xff)) >> 8;
            }
            count++;
            index+=4;
        }
        }
    }

    /**
     * Loads the manager sprite and sets six fixed animation periods next to it.
     */
    private static void loadManagerSprite()
    {
        cursorSprite = Sprite.load("/manager.spr");
        animPeriods = (new int[] {
            12, 6, 3, 8, 6, 6
        });
    }

    private static void unloadManagerSprite()
    {
        cursorSprite = null;
    }
    private static int ballFrame;
    private static int timer;
    private static int ballSpin;
    private static int[] workBuffer;
    private static int[] tempBuffer;
    private static int[] cacheBuffer;
    private static Graphics bufferGraphics;
    private static Sprite netSprite;
    private static int replayLength;
    private static int pendingEvent = -1;
    private static int pendingParam = -1;
    private static int eventTimer = 0;
    private static int eventCount = 0;
    private static int speechState;
    private static int faceAnim;
    private static int faceTick;
    public static int speechClip;
    private static int speechBank;
    private static int speechIndex;
    /**
     * One screen position per draw slot, using the 58-slot layout described above buildDrawList.
     * Unused highlight and ground-point slots hold -999 before the camera offset.
     */
    private static int[][] screenPos;
    /**
     * Per visible entry: [0] entry type, [1] team, [2] player index, [3] index into screenPos.
     * drawCount entries are valid.
     */
    private static int[][] drawList;
    private static int drawCount;
    /**
     * One byte per two screen rows, holding a drawList index or -1 for an empty slot. Byte storage
     * is enough because at most 58 entries exist.
     */
    private static byte[] depthSlots;
    private static int slotCount;
    /**
     * Per-slot depth values from buildDrawList, where height above ground lowers the key; the slot
     * placement itself uses screen y.
     */
    private static int[] depthKeys;
    /**
     * Set in the first shadow pass for players whose ground-point shadow was drawn. The second
     * pass skips them, so no player gets two shadows.
     */
    private static boolean[][] drawnPlayers;

    /**
     * Chooses a face animation and, for most kinds, a speech clip for an event kind 0 to 9, then
     * queues the clip with GameRenderer's scene layer. Kinds 0 and 1 pick clip ranges by the user team's margin
     * over the opponent, taken from teamStats column 6. Kinds 2 to 4 use fixed ranges, and kinds 8
     * and 9 use speechClip directly. Kinds 5 to 7 only change the face, except that kind 5 also
     * calls setPhase.
     */
    public static void react(int kind) {
        int clipBase = -1;
        int clipRange = 0;
        // Positive when the user team leads. For example 3 against 1 gives 2, which selects the
        // two largest-margin branches below.
        int scoreDiff = ActorStateMachine.teamFlags[GameLogic.getActiveTeam()][6] - ActorStateMachine.teamFlags[(GameLogic.getActiveTeam() + 1) % 2][6];
        GameRenderer.cellGrid[0][0] = GameRenderer.rightTexts[GameLogic.getActiveTeam()];
        // The low bit of the ball's carrier field selects the team and the remaining bits the
        // player index, the same packing used for ActorStateMachine.actorSlots below.
        int carrier = ActorStateMachine.objectState[14];
        int shirt = ActorStateMachine.actorSlots[carrier & 1][carrier >> 1][13];
        // Kind 5 leaves the second argument unchanged, so it keeps whatever name was set before.
        if (kind != 5) {
            GameRenderer.cellGrid[0][1] = GameRenderer.decodeUtf8(GameRenderer.textTable[GameRenderer.activeBank][shirt * 3 + 0], 0, -1);
        }
        switch (kind) {
            case 0:
                // The five margin branches cover every integer, so kind 0 and kind 1 always set a
                // nonzero clipRange before the modulo below.
                if (scoreDiff <= -2) {
                    faceAnim = 5;
                    clipBase = 3;
                    clipRange = 3;
                    break;
                }
                if (scoreDiff == -1) {
                    faceAnim = 4;
                    clipBase = 0;
                    clipRange = 3;
                    break;
                }
                if (scoreDiff == 0) {
                    faceAnim = 3;
                    clipBase = 6;
                    clipRange = 4;
                    break;
                }
                if (scoreDiff == 1) {
                    faceAnim = 2;
                    clipBase = 10;
                    clipRange = 3;
                    break;
                }
                if (scoreDiff >= 2) {
                    clipRange = 2;
                    faceAnim = 2;
                    clipBase = 13;
                }
                break;
            case 1:
                if (scoreDiff <= -2) {
                    faceAnim = 2;
                    clipBase = 19;
                    clipRange = 3;
                    break;
                }
                if (scoreDiff == -1) {
                    faceAnim = 2;
                    clipBase = 15;
                    clipRange = 4;
                    break;
                }
                if (scoreDiff == 0) {
                    faceAnim = 2;
                    clipBase = 22;
                    clipRange = 4;
                    break;
                }
                if (scoreDiff == 1) {
                    faceAnim = 1;
                    clipBase = 26;
                    clipRange = 5;
                    break;
                }
                if (scoreDiff >= 2) {
                    faceAnim = 1;
                    clipBase = 31;
                    clipRange = 2;
                }
                break;
            case 2:
                clipBase = 33;
                clipRange = 4;
                faceAnim = 4;
                break;
            case 3:
                clipBase = 37;
                clipRange = 2;
                faceAnim = 5;
                break;
            case 4:
                clipBase = 39;
                clipRange = 3;
                faceAnim = 4;
                break;
            case 5:
                faceAnim = 2;
                setPhase(0, 42);
                break;
            case 6:
                faceAnim = 0;
                break;
            case 7:
                faceAnim = 1;
                break;
            case 8:
                faceAnim = 0;
                clipBase = speechClip;
                break;
            case 9:
                faceAnim = 2;
                clipBase = speechClip;
                break;
            default:
                break;
        }
        // A negative clipBase means nothing is queued. This happens for kinds 6 and 7, and for
        // kinds 8 and 9 when speechClip is negative.
        if (clipBase >= 0) {
            GameRenderer.changeScene(8);
            if (kind != 8 && kind != 9) {
                speechBank = 464;
                // Masking to 0..255 keeps the operand non-negative, so the modulo stays in range.
                // For example kind 0 with a margin of -1 picks one of clips 0, 1 or 2 of bank 464.
                speechIndex = clipBase + (MathUtil.random() & 0xff) % clipRange;
            } else {
                if (kind == 8) {
                    speechBank = 507;
                } else {
                    speechBank = 549;
                }
                speechIndex = clipBase;
            }
            // The clip id is the bank base plus the index, for example 464 + 7 = 471 for kind 0 at
            // a level score.
            GameRenderer.flags[0] = speechBank + speechIndex;
            GameRenderer.dirtyFlag = 1;
            speechState = -1;
            setPhase(0, 42);
        }
    }

    /**
     * Advances the face animation by one tick. Resetting when faceTick / delay reaches 2 makes
     * frame = faceTick / delay alternate 0 and 1. With a delay of 5, ticks 0 to 4 show frame 0,
     * ticks 5 to 9 show frame 1, and tick 10 wraps to 0.
     */
    private static void tickFace() {
        if (++faceTick / animPeriods[faceAnim] >= 2) {
            faceTick = 0;
        }
    }

    /**
     * Draws the commentator face in one of three places: inside the panel when inPanel is set, at
     * a fixed pitch position relative to the camera during play state 1 with any of the 0x7800000
     * flags, or in the panel in mode 5 while GameRenderer.captainFlag is 5. In any other case it returns
     * without drawing.
     */
    private static void drawFace(Graphics graphics, boolean inPanel) {
        int x;
        int y;
        if (inPanel) {
            x = clipOriginX + 40;
            y = clipOriginY + 54;
            if (GameLogic.gameMode == 5) {
                faceAnim = Progress.faceIndex;
            }
            // In orientations 1 and 2 the panel becomes a full-height vertical strip. Orientation
            // 1 mirrors it from the 240-wide edge, for example animX 0 and animY 40 clip
            // x 200 to 240. The face then moves 40 further right.
            if (orientation != 1 && orientation != 2) {
                graphics.setClip(clipOriginX, animX, clipWidth, animY);
            } else {
                if (orientation == 1) {
                    graphics.setClip(240 - animX - animY, 0, animY, 320);
                } else {
                    graphics.setClip(animX, 0, animY, 320);
                }
                x += 40;
            }
        } else if (GameLogic.gameState == 1 && (GameLogic.substate & 0x7800000) != 0) {
            int offsetX = 0;
            int offsetY = 0;
            // World-screen position offset by the camera, so the face scrolls with the pitch. The
            // clip is left as the caller set it.
            x = 1080 - cameraX;
            y = -18 - cameraY;
        } else {
            if (GameLogic.gameMode != 5 || GameRenderer.captainFlag != 5) {
                return;
            }
            if (orientation != 1 && orientation != 2) {
                graphics.setClip(clipOriginX, animX, clipWidth, animY);
            } else if (orientation == 1) {
                graphics.setClip(240 - animX - animY, 0, animY, 320);
            } else {
                graphics.setClip(animX, 0, animY, 320);
            }
            x = clipOriginX + 40;
            if (orientation == 1 || orientation == 2) {
                x += 40;
            }
            y = clipOriginY + 54;
            faceAnim = Progress.faceIndex;
        }
        // Each animation has two frames picked by the tick counter that tickFace keeps below 2 *
        // delay.
        int frame = faceTick / animPeriods[faceAnim];
        cursorSprite.drawCell(graphics, x, y, frameOrder[faceAnim * 2 + frame], 0, 20, 0);
    }

    /**
     * Allocates the sorting buffers for 58 draw slots and sizes depthSlots from screenHeight. It
     * must run before buildDrawList or drawObjects.
     */
    private static void allocSorting() {
        screenPos = new int[58][2];
        drawList = new int[58][4];
        // Rounds screenHeight up to even, adds 40 and halves. For screenHeight 200 that is (200 + 40)
        // / 2 = 120 slots, and the highest depth used, screenHeight + 39 = 239, maps to slot 119.
        slotCount = (screenHeight + 1 & ~1) + 40 >> 1;
        depthSlots = new byte[slotCount];
        depthKeys = new int[58];
        drawnPlayers = new boolean[2][11];
    }

    /**
     * Drops the sorting buffers. buildDrawList and drawObjects must not run again until
     * allocSorting is called.
     */
    private static void freeSorting() {
        screenPos = null;
        drawList = null;
        depthSlots = null;
        depthKeys = null;
        drawnPlayers = null;
    }

    // Slots: 0-21 players, 22-43 their ground points, 44/45 ball on the ground and in the air,
    // 46-48 highlighted players, 49-52 goal posts, 53 official, 54-57 flag points.
    private static void buildDrawList() {
        // Highlight and ground-point slots start far off screen every frame, so a slot not
        // refilled below keeps no stale position.
        screenPos[46][0] = -999;
        screenPos[46][1] = -999;
        screenPos[47][0] = -999;
        screenPos[47][1] = -999;
        screenPos[48][0] = -999;
        screenPos[48][1] = -999;
        for (int k = 0; k < 22; k++) {
            screenPos[22 + k][0] = -999;
            screenPos[22 + k][1] = -999;
        }
        for (int team = 0; team < 2; team++) {
            for (int index = 0; index < 11; index++) {
                int[] player = ActorStateMachine.actorSlots[team][index];
                // In game mode 2 only the first player of team 1 is cameraTarget. Players with field
                // 43 equal to 2 are skipped unless field 22 is 75.
                if ((GameLogic.gameMode != 2 || team != 1 || index <= 0) && (player[43] != 2 || player[22] == 75)) {
                    setTargetFromWorld(player[0], player[1], player[2]);
                    screenPos[team * 11 + index][0] = cameraTarget[0];
                    screenPos[team * 11 + index][1] = cameraTarget[1];
                    // Height lowers the key by about 7 percent: a height of 1000 gives 1000 *
                    // -4769 >> 16 = -73.
                    depthKeys[team * 11 + index] = screenPos[team * 11 + index][1] + (player[2] * -4769 >> 16);
                    // Only airborne players get a ground point, which becomes their shadow entry
                    // in drawObjects.
                    if (player[2] > 0) {
                        setTargetFromWorld(player[0], player[1], 0);
                        screenPos[22 + team * 11 + index][0] = cameraTarget[0];
                        screenPos[22 + team * 11 + index][1] = cameraTarget[1];
                        depthKeys[22 + team * 11 + index] = cameraTarget[1];
                    }
                    // Highlights apply only to teams with bit 2 of stats column 0. The focus
                    // player, the keeper in play states 256 or 16384, or the kick taker under flag
                    // 0x2000 go to slot 46. Otherwise the marked players go to 47 and the targets
                    // to 48, and a later player overwrites an earlier one in the same slot.
                    if ((ActorStateMachine.teamFlags[team][0] & 2) == 2) {
                        if (player != GameLogic.focusPlayer && (GameLogic.gameState != 256 && GameLogic.gameState != 16384 || index != 0)
                                && (player != GameLogic.setPieceTaker || (GameLogic.gameState & 0x2000) == 0)) {
                            if (player != GameLogic.selectedPlayer && player != GameLogic.nearestPlayer) {
                                if (player == GameLogic.targetPlayer || player == GameLogic.passTarget || player == GameLogic.shotTarget) {
                                    setTargetFromWorld(player[0], player[1], player[2]);
                                    screenPos[48][0] = cameraTarget[0];
                                    screenPos[48][1] = cameraTarget[1];
                                    depthKeys[48] = screenPos[48][1];
                                }
                            } else {
                                setTargetFromWorld(player[0], player[1], player[2]);
                                screenPos[47][0] = cameraTarget[0];
                                screenPos[47][1] = cameraTarget[1];
                                depthKeys[47] = screenPos[47][1];
                            }
                        } else {
                            setTargetFromWorld(player[0], player[1], player[2]);
                            screenPos[46][0] = cameraTarget[0];
                            screenPos[46][1] = cameraTarget[1];
                            depthKeys[46] = screenPos[46][1];
                        }
                    }
                }
            }
        }
        // Slot 44 is the ball's ground point, where its shadow is drawn, and slot 45 is the ball
        // at its real height.
        setTargetFromWorld(ActorStateMachine.objectState[0], ActorStateMachine.objectState[1], 0);
        screenPos[44][0] = cameraTarget[0];
        screenPos[44][1] = cameraTarget[1];
        depthKeys[44] = screenPos[22][1];
        setTargetFromWorld(ActorStateMachine.objectState[0], ActorStateMachine.objectState[1], ActorStateMachine.objectState[2]);
        screenPos[45][0] = cameraTarget[0];
        screenPos[45][1] = cameraTarget[1];
        depthKeys[45] = depthKeys[44];
        if (GameLogic.gameState == 4 && (ActorStateMachine.objectState[10] & 0x100) == 0) {
            depthKeys[45] -= 10;
        }
        for (int k = 0; k < 4; k++) {
            setTargetFromWorld(cornerOffsets[k][0], cornerOffsets[k][1], 0);
            screenPos[49 + k][0] = cameraTarget[0];
            screenPos[49 + k][1] = cameraTarget[1];
            depthKeys[49 + k] = screenPos[49 + k][1];
            if (k == 0 || k == 2) {
                // Only posts 0 and 2 move in depth, ahead of or behind entries on the same row
                // depending on ball flag 0x100.
                if ((ActorStateMachine.objectState[10] & 0x100) == 0) {
                    depthKeys[49 + k] += 10;
                } else if ((ActorStateMachine.objectState[10] & 0x100) != 0) {
                    depthKeys[49 + k] -= 10;
                }
            }
        }
        // The official slot is filled only when one exists and its field 22 is nonzero. Otherwise
        // slot 53 keeps its previous position.
        if (ActorStateMachine.substitutes[ActorStateMachine.phase] != null && ActorStateMachine.substitutes[ActorStateMachine.phase][22] != 0) {
            setTargetFromWorld(ActorStateMachine.substitutes[ActorStateMachine.phase][0], ActorStateMachine.substitutes[ActorStateMachine.phase][1], ActorStateMachine.substitutes[ActorStateMachine.phase][2]);
            screenPos[53][0] = cameraTarget[0];
            screenPos[53][1] = cameraTarget[1];
            depthKeys[53] = screenPos[53][1] + (ActorStateMachine.substitutes[ActorStateMachine.phase][2] * -4769 >> 16);
        }
        for (int k = 0; k < 4; k++) {
            // Flag positions are already in cameraTarget space, so they only take the camera offset
            // below.
            screenPos[54 + k][0] = cornerPositions[k][0];
            screenPos[54 + k][1] = cornerPositions[k][1];
            depthKeys[54 + k] = screenPos[54 + k][1];
        }
        for (int k = 0; k < 58; k++) {
            screenPos[k][0] -= cameraX;
            screenPos[k][1] -= cameraY;
        }
        // Each visibility test widens the view by that kind's margin. Ground points need only
        // exceed twice the negative player margin on both axes, so the -999 sentinels usually fail
        // the test. Ball and highlight entries are always kept.
        drawCount = 0;
        for (int k = 0; k < 58; k++) {
            if ((k < 22 || k == 53) && screenPos[k][0] > -marginX && screenPos[k][0] < screenWidth + marginX && screenPos[k][1] > -marginY
                    && screenPos[k][1] < clipHeight + marginY || k >= 22 && k < 44 && screenPos[k][0] > -marginX << 1 && screenPos[k][1] > -marginX << 1
                    || k >= 49 && k < 53 && screenPos[k][0] > -gaugeX && screenPos[k][0] < screenWidth + gaugeX && screenPos[k][1] > -gaugeY
                    && screenPos[k][1] < clipHeight + gaugeY || k >= 54 && k < 58 && screenPos[k][0] > -cornerFlagWidth && screenPos[k][0] < screenWidth + cornerFlagWidth
                    && screenPos[k][1] > -cornerFlagHeight && screenPos[k][1] < clipHeight + cornerFlagHeight || k >= 44 && k < 46 || k >= 46 && k < 49) {
                if (k < 22) {
                    drawList[drawCount][0] = 0;
                    drawList[drawCount][1] = k / 11;
                    // The expression equals k % 11, the player index within the team.
                    drawList[drawCount][2] = (k - k / 11 * 11) % 11;
                    advanceAnimFrame(ActorStateMachine.actorSlots[drawList[drawCount][1]][drawList[drawCount][2]]);
                } else if (k < 44) {
                    int shadow = k - 22;
                    drawList[drawCount][0] = 1;
                    drawList[drawCount][1] = shadow / 11;
                    drawList[drawCount][2] = (shadow - shadow / 11 * 11) % 11;
                } else if (k == 44) {
                    drawList[drawCount][0] = 2;
                } else if (k == 45) {
                    drawList[drawCount][0] = 3;
                } else if (k == 46) {
                    drawList[drawCount][0] = 4;
                } else if (k == 47) {
                    drawList[drawCount][0] = 5;
                } else if (k == 48) {
                    drawList[drawCount][0] = 6;
                } else if (k < 53) {
                    // Goal posts become types 7 to 10 and flags become types 13 to 16. Type 11 is
                    // never produced here.
                    drawList[drawCount][0] = k - 49 + 7;
                } else if (k == 53) {
                    drawList[drawCount][0] = 12;
                    drawList[drawCount][1] = GameLogic.getActiveTeam();
                    // The official is stored with the user team and its own field 13 in the team
                    // and index columns.
                    drawList[drawCount][2] = ActorStateMachine.substitutes[ActorStateMachine.phase][13];
                } else if (k < 58) {
                    drawList[drawCount][0] = k - 54 + 13;
                }
                drawList[drawCount][3] = k;
                drawCount++;
            }
        }
        // All slots are cleared every frame, since the placement loop treats any non-negative byte
        // as occupied.
        for (int k = 0; k < slotCount; k++) {
            depthSlots[k] = -1;
        }
        int cursor = 0;
        // Place each entry into a free depth slot, searching up or down from its row.
        for (byte entry = 0; entry < drawCount; entry++) {
            int depth;
            // Entries below the sort area all share the bottom row. The three highlight types are
            // then forced into the extra 40 rows past screenHeight so they come last.
            if ((depth = screenPos[drawList[entry][3]][1]) > screenHeight) {
                depth = screenHeight;
            }
            if (drawList[entry][0] == 4) {
                depth = screenHeight + 39;
            } else if (drawList[entry][0] == 5) {
                depth = screenHeight + 38;
            } else if (drawList[entry][0] == 6) {
                depth = screenHeight + 37;
            }
            int slot;
            // Each slot covers two rows. For example screen y 150 gives slot 75, and a negative y
            // clamps to slot 0.
            if ((slot = depth >> 1) < 0) {
                slot = 0;
            }
            if (slot < slotCount) {
                // On a collision, entries in the lower three quarters of the area (depth at least
                // screenHeight / 4) probe toward smaller slots and are drawn earlier, while entries
                // near the top probe toward larger ones. With screenHeight 200, a second entry at y
                // 150 lands in slot 74.
                while (depthSlots[slot] >= 0) {
                    if (depth >= screenHeight >> 2) {
                        slot--;
                        continue;
                    }
                    slot++;
                }
                depthSlots[slot] = entry;
            }
        }
    }

    /**
     * Draws every sorted entry unless hidden is set, in three passes over depthSlots in ascending
     * order. Because all shadows come from the first two passes, no shadow is ever drawn over a
     * sprite. While recording, and when Device.screen is not 7, each draw appends one record
     * to eventLog.
     */
    private static void drawObjects(Graphics graphics, boolean hidden) {
        if (!hidden) {
            int count = 0;
            for (int team = 0; team < 2; team++) {
                for (int index = 0; index < 11; index++) {
                    drawnPlayers[team][index] = false;
                }
            }
            for (int slot = 0; slot < slotCount; slot++) {
                byte entry;
                // Type 1 entries are ground points of airborne players. Their shadow is drawn at
                // the ground point, not under the raised sprite.
                if ((entry = depthSlots[slot]) >= 0 && drawList[entry][0] == 1) {
                    int[] player;
                    calculateDisplayFrame(player = ActorStateMachine.actorSlots[drawList[entry][1]][drawList[entry][2]]);
                    int frame = 0;
                    // Shadow frame 0 is used except in animation states 16 and 27, which take a
                    // frame derived from fields 17 and 50.
                    if (player[51] == 16 || player[51] == 27) {
                        frame = 1 + (7 + (player[17] + 16 >> 5) & 7) * 8 + (player[50] & 7);
                    }
                    if (orientation != 1 && orientation != 2) {
                        graphics.setClip(0, 0, 240, clipHeight);
                    } else {
                        graphics.setClip(0, 0, 240, 320);
                    }
                    ghostSprite.drawCell(graphics, screenPos[drawList[entry][3]][0] - ghostSprite.getCellWidth(frame) + 4, screenPos[drawList[entry][3]][1] - ghostSprite.getCellHeight(frame) + 2, frame, 0, 20,
                            0);
                    drawnPlayers[drawList[entry][1]][drawList[entry][2]] = true;
                    if (recording && Device.screen != 7) {
                        // 512 is type 1 shifted left by 9, the same header layout used by the
                        // other records.
                        eventLog[recordCursor + 0] = 512;
                        eventLog[recordCursor + 1] = (short) screenPos[drawList[entry][3]][0];
                        eventLog[recordCursor + 2] = (short) screenPos[drawList[entry][3]][1];
                        eventLog[recordCursor + 3] = (short) frame;
                        recordCursor = (recordCursor + 4) % 2880;
                    }
                }
            }
            for (int slot = 0; slot < slotCount; slot++) {
                byte entry;
                // Covers grounded players and the official. Players flagged in the first pass
                // already have their shadow.
                if ((entry = depthSlots[slot]) >= 0 && (drawList[entry][0] == 0 || drawList[entry][0] == 12) && !drawnPlayers[drawList[entry][1]][drawList[entry][2]]) {
                    int[] player;
                    calculateDisplayFrame(player = ActorStateMachine.actorSlots[drawList[entry][1]][drawList[entry][2]]);
                    int frame = 0;
                    if (player[51] == 16 || player[51] == 27) {
                        frame = 1 + (7 + (player[17] + 16 >> 5) & 7) * 8 + (player[50] & 7);
                    }
                    if (orientation != 1 && orientation != 2) {
                        graphics.setClip(0, 0, 240, clipHeight);
                    } else {
                        graphics.setClip(0, 0, 240, 320);
                    }
                    ghostSprite.drawCell(graphics, screenPos[drawList[entry][3]][0] - ghostSprite.getCellWidth(frame) + 4, screenPos[drawList[entry][3]][1] - ghostSprite.getCellHeight(frame) + 2, frame, 0, 20,
                            0);
                }
            }
            for (int slot = 0; slot < slotCount; slot++) {
                byte entry;
                if ((entry = depthSlots[slot]) >= 0) {
                    if (drawList[entry][0] != 0 && drawList[entry][0] != 12) {
                        if (drawList[entry][0] == 2) {
                            if (orientation != 1 && orientation != 2) {
                                graphics.setClip(0, 0, 240, clipHeight);
                            } else {
                                graphics.setClip(0, 0, 240, 320);
                            }
                            // Ball flag 0x20000 hides both the ball and its shadow. Type 3 entries
                            // match no branch in this pass, so the ball is drawn at the depth of
                            // its ground entry.
                            if ((ActorStateMachine.objectState[10] & 0x20000) == 0) {
                                if (recording && Device.screen != 7) {
                                    eventLog[recordCursor + 0] = (short) (drawList[entry][0] << 9 | 0);
                                    eventLog[recordCursor + 1] = (short) screenPos[drawList[entry][3]][0];
                                    eventLog[recordCursor + 2] = (short) screenPos[drawList[entry][3]][1];
                                    // Packs the carrier's field 54 with the carrier's team bit,
                                    // for example field 54 = 3 on team 1 gives 7.
                                    int carrierLook = ActorStateMachine.actorSlots[ActorStateMachine.objectState[14] & 1][ActorStateMachine.objectState[14] >> 1][54] << 1 | ActorStateMachine.objectState[14] & 1;
                                    eventLog[recordCursor + 3] = (short) carrierLook;
                                    recordCursor = (recordCursor + 4) % 2880;
                                }
                                // Shadow frame 64 is centred on the ground point by halving its
                                // pivot.
                                ghostSprite.drawCell(graphics, screenPos[drawList[entry][3]][0] - (ghostSprite.getCellWidth(64) >> 1) - 2,
                                        screenPos[drawList[entry][3]][1] - ghostSprite.getCellHeight(64) + 1, 64, 0, 20, 0);
                                // The ball is re-cameraTarget at its real height, and the shift of 3
                                // and 5 moves the point to the corner of the 7 by 7 image.
                                setTargetFromWorld(ActorStateMachine.objectState[0], ActorStateMachine.objectState[1], ActorStateMachine.objectState[2]);
                                cameraTarget[0] -= cameraX;
                                cameraTarget[1] -= cameraY;
                                cameraTarget[0] -= 3;
                                cameraTarget[1] -= 5;
                                // Bits 2 and 3 of ball field 13 give four frames per spin value,
                                // so ballSpin 1 selects frames 4 to 7.
                                ballFrame = (ActorStateMachine.objectState[13] >> 2 & 3) + 4 * ballSpin;
                                if (recording && Device.screen != 7) {
                                    eventLog[recordCursor + 0] = (short) (drawList[entry][0] << 9 | 0);
                                    eventLog[recordCursor + 1] = (short) cameraTarget[0];
                                    eventLog[recordCursor + 2] = (short) cameraTarget[1];
                                    eventLog[recordCursor + 3] = (short) ballFrame;
                                    recordCursor = (recordCursor + 4) % 2880;
                                }
                                // Frames are stacked 7 pixels apart down the image, and overflow
                                // continues in a second column 7 pixels right. For example a
                                // 28-pixel-high image with frame 5 gives 35 > 28, so the source is
                                // (7, 7).
                                int srcX = ballFrame * 7 > ballImage.getHeight() ? 7 : 0;
                                int srcY = ballFrame * 7 > ballImage.getHeight() ? ballFrame * 7 - ballImage.getHeight() : ballFrame * 7;
                                drawImageRegion(graphics, ballImage, cameraTarget[0], cameraTarget[1], 7, 7, srcX, srcY, 0);
                            }
                        } else if (drawList[entry][0] != 4 && drawList[entry][0] != 5 && drawList[entry][0] != 6) {
                            if (drawList[entry][0] >= 7 && drawList[entry][0] <= 10) {
                                drawNet(graphics, drawList[entry][0] - 7, false);
                                if (recording && Device.screen != 7) {
                                    eventLog[recordCursor + 0] = (short) (drawList[entry][0] << 9 | 0);
                                    if (pauseFlag) {
                                        // A still goal is recorded as -1, otherwise as the current
                                        // frame of the goal animation.
                                        eventLog[recordCursor + 1] = (short) frameTable[frameGroup][frameIndex];
                                    } else {
                                        eventLog[recordCursor + 1] = -1;
                                    }
                                    eventLog[recordCursor + 2] = 0;
                                    eventLog[recordCursor + 3] = 0;
                                    recordCursor = (recordCursor + 4) % 2880;
                                }
                            } else if (drawList[entry][0] >= 13 && drawList[entry][0] <= 16) {
                                drawCornerFlag(graphics, drawList[entry][0] - 13);
                                if (recording && Device.screen != 7) {
                                    eventLog[recordCursor + 0] = (short) (drawList[entry][0] << 9 | 0);
                                    eventLog[recordCursor + 1] = 0;
                                    eventLog[recordCursor + 2] = 0;
                                    eventLog[recordCursor + 3] = 0;
                                    recordCursor = (recordCursor + 4) % 2880;
                                }
                            }
                        } else {
                            // Highlight types 4 to 6 draw nothing here; only their view position
                            // is kept.
                            cursorPositions[(drawList[entry][0] - 4) * 2 + 0] = (short) screenPos[drawList[entry][3]][0];
                            cursorPositions[(drawList[entry][0] - 4) * 2 + 1] = (short) screenPos[drawList[entry][3]][1];
                        }
                    } else {
                        int[] player;
                        if (drawList[entry][0] == 0) {
                            player = ActorStateMachine.actorSlots[drawList[entry][1]][drawList[entry][2]];
                        } else {
                            player = ActorStateMachine.substitutes[ActorStateMachine.phase];
                        }
                        int frame = calculateDisplayFrame(player);
                        int keeper = 0;
                        // Index 0 in a team marks the keeper, which sets bit 5 of the style.
                        if (drawList[entry][2] == 0) {
                            keeper = 1;
                        }
                        // Style bits: 8 team parity, 6-7 the low bits of animLengths column 1 for
                        // the animation state, 5 keeper, 1-4 and 0 fields of player word 44.
                        int style = (drawList[entry][1] & 1) << 8 | (animLengths[player[51]][1] & 3) << 6 | (keeper & 1) << 5
                                | (player[44] >> 3 & 3) << 3 | (player[44] >> 1 & 3) << 1 | player[44] & 1;
                        if (orientation != 1 && orientation != 2) {
                            graphics.setClip(0, 0, 240, clipHeight);
                        } else {
                            graphics.setClip(0, 0, 240, 320);
                        }
                        boolean marked = (player[10] & 0x2000) != 0;
                        // The screen point becomes the bottom-centre of the sprite by shifting 24
                        // left and 48 up.
                        drawPlayer(graphics, screenPos[drawList[entry][3]][0] - 24, screenPos[drawList[entry][3]][1] - 48, frame, style, marked);
                        if (recording && Device.screen != 7) {
                            if (drawList[entry][2] == 0) {
                                // 0x1600 is 11 shifted left by 9, so keepers are recorded as type
                                // 11 with the 9-bit style below it.
                                eventLog[recordCursor + 0] = (short) (0x1600 | style & 0x1ff);
                            } else {
                                eventLog[recordCursor + 0] = (short) (0 | style & 0x1ff);
                            }
                            eventLog[recordCursor + 1] = (short) screenPos[drawList[entry][3]][0];
                            eventLog[recordCursor + 2] = (short) screenPos[drawList[entry][3]][1];
                            // Frame in the upper bits, the 0x2000 mark flag in bit 1, and in bit 0
                            // whether this player's shadow came from the airborne pass.
                            eventLog[recordCursor + 3] = (short) (frame << 2 | ((player[10] & 0x2000) != 0 ? 1 : 0) << 1
                                    | (drawnPlayers[drawList[entry][1]][drawList[entry][2]] ? 1 : 0));
                            recordCursor = (recordCursor + 4) % 2880;
                        }
                    }
                }
            }
        }
    }

    /**
     * In game mode 5, outside screen 7, queues a scene request to GameRenderer that depends on Progress.stage.
     */
    private static void updateSpeech() {
        if (Device.screen != 7 && GameLogic.gameMode == 5) {
            // Stage 1 requeues message 576 with the stage parameter on every call.
            if (Progress.stage == 1) {
                GameRenderer.gameState[2] = 576;
                GameRenderer.gameState[3] = Progress.messageText;
                GameRenderer.changeScene(5);
                GameRenderer.dirtyFlag = 1;
                return;
            }
            // Stage 4 queues message 506 once; storing 506 in values[2] stops the repeat on later
            // calls.
            if (Progress.stage == 4 && GameRenderer.gameState[2] != 506) {
                GameRenderer.gameState[2] = 506;
                GameRenderer.gameState[3] = 0;
                GameRenderer.changeScene(5);
                GameRenderer.dirtyFlag = 1;
                return;
            }
            // Stages 6 and 7 queue type 14 on every call without setting any values.
            if (Progress.stage == 6 || Progress.stage == 7) {
                GameRenderer.changeScene(14);
                GameRenderer.dirtyFlag = 1;
            }
        }
    }

    /**
     * Queues a type 7 scene request for the clip id eventType + eventId, the same
     * base-plus-offset form react uses, and sets phase 84 rather than react's 42.
     */
    public static void queueEvent(int eventType, int eventId) {
        GameRenderer.changeScene(7);
        GameRenderer.flags[0] = eventType + eventId;
        GameRenderer.dirtyFlag = 1;
        setPhase(0, 84);
    }

}
