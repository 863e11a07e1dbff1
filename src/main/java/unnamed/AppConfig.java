package unnamed;

/**
 * Upload addresses (set by Settings.init from the server base) and task limits.
 */
public final class AppConfig {
    /**
     * Null until something assigns them; no default is given here.
     */
    public static String UPLOAD_URL;
    public static String SECONDARY_UPLOAD_URL;
    /** Lifetime of a download task in milliseconds. */
    public static final long TASK_TIMEOUT = 120000L;
}
