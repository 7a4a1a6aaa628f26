/**
 * The debug switch and its log. It is off in the game: when on, the logos pass at once, the soft
 * keys stand in for hide and show, a key leaves the overlay and messages are printed.
 */
public final class DebugLog {
    public static final boolean enabled = false;

    public static void log(String message) {
        System.out.println(message);
    }
}
