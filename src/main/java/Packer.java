import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The text engine: strings by id in the chosen language, and bitmap fonts that draw, measure and
 * wrap them.
 *
 * The strings come from /hdr, UTF-8 text. Its first line names the languages, separated by '|'.
 * A line "@n" starts chunk n; each line after it is "id|text in language 0|text in language 1".
 * A chunk's strings are held only after loadChunk asks for it. In a text, '\' breaks the line and
 * {n} is filled by TextBuffer.format.
 *
 * A font is a glyph sheet, one row of glyphs left to right, with a .rff file beside it: byte 0 the
 * line height, bytes 1-2 the first character code and bytes 3-4 the glyph count (both little
 * endian), then one width byte per glyph. Sprite loads both and hands them here with add; build
 * makes the font current for the drawing calls.
 */
public final class Packer {
    /** A font's metrics, as read from its .rff file. */
    private static final class Metrics {
        int height;
        int first;
        int[] x;
        int[] width;
    }

    /** A font ready to draw: metrics, the glyph sheet in one colour and the transform. */
    private static final class Font {
        Metrics metrics;
        Image image;
        int transform;
    }

    private static String[] languages = {""};
    /** chunks.elementAt(n) holds the String[] entries of chunk n, or null. */
    private static Vector chunks = new Vector();
    private static boolean[] loaded = new boolean[0];
    private static Hashtable strings = new Hashtable();
    private static int language;

    private static Graphics graphics;
    private static Font font;
    private static Metrics pendingMetrics;
    private static Image pendingImage;
    private static int pendingTransform;

    /** Starts afresh: no strings and no font until load and build. */
    public static void init(MIDlet midlet) {
        strings = new Hashtable();
        font = null;
    }

    /** Takes the contents of /hdr; nothing is held in a language until loadChunk. */
    public static void load(byte[] hdr) {
        String text;
        try {
            text = new String(hdr, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            text = new String(hdr);
        }
        chunks = new Vector();
        Vector current = null;
        int start = 0;
        boolean first = true;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            start = end + 1;
            if (first) {
                languages = split(line);
                first = false;
            } else if (line.startsWith("@")) {
                int n = Integer.parseInt(line.substring(1).trim());
                while (chunks.size() <= n) {
                    chunks.addElement(null);
                }
                current = new Vector();
                chunks.setElementAt(current, n);
            } else if (current != null && line.length() > 0) {
                current.addElement(split(line));
            }
        }
        loaded = new boolean[chunks.size()];
        strings = new Hashtable();
    }

    private static String[] split(String line) {
        Vector parts = new Vector();
        int start = 0;
        int bar;
        while ((bar = line.indexOf('|', start)) >= 0) {
            parts.addElement(line.substring(start, bar));
            start = bar + 1;
        }
        parts.addElement(line.substring(start));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /**
     * The saved language if it is one of /hdr's, else -1 - the default (language 0), which tells
     * the caller to ask the player.
     */
    public static int resolveLanguage(int candidate) {
        return candidate >= 0 && candidate < languages.length ? candidate : -1;
    }

    /** The handle apply takes to switch to a language. */
    public static Object lookup(int language) {
        return new Integer(language);
    }

    /** Makes a font from build current, or switches to a language from lookup and reloads its chunks. */
    public static void apply(Object handle) {
        if (handle instanceof Font) {
            font = (Font) handle;
        } else {
            language = ((Integer) handle).intValue();
            for (int n = 0; n < loaded.length; ++n) {
                if (loaded[n]) {
                    loadChunk(n);
                }
            }
        }
    }

    /** Holds the strings of chunk n in the current language. */
    public static void loadChunk(int n) {
        if (n >= chunks.size() || chunks.elementAt(n) == null) {
            return;
        }
        Vector entries = (Vector) chunks.elementAt(n);
        for (int i = 0; i < entries.size(); ++i) {
            String[] entry = (String[]) entries.elementAt(i);
            strings.put(Integer.valueOf(entry[0].trim()), text(entry, language));
        }
        loaded[n] = true;
    }

    /** Each screen of the game has its chunk of strings, loaded as it opens. */
    public static void setStage(int stage) {
        loadChunk(stage);
    }

    private static String text(String[] entry, int lang) {
        return entry[entry.length > lang + 1 ? lang + 1 : entry.length - 1];
    }

    /** String id in the given language, whether or not its chunk is held. */
    public static void getString(int lang, int id, TextBuffer out) {
        out.setLength(0);
        for (int n = 0; n < chunks.size(); ++n) {
            Vector entries = (Vector) chunks.elementAt(n);
            for (int i = 0; entries != null && i < entries.size(); ++i) {
                String[] entry = (String[]) entries.elementAt(i);
                if (Integer.parseInt(entry[0].trim()) == id) {
                    out.append(text(entry, lang < 0 ? 0 : lang));
                    return;
                }
            }
        }
    }

    /** String id in the current language from the chunks held; empty when it is not held. */
    public static void loadText(int id, TextBuffer out) {
        out.setLength(0);
        String s = (String) strings.get(new Integer(id));
        if (s != null) {
            out.append(s);
        }
    }

    /** Reads a font's .rff metrics; key is not needed, as every font is read afresh. */
    public static Object add(Object key, byte[] rff) {
        Metrics m = new Metrics();
        m.height = rff[0] & 0xff;
        m.first = rff[1] & 0xff | (rff[2] & 0xff) << 8;
        int count = rff[3] & 0xff | (rff[4] & 0xff) << 8;
        m.x = new int[count];
        m.width = new int[count];
        int x = 0;
        for (int i = 0; i < count; ++i) {
            m.x[i] = x;
            m.width[i] = rff[5 + i] & 0xff;
            x += m.width[i];
        }
        return m;
    }

    /** The metrics from add(Object, byte[]) that the next build uses. */
    public static void add(Object metrics) {
        pendingMetrics = (Metrics) metrics;
    }

    /** The glyph sheet, in the colour wanted, that the next build uses. */
    public static void add(Image glyphs) {
        pendingImage = glyphs;
    }

    /** The transform the next build draws with: 0, or 5 and 6 for the two landscape turns. */
    public static void add(int transform) {
        pendingTransform = transform;
    }

    /** Makes a font of the metrics, sheet and transform added last, and makes it current. */
    public static Object build() {
        Font f = new Font();
        f.metrics = pendingMetrics;
        f.image = pendingImage;
        f.transform = pendingTransform;
        font = f;
        return f;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public static int lineHeight() {
        return font == null ? 0 : font.metrics.height;
    }

    private static int glyph(char c) {
        int i = c - font.metrics.first;
        return i >= 0 && i < font.metrics.x.length ? i : '?' - font.metrics.first;
    }

    /** The width of length characters from start; a negative length runs to the end. */
    public static int textWidth(TextBuffer t, int start, int length) {
        if (length < 0) {
            length = t.length - start;
        }
        int w = 0;
        for (int i = start; i < start + length; ++i) {
            w += font.metrics.width[glyph(t.chars[i])];
        }
        return w;
    }

    /**
     * Draws length characters from start at (x, y) with a Graphics anchor. With the landscape
     * transforms the text runs down (5) or up (6) the screen from (x, y).
     */
    public static void drawText(TextBuffer t, int start, int length, int x, int y, int anchor) {
        if (length < 0) {
            length = t.length - start;
        }
        Metrics m = font.metrics;
        int w = textWidth(t, start, length);
        if (font.transform == 0) {
            x -= (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
            y -= (anchor & Graphics.VCENTER) != 0 ? m.height / 2 : (anchor & Graphics.BOTTOM) != 0 ? m.height : 0;
        }
        for (int i = start; i < start + length; ++i) {
            int g = glyph(t.chars[i]);
            int gw = m.width[g];
            if (gw > 0 && t.chars[i] != ' ') {
                if (font.transform == 0) {
                    graphics.drawRegion(font.image, m.x[g], 0, gw, m.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawRegion(font.image, m.x[g], 0, gw, m.height, font.transform, x, y,
                            Graphics.TOP | (font.transform == 5 ? Graphics.RIGHT : Graphics.LEFT));
                }
            }
            if (font.transform == 0) {
                x += gw;
            } else {
                y += font.transform == 5 ? gw : -gw;
            }
        }
    }

    /**
     * Breaks the text into lines no wider than maxWidth, at spaces or at breakChar, which is not
     * drawn. lines[0] gets the count; line k (from 1) runs from lines[2k-1] to lines[2k].
     */
    public static void wrapText(TextBuffer t, int start, int length, short[] lines, int maxWidth, short breakChar) {
        if (length < 0) {
            length = t.length - start;
        }
        int end = start + length;
        int count = 0;
        int lineStart = start;
        while (lineStart <= end && 2 * count + 2 < lines.length) {
            int lineEnd = lineStart;
            int lastSpace = -1;
            int w = 0;
            while (lineEnd < end && t.chars[lineEnd] != breakChar) {
                int gw = font.metrics.width[glyph(t.chars[lineEnd])];
                if (w + gw > maxWidth && lineEnd > lineStart) {
                    break;
                }
                if (t.chars[lineEnd] == ' ') {
                    lastSpace = lineEnd;
                }
                w += gw;
                ++lineEnd;
            }
            int next = lineEnd;
            if (lineEnd < end && t.chars[lineEnd] == breakChar) {
                next = lineEnd + 1;
            } else if (lineEnd < end && lastSpace > lineStart) {
                lineEnd = lastSpace;
                next = lastSpace + 1;
            }
            ++count;
            lines[2 * count - 1] = (short) lineStart;
            lines[2 * count] = (short) lineEnd;
            if (next >= end && !(next == end && lineEnd < end)) {
                break;
            }
            lineStart = next;
        }
        lines[0] = (short) count;
    }

    /** Draws count lines from firstLine (from 1) of a wrapText table, one line height apart. */
    public static void drawLines(TextBuffer t, short[] lines, int firstLine, int count, int x, int y, int anchor) {
        for (int k = firstLine; k < firstLine + count && k <= lines[0]; ++k) {
            drawText(t, lines[2 * k - 1], lines[2 * k] - lines[2 * k - 1], x, y, anchor);
            if (font.transform == 0) {
                y += font.metrics.height;
            } else {
                x += font.transform == 5 ? -font.metrics.height : font.metrics.height;
            }
        }
    }
}
