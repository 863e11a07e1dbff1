package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A node of a parsed page, and also a line box of wrapped text (see HtmlDocument).
 * The kind of node is {@link #type} (codes listed in ContentParser); attributes are kept under
 * short ids (ContentParser.A_* and the numbers the callers use).
 */
public class WmlElement {
    /** Element kind: 1 text, 2 line break, 3/49 link, 8 non-visual, 15 check box or radio, 19 address bar,
     *  21 button, 22/23 select, 30 text field, 36 image, 50 collapsible group. */
    public int type;
    /** Layout box in document coordinates (y grows downwards from the top of the page). */
    public int x, y, width, height;
    /** Line boxes of wrapped text, null when the text fits on one line. */
    public WmlElement[] lines;
    /** The document the node belongs to. */
    public DocumentBuffer tree;
    /** Hidden inside a closed group. */
    public boolean collapsed;
    /**
     * Created on the first setAttribute; null until then.
     */
    private Hashtable attrs;

    public WmlElement(int type) {
        this.type = type;
    }

    public final void setAttribute(short id, Object value) {
        if (attrs == null) {
            attrs = new Hashtable(4);
        }
        if (value == null) {
            attrs.remove(new Integer(id));
        } else {
            attrs.put(new Integer(id), value);
        }
    }

    /** Takes the attributes of another node (for the parts of one link). */
    final void copyAttributes(WmlElement from) {
        // Replaces this node's attributes. The values are shared with from, and from must have
        // attributes.
        attrs = new Hashtable(4);
        for (Enumeration e = from.attrs.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            attrs.put(key, from.attrs.get(key));
        }
    }

    /** @return the attribute as text, null when absent */
    public final String getAttribute(short id) {
        Object v = attrs == null ? null : attrs.get(new Integer(id));
        return v == null ? null : v.toString();
    }

    /** @return the attribute as a number, Integer.MIN_VALUE when absent or not a number */
    public final int getIntAttribute(short id) {
        // When absent, v is null and toString throws, so the catch returns Integer.MIN_VALUE.
        Object v = attrs == null ? null : attrs.get(new Integer(id));
        if (v instanceof Integer) {
            return ((Integer) v).intValue();
        }
        try {
            return Integer.parseInt(v.toString().trim());
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    public final boolean getBooleanAttribute(short id) {
        String v = getAttribute(id);
        // Only "false" and "0", case-sensitive, mean false; any other text, the empty string too,
        // is true.
        return v != null && !v.equals("false") && !v.equals("0");
    }

    /** @return a new rectangle of the layout box */
    public final Rect getBounds() {
        return new Rect(x, y, width, height);
    }

    public final boolean hasText() {
        // True when attribute 155 is present, whatever its value.
        return getAttribute((short) 155) != null;
    }

    /** @return true for kinds that take the focus */
    public final boolean isSelectable() {
        switch (type) {
        // Every other kind, text and line break included, is skipped by focus.
        case 3: case 49: case 15: case 19: case 21: case 22: case 23: case 30: case 36: case 50:
            return true;
        default:
            return false;
        }
    }
}
