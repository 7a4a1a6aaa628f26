import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Reads the game's resources from the jar into arrays of exactly the file's length, and keeps
 * small saved files as record 1 of a record store each.
 */
public final class ResourceLoader {
    private static Class owner = ResourceLoader.class;

    /** Resources are looked up through the MIDlet's class, as it sits in the jar with them. */
    public static void init(MIDlet midlet) {
        owner = midlet.getClass();
    }

    /** The resource's bytes, or null when it is missing. */
    public static byte[] loadBytes(String name) {
        InputStream in = owner.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    /** The first size bytes of the resource, its length as getResourceSize gave it; null when missing. */
    public static byte[] readResource(String name, int size) {
        InputStream in = owner.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            byte[] data = new byte[size];
            new DataInputStream(in).readFully(data);
            return data;
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    /** The resource's length in bytes, 0 when it is missing. */
    public static int getResourceSize(String name) {
        byte[] data = loadBytes(name);
        return data == null ? 0 : data.length;
    }

    /** The image, or null when it is missing or unreadable. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        }
    }

    /** A file of little-endian 16-bit values, as the other binary files are. */
    public static short[] loadShortTable(String name) {
        byte[] data = loadBytes(name);
        short[] table = new short[data.length / 2];
        for (int i = 0; i < table.length; ++i) {
            table[i] = (short) (data[i * 2] & 0xff | data[i * 2 + 1] << 8);
        }
        return table;
    }

    /** Record 1 of the named store, or null when the store is absent or empty. */
    public static byte[] loadRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    /** Writes the first length bytes of data as record 1 of the named store; false on failure. */
    public static boolean saveRecord(String name, byte[] data, int length) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, length);
            } else {
                store.setRecord(1, data, 0, length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(store);
        }
    }

    private static void close(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
