package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** The main menu, new tabs, switching, the Window List and closing tabs. */
public class TabsTest {
	@Test
	public void openSwitchListAndCloseTabs() throws Exception {
		final TabbedPageScreen t = Emu.waitForTabs();
		Emu.handle("/tab", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				byte[] b = "<html><head><title>T</title></head><body>tab</body></html>".getBytes();
				Emu.reply(x, 200, "text/html", b);
			}
		});
		Emu.cmd(t, 54);
		if (t.fullScreen) {
			Emu.cmd(t, 1);
		}
		// The left soft key opens the main menu; Back closes it.
		Emu.key(AppController.leftSoftCode);
		assertNotNull(t.contextMenu);
		Emu.key(AppController.rightSoftCode);
		assertNull(t.contextMenu);

		Emu.onUi(new Runnable() {
			public void run() {
				t.controller.openUrl(Emu.base + "/tab?1", false);
				t.controller.openUrl(Emu.base + "/tab?2", false);
				t.controller.openUrl(Emu.base + "/tab?3", true);
			}
		});
		assertEquals(4, t.tabCount());
		assertEquals(2, t.getSelectedIndex());
		// A tab opened in front focuses the tab bar: LEFT/RIGHT switch tabs, DOWN leaves the bar.
		assertTrue(t.tabsActive);
		Emu.key(-4);
		assertEquals(3, t.getSelectedIndex());
		Emu.key(-4);
		assertEquals(0, t.getSelectedIndex());
		Emu.key(-3);
		assertEquals(3, t.getSelectedIndex());
		Emu.key(-2);
		assertTrue(!t.tabsActive);
		Settings.sticky = true; // Shortcut style Classic: 7 = Switch to Left Window
		Emu.key('7');
		assertEquals(2, t.getSelectedIndex());
		Settings.sticky = false; // Scroll Page: 3 = Switch to Right Window
		Emu.key('3');
		Settings.sticky = true;
		assertEquals(3, t.getSelectedIndex());

		Emu.cmd(t, 68);
		assertTrue(t.menu.open);
		Emu.key(-1);
		Emu.cmd(t, 106);
		assertEquals(2, t.getSelectedIndex());

		Emu.cmd(t, 53);
		assertEquals(3, t.tabCount());
		Emu.cmd(t, 78);
		assertEquals(2, t.tabCount());
		Emu.cmd(t, 54);
		assertEquals(1, t.tabCount());
		assertEquals(0, t.getSelectedIndex());

		// Too many windows: the prompt; OK closes the other windows.
		int limit = Defaults.cacheEntries;
		Defaults.cacheEntries = 2;
		try {
			Emu.onUi(new Runnable() {
				public void run() {
					t.controller.openUrl(Emu.base + "/tab?4", false);
					assertTrue(!t.controller.openUrl(Emu.base + "/tab?5", false));
				}
			});
			assertEquals(BrowserController2.modeBookmark, t.dialog.getId());
			Emu.key(AppController.leftSoftCode);
			assertNull(t.dialog);
			assertEquals(2, t.tabCount());
		} finally {
			Defaults.cacheEntries = limit;
		}
		Emu.cmd(t, 54);
	}
}
