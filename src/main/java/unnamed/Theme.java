package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The skin: the colour table and skin images of the screens, the UI font and the key shortcuts.
 * Index 0 is Standard Color, 1 Night Mode, 2.. the installed themes. The brightness step (1..10)
 * scales every colour by step/10.
 */
public final class Theme {
    /** Screen colours; roles by index are listed in STANDARD. */
    public static int[] colors;
    /** Skin images: 1 tab tile, 2 active tab tile, 3 menu background, 4 menu selection. May be null. */
    public static Image[] images = new Image[5];
    /** The canvas that measures the full-screen height (the AppController). */
    public static Canvas canvas;
    public static int rotation;
    private static int brightness = 10;
    private static final int MAX_INSTALLED = 3;
    private static final int LIST_KEY = 196609;
    /** Installed themes: ids and names in slot order; each slot's package is at LIST_KEY + 1 + slot. */
    private static int[] ids = new int[0];
    private static String[] names = new String[0];
    private static boolean loaded;

    // 0 background, 1 text, 2 selected text, 3/4 bar gradient, 5 bar text, 6 bar line, 7 menu back,
    // 8 menu text, 9 menu selected text, 10 menu dimmed, 11 toast back, 12 toast text, 13 toast
    // border, 14 scroll track, 15 scroll thumb, 16/17 row highlight, 18 progress back, 19 progress
    // border, 20 progress text, 21/22 fill edges, 23 focused tab text, 24 selected tab text, 25
    // progress fill, 26 focus ring, 27 button back, 28 button text, 29-42 tab frames, 43 tab text,
    // 44 title text, 45 dim overlay, 46 field back, 47 field border, 48 menu border, 49/50 menu
    // selection, 51 arrow off, 52 strip lines, 53 arrow on, 54 arrow off.
    private static final int[] STANDARD = { 0xFFFFFF, 0x000000, 0xFFFFFF, 0x4A7DC9, 0x1E4E9A, 0xFFFFFF, 0x123A75,
        0xF4F6FA, 0x000000, 0xFFFFFF, 0x9A9A9A, 0x333333, 0xFFFFFF, 0x111111, 0xE0E0E0, 0x6F8FBF, 0x3F78D0,
        0x1C56B0, 0xEEEEEE, 0x7A8AA0, 0x000000, 0x4F86DA, 0x2259B0, 0xFFFFFF, 0x000000, 0x9BC0F2, 0xF08000,
        0xE8ECF2, 0x000000, 0xE3E9F3, 0x8A9BB5, 0x6F8FBF, 0xFFFFFF, 0xD5DDEA, 0xB7C4D8, 0x8A9BB5, 0x1E4E9A,
        0x6B9AE0, 0x2F63B8, 0x1E4E9A, 0x3F78D0, 0xF7F9FC, 0xC9D3E3, 0x333333, 0xFFFFFF, 0x000000, 0xFFFFFF,
        0x7A8AA0, 0x6F8FBF, 0x5B8FDD, 0x1F56AD, 0xB0B0B0, 0xB7C4D8, 0x1E4E9A, 0xC0C0C0 };
    /**
     * Must have at least as many entries as STANDARD, since apply() copies STANDARD.length colours
     * from it.
     */
    private static final int[] NIGHT = { 0x0D0E10, 0x9A9A9A, 0xE0E0E0, 0x2A2D33, 0x16181C, 0xB0B0B0, 0x3A3D44,
        0x1C1E22, 0xA0A0A0, 0xE8E8E8, 0x555555, 0x2A2A2A, 0xC8C8C8, 0x555555, 0x22252A, 0x4A5060, 0x2D3B55,
        0x1E2A40, 0x202226, 0x4A5060, 0xC0C0C0, 0x3A5A8A, 0x26406A, 0xE0E0E0, 0xA0A0A0, 0x2F4F80, 0xB06000,
        0x25282D, 0xC0C0C0, 0x2A2D33, 0x1A1C20, 0x3A3D44, 0x30333A, 0x25282D, 0x1C1E22, 0x3A3D44, 0x4A5060,
        0x34465F, 0x1F2B3D, 0x9A9A9A, 0x2D3B55, 0x26292E, 0x1E2024, 0x808080, 0xC0C0C0, 0x000000, 0x1A1C20,
        0x4A5060, 0x3A3D44, 0x34465F, 0x1F2B3D, 0x44474D, 0x3A3D44, 0xB0B0B0, 0x44474D };
    /**
     * Key code or game action, then the command it runs (TabbedPageScreen/ProgressPage.onRangeChanged),
     * for the two Shortcut styles of the help text (ListPanel 125): Classic (Settings.sticky) and
     * Scroll Page, whose key 5 (OK) ProgressPage turns into FIRE.
     */
    private static final int[] CLASSIC = { Canvas.KEY_NUM1, 20, Canvas.KEY_NUM2, 10, Canvas.KEY_NUM3, 22, Canvas.KEY_NUM4, 19, Canvas.KEY_NUM5, 144, Canvas.KEY_NUM6, 21, Canvas.KEY_NUM7, 51, Canvas.KEY_NUM8, 2,
        Canvas.KEY_NUM9, 52, Canvas.KEY_NUM0, 157, Canvas.KEY_STAR, 1, Canvas.KEY_POUND, 68, Canvas.UP, 25, Canvas.DOWN, 26, Canvas.LEFT, 23, Canvas.RIGHT, 24 };
    /**
     * Pairs of key, then command. mapKey takes the first matching pair. Game actions are looked up
     * the same way as key codes.
     */
    private static final int[] SCROLL_PAGE = { Canvas.KEY_NUM1, 144, Canvas.KEY_NUM2, 25, Canvas.KEY_NUM3, 52, Canvas.KEY_NUM4, 20, Canvas.KEY_NUM6, 19, Canvas.KEY_NUM7, 97, Canvas.KEY_NUM8, 26,
        Canvas.KEY_NUM9, 10, Canvas.KEY_NUM0, 36, Canvas.KEY_STAR, 2, Canvas.UP, 25, Canvas.DOWN, 26, Canvas.LEFT, 23, Canvas.RIGHT, 24 };

    static {
        // Only the colour table is set here, at full brightness. The painter palette is handed on
        // by apply(), which runs on setIndex or setBrightness.
        colors = scale(STANDARD);
        canvas = AppController.instance();
    }

    private Theme() {
    }

    public static Font getFont() {
        return Settings.getFont(Settings.fontSize);
    }

    public static void drawString(String text, int x, int y, int anchor, Graphics g) {
        if (text != null) {
            g.drawString(text, x, y, anchor);
        }
    }

    /** The command bound to a key code or game action, -1 when none. */
    public static int mapKey(int key) {
        int[] keys = Settings.sticky ? CLASSIC : SCROLL_PAGE;
        for (int i = 0; i < keys.length; i += 2) {
            if (keys[i] == key) {
                return keys[i + 1];
            }
        }
        return -1;
    }

    /** The label of the key that runs cmd, or null. */
    static String keyName(int cmd) {
        int[] keys = Settings.sticky ? CLASSIC : SCROLL_PAGE;
        for (int i = 0; i < keys.length; i += 2) {
            // The > 32 test skips the game actions, whose values are small, so only number keys,
            // star and pound get a label. The first pair with cmd wins.
            if (keys[i + 1] == cmd && keys[i] > 32) {
                // The MIDP codes of these keys are their characters, so the cast gives '1', '*' or
                // '#'.
                return String.valueOf((char) keys[i]);
            }
        }
        return null;
    }

    public static void setRotation(int r) {
        rotation = r;
    }

    public static int getIndex() {
        return Settings.theme;
    }

    /** Makes theme i current (an index past the list falls back to Standard) and applies it. */
    public static void setIndex(int i) {
        // Loaded first so that ids.length counts the installed themes.
        load();
        // Valid indices are 0..1 + installed count; with two installed, 0..3.
        if (i < 0 || i >= 2 + ids.length) {
            i = 0;
        }
        // Fits a byte: the index is at most 2 + MAX_INSTALLED - 1.
        Settings.theme = (byte) i;
        apply();
    }

    /** setIndex(i), storing i (key 65538) only when it differs from the index in use. */
    public static void select(int i) {
        // Read before setIndex, which overwrites Settings.theme.
        int old = getIndex();
        setIndex(i);
        if (old != i) {
            // Stores i as passed, not the index setIndex may have fallen back to.
            RecordStore2.instance().writeInt(65538, i);
        }
    }

    /** Brightness step 1..10 (10 = full). */
    public static void setBrightness(int level) {
        // Zero, negative and out-of-range levels all mean full brightness.
        brightness = level <= 0 || level > 10 ? 10 : level;
        apply();
    }

    public static int getBrightness() {
        return brightness;
    }

    public static int[] getColorScheme() {
        return colors;
    }

    public static Object[] getInstalledNames() {
        load();
        return names;
    }

    /** Removes installed theme i (a list index); the presets cannot be removed. */
    public static boolean remove(int i) {
        load();
        // List indices 2.. map to slots 0..; the presets 0 and 1 give a negative slot.
        int slot = i - 2;
        if (slot < 0 || slot >= ids.length) {
            return false;
        }
        int[] newIds = new int[ids.length - 1];
        String[] newNames = new String[ids.length - 1];
        // Every package is read before any write, because slot k is rewritten with the package of
        // a later slot j.
        byte[][] data = new byte[newIds.length][];
        for (int j = 0, k = 0; j < ids.length; j++) {
            if (j != slot) {
                newIds[k] = ids[j];
                newNames[k] = names[j];
                data[k++] = RecordStore2.instance().readBytes(LIST_KEY + 1 + j);
            }
        }
        for (int k = 0; k < data.length; k++) {
            RecordStore2.instance().writeBytes(LIST_KEY + 1 + k, data[k], true);
        }
        // Empties the last old slot. With three installed, removing slot 0 moves slots 1 and 2 to
        // 0 and 1 and clears 2.
        RecordStore2.instance().writeBytes(LIST_KEY + 1 + ids.length - 1, new byte[0], true);
        ids = newIds;
        names = newNames;
        saveList();
        // Removing the current theme falls back to Standard, and a later current theme moves down
        // one; current 4 after removing 3 becomes 3.
        int cur = getIndex();
        if (cur == i) {
            cur = 0;
        } else if (cur > i) {
            cur--;
        }
        // select always reapplies. This is needed because the current theme's package may now sit
        // in another record.
        select(cur);
        return true;
    }

    /** The theme id in the "id" parameter of a theme package URL, -1 when none. */
    public static int idOf(String url) {
        // A missing or non-numeric id gives -1.
        try {
            return Integer.parseInt(StringUtils.getParam("id", url));
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean canInstall(int id) {
        load();
        // Reinstalling an id already present is allowed at the limit, since it reuses its slot.
        return ids.length < MAX_INSTALLED || isInstalled(id);
    }

    public static boolean isInstalled(int id) {
        load();
        return slotOf(id) >= 0;
    }

    /**
     * Stores a theme package and makes it current. Package: UTF name, short colour count, the
     * colours as ints, byte image count, then per image a byte index, an int length and PNG bytes.
     */
    public static boolean install(byte[] data, int id) {
        load();
        try {
            // Parsed first with into null, so the skin is untouched and a malformed package
            // returns false before anything is stored.
            String name = readPackage(data, null);
            int slot = slotOf(id);
            if (slot < 0) {
                // A fourth theme is refused.
                if (ids.length >= MAX_INSTALLED) {
                    return false;
                }
                slot = ids.length;
                int[] newIds = new int[slot + 1];
                String[] newNames = new String[slot + 1];
                System.arraycopy(ids, 0, newIds, 0, slot);
                System.arraycopy(names, 0, newNames, 0, slot);
                ids = newIds;
                names = newNames;
            }
            // A known id keeps its slot and only its name and package are replaced.
            ids[slot] = id;
            names[slot] = name;
            // The package is written before the list that points to it.
            RecordStore2.instance().writeBytes(LIST_KEY + 1 + slot, data, true);
            saveList();
            // List index = slot + 2; select applies the new theme.
            select(slot + 2);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static int slotOf(int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Reads a package; fills the skin when into is not null; returns the name. */
    private static String readPackage(byte[] data, int[] into) throws Exception {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
        String name = in.readUTF();
        // Every colour is read even past into.length, so the stream stays aligned for the image
        // section.
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            int c = in.readInt();
            if (into != null && i < into.length) {
                into[i] = c;
            }
        }
        // Signed: a count byte of 128 or more reads as negative and no images are read.
        int count = in.readByte();
        for (int i = 0; i < count; i++) {
            int idx = in.readByte();
            // readFully throws on a short package, which install turns into false.
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            // Indices outside 0..4 are read past and dropped. PNGs are decoded only when into is
            // given, so install does not check that they decode.
            if (into != null && idx >= 0 && idx < images.length) {
                images[idx] = Image.createImage(png, 0, png.length);
            }
        }
        return name;
    }

    private static void load() {
        if (loaded) {
            return;
        }
        // Set before reading, so an empty or unreadable list is not retried and stays empty.
        loaded = true;
        byte[] data = RecordStore2.instance().readBytes(LIST_KEY);
        if (data == null || data.length == 0) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
            int n = in.readByte();
            int[] newIds = new int[n];
            String[] newNames = new String[n];
            for (int i = 0; i < n; i++) {
                newIds[i] = in.readInt();
                newNames[i] = in.readUTF();
            }
            // Replaced only after the whole list is read, so a truncated record leaves no
            // installed themes.
            ids = newIds;
            names = newNames;
        } catch (Exception e) {
        }
    }

    private static void saveList() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // One byte of count; at most MAX_INSTALLED.
            out.writeByte(ids.length);
            for (int i = 0; i < ids.length; i++) {
                out.writeInt(ids[i]);
                out.writeUTF(names[i]);
            }
            RecordStore2.instance().writeBytes(LIST_KEY, bytes.toByteArray(), true);
        } catch (Exception e) {
        }
    }

    /** Rebuilds the colour table and images of the current theme and brightness, and hands them on. */
    private static void apply() {
        int index = getIndex();
        // A copy, so a package overwrites this array and never STANDARD or NIGHT.
        int[] base = new int[STANDARD.length];
        // Installed themes start from Standard; colours a package omits keep the Standard values.
        System.arraycopy(index == 1 ? NIGHT : STANDARD, 0, base, 0, base.length);
        // Fresh images, so a previous theme's skin does not stay; the presets have none.
        images = new Image[5];
        if (index >= 2) {
            try {
                // A missing or broken package is caught. Colours read before the failure stay, and
                // the rest are Standard.
                readPackage(RecordStore2.instance().readBytes(LIST_KEY + 1 + index - 2), base);
            } catch (Exception e) {
            }
        }
        colors = scale(base);
        WidgetPainter painter = Palette.getWidgetPainter();
        // The widget palette is dimmed to the same step as the colours.
        painter.palette = scale(WidgetPainter.createPalette(index));
        painter.setTheme((byte) index);
        Painter.setColorScheme(colors);
    }

    /** A copy of the colours dimmed to the brightness step. */
    private static int[] scale(int[] c) {
        int[] out = new int[c.length];
        for (int i = 0; i < c.length; i++) {
            int v = c[i];
            // Each channel times step/10, rounded down; alpha is dropped. Example: 0x4A7DC9 at
            // step 4 gives 0x1D3250 (74→29, 125→50, 201→80).
            out[i] = (((v >> 16) & 255) * brightness / 10 << 16) | (((v >> 8) & 255) * brightness / 10 << 8)
                    | ((v & 255) * brightness / 10);
        }
        return out;
    }
}
