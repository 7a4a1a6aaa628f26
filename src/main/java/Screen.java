import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The more-games screen over the main menu. open(byte[]) reads /moregames, UTF-8 text whose first
 * line is the heading and whose other lines are "title|link" or "title|link|image" (an image name
 * that loadImage turns into a picture). The screen lists the titles; up and down move, FIRE or the
 * left soft key hands the link to setPendingUrl, and the right soft key closes the screen.
 * GameRenderer makes the one instance and overrides loadImage and setPendingUrl.
 */
public class Screen {
    /** True while the screen is shown. */
    public boolean active;
    /** The fonts to write with: items[0] the titles (dark), items[1] the selected title and the heading. */
    public Object[] items;

    private final int width;
    private final int height;
    private String heading;
    private final Vector titles = new Vector();
    private final Vector links = new Vector();
    private final Vector images = new Vector();
    private int selected;
    private int frame;
    private final TextBuffer text = new TextBuffer(64, 0);

    public Screen(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The picture of an entry, or null. */
    public Image loadImage(String name) {
        return null;
    }

    /** Receives the link the player chose. */
    public void setPendingUrl(String url) {
    }

    /** Reads the entries from the /moregames bytes; null leaves the screen without entries. */
    public void open(byte[] data) {
        titles.removeAllElements();
        links.removeAllElements();
        images.removeAllElements();
        if (data == null) {
            return;
        }
        String all;
        try {
            all = new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            all = new String(data);
        }
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end).trim();
            start = end + 1;
            if (heading == null) {
                heading = line;
            } else if (line.indexOf('|') > 0) {
                int bar = line.indexOf('|');
                int bar2 = line.indexOf('|', bar + 1);
                titles.addElement(line.substring(0, bar));
                links.addElement(line.substring(bar + 1, bar2 < 0 ? line.length() : bar2));
                images.addElement(bar2 < 0 ? null : loadImage(line.substring(bar2 + 1)));
            }
        }
    }

    /** True when there are entries to show, so the main menu offers the screen. */
    public boolean isPending() {
        return titles.size() > 0;
    }

    /** Shows the screen with the first entry selected. */
    public void open() {
        selected = 0;
        active = true;
    }

    /** A raw key code from the canvas: -1 up, -2 down, -5 FIRE, -6 left and -7 right soft key. */
    public void handleKey(int key) {
        if (key == -1 || key == '2') {
            selected = (selected + titles.size() - 1) % titles.size();
        } else if (key == -2 || key == '8') {
            selected = (selected + 1) % titles.size();
        } else if (key == -5 || key == -6 || key == '5') {
            setPendingUrl((String) links.elementAt(selected));
        } else if (key == -7) {
            active = false;
        }
    }

    /** Moves the blink of the selected entry on. */
    public void update() {
        ++frame;
    }

    public void draw(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0xd8dce4);
        g.fillRect(0, 0, width, height);
        Packer.setGraphics(g);
        write(heading, 1, width / 2, 8);
        int y = 40;
        for (int i = 0; i < titles.size(); ++i) {
            Image icon = (Image) images.elementAt(i);
            if (i == selected) {
                g.setColor((frame & 4) == 0 ? 0xffffff : 0xf0f0f0);
                g.fillRect(4, y - 2, width - 8, 28);
            }
            if (icon != null) {
                g.drawImage(icon, 10, y + 12, Graphics.LEFT | Graphics.VCENTER);
            }
            write((String) titles.elementAt(i), i == selected ? 1 : 0, width / 2, y + 4);
            y += 32;
        }
    }

    private void write(String s, int font, int x, int y) {
        if (s == null || items == null || items[font] == null) {
            return;
        }
        text.setLength(0);
        text.append(s);
        Packer.apply(items[font]);
        Packer.drawText(text, 0, text.length, x, y, Graphics.TOP | Graphics.HCENTER);
    }
}
