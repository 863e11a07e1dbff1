/*
 * Shows a popup list of MenuItem rows that can scroll and can chain into submenus, and holds the
 * fixed UI text table returned by getMessage. Each panel sizes itself in layout() from its items
 * and the host's screen. paint() draws the panel and then every child below it in the chain, and
 * key and pointer events go to the deepest open child first. The child and parent fields link open
 * submenus into one chain: attachSubmenu hangs a new mode-1 panel off the deepest panel, and
 * close() unlinks a panel from its parent. Choosing an item goes through invokeItem, which skips
 * greyed items, closes the chain for non-modal items and then calls the item's target listener.
 * selected and scrollOffset are shared by key handling, pointer hit testing and painting, so all
 * three must use the same row geometry.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListPanel
{
    /**
     * Layout variant. Mode 1 lets LEFT close the panel, and attachSubmenu requires it for the
     * panel being attached. Mode 2 drops the number prefix on items whose sendsValue() is true,
     * both when measuring in layout() and when painting. Any other value acts as the default for
     * these checks.
     */
    private int mode;
    /**
     * x and y come from setPosition, and width and height from layout(). paint() may shrink width
     * so the panel ends at the host's right edge.
     */
    private Rect bounds;
    /**
     * MenuItem elements in display order. A row's index here is also the number-key index shown as
     * its prefix.
     */
    private Vector items;
    /**
     * Index of the highlighted item. A pointer press outside the panel sets it to -1, and the next
     * release treats that as a request to close. close() resets it to 0.
     */
    private int selected;
    /**
     * Index of the first visible row. Key navigation keeps selected within scrollOffset to
     * scrollOffset + visibleCount - 1.
     */
    private int scrollOffset;
    /**
     * Starts true and is cleared by close(). While it is false, handleKey ignores every key.
     */
    private boolean open;
    /**
     * True from a pointer press inside the bounds until the next release. A release only activates
     * a row while it is set.
     */
    private boolean dragging;
    /**
     * Rows that fit on screen, set by layout(). When it is smaller than the item count the panel
     * scrolls, which adds the 6 px top strip, the divider lines and the scroll arrows.
     */
    private byte visibleCount;
    private AppController host;
    /**
     * Horizontal inset of the row text from each side, in pixels.
     */
    private int margin;
    /**
     * Space above each row's text. It is part of the row pitch (font height plus padding), which
     * layout, paint and hit testing all use.
     */
    private int itemPadding;
    /**
     * Size of the right-pointing triangle drawn on modal rows. The constructor keeps it even.
     */
    private int arrowSize;
    /**
     * Next panel down in the open submenu chain, or null when this panel is the deepest.
     */
    private ListPanel child;
    /**
     * Panel this one was attached to by attachSubmenu. close() clears the link in both directions.
     */
    private ListPanel parent;
    /**
     * Text placed between a row's number prefix and its label.
     */
    private String separator;
    public ListPanel(final AppController host) {
        this(host, 0);
    }
    
    public ListPanel(final AppController host, final int mode) {
        this.mode = 0;
        this.open = true;
        this.margin = 6;
        // Padding grows with the configured font size; for example, fontSize 2 gives 4 px per row.
        this.itemPadding = 2 + Settings.fontSize;
        this.separator = ".";
        this.host = host;
        this.mode = mode;
        this.bounds = new Rect();
        this.items = new Vector();
        // Half the font height less 2, rounded up to even so that arrowSize / 2 splits the
        // triangle exactly. A 16 px font gives 6; an 18 px font gives 7, which becomes 8.
        this.arrowSize = Settings.getFont(Settings.fontSize).getHeight() / 2 - 2;
        if (this.arrowSize % 2 == 1) {
            ++this.arrowSize;
        }
    }
    
    /**
     * Re-runs layout() after each append, so the size and visibleCount always match the current
     * list. It returns true in every case.
     */
    public final boolean addItem(final MenuItem e) {
        this.items.addElement(e);
        this.layout();
        return true;
    }
    
    /**
     * Type 257 is a key event whose key code travels in the x field, and 260 to 262 are pointer
     * events. Key events and unknown types report true whatever handleKey decides, so only the
     * pointer path can return false.
     */
    public final boolean handleEvent(final InputEvent inputEvent) {
        switch (inputEvent.getType()) {
            case 257: {
                this.handleKey(inputEvent.x);
                break;
            }
            // Type 261 matches neither branch in handlePointer, so after the child has seen it, it
            // just returns true.
            case 260:
            case 261:
            case 262: {
                return this.handlePointer(inputEvent);
            }
        }
        return true;
    }
    
    /**
     * The 260 branch acts as the press: it returns false when the point lies outside, and
     * otherwise starts a drag and selects the row under the point. The 262 branch acts as the
     * release. Events are offered to the child before this panel looks at them.
     */
    private boolean handlePointer(final InputEvent inputEvent) {
        // A child returns false after a press outside its bounds, so this panel then handles the
        // same press. The second null test matters on a release. A child whose selected is -1
        // closes itself inside the call, which clears this.child, and then this panel processes
        // the release too.
        if (this.child != null && this.child.handlePointer(inputEvent) && this.child != null) {
            return true;
        }
        // Rows are hit with the pitch paint() uses (font height plus padding), below the top
        // padding and, when the list scrolls, below the 6 px top strip.
        final boolean scrolls = this.items.size() > this.visibleCount;
        final int rowHeight = Theme.getFont().getHeight() + this.itemPadding;
        if (260 == inputEvent.getType()) {
            if (!this.bounds.contains(inputEvent.x, inputEvent.y)) {
                this.selected = -1;
                return false;
            }
            this.dragging = true;
            this.host.repaint(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
            // Example: bounds.y 100, no scrolling, padding 4 and font height 16 give a pitch of
            // 20. A press at y 150 yields (150 - 100 - 4) / 20 = 2, plus scrollOffset. The clamp
            // that follows maps a press in the bottom padding onto the last visible row.
            this.selected = (inputEvent.y - this.bounds.y - (scrolls ? 6 : 0) - this.itemPadding) / rowHeight + this.scrollOffset;
            if (this.selected > this.scrollOffset + this.visibleCount - 1) {
                this.selected = this.scrollOffset + this.visibleCount - 1;
            }
        }
        else if (262 == inputEvent.getType()) {
            // A negative selected comes from a press outside this panel, so the release closes the
            // panel.
            if (this.selected < 0) {
                this.close(false);
                this.host.repaint(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
            }
            // The release row is computed with the press formula and must equal selected. Sliding
            // onto another row before lifting therefore cancels the choice.
            if (this.dragging && this.bounds.contains(inputEvent.x, inputEvent.y) && (inputEvent.y - this.bounds.y - (scrolls ? 6 : 0) - this.itemPadding) / rowHeight + this.scrollOffset == this.selected) {
                // On a release the child branch above always returns true while a child is still
                // linked. By this point this panel is the deepest, so activateSelected invokes its
                // own highlighted row.
                this.activateSelected();
                this.host.repaint(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
            }
            // Every release ends the drag, whether or not it activated a row.
            this.dragging = false;
        }
        return true;
    }
    
    /**
     * Returns whether the key changed this panel; if it did, the panel's area is repainted. A
     * closed or empty panel ignores keys. While a child is open, the key goes only to the child,
     * and this level returns false.
     */
    private boolean handleKey(final int n) {
        if (!this.open || this.items.size() == 0) {
            return false;
        }
        if (this.child != null) {
            this.child.handleKey(n);
            // The child repaints its own area when it handles the key.
            return false;
        }
        boolean b = false;
        // The close key is tested first, so if the host treats a digit as the close key, closing
        // wins over picking an item.
        if (this.host.isCloseKey(n)) {
            this.close(false);
            b = true;
        }
        else if (AppController.isNumericKey(n)) {
            // Only codes 48 to 57 pick an item. Any other code that isNumericKey accepts matches
            // no case and does nothing.
            switch (n) {
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57: {
                    // keys '1'..'9' pick items 0..8, key '0' picks item 9
                    final int n2 = (n - 48 - 1 + 10) % 10;
                    // Digits beyond the item count are ignored; for example, key '7' on a
                    // five-item list gives index 6 and fails this test.
                    if (this.items.size() > n2 && n2 >= 0) {
                        this.selected = n2;
                        // Scrolls just far enough to show the picked row. With visibleCount 5 and
                        // scrollOffset 0, key '8' gives n2 = 7 and scrollOffset 7 - 5 + 1 = 3, so
                        // rows 3 to 7 show.
                        if (n2 >= this.visibleCount + this.scrollOffset) {
                            this.scrollOffset += n2 - this.visibleCount + 1 - this.scrollOffset;
                        }
                        // Picking a row above the window moves the top of the window onto it. For
                        // example, scrollOffset 4 and key '2' leave scrollOffset 1.
                        if (n2 < this.scrollOffset) {
                            this.scrollOffset -= this.scrollOffset - n2;
                        }
                        // The item is invoked at once. A non-modal item then closes the panel,
                        // which resets selected and scrollOffset to 0 again.
                        this.invokeItem((MenuItem)this.items.elementAt(n2));
                        b = true;
                        break;
                    }
                    break;
                }
            }
        }
        else {
            switch (this.host.getGameAction(n)) {
                // UP steps back one row and scrolls by one when it leaves the window. From the
                // first row it wraps to the last item and scrolls so the final page is full; for
                // example, 9 items with visibleCount 5 give scrollOffset 4.
                case Canvas.UP: {
                    if (this.open) {
                        if (this.selected > 0) {
                            --this.selected;
                            if (this.selected < this.scrollOffset) {
                                --this.scrollOffset;
                            }
                        }
                        else {
                            this.selected = this.items.size() - 1;
                            this.scrollOffset = Math.max(0, this.items.size() - this.visibleCount);
                        }
                        b = true;
                        break;
                    }
                    break;
                }
                // DOWN mirrors UP. From the last item it wraps to item 0 and resets the scroll to
                // the top.
                case Canvas.DOWN: {
                    if (this.open) {
                        if (this.selected < this.items.size() - 1) {
                            ++this.selected;
                            if (this.selected > this.scrollOffset + this.visibleCount - 1) {
                                ++this.scrollOffset;
                            }
                        }
                        else {
                            this.selected = 0;
                            this.scrollOffset = 0;
                        }
                        b = true;
                        break;
                    }
                    break;
                }
                // FIRE invokes the highlighted item. Greyed items do nothing, and invokeItem
                // decides whether the menus stay open.
                case Canvas.FIRE: {
                    this.invokeItem((MenuItem)this.items.elementAt(this.selected));
                    b = true;
                    break;
                }
                // RIGHT acts only on modal rows, the ones painted with an arrow. On any other row
                // the key is not consumed and nothing is repainted.
                case Canvas.RIGHT: {
                    if (this.open) {
                        final MenuItem menuItem;
                        if ((menuItem = (MenuItem)this.items.elementAt(this.selected)).isModal()) {
                            this.invokeItem(menuItem);
                            b = true;
                            break;
                        }
                        break;
                    }
                    break;
                }
                // LEFT closes only a mode-1 panel. Closing unlinks it from its parent, which then
                // receives the keys again.
                case Canvas.LEFT: {
                    if (this.mode != 1) {
                        break;
                    }
                    b = true;
                    this.close(false);
                    break;
                }
            }
        }
        // Repaints only this panel's rectangle. When the key closed the panel, close() has already
        // repainted the whole host.
        if (b) {
            this.host.repaint(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        }
        return b;
    }
    
    /**
     * Invokes the highlighted item of the deepest panel in the chain, whichever panel in the chain
     * this is called on.
     */
    public final void activateSelected() {
        ListPanel listPanel;
        for (listPanel = this; listPanel.child != null; listPanel = listPanel.child) {}
        listPanel.invokeItem((MenuItem)listPanel.items.elementAt(listPanel.selected));
    }
    
    /**
     * Greyed items are drawn dimmed and do nothing when chosen. A non-modal item closes the whole
     * chain from this panel up to the root before its listener runs. A modal item leaves the menus
     * open.
     */
    private void invokeItem(final MenuItem menuItem) {
        if (menuItem.isGreyed()) {
            return;
        }
        // Each panel closed along the way also gets selected and scrollOffset reset to 0.
        if (!menuItem.isModal()) {
            // close() clears the parent link, so read it before closing
            ListPanel next;
            for (ListPanel listPanel = this; listPanel != null; listPanel = next) {
                next = listPanel.parent;
                listPanel.close(false);
            }
        }
        final PairListener target;
        if ((target = menuItem.target) != null) {
            // The listener receives the item's priority. An item that sends a value also passes its shortcut
            // as the second value. Otherwise -1 is passed.
            if (menuItem.sendsValue()) {
                target.onRangeChanged(menuItem.priority, menuItem.shortcut);
            }
            else {
                target.onRangeChanged(menuItem.priority, -1);
            }
        }
    }
    
    /**
     * Paints this panel and then each child down the chain, so every submenu is drawn over the
     * panel it hangs from. The loop repeats the same steps for each level through listPanel and
     * returns after the deepest one.
     */
    public final void paint(final Graphics graphics) {
        ListPanel listPanel = this;
        while (true) {
            // Going by the branches below, 8, 9 and 10 are the normal, selected and greyed text
            // colours. 48 is the border and row divider, 49 and 50 are the highlight gradient
            // ends, and 7 is the background.
            final int n = Theme.colors[8];
            final int n2 = Theme.colors[9];
            final int n3 = Theme.colors[10];
            final int n4 = Theme.colors[48];
            final int n5 = Theme.colors[49];
            final int n6 = Theme.colors[50];
            final int n7 = Theme.colors[7];
            // The same Theme font sets the row pitch here, in layout and in hit testing, so all
            // three agree on where rows are.
            graphics.setFont(Theme.getFont());
            final int left;
            final int n8 = (left = listPanel.bounds.x) + listPanel.bounds.width;
            final int top = listPanel.bounds.y;
            // Keeps the panel on screen by cutting its width at the host's right edge. The change
            // is stored in bounds, so later hit tests and layouts of submenus use the cut width.
            if (n8 > listPanel.host.getBounds().width) {
                listPanel.bounds.width = listPanel.host.getBounds().width - left;
            }
            graphics.setColor(n7);
            graphics.fillRect(listPanel.bounds.x, listPanel.bounds.y, listPanel.bounds.width, listPanel.bounds.height);
            final Image image;
            // The background is filled with a flat colour first, the theme image is drawn over it,
            // and the border goes on top.
            Painter.drawImage(image = Theme.images[3], listPanel.bounds.x, listPanel.bounds.y, listPanel.bounds.width, listPanel.bounds.height, false, false, graphics);
            graphics.setColor(n4);
            Painter.drawBorder(listPanel.bounds.x, listPanel.bounds.y, listPanel.bounds.width, listPanel.bounds.height, graphics);
            final int n10 = Theme.getFont().getHeight() + listPanel.itemPadding;
            // Scrolling panels get two divider lines, 8 px below the top and 9 px above the
            // bottom, that frame the arrow strips.
            if (listPanel.items.size() > listPanel.visibleCount) {
                graphics.setColor(Theme.colors[52]);
                graphics.drawLine(listPanel.bounds.x + 1, listPanel.bounds.y + 8, listPanel.bounds.x + listPanel.bounds.width - 2, listPanel.bounds.y + 8);
                graphics.drawLine(listPanel.bounds.x + 1, listPanel.bounds.y + listPanel.bounds.height - 9, listPanel.bounds.x + listPanel.bounds.width - 2, listPanel.bounds.y + listPanel.bounds.height - 9);
                listPanel.paintScrollArrow(true, graphics);
                listPanel.paintScrollArrow(false, graphics);
            }
            // The min keeps the loop inside the list when fewer items remain than visibleCount.
            for (int i = listPanel.scrollOffset, n11 = Math.min(listPanel.scrollOffset + listPanel.visibleCount, listPanel.items.size()); i < n11; ++i) {
                // Row top example: top 50, padding 4, pitch 20 and the third visible row of a
                // scrolling panel give 50 + 4 + 2 * 20 + 6 = 100. The text and the highlight start
                // a further padding lower, at 104.
                final int n12 = top + listPanel.itemPadding + (i - listPanel.scrollOffset) * n10 + ((listPanel.items.size() > listPanel.visibleCount) ? 6 : 0);
                if (i == listPanel.selected) {
                    // The highlight is inset 3 px on each side. Its height is the pitch minus the
                    // padding, which is exactly the font height.
                    Painter.fillGradient(left + 3, n12 + listPanel.itemPadding, listPanel.bounds.width - 6, n10 - listPanel.itemPadding, n5, n6, 1, false, graphics);
                    final Image image2;
                    Painter.drawImage(image2 = Theme.images[4], left + 3, n12 + listPanel.itemPadding, listPanel.bounds.width - 6, n10 - listPanel.itemPadding, true, false, graphics);
                }
                final MenuItem menuItem = (MenuItem)listPanel.items.elementAt(i);
                final StringBuffer sb = new StringBuffer();
                // Colour priority is greyed first, then selected, then normal. A greyed row stays
                // dimmed even when it is selected.
                if (menuItem.isGreyed()) {
                    graphics.setColor(n3);
                }
                else if (i == listPanel.selected) {
                    graphics.setColor(n2);
                }
                else {
                    graphics.setColor(n);
                }
                if (listPanel.mode != 2 || !menuItem.sendsValue()) {
                    // The prefix is the number key that picks this row. (i + 1) % 10 makes the
                    // tenth row show 0, which matches the key mapping in handleKey. Mode 2 leaves
                    // out the prefix on items that send a value.
                    sb.append((i + 1) % 10).append(listPanel.separator);
                }
                // Text space is the width minus both margins, less the arrow on modal rows. Longer
                // text is cut by StringUtils.truncate with the configured ellipsis.
                int n13 = listPanel.bounds.width - 2 * listPanel.margin;
                if (menuItem.isModal()) {
                    n13 -= listPanel.arrowSize;
                }
                final String string = sb.append(menuItem.label).toString();
                final String text = StringUtils.truncate(string, n13, Theme.getFont(), Settings.getEllipsis());
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the string's top-left corner sits
                // at the given point.
                Theme.drawString(text, listPanel.margin + left, n12 + listPanel.itemPadding, 20, graphics);
                if (menuItem.isModal()) {
                    // Centres the arrow vertically in the row. A pitch of 20 and arrowSize 6 give
                    // an offset of (20 - 6) / 2 - 1 = 6 below the text top.
                    final int n17 = (n10 - listPanel.arrowSize) / 2 - 1;
                    final int n18 = left + listPanel.bounds.width - listPanel.arrowSize - 1;
                    final int n19 = n12 + n17 + listPanel.itemPadding;
                    final int n20 = n19;
                    final int n21 = n18;
                    final int n22 = n19 + listPanel.arrowSize;
                    // Draws a right-pointing triangle. Its vertical edge lies arrowSize + 1 px in
                    // from the panel's right edge and runs arrowSize tall, and its tip is
                    // arrowSize / 2 px further right at mid height.
                    graphics.fillTriangle(n18, n19, n21, n22, n18 + listPanel.arrowSize / 2, n20 + (n22 - n20) / 2);
                }
                // Flag bit 0x4 draws a divider in the border colour at the bottom of the row,
                // which is also the next row's top.
                if ((menuItem.flags & 0x4) != 0x0) {
                    graphics.setColor(n4);
                    graphics.drawLine(left + 3, n12 + n10, left + listPanel.bounds.width - 4, n12 + n10);
                }
            }
            // The deepest panel ends the loop.
            if (listPanel.child == null) {
                return;
            }
            listPanel = listPanel.child;
        }
    }
    
    /**
     * Draws the up arrow (up true) or the down arrow as an 8 px wide, 4 px tall triangle inside the
     * scroll strip. It uses colour 53 when there is more content in that direction, and colour 54
     * when there is not.
     */
    private void paintScrollArrow(final boolean up, final Graphics graphics) {
        // Both arrows are centred on the panel, with a base that runs 4 px either side of the
        // centre.
        final int n = this.bounds.x + this.bounds.width / 2;
        final int n2 = n - 4;
        final int n4 = n + 4;
        // Up arrow: the tip sits 2 px below the top edge and the base 4 px lower.
        if (up) {
            final int n5 = this.bounds.y;
            final int n6 = (n5 + 2) + 4;
            if (this.scrollOffset > 0) {
                graphics.setColor(Theme.colors[53]);
            }
            else {
                graphics.setColor(Theme.colors[54]);
            }
            graphics.fillTriangle(n, n5 + 2, n2, n6, n4, n6);
        }
        else {
            // Down arrow, mirrored: the tip sits 3 px above the bottom edge and the base 4 px
            // higher.
            final int n7 = this.bounds.y + this.bounds.height;
            // Example: scrollOffset 3, visibleCount 5 and 9 items give 8 < 9, so the down arrow
            // uses the active colour.
            if (this.scrollOffset + this.visibleCount < this.items.size()) {
                graphics.setColor(Theme.colors[53]);
            }
            else {
                graphics.setColor(Theme.colors[54]);
            }
            final int n8 = (n7 - 3) - 4;
            graphics.fillTriangle(n, n7 - 3, n2, n8, n4, n8);
        }
    }
    
    /**
     * Only moves the panel. The width and height stay as layout() set them, and nothing is
     * repainted here.
     */
    public final void setPosition(final int x, final int y) {
        this.bounds.x = x;
        this.bounds.y = y;
    }
    
    public final boolean isOpen() {
        return this.open;
    }
    
    /**
     * Acts only while open, so a second call does nothing. It resets the selection and scroll and
     * detaches from the parent, which makes the parent the deepest panel again for keys, pointers
     * and painting. It then repaints the whole host, because the freed area may lie over any
     * content.
     */
    private void close(final boolean b) {
        if (this.open) {
            this.selected = 0;
            this.scrollOffset = 0;
            if (this.parent != null) {
                this.parent.child = null;
                this.parent = null;
            }
            this.host.repaint();
            this.open = false;
        }
    }
    
    public final int getItemCount() {
        return this.items.size();
    }
    
    public final int getWidth() {
        // Width as layout() last set it, or as paint() cut it at the screen edge.
        return this.bounds.width;
    }
    
    public final int getHeight() {
        return this.bounds.height;
    }
    
    /**
     * Sets visibleCount and the bounds height from the item count and the host's height above the
     * bottom bar, and sets the bounds width from the widest row text. It must run after the items
     * change and before the panel is positioned, since the clamps in attachSubmenu read the size
     * it leaves.
     */
    public final void layout() {
        final Font b;
        final int n = (b = Theme.getFont()).getHeight() + this.itemPadding;
        final int n2;
        // If the whole list fits, the height is every row plus four paddings. Otherwise the loop
        // drops rows until the scrolling height fits; that height also reserves 2 * arrowSize for
        // the arrow strips.
        if ((n2 = this.items.size() * n + 4 * this.itemPadding) > this.host.getBounds().height - Painter.bottomBarHeight) {
            this.visibleCount = (byte)(this.items.size() - 1);
            // Example: pitch 20, padding 4, arrowSize 6, 170 px available and 10 items. The full
            // list needs 216, so the loop tries 9 rows (208), then 8 (188), then 7 (168), which
            // fits. If even one row does not fit, visibleCount ends at 0 and the height stays at
            // the one-row value.
            while (this.visibleCount > 0) {
                this.bounds.height = this.visibleCount * n + 4 * this.itemPadding + 2 * this.arrowSize;
                if (this.bounds.height <= this.host.getBounds().height - Painter.bottomBarHeight) {
                    break;
                }
                --this.visibleCount;
            }
        }
        else {
            this.bounds.height = n2;
            this.visibleCount = (byte)this.items.size();
        }
        // The width starts at the two margins and grows to the widest row. Each row is measured
        // with the same prefix rule as paint(), plus 2 px, plus the arrow on modal rows.
        this.bounds.width = this.margin << 1;
        for (int i = 0; i < this.items.size(); ++i) {
            final MenuItem menuItem;
            String s = (menuItem = (MenuItem)this.items.elementAt(i)).label;
            if (this.mode != 2 || !menuItem.sendsValue()) {
                s = new StringBuffer().append((i + 1) % 10).append(this.separator).append(s).toString();
            }
            int n3 = b.stringWidth(s) + (this.margin << 1) + 2;
            if (menuItem.isModal()) {
                n3 += this.arrowSize;
            }
            if (n3 > this.bounds.width) {
                this.bounds.width = n3;
            }
        }
    }
    
    /**
     * Hangs listPanel off the deepest panel of this chain, beside the row whose item has priority
     * n. It then lays the new panel out, positions it and repaints its area.
     */
    public final void attachSubmenu(final ListPanel listPanel, final int n) {
        ListPanel listPanel2;
        // Submenus always attach to the end of the chain, whichever panel this is called on.
        for (listPanel2 = this; listPanel2.child != null; listPanel2 = listPanel2.child) {}
        final int n2 = n;
        MenuItem menuItem = null;
        ListPanel listPanel3 = listPanel2;
        // Stops at the first item with the wanted priority. The attach below needs a non-null
        // menuItem, which an empty deepest panel never gives.
        for (int i = 0; i < listPanel3.items.size(); ++i) {
            if ((menuItem = (MenuItem)listPanel3.items.elementAt(i)).priority == n2) {
                break;
            }
        }
        // Only a mode-1 panel can be attached.
        if (listPanel.mode == 1 && menuItem != null) {
            listPanel2.child = listPanel;
            // Layout runs before the position is worked out, because the clamps below read the new
            // panel's width and height.
            listPanel2.child.layout();
            listPanel.parent = listPanel2;
            // The submenu overlaps the parent's right edge by 4 px. Its top lines up with the
            // chosen row, including the 6 px strip when the parent scrolls.
            final int n4 = listPanel2.bounds.x + listPanel2.bounds.width - 4;
            final int n3 = listPanel2.bounds.y + (listPanel2.items.indexOf(menuItem) - listPanel2.scrollOffset) * (Theme.getFont().getHeight() + listPanel2.itemPadding) + ((listPanel2.items.size() > listPanel2.visibleCount) ? 6 : 0);
            // A submenu that would run below the area above the bottom bar is moved up so its
            // bottom touches that limit. Likewise it is pushed left to end 2 px before the right
            // edge, but never further left than x = 4. Example: parent x 10 and width 100 give x
            // 106; an 80 px submenu on a 176 px host gives 186 > 174, so x becomes 94.
            int n5 = (n3 + listPanel.bounds.height > listPanel2.host.getBounds().height - Painter.bottomBarHeight) ? (listPanel2.host.getBounds().height - Painter.bottomBarHeight - listPanel.bounds.height) : n3;
            int n6 = (n4 + listPanel.bounds.width > listPanel2.host.getBounds().width - 2) ? (listPanel2.host.getBounds().width - 2 - listPanel.bounds.width) : n4;
            if (n6 < 4) {
                n6 = 4;
            }
            listPanel.setPosition(n6, n5);
            listPanel2.host.repaint(listPanel.bounds.x, listPanel.bounds.y, listPanel.bounds.width, listPanel.bounds.height);
        }
    }
    
    /**
     * True if the rectangle overlaps this panel or any child below it.
     */
    public final boolean hitTest(final Rect rect) {
        for (ListPanel listPanel = this; listPanel != null; listPanel = listPanel.child) {
            if (listPanel.bounds.intersects(rect)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Closes only the deepest open panel, so each call removes one submenu level. With no child it
     * closes this panel.
     */
    public final void dismiss() {
        if (this.child != null) {
            this.child.dismiss();
        }
        else {
            this.close(false);
        }
    }
    
    /**
     * Leaves every field at its Java default, so bounds, items and host are null and open is
     * false.
     */
    private ListPanel() {
    }
    
    /**
     * Returns the fixed English text for a message id. Ids without a case, such as 16, 17 and 23,
     * and any negative id or id above 360 fall to the default and give an empty string. Several
     * ids share the same text; for example, 1 and 22 both give Back.
     */
    public static String getMessage(final int n) {
        switch (n) {
            case 0: {
                return "OK";
            }
            case 1: {
                return "Back";
            }
            case 2: {
                return "Cancel";
            }
            case 3: {
                return "Exit";
            }
            case 4: {
                return "Select";
            }
            case 5: {
                return "Save Settings";
            }
            case 6: {
                return "Restore Defaults";
            }
            case 7: {
                return "Send";
            }
            case 8: {
                return "Open";
            }
            case 9: {
                return "Copy";
            }
            case 10: {
                return "Clear Input";
            }
            case 11: {
                return "Recent History";
            }
            case 12: {
                return "Small";
            }
            case 13: {
                return "Medium";
            }
            case 14: {
                return "Large";
            }
            case 15: {
                return "Close";
            }
            case 18: {
                return "Paste";
            }
            case 19: {
                return "Search";
            }
            case 20: {
                return "Blank Page";
            }
            case 21: {
                return "Menu";
            }
            case 22: {
                return "Back";
            }
            case 24: {
                return "Clear";
            }
            case 25: {
                return "Enter URL";
            }
            case 26: {
                return "Enter keyword";
            }
            case 27: {
                return "Notice";
            }
            case 28: {
                return "If you click this link, download will start and the program may be ended. Do you want to continue?";
            }
            case 29: {
                return "Failed to load the page";
            }
            case 30: {
                return "Failed to open the page";
            }
            case 31: {
                return "Failed to open the page";
            }
            case 32: {
                return "Connecting...";
            }
            case 33: {
                return "Downloading...";
            }
            case 34: {
                return "Opening...";
            }
            case 35: {
                return "Open";
            }
            case 36: {
                return "Save as Bookmark";
            }
            case 37: {
                return "Navigation";
            }
            case 38: {
                return "Copy & Paste";
            }
            case 39: {
                return "Settings";
            }
            case 40: {
                return "Help";
            }
            case 41: {
                return "Bookmark";
            }
            case 42: {
                return "Homepage";
            }
            case 43: {
                return "Enter URL";
            }
            case 44: {
                return "History";
            }
            case 45: {
                return "Refresh";
            }
            case 47: {
                return "Page Down";
            }
            case 52: {
                return "View Bookmarks";
            }
            case 53: {
                return "Retrieve Page Data";
            }
            case 54: {
                return "All Text";
            }
            case 55: {
                return "All URLs";
            }
            case 56: {
                return "URL Selected";
            }
            case 57: {
                return "Font Size";
            }
            case 58: {
                return "Page Image";
            }
            case 59: {
                return "Link Prefetching";
            }
            case 60: {
                return "Error";
            }
            case 61: {
                return "Contents too long and cut off. ";
            }
            case 62: {
                return "Notice:";
            }
            case 63: {
                return "Click OK to exit the program and start update. ";
            }
            case 64: {
                return "Invalid mobile number";
            }
            case 65: {
                return "Enter content first";
            }
            case 66: {
                return "Invalid content. Please enter again .";
            }
            case 67: {
                return "SMS sent";
            }
            case 68: {
                return "SMS failed";
            }
            case 69: {
                return "Regry";
            }
            case 72: {
                return "Content copied";
            }
            case 73: {
                return "Enter content first";
            }
            case 74: {
                return "Do you want to delete selected bookmarks?";
            }
            case 75: {
                return "You can not delete default bookmarks.";
            }
            case 76: {
                return "You can not edit default bookmarks.";
            }
            case 77: {
                return "Bookmark list is full. Please delete some first. ";
            }
            case 78: {
                return "Bookmark exists. Do you want to replace it? ";
            }
            case 79: {
                return "Goto";
            }
            case 80: {
                return "Delete";
            }
            case 81: {
                return "New";
            }
            case 82: {
                return "Edit";
            }
            case 83: {
                return "Bookmark Name";
            }
            case 84: {
                return "Bookmark URL";
            }
            case 85: {
                return "Edit Bookmark";
            }
            case 86: {
                return "Save";
            }
            case 87: {
                return "Delete All";
            }
            case 88: {
                return "Do you want to delete all browsing history?";
            }
            case 89: {
                return "Browsing History";
            }
            case 90: {
                return "No history found";
            }
            case 91: {
                return "Retrieving Result";
            }
            case 92: {
                return "No data retrieved";
            }
            case 94: {
                return "Call";
            }
            case 95: {
                return "Open Link";
            }
            case 96: {
                return "Too many windows opened. Please close some first. ";
            }
            case 97: {
                return "Windows";
            }
            case 98: {
                return "Open in New Window";
            }
            case 101: {
                return "Close Current Window";
            }
            case 102: {
                return "Close All Windows";
            }
            case 103: {
                return "Add as Bookmark";
            }
            case 104: {
                return "Traffic & Storage";
            }
            case 105: {
                return "Current Traffic: ";
            }
            case 106: {
                return "Receive";
            }
            case 107: {
                return "Send";
            }
            case 108: {
                return "Traffic data can not be restored if you clear it. Do you want to continue? ";
            }
            case 109: {
                return "Note: For reference only. ";
            }
            case 110: {
                return "Clear";
            }
            case 111: {
                return "Total Traffic: ";
            }
            case 112: {
                return "Previous Traffic: ";
            }
            case 113: {
                return "Start time: ";
            }
            case 114: {
                return "Instruction";
            }
            case 115: {
                return "Official Website";
            }
            case 116: {
                return "Feedback";
            }
            case 117: {
                return "Traffic & Storage";
            }
            case 118: {
                return "Check for updates";
            }
            case 119: {
                return "About";
            }
            case 120: {
                // Id 120 returns a multi-paragraph text that starts with two blank lines, so it
                // reads as a block placed after other text.
                return "\n\nCopyright @ 2011 Acme.\nAll Rights Reserved.\n\nThis version is for mobiles with Java operation system. Acme assumes no responsibility for any problems caused by using it on other operation system platforms. This software is free to download, install and use however operators will charge for mobile internet service. The installation and usage of this software should comply with Acme Browser Permission Licence Agreement.";
            }
            case 121: {
                return "Enter URL: ";
            }
            case 122: {
                return "Window List";
            }
            case 124: {
                return "Details";
            }
            case 125: {
                // Id 125 is one long help text whose sections are separated with embedded
                // newlines.
                return "I. Mobile Settings\n1.If you are prompted with Network Connection frequently, please do the following.\n\nStart Acme Browser in App list. Select Options -> Permissions (or similar settings, like App Internet Access like Internet Access and Network Access). Choose Prompt Once Only.\n\nII. Shortcut Description\nPress and hold the direction key to speed up the cursor move.\n\n[Classic]\n1: Page Up\n2: Forward\n3: Top\n4: Page Down\n5: Shortcut Menu\n6: End\n7: Switch to Left Window\n8: Refresh\n9: Switch to Right Window\n0: Change Skin\n*: Full Screen\n#: Window List\n\n[Scroll Page]\n1: Shortcut Menu\n2: Move Up\n3: Switch to Right Window\n4: Page Up\n5: OK\n6: Page Down\n7: Back\n8: Move Down\n9: Forward\n0: Homepage\n*: Refresh\n\nIII. Rating\nYou may need to pay for the network service. For detailed rates, please consult your service provider. \n\nIV. Program Settings\nFont Size: \n\nLine Space: Specify the space between two lines.\n\nLink Underlined: Set whether or not hyperlinked text appears underlined \n\nImage Display: If disabled, only description text of images will appear.\n\nClock: Show current time at the bottom of screen\n\nPage Prefetch: If enabled, while you are browsing a webpage, the browser will automatically pre-fetch a subsequent page and open it without delay. \n\nCookies: Cookies are encrypted data stored in the device to identify the user. It's recommended to enable it. \n\nShortcuts: Select from the two preset shortcut styles, Classic and Flipping. Each style provides different shortcut settings. \n\nAuto-complete: Whether to enable auto-complete\n\n5. Others \nAuto-complete: You can save your frequent accounts, and enable auto-complete when you need to enter account. Account and password are encrypted to ensure security. ";
            }
            case 126: {
                return "Clear History";
            }
            case 129: {
                return "Cookies";
            }
            case 130: {
                return "Page Cache";
            }
            case 131: {
                return "Most Visited";
            }
            case 132: {
                return "Cache data cleared.";
            }
            case 133: {
                return "Settings";
            }
            case 134: {
                return "Theme";
            }
            case 136: {
                return "Page Up";
            }
            case 138: {
                return "Top";
            }
            case 139: {
                return "Bottom";
            }
            case 140: {
                return "Left Switch";
            }
            case 141: {
                return "Right Switch";
            }
            case 142: {
                return "Next";
            }
            case 143: {
                return "cancel full screen";
            }
            case 144: {
                return "Full Screen";
            }
            case 145: {
                return "Shortcut";
            }
            case 146: {
                return "Default Style";
            }
            case 147: {
                return "Scroll Page";
            }
            case 148: {
                return "Cookies";
            }
            case 149: {
                return "Enable";
            }
            case 150: {
                return "Disable";
            }
            case 151: {
                return "Hide";
            }
            case 152: {
                return "Show Underline";
            }
            case 153: {
                return "Line spacing";
            }
            case 155: {
                return "Checking for updates...";
            }
            case 156: {
                return "This is the latest version. ";
            }
            case 157: {
                return "Failed to check for updates. Please try again later. ";
            }
            case 158: {
                return "Updates found: ";
            }
            case 159: {
                return "Update Time";
            }
            case 160: {
                return "Size";
            }
            case 161: {
                return "View Details";
            }
            case 162: {
                return "Copy Text Selected";
            }
            case 163: {
                return "Copy Image URL";
            }
            case 164: {
                return "More history ";
            }
            case 165: {
                return "Frequent Visited";
            }
            case 166: {
                return "Standard Color";
            }
            case 167: {
                return "Night Mode";
            }
            case 168: {
                return "No bookmark added";
            }
            case 170: {
                return "Downloading image...";
            }
            case 171: {
                return "Restore all default settings? ";
            }
            case 172: {
                return "Agree";
            }
            case 173: {
                return "Close Other Windows";
            }
            case 174: {
                return "Share with Friends";
            }
            case 176: {
                return "Up";
            }
            case 177: {
                return "Down";
            }
            case 178: {
                return "Top";
            }
            case 179: {
                return "Bottom";
            }
            case 180: {
                return "Move";
            }
            case 181: {
                return "Check Network";
            }
            case 182: {
                return "Checking network...";
            }
            case 183: {
                return "Network available";
            }
            case 184: {
                return "Network unavailable";
            }
            case 185: {
                return "Enable proxy";
            }
            case 186: {
                return "Failed to save bookmark: out of storage. ";
            }
            case 187: {
                return "Operation failed: your mobile phone is not supported. ";
            }
            case 188: {
                return "Loading";
            }
            case 189: {
                return "Enter URL";
            }
            case 190: {
                return "Input History";
            }
            case 191: {
                return "No image";
            }
            case 192: {
                return "Thumbnail";
            }
            case 193: {
                return "Low Quality";
            }
            case 194: {
                return "Standard";
            }
            case 195: {
                return "High Quality";
            }
            case 196: {
                return "Tools";
            }
            case 197: {
                return "Open Bookmark";
            }
            case 199: {
                return "Page Size";
            }
            case 200: {
                return "Sorry, your mobile device does not support uploading.";
            }
            case 201: {
                return "Initialize network";
            }
            case 202: {
                return "Total Space: ";
            }
            case 203: {
                return "Available Space: ";
            }
            case 204: {
                return "Acme Message Box";
            }
            case 205: {
                return "Pink";
            }
            case 207: {
                return "Do you want to clear cache data? ";
            }
            case 208: {
                return "Screen Buffer";
            }
            case 209: {
                return "Open";
            }
            case 210: {
                return "Close";
            }
            case 211: {
                return "Save Image";
            }
            case 212: {
                return "Unknown";
            }
            case 213: {
                return "File Name:";
            }
            case 214: {
                return "File Type:";
            }
            case 215: {
                return "Size";
            }
            case 216: {
                return "Directory:";
            }
            case 217: {
                return "Browse";
            }
            case 218: {
                return "Download";
            }
            case 219: {
                return "No account added";
            }
            case 220: {
                return "Save account";
            }
            case 221: {
                return "Edit account";
            }
            case 222: {
                return "Title";
            }
            case 223: {
                return "User name";
            }
            case 224: {
                return "Password";
            }
            case 225: {
                return "Auto-complete";
            }
            case 226: {
                return "Enter Manually";
            }
            case 227: {
                return "Save the account to auto-complete list to avoid duplicate entry. ";
            }
            case 228: {
                return "Periodic Refresh";
            }
            case 229: {
                return "The interval should be 20 seconds at least. ";
            }
            case 230: {
                return "Cancel Periodic Refresh";
            }
            case 231: {
                return "Do you want to delete selected accounts?";
            }
            case 232: {
                return "Account name exists. Do you want to replace it?";
            }
            case 233: {
                return "Auto-complete list is full. Please delete some first. ";
            }
            case 234: {
                return "You don't need to enter account details in this page. ";
            }
            case 235: {
                return "Bookmark Backup";
            }
            case 236: {
                return "Install";
            }
            case 237: {
                return "Save account";
            }
            case 238: {
                return "Auto-complete";
            }
            case 239: {
                return "Select auto-complete account";
            }
            case 240: {
                return "All auto-complete accounts";
            }
            case 241: {
                return "Personal Center";
            }
            case 242: {
                return "\u8d44\u8baf\u4e13\u533a";
            }
            case 243: {
                return "Shortcut Tips";
            }
            case 244: {
                return "Easy Copy";
            }
            case 245: {
                return "Start";
            }
            case 246: {
                return "Done";
            }
            case 247: {
                return "Send to Weibo";
            }
            case 248: {
                return "Offline Download";
            }
            case 249: {
                return "Network Disk";
            }
            case 250: {
                return "Clipboard";
            }
            case 251: {
                return "Failed to paste: invalid format!";
            }
            case 252: {
                return "The clipboard is empty. ";
            }
            case 253: {
                return "Share via SMS";
            }
            case 254: {
                return "Phone";
            }
            case 255: {
                return "Call";
            }
            case 256: {
                return "Send SMS";
            }
            case 257: {
                return "Contents";
            }
            case 258: {
                return "Number";
            }
            case 259: {
                return "Brightness";
            }
            case 261: {
                return "Really want to clear the clipboard? ";
            }
            case 262: {
                return "Shortcut Menu";
            }
            case 263: {
                return "Move up";
            }
            case 264: {
                return "Move down";
            }
            case 265: {
                return "Next";
            }
            case 266: {
                return "Import";
            }
            case 267: {
                return "Files over 1M may not be uploaded. ";
            }
            case 268: {
                return "The contents has been copied to the clipboard. ";
            }
            case 269: {
                return "Browsing settings saved!";
            }
            case 270: {
                return "Bookmark saved.";
            }
            case 271: {
                return "Safety mode";
            }
            case 272: {
                return "Save";
            }
            case 273: {
                return "Report";
            }
            case 274: {
                return "Tips\uff1a\n1. \"Open\" \uff1a Use system browser to download and open \n2.\"Save\": Use Acme Browser to download and save \n3. Restrictions for certain phones: file name should be shorter and without special symbol \n4. Please make sure save path is non-root directory \n";
            }
            case 275: {
                return "Pages cached";
            }
            case 276: {
                // This text and id 286 break lines with \r\n, while most other multi-line entries
                // use \n alone.
                return "Notes:\r\n1. This feature allows you to get notice about messages in Acme Message Box.\r\n2. Once enabled, the feature still takes effect even if you restart the browser. \r\n3. If you do not receive notices, please check your network or sign into Personal Center again. ";
            }
            case 277: {
                return "Refresh interval (by minutes)";
            }
            case 278: {
                return "Message Alerts";
            }
            case 279: {
                return "Acme Weibo";
            }
            case 280: {
                return "Acme Message";
            }
            case 281: {
                return "Types of Message Alert";
            }
            case 282: {
                return "Message Alerts";
            }
            case 283: {
                return "Please sign in to Personal Center first. ";
            }
            case 284: {
                return "Failed to send SMS: contents too long or weak signal. ";
            }
            case 285: {
                return "SMS sent";
            }
            case 286: {
                return "Tips: \r\n1. Rate for SMS is applied.\r\n2. Long message may cause delivery failure.";
            }
            case 287: {
                return "Failed to call";
            }
            case 288: {
                return "Browse";
            }
            case 289: {
                return "Directory";
            }
            case 290: {
                return "Root directory";
            }
            case 291: {
                return "Directory name";
            }
            case 292: {
                return "New directory";
            }
            case 293: {
                return "Select directory";
            }
            case 294: {
                return "Move to ";
            }
            case 295: {
                return "Existed";
            }
            case 296: {
                return "Change Theme";
            }
            case 297: {
                return "More Themes";
            }
            case 298: {
                return "Sub-directories and bookmarks under this directory will be deleted. Really want to continue?";
            }
            case 299: {
                return "Theme list is full Please remove some first. ";
            }
            case 300: {
                return "Theme changed";
            }
            case 301: {
                return "Failed to change the theme";
            }
            case 302: {
                return "Start-up Image";
            }
            case 303: {
                return "Enable start-up image";
            }
            case 304: {
                return "Set successfully.";
            }
            case 305: {
                return "Failed to set";
            }
            case 306: {
                return "Save start-up image";
            }
            case 307: {
                return "(In use)";
            }
            case 308: {
                return "Preset theme can not be deleted. ";
            }
            case 309: {
                return "Really want to delete selected theme?";
            }
            case 310: {
                return "You are deleting the current theme. The preset theme will be used. Do you want to continue? ";
            }
            case 311: {
                return "The theme already exists. Do you want to replace it? ";
            }
            case 312: {
                return "Open in Background";
            }
            case 313: {
                return "Save Web to NetWork Disk";
            }
            case 314: {
                return "Restore default";
            }
            case 315: {
                return "Download webpage";
            }
            case 316: {
                return "Save to NetWork Disk";
            }
            case 317: {
                return "Details";
            }
            case 318: {
                return "page";
            }
            case 319: {
                return "Error";
            }
            case 320: {
                // Ids 320 to 327 return pieces of a WML error card, such as the card opening,
                // label prefixes and line breaks, rather than plain messages.
                return "<wml><card id=\"error\" title=\"Error\">";
            }
            case 321: {
                return "<td>Error code: ";
            }
            case 322: {
                return "<br/>Reason: ";
            }
            case 323: {
                return "<br/>*Network busy. Please try again later.";
            }
            case 324: {
                return "<br/>*Invalid URL";
            }
            case 325: {
                return "<br/>*Invalid DNS Domain";
            }
            case 326: {
                return "<br/>*Webpage or file not found";
            }
            case 327: {
                return "<br/><anchor>Refresh<refresh/></anchor> or try again later<br/>";
            }
            case 328: {
                return "Failed to submit the form: ";
            }
            case 329: {
                return "Reset";
            }
            case 330: {
                return "Connect";
            }
            case 331: {
                return "Receive data";
            }
            case 332: {
                return "characters";
            }
            case 333: {
                return "No title";
            }
            case 334: {
                return "seconds";
            }
            case 335: {
                return "Not paged";
            }
            case 336: {
                return " page";
            }
            case 337: {
                return "Press OK to Edit.";
            }
            case 338: {
                return "End";
            }
            case 339: {
                return "1-close selected";
            }
            case 340: {
                return "key";
            }
            case 341: {
                return "Parent directory";
            }
            case 342: {
                return "Available space:";
            }
            case 343: {
                return "Failed to save the image. Please make sure that: the directory is correct, the disk is not full and the file name is correct. ";
            }
            case 344: {
                return "Saved";
            }
            case 345: {
                return " characters selected";
            }
            case 346: {
                return "file";
            }
            case 347: {
                return "full image";
            }
            case 348: {
                return "Browse Directory";
            }
            case 349: {
                return "Upload";
            }
            case 350: {
                return "Receive Image ";
            }
            case 351: {
                return " images received ";
            }
            case 352: {
                return "downloaded successfully ";
            }
            case 353: {
                return "downloaded failed. ";
            }
            case 354: {
                return "Out of disk space ";
            }
            case 355: {
                return "Please make sure that: the directory is correct, the disk is not full and the file name is correct. ";
            }
            case 356: {
                return "An exception occurred while reading this file. ";
            }
            case 357: {
                return "Failed to upload: the file is over ";
            }
            case 358: {
                return "Exception occurred. Try to rename the file in English. ";
            }
            case 359: {
                return "Refresh the message box.";
            }
            case 360: {
                return "Message";
            }
            // Unknown ids give an empty string rather than null.
            default: {
                return "";
            }
        }
    }
}
