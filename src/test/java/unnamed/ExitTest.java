package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.main.AppMidlet;

/** Pause and resume, then Exit from the menu ends the MIDlet and keeps the settings. */
public class ExitTest {
	@Test
	public void exitFromMenuKeepsSettings() throws Exception {
		final TabbedPageScreen t = Emu.waitForTabs();
		final AppMidlet m = Emu.midlet();
		// The pause and resume run on the UI thread. startApp's checked exception is rethrown
		// unchecked so the Runnable can carry it, and the same tab screen must still be current
		// afterwards.
		Emu.onUi(new Runnable() {
			public void run() {
				MIDletBridge.getMIDletAccess(m).pauseApp();
				try {
					MIDletBridge.getMIDletAccess(m).startApp();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertTrue(Emu.current() == t);
		// Full Screen on (menu command 1); there, without a right soft key, the first soft key only
		// shows the bar. Then Exit:
		// menu, UP to the last row, FIRE.
		Emu.cmd(t, 1);
		assertTrue(Settings.compact);
		Emu.onUi(new Runnable() {
			public void run() {
				t.prepare();
			}
		});
		// Read after prepare(), because a missing right soft key decides whether the menu needs
		// one left soft key press or two.
		boolean hidden = t.rightSoftKey == null;
		Emu.key(AppController.leftSoftCode);
		if (hidden) {
			assertTrue(t.softKeysShown);
			Emu.key(AppController.leftSoftCode);
		}
		assertTrue(t.contextMenu != null);
		Emu.key(-1);
		Emu.key(-5);
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return MIDletBridge.getCurrentMIDlet() != m;
			}
		}, 10000));
		// The restarted MIDlet must build a new tab screen whose view mode still reads 1, and menu
		// command 1 must then move it to 2.
		Settings.compact = false;
		TabbedPageScreen t2 = Emu.waitForTabs();
		assertFalse(t2 == t);
		assertEquals(1, t2.viewMode);
		Emu.cmd(t2, 1);
		assertEquals(2, t2.viewMode);
	}
}
