/*
 * Runs the application's main loop on a canvas. The constructor initialises the other subsystems
 * and enters the boot loading screen, and one thread then repeats update, repaint, serviceRepaints
 * and a pacing sleep until gameThread is cleared. Two static values steer everything: state is the
 * lifecycle (init, running, background, exit) and screen picks which loading, menu, game or
 * overlay logic runs. setScreen does one-time setup when a screen is entered, updateScreen
 * advances it once per frame, and paint draws it only while the state is running. Key events
 * become bit flags in SoundManager, which the update step reads and then publishes to GameLogic.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Device extends FullScreenCanvas implements Runnable {
    /**
     * The loop in run continues while this is non-null; stopGame clears it and startGame creates a
     * thread only when it is null.
     */
    private static Thread gameThread;
    /**
     * Set by setState(STATE_INIT); until then paint draws nothing.
     */
    private static boolean ready;

    /**
     * Lifecycle value, one of the STATE_ constants, kept apart from screen so a backgrounded app
     * still knows which screen it was on.
     */
    private static int state;

    private static final int STATE_INIT = 1;
    private static final int STATE_RUNNING = 2;
    private static final int STATE_BACKGROUND = 3;
    private static final int STATE_EXIT = 4;

    public static ProjectMain midlet;

    /**
     * Current SCREEN_ value; SoundManager.updateKeyState compares it with 6, the game screen.
     */
    public static int screen;
    private static Image logoImage;
    private static int logoIndex;
    private static int logoStart;
    /**
     * Milliseconds each logo stays up; with debug logging on it is 1 ms, so the logos pass almost
     * at once.
     */
    private static final int logoDelay = DebugLog.enabled?1: 3000;
    /**
     * Loading step counter: setScreen puts it at -2, so the first loading frame only reaches -1
     * and the second reaches 0, where the common data is loaded.
     */
    public static int tick;
    private static int tickLimit;
    /**
     * Passed to each GameRenderer.loadSection call and reset to -1 when a loading screen finishes.
     */
    public static int selected = -1;
    /**
     * Cleared at the start of every loading frame and checked after that frame's step has run.
     */
    public static int skipRequested;

    /**
     * Screen that setScreen enters when the current loading screen finishes.
     */
    private static int phase;
    /**
     * First argument to GameRenderer.loadSection: 2 for boot loading, 1 for menu loading, 3 for
     * game loading.
     */
    private static int trackIndex;

    /**
     * Set at game loading step 5; from then on paint also renders GameRenderer over the progress
     * bar.
     */
    public static boolean waitingInput = false;

    private static final int SCREEN_BOOT_LOADING = 0;
    private static final int SCREEN_START = 1;
    private static final int SCREEN_LOGOS = 2;
    private static final int SCREEN_MENU_LOADING = 3;
    private static final int SCREEN_MENU = 4;
    private static final int SCREEN_GAME_LOADING = 5;
    private static final int SCREEN_GAME = 6;
    private static final int SCREEN_GAME_MENU = 7;
    private static final int SCREEN_OVERLAY = 8;

    public static boolean paused;

    private static long fpsWindowStart;
    private static int framesCounted;
    private static int fps;
    public static boolean showFps;

    /**
     * Time the previous frame's sleep ended, so the next elapsed value measures only update and
     * paint time.
     */
    private static long lastFrameTime;
    /**
     * Skips a paint that starts while another is still drawing.
     */
    private static volatile boolean painting;

    /**
     * Frames left before sounds are reloaded: updateScreen decrements it every running frame and
     * handleConfirm sets it to 12; from its start value of -1 it only falls further below zero
     * until then.
     */
    public static int exitCountdown = -1;
    /**
     * When set, the run loop hands this URL to platformRequest after the current frame and then
     * exits the application.
     */
    public static String pendingUrl = null;

    /**
     * Initialises the subsystems in this order, then enters the boot loading screen and the init
     * state; setState(STATE_INIT) sets ready, which lets paint start drawing.
     */
    public Device(ProjectMain owner) {
        midlet = owner;

        SoundManager.initKeyMap(midlet);
        ResourceLoader.init(midlet);
        MathUtil.init();
        GameLogic.init();


        ResourceLoader2.init();
        ActorStateMachine.init();

        Packer.init(midlet);

        GameRenderer.init();

        Platform.loadTables();

        setScreen(SCREEN_BOOT_LOADING);
        setState(STATE_INIT);
    }

    /**
     * Synchronized with stopGame so two calls cannot both see a null thread and start two loops.
     */
    public final synchronized void startGame() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * The run loop sees the null on its next check and ends after finishing the current frame.
     */
    public final synchronized void stopGame() {
        gameThread = null;
    }

    public final void keyRepeated(int i) {
    }

    /**
     * Clears the mapped key bit; a code with no entry in SoundManager's table changes nothing.
     */
    public final void keyReleased(int i) {

        SoundManager.setKey(i, false);
    }

    /**
     * Debug builds use codes -6 and -7 to simulate hiding and showing. Code -11 is remapped during
     * the game, overlay keys go to the overlay callback instead of setting key bits, and every
     * code, after remapping, is also fed to GameLogic.matchKeySequence.
     */
    public final void keyPressed(int i) {

        if (DebugLog.enabled) {
            if (i == -6) {
                if (DebugLog.enabled) System.out.println("HIDE NOTIFY");
                hideNotify();
            } else if (i == -7) {
                if (DebugLog.enabled) System.out.println("SHOW NOTIFY");
                showNotify();
            }
        }
        // during the game the -11 key is mapped onto a soft key depending on the open menu
        if (screen == SCREEN_GAME && i == -11) {
            // Captain flags 12 and 2 turn -11 into -7; flag 13 switches to scene 12 and keeps -11,
            // which SoundManager masks to 501 and maps to KEY_CLEAR; any other flag turns it into
            // -6.
            if (GameRenderer.captainFlag == 12 ||
                    GameRenderer.captainFlag == 2) {
                i = -7;
            } else if (GameRenderer.captainFlag == 13) {
                GameRenderer.changeScene(12);
            } else {
                i = -6;
            }
        }
        // While the overlay callback is active it alone receives the key, so no key bit is set for
        // the menu logic.
        if (screen == SCREEN_OVERLAY && GameRenderer.callback.active) {
            if (DebugLog.enabled) {
                if(i == Canvas.KEY_NUM9) {
                    setScreen(SCREEN_MENU);
                }
            }
            if(i == -11) {
                i = -7;
            }
            GameRenderer.callback.handleKey(i);
        } else {
            SoundManager.setKey(i, true);
        }
        if (DebugLog.enabled) {
            System.out.println("key code " + i);
        }

        // Receives the code after any remapping above.
        GameLogic.matchKeySequence(i);
    }

    /**
     * Reason 0 is the one SoundManager.pressBackKey accepts, so hiding the canvas backgrounds a
     * running app.
     */
    public final void hideNotify() {
        handleBack(0);
    }

    /**
     * Reason 0 lets SoundManager.pressOkKey accept, so showing the canvas again resumes a
     * backgrounded app.
     */
    public final void showNotify() {
        handleConfirm(0);
    }

    /**
     * Backgrounds a running app only when SoundManager.pressBackKey accepts the reason, which it
     * does just for 0, after clearing held keys, raising the pending back flag and closing every
     * audio player; a call with 2 or 3 leaves the state unchanged.
     */
    public static void handleBack(int reason) {

        if (state == STATE_RUNNING &&
                SoundManager.pressBackKey(reason)) {

            setState(STATE_BACKGROUND);
        }
    }

    /**
     * Resumes only from the background and only for reason 0; both key sets are cleared so keys
     * pressed while hidden do not act on return.
     */
    public static void handleConfirm(int reason) {

        if (state == STATE_BACKGROUND &&
                SoundManager.pressOkKey(reason)) {

            SoundManager.heldKeys = 0;
            SoundManager.keyBits = 0;

            setState(STATE_RUNNING);

            // The audio players were closed on going to the background, so updateScreen reloads
            // the sounds when this reaches 0, twelve running frames later.
            exitCountdown = 2 * 6;
        }
    }

    /**
     * Paces the loop. On the game screen it sleeps the rest of an 84 ms frame: elapsed 30 gives a
     * 54 ms sleep, while elapsed 100 gives -16, clamped to 1 ms. Other screens sleep just 1 ms. It
     * also counts frames per one-second window for the fps display.
     */
    private static void throttleFrame() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastFrameTime;

        // a long gap between frames means the application was suspended
        if (elapsed > 2500L) {

            handleBack(2);
        }
        now = System.currentTimeMillis();
        if(now - fpsWindowStart >= 1000L) {
            fps = framesCounted / 1;
            framesCounted = 0;
            fpsWindowStart = System.currentTimeMillis();
        }
        framesCounted++;

        long targetFrameMs;
        if(screen == SCREEN_GAME) {
            targetFrameMs = 84L - elapsed;
        } else {
            targetFrameMs = 1L;
        }

        if(targetFrameMs < 1L) {
            targetFrameMs = 1L;
        }


        try {
            if (targetFrameMs > 0L) {
                Thread.sleep(targetFrameMs);
            }
        } catch (Exception ignored) {}

        // Taken after sleeping so the next frame's elapsed excludes the sleep.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Resets the clip to the full 240x320 screen, since screen drawing may leave it narrowed, then
     * draws white text on a black box at the top left; anchor 20 is Graphics.TOP|LEFT.
     */
    private static void drawFps(Graphics g) {
        if(showFps) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 48, 16);
            g.setColor(255, 255, 255);
            g.drawString("" + fps + " fps", 0, 0, 20);
        }
    }

    /**
     * Each pass updates, repaints and waits for the paint through serviceRepaints, so the frame is
     * drawn before throttleFrame sleeps. Any exception leaving a frame ends the loop, since the
     * catch is outside the while.
     */
    public final void run() {
        try {
            while (gameThread != null) {
                updateFrame();
                repaint();
                serviceRepaints();
                throttleFrame();

                // The 500 ms sleep and yield give the platform time to take the request; a failed
                // request is ignored and the exit still happens.
                if (pendingUrl != null) {
                    try {
                        midlet.platformRequest(pendingUrl);
                        Thread.sleep(500L);
                        Thread.yield();
                    } catch (Exception ignored) {}

                    gameThread = null;
                    midlet.exitApp();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Draws only once ready is set. It first compares visibility with the state, calling
     * handleBack for a hidden canvas and handleConfirm for a visible backgrounded one, both with
     * reason 3. Screens are drawn only in the running state; any other state gets a black screen.
     */
    public final void paint(Graphics g) {
        try {

            if (ready) {

                if (!isShown()) {

                    handleBack(3);
                } else if (state == STATE_BACKGROUND) {

                    handleConfirm(3);
                }

                if (!painting) {
                    painting = true;

                    switch (state) {

                        case STATE_RUNNING:

                            switch (screen) {

                                case SCREEN_BOOT_LOADING:

                                case SCREEN_MENU_LOADING:
                                    GameRenderer.drawProgressBar(g, tick, tickLimit);
                                    break;

                                case SCREEN_START:
                                case SCREEN_MENU:
                                    GameRenderer.render(g);
                                    break;

                                case SCREEN_LOGOS:
                                    drawLogo(g);
                                    break;

                                case SCREEN_GAME_LOADING:
                                    GameRenderer.drawProgressBar(g, tick, tickLimit);

                                    // From step 5 on, GameRenderer draws over the bar with
                                    // dirtyFlag forced to 1.
                                    if (waitingInput) {
                                        GameRenderer.dirtyFlag = 1;
                                        GameRenderer.render(g);
                                    }
                                    break;

                                case SCREEN_GAME:
                                    try {
                                        Platform.draw(g);
                                    } catch (Exception ex) {
                                        if (DebugLog.enabled) {
                                            DebugLog.log("render error   " + ex);
                                            ex.printStackTrace();
                                        }
                                    }

                                    break;

                                case SCREEN_GAME_MENU:

                                    // The game scene under the menu is redrawn only while
                                    // dirtyFlag is positive; the menu itself is rendered on every
                                    // paint.
                                    if (GameRenderer.dirtyFlag > 0) {

                                        try {
                                            Platform.draw(g);
                                        } catch (Exception ex) {

                                            if (DebugLog.enabled) {
                                                DebugLog.log("error in render");
                                                ex.printStackTrace();
                                            }
                                        }
                                    }

                                    GameRenderer.render(g);

                                    break;

                                case SCREEN_OVERLAY:

                                    if (GameRenderer.callback.active) {

                                        GameRenderer.callback.draw(g);
                                    }

                                    break;
                            }
                            drawFps(g);
                            break;

                        default:
                            g.setColor(0);
                            g.setClip(0, 0, 240, 320);
                            g.fillRect(0, 0, 240, 320);
                            break;
                    }

                    painting = false;
                }
            }
        } catch (Exception ignored) {
            // A paint that failed part way must not keep every later paint from drawing.
            painting = false;
        }
    }

    /**
     * Clears held keys on each change so the key that caused it does not carry over. STATE_INIT
     * sets ready, STATE_RUNNING sets GameRenderer.dirtyFlag to 5, and STATE_BACKGROUND acts only
     * on the game screen.
     */
    public static void setState(int newState) {

        SoundManager.heldKeys = 0;

        state = newState;

        switch (state) {
            case STATE_INIT:
                ready = true;
                break;
            case STATE_RUNNING:
                GameRenderer.dirtyFlag = 5;
                break;
            case STATE_BACKGROUND:


                // In game state 128, GameLogic.setState(128, -1, -1, -1) runs unless the captain
                // flag is 13, 2 or 12; in any other game state gameState[1] is zeroed and
                // keyLatched is set, so the next running game frame opens the game menu.
                if (screen == SCREEN_GAME) {
                    if (GameLogic.gameState == 128) {
                        if (GameRenderer.captainFlag != 13 &&
                                GameRenderer.captainFlag != 2 &&
                                GameRenderer.captainFlag != 12) {

                            GameLogic.setState(128, -1, -1, -1);
                        }
                    } else {
                        GameRenderer.gameState[1] = 0;

                        GameLogic.keyLatched = true;
                    }
                }
                break;
        }
    }

    /**
     * Init loads sounds and moves to running in the same frame. While running, the screen is
     * updated with the back flag from SoundManager as its cancel argument; the held keys are
     * copied into GameLogic.keyState last.
     */
    private void updateFrame() {
        SoundManager.updateKeyState();

        if (state == STATE_INIT) {
            initSounds();
            setState(STATE_RUNNING);
        }

        if (state == STATE_RUNNING) {
            // takePendingBack clears the flag, so a back or resume event reaches exactly one
            // frame.
            boolean cancel = SoundManager.takePendingBack();
            updateScreen(cancel);
        }

        if (state == STATE_EXIT) {
            midlet.exitApp();
            stopGame();
        }
        SoundManager.publishKeys();
    }

    /**
     * Both key sets are cleared first so the key that triggered the change does not act on the new
     * screen. Each loading screen resets tick to -2 and tickLimit to 16 and records which screen
     * follows; menu and game loading also unload renderer data and release the current track.
     */
    public static void setScreen(int newScreen) {

        SoundManager.heldKeys = 0;
        SoundManager.keyBits = 0;

        screen = newScreen;

        switch (screen) {

            case SCREEN_BOOT_LOADING:
                tick = -2;
                trackIndex = 2;
                tickLimit = 16;
                phase = SCREEN_START;
                break;

            case SCREEN_LOGOS:
                resetLogo();
                break;

            case SCREEN_MENU_LOADING:
                GameRenderer.unload();
                tick = -2;
                trackIndex = 1;
                tickLimit = 16;
                phase = SCREEN_MENU;
                SoundManager.releaseTrack();
                break;

            case SCREEN_MENU:
                GameRenderer.cachedStrip = -1;


                // The event sound starts only when no track is playing, so entering the menu does
                // not restart a track that is already on.
                if(!SoundManager.isPlaying()) {
                    GameLogic.playEventSound(0);
                }

                GameRenderer.clearLoadingImage();
                break;

            case SCREEN_GAME_LOADING:
                GameRenderer.unload();
                tick = -2;
                trackIndex = 3;
                skipRequested = 0;
                tickLimit = 16;
                phase = SCREEN_GAME;
                waitingInput = false;
                paused = false;
                SoundManager.releaseTrack();
                break;

            case SCREEN_GAME:
                if (GameRenderer.changed) {
                    GameRenderer.applySetup();
                }

                // && binds tighter than ||, so this reads (gameMode 5 and keyFocus 2) or (keyFocus
                // 3 and stage 7); message 507 with Progress.messageText is then shown through
                // scene 5.
                if (GameLogic.gameMode == 5 &&
                        Progress.keyFocus == 2 ||
                        Progress.keyFocus == 3 &&
                                Progress.stage == 7) {

                    GameRenderer.gameState[2] = 507;
                    GameRenderer.gameState[3] = Progress.messageText;
                    GameRenderer.changeScene(5);
                }
                break;

            case SCREEN_GAME_MENU:
                // Modes 3, 2 and 5, or captain flag 14, open scene 14 when keyFocus is 6 or 7 and
                // scene 3 otherwise; the remaining cases open scene 0.
                if (GameLogic.gameMode == 3 ||
                        GameLogic.gameMode == 2 ||
                        GameLogic.gameMode == 5 ||
                        GameRenderer.captainFlag == 14) {

                    if (Progress.keyFocus == 6 ||
                            Progress.keyFocus == 7) {

                        GameRenderer.changeScene(14);
                    } else {
                        GameRenderer.changeScene(3);
                    }
                } else if (GameLogic.gameMode == 3) {
                    GameRenderer.changeScene(3);
                } else {
                    GameRenderer.changeScene(0);
                }
                break;

            // Marks stage 1 in Packer and opens the overlay callback; updateScreen marks stage 3
            // and returns to the menu once the callback is no longer active.
            case SCREEN_OVERLAY:
                Packer.setStage(1);
                GameRenderer.callback.open();
                break;
        }
    }

    /**
     * cancel is true on the frame after a back or resume event. Menu-type screens pass the held
     * keys to GameRenderer and then clear them, so each press acts once.
     */
    private static void updateScreen(boolean cancel) {

        SoundManager.updateKeyState();

        --exitCountdown;

        // sounds are reloaded a few frames after returning from the background
        if (exitCountdown == 0) {

            loadSounds();
        }

        switch (screen) {

            case SCREEN_BOOT_LOADING:

            case SCREEN_MENU_LOADING:

            case SCREEN_GAME_LOADING:

                updateLoading();

                break;

            // The game menu forces dirtyFlag to 1 each frame, then shares the menu key handling
            // below.
            case SCREEN_GAME_MENU:
                GameRenderer.dirtyFlag = 1;
                // falls through
            case SCREEN_START:
            case SCREEN_MENU:
                if(screen == SCREEN_MENU) {
                    // Restarts the menu's event sound on the frame the post-background reload
                    // happens, since loadTracks released the previous track.
                    if(exitCountdown == 0) {
                        GameLogic.playEventSound(0);
                    }
                }

                GameRenderer.handleKey(SoundManager.heldKeys, cancel);
                SoundManager.heldKeys = 0;
                break;

            case SCREEN_LOGOS:
                updateSplash();

                break;
            case SCREEN_GAME:
                // Set when the app went to the background mid-game; consumed here to open the game
                // menu instead of ticking the game.
                if (GameLogic.keyLatched) {

                    GameLogic.keyLatched = false;

                    setScreen(SCREEN_GAME_MENU);
                } else {

                    // Parsed as (gameMode 5 and keyFocus 2 or 4) or (keyFocus 3 and stage 7); in
                    // those cases GameRenderer also receives the keys before the game tick.
                    if (GameLogic.gameMode == 5
                            &&
                            (Progress.keyFocus == 2 ||
                                    Progress.keyFocus == 4) ||
                            Progress.keyFocus == 3 &&
                                    Progress.stage == 7) {

                        GameRenderer.handleKey(SoundManager.heldKeys, cancel);
                    }

                    GameLogic.tick(cancel);
                }

                // Runs on every game-screen frame, including the one that opens the game menu.
                Platform.update();

                break;

            case SCREEN_OVERLAY:

                if (exitCountdown == 0) {

                    GameLogic.playEventSound(0);
                }

                if (GameRenderer.callback.active) {

                    // Adds 100 ms to each overlay frame on top of the throttle's 1 ms sleep.
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                    }

                    GameRenderer.callback.update();
                } else {
                    Packer.setStage(3);

                    setScreen(SCREEN_MENU);
                }

                break;
        }
        SoundManager.publishKeys();
    }

    private static void initSounds() {
        loadSounds();
    }

    /**
     * Builds the base names snd0 to snd8; SoundManager tries each with .wav and then .mid.
     */
    private static void loadSounds() {
        String[] pattern = new String[9];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = "snd" + i;
        }
        SoundManager.loadTracks(pattern, pattern.length);
    }

    /**
     * tick rises by one per frame: tick 0 loads common data and unloads Platform data, ticks 0 to
     * 15 load this screen's sections, and once isFinished holds the screen switches to phase.
     */
    private static void updateLoading() {
        tick++;
        skipRequested = 0;

        // A failure or a skip request at step 0 sets tick to -1, so the next frame runs step 0
        // again.
        if (tick == 0) {
            try {

                switch (screen) {

                    case SCREEN_BOOT_LOADING:
                    case SCREEN_MENU_LOADING:
                    case SCREEN_GAME_LOADING:
                        GameRenderer.loadCommon();
                        Platform.unload();
                        break;
                }

                if (skipRequested != 0) {

                    tick = -1;
                }
            } catch (Exception ignored) {

                tick = -1;
            }
        }

        if (isFinished()) {

            selected = -1;

            setScreen(phase);
        } else {

            // With tickLimit 16 this runs steps 0 to 15; frames at ticks 16 and 17 do nothing and
            // tick 18 finishes.
            if (tick >= 0 && tick < tickLimit) {

                switch (screen) {

                    case SCREEN_BOOT_LOADING:
                    case SCREEN_MENU_LOADING:
                        GameRenderer.loadSection(trackIndex, tick, selected, 0);

                        break;

                    case SCREEN_GAME_LOADING:
                        // Game loading splits its 16 steps: 0 to 5 are renderer sections using the
                        // screen orientation, 6 to 12 are Platform sections 0 to 6, and 13 to 15
                        // are GameLogic sections 0 to 2.
                        if (tick < 6) {

                            GameRenderer.loadSection(trackIndex, tick, selected, Platform.orientation);

                            if (tick == 5) {

                                GameRenderer.changeScene(4);

                                waitingInput = true;
                            }
                        } else if (tick < 13) {

                            Platform.loadSection(tick - 6);
                        } else if (tick < 16) {

                            GameLogic.loadSection(tick - 13);
                        }

                        Thread.yield();

                        break;
                }
            }
        }
        // a nonzero skipRequested makes the same loading step run again
        if (skipRequested != 0) {
            // The guard keeps tick at -1 after a failed step 0 instead of lowering it further.
            if (tick > 0) {
                tick--;
            }
        }
    }

    /**
     * True once tick reaches tickLimit + 2, e.g. 18 for a limit of 16, leaving two idle frames
     * after the last step.
     */
    public static boolean isFinished() {
        if (tick >= tickLimit + 2) {

            return true;
        }

        return false;
    }

    /**
     * A negative index makes the next updateSplash load the first logo at once.
     */
    private static void resetLogo() {

        logoIndex = -1;
        logoImage = null;
    }

    /**
     * Clears the screen to white and draws the current logo centred at x 120; anchor 3 is
     * Graphics.HCENTER|VCENTER.
     */
    private static void drawLogo(Graphics g) {

        g.setGrayScale(255);
        g.fillRect(0, 0, 240, 320);

        if (logoImage != null) {

            g.setClip(0, 0, 240, 320);

            int y = 160;

            if (logoIndex == 1 && GameRenderer.deviceType != 1) {

                // Logo 1 on devices other than type 1 is moved down by half of 20.5% of its height
                // and clipped to its top 79.5%, keeping the visible part centred: with height 200,
                // y becomes 180 and the clip covers 159 rows from row 80, hiding the bottom 41
                // rows.
                y = 160 + (logoImage.getHeight() * 205 / 1000) / 2;

                g.setClip(0, y - (logoImage.getHeight() / 2), 240, (logoImage.getHeight() * 795) / 1000);
            }

            g.drawImage(logoImage, 120, y, 3);
        }
    }

    /**
     * The first call loads common renderer data and the first logo; each later logo replaces the
     * previous one after logoDelay ms, and after the third the screen changes to menu loading.
     */
    private static void updateSplash() {

        int sound = -1;

        // Both times are truncated to int the same way, so the difference is the milliseconds
        // since the current logo appeared.
        int elapsed = (int) System.currentTimeMillis() - logoStart;

        if (logoIndex < 0) {

            GameRenderer.loadCommon();
        }

        if (elapsed > logoDelay ||

                logoIndex < 0) {

            logoIndex++;
            logoImage = null;

            // Indices 0 to 2 load /logo0.png to /logo2.png; reaching 3 sets sound, which here only
            // marks that the logos are done.
            if (logoIndex >= 3) {

                sound = 3;
            } else {

                logoImage = ResourceLoader.loadImage("/logo" + logoIndex + ".png");
            }

            logoStart = (int) System.currentTimeMillis();
        }

        if (sound >= 0) {

            setScreen(SCREEN_MENU_LOADING);
        }
    }
}
