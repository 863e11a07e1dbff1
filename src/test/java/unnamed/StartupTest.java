/*
 * Restarts the program with the agreement key removed. The ProgressTracker must reach state 2 and
 * stay there until agreed. Afterward the key is non-zero and the first tab shows the home page. A
 * second restart must reach the tabs without ever passing state 2. The upgrade test writes an old
 * version record and old D1 records, restarts, and checks that each record moved, D1 is gone and
 * the version record reads 22.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Start: splash, first-run agreement, tab screen with the home page; a later start skips the agreement. */
public class StartupTest {
	@Test
	public void firstStartAgreesAndSecondSkips() throws Exception {
		Emu.waitForTabs();
		// A first run again: no agreement stored.
		RecordStore2.instance().remove(65539);
		Emu.restart();
		assertTrue("agreement shown", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Emu.current() instanceof ProgressTracker && ((ProgressTracker) Emu.current()).state == 2;
			}
		}, 20000));
		// After half a second the tracker is still current, which shows it waits rather than
		// moving on.
		Emu.sleep(500);
		assertTrue("waits for Agree", Emu.current() instanceof ProgressTracker);
		assertEquals(0, RecordStore2.instance().readInt(65539));
		TabbedPageScreen tabs = Emu.waitForTabs();
		assertTrue(Emu.agreed);
		assertTrue(RecordStore2.instance().readInt(65539) != 0);
		final ProgressPage home = tabs.getTabPage(0);
		assertEquals(ListPanel.getMessage(42), home.getTitle());
		assertTrue("home page loaded", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Defaults.HOME_URL.equals(home.content.getCurrentUrl());
			}
		}, 10000));

		// Clears the flag so the second start has to run without the agreement.
		Emu.agreed = false;
		Emu.restart();
		final boolean[] sawAgreement = new boolean[1];
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				Object c = Emu.current();
				// The flag is OR-ed on every poll, so even a brief agreement screen seen between
				// polls is kept.
				sawAgreement[0] |= c instanceof ProgressTracker && ((ProgressTracker) c).state == 2;
				return c instanceof TabbedPageScreen;
			}
		}, 20000));
		assertFalse(sawAgreement[0]);
	}

	/** An upgrade from a version before 21 moves the old "D1" records into the new stores. */
	@Test
	public void upgradeMigratesOldStores() throws Exception {
		Emu.waitForTabs();
		RecordStore v = RecordStore.openRecordStore("rmsver", true);
		// The first byte, 20, is below 21, which is what sends the next start into the migration.
		v.setRecord(1, new byte[] {20, 1, 1}, 0, 3);
		v.closeRecordStore();
		RecordStore d = RecordStore.openRecordStore("D1", true);
		// Each old record is a tag byte, a 4-byte big-endian length, then the payload. For
		// example, cached is tag 2 (cache), length 3 and payload {7, 8, 9}, while saved is tag 1
		// (bookmarks), length 2 and payload {5, 6}.
		byte[] cached = {2, 0, 0, 0, 3, 7, 8, 9};
		byte[] saved = {1, 0, 0, 0, 2, 5, 6};
		d.addRecord(cached, 0, cached.length);
		d.addRecord(saved, 0, saved.length);
		d.closeRecordStore();
		// Migrated records go under the next free key of their tag.
		int kc = 2 << 24;
		while (RecordStore2.cacheStore().hasKey(kc)) {
			kc++;
		}
		int kb = 1 << 24;
		while (RecordStore2.bookmarkStore().hasKey(kb)) {
			kb++;
		}
		Emu.restart();
		Emu.waitForTabs();
		assertEquals(3, RecordStore2.cacheStore().readBytes(kc).length);
		// Index 1 of the migrated payload {5, 6} is 6.
		assertEquals(6, RecordStore2.bookmarkStore().readBytes(kb)[1]);
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; i < names.length; i++) {
			assertFalse(names[i].equals("D1"));
		}
		v = RecordStore.openRecordStore("rmsver", false);
		assertEquals(22, v.getRecord(1)[0]);
		v.closeRecordStore();
	}
}
