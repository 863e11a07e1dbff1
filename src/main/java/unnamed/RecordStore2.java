/*
 * An in-memory, int-keyed map of byte values mirrored into one RMS record store, with one lazily
 * created instance each for five store names. Reads come only from the Hashtables filled by load.
 * Writes update the table and then either store the record at once or mark the key dirty until
 * flush. The typed helpers encode ints, longs and chars as big-endian bytes, and encode lists and
 * rows in a tagged stream. flush closes the RMS store, and store, size and flush open it again
 * when needed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Int-keyed values kept in one RMS store. Each RMS record holds a 4-byte key followed by the value
 * bytes. Absent ints read 0, absent bytes null.
 */
public final class RecordStore2 {
    public static boolean upgrading;

    private static RecordStore2 main, history, cache, cookie, bookmark;

    private final String name;
    private RecordStore rs;
    /**
     * Maps each key to its value bytes, without the 4-byte key prefix.
     */
    private final Hashtable values = new Hashtable();
    /**
     * Maps each key to the RMS record id that holds it, so a rewrite uses setRecord instead of
     * adding a record.
     */
    private final Hashtable ids = new Hashtable();
    /**
     * Used as a set (each key maps to itself) of keys whose records are not yet written, because
     * the write was put off or failed.
     */
    private final Hashtable dirty = new Hashtable();

    private RecordStore2(String name) {
        this.name = name;
        load();
    }

    public static synchronized RecordStore2 instance() {
        if (main == null) main = new RecordStore2("rs0");
        return main;
    }

    public static synchronized RecordStore2 historyStore() {
        if (history == null) history = new RecordStore2("rs1");
        return history;
    }

    public static synchronized RecordStore2 cacheStore() {
        if (cache == null) cache = new RecordStore2("rs2");
        return cache;
    }

    public static synchronized RecordStore2 cookieStore() {
        if (cookie == null) cookie = new RecordStore2("rs3");
        return cookie;
    }

    public static synchronized RecordStore2 bookmarkStore() {
        if (bookmark == null) bookmark = new RecordStore2("rs4");
        return bookmark;
    }

    private synchronized void load() {
        try {
            rs = RecordStore.openRecordStore(name, true);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                byte[] r = rs.getRecord(id);
                // Records too short to hold a key are skipped. If two records carry the same key,
                // the one enumerated later wins.
                if (r == null || r.length < 4) continue;
                Integer key = new Integer(StringUtils.readInt(r, 0));
                byte[] v = new byte[r.length - 4];
                System.arraycopy(r, 4, v, 0, v.length);
                values.put(key, v);
                ids.put(key, new Integer(id));
            }
            e.destroy();
        } catch (Exception e) {
        }
    }

    private synchronized void store(Integer key) {
        byte[] v = (byte[]) values.get(key);
        Integer id = (Integer) ids.get(key);
        try {
            // The store may have been closed by flush, so it is opened again here.
            if (rs == null) rs = RecordStore.openRecordStore(name, true);
            if (v == null) {
                // A null value means the key was removed, so its record is deleted and its id
                // forgotten.
                if (id != null) rs.deleteRecord(id.intValue());
                ids.remove(key);
            } else {
                byte[] r = new byte[v.length + 4];
                int k = key.intValue();
                // The key is written big-endian ahead of the value; key 65539 becomes the bytes 00
                // 01 00 03.
                r[0] = (byte) (k >> 24); r[1] = (byte) (k >> 16); r[2] = (byte) (k >> 8); r[3] = (byte) k;
                System.arraycopy(v, 0, r, 4, v.length);
                if (id != null) rs.setRecord(id.intValue(), r, 0, r.length);
                else ids.put(key, new Integer(rs.addRecord(r, 0, r.length)));
            }
            dirty.remove(key);
        } catch (Exception e) {
            // A failed write leaves the key dirty, so the next flush tries it again.
            dirty.put(key, key);
        }
    }

    public synchronized boolean hasKey(int key) {
        return values.containsKey(new Integer(key));
    }

    public synchronized byte[] readBytes(int key) {
        return (byte[]) values.get(new Integer(key));
    }

    /** Writes the value now when commit is set, otherwise at the next flush. */
    public synchronized void writeBytes(int key, byte[] data, boolean commit) {
        Integer k = new Integer(key);
        if (data == null) values.remove(k); else values.put(k, data);
        if (commit) store(k); else dirty.put(k, k);
    }

    public int readInt(int key) {
        byte[] b = readBytes(key);
        // A value shorter than 4 bytes, or a missing one, reads as 0.
        return b == null || b.length < 4 ? 0 : StringUtils.readInt(b, 0);
    }

    public void writeInt(int key, int value) {
        // Every typed writer stores at once (commit true) rather than waiting for flush.
        writeBytes(key, new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value}, true);
    }

    public void setBoolean(int key, boolean value) {
        writeBytes(key, new byte[] {(byte) (value ? 1 : 0)}, true);
    }

    public void writeLong(int key, long value) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) b[i] = (byte) (value >> (56 - 8 * i));
        writeBytes(key, b, true);
    }

    public long readLong(int key) {
        byte[] b = readBytes(key);
        long v = 0;
        // The bytes are read big-endian, and fewer than 8 bytes give a smaller value: {1, 0} reads
        // as 256.
        for (int i = 0; b != null && i < 8 && i < b.length; i++) v = (v << 8) | (b[i] & 0xff);
        return v;
    }

    public char[] readChars(int key) {
        byte[] b = readBytes(key);
        if (b == null) return null;
        // Each char takes two big-endian bytes, so an odd trailing byte is dropped.
        char[] c = new char[b.length / 2];
        for (int i = 0; i < c.length; i++) c[i] = (char) (((b[2 * i] & 0xff) << 8) | (b[2 * i + 1] & 0xff));
        return c;
    }

    public void writeChars(int key, char[] chars) {
        byte[] b = new byte[chars.length * 2];
        for (int i = 0; i < chars.length; i++) {
            b[2 * i] = (byte) (chars[i] >> 8);
            b[2 * i + 1] = (byte) chars[i];
        }
        writeBytes(key, b, true);
    }

    /** Stores a Vector of Strings and byte arrays; false when an element is of another type. */
    public boolean putList(int key, Vector list) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            // The format is a count, then each element as tag 0 followed by writeUTF, or tag 1
            // followed by its length and bytes.
            out.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                Object o = list.elementAt(i);
                if (o instanceof String) {
                    out.writeByte(0);
                    out.writeUTF((String) o);
                } else if (o instanceof byte[]) {
                    out.writeByte(1);
                    out.writeInt(((byte[]) o).length);
                    out.write((byte[]) o);
                } else {
                    // Returning here, before writeBytes runs, leaves the old value untouched.
                    return false;
                }
            }
            writeBytes(key, bos.toByteArray(), true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Vector readList(int key) {
        byte[] b = readBytes(key);
        Vector v = new Vector();
        if (b == null) return v;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            // Corrupt or truncated data stops the loop at the exception, and the elements read so
            // far are returned.
            for (int n = in.readInt(); n > 0; n--) {
                if (in.readByte() == 0) {
                    v.addElement(in.readUTF());
                } else {
                    byte[] d = new byte[in.readInt()];
                    in.readFully(d);
                    v.addElement(d);
                }
            }
        } catch (Exception e) {
        }
        return v;
    }

    /** Stores rows (each a String[]) as one putList of their strings, row after row. */
    public boolean putRows(int key, Vector rows) {
        Vector v = new Vector();
        for (int i = 0; i < rows.size(); i++) {
            String[] r = (String[]) rows.elementAt(i);
            // Null cells are stored as empty strings, so every row keeps its width.
            for (int j = 0; j < r.length; j++) v.addElement(r[j] == null ? "" : r[j]);
        }
        return putList(key, v);
    }

    /** The rows putRows stored, width strings each. */
    public Vector readRows(int key, int width) {
        Vector v = readList(key), rows = new Vector();
        // An incomplete trailing group is dropped; with 5 strings and a width of 2 this yields 2
        // rows.
        for (int i = 0; i + width <= v.size(); i += width) {
            String[] r = new String[width];
            for (int j = 0; j < width; j++) r[j] = (String) v.elementAt(i + j);
            rows.addElement(r);
        }
        return rows;
    }

    public void remove(int key) {
        writeBytes(key, null, true);
    }

    /** Keeps a record migrated from an old database, under the next free key of its tag (tag << 24 on). */
    public synchronized void applyRecord(byte tag, byte[] data, boolean commit) {
        // Each tag owns keys starting at tag << 24; tag 2 starts at 0x02000000 and counts up to
        // the first unused key.
        int key = tag << 24;
        while (hasKey(key)) key++;
        writeBytes(key, data, commit);
    }

    /** Free bytes left in the store. */
    public synchronized int size() {
        try {
            if (rs == null) rs = RecordStore.openRecordStore(name, true);
            // Failure to open or query the store is reported as 0 bytes free.
            return rs.getSizeAvailable();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Writes the values whose writes were put off or failed and closes the RMS store; the next write opens it again. */
    public synchronized void flush() {
        Vector keys = new Vector();
        // The keys are copied first because store() removes entries from dirty while the loop
        // runs.
        for (Enumeration e = dirty.keys(); e.hasMoreElements();) keys.addElement(e.nextElement());
        for (int i = 0; i < keys.size(); i++) store((Integer) keys.elementAt(i));
        closeStore(rs);
        rs = null;
    }

    /** Flushes the stores built so far; a store never built has nothing to write. */
    public static synchronized void flushAll() {
        RecordStore2[] all = {main, history, cache, cookie, bookmark};
        for (int i = 0; i < all.length; i++) if (all[i] != null) all[i].flush();
    }

    public void close() {
        flush();
    }

    public static RecordStore openStore(String name, boolean create) throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }

    public static void closeStore(RecordStore store) {
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /** Copies every record of src (named srcName) into the store dstName and returns it open. */
    public static RecordStore copyRecords(RecordStore src, String srcName, String dstName) throws RecordStoreException {
        RecordStore dst = RecordStore.openRecordStore(dstName, true);
        RecordEnumeration e = src.enumerateRecords(null, null, false);
        while (e.hasNextElement()) {
            byte[] r = src.getRecord(e.nextRecordId());
            // Records are appended, so they get new ids in dst. src is closed and dst is left open
            // for the caller to close.
            if (r != null) dst.addRecord(r, 0, r.length);
        }
        e.destroy();
        closeStore(src);
        return dst;
    }

    public static void setUpgrading(boolean on) {
        upgrading = on;
    }
}
