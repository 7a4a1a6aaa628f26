import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's 240x320 device with record stores in memory inside the test JVM, as its
 * headless start does, so that the game's classes find lcdui and rms as on the phone. launch
 * starts the game's MIDlet on it, as the phone does; the record stores outlive a launch, so a
 * second launch is a restart.
 */
final class Phone {
    private static Common common;

    static synchronized Common start() {
        if (common == null) {
            System.setProperty("java.awt.headless", "true");
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent display = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    return Phone.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            common = new Common(context);
            List<String> args = new ArrayList<String>();
            args.add("--rms");
            args.add("memory");
            args.add("--resizableDevice");
            args.add("240");
            args.add("320");
            DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
            common.initParams(args, device, J2SEDevice.class);
        }
        return common;
    }

    /** Starts ProjectMain, as the phone does when the player opens the game; a running one ends first. */
    static void launch() {
        if (Device.midlet != null && org.microemu.MIDletBridge.getMIDletContext(Device.midlet) != null) {
            Device.setState(4);
            waitFor("the running game to end", new Condition() {
                public boolean holds() {
                    return org.microemu.MIDletBridge.getMIDletContext(Device.midlet) == null;
                }
            }, 15000);
            pause(300);
        }
        List<String> args = new ArrayList<String>();
        args.add("--appclassloader");
        args.add("system");
        args.add("ProjectMain");
        start().initParams(args, null, J2SEDevice.class);
        common.initMIDlet(true);
        waitFor("the game's canvas", new Condition() {
            public boolean holds() {
                return Device.midlet != null && javax.microedition.lcdui.Display.getDisplay(Device.midlet).getCurrent() instanceof Device;
            }
        }, 10000);
    }

    /**
     * A key pressed and released on the game's canvas, then a few frames for the game to act. It is
     * held for more than two frames: a press released within one frame never reaches the game.
     */
    static void key(int code) {
        Device device = (Device) javax.microedition.lcdui.Display.getDisplay(Device.midlet).getCurrent();
        device.keyPressed(code);
        pause(200);
        device.keyReleased(code);
        pause(200);
    }

    /** The human side kicks off with FIRE, and open play begins. */
    static void kickOff() {
        waitForState(0x400000);
        key(-5);
        waitForState(2);
    }

    /** Waits for the match engine to enter a game state. */
    static void waitForState(final int state) {
        waitFor("game state " + state, new Condition() {
            public boolean holds() {
                return GameLogic.gameState == state;
            }
        }, 30000);
    }

    /** Waits for the game menu (Device's screen 7) to show a scene of the in-game menus. */
    static void waitForGameMenu(String what, final int scene, long ms) {
        waitFor(what, new Condition() {
            public boolean holds() {
                return Device.screen == 7 && GameRenderer.captainFlag == scene;
            }
        }, ms);
    }

    /** In open play, a shot flies into the goal at the y = 0 end; returns the team that scores. */
    static int scoreGoal() {
        int[] ball = ActorStateMachine.objectState;
        int defenders = (ActorStateMachine.teamFlags[0][0] & 1) == 0 ? 0 : 1;
        ball[10] = 0;
        ball[0] = 8471;
        ball[2] = 100;
        ball[3] = 0;
        ball[5] = 0;
        ball[4] = -900;
        ball[1] = 1000;
        waitFor("the goal", new Condition() {
            public boolean holds() {
                return GameLogic.gameState == 1 && GameLogic.substate == 512;
            }
        }, 5000);
        return defenders ^ 1;
    }

    /** Waits for a menu scene that is shown and takes keys: the boot menu on screen 1, menu 1 on 4. */
    static void waitForScene(final int menu, final int scene) {
        waitFor("menu " + menu + " scene " + scene, new Condition() {
            public boolean holds() {
                // The main menu is scene 2, or 3 when it also offers more games.
                int shown = menu == 1 && GameRenderer.captainFlag == 3 ? 2 : GameRenderer.captainFlag;
                return GameRenderer.currentTeam == menu && shown == scene && Device.screen == (menu == 2 ? 1 : 4);
            }
        }, 30000);
    }

    /** Ends a running game and empties the record stores, as on a phone the game never ran on. */
    static void wipe() throws Exception {
        start();
        String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; ++i) {
            javax.microedition.rms.RecordStore.deleteRecordStore(stores[i]);
        }
    }

    /** From a fresh start through the boot menu and, on a first start, the choice of My Team. */
    static void toMainMenu() {
        launch();
        waitFor("the boot menu", new Condition() {
            public boolean holds() {
                return GameRenderer.currentTeam == 2 && Device.screen == 1;
            }
        }, 30000);
        while (GameRenderer.currentTeam == 2) {
            key(-5);
            pause(300);
        }
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return GameRenderer.currentTeam == 1 && Device.screen == 4 && GameRenderer.captainFlag != 0;
            }
        }, 30000);
        while (GameRenderer.captainFlag == 18 || GameRenderer.captainFlag == 20) {
            key(-5);
            pause(300);
        }
        waitForScene(1, 2);
    }

    /** From the main menu, a match between two teams of the first league up to the match screen. */
    static void startMatch() {
        key(-5);
        waitForScene(1, 23);
        for (int i = 0; i < 4; ++i) {
            key(-2);
        }
        key(-5);
        playFromMatchStart();
    }

    /** From the scene before a match (Start match), through its first-time dialog, to the match screen. */
    static void playFromMatchStart() {
        waitForScene(1, 0);
        while (GameRenderer.currentTeam == 1 && Device.screen == 4) {
            key(-5);
            pause(300);
        }
        waitFor("the match screen", new Condition() {
            public boolean holds() {
                return Device.screen == 6;
            }
        }, 30000);
    }

    /** From the main menu, a new season in the first league, up to the season's menu. */
    static void toSeasonMenu() {
        key(-2);
        key(-2);
        key(-5);
        waitForScene(1, 21);
        key(-2);
        key(-2);
        key(-5);
        waitForScene(1, 25);
    }

    /** From the main menu of a fresh start, past the scenarios' first-visit intro to their choice. */
    static void toScenarios() {
        for (int i = 0; i < 3; ++i) {
            key(-2);
        }
        key(-5);
        waitForScene(1, 39);
        key(-5);
        waitForScene(1, 22);
    }

    /** From the main menu, the skill drills' tiers. */
    static void toDrillTiers() {
        for (int i = 0; i < 5; ++i) {
            key(-2);
        }
        key(-5);
        waitForScene(1, 11);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + Device.screen + ", menu " + GameRenderer.currentTeam + ", scene " + GameRenderer.captainFlag + ", state " + GameLogic.gameState + "/" + GameLogic.substate + ")");
            }
            pause(50);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
