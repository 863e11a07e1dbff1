package unnamed;

import java.util.Hashtable;

/**
 * One step of a tab's history: the request, and the state of its page when the user left it.
 */
public final class HistoryEntry {
    public String url, finalUrl, referer, method;
    public byte[] body;
    /** The page's bytes, shown again by Back without a new request. */
    public byte[] cachedData;
    public int fontSize;
    public boolean stale;
    public int scrollTop, focusIndex = -1, passwordIndex = -1;
    public Hashtable visited;
    public String linkUrl;
    /** Node index -> Boolean (check box, radio), String (text value) or Integer (select index). */
    public Hashtable formState;
    public ResponseInfo info;

    public HistoryEntry(String url, byte[] body, String referer, String method) {
        this.url = url;
        this.finalUrl = url;
        this.body = body;
        this.referer = referer;
        this.method = method;
        fontSize = Settings.fontId;
    }

    /** Keeps the scroll position, focus, visited links and form values of the page. */
    public final void saveState(HtmlDocument doc) {
        // The document's visited table is kept by reference, not copied, so later changes to it on
        // the same document show up here too.
        scrollTop = doc.scrollTop;
        focusIndex = doc.focusIndex;
        visited = doc.visited;
        fontSize = doc.fontSize;
        passwordIndex = doc.passwordIndex;
        linkUrl = doc.linkUrl;
        // Without a tree, formState keeps whatever it held before, which is null for a fresh
        // entry.
        if (doc.tree == null) {
            return;
        }
        // Keys are node indexes, so restored values only land on the right controls if the page
        // parses to the same node order.
        formState = new Hashtable();
        NodeList nodes = doc.tree.nodes;
        for (int i = 0; i < nodes.size(); i++) {
            Object o = nodes.elementAt(i);
            if (o instanceof FormInput) {
                FormInput input = (FormInput) o;
                // inputType 3 and 4 keep their checked flag; types up to 2 and type 12 keep their
                // text, and a null value is not stored.
                if (input.inputType == 3 || input.inputType == 4) {
                    formState.put(new Integer(i), new Boolean(input.checked));
                } else if ((input.inputType <= 2 || input.inputType == 12) && input.value != null) {
                    formState.put(new Integer(i), input.value);
                }
            } else if (o instanceof SelectNode) {
                formState.put(new Integer(i), new Integer(((SelectNode) o).selectedIndex));
            }
        }
    }

    /** Keeps the page's bytes so that it can be shown again. */
    public final void saveTree(DocumentBuffer tree) {
        // Empty or missing content leaves any earlier cachedData in place.
        if (tree.content != null && tree.content.length > 0) {
            cachedData = tree.content;
        }
    }
}
