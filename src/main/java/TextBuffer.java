/**
 * A reusable run of characters for menu and match text. It grows as text is appended, and can be
 * written at any index inside its capacity without first appending. Stored texts may hold
 * placeholders {0} to {20}, which format fills from a row of buffers.
 */
public final class TextBuffer {
    public char[] chars;
    public short length;

    public TextBuffer() {
        this(16, 0);
    }

    /**
     * mode 1 is for short fixed-width fields such as digits, 0 for free text; only the capacity
     * matters to the buffer itself.
     */
    public TextBuffer(int capacity, int mode) {
        chars = new char[capacity > 0 ? capacity : 1];
    }

    public TextBuffer(String s) {
        this(s.length(), 0);
        append(s);
    }

    public TextBuffer(char[] data, int offset, int count) {
        this(count, 0);
        System.arraycopy(data, offset, chars, 0, count);
        length = (short) count;
    }

    private void ensure(int capacity) {
        if (capacity > chars.length) {
            char[] grown = new char[Math.max(capacity, chars.length * 2)];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
    }

    public TextBuffer append(char c) {
        ensure(length + 1);
        chars[length++] = c;
        return this;
    }

    public TextBuffer append(String s) {
        ensure(length + s.length());
        s.getChars(0, s.length(), chars, length);
        length += s.length();
        return this;
    }

    public TextBuffer append(TextBuffer t) {
        ensure(length + t.length);
        System.arraycopy(t.chars, 0, chars, length, t.length);
        length += t.length;
        return this;
    }

    public TextBuffer append(int v) {
        return append(String.valueOf(v));
    }

    /** Sets the length, growing the buffer if needed; the characters past the old end are kept. */
    public void setLength(int n) {
        ensure(n);
        length = (short) n;
    }

    /** Writes one character; an index past the length but inside the capacity is allowed. */
    public void setCharAt(int index, char c) {
        ensure(index + 1);
        chars[index] = c;
    }

    /** Empties the buffer for a new run of text of the given mode. */
    public void setMode(int mode) {
        length = 0;
    }

    /** An independent copy, for callers that keep the text while reusing this buffer. */
    public TextBuffer copy() {
        return new TextBuffer(chars, 0, length);
    }

    public TextBuffer substring(int from, int to) {
        return new TextBuffer(chars, from, to - from);
    }

    /** A copy with each placeholder {n} replaced by args[n]; other text stays as it is. */
    public TextBuffer format(TextBuffer[] args) {
        TextBuffer out = new TextBuffer(length + 16, 0);
        for (int i = 0; i < length; ++i) {
            int end = i + 1;
            int n = 0;
            while (end < length && chars[end] >= '0' && chars[end] <= '9') {
                n = n * 10 + chars[end++] - '0';
            }
            if (chars[i] == '{' && end > i + 1 && end < length && chars[end] == '}' && n < args.length && args[n] != null) {
                out.append(args[n]);
                i = end;
            } else {
                out.append(chars[i]);
            }
        }
        return out;
    }

    public String toString() {
        return new String(chars, 0, length);
    }
}
