package unnamed;

/**
 * Built-in limits and addresses. The addresses of outside servers are set by Settings.init from the
 * server base the MIDlet names.
 */
public final class Defaults {
    /** The built-in home page. */
    public static final String HOME_URL = "browser://homepage/";

    /**
     * In kilobytes, so 2048 is 2 MB; not final, so it can change at run time.
     */
    public static int cacheKb = 2048;
    public static int threadCount = 2;
    /** Most open tabs. */
    public static int cacheEntries = 5;
    public static final byte defaultEncoding = 0;
    public static final int defaultTimeout = 30;
    public static final short historyDefault = 10;
    public static final int MAX_HISTORY = 20;
    /**
     * 32768 bytes, 32 KB.
     */
    public static final long SINGLE_CACHE_ENTRY_LIMIT = 32768L;
    /**
     * The L keeps the product a long: 524288, 512 KB.
     */
    public static final long MAX_CACHED_ENTRIES = 512 * 1024L;
    /** Idle time of a connection in milliseconds. */
    public static int idleTimeout = 60000;

    /** Home page opened by openHomeUrl; Settings.setHomeUrl changes it. */
    public static String homeUrl = HOME_URL;
    /** Instruction page. */
    public static String startUrl;
    /** Help page opened after the first sync. */
    public static String helpUrl;
    public static String shareBase;
    public static String URL_ACTION;
}
