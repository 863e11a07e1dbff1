/*
 * Tracks one page download: its ids, url, document, parser, pending HTTP requests and completion
 * flags. The constructor assigns a fresh task id and an expiry time. attachCachedCopy finds cache
 * entries listing a request's url, adds a reference to each entry's source under this task's key
 * and records the sources in staleKeys. purgeUnused later releases the sources that no tag 36
 * element of the document names, and cancel releases all of them. Cache keys come from makeKey,
 * which joins a parent, a name and an optional body hash with '#'.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * State of one page download, with cache references held under the key built from window id and url.
 */
public final class DownloadTask {
    public byte status = -1;
    public String windowId;
    public String taskId;
    public boolean closed;
    public Listener listener;
    public DocumentBuffer document;
    public ContentParser parser;
    public Vector actions;
    /**
     * Sources referenced under this task's key by attachCachedCopy; emptied by flushStaleKeys and
     * purgeUnused.
     */
    private Vector staleKeys;
    public int imageCount;
    public boolean needsSave;
    String label;
    /**
     * Values are HttpRequest objects; cancel cancels each one.
     */
    public Hashtable requests = new Hashtable(8);
    public int retries;
    public boolean cancelled;
    public boolean started;
    public boolean completed;
    /**
     * Absolute time in milliseconds: construction time plus AppConfig.TASK_TIMEOUT.
     */
    protected long expiresAt;
    public String url;
    public String title;
    public String notes;
    public String path;
    public boolean unusedFlag;
    public boolean loaded;
    public boolean silent;
    public boolean backward;
    public boolean recordHistory;
    public String pendingUrl;
    public String baseUrl;
    public String charset;
    public int timerValue;
    public ResponseInfo responseInfo;
    public Vector responseHeaders;

    public DownloadTask() {
        staleKeys = new Vector();
        actions = new Vector();
        taskId = StringUtils.newId();
        expiresAt = System.currentTimeMillis() + AppConfig.TASK_TIMEOUT;
    }

    public final boolean isDone() {
        return closed;
    }

    /**
     * The last chunk has been parsed: the task is complete and done.
     */
    public final void markLoaded() {
        completed = true;
        setDone(true);
    }

    /**
     * Only the first call has any effect: once closed is true, later calls return without setting
     * needsSave again.
     */
    public final void setDone(boolean discard) {
        if (closed) {
            return;
        }
        closed = true;
        needsSave = true;
    }

    /**
     * Empty titles are ignored. The document must already be set. The trimmed title and the url are
     * reported together (event 513).
     */
    public final void setTitle(String title1) {
        if (title1 == null || title1.length() == 0) {
            return;
        }
        title1 = title1.trim();
        document.title = title1;
        title = title1;

        // Reported payload is a two-element vector: trimmed title first, then the current url.
        Vector t = new Vector(2);
        t.addElement(title1);
        t.addElement(url);
        SessionManager.getInstance().listener.report(513, windowId, taskId, t, 5);
    }

    /**
     * baseUrl keeps the first url given, and later calls change only url.
     */
    public final void setUrl(String newUrl) {
        url = newUrl;
        if (baseUrl == null) {
            baseUrl = newUrl;
        }
    }

    /**
     * Cancels every pending request, drops queued actions and releases every cache reference
     * recorded by attachCachedCopy.
     */
    public final void cancel() {
        cancelled = true;
        if (requests != null) {
            Enumeration e = requests.elements();
            HttpRequest r;
            while (e.hasMoreElements()) {
                r = (HttpRequest) e.nextElement();
                r.cancel();
            }
        }
        if (actions != null) {
            actions.removeAllElements();
        }
        flushStaleKeys();
    }

    /**
     * The owner key is rebuilt from the current windowId and url, so it matches the key used in
     * attachCachedCopy only while those two are unchanged.
     */
    private void flushStaleKeys() {
        ResourceCache cache = SessionManager.getInstance().urlCache;
        for (int i = 0; i < staleKeys.size(); i++) {
            String key = (String) staleKeys.elementAt(i);
            cache.removeReference(DownloadTask.makeKey(windowId, url, null), key);
        }
        staleKeys.removeAllElements();
    }

    public final synchronized void attachCachedCopy(HttpRequest req) {
        ResourceCache cache = SessionManager.getInstance().urlCache;

        String dest = ResourceCache.normalize(req.url);
        // References from an earlier call are released before new ones are recorded, so staleKeys
        // holds only the sources for this request.
        flushStaleKeys();
        Vector versions = req.versions;
        Enumeration e = cache.entries.elements();
        if (e == null) {
            return;
        }
        CacheEntry entry;
        while (e.hasMoreElements()) {
            entry = (CacheEntry) e.nextElement();
            if (entry.urls == null) {
                continue;
            }
            for (int i = 0; i < entry.urls.size(); i++) {
                String target = (String) entry.urls.elementAt(i);
                target = ResourceCache.normalize(target);
                // Both sides are normalized and compared ignoring case.
                if (target != null && target.equalsIgnoreCase(dest)) {
                    staleKeys.addElement(entry.source);
                    cache.addReference(DownloadTask.makeKey(windowId, url, null), entry.source);
                    versions.addElement(new Short(entry.hash));
                    // Stops at the first matching url, so an entry is referenced and its hash
                    // added only once even if several of its urls match.
                    break;
                }
            }
        }
    }

    /**
     * Keeps references whose id still appears on a tag 36 element of the document and releases the
     * rest. Either way, the list is emptied.
     */
    public final synchronized void purgeUnused() {
        if (staleKeys != null && staleKeys.size() > 0) {
            // Parallel to staleKeys: found[i] marks whether staleKeys[i] is still used by the
            // document.
            boolean[] found = new boolean[staleKeys.size()];
            WmlElement e;
            String key;
            for (int i = 0; i < document.nodes.size(); i++) {
                e = (WmlElement) document.nodes.get(i);
                if (e.type == 36) {
                    key = e.getAttribute(ContentParser.A_SRC);
                    if (key != null && key.length() > 0) {
                        if (staleKeys.contains(key)) {
                            found[staleKeys.indexOf(key)] = true;
                        }
                    }
                }
            }

            key = DownloadTask.makeKey(windowId, url, null);
            ResourceCache cache = SessionManager.getInstance().urlCache;
            for (int i = 0; i < staleKeys.size(); i++) {
                if (!found[i]) {
                    cache.removeReference(key, (String) staleKeys.elementAt(i));
                }
            }
            staleKeys.removeAllElements();
        }
    }

    /**
     * Example: parent null, name "u" and no body give "#u"; parent "w", name "u" and a non-empty
     * body give "w#u#" followed by the hash.
     */
    public static String makeKey(String parent, String name, byte[] body) {
        if (parent == null) {
            parent = "";
        }

        StringBuffer buf = new StringBuffer(200);
        if (body == null || body.length <= 0) {
            buf.append(parent).append('#').append(name);
        } else {
            // The hash is String.hashCode of the encoded body, so it may be negative and add a '-'
            // to the key.
            int hash = StringUtils.encode(body).hashCode();
            buf.append(parent).append('#').append(name).append('#').append(hash);
        }

        return buf.toString();
    }
}
