package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * A page of a tab: the parsed tree, its layout, the focus, the scroll position and the caret.
 * <p>
 * Layout, for the renderer: every node of {@code tree.nodes} has a box x, y, width, height in
 * document coordinates (pixels; draw at y + scrollTop in the view; viewWidth x viewHeight is the
 * view). One font is used for the whole page: {@code Settings.getFont(fontSize)}. Nodes whose
 * {@code collapsed} is set, and boxes of zero size, are not drawn.
 * <ul>
 * <li>Text (type 1), links (3, 49), group headers (50): the text is attribute 155. When the text
 * wraps, {@code lines} holds one box per line (same type, its own attribute 155, x, y, width,
 * height); otherwise the node's own box is its only line. Text is drawn at the box's top left.
 * A link is visited when {@code visited} holds Integer(its index in {@code elements}).</li>
 * <li>Images (36): source attribute 148, alternative text ContentParser.A_ALT, scaled into the box
 * (without a width and height: the picture's own size once it has arrived).</li>
 * <li>Controls (FormInput, SelectNode, types 15, 21, 22, 23, 30): a box; FormInput.value,
 * checked, inputType (1 = password, masked), editing and cursor; SelectNode: the text of
 * options[selectedIndex]. When {@link #isSelectOpen()} the focused SelectNode's menu is open
 * (see SelectNode).</li>
 * <li>Type 2 is a line break, type 8 is not shown.</li>
 * </ul>
 * {@code focus} is the focused node (one of {@code elements}); the caret and the selection anchor
 * are (node index, line, character offset) triples, placed by {@link #positionOf}.
 */
public final class HtmlDocument {
    public DocumentBuffer tree;
    /** Focusable nodes that are not collapsed, in document order. */
    public Vector elements = new Vector();
    public WmlElement focus;
    public int focusIndex = -1;
    /** 0 at the top, negative when scrolled down. */
    public int scrollTop;
    public int viewWidth, viewHeight, contentHeight;
    public int scrollStep = 1;
    public int fontSize = Settings.fontId;
    public int caretNode = -1, caretLine, caretOffset;
    public int anchorNode = -1, anchorLine = -1, anchorOffset = -1;
    public String url, requestUrl, linkUrl, title, charset;
    public HistoryEntry entry;
    /** 101 browse, 102 select menu open, 103 inline edit. */
    public int mode = 101;
    public boolean dirty, complete;
    public int passwordIndex = -1;
    public Hashtable visited;
    /** Named controls (FormInput, SelectNode) for WML variables. */
    public Hashtable controls = new Hashtable();
    public Hashtable pendingImages = new Hashtable();
    /** Last node laid out. */
    public WmlElement lastNode;
    public final boolean homepage;
    private int scanned;

    public HtmlDocument(boolean homepage) {
        this.homepage = homepage;
    }

    /** Takes the nodes parsed so far. */
    public final void load(PageResult result) {
        // A new document object restarts the control scan; the same object, parsed further, is
        // scanned only from where the last load stopped.
        if (result.document != tree) {
            tree = result.document;
            scanned = 0;
        }
        // A non-empty title from the result wins over the tree's; if both are null the old title
        // stays.
        String t = result.title != null && result.title.length() > 0 ? result.title : tree.title;
        if (t != null) {
            title = t;
        }
        if (result.charset != null) {
            charset = result.charset;
        }
        if (result.url != null && result.url.length() > 0) {
            url = result.url;
        }
        NodeList nodes = tree.nodes;
        for (; scanned < nodes.size(); scanned++) {
            WmlElement e = (WmlElement) nodes.elementAt(scanned);
            String name = e.getAttribute((short) 127);
            // The first control with a given name wins; later ones with the same name are not
            // registered.
            if ((e instanceof FormInput || e instanceof SelectNode) && name != null && controls.get(name) == null) {
                controls.put(name, e);
            }
        }
        collectElements();
    }

    private void collectElements() {
        Vector v = new Vector();
        if (tree != null) {
            for (int i = 0; i < tree.nodes.size(); i++) {
                WmlElement e = (WmlElement) tree.nodes.elementAt(i);
                // Group headers (type 50) are focusable only when attribute 204 is positive.
                if (!e.collapsed && e.isSelectable() && (e.type != 50 || e.getIntAttribute((short) 204) > 0)) {
                    v.addElement(e);
                }
            }
        }
        elements = v;
        // The focus is kept by identity; if it is no longer listed, focusIndex becomes -1 and the
        // focus is cleared.
        if (focus != null) {
            focusIndex = v.indexOf(focus);
            if (focusIndex < 0) {
                focus = null;
            }
        } else if (focusIndex >= 0 && focusIndex < v.size()) {
            focus = (WmlElement) v.elementAt(focusIndex);
        } else {
            focusIndex = -1;
        }
    }

    /** Lays out the page; the first element in view takes the focus if none has it. */
    public final void initLayout() {
        relayout();
        if (focus == null) {
            refocus(true);
        }
    }

    /** Lays out every node again for the view width. */
    public final void relayout() {
        if (tree == null) {
            return;
        }
        Font f = Settings.getFont(fontSize);
        int fh = f.getHeight();
        int gap = lineGap();
        int left = 2;
        // Text always gets at least 20 px of line; with viewWidth 0 the right edge is 22.
        int right = Math.max(viewWidth - 6, left + 20);
        int x = left, y = 2, lineH = 0;
        NodeList nodes = tree.nodes;
        int n = nodes.size();
        for (int i = 0; i < n; i++) {
            WmlElement e = (WmlElement) nodes.elementAt(i);
            // Line boxes from the last pass are dropped so none survive a width or font change.
            e.lines = null;
            // Hidden nodes get a zero box at the pen so caret and selection positions on them
            // still have coordinates.
            if (e.collapsed || e.type == 8) {
                setBox(e, x, y, 0, 0);
                continue;
            }
            if (e.type == 2) {
                y += Math.max(lineH, fh) + gap;
                x = left;
                lineH = 0;
                setBox(e, x, y, 0, 0);
                continue;
            }
            if (e.hasText() && !(e instanceof FormInput) && !(e instanceof SelectNode)) {
                String t = e.getAttribute((short) 155);
                Vector boxes = new Vector();
                int start = 0;
                do {
                    // When the line already holds something, fit may return start, meaning "wrap
                    // first"; on an empty line it always advances.
                    int end = fit(f, t, start, right - x, x > left);
                    // Wrapping here makes the next fit run on an empty line, so it must take at
                    // least one character and the loop ends.
                    if (end == start) {
                        y += Math.max(lineH, fh) + gap;
                        x = left;
                        lineH = 0;
                        continue;
                    }
                    WmlElement box = new WmlElement(e.type);
                    String part = t.substring(start, end);
                    box.setAttribute((short) 155, part);
                    setBox(box, x, y, f.stringWidth(part), fh);
                    boxes.addElement(box);
                    x += box.width;
                    lineH = Math.max(lineH, fh);
                    start = end;
                    // Only a part that leaves text over ends the line; after the last part the pen
                    // stays, so the next inline node continues on that line.
                    if (start < t.length()) {
                        y += lineH + gap;
                        x = left;
                        lineH = 0;
                    }
                } while (start < t.length());
                // One part: the node's own box is its line and lines stays null. No parts: a
                // zero-width box at the pen.
                if (boxes.size() <= 1) {
                    WmlElement b = boxes.size() == 0 ? null : (WmlElement) boxes.elementAt(0);
                    setBox(e, b == null ? x : b.x, b == null ? y : b.y, b == null ? 0 : b.width, fh);
                } else {
                    e.lines = new WmlElement[boxes.size()];
                    boxes.copyInto(e.lines);
                    WmlElement first = e.lines[0], last = e.lines[e.lines.length - 1];
                    int maxX = 0;
                    for (int j = 0; j < e.lines.length; j++) {
                        maxX = Math.max(maxX, e.lines[j].x + e.lines[j].width);
                    }
                    // The bounding box runs from the left margin to the widest line's end and from
                    // the first line's top to the last line's bottom.
                    setBox(e, left, first.y, maxX - left, last.y + last.height - first.y);
                }
                continue;
            }
            int[] size = boxSize(e, f, right - left);
            // A box wraps only when the line already holds something; a box too wide for an empty
            // line stays there (boxSize caps it at max).
            if (x > left && x + size[0] > right) {
                y += Math.max(lineH, fh) + gap;
                x = left;
                lineH = 0;
            }
            setBox(e, x, y, size[0], size[1]);
            x += size[0] + 2;
            lineH = Math.max(lineH, size[1]);
        }
        // Adds the unfinished line and a 2 px bottom margin; an empty tree gives 2 + 0 + 2 = 4.
        contentHeight = y + (x > left || lineH > 0 ? Math.max(lineH, fh) : 0) + 2;
        lastNode = n > 0 ? (WmlElement) nodes.elementAt(n - 1) : null;
        collectElements();
        // contentHeight may have shrunk, so the scroll position is brought back into range.
        clampScroll();
    }

    static int lineGap() {
        return Palette.getWidgetPainter().getLineGap();
    }

    private static void setBox(WmlElement e, int x, int y, int w, int h) {
        e.x = x;
        e.y = y;
        e.width = w;
        e.height = h;
    }

    /** @return the end of the part of t from start that fits in avail pixels (start if none, unless forced) */
    private static int fit(Font f, String t, int start, int avail, boolean lineUsed) {
        // A space that would itself overflow is not a break point, since the width test comes
        // before it.
        int w = 0, lastBreak = -1, i;
        for (i = start; i < t.length(); i++) {
            char c = t.charAt(i);
            w += f.charWidth(c);
            if (w > avail) {
                break;
            }
            if (c == ' ') {
                lastBreak = i + 1;
            }
        }
        // Example, each character 6 px and avail 30: "ab cdef" overflows at 'e' (36 px), so 3 is
        // returned and the space ends the first part.
        if (i == t.length()) {
            return i;
        }
        if (lastBreak > start) {
            return lastBreak;
        }
        // i is the first character that did not fit; when even that one is too wide, one character
        // is taken anyway so the text always advances.
        return lineUsed ? start : Math.max(i, start + 1);
    }

    /** The picture of src when it is in the image cache, else null. */
    final Image arrived(String src) {
        CacheEntry c = src == null ? null : Palette.cached(ResourceCache.resolve(src, url), src);
        try {
            return c == null || c.data == null ? null : Image.createImage(c.data, 0, c.data.length);
        } catch (Exception ex) {
            return null;
        }
    }

    private int[] boxSize(WmlElement e, Font f, int max) {
        int fh = f.getHeight();
        int w = 0, h = fh + 4;
        switch (e.type) {
        case 36: {
            w = e.getIntAttribute(ContentParser.A_WIDTH);
            h = e.getIntAttribute(ContentParser.A_HEIGHT);
            if (w <= 0 || h <= 0) {
                // No size given: the picture's own once it has arrived, the alt text's box until then.
                Image img = arrived(e.getAttribute(ContentParser.A_SRC));
                String alt = e.getAttribute(ContentParser.A_ALT);
                w = img != null ? img.getWidth() : alt != null && alt.length() > 0 ? f.stringWidth(alt) + 4 : 16;
                h = img != null ? img.getHeight() : alt != null && alt.length() > 0 ? fh + 2 : 16;
            }
            // Scaled to keep the aspect ratio with integer maths: 300x200 in max 150 gives
            // 150x100.
            if (w > max) {
                h = h * max / w;
                w = max;
            }
            break;
        }
        case 15:
            w = h = fh;
            break;
        case 21: {
            String label = ((FormInput) e).value;
            if (label == null || label.length() == 0) {
                label = ((FormInput) e).inputType == 8 ? "Reset" : "Submit";
            }
            w = f.stringWidth(label) + 8;
            break;
        }
        case 22:
        case 23: {
            SelectNode s = (SelectNode) e;
            w = 40;
            for (int i = 0; i < s.options.size(); i++) {
                String t = ((OptionItem) s.options.elementAt(i)).text;
                // At least 40 px, else the widest option text plus one font height and 8 px.
                w = Math.max(w, f.stringWidth(t == null ? "" : t) + fh + 8);
            }
            break;
        }
        case 19:
        case 30:
            // Ten 'M' widths or half the line, whichever is wider, then capped at max below.
            w = Math.max(f.charWidth('M') * 10, max / 2);
            break;
        default:
            // Other types get no height, and width stays 0.
            h = 0;
        }
        // Only the width is capped here; only images get their height scaled to match.
        return new int[] {Math.min(w, max), h};
    }

    private int lineStep() {
        return Settings.getFontHeight(fontSize) + lineGap();
    }

    public final void clampScroll() {
        // scrollTop is kept in viewHeight - contentHeight .. 0. With view 300 and content 1000
        // that is -700..0; the zero test runs last, so content shorter than the view gives 0.
        if (scrollTop < viewHeight - contentHeight) {
            scrollTop = viewHeight - contentHeight;
        }
        if (scrollTop > 0) {
            scrollTop = 0;
        }
    }

    private boolean inView(WmlElement e) {
        // Only a box wholly inside the view counts as visible.
        return e.y + scrollTop >= 0 && e.y + e.height + scrollTop <= viewHeight;
    }

    /** Keeps the focus if it is still in view, else focuses the first (down) or last element in view. */
    private void refocus(boolean down) {
        // If nothing is wholly in view, the focus stays as it was, even off screen.
        if (focus != null && inView(focus)) {
            return;
        }
        int n = elements.size();
        for (int k = 0; k < n; k++) {
            int i = down ? k : n - 1 - k;
            WmlElement e = (WmlElement) elements.elementAt(i);
            if (inView(e)) {
                focusAt(e, i);
                return;
            }
        }
    }

    /** @return the distance scrolled down by one page, -1 if at the bottom */
    public final int pageDown() {
        // Also -1 when the whole page fits in the view.
        if (viewHeight >= contentHeight || scrollTop <= viewHeight - contentHeight) {
            return -1;
        }
        int orig = scrollTop;
        // One line less than a view so a line stays in sight: view 300, line step 20 scrolls 280.
        scrollTop -= viewHeight - lineStep();
        clampScroll();
        refocus(true);
        return orig - scrollTop;
    }

    /** @return the (negative) distance scrolled up by one page, -1 if at the top */
    public final int pageUp() {
        if (scrollTop >= 0) {
            return -1;
        }
        int orig = scrollTop;
        scrollTop += viewHeight - lineStep();
        clampScroll();
        refocus(false);
        return orig - scrollTop;
    }

    public final WmlElement nextFocusable() {
        return nextFocusableFrom(focusIndex);
    }

    public final WmlElement previousFocusable() {
        return previousFocusableFrom(focusIndex);
    }

    public final WmlElement nextFocusableFrom(int i) {
        // Accepts -1, so with no focus the next element is the first one.
        return i + 1 >= 0 && i + 1 < elements.size() ? (WmlElement) elements.elementAt(i + 1) : null;
    }

    public final WmlElement previousFocusableFrom(int i) {
        return i - 1 >= 0 && i - 1 < elements.size() ? (WmlElement) elements.elementAt(i - 1) : null;
    }

    public final void focusAt(WmlElement e, int index) {
        focus = e;
        focusIndex = index;
    }

    /** Focuses the first element if it shows at the top of the page, else nothing. */
    public final void focusFirst() {
        WmlElement e = elements.size() > 0 ? (WmlElement) elements.elementAt(0) : null;
        // Compares document y with viewHeight regardless of scrollTop, so it tests visibility with
        // the page scrolled to the top.
        if (e != null && e.y < viewHeight) {
            focusAt(e, 0);
        } else {
            focusAt(null, -1);
        }
    }

    /** Focuses the last element if it shows at the bottom of the page. */
    public final void focusLast() {
        int n = elements.size();
        WmlElement e = n > 0 ? (WmlElement) elements.elementAt(n - 1) : null;
        // The same test for the page scrolled to the bottom; otherwise the focus is left
        // unchanged.
        if (e != null && e.y + e.height > contentHeight - viewHeight) {
            focusAt(e, n - 1);
        }
    }

    public final boolean setFocus(WmlElement e) {
        int i = e == null ? -1 : elements.indexOf(e);
        if (i < 0) {
            return false;
        }
        focusAt(e, i);
        return true;
    }

    /** @return true at the top of the page with no focusable element before the focus */
    public final boolean atTop(boolean strict) {
        return scrollTop >= 0 && focusIndex <= 0;
    }

    public final void applyLinkUrl(String link) {
        linkUrl = link;
    }

    /**
     * Scroll position, URL, title and visited links are kept; only the tree and the tables built
     * from it are dropped.
     */
    public final void release() {
        elements = new Vector();
        controls.clear();
        pendingImages.clear();
        focus = null;
        focusIndex = -1;
        tree = null;
    }

    public final boolean isSelectOpen() {
        return mode == 102 && focus instanceof SelectNode;
    }

    // ---- caret and selection

    public static WmlElement lineOf(WmlElement e, int j) {
        // j is clamped into the line range; a node without lines is its own line for any j.
        return e.lines == null ? e : e.lines[Math.max(0, Math.min(j, e.lines.length - 1))];
    }

    public static String lineText(WmlElement e, int j) {
        return lineOf(e, j).getAttribute((short) 155);
    }

    private WmlElement node(int i) {
        return tree != null && i >= 0 && i < tree.nodes.size() ? (WmlElement) tree.nodes.elementAt(i) : null;
    }

    private static int lineCount(WmlElement e) {
        return e.lines == null ? 1 : e.lines.length;
    }

    /** @return {x, y (document), line height} of a caret position */
    public final int[] positionOf(int nodeIndex, int line, int offset) {
        Font f = Settings.getFont(fontSize);
        WmlElement e = node(nodeIndex);
        if (e == null) {
            // With no node the caret sits at the top left of the view, since -scrollTop is the
            // document y of the view's top.
            return new int[] {0, -scrollTop, f.getHeight()};
        }
        WmlElement box = lineOf(e, line);
        String t = box.getAttribute((short) 155);
        // The offset is clamped into the line, and a zero-height box takes the font height so the
        // caret stays visible.
        int off = t == null ? 0 : Math.max(0, Math.min(offset, t.length()));
        return new int[] {box.x + (t == null ? 0 : f.stringWidth(t.substring(0, off))), box.y,
                box.height > 0 ? box.height : f.getHeight()};
    }

    /** Scrolls so that the caret shows. @return the distance scrolled down (negative up), 0 if none */
    public final int caretMoved() {
        if (caretNode < 0) {
            return 0;
        }
        int[] p = positionOf(caretNode, caretLine, caretOffset);
        int orig = scrollTop;
        // Scrolls as little as possible: a caret above the view goes to its top, one below goes to
        // its bottom.
        if (p[1] + scrollTop < 0) {
            scrollTop = -p[1];
        } else if (p[1] + p[2] + scrollTop > viewHeight) {
            scrollTop = viewHeight - p[1] - p[2];
        }
        clampScroll();
        return orig - scrollTop;
    }

    /** Moves the caret back by one character. @return as caretMoved */
    public final int moveCaretBack() {
        WmlElement e = node(caretNode);
        if (e == null) {
            return 0;
        }
        // Crossing to an earlier line or text node puts the caret after that line's last
        // character; at the first text node nothing moves.
        if (caretOffset > 0) {
            caretOffset--;
        } else if (caretLine > 0) {
            caretLine--;
            String t = lineText(e, caretLine);
            caretOffset = t == null ? 0 : t.length();
        } else {
            for (int i = caretNode - 1; i >= 0; i--) {
                WmlElement p = node(i);
                if (p.hasText() && !p.collapsed) {
                    caretNode = i;
                    caretLine = lineCount(p) - 1;
                    caretOffset = lineText(p, caretLine).length();
                    break;
                }
            }
        }
        return caretMoved();
    }

    /** Puts the caret at the character nearest to a point of the view. @return as caretMoved */
    public final int moveCaretTo(int x, int y) {
        if (tree == null) {
            return 0;
        }
        // From view to document coordinates.
        int docY = y - scrollTop;
        int best = Integer.MAX_VALUE;
        WmlElement nearest = null;
        for (int i = 0; i < tree.nodes.size(); i++) {
            WmlElement e = node(i);
            if (!e.hasText() || e.collapsed) {
                continue;
            }
            for (int j = 0; j < lineCount(e); j++) {
                WmlElement b = lineOf(e, j);
                // Vertical distance is weighted by 1000 so a box on the pointer's row beats boxes
                // on other rows unless it is 1000 px or more away sideways. The bottom edge is
                // exclusive, hence the +1.
                int dy = docY < b.y ? b.y - docY : docY >= b.y + b.height ? docY - b.y - b.height + 1 : 0;
                int dx = x < b.x ? b.x - x : x > b.x + b.width ? x - b.x - b.width : 0;
                int d = dy * 1000 + dx;
                // Strict comparison: on a tie the earlier node and line win.
                if (d < best) {
                    best = d;
                    caretNode = i;
                    caretLine = j;
                    nearest = b;
                }
            }
        }
        if (nearest != null) {
            Font f = Settings.getFont(fontSize);
            String t = nearest.getAttribute((short) 155);
            int k = 0;
            // Advances past each character whose middle lies left of x. With 8 px characters at
            // box x 0 and x = 13, the middles 4 and 12 are passed and the caret lands at offset 2.
            while (k < t.length() && nearest.x + f.stringWidth(t.substring(0, k + 1)) - f.charWidth(t.charAt(k)) / 2 < x) {
                k++;
            }
            caretOffset = k;
        }
        return caretMoved();
    }

    public final void swapAnchor() {
        int[] s = saveCaret();
        // Exchanges the anchor and caret triples.
        restoreCaret(new int[] {s[3], s[4], s[5], s[0], s[1], s[2]});
    }

    /** Orders the selection so that the anchor comes before the caret. */
    public final void normalizeSelection() {
        // Compares node, then line, then offset.
        if (anchorNode > caretNode || anchorNode == caretNode
                && (anchorLine > caretLine || anchorLine == caretLine && anchorOffset > caretOffset)) {
            swapAnchor();
        }
    }

    public final int[] saveCaret() {
        return new int[] {anchorNode, anchorLine, anchorOffset, caretNode, caretLine, caretOffset};
    }

    public final void restoreCaret(int[] s) {
        anchorNode = s[0];
        anchorLine = s[1];
        anchorOffset = s[2];
        caretNode = s[3];
        caretLine = s[4];
        caretOffset = s[5];
    }

    /** @return the text from one position to another; o2 = -1 means the end of the line */
    public final String textBetween(DocumentBuffer t, int n1, int l1, int o1, int n2, int l2, int o2) {
        StringBuffer sb = new StringBuffer();
        // Empty for a missing tree or an unset position (-1).
        if (t == null || n1 < 0 || n2 < 0) {
            return "";
        }
        for (int i = n1; i <= n2 && i < t.nodes.size(); i++) {
            WmlElement e = (WmlElement) t.nodes.elementAt(i);
            // A line break becomes a newline only after some text and never at the last node.
            if (e.type == 2 && sb.length() > 0 && i < n2) {
                sb.append('\n');
            }
            if (!e.hasText() || e.collapsed) {
                continue;
            }
            for (int j = 0; j < lineCount(e); j++) {
                // Skips lines before l1 in the first node and after l2 in the last node.
                if (i == n1 && j < l1 || i == n2 && j > l2) {
                    continue;
                }
                String s = lineText(e, j);
                int from = i == n1 && j == l1 ? Math.min(Math.max(o1, 0), s.length()) : 0;
                int to = i == n2 && j == l2 && o2 >= 0 ? Math.min(o2, s.length()) : s.length();
                if (to > from) {
                    sb.append(s.substring(from, to));
                }
            }
        }
        return sb.toString();
    }

    // ---- WML variables, forms

    /** Replaces $(name), $(name:escape|unesc|noesc), $name and $$ by the values of the named controls. */
    public static String resolveVariables(Hashtable controls, String text, boolean escape) {
        // Text without '$' is returned as it is, null included.
        if (text == null || text.indexOf('$') < 0) {
            return text;
        }
        StringBuffer sb = new StringBuffer();
        int i = 0, n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            // A '$' as the last character is copied literally.
            if (c != '$' || i + 1 >= n) {
                sb.append(c);
                i++;
                continue;
            }
            char d = text.charAt(i + 1);
            String variable;
            if (d == '$') {
                sb.append('$');
                i += 2;
                continue;
            } else if (d == '(') {
                int close = text.indexOf(')', i);
                // An unclosed "$(" is copied with the rest of the text, and resolving stops.
                if (close < 0) {
                    sb.append(text.substring(i));
                    break;
                }
                variable = text.substring(i, close + 1);
                i = close + 1;
            } else {
                int e = i + 1;
                while (e < n && isNameChar(text.charAt(e))) {
                    e++;
                }
                // A '$' followed by a non-name character is copied literally.
                if (e == i + 1) {
                    sb.append(c);
                    i++;
                    continue;
                }
                variable = text.substring(i, e);
                i = e;
            }
            String[] v = parseVariable(variable);
            // A reference that does not parse, such as "$()", is kept as written.
            if (v == null) {
                sb.append(variable);
                continue;
            }
            String value = valueOf(controls, v[0]);
            // An explicit conversion wins; without one, the escape flag decides, and "noesc"
            // leaves the value as it is.
            if ("escape".equals(v[1]) || v[1] == null && escape) {
                value = ResourceCache.escape(value, true);
            } else if ("unesc".equals(v[1])) {
                value = ResourceCache.unescape(value, true);
            }
            sb.append(value);
        }
        return sb.toString();
    }

    private static boolean isNameChar(char c) {
        return c == '_' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9';
    }

    private static String valueOf(Hashtable controls, String name) {
        Object o = controls == null ? null : controls.get(name);
        if (o instanceof FormInput) {
            String v = ((FormInput) o).value;
            return v == null ? "" : v;
        }
        if (o instanceof SelectNode) {
            SelectNode s = (SelectNode) o;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < s.options.size(); i++) {
                OptionItem option = (OptionItem) s.options.elementAt(i);
                // A multiple select gives the values of all selected options joined by ';'; a
                // single select gives only the option at selectedIndex.
                if (s.multiple ? option.selected : i == s.selectedIndex) {
                    if (sb.length() > 0) {
                        sb.append(';');
                    }
                    sb.append(Form.optionValue(option));
                }
            }
            return sb.toString();
        }
        // Unknown names and other node types resolve to an empty string.
        return "";
    }

    /** @return {name, "escape" | "unesc" | "noesc" | null} when s is one variable reference, else null */
    public static String[] parseVariable(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        String inner;
        if (s.startsWith("$(") && s.endsWith(")")) {
            inner = s.substring(2, s.length() - 1).trim();
        } else if (s.startsWith("$") && s.length() > 1) {
            inner = s.substring(1);
            for (int i = 0; i < inner.length(); i++) {
                if (!isNameChar(inner.charAt(i))) {
                    return null;
                }
            }
        } else {
            return null;
        }
        String conversion = null;
        int colon = inner.indexOf(':');
        if (colon >= 0) {
            String c = inner.substring(colon + 1).trim().toLowerCase();
            inner = inner.substring(0, colon).trim();
            // Only the first letter of the conversion counts, in any case ("E", "esc" -> escape).
            // An empty or unknown conversion gives null, which leaves the choice to the escape
            // flag.
            conversion = c.startsWith("e") ? "escape" : c.startsWith("u") ? "unesc" : c.startsWith("n") ? "noesc" : null;
        }
        return inner.length() == 0 ? null : new String[] {inner, conversion};
    }

    /** @return {user name field, password field} of a login form; either may be null */
    public final FormInput[] loginFields() {
        FormInput[] fields = new FormInput[2];
        if (tree == null) {
            return fields;
        }
        NodeList nodes = tree.nodes;
        for (int i = 0; i < nodes.size(); i++) {
            Object o = nodes.elementAt(i);
            // Only the first password field counts; the user name is the nearest text input (type
            // 0) before it in the same form.
            if (o instanceof FormInput && ((FormInput) o).inputType == 1) {
                fields[1] = (FormInput) o;
                for (int j = i - 1; j >= 0; j--) {
                    Object p = nodes.elementAt(j);
                    if (p instanceof FormInput && ((FormInput) p).inputType == 0
                            && ((FormInput) p).form == fields[1].form) {
                        fields[0] = (FormInput) p;
                        break;
                    }
                }
                break;
            }
        }
        return fields;
    }

    /** @return the URL to send as referer from a document, null if none */
    public static String refererOf(HtmlDocument doc) {
        return doc == null ? null : doc.url;
    }
}
