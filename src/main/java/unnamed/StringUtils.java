package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text, byte, clip and image helpers, and the usage log.
 */
public final class StringUtils {
    /** The usage log the callers hand to log(); nothing reads a usage log, so none is kept. */
    public static Vector logBuffer;
    /** How the clipboard copies text; set before a menu opens. */
    public static int clipMode;
    private static final Random random = new Random();

    // text

    /** Case-insensitive prefix test. */
    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.length() >= prefix.length()
                && s.substring(0, prefix.length()).toLowerCase().equals(prefix.toLowerCase());
    }

    public static boolean sameText(String a, String b) {
        // Two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean sameBytes(byte[] a, byte[] b) {
        // The same array, or two nulls, is equal.
        if (a == b) return true;
        if (a == null || b == null || a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) if (a[i] != b[i]) return false;
        return true;
    }

    /** Same address, ignoring the case of the scheme and host and a trailing slash. */
    public static boolean urlEquals(String a, String b) {
        // Equal only when both are null.
        if (a == null || b == null) return a == b;
        if (a.endsWith("/")) a = a.substring(0, a.length() - 1);
        if (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return a.equalsIgnoreCase(b);
    }

    public static String[] split(String s, String sep) {
        Vector v = new Vector();
        int from = 0, i;
        // Empty pieces are kept: "a,,b" on "," gives "a", "", "b". sep must not be empty.
        while ((i = s.indexOf(sep, from)) >= 0) {
            v.addElement(s.substring(from, i));
            from = i + sep.length();
        }
        // The text after the last separator is always added, so "" gives one empty piece.
        v.addElement(s.substring(from));
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    /** Value of a query parameter of url, or null. */
    public static String getParam(String name, String url) {
        if (url == null) return null;
        int q = url.indexOf('?');
        if (q < 0) return null;
        String[] parts = split(url.substring(q + 1), "&");
        for (int i = 0; i < parts.length; i++) {
            // The first match wins; the value is returned as it stands, not URL-decoded.
            if (parts[i].startsWith(name + "=")) return parts[i].substring(name.length() + 1);
        }
        return null;
    }

    public static byte[] toBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform encoding when UTF-8 is not supported.
            return s.getBytes();
        }
    }

    public static String decodeString(byte[] b, int off, int len) {
        try {
            return new String(b, off, len, "UTF-8");
        } catch (Exception e) {
            // null when UTF-8 is unsupported or the range lies outside b.
            return null;
        }
    }

    /** Hex text of the bytes. */
    public static String encode(byte[] b) {
        StringBuffer sb = new StringBuffer();
        // Bit 8 forces three hex digits and the first is dropped, so each byte gives two: 0x0a
        // gives "10a", then "0a".
        for (int i = 0; i < b.length; i++) sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
        return sb.toString();
    }

    public static int readInt(byte[] b, int off) {
        // Big-endian over four bytes from off: 00 00 01 02 gives 258.
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    public static DataInputStream toStream(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** Label of a menu entry: the text with id. */
    public static String getLocalized(short id, int command) {
        return ListPanel.getMessage(id);
    }

    /** The phone number in the text (digits, '+', '-', spaces), or null when it has none. */
    public static String findPhoneNumber(String text) {
        if (text == null) return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // '+' counts only before anything else is held; '-' and spaces are skipped. "call +1
            // 555-0100" gives "+15550100".
            if (c >= '0' && c <= '9' || c == '+' && sb.length() == 0) sb.append(c);
            else if (sb.length() >= 3 && c != '-' && c != ' ') break;
        }
        // Fewer than three collected characters count as no number.
        return sb.length() >= 3 ? sb.toString() : null;
    }

    // file names

    /** The address without query and fragment. */
    public static String normalize(String url) {
        if (url == null) return "";
        int i = url.indexOf('#');
        // The fragment goes first, so a '?' inside it is not taken as a query.
        if (i >= 0) url = url.substring(0, i);
        i = url.indexOf('?');
        return (i >= 0 ? url.substring(0, i) : url).trim();
    }

    /** File type of the address, or -1 for a page. */
    public static int parseKind(String url) {
        String name = getFileName(url);
        return name.indexOf('.') < 0 ? -1 : getFileType(name);
    }

    private static final String[] EXT = {"html", "htm", "wml", "xhtml", "php", "asp", "aspx", "jsp", "cgi",
        "jpg", "jpeg", "gif", "png", "bmp", "txt", "jar", "jad", "mp3", "mid", "amr", "wav", "3gp", "mp4", "zip", "rar"};
    /**
     * TYPES[i] is the type of EXT[i]; both arrays must keep the same length and order.
     */
    private static final int[] TYPES = {-1, -1, -1, -1, -1, -1, -1, -1, -1,
        2, 2, 2, 2, 2, 3, 4, 5, 17, 17, 17, 17, 17, 17, 6, 6};

    /** 17 for media, 2 images, 3 text, 4/5 programs, 6 archives, -1 pages, 1 any other file. */
    public static int getFileType(String fileName) {
        String ext = splitNameExt(fileName)[1].toLowerCase();
        for (int i = 0; i < EXT.length; i++) if (EXT[i].equals(ext)) return TYPES[i];
        // No or empty extension gives -1, an unknown one 1.
        return ext.length() == 0 ? -1 : 1;
    }

    /** Name and extension (without the dot). */
    public static String[] splitNameExt(String fileName) {
        int i = fileName.lastIndexOf('.');
        // Splits at the last dot: "a.tar.gz" gives "a.tar" and "gz".
        return i < 0 ? new String[] {fileName, ""} : new String[] {fileName.substring(0, i), fileName.substring(i + 1)};
    }

    /** Last part of a path. */
    public static String getFileName(String path) {
        if (path == null) return "";
        path = normalize(path);
        // With no '/', lastIndexOf gives -1 and the whole text is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** File name from a Content-Disposition header, else from the address. */
    public static String getFileName(String url, String disposition) {
        if (disposition != null) {
            // Found case-insensitively; 9 is the length of "filename=".
            int i = disposition.toLowerCase().indexOf("filename=");
            if (i >= 0) {
                String n = disposition.substring(i + 9);
                int e = n.indexOf(';');
                if (e >= 0) n = n.substring(0, e);
                n = n.trim();
                // Quotes are removed only when both ends have one, so a lone '"' stays.
                if (n.startsWith("\"") && n.endsWith("\"") && n.length() > 1) n = n.substring(1, n.length() - 1);
                // An empty name falls back to the address.
                if (n.length() > 0) return n;
            }
        }
        return getFileName(url);
    }

    /** First root of the file system, or "". */
    public static String getDefaultPath() {
        try {
            java.util.Enumeration e = javax.microedition.io.file.FileSystemRegistry.listRoots();
            if (e.hasMoreElements()) return "file:///" + e.nextElement();
        } catch (Throwable t) {
        }
        return "";
    }

    // drawing

    /** Cuts s to width, ending it with tail. */
    public static String truncate(String s, int width, Font font, String tail) {
        // null, or text that already fits, is returned unchanged.
        if (s == null || font.stringWidth(s) <= width) return s;
        int w = width - font.stringWidth(tail);
        int n = s.length();
        while (n > 0 && font.substringWidth(s, 0, n) > w) n--;
        return s.substring(0, n) + tail;
    }

    /** Text of a button of the given width. */
    public static String fitText(String s, int width, Font font, byte fontId) {
        // 6 pixels come off the width before cutting.
        return s == null ? "" : truncate(s, width - 6, font, Settings.getEllipsis());
    }

    /** Lines of at most width pixels; maxLines < 0 for no limit. */
    public static Vector wrapText(String s, Font font, int width, int maxLines) {
        Vector lines = new Vector();
        int start = 0, len = s.length();
        // Text past maxLines is dropped.
        while (start < len && (maxLines < 0 || lines.size() < maxLines)) {
            int end = start, lastSpace = -1;
            // The line grows while the next character still fits; a '\n' ends it.
            while (end < len && s.charAt(end) != '\n' && font.substringWidth(s, start, end - start + 1) <= width) {
                if (s.charAt(end) == ' ') lastSpace = end;
                end++;
            }
            // When text follows, the line breaks at its last space so words stay whole; a space at
            // the line start does not count.
            if (end < len && s.charAt(end) != '\n' && lastSpace > start) end = lastSpace;
            // A character wider than width still takes a line of its own, so the loop always moves
            // on.
            if (end == start && end < len && s.charAt(end) != '\n') end++;
            lines.addElement(s.substring(start, end));
            // The '\n' or space at the break goes on neither line.
            start = end < len && (s.charAt(end) == '\n' || s.charAt(end) == ' ') ? end + 1 : end;
        }
        return lines;
    }

    public static Rect getClip(Graphics g) {
        return new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    public static void restoreClip(Rect r, Graphics g) {
        g.setClip(r.x, r.y, r.width, r.height);
    }

    /** Whether the two rectangles overlap. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Touching edges do not overlap: (0,0,10,10) and (10,0,5,5) give false.
        return x2 < x1 + w1 && x1 < x2 + w2 && y2 < y1 + h1 && y1 < y2 + h2;
    }

    /** A colour of the page shown in the theme: the night theme (1) inverts it. */
    public static int themeColor(int color, byte theme) {
        // Only theme 1 changes the colour, dropping the top byte: 0xffffff gives 0, 0x336699 gives
        // 0xcc9966.
        return theme == 1 ? 0xffffff - (color & 0xffffff) : color;
    }

    public static int[] themeColors(int[] palette, byte theme) {
        int[] c = new int[palette.length];
        // A new array, so callers can change it without touching palette.
        System.arraycopy(palette, 0, c, 0, c.length);
        return c;
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            // null when the image is missing or cannot be decoded.
            return null;
        }
    }

    public static Image loadImage(String path, int x, int y, int w, int h) {
        Image img = loadImage(path);
        try {
            // Transform 0 keeps the region as it is; a region outside the image gives null.
            return img == null ? null : Image.createImage(img, x, y, w, h, 0);
        } catch (Exception e) {
            return null;
        }
    }

    // device, ids, usage log

    public static boolean isHighEndDevice() {
        // 2 MB of heap or more counts as high-end.
        return Runtime.getRuntime().totalMemory() >= 2 * 1024 * 1024;
    }

    public static int nowSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static String newId() {
        // Milliseconds in base 36 plus 16 random bits; ids from the same millisecond differ only
        // in those bits.
        return Long.toString(System.currentTimeMillis(), 36) + Integer.toString(random.nextInt() & 0xffff, 36);
    }

    /** Usage log entry (1 typed URL, 3 history pick, 7 search, 2 link opened): nothing reads it, so it is not kept. */
    public static void log(Vector log, byte code, String text) {
    }

    public static void record(byte code, byte detail, String text) {
    }

    public static void discard(String text) {
    }
}
