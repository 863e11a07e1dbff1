package unnamed;

import java.util.Vector;

/**
 * A select menu (kind 22 single, 23 multiple). options holds OptionItem and DisabledNode entries.
 * While its menu is open (HtmlDocument.isSelectOpen) the renderer draws visibleCount items of
 * itemHeight from topIndex, highlights highlightIndex, and stores where it drew them in menuBounds
 * (document coordinates).
 */
public final class SelectNode extends WmlElement {
    public Vector options = new Vector();
    public boolean multiple;
    /**
     * -1 marks no selected, initial or highlighted item yet.
     */
    public int selectedIndex = -1, initialIndex = -1, highlightIndex = -1, topIndex, lastTop = -1;
    public byte visibleCount;
    public int itemHeight;
    public Rect menuBounds = new Rect();

    public SelectNode(int type) {
        super(type);
        // Only kind 23 allows several choices; every other kind, 22 included, is single.
        multiple = type == 23;
    }
}
