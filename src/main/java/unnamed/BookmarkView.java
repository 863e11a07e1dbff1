/*
 * Draws and drives a scrolling single-column list whose items are Strings, String arrays (title,
 * falling back to the second entry) or Bookmarks. In bookmark mode the Vector is a flattened tree:
 * each bookmark's descendants are handled as the contiguous run that follows it, and delete and
 * move work on that whole run. selected and firstVisible count display rows, not Vector indexes.
 * When hidden bookmarks are not shown, displayRow and toItemIndex convert between the two. setArea
 * must run before input or drawing, because itemHeight and visibleCount come from it. Activation
 * is reported to the listener as onRangeChanged(114, -1).
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BookmarkView extends BaseScreen {
	/**
	 * Horizontal strip of 14-pixel icons; the icon frame number picks the column.
	 */
	private Image iconStrip;
	private Vector items;
	private PairListener listener;
	/**
	 * Display row of the highlighted entry.
	 */
	private int selected;
	/**
	 * Display row drawn at the top of the area.
	 */
	private int firstVisible;
	private int visibleCount;
	private String emptyText;
	/**
	 * -1 when no pointer press is in progress.
	 */
	private int pressY = -1;
	/**
	 * Set once the pointer has moved at least one row height, and blocks activation on release.
	 */
	private boolean dragging;
	public int itemHeight;
	private boolean bookmarkMode;
	private boolean showHidden;
	private int topPadding = 0; // 顶端留白

	/**
	 * The Vector is kept by reference; delete and move methods change it in place.
	 */
	public BookmarkView(Vector items, PairListener listener, String emptyText) {
		this.items = items;
		this.listener = listener;
		this.emptyText = emptyText;
	}
	
	public BookmarkView(Vector items, PairListener listener, String emptyText,
			boolean bookmarkMode, boolean showHidden) {
		this(items, listener, emptyText);
		this.bookmarkMode = true;
		this.showHidden = showHidden;
        // Only this constructor loads the icons used for bookmark and folder rows.
        iconStrip = StringUtils.loadImage("/bookmark.png");
	}

	public final void onPointer(InputEvent event) {
		// Number of display rows; hidden bookmarks do not count while they are not shown.
		int rowCount = displayRow(items.size() - 1) + 1;

		// Types are handled as press (260), move (261) and release (262).
		if (event.getType() == 260) {
			if (event.y - bounds.y > topPadding) {
				// Example: bounds.y 20, pointerOffset 0, topPadding 3, itemHeight 16, y 60 gives
				// (60-20-0-3)/16 = 2, the third visible row.
				int row = (event.y - bounds.y - Painter.pointerOffset - topPadding) / itemHeight;
				if (row < visibleCount && firstVisible + row < rowCount) {
					selected = firstVisible + row;
					pressY = event.y;
					canvas.repaint();
				}
			}
		} else if (event.getType() == 261) {
			// Movement under one row height counts as jitter and neither scrolls nor marks a drag.
			if (Math.abs(event.y - pressY) >= itemHeight) {
				dragging = true;
				if (rowCount > visibleCount) {
					// Scrolls by whole rows moved; dragging upward (pressY above event.y)
					// increases firstVisible. pressY is reset so the next step is measured from
					// here.
					firstVisible += (pressY - event.y) / itemHeight;
					pressY = event.y;
					clampScroll();
					canvas.repaint();
				}
			}
		} else if (event.getType() == 262) {
			// Activates only when there was no drag and the release lands on the row that the
			// press selected.
			if (!dragging
					&& (event.y - bounds.y - Painter.pointerOffset - topPadding) / itemHeight == selected
							- firstVisible) {
				notifyCommand();
			}
			pressY = -1;
			dragging = false;
		}
	}

	/**
	 * Keeps firstVisible within 0 to rowCount - visibleCount. Example: 5 rows and 8 visible gives
	 * -3, then 0.
	 */
	public final void clampScroll() {
		int rowCount = displayRow(items.size() - 1) + 1;
		if (firstVisible + visibleCount > rowCount) {
			firstVisible = rowCount - visibleCount;
		}
		if (firstVisible < 0) {
			firstVisible = 0;
		}
	}

	public final void onKey(InputEvent k) {
		boolean dirty = false;
		// FIRE, or key 5 unless disabled, activates. The same key still goes through Theme.mapKey,
		// trying x first and then y.
		if (k.getType() == 257) {
			if (k.y == Canvas.FIRE || (!Settings.keyFiveDisabled && k.x == Canvas.KEY_NUM5)) {
				notifyCommand();
			}
			int cmd = Theme.mapKey(k.x);
			if (cmd == -1) {
				cmd = Theme.mapKey(k.y);
			}
			switch (cmd) {
			case 20: // 上移一页
				selected -= visibleCount;
				if (selected < 0) {
					selected = 0;
				}
				select(selected);
				dirty = true;
				break;
			case 19: // 下移一页
				if (items.size() > 0) {
					selected += visibleCount;
					int last = displayRow(items.size() - 1);
					if (selected > last) {
						selected = last;
					}
					select(selected);
				}
				dirty = true;
				break;
			// Codes 26 and 24 both move down, wrapping from the last row to row 0.
			case 26:
			case 24: // 下移
				int last = displayRow(items.size() - 1);
				if (selected < last) {
					selected++;
				} else {
					selected = 0;
				}
				select(selected);
				dirty = true;
				break;
			case 25:
			case 23: // 上移
				if (selected > 0) {
					selected--;
				} else if (items.size() > 0) {
					selected = displayRow(items.size() - 1);
				}
				select(selected);
				dirty = true;
				break;
			case 21: // 移到底部
				if (items.size() > 0) {
					select(displayRow(items.size() - 1));
				}
				canvas.repaint();
				dirty = true;
				break;
			case 22: // 移到顶部
				select(0);
				dirty = true;
				break;
			}
			if (dirty) {
				canvas.repaint();
			}
		}
	}

	/**
	 * Converts the selected display row to its Vector index.
	 */
	public final int getSelectedIndex() {
		return toItemIndex(selected);
	}

	public final int getFirstVisible() {
		return firstVisible;
	}

	public final int getVisibleCount() {
		return visibleCount;
	}

	public final void setArea(Rect area) {
		this.bounds = new Rect(area);
		// Each row is the font height plus 4 pixels.
		itemHeight = Theme.getFont().getHeight() + 4;
		visibleCount = this.bounds.height / itemHeight;
		// Leftover height is split above and below only when the items do not all fit. Example:
		// height 100 and itemHeight 16 give 6 rows, with 4 pixels left and topPadding 2.
		if (items != null && visibleCount < items.size()) {
			topPadding = (this.bounds.height - (itemHeight * visibleCount)) / 2;
		} else {
			topPadding = 0;
		}
	}

	public final void deleteSelected() {
		// In bookmark mode the selected item and its descendant run are removed together;
		// selection and scroll are then pulled back into range.
		int id = toItemIndex(selected);
		if (bookmarkMode) {
			removeGroup(id);
		} else {
			items.removeElementAt(id);
		}
		int last = displayRow(items.size() - 1);
		if (selected > last) {
			selected = last;
		}
		clampScroll();
	}

	private void notifyCommand() {
		listener.onRangeChanged(114, -1);
	}

	/**
	 * Walks the items in order and skips those whose row is above firstVisible. It stops at the
	 * first row past the visible count. Hidden bookmarks, and entries with an empty title, are
	 * left undrawn.
	 */
	public final void drawItems(Graphics g) {
		if (items.size() == 0) {
			g.setColor(Theme.colors[1]);
			Theme.drawString(emptyText, bounds.x + 4, bounds.y, 20, g);
			return;
		}
		Rect old = StringUtils.getClip(g);
		g.setFont(Theme.getFont());
		int h0 = Theme.getFont().getHeight();
		String title;
		if (items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				int kind = 0;
				int frame = 0; // 图标帧
				int row = displayRow(i);
				if (row >= firstVisible) {
					if (row - firstVisible >= visibleCount) {
						break;
					}
					int indent = 0;
					int visibleRow = row - firstVisible;
					Object item = items.elementAt(i);
					title = null;
					String desc = null;
					if (item instanceof String) {
						title = (String) item;
					} else if (item instanceof String[]) {
						String[] e = (String[]) item;
						title = e[0];
						if (title == null || title.length() == 0) {
							title = e[1];
						}
					} else if (item instanceof Bookmark) {
						Bookmark b = (Bookmark) item;
						if (showHidden || !BookmarkEditor.isHidden(b)) {
							title = b.title;
							// Folders (type 2) get a count of type-1 items in their descendant
							// run, shown as "(n)" only when hidden items are not shown.
							if (b.type == 2) {
								int count = 0;
								for (int j = i + 1; j < items.size(); j++) {
									Bookmark b2 = (Bookmark) items.elementAt(j);
									if (!BookmarkEditor
											.isDescendant(b.bookmarkId, b2)) {
										break;
									}
									if (b2.type == 1) {
										count++;
									}
								}
								if (!showHidden) {
									desc = "(" + count + ")";
								}
							}
							int pid = b.parentId;
							// When hidden items are shown, every entry except id 0 gets one extra
							// 10-pixel step.
							if (showHidden && b.bookmarkId != 0) {
								indent += 10;
							}
							// Adds 10 pixels per ancestor found by following parentId until it
							// reaches 0 or below. Example: parent chain 7 then 3 then 0 gives 20.
							while (pid > 0) {
								int size = items.size();
								for (int k = 0; k < size; k++) {
									Bookmark b2 = (Bookmark) items.elementAt(k);
									if (b2.bookmarkId == pid) {
										pid = b2.parentId;
										break;
									}
								}
								indent += 10;
							}
							kind = b.type;
							if (kind == 2) {
								// Folders use frame 2 when folded or when all items are shown, and
								// frame 1 otherwise. Type 1 keeps frame 0.
								frame = showHidden ? 2 : b.folded ? 2 : 1;
							}
						}
					}
					if (title != null && title.length() != 0) {
						int iconSize = kind == 0 ? 0 : 14;
						int x1 = 6 + bounds.x;
						int w1 = bounds.width - 8 - 5, h1 = itemHeight;
						int y1 = bounds.y + topPadding + (visibleRow * itemHeight);
						int texty1 = y1 + ((h1 - h0) / 2);
						// Text starts after the indent and the icon width, if there is an icon.
						int x3 = x1 + 2 + indent + iconSize;
						if (selected == row) {
							g.setClip(x1, y1, w1, h1);
							Painter.drawHighlight(x1, y1, w1, h1, g);
							g.setColor(Theme.colors[2]);
						} else {
							g.setClip(x1, y1, w1, h1);
							g.setColor(Theme.colors[1]);
						}

						if (kind != 0) {
							int iconX = x3 - iconSize - 2;
							int iconY = y1 + ((h1 - iconSize) / 2);
							Painter.drawImageRegion(iconStrip, iconX, iconY, iconSize * frame, 0, iconSize,
									iconSize, g);
						}
						int descWidth = 0;
						if (desc != null) {
							descWidth = Theme.getFont()
									.stringWidth(desc);
						}
						// Shortens the title to leave room for the "(n)" suffix, so the count
						// stays visible.
						String s = StringUtils.truncate(title,
								w1 - indent - iconSize - descWidth, g.getFont(), Settings
										.getEllipsis());
						if (desc != null) {
							s = s + desc;
						}
						Theme.drawString(s, x3, texty1, 20, g);
						// Resets the clip from the row back to the list area before the next item.
						g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
					}
				}
			}
		}
		int contentHeight = displayRow(items.size() - 1) + 1;
		// Content height in pixels including both paddings. Example: 10 rows of 16 with padding 2
		// gives 164.
		contentHeight = contentHeight * itemHeight + 2*topPadding;
		Painter.drawScrollBar(firstVisible * itemHeight, contentHeight, bounds.x + bounds.width, bounds.y, bounds.height, g);
		g.setClip(old.x, old.y, old.width, old.height);
	}

	/**
	 * When hidden bookmarks are not shown, returns the number of non-hidden items in 0..id, minus
	 * one. A hidden item therefore shares the row of the visible item before it. Example: visible,
	 * hidden, visible gives displayRow(2) = 1, and id -1 gives -1.
	 */
	public final int displayRow(int id) {
		if (bookmarkMode && !showHidden) {
			int count = -1;
			for (int j = 0; j <= id; j++) {
				Bookmark b = (Bookmark) items.elementAt(j);
				if (!BookmarkEditor.isHidden(b)) {
					count++;
				}
			}
			return count;
		} else {
			return id;
		}
	}

	/**
	 * Inverse of displayRow: returns the Vector index of the (id+1)th non-hidden bookmark, or
	 * items.size() when there are not that many.
	 */
	private int toItemIndex(int id) {
		if (bookmarkMode && !showHidden) {
			int item = 0;
			int j;
			for (j = 0; j < items.size(); j++) {
				Bookmark b = (Bookmark) items.elementAt(j);
				if (!BookmarkEditor.isHidden(b)) {
					item++;
					if (item == id + 1) {
						return j;
					}
				}
			}
			return j;
		}
		return id;
	}

	/**
	 * Bookmark mode moves the selected group in front of the nearest earlier item with the same
	 * parent. Other modes swap the selected item with the one above.
	 */
	public final boolean moveUp() {
		if (items.size() > 0 && selected > 0) {
			int ith = toItemIndex(selected);
			int nth = toItemIndex(selected - 1);
			Object itm = items.elementAt(nth);
			if (bookmarkMode) {
				Bookmark b = (Bookmark) items.elementAt(ith);
				int j = ith - 1;
				for (; j >= 0; j--) {
					Bookmark b2 = (Bookmark) items.elementAt(j);
					if (b2.parentId == b.parentId) {
						break;
					}
				}
				if (j >= 0) {
					moveItems(ith, j);
				}

				// The group has shifted, so the row is recomputed from the bookmark's new
				// position.
				selected = displayRow(items.indexOf(b));
			} else {
				items.setElementAt(items.elementAt(selected), selected - 1);
				items.setElementAt(itm, selected);
				selected--;
			}
			select(selected);
			return true;
		}
		return false;
	}

	/**
	 * Copies the group at i (the bookmark plus its descendant run) into index j, then removes the
	 * originals. When i > j, each insertion shifts the source one place right, so k skips an extra
	 * step.
	 */
	public final void moveItems(int i, int j) {
		int size = items.size();
		int i0 = j;
		Bookmark b = (Bookmark) items.elementAt(i);
		boolean forward = i > i0;
		for (int k = i; k < items.size(); k++) {
			Bookmark b2 = (Bookmark) items.elementAt(k);
			if (k != i) {
				if (!BookmarkEditor
						.isDescendant(b.bookmarkId, b2)) {
					break;
				}
			}
			items.insertElementAt(b2, i0);
			i0++;
			if (forward) {
				++k;
			}
		}
		// Example: a 2-item group at 5 moved to 2 has its originals at 7 and 8 after the inserts,
		// so i becomes 5 + 2 = 7.
		if (i > j) {
			i += items.size() - size;
		}
		removeGroup(i);
	}

	/**
	 * Collects the indexes of the item and its descendant run, then removes them from last to
	 * first so earlier removals do not shift later indexes. Does nothing outside bookmark mode.
	 */
	private void removeGroup(int i) {
		if (bookmarkMode) {
			Bookmark b = (Bookmark) items.elementAt(i);
			Vector vector = new Vector();
			vector.addElement(new Integer(i));
			for (int j = i + 1; j < items.size(); j++) {
				Bookmark b2 = (Bookmark) items.elementAt(j);
				if (!BookmarkEditor.isDescendant(b.bookmarkId, b2)) {
					break;
				}
				vector.addElement(new Integer(j));
			}
			for (int k = vector.size() - 1; k >= 0; k--) {
				int idx = ((Integer) vector.elementAt(k)).intValue();
				items.removeElementAt(idx);
			}
		}
	}

	public final boolean moveDown() {
		int last = displayRow(items.size() - 1);
		if (items.size() > 0 && selected < last) {
			Object itm = items.elementAt(selected + 1);
			if (bookmarkMode) {
				int ith = toItemIndex(selected);
				Bookmark b = (Bookmark) items.elementAt(ith);
				// Finds the next item with the same parent, then extends j to the end of that
				// sibling's descendant run so the group lands after it. If there is no such
				// sibling, j reaches items.size() and nothing moves.
				int j = ith + 1;
				for (; j < items.size(); j++) {
					Bookmark b2 = (Bookmark) items.elementAt(j);
					if (b2.parentId == b.parentId) {
						for (int j2 = j + 1; j2 < items.size(); j2++) {
							Bookmark b3 = (Bookmark) items.elementAt(j2);
							if (!BookmarkEditor
									.isDescendant(b2.bookmarkId, b3)) {
								break;
							}
							j = j2;
						}
						break;
					}
				}
				if (j < items.size()) {
					moveItems(ith, j + 1);
				}

				selected = displayRow(items.indexOf(b));
			} else {
				items.setElementAt(items.elementAt(selected), selected + 1);
				items.setElementAt(itm, selected);
				selected++;
			}
			select(selected);
			return true;
		}
		return false;
	}

	/**
	 * Bookmark mode inserts the group just after its parent's entry, or at index 0 when no parent
	 * is found above it.
	 */
	public final boolean moveToTop() {
		if (bookmarkMode) {
			int ith = toItemIndex(selected);
			Bookmark b = (Bookmark) items.elementAt(ith);
			int i0 = -1;
			for (int i = ith - 1; i >= 0; i--) {
				Bookmark b2 = (Bookmark) items.elementAt(i);
				if (b2.bookmarkId == b.parentId) {
					i0 = i;
					break;
				}
			}
			i0++;
			moveItems(ith, i0);
			select(displayRow(items.indexOf(b)));
			return true;
		} else if (items.size() > 0 && selected > 0) {
			Object o = items.elementAt(selected);
			items.removeElementAt(selected);
			items.insertElementAt(o, 0);
			select(0);
			return true;
		}
		return false;
	}

	public final boolean moveToBottom() {
		if (bookmarkMode) {
			int ith = toItemIndex(selected);
			Bookmark b = (Bookmark) items.elementAt(ith);
			// The group is reinserted just after the index returned for the parent's group end.
			int i = BookmarkEditor.findGroupEnd(b.parentId, false);
			i++;
			moveItems(ith, i);
			select(displayRow(items.indexOf(b)));
			return true;
		} else if (items.size() > 0 && selected < items.size() - 1) {
			Object o = items.elementAt(selected);
			items.removeElementAt(selected);
			items.addElement(o);
			int last = items.size();
			if (last > 0) {
				select(last - 1);
			}
			return true;
		}
		return false;
	}

	/**
	 * Scrolls only as far as needed to show row id. Example: firstVisible 0, 6 visible and id 8
	 * give firstVisible 3.
	 */
	public final void select(int id) {
		this.selected = id;
		if (firstVisible > id) {
			firstVisible = id;
		}
		if (id >= firstVisible + visibleCount) {
			firstVisible = id - visibleCount + 1;
		}
		clampScroll();
	}

	public final int getOffset() {
		return topPadding;
	}
}
