package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Global preferences, device facts and the data the sync service sends. init() loads what earlier
 * runs stored in RecordStore2.
 */
public final class Settings {
    /** Three two-digit parts: major, minor, build. */
    public static final String version = "220005";
    public static final String clientVersion = "2.2.0005";
    /** MIDlet attribute naming the base address of the outside servers. */
    public static final String SERVER_ATTRIBUTE = "Server-Base";
    /**
     * Built-in base; init() replaces it when the MIDlet attribute is set.
     */
    public static String serverBase = "http://127.0.0.1:8080";

    public static boolean fastDevice;
    public static int screenWidth = 240, screenHeight = 320;
    public static byte zoomLevel = 10;
    public static byte theme;

    // settings record (BrowserController2.saveSettings / loadSettings); the defaults: setDefaults
    public static byte lastMode;
    public static byte defaultMode;
    public static byte cookiePolicy;
    public static boolean compact;
    /** showTitles: Screen Buffer on; showImages: Page Image is not "No image". */
    public static boolean showImages, useCache, followRedirects, keepAlive;
    public static short lineSpacing;
    public static short bufferSize;
    public static short historyLimit;
    public static boolean showTitles, showStatus, vibrate, sound;
    private static boolean wrap;

    // settings form (SettingsForm)
    /** Font Size: 0 small, 1 medium, 2 large. */
    public static byte displayMode;
    /** Page Image: 0 no image .. 4 high quality. */
    public static byte volume;
    /** Shortcut: true = default style, false = scroll page. */
    public static boolean sticky;
    /** Cookies enabled. */
    public static boolean flip;
    /** Page Size in KB, 0 = not paged. */
    public static int cacheSize;
    /** Pages cached: -1 (none), 2, 5, 10. */
    public static int scale;
    /** Auto-complete on. */
    public static boolean hints;
    /** Shortcut Tips on. */
    public static boolean fastMode;
    public static boolean modified;

    // fonts
    public static final int LIST_FONT = 0;
    public static int fontId = 0, fontSize = 0;
    private static int lineGap;
    private static final Font[] fonts = new Font[12];

    // device and input
    public static boolean touchEnabled, keyFiveDisabled, verbose;

    // start-up image
    public static boolean loadEnabled, toggleEnabled, splashEnabled;
    public static long splashTimeout;
    private static byte[] splash;
    private static LiteResponse cachedResponse;

    // sync service
    public static long timeOffset;
    public static byte[][] credentials = new byte[3][];
    public static String userKey, userName, sessionKey = "", language = "en";
    public static int loginState;
    public static byte secondaryMode, networkType;
    public static byte[] keyParts = {11, 23, 5, 17, 29, 3, 13, 7};
    public static byte[] keyA = "k1mttLiteKeyA001".getBytes();
    public static byte[] keyB = "k2mttLiteKeyB002".getBytes();
    private static Vector blob = new Vector();
    private static int pairId = -1;
    private static byte[] pairData;

    private static final Hashtable options = new Hashtable(), sent = new Hashtable();
    private static boolean listSent;
    private static final Hashtable names = new Hashtable(), prefixes = new Hashtable();

    static {
        // Runs on first use, so the addresses exist even before init() or without the attribute.
        setDefaults();
        setServer(serverBase);
    }

    /** The default values of the settings record and the settings form (also Reset settings). */
    public static void setDefaults() {
        lastMode = 0;
        cookiePolicy = Defaults.defaultEncoding;
        showImages = true;
        keepAlive = true;
        useCache = true;
        lineSpacing = 4;
        followRedirects = true;
        compact = false;
        bufferSize = (short) Defaults.defaultTimeout;
        historyLimit = Defaults.historyDefault;
        showTitles = true;
        showStatus = true;
        vibrate = true;
        sound = false;
        displayMode = 1;
        volume = 3;
        sticky = true;
        flip = true;
        cacheSize = 50;
        scale = 5;
        hints = true;
        fastMode = true;
    }

    /** Points every outside address at base. */
    private static void setServer(String base) {
        serverBase = base;
        options.put("3", base + "/site");
        options.put("4", base + "/feedback");
        options.put("9", base + "/sync");
        Defaults.startUrl = base + "/instruction";
        Defaults.helpUrl = base + "/help";
        Defaults.shareBase = base + "/share";
        Defaults.URL_ACTION = base + "/action";
        AppConfig.UPLOAD_URL = base + "/upload";
        AppConfig.SECONDARY_UPLOAD_URL = base + "/upload2";
        // Resets the search list to one engine; a stored list read later in init() replaces it.
        names.put("0", new String[] {"Search"});
        prefixes.put("0", new String[] {base + "/search?q="});
    }

    public static void init() {
        String base = null;
        try {
            // Any failure reading the attribute keeps the built-in base.
            base = AppController.instance().getMidlet().getAppProperty(SERVER_ATTRIBUTE);
        } catch (Exception e) {
        }
        if (base != null && base.length() > 0) {
            setServer(base.endsWith("/") ? base.substring(0, base.length() - 1) : base);
        }
        RecordStore2 s = RecordStore2.instance();
        char[] c = s.readChars(65540);
        // A missing record leaves userName null.
        if (c != null) userName = new String(c);
        timeOffset = s.readLong(524307);
        for (int i = 0; i < 3; i++) credentials[i] = s.readBytes(524303 + i);
        byte[] k = s.readBytes(524290);
        if (k != null) userKey = new String(k);
        blob = s.readList(524296);
        Vector v = s.readRows(524300, 2);
        // Stored options go through put, so they are in sent again and the next commit() keeps
        // them.
        for (int i = 0; i < v.size(); i++) put(((String[]) v.elementAt(i))[0], ((String[]) v.elementAt(i))[1]);
        v = s.readRows(524301, 2);
        // An empty stored list keeps the default search list from setServer.
        if (v.size() > 0) {
            String[] n = new String[v.size()], p = new String[n.length];
            for (int i = 0; i < n.length; i++) {
                n[i] = ((String[]) v.elementAt(i))[0];
                p[i] = ((String[]) v.elementAt(i))[1];
            }
            // setList also sets listSent, so commit() writes the list back.
            setList("0", n, p);
        }
        c = s.readChars(524299);
        if (c != null) Defaults.homeUrl = new String(c);
        splash = s.readBytes(524320);
        // As in applyResponse, splashTimeout takes the image length in bytes, 0 when there is
        // none.
        loadEnabled = splash != null;
        splashTimeout = splash == null ? 0 : splash.length;
        // Both flags follow one stored int; any non-zero value turns them on.
        splashEnabled = toggleEnabled = s.readInt(524321) != 0;
    }

    /** 1 or 2 turn the drawing, 3 keeps it upright. */
    public static int orientation() {
        return 3;
    }

    /** Extra pixels between lines for a screen of the given size. */
    public static int lineGapFor(int width, int height, int canvasHeight) {
        // Only canvasHeight counts: 480 gives 2, 320 gives 1, 200 gives 0.
        return canvasHeight >= 400 ? 2 : canvasHeight >= 240 ? 1 : 0;
    }

    public static void setLineGap(int gap) {
        lineGap = gap;
    }

    /**
     * Font ids: 0 normal, 1 small, 2 large, 3 bold; 4..7 the same in italics, 8..11 underlined.
     * The Font Size setting moves every size one step.
     */
    public static Font getFont(int id) {
        // An id out of range falls back to 0, the normal font.
        if (id < 0 || id >= fonts.length) id = 0;
        // id & 3 picks the size step around displayMode. With displayMode 1: id 2 gives 2 (large),
        // id 5 gives 0 (small italic).
        int size = displayMode + ((id & 3) == 1 ? -1 : (id & 3) == 2 ? 1 : 0);
        // Sizes past the ends are clamped: 0 or less is small, 2 or more large.
        size = size <= 0 ? Font.SIZE_SMALL : size == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
        // Underline (8..11) and italic (4..7) never combine; bold is id & 3 == 3.
        int style = ((id & 3) == 3 ? Font.STYLE_BOLD : 0) | (id >= 8 ? Font.STYLE_UNDERLINED : id >= 4 ? Font.STYLE_ITALIC : 0);
        Font f = fonts[id];
        // The cached font is rebuilt when a changed Font Size setting gives it another size.
        if (f == null || f.getSize() != size) f = fonts[id] = Font.getFont(Font.FACE_SYSTEM, style, size);
        return f;
    }

    public static int getFontHeight(int id) {
        // Every line height includes the gap set by setLineGap.
        return getFont(id).getHeight() + lineGap;
    }

    /** Pixels the text is moved up inside its line. */
    public static byte getFontOffset(int id) {
        // Half the gap, rounded down: a gap of 1 moves nothing.
        return (byte) (lineGap / 2);
    }

    /** Tail added to a cut text. */
    public static String getEllipsis() {
        return "..";
    }

    public static void setScreenSize(short width, short height) {
        screenWidth = width;
        screenHeight = height;
    }

    public static boolean isWrap() {
        return wrap;
    }

    public static void setWrap(boolean on) {
        wrap = on;
    }

    public static boolean hasFileAccess() {
        // The property is set only where the optional FileConnection API exists.
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    /** Saving images and files to the phone is possible. */
    public static boolean isEnabledFeature() {
        return hasFileAccess();
    }

    public static boolean hasTabs() {
        return true;
    }

    public static int getPlatform() {
        return 0;
    }

    public static int getDensity() {
        return 120;
    }

    /** The built-in home page, a resource of the program, with the server base filled in. */
    public static byte[] defaultPage() {
        try {
            // A missing resource gives null here, so read throws and the fallback page is
            // returned.
            InputStream in = Settings.class.getResourceAsStream("/home.html");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            // read returns -1 at the end, so the loop copies the whole resource.
            for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
            in.close();
            String page = new String(out.toByteArray(), "UTF-8");
            StringBuffer sb = new StringBuffer();
            int i, from = 0;
            while ((i = page.indexOf("$BASE", from)) >= 0) {
                sb.append(page.substring(from, i)).append(serverBase);
                from = i + 5;
            }
            return sb.append(page.substring(from)).toString().getBytes("UTF-8");
        } catch (Exception e) {
            // Any failure, a missing resource included, gives this minimal page.
            return "<html><body>Homepage</body></html>".getBytes();
        }
    }

    public static void setHomeUrl(String url) {
        if (url == null) return;
        Defaults.homeUrl = url;
        // Stored so init() restores it on the next run.
        RecordStore2.instance().writeChars(524299, url.toCharArray());
    }

    /** A host of the configured servers. */
    public static boolean isTrustedHost(String host) {
        return host != null && host.length() > 0 && serverBase.indexOf("//" + host) >= 0;
    }

    public static boolean isQuietHost(String host) {
        return isTrustedHost(host);
    }

    // search engines and options

    public static String[] getChoices(String list) {
        return (String[]) names.get(list);
    }

    public static String[] getPrefixes(String list) {
        return (String[]) prefixes.get(list);
    }

    public static void setList(String list, String[] n, String[] p) {
        names.put(list, n);
        prefixes.put(list, p);
        // Makes commit() store the list.
        listSent = true;
    }

    public static String getSetting(String key) {
        return (String) options.get(key);
    }

    public static void put(String key, String value) {
        // A null value is ignored, so the key keeps its earlier value.
        if (value == null) return;
        options.put(key, value);
        // sent holds only values given here, not setServer's addresses, so commit() stores just
        // these.
        sent.put(key, value);
    }

    /** Stores the options and the search list the sync service sent. */
    public static void commit() {
        RecordStore2 s = RecordStore2.instance();
        Vector v = new Vector();
        for (java.util.Enumeration e = sent.keys(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            v.addElement(new String[] {k, (String) sent.get(k)});
        }
        s.putRows(524300, v);
        // Without setList in this run, the stored list stays as it is.
        if (!listSent) return;
        String[] n = getChoices("0"), p = getPrefixes("0");
        v = new Vector();
        // n and p are paired by index and must have the same length.
        for (int i = 0; i < n.length; i++) {
            v.addElement(new String[] {n[i], p[i]});
        }
        s.putRows(524301, v);
    }

    // sync service data

    public static void setKey(String key) {
        // A null key keeps the previous session key.
        if (key != null) sessionKey = key;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static void storeCredential(byte mode, byte[] data, String key) {
        userKey = key;
        secondaryMode = mode;
        // key must not be null; init() reads these bytes back as userKey.
        RecordStore2.instance().writeBytes(524290, key.getBytes(), true);
    }

    public static void setBlob(Vector list) {
        blob = list;
    }

    public static void setPair(int id, byte[] data) {
        pairId = id;
        pairData = data;
    }

    public static byte getModeSetting(byte mode) {
        return mode;
    }

    public static String getDeviceId() {
        return "0";
    }

    public static String getModel() {
        String m = System.getProperty("microedition.platform");
        return m == null ? "" : m;
    }

    public static String getNetwork() {
        return "";
    }

    /** A key of 16 bytes made from keyParts, the index, the kind and the language. */
    public static byte[] deriveKey(byte index, byte kind, String lang) {
        byte[] k = new byte[16];
        int h = index * 31 + kind + (lang == null ? 0 : lang.hashCode());
        for (int i = 0; i < k.length; i++) {
            // The same index, kind and lang always give the same 16 bytes; int overflow wraps.
            // Each byte is bits 16..23 of the running value.
            h = h * 1103515245 + 12345 + keyParts[i % keyParts.length];
            k[i] = (byte) (h >> 16);
        }
        return k;
    }

    // start-up image sent by the sync service

    /** Keeps the start-up image of the response when it fits. */
    public static void applyResponse(LiteResponse response, boolean fits) {
        // Kept even when its image does not fit.
        cachedResponse = response;
        if (!fits) return;
        // Stored so init() finds it on the next start.
        splash = response.resourceData;
        RecordStore2.instance().writeBytes(524320, splash, true);
        loadEnabled = true;
        splashTimeout = splash.length;
    }

    public static LiteResponse getCachedResponse() {
        return cachedResponse;
    }

    public static byte[] getSplash() {
        return splash;
    }

    /** Turns the start-up image on: 0, or -1 when there is none. */
    public static int enableSplash() {
        // With no image, the flags stay unchanged.
        if (splash == null) return -1;
        splashEnabled = toggleEnabled = true;
        RecordStore2.instance().writeInt(524321, 1);
        return 0;
    }

    /** Back to the default start-up screen. */
    public static void disableSplash() {
        splashEnabled = toggleEnabled = false;
        // Stored so init() restores the choice.
        RecordStore2.instance().writeInt(524321, 0);
    }
}
