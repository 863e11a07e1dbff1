/*
 * A pop-up list of the owner's tab titles, drawn just above the soft-key bar. Up and down keys
 * move the selection and wrap around, and digit keys 1 to 9 pick a tab directly. FIRE, a digit
 * key, or a second tap on the selected row sends 106 to the owner, which then reads selected().
 * The list's size and position are worked out again on every paint and pointer event. close()
 * empties bounds so that the screen's hit tests no longer land on the list.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The Window List: the titles of all tabs. FIRE or a tap sends 106 (pick) to the owner, which
 * reads selected(); the owner's soft keys send 106 and 107 (close).
 */
public class PopupMenu {
	public boolean open;
	public Rect bounds = new Rect();
	private final AppController host;
	private final TabBase owner;
	/**
	 * The highlighted row. It starts at the owner's current tab and stays within 0..tabCount()-1.
	 */
	private int index;

	public PopupMenu(AppController host, TabBase owner) {
		this.host = host;
		this.owner = owner;
		index = owner.getSelectedIndex();
	}

	public void setVisible(boolean visible) {
		open = visible;
		layout();
		host.repaint();
	}

	/** Closes the list; its area no longer takes part in painting. */
	public void close() {
		open = false;
		bounds.set(0, 0, 0, 0);
		host.repaint();
	}

	public int selected() {
		return index;
	}

	private int rowHeight() {
		return Theme.getFont().getHeight() + 4;
	}

	private void layout() {
		Rect s = host.getBounds();
		int n = owner.tabCount();
		// The list is tall enough for every row plus 4 pixels of padding, capped to leave 8 pixels
		// above the soft-key bar; with 3 tabs and 16-pixel rows it is 52 pixels tall.
		int h = Math.min(n * rowHeight() + 4, s.height - Painter.bottomBarHeight - 8);
		bounds.set(8, s.height - Painter.bottomBarHeight - h - 4, s.width - 16, h);
	}

	public boolean handleEvent(InputEvent e) {
		int n = owner.tabCount();
		if (e.getType() == 257 || e.getType() == 258) {
			if (e.y == Canvas.UP) {
				// Adding n before subtracting keeps the result non-negative, so with n=3 UP from
				// row 0 goes to row 2.
				index = (index + n - 1) % n;
			} else if (e.y == Canvas.DOWN) {
				index = (index + 1) % n;
			} else if (e.y == Canvas.FIRE) {
				owner.onRangeChanged(106, -1);
			} else if (AppController.isNumericKey(e.x) && e.x != Canvas.KEY_NUM0 && e.x - Canvas.KEY_NUM1 < n) {
				index = e.x - Canvas.KEY_NUM1;
				owner.onRangeChanged(106, -1);
			} else {
				return false;
			}
			host.repaint();
			return true;
		}
		if (e.getType() == 260 || e.getType() == 262) {
			// Bounds are computed again here because close() may have zeroed them.
			layout();
			if (!bounds.contains(e.x, e.y)) {
				return false;
			}
			// The tapped row is found from the y offset past the 2-pixel top padding, then shifted
			// by the first row that is visible.
			int i = first(n) + (e.y - bounds.y - 2) / rowHeight();
			if (i >= 0 && i < n) {
				// A release (262) on the row that is already selected counts as a pick; any other
				// tap only moves the highlight.
				if (e.getType() == 262 && i == index) {
					owner.onRangeChanged(106, -1);
				}
				index = i;
				host.repaint();
			}
			return true;
		}
		return false;
	}

	private int first(int n) {
		int rows = (bounds.height - 4) / rowHeight();
		// This scrolls just far enough to keep index as the last visible row, clamped to the list.
		// With 4 visible rows, index 6 and n=10, the first row is 3.
		return Math.max(0, Math.min(index - rows + 1, n - rows));
	}

	public void paint(Graphics g) {
		if (!open) {
			return;
		}
		layout();
		Font f = Theme.getFont();
		int n = owner.tabCount();
		int rh = rowHeight();
		g.setClip(0, 0, host.getBounds().width, host.getBounds().height);
		g.setColor(0xFFFFFF);
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		g.setColor(0x3366CC);
		g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
		g.setFont(f);
		int rows = (bounds.height - 4) / rh;
		int top = first(n);
		for (int i = top; i < n && i < top + rows; i++) {
			int y = bounds.y + 2 + (i - top) * rh;
			if (i == index) {
				g.setColor(0x3366CC);
				g.fillRect(bounds.x + 2, y, bounds.width - 4, rh);
			}
			g.setColor(i == index ? 0xFFFFFF : 0);
			ProgressPage p = owner.getTabPage(i);
			String title = StringUtils.truncate((i + 1) + ". " + (p == null ? "" : p.getTitle()), bounds.width - 8, f, "");
			g.drawString(title, bounds.x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
		}
	}
}
