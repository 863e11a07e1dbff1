/*
 * Opens the Enter URL box and checks that a bad address keeps the box. A doubled, mixed-case
 * scheme is normalised, and the page opens in a new tab. The local handler counts requests to show
 * the page was fetched. The address becomes the first Input History entry, and key 131074 holds
 * the history size. Then it checks the Clear, history list, Copy and Paste commands on the same
 * box.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** The Enter URL box normalises and checks the address, opens it, keeps Input History; Clear. */
public class UrlInputTest {
	@Test
	public void goHistoryAndClear() throws Exception {
		final TabbedPageScreen tabs = Emu.waitForTabs();
		final int[] hits = new int[1];
		Emu.handle("/j2", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				hits[0]++;
				byte[] b = "<html><body>typed page</body></html>".getBytes();
				Emu.reply(x, 200, "text/html", b);
			}
		});
		final BrowserController2 c = Emu.controller();
		Runnable open = new Runnable() {
			public void run() {
				c.showUrlBox();
			}
		};
		Emu.onUi(open);
		TextBox box = (TextBox) Emu.current();
		int before = tabs.tabCount();
		box.setString("abc");
		Emu.command(box, ListPanel.getMessage(0));
		assertTrue("a bad address keeps the box", Emu.current() == box);

		String url = Emu.base + "/j2";
		box.setString("HTTP://http://" + url.substring(7));
		Emu.command(box, ListPanel.getMessage(0));
		assertTrue(Emu.current() instanceof TabbedPageScreen);
		assertEquals(before + 1, tabs.tabCount());
		assertTrue("page requested", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return hits[0] > 0;
			}
		}, 10000));
		UrlInputScreen nav = (UrlInputScreen) Emu.field(c, "nav");
		assertEquals(url, nav.history.elementAt(0));
		// The stored count must match the in-memory history size.
		assertEquals(nav.history.size(), RecordStore2.instance().readInt(131074));

		Emu.onUi(open);
		Emu.command(box, ListPanel.getMessage(110));
		assertEquals("http://", box.getString());
		Emu.command(box, ListPanel.getMessage(190));
		List list = (List) Emu.current();
		// The history list shows the address just opened at index 0, and choosing it puts it back
		// in the box.
		assertEquals(url, list.getString(0));
		Emu.command(list, ListPanel.getMessage(0));
		assertTrue(Emu.current() == box);
		assertEquals(url, box.getString());
		// Copy, Clear, then Paste from the clipboard list
		Emu.command(box, ListPanel.getMessage(9));
		Emu.command(box, ListPanel.getMessage(110));
		Emu.command(box, ListPanel.getMessage(18));
		Emu.command((List) Emu.current(), ListPanel.getMessage(18));
		assertTrue(Emu.current() == box);
		// After Paste the box must again contain the copied address.
		assertTrue(box.getString(), box.getString().indexOf("/j2") > 0);
		Emu.command(box, ListPanel.getMessage(1));
		assertTrue(Emu.current() instanceof TabbedPageScreen);
	}
}
