/**
 * The state of a training lesson (game mode 5). GameRenderer picks the lesson in level and steps
 * phase, delay and tick; the lesson's progress in stage, keyFocus, messageText, shownResult and
 * hintText tells Device, Platform and GameRenderer which message, menu and face to show, and
 * shotType which shot the lesson's player makes.
 */
public final class Progress {
    /** The lesson, 0 to 14. */
    public static int level;
    /** The step within the lesson; 6 means the lesson is finished. */
    public static int phase;
    /** Frames to wait before the next step. */
    public static int delay;
    /** Frames spent in the current step. */
    public static int tick;
    /** Where the keys go: 2 the lesson's message, 3 the task (and a miss's result), 4 a pass's result. */
    public static int keyFocus;
    /** The lesson's stage: 1 its message, 4 the task, 6 passed (5 once shown) and 7 failed. */
    public static int stage;
    /** The text of the lesson's message. */
    public static int messageText;
    /** The result shown on the lesson's menu: 0 missed, 6 passed, 7 passed and the tier done. */
    public static int shownResult;
    /** The first text of the lesson's hints. */
    public static int hintText;
    /** The shot the lesson's player makes. */
    public static int shotType;
    /** The coach's face while the lesson runs. */
    public static int faceIndex;
}
