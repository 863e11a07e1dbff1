package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The start-up sync against the stand-in update service, and Check for updates with each answer. */
public class UpdateTest {
	static StandInServer serve(String status) {
		StandInServer s = new StandInServer(Emu.base, status);
		Emu.handle("/sync", s);
		Emu.handle("/help", s);
		return s;
	}

	/** Menu 61 "Check for updates"; returns the prompt that replaces "Checking for updates...". */
	static Dialog check(final TabbedPageScreen t, String status) {
		serve(status);
		Emu.cmd(t, 61);
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				Dialog d = t.dialog;
				return d != null && d.getId() != BrowserController2.modeTextEdit;
			}
		}, 10000);
		return t.dialog;
	}

	@Test
	public void startupSyncAndCheckForUpdates() throws Exception {
		final TabbedPageScreen t = Emu.waitForTabs();
		// Statics outlive Emu.restart (a phone starts afresh), so the engine kept by LiteSync.instance may
		// belong to an earlier start: make the one a fresh start makes.
		final LiteSync engine = new LiteSync(Emu.canvas(), t.controller.chooser, t.controller);
		LiteSync.instance = t.controller.engine = engine;
		Emu.waitFor(new Emu.Cond() { // a sync of the start-up may still be under way
			public boolean ok() {
				return BrowserController2.initialized && Settings.loginState != 1;
			}
		}, 10000);
		RecordStore2.instance().remove(524308);
		final StandInServer s = serve("latest");
		final int tabs = t.tabCount();
		engine.startSync(); // the start-up sync of BrowserController2.startup
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return s.seen.contains("GET /help") && Settings.loginState == 2;
			}
		}, 10000));
		assertEquals(tabs + 1, t.tabCount());
		assertEquals(Emu.base + "/sync", Settings.getSetting("9"));
		engine.startSync(); // the help tab opens only once
		Emu.sleep(1500);
		assertEquals(tabs + 1, t.tabCount());
		Emu.onUi(new Runnable() {
			public void run() {
				t.selectTabIndex(tabs);
				t.closeAllTabs();
			}
		});

		Dialog d = check(t, "latest");
		assertEquals(BrowserController2.modeStart, d.getId());
		assertEquals(1, d.getType()); // "This is the latest version."
		d = check(t, "failed");
		assertEquals(BrowserController2.modeStart, d.getId());
		assertEquals(3, d.getType()); // "Failed to check for updates."

		d = check(t, "optional");
		assertEquals(BrowserController2.modeFavorite, d.getId());
		assertEquals(Emu.base + "/update.jad", engine.token);
		assertFalse(engine.pending);
		Emu.cmd(t, 98); // View Details: the update form
		assertTrue(Emu.current() instanceof Form);
		Emu.command((Form) Emu.current(), ListPanel.getMessage(2)); // its Cancel closes it (no pending update)
		assertFalse(Emu.current() instanceof Form);
		check(t, "optional");
		Emu.cmd(t, 99); // Cancel on the prompt forgets the update
		assertNull(engine.token);

		d = check(t, "mandatory");
		assertEquals(BrowserController2.modeSearch, d.getId());
		assertTrue(engine.pending);
		final java.util.Vector said = new java.util.Vector();
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				said.addElement(text);
			}
		});
		Emu.cmd(t, 98); // View Details, then OK: the update address goes to the platform and the program exits
		Emu.command((Form) Emu.current(), ListPanel.getMessage(0));
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return said.toString().indexOf("URL: " + Emu.base + "/update.jad") >= 0;
			}
		}, 5000));
	}
}
