package unnamed;

import java.util.Vector;

/**
 * A page as ContentParser builds it: the bytes received so far and what was parsed from them.
 */
public final class DocumentBuffer {
    /** All bytes of the answer so far. */
    public byte[] content;
    /** Every node in document order. */
    public NodeList nodes = new NodeList();
    /** Forms and WML tasks (Form), looked up by attribute 201. */
    public Vector forms = new Vector();
    /** WML task targets (WmlLink), looked up by attribute 201. */
    public Vector links = new Vector();
    /** meta http-equiv entries (HttpHeader). */
    public Vector headers = new Vector();
    /** 1 WML, 0 HTML. */
    public int docType;
    /** Title of the page (HTML title or the first card's title). */
    public String title;

    /** Adds received bytes; null adds nothing. */
    public final void append(byte[] data) {
        // Even an empty chunk leaves content non-null.
        if (data == null || data.length == 0) {
            if (content == null) {
                content = new byte[0];
            }
            return;
        }
        if (content == null) {
            // The first chunk is kept as is, not copied, so later changes to the caller's array
            // show here.
            content = data;
            return;
        }
        // Every further chunk copies all bytes so far into a new array.
        byte[] all = new byte[content.length + data.length];
        System.arraycopy(content, 0, all, 0, content.length);
        System.arraycopy(data, 0, all, content.length, data.length);
        content = all;
    }
}
