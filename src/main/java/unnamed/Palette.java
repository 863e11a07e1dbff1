package unnamed;

/**
 * The page engine's shared parts: the one WidgetPainter, the page renderer, the active page
 * controller, and the display flags (images shown, screen buffer).
 */
public final class Palette {
    private static WidgetPainter painter;
    private static PageRenderer renderer;
    private static BrowserController active;
    private static boolean imagesShown = true;
    private static boolean screenBuffer;

    private Palette() {
    }

    /**
     * Builds both shared parts at once, not during the first paint.
     */
    public static void init() {
        getWidgetPainter();
        getRenderer();
    }

    public static WidgetPainter getWidgetPainter() {
        if (painter == null) {
            painter = new WidgetPainter();
        }
        return painter;
    }

    public static PageRenderer getRenderer() {
        if (renderer == null) {
            renderer = new PageRenderer();
        }
        return renderer;
    }

    /** Creates the controller of a tab's page, sized to the tab. */
    public static BrowserController createContent(PageHost host, int w, int h, int inset) {
        BrowserController content = new BrowserController(host);
        content.setViewport(w, h, inset);
        return content;
    }

    public static void attachContent(BrowserController content) {
        content.attach();
    }

    public static void setActive(BrowserController content) {
        active = content;
        // The whole page is redrawn, so nothing of the previous controller's page stays on screen.
        getRenderer().invalidate(null);
    }

    public static BrowserController getActive() {
        return active;
    }

    public static long freeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    /** Show the page's images (Settings.showImages). */
    public static void setImagesShown(boolean on) {
        imagesShown = on;
    }

    public static boolean isImagesShown() {
        return imagesShown;
    }

    /** Compose the page in an off-screen buffer ("Screen Buffer"). */
    public static void setScreenBuffer(boolean on) {
        screenBuffer = on;
        // The drawing path changes, so the old picture must be drawn again.
        getRenderer().invalidate(null);
    }

    public static boolean isScreenBuffer() {
        return screenBuffer;
    }

    /** The bytes of a cached image (by address, or by src resolved against the active page). */
    public static byte[] getCachedBody(String url) {
        CacheEntry c = cached(url);
        return c == null ? null : c.data;
    }

    public static long sizeOf(String src) {
        byte[] data = getCachedBody(src);
        return data == null ? 0L : data.length;
    }

    private static CacheEntry cached(String src) {
        String base = active == null ? null : active.getCurrentUrl();
        // A null src finds nothing. Without an active page or its address, only src itself is
        // looked up.
        return src == null ? null : cached(src, base == null ? null : ResourceCache.resolve(src, base));
    }

    /** The image cache entry under key, else under key2 (either may be null). */
    static CacheEntry cached(String key, String key2) {
        ResourceCache cache = SessionManager.getInstance().urlCache;
        CacheEntry c = cache.find(key);
        // key takes priority. key2 is tried only when key finds nothing.
        return c != null ? c : cache.find(key2);
    }

    /** Empties the caches: bit 1 the images, bit 2 the cached pages. */
    public static void clear(int what) {
        // what is a bit mask: 1 images, 2 pages, 3 both.
        if ((what & 1) != 0) {
            SessionManager.getInstance().urlCache.clear();
            // The renderer is reset along with the image cache, so it keeps no decoded images from
            // the emptied entries.
            getRenderer().reset();
        }
        if ((what & 2) != 0) {
            SessionManager.getInstance().entryCache.clear();
        }
    }

    /** Forgets the decoded images and the screen buffer. */
    public static void reset() {
        getRenderer().reset();
    }

    /** Frees the memory of the caches named by what (as clear) and of the renderer. */
    public static void release(int what) {
        clear(what);
        // The renderer is reset even when what doesn't include bit 1.
        getRenderer().reset();
    }
}
