/*
 * Checks RecordStore2 as a keyed store. Absent keys read as 0, null and false. Int, byte and char
 * values, removals and applied records must all come back after the store is built again. reload()
 * flushes, then clears the static bookmark field by reflection, so bookmarkStore() has to read
 * everything back from RMS.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** RecordStore2: absent keys read 0/null, values live in RMS and come back after the store is loaded again. */
public class RecordStoreTest {
	private static RecordStore2 reload() throws Exception {
		// The flush comes before the field is cleared, so the rebuilt store sees the writes.
		RecordStore2.bookmarkStore().flush();
		Field f = RecordStore2.class.getDeclaredField("bookmark");
		f.setAccessible(true);
		f.set(null, null);
		return RecordStore2.bookmarkStore();
	}

	@Test
	public void valuesSurviveAReload() throws Exception {
		Emu.waitForTabs();
		RecordStore2 s = RecordStore2.bookmarkStore();
		assertEquals(0, s.readInt(990001));
		assertNull(s.readBytes(990002));
		assertFalse(s.hasKey(990001));
		s.writeInt(990001, -7);
		s.writeBytes(990002, new byte[] {1, 2, 3}, true);
		s.writeChars(990003, "a/b".toCharArray());
		s.writeInt(990004, 1);
		s.remove(990004);
		s = reload();
		assertEquals(-7, s.readInt(990001));
		assertArrayEquals(new byte[] {1, 2, 3}, s.readBytes(990002));
		assertEquals("a/b", new String(s.readChars(990003)));
		assertFalse(s.hasKey(990004));
		// Overwrites the -7, so the second reload must return 5.
		s.writeInt(990001, 5);
		s.applyRecord((byte) 1, new byte[] {9}, true);
		s.applyRecord((byte) 1, new byte[] {8}, true);
		s = reload();
		assertEquals(5, s.readInt(990001));
		// Tag 1 is shifted into the top byte, so (1 << 24) + 1 = 16777217 is the second key of tag
		// 1, and it holds the second applied record.
		assertArrayEquals(new byte[] {8}, s.readBytes((1 << 24) + 1));
	}
}
