/*
 * Draws a browser screen that shows up to three page tabs with scroll arrows above the current
 * page, and routes every numeric command from menus, soft keys and mapped keys through
 * onRangeChanged. The state shared across methods is firstVisibleTab (the window of shown tabs),
 * viewMode (1 full screen with an 8-pixel strip, 2 normal, 3 tab bar active), mode (0 normal, 1
 * and 2 text selection) and the overlays popup, menu, dialog, contextMenu and tabMenu. prepare
 * chooses the soft keys from that state, and paintContent, paintOverlays and paintModal draw it.
 * Input goes through dispatchToOverlays, onKeyEvent and onPointerEvent, which pass to the page
 * whatever the tab bar does not use. buildMenu and showItemMenu create MenuItems whose command
 * codes return into onRangeChanged.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabbedPageScreen extends TabBase implements PairListener
{
	/**
	 * Font height plus 6 pixels of padding. layout computes it again, so a font change takes
	 * effect on the next layout.
	 */
	private int tabBarHeight = Theme.getFont().getHeight() + 6;
	/**
	 * Static, so it is shared by every instance. Only currentTabX writes it, and only as a step
	 * while it finds the selected tab's x.
	 */
	private static int tabSpacing;
	/**
	 * Index of the leftmost tab drawn. selectTabIndex, selectNext and selectPrevious move it so
	 * the selected tab stays among the three shown; the arrows, drags and close commands also
	 * change it.
	 */
	private int firstVisibleTab = 0;
	public BrowserController2 controller;
	/**
	 * Loaded on the first paint of the tab bar that needs it and kept after that.
	 */
	private Image refreshIcon;
	/**
	 * Tab bar rectangle, set by layout. Pointer presses inside it are taken as tab clicks, and
	 * events outside it go to the page.
	 */
	private Rect tabBounds;
	private boolean dragging;
	/**
	 * x of the last press or of the last step of a drag, and -1 when no press is active. A swipe
	 * over the page only counts while this is above 0.
	 */
	private int dragStartX;
	/**
	 * Width of the scroll-arrow zones at each end of the bar, matching the 7-pixel arrow segments
	 * that drawArrow draws.
	 */
	private int leftMargin;
	private int rightMargin;
	/**
	 * Window list opened by command 68. It takes input and is painted only while its open flag is
	 * set.
	 */
	public PopupMenu menu;
	/**
	 * Set by the first soft key press in full screen. paintSoftKeyBar then draws the bar instead
	 * of hiding it.
	 */
	boolean softKeysShown;
	/**
	 * Save dialog created by showPopup. While it is non-null and busy it gets input first, takes
	 * over the soft keys and is painted over the page.
	 */
	private SaveFileScreen popup;

	public TabbedPageScreen(final AppController controller)
	{
		super(controller);
		this.tabBounds = new Rect();
		this.dragging = false;
		this.dragStartX = -1;
		this.leftMargin = 7;
		this.rightMargin = 7;
		this.menu = null;
		this.softKeysShown = false;
		this.popup = null;
		this.mode = 0;
		super.hasTabs = true;
		// layout writes into tabBounds, so it must run after the Rect is created above.
		this.layout();
	}

	@Override
	public final void layout() {
		this.tabBarHeight = Theme.getFont().getHeight() + 6;
		// Full screen keeps only an 8-pixel strip at the top and no bottom bar. Otherwise the tab
		// bar sits on top and Painter.bottomBarHeight is kept at the bottom. Example: a 320-pixel
		// canvas and a 14-pixel font give tabBarHeight 20, so content starts at y 20 and is 300
		// minus the bottom bar tall.
		if (this.viewMode == 1) {
			this.contentBounds = new Rect(0, 8, this.canvas.getBounds().width, this.canvas.getBounds().height - 8);
		}
		else {
			this.contentBounds = new Rect(0, this.tabBarHeight, this.canvas.getBounds().width, this.canvas.getBounds().height - this.tabBarHeight - Painter.bottomBarHeight);
		}
		// The tab bar spans the content width at the top and is used for pointer hit tests even
		// when it is hidden.
		this.tabBounds.set(0, 0, this.contentBounds.width, this.tabBarHeight);
		super.relayout();
	}

	@Override
	protected final void paintContent(final Graphics g) {
		final ProgressPage page;
		// Nothing is drawn, not even the tab bar, when there is no current page.
		if ((page = this.getCurrentPage()) != null) {
			if (this.viewMode != 1) {
				// The page paints from its own origin, so the offset is added and then removed
				// before the bar is drawn at y 0.
				g.translate(0, this.tabBarHeight);
				page.paintContent(g);
				g.translate(0, -this.tabBarHeight);
			}
			else {
				// Full screen returns after the strip, so the tab bar is never drawn in that mode.
				g.translate(0, 8);
				page.paintContent(g);
				g.translate(0, -8);
				// thin black strip with a small arrow in place of the hidden tab bar
				g.setColor(0);
				g.fillRect(0, 0, this.canvas.getWidth(), 8);
				g.setColor(16777215);
				// The arrow points up from a tip at row 2 and widens by one pixel on each side per
				// row, to 9 pixels wide at row 6, centred on the canvas.
				final int xi = this.canvas.getWidth() / 2;
				g.drawLine(xi, 2, xi, 2);
				g.drawLine(xi - 1, 3, xi + 1, 3);
				g.drawLine(xi - 2, 4, xi + 2, 4);
				g.drawLine(xi - 3, 5, xi + 3, 5);
				g.drawLine(xi - 4, 6, xi + 4, 6);
				return;
			}
			// The tab bar is repainted only when the clip rectangle overlaps it, so repaints
			// confined to the page skip it.
			final Rect prev = StringUtils.getClip(g);
			if (StringUtils.intersects(prev.x, prev.y, prev.width, prev.height, 0, 0, this.bounds.width, this.tabBarHeight)) {
				// Arrows take 7 pixels at each end, but only with two or more tabs. With one tab
				// the width is 0 and no arrows are drawn.
				int arrowWidth = 7;
				if (this.tabs.size() < 2) {
					arrowWidth = 0;
				}
				else {
					this.drawArrow(false, this.tabsActive, 0, g);
					this.drawArrow(true, this.tabsActive, this.canvas.getWidth() - 7, g);
				}
				if (this.refreshIcon == null) {
					this.refreshIcon = StringUtils.loadImage("/mtt.png", 2, 0, 12, 12);
				}
				int xPos = arrowWidth;
				final int count = this.tabs.size();
				final int displayCount = Math.min(count, 3);
				int tabWidth;
				// With fewer than two tabs the divisor is fixed at 2, which also avoids dividing
				// by zero when there are no tabs. A single tab is then widened to the full width
				// by the last-tab rule below.
				if (count < 2) {
					tabWidth = (this.canvas.getWidth() - arrowWidth * 2) / 2;
				}
				else {
					// Example: a 240-pixel canvas and five tabs give arrowWidth 7, displayCount 3
					// and tabWidth (240 - 14) / 3 = 75. The last tab gets 240 - 7 - 157 = 76,
					// which absorbs the rounding remainder.
					tabWidth = (this.canvas.getWidth() - arrowWidth * 2) / displayCount;
				}
				for (int i = this.firstVisibleTab; i < this.firstVisibleTab + displayCount; ++i) {
					// The modulo keeps the index inside the tab list even if the window runs past
					// its end. A missing page stops the drawing early.
					final int idx = i % count;
					final ProgressPage tab;
					if ((tab = this.getTabPage(idx)) == null) {
						break;
					}
					if (i == this.firstVisibleTab + displayCount - 1) {
						tabWidth = this.canvas.getWidth() - arrowWidth - xPos;
					}
					final int textColor;
					// The selected tab uses colour 23 while the tab bar is active. When inactive
					// it uses 43 if it is the only tab shown, and 24 otherwise.
					if (idx == this.getSelectedIndex()) {
						if (1 == displayCount) {
							textColor = (this.tabsActive ? Theme.colors[23] : Theme.colors[43]);
						}
						else {
							textColor = (this.tabsActive ? Theme.colors[23] : Theme.colors[24]);
						}
						this.drawTab(xPos, tabWidth, g, true, this.tabsActive, true, true);
					}
					else {
						textColor = Theme.colors[43];
						this.drawTab(xPos, tabWidth, g, false, this.tabsActive, true, true);
					}
					// The icon only appears while the tab's page has a periodic refresh. Its width
					// is then taken out of the space for the title.
					final boolean showIcon = this.refreshIcon != null && tab.content.refreshScheduled;
					int iconSize = 0;
					if (showIcon) {
						iconSize = this.refreshIcon.getWidth();
					}
					g.setColor(textColor);
					// The title is cut to the tab width minus 4 pixels of padding and the icon
					// width, with the configured ellipsis.
					final String title = StringUtils.truncate(tab.getTitle(), tabWidth - 4 - iconSize, Theme.getFont(), Settings.getEllipsis());
					g.setFont(Theme.getFont());
					// Centres the icon, a 2-pixel gap and the title as one block. Example:
					// tabWidth 75, a title 40 pixels wide and a 12-pixel icon give sx = xPos + (75
					// - 40 - 12 - 2) / 2 = xPos + 10, so the title starts at xPos + 24.
					final int sx = xPos + (tabWidth - g.getFont().stringWidth(title) - iconSize - 2) / 2;
					if (showIcon) {
						Painter.drawImage(this.refreshIcon, g, sx, (this.tabBarHeight - iconSize) / 2, null);
					}
					if (title != null) {
						Theme.drawString(title, sx + iconSize + 2, (this.tabBarHeight - Theme.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT, g);
					}
					xPos += tabWidth;
				}
				// The two separator lines fill the bottom two rows that drawTab leaves free on
				// narrow tabs. They are drawn only when more than one tab is shown, and their
				// colours change while the tab bar is active.
				if (displayCount > 1) {
					int dark = Theme.colors[30];
					int light = Theme.colors[32];
					if (this.tabsActive) {
						dark = Theme.colors[38];
						light = Theme.colors[36];
					}
					g.setColor(dark);
					g.drawLine(0, this.tabBarHeight - 2, this.canvas.getWidth(), this.tabBarHeight - 2);
					g.setColor(light);
					g.drawLine(0, this.tabBarHeight - 1, this.canvas.getWidth(), this.tabBarHeight - 1);
				}
			}
		}
	}

	@Override
	public final void paintSoftKeyBar(final Graphics g) {
		final ProgressPage page = this.getCurrentPage();
		// In full screen, with no menu, dialog or loading page (progress below 0), no soft key bar
		// is painted. Only the message box is moved down to the bottom edge of the content area.
		if (this.viewMode == 1 && !this.softKeysShown && this.contextMenu == null && this.tabMenu == null && this.dialog == null && page.progress < 0) {
			if (this.messageBox != null) {
				this.messageBox.setPosition(0, this.contentBounds.y + this.contentBounds.height - this.messageBox.bounds.height);
			}
		}
		else {
			// While a menu, a dialog or a page load is on screen, command 11 is posted with
			// Integer.MAX_VALUE before the base class paints the bar.
			if (this.contextMenu != null || this.tabMenu != null || this.dialog != null || page.progress >= 0) {
				Painter.postCommand((byte)11, Integer.MAX_VALUE);
			}
			super.paintSoftKeyBar(g);
		}
	}

	@Override
	public final void paintOverlays(final Graphics g) {
		super.paintOverlays(g);
		final ProgressPage page;
		// A non-negative progress means the page is loading. The bar fills the bottom bar area,
		// ending far enough left to leave room for message 24 plus 10 pixels.
		if ((page = this.getCurrentPage()).progress >= 0 && this.dialog == null) {
			final int maxWidth = this.canvas.getWidth() - 3 - Theme.getFont().stringWidth(ListPanel.getMessage(24)) - 10;
			page.drawProgressBar(3, this.canvas.getBounds().height - Painter.bottomBarHeight, maxWidth, Painter.bottomBarHeight, g);
		}
		// The window list is drawn before the popup, so a busy popup appears above it.
		if (this.menu != null && this.menu.open) {
			this.menu.paint(g);
		}
		if (this.popup != null && this.popup.isBusy()) {
			this.popup.paint(g);
		}
	}

	public final void onRangeChanged(final int cmd, final int userId) {
		// Code 999 comes from the "Handler Menu" item in settings. The flush runs before the base
		// class sees the code.
		if (cmd == 999) {
			UrlCodec.instance.flush();
		}
		super.onRangeChanged(cmd, userId);
		// The page is read once before the switch. Cases that may change tabs call getCurrentPage
		// again.
		final BrowserController page = this.getCurrentPage().content;
		switch (cmd) {
			case 1: {
				// Command 1 toggles between full screen (view mode 1) and normal mode (view mode 2)
				// and saves the choice in the settings.
				if (this.fullScreen) {
					this.fullScreen = false;
					this.setViewMode(2);
					Painter.postCommand((byte)17, 1);
				}
				else {
					this.fullScreen = true;
					this.setViewMode(1);
					final String hint;
					// A hint is shown only when Painter.getHint returns one for this command.
					if ((hint = Painter.getHint(cmd, (short)143)) != null) {
						this.showMessage(hint, false);
					}
				}
				Settings.compact = this.fullScreen;
				BrowserController2.saveSettings();
				break;
			}
			// These two set StringUtils.clipMode to 1 and then attach the submenu that buildMenu
			// makes for the same code.
			case 3:
			case 27: {
				StringUtils.clipMode = 1;
				this.contextMenu.attachSubmenu(this.buildMenu(cmd), cmd);
				break;
			}
			case 4: {
				this.controller.showSettings();
				break;
			}
			// Each of these codes opens the submenu that buildMenu builds for that code, attached
			// to the open context menu under the code.
			case 5:
			case 17:
			case 18:
			case 49:
			case 69:
			case 71:
			case 108:
			case 140:
			case 141: {
				this.contextMenu.attachSubmenu(this.buildMenu(cmd), cmd);
				break;
			}
			case 7: {
				this.controller.showHistory(1);
				break;
			}
			case 8: {
				this.controller.showUrlBox();
				break;
			}
			case 9: {
				// selectTab checks the range first. Case 36 below calls selectTabIndex directly,
				// without that check.
				this.selectTab(0);
				break;
			}
			case 16: {
				break;
			}
			case 28: {
				this.controller.showBookmarks();
				break;
			}
			case 29: {
				final String title = page.getTitle();
				String address = page.getRequestUrl();
				final String url = page.getCurrentUrl();
				// When both addresses normalise to the same text, ignoring case, the bookmark
				// stores the current URL. Otherwise it stores the requested address, which may be
				// null.
				if (address != null && url != null) {
					final String normalizedAddress = ResourceCache.normalize(address, true);
					final String normalizedUrl = ResourceCache.normalize(url, true);
					if (normalizedAddress != null && normalizedAddress.equalsIgnoreCase(normalizedUrl)) {
						address = url;
					}
				}
				this.controller.addBookmark(title, address);
				break;
			}
			case 35: {
				this.controller.showSearchForm();
				break;
			}
			case 36: {
				this.selectTabIndex(0);
				break;
			}
			case 37: {
				this.controller.exit();
				break;
			}
			case 51: {
				// Stepping needs at least two tabs. selectPrevious and selectNext wrap around the
				// ends.
				if (this.tabCount() > 1) {
					this.selectPrevious();
					this.setViewMode(this.viewMode);
					break;
				}
				break;
			}
			case 52: {
				if (this.tabCount() > 1) {
					this.selectNext();
					this.setViewMode(this.viewMode);
					break;
				}
				break;
			}
			case 53: {
				// Closes the selected tab, steps the window one tab left (not below 0), and
				// moves it back if that would put the selection more than two places past
				// firstVisibleTab.
				this.closeTabAt(this.selectedIndex);
				--this.firstVisibleTab;
				if (this.firstVisibleTab < 0) {
					this.firstVisibleTab = 0;
				}
				if (this.selectedIndex - this.firstVisibleTab > 2) {
					++this.firstVisibleTab;
					break;
				}
				break;
			}
			case 54: {
				this.closeAllTabs();
				break;
			}
			case 57: {
				this.controller.openInstructions();
				break;
			}
			case 58: {
				final String url = Settings.getSetting("3");
				this.controller.openUrl(url, false);
				break;
			}
			case 59: {
				final String url = Settings.getSetting("4");
				this.controller.openUrl(url, false);
				break;
			}
			case 60: {
				Lifecycle.showTraffic(this.canvas);
				break;
			}
			case 61: {
				// The dialog id is modeTextEdit. When its left key is used, onDialogClosed clears
				// the engine token for that id.
				this.dialog = new Dialog(this.canvas, ListPanel.getMessage(155), 4, BrowserController2.modeTextEdit, true);
				// The dialog is created before the update check. onDialogClosed and the soft keys
				// read its result.
				this.controller.engine.checkForUpdate();
				break;
			}
			case 62: {
				this.controller.showAboutPage();
				break;
			}
			case 68: {
				// Command 19 is posted only when there are two or more tabs to list.
				this.menu = new PopupMenu(this.canvas, this);
				this.menu.setVisible(true);
				if (this.tabCount() > 1) {
					Painter.postCommand((byte)19, 1);
				}
				this.canvas.repaint();
				break;
			}
			case 70: {
				this.controller.showClearHistory();
				break;
			}
			case 78: {
				this.closeOtherTabs();
				// The window goes back to the first tab after the other tabs are closed.
				this.firstVisibleTab = 0;
				break;
			}
			case 86: {
				this.controller.showNetworkCheck();
				break;
			}
			case 98: {
				// The left dialog key (command 98). onDialogClosed acts on the dialog id.
				this.onDialogClosed();
				break;
			}
			case 99: {
				// The right dialog key (command 99). It clears the engine token for modeFavorite,
				// exits for modeSearch and drops page focus for modeStop. The dialog is then
				// removed in every case.
				final int res;
				if ((res = this.dialog.getId()) == BrowserController2.modeFavorite) {
					this.controller.engine.clearToken();
				}
				else if (res == BrowserController2.modeSearch) {
					this.controller.exit();
				}
				else if (res == BrowserController2.modeStop) {
					this.getCurrentPage().content.activateFocus(false);
				}
				this.dialog = null;
				this.canvas.repaint();
				break;
			}
			case 106: {
				// The window list selection becomes the tab choice, and the list closes after
				// that.
				this.selectTab(this.menu.selected());
				this.menu.close();
				break;
			}
			case 107: {
				this.menu.close();
				break;
			}
			case 109: {
				this.controller.showBookmarks();
				break;
			}
			case 110: {
				break;
			}
			case 111: {
				final NodeInfo focusedNode = this.getCurrentPage().content.focusInfo();
				// Throws if no node has focus. The menu items that send this command are greyed
				// out when canSaveImage(field) fails.
				this.showPopup((byte)1, focusedNode.text, focusedNode.src, focusedNode.size);
				break;
			}
			case 112: {
				// Busy is cleared first, so prepare and dispatchToOverlays stop treating the popup
				// as open. A non-zero saveToFile result shows prompt 343, and zero shows message
				// 344.
				this.popup.setBusy(false);
				// Popup modes 1 and 5 save to a file. Modes 2 to 4 download the popup URL into the
				// chosen file (downloadToFile(url, fileName)). Either way the popup is
				// dropped.
				if (this.popup.mode != 1 && this.popup.mode != 5) {
					if (this.popup.mode == 2 || this.popup.mode == 3 || this.popup.mode == 4) {
						final String path = this.popup.getFullPath();
						final String ref = this.popup.url;
						final BrowserController nw;
						(nw = this.getCurrentPage().content).downloadToFile(ref, path);
					}
				}
				else {
					final int saved;
					if ((saved = this.popup.saveToFile()) != 0) {
						this.controller.showPrompt(ListPanel.getMessage(343), 1, BrowserController2.modeStart);
					}
					else {
						this.showMessage(ListPanel.getMessage(344), false);
					}
				}
				this.popup = null;
				this.canvas.repaint();
				break;
			}
			case 113: {
				this.popup.setBusy(false);
				this.popup = null;
				this.canvas.repaint();
				break;
			}
			case 116: {
				this.controller.showRefreshInterval();
				break;
			}
			case 117: {
				page.cancelScheduled();
				break;
			}
			case 118: {
				final BrowserController tp;
				final String[] ws = (tp = this.getCurrentPage().content).getLoginFields();
				// The account name is the page title, a dash and the first login field, for
				// example "Mail-user1". The first two fields are passed as the values to save.
				this.controller.showSaveAccount(tp.getTitle() + "-" + ws[0], ws[0], ws[1]);
				break;
			}
			case 121: {
				// A non-negative userId indexes BookmarkEditor.entries and fills the login from
				// elements 1 and 2 of that entry. Otherwise the account list is shown.
				if (userId >= 0) {
					final String[] rep = (String[])BookmarkEditor.entries.elementAt(userId);
					this.controller.fillLogin(rep[1], rep[2]);
					break;
				}
				this.controller.showAccounts();
				break;
			}
			case 125: {
				// Mode 1 places the caret. The soft keys then offer command 128, which moves to
				// mode 2 (selecting), and 126, which leaves.
				this.mode = 1;
				Painter.postCommand((byte)12, 1);
				page.restoreSelection();
				this.clearTabState();
				this.getCurrentPage().clearSubPageFlag();
				Palette.getWidgetPainter().setEnabled(false);
				break;
			}
			case 126: {
				this.exitSelectMode();
				break;
			}
			case 127: {
				this.showItemMenu(false);
				break;
			}
			case 128: {
				this.enterSelectMode();
				this.canvas.repaint();
				break;
			}
			case 129: {
				// The text is read before exitSelectMode because leaving the mode resets the
				// page's selection.
				final String selection = page.getSelectedText();
				this.exitSelectMode();
				this.controller.openSearch(selection);
				break;
			}
			case 130: {
				final String selection = page.getSelectedText();
				this.exitSelectMode();
				Launcher.getInstance().copyText(selection);
				this.showMessage(ListPanel.getMessage(268), false);
				break;
			}
			case 136: {
				Launcher instance;
				if ((instance = Launcher.getInstance()).isAvailable()) {
					instance.showScreen(null, this.controller);
				}
				else {
					this.showMessage(ListPanel.getMessage(252), false);
				}
				break;
			}
			case 137: {
				this.controller.showCallBox(null);
				break;
			}
			case 138: {
				this.controller.showSmsForm(null);
				break;
			}
			case 139: {
				final String selection = page.getSelectedText();
				this.exitSelectMode();
				this.controller.showSmsForm(selection);
				break;
			}
			case 143: {
				break;
			}
			case 144: {
				this.showItemMenu(true);
				break;
			}
			case 145: {
				final String selection = page.getSelectedText();
				this.exitSelectMode();
				this.controller.showCallBox(StringUtils.findPhoneNumber(selection));
				break;
			}
			case 146: {
				// On tab 0 both title and address stay null and are still escaped and appended
				// after "?title=" and "&addr=".
				final StringBuffer share = new StringBuffer(Defaults.shareBase);
				String shareTitle = null;
				String shareAddress = null;
				if (this.getSelectedIndex() != 0) {
					shareTitle = page.getTitle();
					shareAddress = page.getCurrentUrl();
				}
				share.append("?title=").append(ResourceCache.escape(shareTitle, true)).append("&addr=").append(ResourceCache.escape(shareAddress, true));
				this.controller.openUrl(share.toString(), false);
				break;
			}
			case 147: {
				this.controller.showThemeList();
				break;
			}
			case 148: {
				this.controller.openHomeUrl();
				break;
			}
			case 153: {
				// A result of -1 shows message 305 instead of 304.
				final int rv = Settings.enableSplash();
				String hint = ListPanel.getMessage(304);
				if (rv == -1) {
					hint = ListPanel.getMessage(305);
				}
				this.showMessage(hint, false);
				break;
			}
			case 154: {
				// Popup mode 5 opens on "splash.png" with the timeout as its size, and only when
				// the timeout is positive.
				if (Settings.splashTimeout > 0) {
					this.showPopup((byte)5, "splash.png", null, Settings.splashTimeout);
				}
				break;
			}
			case 155: {
				Settings.disableSplash();
				break;
			}
			case 156: {
				// A non-negative userId indexes zoomSteps. A key press (userId -1) cycles the zoom
				// instead.
				if (userId >= 0) {
					this.controller.setZoomLevel(this.controller.zoomSteps[userId]);
					Painter.postCommand((byte)18, 1);
					break;
				}
				this.controller.cycleZoom();
				break;
			}
			case 157: {
				// A key (userId -1) steps to the next theme, wrapping to Standard after the last.
				this.controller.selectTheme(userId >= 0 ? userId : (Theme.getIndex() + 1) % (2 + Theme.getInstalledNames().length));
				Painter.postCommand((byte)18, 1);
				break;
			}
			case 160: {
				// Mode 4 saves the current page, using its title and current URL.
				this.showPopup((byte)4, page.getTitle(), page.getCurrentUrl(), 0L);
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Mode 2 selects text. The page's selection is saved, the tab bar is deactivated and the
	 * widget painter is turned off during selection.
	 */
	private void enterSelectMode() {
		this.mode = 2;
		final BrowserController p;
		(p = this.getCurrentPage().content).saveSelection();
		this.tabsActive = false;
		Palette.getWidgetPainter().setEnabled(false);
	}

	/**
	 * Does nothing in mode 0. Otherwise it resets the page selection, turns the widget painter
	 * back on unless the tab bar is active, and clears the count toast that showSelectionCount
	 * shows.
	 */
	public final void exitSelectMode() {
		if (this.mode != 0) {
			this.mode = 0;
			final BrowserController p;
			(p = this.getCurrentPage().content).resetSelection();
			Palette.getWidgetPainter().setEnabled(!this.tabsActive);
			Painter.showToast(null, 0L);
		}
	}

	/**
	 * In mode 2 it opens the selection menu. From mode 0 or 1 it starts selecting.
	 */
	public final void toggleSelect() {
		if (this.mode == 2) {
			this.showItemMenu(false);
		}
		else {
			this.enterSelectMode();
			this.canvas.repaint();
		}
	}

	private void onDialogClosed() {
		// The id is read before the dialog field is cleared, because every branch below depends on
		// it.
		final int res = this.dialog.getId();
		this.dialog = null;
		this.canvas.repaint();
		if (res == BrowserController2.modeFavorite || res == BrowserController2.modeSearch) {
			this.controller.showUpdatePrompt();
		}
		else if (res == BrowserController2.modeTextEdit) {
			this.controller.engine.token = null;
		}
		else if (res == BrowserController2.modeBookmark) {
			this.closeOtherTabs();
			this.firstVisibleTab = 0;
		}
		else if (res == BrowserController2.modeStop) {
			final BrowserController tp;
			// Same account naming as command 118, after which focus on the field is dropped.
			final String[] ws = (tp = this.getCurrentPage().content).getLoginFields();
			this.controller.showSaveAccount(tp.getTitle() + "-" + ws[0], ws[0], ws[1]);
			tp.activateFocus(false);
		}
		else if (res == BrowserController2.modeRetry) {
			this.controller.showNetworkCheck();
		}
		else if (res == BrowserController2.modeHome) {
			this.getCurrentPage().content.resendPostRequest();
		}
	}

	@Override
	protected final void prepare() {
		if (this.mode == 1) {
			this.leftSoftKey = new MenuItem(ListPanel.getMessage(245), 128, this, 0);
			this.rightSoftKey = new MenuItem(ListPanel.getMessage(2), 126, this, 0);
		}
		else if (this.mode == 2) {
			if (this.tabMenu != null) {
				this.leftSoftKey = new MenuItem(ListPanel.getMessage(4), 90, this, 0);
				this.rightSoftKey = new MenuItem(ListPanel.getMessage(2), 91, this, 0);
			}
			else {
				this.leftSoftKey = new MenuItem(ListPanel.getMessage(246), 127, this, 0);
				this.rightSoftKey = new MenuItem(ListPanel.getMessage(2), 126, this, 0);
			}
		}
		else {
			this.leftSoftKey = new MenuItem(ListPanel.getMessage(21), 87, this, 0);
			this.rightSoftKey = null;
			if (this.popup != null && this.popup.isBusy()) {
				// Save modes 1 and 5 get confirm (112) and cancel (113). The other modes offer
				// only cancel.
				if (this.popup.mode == 1 || this.popup.mode == 5) {
					this.leftSoftKey = new MenuItem(ListPanel.getMessage(0), 112, this, 0);
					this.rightSoftKey = new MenuItem(ListPanel.getMessage(2), 113, this, 0);
				}
				else {
					this.leftSoftKey = null;
					this.rightSoftKey = new MenuItem(ListPanel.getMessage(1), 113, this, 0);
				}
			}
			else if (this.menu != null && this.menu.open) {
				this.leftSoftKey = new MenuItem(ListPanel.getMessage(4), 106, this, 0);
				this.rightSoftKey = new MenuItem(ListPanel.getMessage(1), 107, this, 0);
			}
			else if (this.dialog != null) {
				this.leftSoftKey = new MenuItem(ListPanel.getMessage(0), 98, this, 0);
				final int type = this.dialog.getType();
				// Dialog types 1 and 3 get no right key. The id checks below can still replace
				// both keys for the four listed ids.
				if (type == 1 || type == 3) {
					this.rightSoftKey = null;
				}
				else {
					this.rightSoftKey = new MenuItem(ListPanel.getMessage(2), 99, this, 0);
				}
				final int res = this.dialog.getId();
				if (res == BrowserController2.modeFavorite) {
					this.leftSoftKey = new MenuItem(ListPanel.getMessage(161), 98, this, 0);
					this.rightSoftKey = new MenuItem(ListPanel.getMessage(2), 99, this, 0);
				}
				else if (res == BrowserController2.modeSearch) {
					this.leftSoftKey = new MenuItem(ListPanel.getMessage(161), 98, this, 0);
					this.rightSoftKey = new MenuItem(ListPanel.getMessage(3), 99, this, 0);
				}
				else if (res == BrowserController2.modeBookmark) {
					this.leftSoftKey = new MenuItem(ListPanel.getMessage(15), 98, this, 0);
					this.rightSoftKey = new MenuItem(ListPanel.getMessage(2), 99, this, 0);
				}
				else if (res == BrowserController2.modeRetry) {
					this.leftSoftKey = new MenuItem(ListPanel.getMessage(181), 98, this, 0);
					this.rightSoftKey = new MenuItem(ListPanel.getMessage(2), 99, this, 0);
				}
			}
			else if (this.contextMenu != null) {
				this.leftSoftKey = new MenuItem(ListPanel.getMessage(4), 89, this, 0);
				this.rightSoftKey = new MenuItem(ListPanel.getMessage(2), 88, this, 0);
			}
			else if (this.tabMenu != null) {
				this.leftSoftKey = new MenuItem(ListPanel.getMessage(4), 90, this, 0);
				this.rightSoftKey = new MenuItem(ListPanel.getMessage(2), 91, this, 0);
			}
			else {
				final ProgressPage page;
				// While the page is loading only the right key (96, to the page) is offered.
				if ((page = this.getCurrentPage()).progress >= 0) {
					this.rightSoftKey = new MenuItem(ListPanel.getMessage(2), 96, page, 0);
					this.leftSoftKey = null;
				}
				else if (page.content.mode == 101) {
					// Page mode 101 keeps the default left key and adds a back key only when there
					// is back history.
					if (page.content.hasBackHistory()) {
						this.rightSoftKey = new MenuItem(ListPanel.getMessage(22), 97, page, 0);
					}
				}
				else if (page.content.mode == 103) {
					this.leftSoftKey = new MenuItem(ListPanel.getMessage(0), 92, page, 0);
					this.rightSoftKey = new MenuItem(ListPanel.getMessage(24), 93, page, 0);
				}
				else if (page.content.mode == 102) {
					this.leftSoftKey = new MenuItem(ListPanel.getMessage(4), 94, page, 0);
					this.rightSoftKey = new MenuItem(ListPanel.getMessage(2), 95, page, 0);
				}
			}
		}
	}

	@Override
	protected final void onTick(final int seconds) {
		// While a page is loading, everything is repainted on every tick.
		if (this.getCurrentPage() != null && this.getCurrentPage().progress >= 0) {
			this.canvas.repaint();
		}
		else {
			this.canvas.update();
		}
	}

	/**
	 * The 7-pixel segment passes exactly one of the two clip flags as true, so drawTab takes its
	 * open branch: top and bottom lines but no full border.
	 */
	private void drawArrow(final boolean right, final boolean active, final int w, final Graphics g) {
		this.drawTab(w, 7, g, false, active, right, !right);
		// Example for a 20-pixel bar: arr1 is 6. The right arrow at w 233 has x = 235 and corners
		// (235,6), (239,10), (235,12). The left arrow at w 0 has x = 1 and corners (1,10), (5,6),
		// (5,12).
		final int arr1 = this.tabBarHeight / 3;
		int paint = Theme.colors[39];
		// greyed out when there is nothing more to scroll in that direction
		if ((right && this.tabs.size() <= this.firstVisibleTab + 3) || (!right && this.firstVisibleTab <= 0)) {
			paint = Theme.colors[51];
		}
		g.setColor(paint);
		if (right) {
			final int x = w + 7 - 2 - 2 - 1;
			g.fillTriangle(x, arr1, x + 2 + 2, this.tabBarHeight / 2, x, arr1 + arr1);
		}
		else {
			final int x = w + 2 - 1;
			g.fillTriangle(x, this.tabBarHeight / 2, x + 2 + 2, arr1, x + 2 + 2, arr1 + arr1);
		}
	}

	private void drawTab(final int x, final int w, final Graphics g, final boolean selected, final boolean active, final boolean leftClip, final boolean rightClip) {
		// Narrow tabs stop 2 pixels short of the bar bottom, leaving room for the separator lines.
		// A tab wider than half the canvas fills the whole bar; with arrows present that happens
		// only when a single tab is shown, and then no separator is drawn.
		int edge = this.tabBarHeight - 2;
		int outerColor = Theme.colors[35];
		int fillColor = Theme.colors[42];
		int lightColor = Theme.colors[33];
		int darkColor = Theme.colors[34];
		Image tile = Theme.images[1];
		// Selected and active uses the active colour set and tile image 2. A selected inactive
		// narrow tab uses its own colours and no tile. Every other case keeps the defaults.
		if (selected && active) {
			outerColor = Theme.colors[36];
			fillColor = Theme.colors[40];
			lightColor = Theme.colors[37];
			darkColor = Theme.colors[38];
			if (w > this.canvas.getWidth() / 2) {
				edge = this.tabBarHeight;
			}
			tile = Theme.images[2];
		}
		else if (w > this.canvas.getWidth() / 2) {
			edge = this.tabBarHeight;
		}
		else if (selected) {
			outerColor = Theme.colors[31];
			fillColor = Theme.colors[41];
			lightColor = Theme.colors[29];
			darkColor = Theme.colors[30];
			tile = null;
		}
		g.setColor(fillColor);
		g.drawLine(x, 1, x + w, 1);
		Painter.fillGradient(x, 2, w, edge - 3, lightColor, darkColor, 1, false, g);
		// Tiles are skipped on segments 7 pixels wide or narrower, so the arrow segments get only
		// the gradient.
		if (w > 7) {
			Painter.drawImage(tile, x, 2, w, edge - 3, true, true, g);
		}
		g.setColor(outerColor);
		// Real tabs pass both flags as true and get a full border. A selected narrow tab also gets
		// a dark line on its bottom inner row.
		if (leftClip && rightClip) {
			Painter.drawBorder(x, 0, w, edge, g);
			if (selected && w <= this.canvas.getWidth() / 2) {
				g.setColor(darkColor);
				g.drawLine(x + 1, edge - 1, x + w - 2, edge - 1);
			}
		}
		else {
			g.drawLine(x, 0, x + w, 0);
			g.drawLine(x, edge - 1, x + w, edge - 1);
		}
	}

	public final void onSelect() {
		// Items with flag 1 open submenus: onRangeChanged attaches buildMenu's list for their
		// codes. Only exit (37) acts directly.
		this.contextMenu = new ListPanel(this.canvas);
		this.contextMenu.addItem(new MenuItem(ListPanel.getMessage(41), 27, this, 1));
		this.contextMenu.addItem(new MenuItem(ListPanel.getMessage(35), 3, this, 1));
		this.contextMenu.addItem(new MenuItem(ListPanel.getMessage(97), 49, this, 1));
		this.contextMenu.addItem(new MenuItem(ListPanel.getMessage(196), 108, this, 1));
		this.contextMenu.addItem(new MenuItem(ListPanel.getMessage(37), 17, this, 1));
		this.contextMenu.addItem(new MenuItem(ListPanel.getMessage(133), 69, this, 1));
		this.contextMenu.addItem(new MenuItem(ListPanel.getMessage(40), 5, this, 1));
		this.contextMenu.addItem(new MenuItem(ListPanel.getMessage(3), 37, this, 0));
		this.contextMenu.layout();
		BrowserController browser;
		// Command 16 is posted only when the tab bar is inactive and the page has a focused node.
		if (!this.tabsActive && (browser = this.getCurrentPage().content) != null && browser.focusInfo() != null) {
			Painter.postCommand((byte)16, 1);
		}
	}

	/**
	 * Builds the submenu for a context-menu code. Flag 2 greys an item, as the comment at case 111
	 * notes. Items given the page as listener send their commands to ProgressPage, and the others
	 * come back to onRangeChanged.
	 */
	private ListPanel buildMenu(final int menuType) {
		final ListPanel menu = new ListPanel(this.canvas, 1);
		final BrowserController page = this.getCurrentPage().content;
		switch (menuType) {
			case 3: {
				menu.addItem(new MenuItem(ListPanel.getMessage(42), 36, this, 0));
				menu.addItem(new MenuItem(ListPanel.getMessage(19), 35, this, 0));
				menu.addItem(new MenuItem(ListPanel.getMessage(43), 8, this, 0));
				menu.addItem(new MenuItem(ListPanel.getMessage(44), 7, this, 0));
				menu.addItem(new MenuItem(ListPanel.getMessage(225), 121, this, 0));
				break;
			}
			case 5: {
				menu.addItem(new MenuItem(ListPanel.getMessage(114), 57, this, 0));
				menu.addItem(new MenuItem(ListPanel.getMessage(115), 58, this, 0));
				menu.addItem(new MenuItem(ListPanel.getMessage(116), 59, this, 0));
				menu.addItem(new MenuItem(ListPanel.getMessage(174), 146, this, 0));
				menu.addItem(new MenuItem(ListPanel.getMessage(117), 60, this, 0));
				menu.addItem(new MenuItem(ListPanel.getMessage(118), 61, this, 0));
				menu.addItem(new MenuItem(ListPanel.getMessage(181), 86, this, 0));
				menu.addItem(new MenuItem(ListPanel.getMessage(119), 62, this, 0));
				break;
			}
			case 17: {
				final String refresh = StringUtils.getLocalized((short)45, 2);
				menu.addItem(new MenuItem(refresh, 2, this.getCurrentPage(), 0));
				int alignFlag = 2;
				// Forward is greyed when the page has no forward history.
				if (page.hasForwardHistory()) {
					alignFlag = 0;
				}
				final String forward = StringUtils.getLocalized((short)142, 10);
				menu.addItem(new MenuItem(forward, 10, this.getCurrentPage(), alignFlag));
				final String top = StringUtils.getLocalized((short)138, 22);
				menu.addItem(new MenuItem(top, 22, this.getCurrentPage(), 0));
				final String bottom = StringUtils.getLocalized((short)139, 21);
				menu.addItem(new MenuItem(bottom, 21, this.getCurrentPage(), 0));
				final String pageUp = StringUtils.getLocalized((short)136, 20);
				menu.addItem(new MenuItem(pageUp, 20, this.getCurrentPage(), 0));
				final String pageDown = StringUtils.getLocalized((short)47, 19);
				menu.addItem(new MenuItem(pageDown, 19, this.getCurrentPage(), 0));
				final String shortcutMenu = StringUtils.getLocalized((short)262, 144);
				menu.addItem(new MenuItem(shortcutMenu, 144, this, 0));
				break;
			}
			case 18: {
				final WidgetPainter painter = Palette.getWidgetPainter();
				final NodeInfo field = page.focusInfo();
				int alignFlag = 0;
				// Each item below is greyed when its condition fails: copy needs focused text,
				// link actions need a type 1 node with an href, image actions need a type 2 node
				// with a src, and all three need the widget painter on.
				if (field == null || field.text == null || field.text.length() <= 0 || !painter.isEnabled()) {
					alignFlag = 2;
				}
				menu.addItem(new MenuItem(ListPanel.getMessage(162), 72, this.getCurrentPage(), alignFlag));
				alignFlag = 0;
				if (field == null || field.type != 1 || field.href == null || !painter.isEnabled()) {
					alignFlag = 2;
				}
				menu.addItem(new MenuItem(ListPanel.getMessage(56), 32, this.getCurrentPage(), alignFlag));
				alignFlag = 0;
				if (field == null || field.type != 2 || field.src == null || field.src.length() == 0 || !painter.isEnabled()) {
					alignFlag = 2;
				}
				menu.addItem(new MenuItem(ListPanel.getMessage(163), 73, this.getCurrentPage(), alignFlag));
				alignFlag = 0;
				if (page.getRequestUrl() == null || page.getCurrentUrl() == null) {
					alignFlag = 2;
				}
				menu.addItem(new MenuItem(ListPanel.getMessage(55), 31, this.getCurrentPage(), alignFlag));
				alignFlag = 0;
				if (!page.hasDocument()) {
					alignFlag = 2;
				}
				menu.addItem(new MenuItem(ListPanel.getMessage(54), 30, this.getCurrentPage(), alignFlag));
				break;
			}
			case 27: {
				menu.addItem(new MenuItem(ListPanel.getMessage(197), 109, this, 0));
				int flags = 0;
				// Adding a bookmark (29) is greyed on tab 0.
				if (this.selectedIndex == 0) {
					flags = 2;
				}
				menu.addItem(new MenuItem(ListPanel.getMessage(36), 29, this, flags));
				break;
			}
			case 49: {
				int flags = 2;
				final NodeInfo field = page.focusInfo();
				// The link items need the tab bar inactive (viewMode not 3) and a focused node
				// with a non-empty href. Close tab is greyed on tab 0, close all with two or fewer
				// tabs, and stepping with fewer than two.
				if (this.viewMode != 3 && field != null && field.href != null && field.href.length() > 0) {
					flags = 0;
				}
				menu.addItem(new MenuItem(ListPanel.getMessage(98), 50, this.getCurrentPage(), flags));
				menu.addItem(new MenuItem(ListPanel.getMessage(312), 159, this.getCurrentPage(), flags));
				int xFlags = 0;
				if (this.selectedIndex == 0) {
					xFlags = 2;
				}
				menu.addItem(new MenuItem(ListPanel.getMessage(101), 53, this, xFlags));
				xFlags = 0;
				if (this.tabs.size() <= 2) {
					xFlags = 2;
				}
				menu.addItem(new MenuItem(ListPanel.getMessage(102), 54, this, xFlags));
				xFlags = 0;
				if (this.tabs.size() < 2) {
					xFlags = 2;
				}
				final String leftText = StringUtils.getLocalized((short)140, 51);
				menu.addItem(new MenuItem(leftText, 51, this, xFlags));
				if (this.tabs.size() < 2) {
					xFlags = 2;
				}
				final String rightText = StringUtils.getLocalized((short)141, 52);
				menu.addItem(new MenuItem(rightText, 52, this, xFlags));
				final String windowList = StringUtils.getLocalized((short)122, 68);
				menu.addItem(new MenuItem(windowList, 68, this, 0));
				break;
			}
			case 69: {
				final String fullScreenText;
				if (this.fullScreen) {
					fullScreenText = StringUtils.getLocalized((short)143, 1);
				}
				else {
					fullScreenText = StringUtils.getLocalized((short)144, 1);
				}
				menu.addItem(new MenuItem(fullScreenText, 1, this, 0));
				final String theme = ListPanel.getMessage(134);
				menu.addItem(new MenuItem(theme, 71, this, 1));
				final String brightness = StringUtils.getLocalized((short)259, 141);
				menu.addItem(new MenuItem(brightness, 141, this, 1));
				menu.addItem(new MenuItem(ListPanel.getMessage(39), 4, this, 0));
				menu.addItem(new MenuItem("Handler Menu", 999, this, 0));
				// Periodic Refresh or its Cancel is offered only for a real page, not the built-in
				// homepage. A page with a refresh scheduled offers Cancel and returns.
				if (page.getCurrentUrl() != null && !Defaults.HOME_URL.equalsIgnoreCase(page.getCurrentUrl())) {
					if (page.refreshScheduled) {
						menu.addItem(new MenuItem(ListPanel.getMessage(230), 117, this, 0));
						break;
					}
					menu.addItem(new MenuItem(ListPanel.getMessage(228), 116, this, 0));
				}
				break;
			}
			case 71: {
				// The shortcut values 0 and 1 match userId in case 157, where a non-negative
				// userId selects that theme index.
				MenuItem child = new MenuItem(ListPanel.getMessage(166), 157, this, 8);
				child.shortcut = 0;
				menu.addItem(child);
				child = new MenuItem(ListPanel.getMessage(167), 157, this, 8);
				child.shortcut = 1;
				menu.addItem(child);
				menu.addItem(new MenuItem(ListPanel.getMessage(296), 147, this, 0));
				break;
			}
			case 108: {
				int alignFlag = 0;
				if (!page.hasDocument()) {
					alignFlag = 2;
				}
				menu.addItem(new MenuItem(ListPanel.getMessage(244), 125, this, alignFlag));
				menu.addItem(new MenuItem(ListPanel.getMessage(9), 18, this, 1));
				final NodeInfo field = page.focusInfo();
				// If Launcher throws during the check, the exception is ignored and no item 33 is
				// added to this menu.
				try {
					if (Launcher.getInstance().isAvailable() && field != null && (field.type == 4 || field.type == 5)) {
						menu.addItem(new MenuItem(ListPanel.getMessage(18), 33, this.getCurrentPage(), 0));
					}
					else {
						menu.addItem(new MenuItem(ListPanel.getMessage(18), 33, this.getCurrentPage(), 2));
					}
				}
				catch (Exception ignored) {}
				menu.addItem(new MenuItem(ListPanel.getMessage(250), 136, this, 0));
				alignFlag = 0;
				if (!canSaveImage(field)) {
					alignFlag = 2;
				}
				menu.addItem(new MenuItem(ListPanel.getMessage(211), 111, this.getCurrentPage(), alignFlag));
				menu.addItem(new MenuItem(ListPanel.getMessage(126), 70, this, 0));
				menu.addItem(new MenuItem(ListPanel.getMessage(254), 140, this, 1));
				break;
			}
			case 140: {
				menu.addItem(new MenuItem(ListPanel.getMessage(255), 137, this, 0));
				menu.addItem(new MenuItem(ListPanel.getMessage(256), 138, this, 0));
				break;
			}
			case 141: {
				for (int i = 0; i < this.controller.zoomSteps.length; ++i) {
					// The label is the step followed by "0%", so a step of 12 reads "120%". The
					// shortcut holds the index that case 156 looks up in zoomSteps with userId.
					final MenuItem item = new MenuItem(new StringBuffer().append(this.controller.zoomSteps[i]).append("0%").toString(), 156, this, 8);
					item.shortcut = (byte)i;
					menu.addItem(item);
				}
				break;
			}
			case 152: {
				int alignFlag = 0;
				// Each splash item is greyed when its Settings flag is off. The show item needs
				// loadEnabled or splashEnabled.
				if (!Settings.loadEnabled) {
					alignFlag = 2;
				}
				menu.addItem(new MenuItem(ListPanel.getMessage(303), 153, this, alignFlag));
				alignFlag = 0;
				if (!Settings.toggleEnabled) {
					alignFlag = 2;
				}
				menu.addItem(new MenuItem(ListPanel.getMessage(314), 155, this, alignFlag));
				alignFlag = 0;
				if (!Settings.loadEnabled && !Settings.splashEnabled) {
					alignFlag = 2;
				}
				menu.addItem(new MenuItem(ListPanel.getMessage(306), 154, this, alignFlag));
				break;
			}
			default: {
				break;
			}
		}
		return menu;
	}

	@Override
	protected final void onKeyEvent(final InputEvent e) {
		boolean processed = false;
		// Type 257 is a key press, as in handleCommonInput. e.y carries the game action and e.x
		// the key code.
		if (257 == e.getType()) {
			if (this.tabsActive) {
				if (Canvas.LEFT == e.y) {
					processed = true;
					this.selectPrevious();
				}
				else if (Canvas.RIGHT == e.y) {
					processed = true;
					this.selectNext();
				}
				else if (Canvas.DOWN == e.y) {
					this.clearTabState();
					processed = true;
				}
				else if (e.y == Canvas.FIRE || Canvas.KEY_NUM5 == e.x && !Settings.keyFiveDisabled) {
					this.showItemMenu(true);
					processed = true;
				}
			}
			// In either selection mode every key is used here and the method returns, even if the
			// tab bar already used the key. Arrows move the caret and fire toggles selection.
			if (this.mode != 0) {
				final BrowserController currentPage = this.getCurrentPage().content;
				if (e.y == Canvas.LEFT) {
					currentPage.moveCaretBack();
				}
				else if (e.y == Canvas.RIGHT) {
					currentPage.moveCaretForward();
				}
				else if (e.y == Canvas.UP) {
					currentPage.moveCaretUp();
				}
				else if (e.y == Canvas.DOWN) {
					currentPage.moveCaretDown();
				}
				else if (e.y == Canvas.FIRE) {
					this.toggleSelect();
				}
				if (this.mode == 2) {
					this.showSelectionCount();
				}
				return;
			}
			if (processed) {
				return;
			}
			// Keys that nothing else used go to the page. Whatever it leaves is mapped to a
			// command, trying the key code before the game action.
			final ProgressPage page = this.getCurrentPage();
			if ((processed = page.handleInput(e))) {
				return;
			}
			int actionCode = Theme.mapKey(e.x);
			if (actionCode == -1) {
				actionCode = Theme.mapKey(e.y);
			}
			if (actionCode == -1) {
				return;
			}
			this.dispatchKey(actionCode);
		}
	}

	private void showSelectionCount() {
		// The toast reads the selected length followed by message 345, with a duration of -1.
		Painter.showToast(new StringBuffer().append(this.getCurrentPage().content.getSelectedText().length()).append(ListPanel.getMessage(345)).toString(), -1L);
	}

	@Override
	public final boolean dispatchToOverlays(final InputEvent e) {
		boolean processed = false;
		// A busy popup takes every event first and is dropped once it is no longer busy. Otherwise
		// an open window list gets the event. The base class sees what neither uses.
		if (this.popup != null && this.popup.isBusy()) {
			processed = this.popup.handleInput(e);
			if (!this.popup.isBusy()) {
				this.popup = null;
			}
		}
		else if (this.menu != null && this.menu.open) {
			processed = this.menu.handleEvent(e);
		}
		if (!processed) {
			processed = super.dispatchToOverlays(e);
		}
		return processed;
	}

	private void dispatchKey(final int code) {
		// The same code runs as a screen command with userId -1 and is also passed to the page as
		// a key press.
		this.onRangeChanged(code, -1);
		final ProgressPage page = this.getCurrentPage();
		final int key = code;
		page.onKeyPress(key);
	}

	@Override
	protected final void onPointerEvent(final InputEvent ev) {
		boolean handled = false;
		if (this.mode == 0) {
			int action;
			// Types are 260 press, 261 drag and 262 release. A 264 is retyped to 261 for the page,
			// but action keeps 264, so none of the branches below take it.
			if ((action = ev.getType()) == 264) {
				ev.setType(261);
			}
			if (260 == action) {
				this.dragStartX = ev.x;
				// A press in the tab bar activates it (view mode 3). With two or more tabs, the
				// arrow margins scroll the window and the middle selects a tab. Example: a
				// 240-pixel bar with three tabs gives step (240 - 14) / 3 = 75, so x 100 gives di
				// (100 - 7) / 75 = 1, the second shown tab.
				if (this.tabBounds.contains(ev.x, ev.y)) {
					this.dragging = true;
					handled = true;
					this.setViewMode(3);
					final int count;
					if ((count = Math.min(this.tabs.size(), 3)) >= 2) {
						if (ev.x < this.tabBounds.x + this.leftMargin) {
							if (this.firstVisibleTab > 0) {
								--this.firstVisibleTab;
							}
						}
						else if (ev.x > this.tabBounds.x + this.tabBounds.width - this.rightMargin) {
							if (this.firstVisibleTab + 3 < this.tabs.size()) {
								++this.firstVisibleTab;
							}
						}
						else {
							final int step = (this.tabBounds.width - this.leftMargin - this.rightMargin) / count;
							final int di = (ev.x - this.tabBounds.x - this.leftMargin) / step;
							this.selectTab(this.firstVisibleTab + di);
						}
					}
				}
			}
			else if (261 == action) {
				if (this.dragging) {
					handled = true;
					if (this.tabs.size() > 1) {
						final int displayedTabs = Math.min(this.tabs.size(), 3);
						final int stepWidth = (this.tabBounds.width - this.leftMargin - this.rightMargin) / displayedTabs;
						// The window moves only in whole tab steps. Dragging left makes the offset
						// positive and scrolls right. Example: step 75, start 200 and now 40 give
						// offset 160 / 75 = 2. The result is clamped to between 0 and size minus
						// 3, and with fewer than three tabs the lower clamp wins.
						if (Math.abs(ev.x - this.dragStartX) > stepWidth) {
							final int offset = (this.dragStartX - ev.x) / stepWidth;
							this.firstVisibleTab += offset;
							if (this.firstVisibleTab + 3 > this.tabs.size()) {
								this.firstVisibleTab = this.tabs.size() - 3;
							}
							if (this.firstVisibleTab < 0) {
								this.firstVisibleTab = 0;
							}
							this.dragStartX = ev.x;
							this.canvas.repaint();
						}
					}
				}
				else if (this.dragStartX > 0 && this.tabs.size() > 1 && Math.abs(ev.x - this.dragStartX) > this.canvas.getBounds().width / 3) {
					// horizontal swipe over the page
					if (ev.x > this.dragStartX) {
						this.getCurrentPage().onRangeChanged(10, -1);
					}
					else {
						this.getCurrentPage().onRangeChanged(97, -1);
					}
					this.dragStartX = ev.x;
				}
			}
			else if (262 == action && this.dragging) {
				handled = true;
				this.dragging = false;
				this.dragStartX = -1;
			}
		}
		// Events the tab bar did not take and that fall outside it go to the page, leaving tab bar
		// mode first for full screen or normal view as set. In selection modes every such event
		// goes here.
		if (!handled && !this.tabBounds.contains(ev.x, ev.y)) {
			if (this.tabsActive) {
				if (this.fullScreen) {
					this.setViewMode(1);
				}
				else {
					this.setViewMode(2);
				}
			}
			final ProgressPage p;
			(p = this.getCurrentPage()).handleInput(ev);
			if (this.mode == 2) {
				this.showSelectionCount();
			}
		}
	}

	private boolean selectNext() {
		final int count = this.tabs.size();
		int curTab = this.getSelectedIndex();
		// Returns false when there are no tabs or the selection is out of range.
		if (this.getSelectedIndex() < 0 || this.getSelectedIndex() > count - 1 || count == 0) {
			return false;
		}
		if (curTab < count - 1) {
			// Example: with five tabs, window at 0 and tab 2 selected, the next is 3, which lies
			// past the window, so firstVisibleTab becomes 1. From the last tab it wraps to tab 0
			// and the window resets.
			if (++curTab >= this.firstVisibleTab + 3) {
				this.firstVisibleTab = curTab - 3 + 1;
			}
		}
		else {
			curTab = 0;
			this.firstVisibleTab = 0;
		}
		final boolean selected;
		if (selected = this.selectTabIndex(curTab)) {
			Painter.postCommand((byte)8, 1);
		}
		return selected;
	}

	private boolean selectPrevious() {
		final int count = this.tabs.size();
		int curTab;
		if ((curTab = this.getSelectedIndex()) < 0 || curTab > count - 1 || count == 0) {
			return false;
		}
		if (curTab > 0) {
			if (--curTab < this.firstVisibleTab) {
				this.firstVisibleTab = curTab;
			}
		}
		else {
			// Wrapping from tab 0 selects the last tab and shows the final three. Example: five
			// tabs give firstVisibleTab 2. The value is clamped to 0 when there are fewer than
			// three tabs.
			curTab = count - 1;
			this.firstVisibleTab = count - 3;
			if (this.firstVisibleTab < 0) {
				this.firstVisibleTab = 0;
			}
		}
		final boolean selected;
		if (selected = this.selectTabIndex(curTab)) {
			Painter.postCommand((byte)7, 1);
		}
		return selected;
	}

	public final boolean selectTab(final int index) {
		if (index >= 0 && index < this.tabs.size()) {
			return this.selectTabIndex(index);
		}
		return false;
	}

	public final boolean selectTabIndex(final int index) {
		int idx = index;
		// Moves the window so the index is shown, then steps it back when fewer than three tabs
		// would remain visible. Example: five tabs, window at 3, index 4 gives 5 - 3 = 2, so the
		// window moves to 2.
		if (this.firstVisibleTab > index) {
			this.firstVisibleTab = index;
		}
		if (idx >= this.firstVisibleTab + 3) {
			this.firstVisibleTab = index - 3 + 1;
		}
		if (this.tabs.size() - this.firstVisibleTab < 3 && this.tabs.size() >= 3) {
			if (this.firstVisibleTab > 0) {
				--this.firstVisibleTab;
			}
			else {
				idx = 2;
			}
		}
		return super.selectTabIndex(idx);
	}

	/**
	 * Returns the x used to anchor the tab menu under the selected tab, or 0 when fewer than two
	 * tabs are shown or the selection is outside the window. Example: a 240-pixel screen with
	 * three tabs gives spacing 224 / 2 / 2 = 56, so the second shown tab gives 9 + 56 = 65.
	 */
	private int currentTabX() {
		int xOff = 0;
		final int count = this.tabs.size();
		final int displayCount = Math.min(count, 3);
		if (displayCount > 1) {
			TabbedPageScreen.tabSpacing = (this.bounds.width - 16) / 2 / (displayCount - 1);
			xOff = this.bounds.x + 8 + 1;
			for (int i = this.firstVisibleTab; i < displayCount + this.firstVisibleTab; ++i) {
				final int idx = i % count;
				if (idx == this.getSelectedIndex()) {
					return xOff;
				}
				xOff += TabbedPageScreen.tabSpacing;
			}
			return 0;
		}
		return 0;
	}

	public final void setViewMode(final int mode) {
		// Returns at once when the mode is unchanged. Otherwise it sets the content area for the
		// new mode, relayouts, stores the mode and repaints.
		if (mode != this.viewMode) {
			final WidgetPainter wp = Palette.getWidgetPainter();
			switch (mode) {
				case 1: {
					this.contentBounds.y = 8;
					this.contentBounds.height = this.canvas.getBounds().height - 8;
					this.tabsActive = false;
					// Leaving for modes 1 and 2 deactivates the tab bar and calls onPrevious on
					// the page. Mode 2 also brings this screen forward if another one is on the
					// canvas.
					this.getCurrentPage().onPrevious();
					break;
				}
				case 2: {
					this.contentBounds.y = this.tabBarHeight;
					this.contentBounds.height = this.canvas.getBounds().height - this.tabBarHeight - Painter.bottomBarHeight;
					if (!this.canvas.getCurrent().equals(this)) {
						this.canvas.show(this, false);
					}
					this.tabsActive = false;
					this.getCurrentPage().onPrevious();
					break;
				}
				case 3: {
					this.contentBounds.y = this.tabBarHeight;
					this.contentBounds.height = this.canvas.getBounds().height - this.tabBarHeight - Painter.bottomBarHeight;
					wp.setEnabled(false);
					// Tab bar mode clears every tab's sub-page flag, turns off the widget painter
					// and posts command 11 before activating the bar.
					for (int count = this.tabs.size(), i = 0; i < count; ++i) {
						final ProgressPage p;
						(p = this.getTabPage(i)).clearSubPageFlag();
					}
					if (!this.canvas.getCurrent().equals(this)) {
						this.canvas.show(this, false);
					}
					Painter.postCommand((byte)11, Integer.MAX_VALUE);
					this.tabsActive = true;
					break;
				}
			}
			this.relayout();
			this.viewMode = mode;
			this.canvas.repaint();
		}
	}

	public final void showItemMenu(final boolean tabbar) {
		// No menu opens while the page is loading. Mode 2 gets the selection menu. With tabbar
		// true it gets node or tab commands, and with false the account menu for a visible focused
		// field. An empty menu is discarded.
		if (this.getCurrentPage().progress >= 0) {
			return;
		}
		this.tabMenu = new ListPanel(this.canvas, 2);
		int flags = 0;
		int targetX = 0;
		int targetY = 0;
		final BrowserController p = this.getCurrentPage().content;
		final WidgetPainter wp = Palette.getWidgetPainter();
		final NodeInfo field = p.focusInfo();
		if (this.mode == 2) {
			final String txt;
			// Copy, search and SMS are greyed when nothing is selected. Call is greyed unless a
			// phone number is found in the selection.
			if ((txt = p.getSelectedText()) == null || txt.length() <= 0) {
				flags = 2;
			}
			this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(9), 130, this, flags));
			this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(19), 129, this, flags));
			this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(253), 139, this, flags));
			flags = 0;
			if (StringUtils.findPhoneNumber(txt) == null) {
				flags = 2;
			}
			this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(94), 145, this, flags));
			final int[] caret;
			// The menu is anchored below the caret: its y plus the third element of the caret
			// array.
			targetX = (caret = p.getCaretPosition())[0];
			targetY = caret[1] + caret[2];
		}
		else if (tabbar) {
			int index;
			// Node items appear only for a visible focused node while the tab bar is inactive.
			// Otherwise the tab commands are offered, anchored under the tab bar.
			if ((index = this.selectedIndex) >= 0 && p != null && field != null && this.isVisible(field) && this.viewMode != 3) {
				final byte type;
				if ((type = field.type) == 1) {
					flags = 0;
					if (field.href == null || field.href.length() == 0) {
						flags = 2;
					}
					this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(98), 50, this.getCurrentPage(), flags));
					this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(312), 159, this.getCurrentPage(), flags));
					flags = 0;
					if (index == 0) {
						flags = 2;
					}
					this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(101), 53, this, flags));
					this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(244), 125, this, 0));
					flags = 0;
					if (field.href == null || !wp.isEnabled()) {
						flags = 2;
					}
					this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(56), 32, this.getCurrentPage(), flags));
					this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(250), 136, this, 0));
					flags = 0;
					if (index == 0 || !Settings.isEnabledFeature()) {
						flags = 2;
					}
					final NodeInfo focus = p.focusInfo();
					// The src is used when it is non-empty, otherwise the href. parseKind above 0
					// chooses the combined label 218 plus 346 over label 315.
					final String link = (focus.src != null && focus.src.length() > 0) ? focus.src : focus.href;
					final String display = StringUtils.normalize(link);
					if (StringUtils.parseKind(display) > 0) {
						this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(218) + " " + ListPanel.getMessage(346), 115, this.getCurrentPage(), flags));
					}
					else {
						this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(315), 115, this.getCurrentPage(), flags));
					}
				}
				else if (type == 2) {
					flags = 0;
					if (field.href == null || field.href.length() == 0) {
						flags = 2;
					}
					this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(98), 50, this.getCurrentPage(), flags));
					this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(312), 159, this.getCurrentPage(), flags));
					flags = 0;
					if (index == 0) {
						flags = 2;
					}
					this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(101), 53, this, flags));
					flags = 0;
					if (field.src == null || field.src.length() == 0) {
						flags = 2;
					}
					this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(163), 73, this.getCurrentPage(), flags));
					flags = 0;
					if (field.href == null || !wp.isEnabled()) {
						flags = 2;
					}
					this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(56), 32, this.getCurrentPage(), flags));
					flags = 0;
					if (!canSaveImage(field)) {
						flags = 2;
					}
					this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(211), 111, this.getCurrentPage(), flags));
					flags = 0;
					if (!Settings.isEnabledFeature()) {
						flags = 2;
					}
					this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(218) + " " + ListPanel.getMessage(347), 115, this.getCurrentPage(), flags));
				}
				else if (type == 4 || type == 6 || type == 5) {
					// Login items are offered only off tab 0 and when a login field has focus.
					// Saving is greyed unless both fields are non-empty.
					if (this.selectedIndex != 0 && p.isLoginFieldFocused()) {
						this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(239), 121, this, 0));
						final String[] ws = p.getLoginFields();
						flags = 0;
						if (ws[0] == null || ws[0].length() == 0 || ws[1] == null || ws[1].length() == 0) {
							flags = 2;
						}
						this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(237), 118, this, flags));
					}
					// Copy is greyed for type 5, for empty text or while the widget painter is
					// off.
					flags = ((field.text == null || field.text.equals("") || !wp.isEnabled() || type == 5) ? 2 : 0);
					this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(9), 72, this.getCurrentPage(), flags));
					if (Launcher.getInstance().isAvailable()) {
						this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(18), 33, this.getCurrentPage(), 0));
					}
					else {
						this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(18), 33, this.getCurrentPage(), 2));
					}
					flags = 0;
					if (index == 0) {
						flags = 2;
					}
					this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(101), 53, this, flags));
					flags = 0;
					if (this.tabCount() <= 2) {
						flags = 2;
					}
					this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(102), 54, this, flags));
				}
				targetX = field.x + field.width;
				targetY = field.y + field.height;
			}
			else {
				flags = 0;
				if (index == 0) {
					flags = 2;
				}
				this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(101), 53, this, flags));
				flags = 0;
				// Close others (78) is greyed on tab 0 with fewer than two tabs and elsewhere with
				// fewer than three. Example: two tabs with tab 1 selected leaves it greyed.
				if ((index != 0 && this.tabCount() < 3) || (index == 0 && this.tabCount() < 2)) {
					flags = 2;
				}
				this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(173), 78, this, flags));
				flags = 0;
				if (this.tabCount() <= 2) {
					flags = 2;
				}
				this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(102), 54, this, flags));
				if (p.getCurrentUrl() != null && !Defaults.HOME_URL.equalsIgnoreCase(p.getCurrentUrl())) {
					if (p.refreshScheduled) {
						this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(230), 117, this, 0));
					}
					else {
						this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(228), 116, this, 0));
					}
				}
				flags = 0;
				if (!p.hasDocument()) {
					flags = 2;
				}
				this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(244), 125, this, flags));
				flags = 0;
				if (index == 0 || !Settings.isEnabledFeature() || !p.hasDocument()) {
					flags = 2;
				}
				this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(315), 160, this, flags));
				// Anchored under the selected tab at y 0 when currentTabX finds it. Otherwise the
				// menu is centred horizontally.
				if ((targetX = this.currentTabX()) == 0) {
					targetX = this.contentBounds.x + (this.contentBounds.width - this.tabMenu.getWidth()) / 2;
				}
				targetY = 0;
			}
		}
		else if (p != null && field != null && this.isVisible(field)) {
			this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(226), 119, this.getCurrentPage(), 0));
			// Up to three saved entries follow as shortcut items 0 to 2, and case 121 resolves
			// each by userId.
			this.tabMenu.addItem(new MenuItem(ListPanel.getMessage(240), 121, this, 4));
			int count = 3;
			if (BookmarkEditor.entries.size() <= 3) {
				count = BookmarkEditor.entries.size();
			}
			for (int i = 0; i < count; ++i) {
				final String text = ((String[])BookmarkEditor.entries.elementAt(i))[1];
				final MenuItem item = new MenuItem(text, 121, this, 8);
				item.shortcut = (byte)i;
				this.tabMenu.addItem(item);
			}
			targetX = field.x + field.width;
			targetY = field.y + field.height;
		}
		if (this.tabMenu.getItemCount() > 0) {
			this.tabMenu.layout();
			// Node and caret positions are relative to the content area, so its origin is added.
			// The menu is then kept off the right edge with 5 pixels to spare and above the bottom
			// bar. Example: content width 240, a menu 100 wide and x 180 give x 135.
			targetX += this.contentBounds.x;
			targetY += this.contentBounds.y;
			if (targetX + this.tabMenu.getWidth() > this.contentBounds.width) {
				targetX = this.contentBounds.width - this.tabMenu.getWidth() - 5;
			}
			if (targetY + this.tabMenu.getHeight() > this.canvas.getBounds().height - Painter.bottomBarHeight) {
				targetY = this.canvas.getBounds().height - Painter.bottomBarHeight - this.tabMenu.getHeight();
			}
			this.tabMenu.setPosition(targetX, targetY);
			this.canvas.repaint();
		}
		else {
			this.tabMenu = null;
		}
	}

	/**
	 * y is relative to the content area, and any vertical overlap counts as visible. Example: with
	 * a content height of 280, y -10 and height 20 is visible, but y 280 is not.
	 */
	private boolean isVisible(final NodeInfo field) {
		if (field == null) {
			return false;
		}
		final int top;
		return (top = field.y) < this.contentBounds.height && top + field.height > 0;
	}

	@Override
	public final boolean handleCommonInput(final InputEvent ev) {
		boolean res = false;
		// In full screen with no right soft key, a used key sets softKeysShown, repaints, and starts a
		// DelayedStartTask thread instead of going to the base class.
		if (257 == ev.getType() && this.canvas.isSoftKey(ev.x) && this.viewMode == 1 && this.rightSoftKey == null && !this.softKeysShown) {
			res = true;
			this.softKeysShown = true;
			this.canvas.repaint();
			final Thread thread = new Thread(new DelayedStartTask(this));
			thread.start();
		}
		else {
			res = super.handleCommonInput(ev);
		}
		return res;
	}

	public final void showPopup(final byte type, final String title, final String preferredFilename, final long fileSize) {
		String url = preferredFilename;
		// Strings shorter than 8 characters and null are kept as they are.
		if (preferredFilename != null && url.length() >= 8) {
			// strip the page:// wrapper down to the embedded address
			if (url.startsWith("page://")) {
				int index;
				if ((index = url.indexOf("http://")) == -1) {
					index = url.indexOf("https://");
				}
				if (index != -1) {
					url = url.substring(index);
				}
			}
		}
		this.popup = new SaveFileScreen(type, this, title, url, this.controller);
		// Busy marks the popup as open for prepare, paintOverlays and dispatchToOverlays.
		this.popup.fileSize = fileSize;
		this.popup.setBusy(true);
		this.canvas.repaint();
	}

	@Override
	public final boolean paintModal(final Graphics g, final Rect clip) {
		if (this.popup != null && this.popup.bounds.intersects(clip)) {
			this.popup.paint(g);
			return true;
		}
		if (this.menu != null && this.menu.bounds.intersects(clip)) {
			this.menu.paint(g);
			return true;
		}
		if (super.paintModal(g, clip)) {
			return true;
		}
		return false;
	}

	/**
	 * Needs a focused node, the feature setting, the widget painter on and a src whose
	 * Palette.sizeOf is above 0.
	 */
	private static boolean canSaveImage(final NodeInfo field) {
		boolean rv = false;
		if (field == null) {
			return false;
		}
		rv = (Settings.isEnabledFeature() && Palette.getWidgetPainter().isEnabled() && field.src != null && Palette.sizeOf(field.src) > 0L);
		return rv;
	}
}
