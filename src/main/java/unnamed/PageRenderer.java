/*
 * paint is the one entry point. It draws each element that meets the clip, then the caret, then
 * the open menu on top. scroll, resize, invalidate and reset only record what must be drawn again,
 * and the next paint uses up that record. In buffered mode the region drawn again is the whole
 * buffer after a full mark, else the union of the marked parts and the current clip. The
 * decoded-image table lasts for one document and is emptied when another is painted.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the laid-out document of the active page (see HtmlDocument for the layout) into the page
 * area: text, links in the WidgetPainter link colours, images from the image cache, form
 * controls, the open select menu, the caret and the selection. With the screen buffer on
 * (Palette.setScreenBuffer, on devices with Painter.useBuffer), the page is kept in an off-screen image and only the marked parts are
 * drawn again.
 */
public final class PageRenderer {
    private static final int TL = Graphics.TOP | Graphics.LEFT;
    /**
     * Size of the page area, set by resize; the buffer is used only when both values are above
     * zero.
     */
    private int width;
    private int height;
    private Image buffer;
    /** Part of the buffer to draw again, in view coordinates; null = nothing, full = all. */
    private Rect dirty;
    private boolean full = true;
    /**
     * Document painted last; a different one empties images and forces a full redraw.
     */
    private HtmlDocument last;
    /** Decoded images of the current document by resolved address (Boolean.FALSE = undecodable). */
    private Hashtable images = new Hashtable();

    public void paint(Graphics g, HtmlDocument doc) {
        if (doc == null || doc.tree == null) {
            return;
        }
        // A new document, or one whose dirty flag is set, makes the next buffer draw cover
        // everything; the flag is cleared here, so it is acted on once.
        if (doc != last || doc.dirty) {
            if (doc != last) {
                images.clear();
            }
            last = doc;
            doc.dirty = false;
            full = true;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // Draws straight into g when buffering is off or resize has not yet given a size.
        if (!Palette.isScreenBuffer() || !Painter.useBuffer || width <= 0 || height <= 0) {
            draw(g, doc, cx, cy, cw, ch);
            return;
        }
        if (buffer == null) {
            buffer = Image.createImage(width, height);
            full = true;
        }
        // Example: dirty (0,10,50,20) and clip (20,0,40,15) give (0,0,60,30), the box around both.
        Rect r = full ? new Rect(0, 0, width, height) : union(dirty, new Rect(cx, cy, cw, ch));
        Graphics bg = buffer.getGraphics();
        bg.setClip(r.x, r.y, r.width, r.height);
        // draw paints only elements, so the region is cleared to the background first; otherwise
        // old pixels would show through.
        bg.setColor(Palette.getWidgetPainter().getBackground());
        bg.fillRect(r.x, r.y, r.width, r.height);
        draw(bg, doc, r.x, r.y, r.width, r.height);
        full = false;
        dirty = null;
        // The whole buffer is copied at the origin, and g's own clip limits what reaches the
        // screen.
        g.drawImage(buffer, 0, 0, TL);
    }

    /** The page scrolled by dy pixels: the buffer is drawn again. */
    public void scroll(int dy) {
        // Any nonzero shift moves every pixel, so the whole buffer is drawn again.
        if (dy != 0) {
            full = true;
        }
    }

    public void resize(int w, int h) {
        // An unchanged size keeps the buffer; a new size drops it, and the next paint makes it
        // again.
        if (w != width || h != height) {
            width = w;
            height = h;
            buffer = null;
            full = true;
        }
    }

    /** Marks a part of the view (view coordinates) to be drawn again; null marks all. */
    public void invalidate(Rect r) {
        if (r == null) {
            full = true;
        } else {
            dirty = union(dirty, r);
        }
    }

    /** Forgets the decoded images and the buffer. */
    void reset() {
        images.clear();
        buffer = null;
        full = true;
    }

    /**
     * b must not be null. A null a gives a copy of b, and every result is a new Rect.
     */
    private static Rect union(Rect a, Rect b) {
        if (a == null) {
            return new Rect(b);
        }
        int x = Math.min(a.x, b.x), y = Math.min(a.y, b.y);
        return new Rect(x, y, Math.max(a.x + a.width, b.x + b.width) - x, Math.max(a.y + a.height, b.y + b.height) - y);
    }

    /**
     * Element boxes are in document coordinates; adding scrollTop gives view coordinates, which
     * the clip values also use.
     */
    private void draw(Graphics g, HtmlDocument doc, int cx, int cy, int cw, int ch) {
        WidgetPainter wp = Palette.getWidgetPainter();
        Font f = Settings.getFont(doc.fontSize);
        int top = doc.scrollTop;
        NodeList nodes = doc.tree.nodes;
        // The selection is painted first so the text drawn in the loop lies on top of it.
        drawSelection(g, doc, wp, f);
        for (int i = 0; i < nodes.size(); i++) {
            WmlElement e = (WmlElement) nodes.elementAt(i);
            // Skips collapsed nodes, types 8 and 2, empty boxes, and boxes wholly above or below
            // the clip; only vertical bounds are tested. Example: a clip from y 0 to 100 skips a
            // box whose view top is 100.
            if (e.collapsed || e.type == 8 || e.type == 2 || e.width <= 0 || e.height <= 0
                    || e.y + top >= cy + ch || e.y + e.height + top <= cy) {
                continue;
            }
            g.setFont(f);
            boolean focused = e == doc.focus && wp.isEnabled();
            int y = e.y + top;
            switch (e.type) {
            case 1:
            case 3:
            case 49:
                drawText(g, doc, e, wp, f, focused);
                break;
            case 50:
                // The label reaches at least to 6 pixels short of the view's right edge.
                wp.drawLabel(e.getAttribute(ContentParser.A_TEXT), (byte) 0, focused, e.getBooleanAttribute(ContentParser.A_OPEN),
                        e.x, y, Math.max(e.width, doc.viewWidth - e.x - 6), e.height, g, (byte) doc.fontSize);
                break;
            case 36:
                drawImage(g, doc, e, wp, focused);
                break;
            case 15:
                // The 16-pixel check is centred in the row; its focus frame sits one pixel outside
                // it, 18 by 18.
                wp.drawCheck(((FormInput) e).checked, e.x, y + (e.height - 16) / 2, g);
                if (focused) {
                    Painter.drawFocus(e.x - 1, y + (e.height - 16) / 2 - 1, 18, 18, g);
                }
                break;
            case 21: {
                FormInput button = (FormInput) e;
                // An empty or missing value falls back to Reset for input type 8 and to Submit for
                // any other type.
                String label = button.value == null || button.value.length() == 0 ? (button.inputType == 8 ? "Reset" : "Submit") : button.value;
                wp.drawButton(label, e.x, y, e.width, e.height, focused, g, (byte) doc.fontSize);
                break;
            }
            case 22:
            case 23:
                drawSelect(g, (SelectNode) e, wp, f, y, focused);
                break;
            case 19:
            case 30:
                drawField(g, e, wp, f, y, focused);
                break;
            }
        }
        if (doc.caretNode >= 0) {
            // The caret is a 2-pixel bar at the position that positionOf returns, as tall as its
            // third value.
            int[] p = doc.positionOf(doc.caretNode, doc.caretLine, doc.caretOffset);
            g.setColor(wp.getHighlightColor());
            g.fillRect(p[0], p[1] + top, 2, p[2]);
        }
        // The open option menu comes last so it covers the elements under it.
        if (doc.isSelectOpen()) {
            drawMenu(g, doc, (SelectNode) doc.focus, wp, f);
        }
    }

    /** Text and links, line by line; the focused link on the cursor colour. */
    private static void drawText(Graphics g, HtmlDocument doc, WmlElement e, WidgetPainter wp, Font f, boolean focused) {
        boolean link = e.type != 1;
        // Visited state is looked up by the element's index in doc.elements.
        boolean visited = link && doc.visited != null && doc.visited.get(new Integer(doc.elements.indexOf(e))) != null;
        // -1 stands for no cursor colour, so on is true only for the focused link when a real
        // colour comes back.
        int cursor = link && e == doc.focus ? wp.pickCursorColor(true, false, visited, true) : -1;
        boolean on = cursor != -1;
        int color = wp.pickColor(0x80000000, link, visited, false, on, on, on);
        int n = e.lines == null ? 1 : e.lines.length;
        for (int j = 0; j < n; j++) {
            WmlElement line = HtmlDocument.lineOf(e, j);
            String t = line.getAttribute(ContentParser.A_TEXT);
            int y = line.y + doc.scrollTop;
            if (on) {
                g.setColor(cursor);
                g.fillRect(line.x, y, line.width, line.height);
            }
            g.setColor(color);
            Theme.drawString(t, line.x, y, TL, g);
            if (link && !on) {
                // Links not on the cursor colour get a one-pixel line just under the baseline.
                int base = y + f.getBaselinePosition() + 1;
                g.drawLine(line.x, base, line.x + line.width - 1, base);
            }
        }
    }

    /** The Easy Copy selection: the text from the anchor to the caret on the accent colour. */
    private static void drawSelection(Graphics g, HtmlDocument doc, WidgetPainter wp, Font f) {
        if (doc.anchorNode < 0 || doc.caretNode < 0) {
            return;
        }
        // saveCaret gives two positions, each as node, line and offset; forward is true when the
        // first comes before or equals the second.
        int[] s = doc.saveCaret();
        boolean forward = s[0] < s[3] || s[0] == s[3] && (s[1] < s[4] || s[1] == s[4] && s[2] <= s[5]);
        int n1 = forward ? s[0] : s[3], l1 = forward ? s[1] : s[4], o1 = forward ? s[2] : s[5];
        int n2 = forward ? s[3] : s[0], l2 = forward ? s[4] : s[1], o2 = forward ? s[5] : s[2];
        g.setColor(wp.getAccentColor());
        for (int i = n1; i <= n2 && i < doc.tree.nodes.size(); i++) {
            WmlElement e = (WmlElement) doc.tree.nodes.elementAt(i);
            if (!e.hasText() || e.collapsed) {
                continue;
            }
            int n = e.lines == null ? 1 : e.lines.length;
            // The first node starts at line l1, the last node stops after line l2, and nodes in
            // between are covered whole.
            for (int j = i == n1 ? l1 : 0; j < n && (i < n2 || j <= l2); j++) {
                WmlElement line = HtmlDocument.lineOf(e, j);
                String t = line.getAttribute(ContentParser.A_TEXT);
                if (t == null) {
                    continue;
                }
                // Offsets are cut to the line's length; the fill starts at the width of the text
                // before from, measured in the page font.
                int from = i == n1 && j == l1 ? Math.min(o1, t.length()) : 0;
                int to = i == n2 && j == l2 ? Math.min(o2, t.length()) : t.length();
                if (to > from) {
                    g.fillRect(line.x + f.substringWidth(t, 0, from), line.y + doc.scrollTop, f.substringWidth(t, from, to - from), line.height);
                }
            }
        }
    }

    private void drawImage(Graphics g, HtmlDocument doc, WmlElement e, WidgetPainter wp, boolean focused) {
        int y = e.y + doc.scrollTop;
        // With images off, or an image not yet in the cache, drawPanel gets null with the
        // alternative text.
        Image img = Palette.isImagesShown() ? imageFor(doc, e.getAttribute(ContentParser.A_SRC), e.width, e.height) : null;
        String alt = e.getAttribute(ContentParser.A_ALT);
        wp.drawPanel(g, img, alt == null ? "" : alt, (byte) doc.fontSize, e.x, y, e.width, e.height, new Rect(e.x, y, e.width, e.height));
        if (focused) {
            Painter.drawFocus(e.x, y, e.width, e.height, g);
        }
    }

    /** The decoded image of src, scaled to w x h; null while it is not in the image cache. */
    private Image imageFor(HtmlDocument doc, String src, int w, int h) {
        if (src == null) {
            return null;
        }
        // Images are keyed by their address resolved against the document's url.
        String key = ResourceCache.resolve(src, doc.url);
        Object o = images.get(key);
        if (o instanceof Image && (((Image) o).getWidth() != w || ((Image) o).getHeight() != h)) {
            o = null; // drawn before at another size (the page was laid out again)
        }
        // When the image is not yet cached, nothing is stored, so a later paint tries again. A
        // decode failure stores Boolean.FALSE, which is not retried while the table lasts.
        if (o == null) {
            CacheEntry c = Palette.cached(key, src);
            if (c == null || c.data == null) {
                return null;
            }
            try {
                o = scale(Image.createImage(c.data, 0, c.data.length), w, h);
            } catch (Exception ex) {
                o = Boolean.FALSE;
            }
            images.put(key, o);
        }
        return o instanceof Image ? (Image) o : null;
    }

    /** Nearest-pixel scaling, keeping transparency. */
    static Image scale(Image src, int w, int h) {
        int sw = src.getWidth(), sh = src.getHeight();
        // A zero or negative target, or an unchanged size, returns the source itself.
        if (w <= 0 || h <= 0 || sw == w && sh == h) {
            return src;
        }
        int[] in = new int[sw * sh];
        src.getRGB(in, 0, sw, 0, 0, sw, sh);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Each target pixel takes the source pixel at the same proportional place. Example: sh
            // 100, h 50 and y 3 give source row 300/50 = 6.
            int row = y * sh / h * sw;
            for (int x = 0; x < w; x++) {
                out[y * w + x] = in[row + x * sw / w];
            }
        }
        return Image.createRGBImage(out, w, h, true);
    }

    private static void drawField(Graphics g, WmlElement e, WidgetPainter wp, Font f, int y, boolean focused) {
        String text = "";
        FormInput in = e instanceof FormInput ? (FormInput) e : null;
        if (in != null && in.value != null) {
            text = in.value;
            // Passwords (input type 1) show one star per character.
            if (in.inputType == 1) {
                char[] stars = new char[text.length()];
                for (int i = 0; i < stars.length; i++) {
                    stars[i] = '*';
                }
                text = new String(stars);
            }
        } else if (in == null && e.getAttribute(ContentParser.A_VALUE) != null) {
            text = e.getAttribute(ContentParser.A_VALUE);
        }
        wp.drawFrame(e.x, y, e.width, e.height, g);
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // The clip is narrowed to the inside of the frame, intersected with the current clip, and
        // restored afterwards so later elements are not cut.
        g.clipRect(e.x + 1, y + 1, e.width - 2, e.height - 2);
        int shift = 0;
        int caretX = 0;
        if (in != null && in.editing) {
            caretX = f.substringWidth(text, 0, Math.max(0, Math.min(in.cursor, text.length())));
            // The text moves left once the caret comes within 8 pixels of the right edge. Example:
            // width 100 and caretX 120 give shift 28 and the caret at e.x + 95.
            shift = Math.max(0, caretX - (e.width - 8));
        }
        wp.drawTextField(text.toCharArray(), false, e.x + 2 - shift, y, e.width - 4 + shift, e.height, g);
        if (in != null && in.editing) {
            g.setColor(wp.getForeground());
            g.drawLine(e.x + 3 + caretX - shift, y + 2, e.x + 3 + caretX - shift, y + e.height - 3);
        }
        g.setClip(cx, cy, cw, ch);
        if (focused) {
            Painter.drawFocus(e.x, y, e.width, e.height, g);
        }
    }

    private static void drawSelect(Graphics g, SelectNode s, WidgetPainter wp, Font f, int y, boolean focused) {
        String text = "";
        // An index outside the options shows an empty field.
        if (s.selectedIndex >= 0 && s.selectedIndex < s.options.size()) {
            text = ((OptionItem) s.options.elementAt(s.selectedIndex)).text;
        }
        int fh = f.getHeight();
        wp.drawFrame(s.x, y, s.width, s.height, g);
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // The text area stops a font height plus 4 pixels short of the right edge, leaving room
        // for the arrow.
        g.clipRect(s.x + 1, y + 1, s.width - fh - 4, s.height - 2);
        wp.drawTextField((text == null ? "" : text).toCharArray(), false, s.x + 2, y, s.width - fh - 4, s.height, g);
        g.setClip(cx, cy, cw, ch);
        int ax = s.x + s.width - fh + 2, ay = y + (s.height - fh / 2) / 2, as = fh - 6;
        g.setColor(wp.getForeground());
        g.fillTriangle(ax, ay, ax + as, ay, ax + as / 2, ay + as / 2);
        if (focused) {
            Painter.drawFocus(s.x, y, s.width, s.height, g);
        }
    }

    /** The open option menu, below the select or above it where there is more room; sets menuBounds. */
    private static void drawMenu(Graphics g, HtmlDocument doc, SelectNode s, WidgetPainter wp, Font f) {
        // Row height falls back to the font height plus the line gap when itemHeight is not above
        // zero.
        int ih = s.itemHeight > 0 ? s.itemHeight : f.getHeight() + wp.getLineGap();
        int rows = s.visibleCount;
        int mh = rows * ih;
        int below = doc.viewHeight - (s.y + s.height + doc.scrollTop);
        int above = s.y + doc.scrollTop;
        // The menu opens below the select when the view has more room below; otherwise it opens
        // above, with its bottom 2 pixels above the select.
        int my = below > above ? s.y + s.height + 2 : s.y - mh - 2;
        int mw = s.width;
        for (int i = 0; i < s.options.size(); i++) {
            String t = ((OptionItem) s.options.elementAt(i)).text;
            // The menu is at least as wide as the select and grows to the longest option plus 8
            // pixels, or plus 26 with checkboxes; then it is capped at the view width less 4.
            mw = Math.max(mw, f.stringWidth(t == null ? "" : t) + (s.multiple ? 26 : 8));
        }
        mw = Math.min(mw, doc.viewWidth - 4);
        // Example: view 240, menu width 100 and select x 200 give x 138, which keeps the menu 2
        // pixels inside the right edge.
        int mx = Math.max(2, Math.min(s.x, doc.viewWidth - mw - 2));
        // menuBounds uses the same coordinates as s.y, without scrollTop, and is recomputed each
        // time draw runs with the menu open.
        s.menuBounds.set(mx, my, mw, mh);
        int y0 = my + doc.scrollTop;
        g.setFont(f);
        Painter.drawBox(mx - 2, y0 - 2, mw + 4, mh + 4, wp.getForeground(), wp.getBackground(), g);
        // Rows start at topIndex and stop at the last option, even when fewer than visibleCount
        // remain.
        for (int k = 0; k < rows && s.topIndex + k < s.options.size(); k++) {
            int idx = s.topIndex + k;
            OptionItem o = (OptionItem) s.options.elementAt(idx);
            char[] chars = (o.text == null ? "" : o.text).toCharArray();
            int ry = y0 + k * ih;
            if (s.multiple) {
                wp.drawCheckbox(chars, o.marked, idx == s.highlightIndex, mx, ry, mw, ih - (ih - f.getHeight()) / 2, ih - f.getHeight(), g);
            } else {
                wp.drawTextField(chars, idx == s.highlightIndex, mx, ry, mw, ih, g);
            }
        }
        // Scroll marks appear only when the options outnumber the rows: up while options are
        // hidden above, down while any remain below.
        if (s.options.size() > rows) {
            int ax = mx + mw - 8;
            g.setColor(wp.getForeground());
            if (s.topIndex > 0) {
                g.fillTriangle(ax, y0 + 6, ax + 6, y0 + 6, ax + 3, y0 + 2);
            }
            if (s.topIndex + rows < s.options.size()) {
                g.fillTriangle(ax, y0 + mh - 6, ax + 6, y0 + mh - 6, ax + 3, y0 + mh - 2);
            }
        }
    }
}
