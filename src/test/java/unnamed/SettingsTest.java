/*
 * Changes Settings, saves them and checks that the values survive a restart. Then it runs Restore
 * Defaults and the Clear History form with a Cancel and an OK on its confirmation. The helpers run
 * form actions through Emu.onUi. shown() reads the Display's current screen, so an Alert laid over
 * the page can be seen. confirm() issues command message 24 and waits until an Alert appears.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Settings: change and Save settings, they survive a restart, Restore Defaults, and Clear History's choices. */
public class SettingsTest {
	private static Form openSettings() {
		final BrowserController2 c = Emu.controller();
		Emu.onUi(new Runnable() {
			public void run() {
				c.showSettings();
			}
		});
		return (Form) Emu.current();
	}

	private static void select(final ChoiceGroup g, final int i) {
		Emu.onUi(new Runnable() {
			public void run() {
				g.setSelectedIndex(i, true);
			}
		});
	}

	private static Object shown() {
		return Display.getDisplay(Emu.midlet()).getCurrent();
	}

	/** Clear on the Clear History form: its confirmation. */
	private static Alert confirm(Form clear) {
		Emu.command(clear, ListPanel.getMessage(24));
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return shown() instanceof Alert;
			}
		}, 5000));
		return (Alert) shown();
	}

	@Test
	public void saveRestartRestoreAndClear() throws Exception {
		Emu.waitForTabs();
		Form f = openSettings();
		select((ChoiceGroup) f.get(0), 2); // Font Size: Large
		// The Cookies choice is held in Settings.flip, which turns false when this choice is
		// saved.
		select((ChoiceGroup) f.get(3), 1); // Cookies: Disable
		Emu.command(f, ListPanel.getMessage(5));
		assertEquals(2, Settings.displayMode);
		assertFalse(Settings.flip);
		assertTrue(Emu.current() instanceof TabbedPageScreen);

		// The in-memory values are overwritten before the restart, so the asserts after it can
		// pass only if the saved values are read back.
		Settings.displayMode = 0;
		Settings.flip = true;
		Emu.restart();
		Emu.waitForTabs();
		// Settings are checked only after the start-up marks itself initialized.
		assertTrue("startup finished", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return BrowserController2.initialized;
			}
		}, 10000));
		assertEquals(2, Settings.displayMode);
		assertFalse(Settings.flip);

		f = openSettings();
		// Message 6 opens a second form, and message 0 on it confirms. The defaults are
		// displayMode 1 and flip true, and the open form's Font Size choice follows to index 1.
		Emu.command(f, ListPanel.getMessage(6));
		Emu.command((Form) Emu.current(), ListPanel.getMessage(0));
		assertEquals(1, Settings.displayMode);
		assertTrue(Settings.flip);
		assertEquals(1, ((ChoiceGroup) f.get(0)).getSelectedIndex());
		Emu.command(f, ListPanel.getMessage(1));

		// Clear History, "Input History" only
		final BrowserController2 c = Emu.controller();
		UrlInputScreen nav = (UrlInputScreen) Emu.field(c, "nav");
		nav.history.addElement("http://a.test/");
		// Sets key 131073 so the clear can be seen to remove it.
		RecordStore2.instance().setBoolean(131073, true);
		Emu.onUi(new Runnable() {
			public void run() {
				c.showClearHistory();
			}
		});
		final Form clear = (Form) Emu.current();
		ChoiceGroup flags = (ChoiceGroup) clear.get(0);
		assertEquals(7, flags.size());
		// The form opens with 7 flags: 0 and 2 are preselected and 4 is not.
		assertTrue(flags.isSelected(0) && flags.isSelected(2) && !flags.isSelected(4));
		final ChoiceGroup g = flags;
		Emu.onUi(new Runnable() {
			public void run() {
				// Leaves only flag 4 selected, the Input History entry.
				g.setSelectedFlags(new boolean[] {false, false, false, false, true, false, false});
			}
		});
		// Cancel on the confirmation returns to the form with nothing cleared
		Alert ask = confirm(clear);
		assertEquals(ListPanel.getMessage(207), ask.getString());
		Emu.command(ask, ListPanel.getMessage(2));
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return shown() == clear;
			}
		}, 5000));
		// After Cancel the one history entry is still there.
		assertEquals(1, nav.history.size());
		Emu.command(confirm(clear), ListPanel.getMessage(0));
		assertEquals(0, nav.history.size());
		// Clearing Input History also removes the key set above.
		assertFalse(RecordStore2.instance().hasKey(131073));
		// the notice shows over the page, then the page comes back
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				// Before the page comes back, an Alert with message 132 is shown.
				return ListPanel.getMessage(132).equals(((Alert) shown()).getString());
			}
		}, 5000));
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return shown() == Emu.canvas();
			}
		}, 5000));
		assertTrue(Emu.current() instanceof TabbedPageScreen);
	}
}
