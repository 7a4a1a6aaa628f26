/*
 * Keeps input and audio state in static fields. Key codes are masked to 9 bits and looked up in
 * keyMap to set or clear KEY_ bits in keyBits; once per frame updateKeyState folds them into
 * heldKeys, which Device and GameRenderer consume and publishKeys copies to GameLogic. The back
 * and resume handlers raise a one-shot pendingBack flag. Audio tracks are MMAPI players built from
 * bundled resources by loadTracks, with one current track started or released at a time.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class SoundManager {
    public static final int KEY_LEFT = 1;
    public static final int KEY_RIGHT = 2;
    public static final int KEY_UP = 4;
    public static final int KEY_DOWN = 8;
    public static final int KEY_FIRE = 16;
    public static final int KEY_SOFT_RIGHT = 32;
    public static final int KEY_SOFT_LEFT = 64;
    public static final int KEY_ZERO = 128;
    public static final int KEY_CLEAR = 256;

    private static short[] keyMap;

    /**
     * Keys for the current frame; consumers clear it after acting so a press is handled once.
     */
    public static int heldKeys;
    /**
     * Raised by pressBackKey and pressOkKey and returned once by takePendingBack.
     */
    private static boolean pendingBack;

    private static MIDlet midlet;
    private static boolean enabled;
    private static boolean vibrateEnabled;
    private static int trackCount;
    private static int currentTrack;
    private static boolean playing;
    private static Player[] players;
    private static String[] trackUrls;
    private static int[] trackTypes;

    private static final String[] extensions = {
            ".wav",
            ".mid"
    };
    private static final String[] mimeTypes = {
            "audio/x-wav",
            "audio/midi"
    };

    /**
     * Set by any press and cleared by updateKeyState, so a press released before the next frame
     * still counts.
     */
    public static boolean keysChanged;
    public static int keyBits;
    /** Frames since the player last scrolled a text; a scroll sets it back to 0. */
    public static int idleTime;
    /** Repeats left of a held key; the replay controls set it back to 0. */
    public static int repeatCount;

    public static void initKeyMap(MIDlet owner) {
        midlet = owner;
        // key codes are masked to 9 bits, so negative game key codes land at the end of the table
        keyMap = new short[512];
        keyMap[52] = KEY_LEFT;
        keyMap[54] = KEY_RIGHT;
        keyMap[50] = KEY_UP;
        keyMap[56] = KEY_DOWN;
        keyMap[53] = KEY_FIRE;
        // For example -3 & 0x1FF is 509, so key code -3 maps to KEY_LEFT.
        keyMap[509] = KEY_LEFT;
        keyMap[510] = KEY_DOWN;
        keyMap[508] = KEY_RIGHT;
        keyMap[511] = KEY_UP;
        keyMap[507] = KEY_FIRE;
        keyMap[506] = KEY_SOFT_LEFT;
        keyMap[505] = KEY_SOFT_RIGHT;
        keyMap['0'] = KEY_ZERO;
        keyMap[501] = KEY_CLEAR;
    }

    /**
     * Unmapped codes have a 0 entry, so pressing or releasing them changes no bits.
     */
    public static void setKey(int key, boolean press) {
        if (press) {
            keyBits |= keyMap[key & 0x1FF];
            keysChanged = true;
        } else {
            keyBits &= ~keyMap[key & 0x1FF];
        }
    }

    /**
     * Accepts only reason 0; since the players are closed, loadTracks must run again before sounds
     * can play.
     */
    public static boolean pressBackKey(int key) {
        if (key == 0) {
            heldKeys = 0;
            pendingBack = true;
            closeAllTracks();
            return true;
        }
        return false;
    }

    public static boolean pressOkKey(int key) {
        if (key == 0) {
            heldKeys = 0;
            pendingBack = true;
            return true;
        }
        return false;
    }

    public static boolean takePendingBack() {
        boolean v = pendingBack;
        pendingBack = false;
        return v;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean v) {
        enabled = v;
        if (!enabled) {
            releaseTrack();
        }
    }

    public static void setVibrateEnabled(boolean v) {
        vibrateEnabled = v;
    }

    /**
     * Bit 2 of flags makes the track loop; with sound disabled or an out-of-range track nothing
     * happens.
     */
    public static void playTrack(int track, int flags) {
        if (!enabled || track < 0 || track >= trackCount) {
            return;
        }
        startTrack(track, (flags & 2) != 0);
    }

    public static boolean isTrackLoaded(int track) {
        if (track < 0 || track >= trackCount || players[track] == null) {
            return false;
        }
        return true;
    }

    /**
     * Old players are stopped and closed using the previous trackCount before the arrays are
     * replaced. Each name is tried as .wav with audio/x-wav, then .mid with audio/midi; if both
     * fail the slot stays null and isTrackLoaded reports false.
     */
    public static void loadTracks(String[] baseNames, int count) {
        releaseTrack();
        closeAllTracks();
        currentTrack = -1;
        players = new Player[count];
        trackUrls = new String[count];
        trackTypes = new int[count];
        for (int i = 0; i < count; ++i) {
            // try each supported format until one can be loaded
            for (int fmt = 0; fmt < 2; ++fmt) {
                try {
                    trackUrls[i] = new String("/" + baseNames[i] + extensions[fmt]);
                    players[i] = Manager.createPlayer(midlet.getClass().getResourceAsStream(trackUrls[i]), mimeTypes[fmt]);
                    trackTypes[i] = fmt;
                } catch (Exception ex) {
                    trackUrls[i] = null;
                    players[i] = null;
                }
                if (players[i] != null) {
                    break;
                }
            }
        }
        trackCount = count;
    }

    /**
     * Stops and deallocates only the current player, leaving it open so it can be started again.
     */
    public static void releaseTrack() {
        try {
            if (currentTrack >= 0 && players[currentTrack] != null) {
                players[currentTrack].stop();
                players[currentTrack].deallocate();
            }
            currentTrack = -1;
            playing = false;
        } catch (Exception ex) {
        }
    }

    public static void closeAllTracks() {
        playing = false;
        try {
            for (int i = 0; i < trackCount; ++i) {
                if (players[i] != null) {
                    players[i].stop();
                    players[i].close();
                }
            }
        } catch (Exception ex) {
        }
    }

    public static boolean isPlaying() {
        return playing;
    }

    public static void vibrate(int ms) {
        if (!vibrateEnabled) {
            return;
        }
        Display.getDisplay(midlet).vibrate(ms);
    }

    /**
     * On the game screen, while KEY_SOFT_LEFT is not held, heldKeys mirrors the keys currently
     * down; on every screen any press since the last call is OR-ed in.
     */
    public static void updateKeyState() {
        if (Device.screen == 6 && (keyBits & 0x40) == 0) {
            heldKeys = keyBits;
        }
        if (keysChanged) {
            heldKeys |= keyBits;
            keysChanged = false;
        }
    }

    public static void publishKeys() {
        GameLogic.keyState = heldKeys;
    }

    /**
     * A loop count of -1 repeats without end and 1 plays once; currentTrack changes only when
     * start succeeds.
     */
    private static void startTrack(int track, boolean loop) {
        if (!enabled) {
            return;
        }
        if (players[track] != null) {
            try {
                // 400 is Player.STARTED: never interrupt a track that is still playing
                if (currentTrack >= 0 && players[currentTrack].getState() == 400) {
                    return;
                }

                if (loop) {
                    players[track].setLoopCount(-1);
                } else {
                    players[track].setLoopCount(1);
                }
                players[track].start();
                currentTrack = track;
                playing = true;
                return;
            } catch (Exception ex) {
                playing = false;
                return;
            }
        }
    }
}
