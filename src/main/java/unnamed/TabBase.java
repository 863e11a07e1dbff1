package unnamed;

import java.util.Vector;

/**
 * The tab list under TabbedPageScreen: one ProgressPage per tab, the selected tab, and the view
 * state (viewMode 1 full screen, 2 normal, 3 tab bar focused). Tab 0 is the home tab and is never
 * closed.
 */
public abstract class TabBase extends BrowserScreen {
	public boolean hasTabs;
	public int viewMode;
	/** Page area: every page gets these bounds. */
	public Rect contentBounds;
	public Vector tabs = new Vector();
	public boolean tabsActive;
	public boolean fullScreen;
	public int selectedIndex;
	public int kind;
	/** Selection state: 0 browsing, 1 selection started, 2 selecting text. */
	byte mode;

	public TabBase(AppController canvas) {
		super(canvas);
		contentBounds = new Rect(bounds);
	}

	public abstract void layout();

	public abstract void setViewMode(int mode);

	/** Moves the selection mark: starts selecting text, or offers the selection menu. */
	public abstract void toggleSelect();

	public ProgressPage getCurrentPage() {
		return getTabPage(selectedIndex);
	}

	public ProgressPage getTabPage(int i) {
		return i >= 0 && i < tabs.size() ? (ProgressPage) tabs.elementAt(i) : null;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public int tabCount() {
		return tabs.size();
	}

	public void addPage(ProgressPage page) {
		insertPage(page, tabs.size());
	}

	public void insertPage(ProgressPage page, int index) {
		// An index past the end appends.
		if (index > tabs.size()) {
			index = tabs.size();
		}
		// The page gets its content before it joins the list, where a repaint may meet it.
		page.attachModel(this);
		page.setBounds(contentBounds.x, contentBounds.y, contentBounds.width, contentBounds.height);
		tabs.insertElementAt(page, index);
		// Inserting at or before the selected tab moves the index so the same page stays selected;
		// the first tab leaves it unchanged.
		if (index <= selectedIndex && tabs.size() > 1) {
			selectedIndex++;
		}
	}

	public boolean selectTabIndex(int index) {
		if (index < 0 || index >= tabs.size()) {
			return false;
		}
		ProgressPage old = getCurrentPage();
		// The old page frees its view only when another tab is chosen.
		if (old != null && index != selectedIndex) {
			old.releaseView();
		}
		selectedIndex = index;
		ProgressPage page = getCurrentPage();
		page.onUpdate();
		page.showContent();
		canvas.repaint();
		return true;
	}

	/** Closes the tab at the index (never the home tab 0). */
	public void closeTabAt(int index) {
		if (index <= 0 || index >= tabs.size()) {
			return;
		}
		removeTab(index);
		int sel = selectedIndex;
		// The selection moves left when a tab before it closed, or when the last tab closed while
		// selected: tabs 0..3 with 3 selected, closing 3 selects 2.
		if (index < sel || sel >= tabs.size()) {
			sel--;
		}
		// -1 makes selectTabIndex skip releaseView, since the old index now names another page or
		// none.
		selectedIndex = -1;
		selectTabIndex(sel);
	}

	/** Closes every tab but the home tab. */
	public void closeAllTabs() {
		// Removing from the end keeps the indices still to visit in place.
		for (int i = tabs.size() - 1; i > 0; i--) {
			removeTab(i);
		}
		selectedIndex = -1;
		selectTabIndex(0);
	}

	/** Closes every tab but the home tab and the current one. */
	public void closeOtherTabs() {
		int sel = selectedIndex;
		for (int i = tabs.size() - 1; i > 0; i--) {
			if (i != sel) {
				removeTab(i);
			}
		}
		selectedIndex = -1;
		// After the removal, a kept current tab other than home sits at index 1.
		selectTabIndex(sel > 0 ? 1 : 0);
	}

	private void removeTab(int i) {
		ProgressPage p = (ProgressPage) tabs.elementAt(i);
		// The page leaves the list before its view and content go, the reverse of insertPage.
		tabs.removeElementAt(i);
		p.releaseView();
		p.content.destroy();
	}

	/** Gives up the tab-bar focus. */
	public void clearTabState() {
		// Full screen returns to mode 1, otherwise to normal mode 2.
		setViewMode(fullScreen ? 1 : 2);
	}

	/** Gives every page the content bounds. */
	public void relayout() {
		for (int i = 0; i < tabs.size(); i++) {
			getTabPage(i).setBounds(contentBounds.x, contentBounds.y, contentBounds.width, contentBounds.height);
		}
	}
}
