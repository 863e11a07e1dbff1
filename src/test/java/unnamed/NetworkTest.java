/*
 * Loads pages, images and failing addresses through a BrowserController against handlers on the
 * shared test server, and checks what the controller, the cache and the server saw. serve
 * registers a handler that logs each request's path and Cookie header in hits, adds any header
 * pairs and replies with fixed content; count and the hits.contains check read that log. bc makes
 * sure a second tab exists and returns its controller, and titleIs polls that controller's title.
 * The last two tests check the network probe of Chooser and ResourceCache.resolve on relative
 * addresses.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** Page loading over HTTP from 127.0.0.1: page (104), image (101), error page, periodic refresh, network check (download (102): FilesTest). */
public class NetworkTest {
	/**
	 * Shared by every handler and never cleared, so entries from earlier tests stay; each test
	 * uses its own path prefix (/n1, /n2, /n4) to keep its counts apart.
	 */
	static final Vector hits = new Vector();

	/**
	 * headers is a flat array of name, value pairs and may be null; its length must be even.
	 */
	static void serve(String path, final int status, final String type, final byte[] body, final String[] headers) {
		Emu.handle(path, new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				// Each entry is the path, a space, then the Cookie header, or the text null when
				// none came, e.g. "/n1/page.html sid=42".
				hits.addElement(x.getRequestURI().getPath() + " " + x.getRequestHeaders().getFirst("Cookie"));
				for (int i = 0; headers != null && i < headers.length; i += 2) {
					x.getResponseHeaders().add(headers[i], headers[i + 1]);
				}
				Emu.reply(x, status, type, body);
			}
		});
	}

	static byte[] page(String title) {
		return ("<html><head><title>" + title + "</title></head><body><p>Hello <a href=\"next.html\">next</a></p>"
				+ "<img src=\"pic.png\" alt=\"pic\"/></body></html>").getBytes();
	}

	/** A browsing tab (the home tab hands links to the platform). */
	static BrowserController bc() throws Exception {
		final TabbedPageScreen t = Emu.waitForTabs();
		// Adds a tab only when fewer than two exist, so later calls reuse the same tab 1.
		if (t.tabCount() < 2) {
			Emu.onUi(new Runnable() {
				public void run() {
					Emu.controller().addTab(false);
				}
			});
		}
		return t.getTabPage(1).content;
	}

	static boolean titleIs(final BrowserController bc, final String t, long ms) {
		return Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return t.equals(bc.getTitle());
			}
		}, ms);
	}

	static int count(String path) {
		int n = 0;
		for (int i = 0; i < hits.size(); i++) {
			// Matching path plus a space keeps /n4/p.html from also counting a longer path that
			// begins with it.
			if (((String) hits.elementAt(i)).startsWith(path + " ")) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void pageFollowsRedirectAndReachesController() throws Exception {
		BrowserController bc = bc();
		// The 302 sets a cookie and points at page.html; the test passes only if the redirect is
		// followed and the cookie is sent back on the second request.
		serve("/n1/go", 302, "text/html", new byte[0], new String[] {"Location", "/n1/page.html", "Set-Cookie", "sid=42; Path=/"});
		serve("/n1/page.html", 200, "text/html; charset=utf-8", page("Net Page"), null);
		bc.load(Emu.base + "/n1/go");
		assertTrue("page 104 reached the controller", titleIs(bc, "Net Page", 10000));
		assertEquals(Emu.base + "/n1/page.html", bc.getCurrentUrl());
		assertTrue("cookie sent back to its host", hits.contains("/n1/page.html sid=42"));
	}

	@Test
	public void imageOfPageIsLoaded() throws Exception {
		BrowserController bc = bc();
		final byte[] png = new byte[300];
		// The cache check below compares only the length and source name of these 300 bytes.
		png[0] = (byte) 0x89;
		serve("/n2/page.html", 200, "text/html", page("Img Page"), null);
		serve("/n2/pic.png", 200, "image/png", png, null);
		bc.load(Emu.base + "/n2/page.html");
		assertTrue(titleIs(bc, "Img Page", 10000));
		assertTrue("image 101 stored", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				CacheEntry e = SessionManager.getInstance().urlCache.find(Emu.base + "/n2/pic.png");
				return e != null && e.data.length == 300 && "pic.png".equals(e.source);
			}
		}, 10000));
		// 101 repaints only when the image is in view (view y = y + scrollTop, scrollTop <= 0)
		final HtmlDocument d = (HtmlDocument) Emu.field(bc, "doc");
		final boolean[] dirty = new boolean[2];
		final BrowserController b = bc;
		Emu.onUi(new Runnable() {
			public void run() {
				WmlElement img = null;
				for (int i = 0; img == null && i < d.elements.size(); i++) {
					img = ((WmlElement) d.elements.elementAt(i)).type == 36 ? (WmlElement) d.elements.elementAt(i) : null;
				}
				for (int k = 0; k < 2; k++) {
					// First pass stays at the top; the second scrolls so the image's bottom sits
					// one pixel above the view, e.g. img.y 40 and height 20 give scrollTop -61 and
					// a bottom at view y -1.
					d.scrollTop = k == 0 ? 0 : -(img.y + img.height + 1);
					// dirty is cleared before each message so only a repaint caused by message 101
					// is seen.
					d.dirty = false;
					b.onMessage(101, null, img.getAttribute((short) 148));
					dirty[k] = d.dirty;
				}
				// Puts the page back at the top for later tests on this tab.
				d.scrollTop = 0;
			}
		});
		assertTrue("image in view repainted", dirty[0]);
		assertFalse("image scrolled past not repainted", dirty[1]);
	}

	@Test
	public void unreachableAddressShowsErrorPage() throws Exception {
		BrowserController bc = bc();
		// Port 0 takes a free port; closing it at once leaves an address nothing listens on, so
		// the load cannot connect.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		bc.load("http://127.0.0.1:" + port + "/none");
		assertTrue("error page shown", titleIs(bc, "Error", 10000));
	}

	@Test
	public void periodicRefreshReloadsUntilCancelled() throws Exception {
		final BrowserController bc = bc();
		serve("/n4/p.html", 200, "text/html", page("Refresh Page"), null);
		bc.load(Emu.base + "/n4/p.html");
		assertTrue(bc.getTitle() + " " + hits, titleIs(bc, "Refresh Page", 10000));
		final int before = count("/n4/p.html");
		bc.scheduleLoad(20);
		try {
			// The first wait of 18 s must see no new request and the second, 6 s more, must see
			// one, so the reload lands between about 18 and 24 s after scheduleLoad(20).
			assertFalse("not before 20 s", Emu.waitFor(new Emu.Cond() {
				public boolean ok() {
					return count("/n4/p.html") > before;
				}
			}, 18000));
			assertTrue("reloaded after 20 s", Emu.waitFor(new Emu.Cond() {
				public boolean ok() {
					return count("/n4/p.html") > before;
				}
			}, 6000));
		} finally {
			// Cancelling in finally stops the reloads even when an assertion fails; afterwards
			// sharedQueue must be null.
			bc.cancelScheduled();
		}
		assertNull("queue stopped", Emu.field(bc, "sharedQueue"));
	}

	@Test
	public void networkCheckFindsWorkingMode() throws Exception {
		Emu.waitForTabs();
		// Starts the probe with false and waits for Chooser's static busy flag to drop; mode 1
		// must be the one that answered.
		Emu.controller().chooser.checkNetwork(false);
		assertTrue("probe ended", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return !Chooser.isBusy();
			}
		}, 10000));
		assertTrue("direct mode answers", Chooser.isSucceeded());
		assertEquals(1, Chooser.getMode());
	}

	@Test
	public void relativeAddressesResolve() {
		// Each call gives the relative address, then the base: .. leaves b/, a leading / keeps
		// host and port, ? and # replace only the query or fragment, // keeps only the scheme, an
		// address with its own scheme comes back as is, and a base with no path counts as /.
		assertEquals("http://h/a/c", ResourceCache.resolve("../c", "http://h/a/b/x"));
		assertEquals("http://h:8/p?q", ResourceCache.resolve("/p?q", "http://h:8/a"));
		assertEquals("http://h/a/b?x=1", ResourceCache.resolve("?x=1", "http://h/a/b?y"));
		assertEquals("http://h/a#f", ResourceCache.resolve("#f", "http://h/a#g"));
		assertEquals("https://o/p", ResourceCache.resolve("//o/p", "https://h/"));
		assertEquals("tel:1", ResourceCache.resolve("tel:1", "http://h/"));
		assertEquals("http://h/c", ResourceCache.resolve("c", "http://h"));
		assertEquals("http://h/a/", ResourceCache.resolve("./", "http://h/a/b"));
	}
}
