package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** Save Image, download a linked file (also by following the link), Download webpage, Change location; form upload: the file pick and the multipart POST, by keys. */
public class FilesTest {
	/** Several of Chooser's 4096-byte chunks. */
	static final byte[] DOC = new byte[10000];

	/**
	 * Creates the emulator's filesystem folder for a storage root such as "c" when missing; mkdirs
	 * returning false for an existing folder is ignored, so callers get the folder either way.
	 */
	static File dir(String root) {
		File d = new File(Emu.home, ".microemulator/filesystem/" + root);
		d.mkdirs();
		return d;
	}

	static TabbedPageScreen serve() throws Exception {
		TabbedPageScreen t = Emu.waitForTabs();
		// Fills DOC with i cut to a byte, so the pattern repeats every 256 bytes (DOC[256] is 0
		// again) and a chunk written at the wrong place shows up in the array comparison.
		for (int i = 0; i < DOC.length; i++) {
			DOC[i] = (byte) i;
		}
		Emu.handle("/f", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				String p = x.getRequestURI().getPath();
				// The default answer: a page with a multipart file form, an image and a link to
				// doc.bin; any path not matched below, such as /f/page.html, gets it.
				byte[] b = ("<html><head><title>F</title></head><body><form action=\"/f/up\" method=\"post\" "
						+ "enctype=\"multipart/form-data\"><input type=\"file\" name=\"f\"/><input type=\"submit\"/>"
						+ "</form><img src=\"/f/pic.png\"/><a href=\"/f/doc.bin\">doc</a></body></html>").getBytes();
				String type = "text/html";
				// Checked in order: a path ending in link.html gets a page holding only the link,
				// .png gets the test image resource and .bin the DOC bytes.
				if (p.endsWith("link.html")) {
					b = "<html><body><a href=\"/f/doc.bin\">doc</a></body></html>".getBytes();
				} else if (p.endsWith(".png")) {
					b = Emu.read(getClass().getResourceAsStream("/image.png"));
					type = "image/png";
				} else if (p.endsWith(".bin")) {
					b = DOC;
					type = "application/octet-stream";
				}
				Emu.reply(x, 200, type, b);
			}
		});
		Emu.onUi(new Runnable() {
			public void run() {
				RecordStore2.instance().writeChars(524316, "file:///c/".toCharArray());
				Emu.field(new SaveFileScreen((byte) 1, null, "x", "http://a/x", Emu.controller()), "savePath", null);
			}
		});
		return t;
	}

	static ProgressPage open(final TabbedPageScreen t) {
		return open(t, "/f/page.html");
	}

	static ProgressPage open(final TabbedPageScreen t, final String path) {
		Emu.onUi(new Runnable() {
			public void run() {
				t.controller.openUrl(Emu.base + path, false);
			}
		});
		// Waits up to 10 s for loading to end (progress below zero) and for pic.png to be cached;
		// the waitFor result is not checked, so a timeout just returns the current page. link.html
		// has no image, so there the wait ends early only when an earlier page already cached
		// pic.png.
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return t.getCurrentPage().progress < 0 && Palette.getCachedBody(Emu.base + "/f/pic.png") != null;
			}
		}, 10000);
		return t.getCurrentPage();
	}

	/**
	 * Mode is passed as a byte: the tests use 1 with Save Image, 2 for a file download and 4 for
	 * Download webpage; the address is put under the test server.
	 */
	static void popup(final TabbedPageScreen t, final int mode, final String title, final String path) {
		Emu.onUi(new Runnable() {
			public void run() {
				t.showPopup((byte) mode, title, Emu.base + path, 0L);
			}
		});
	}

	/**
	 * File.length is 0 for a missing file, so a non-zero size also proves the file exists.
	 */
	static boolean waitFile(final File f, final int size) {
		return Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return f.length() == size;
			}
		}, 10000);
	}

	@After
	public void back() {
		Emu.closeOpened();
	}

	@Test
	public void saveImageDownloadFileAndPageWithUniqueNames() throws Exception {
		final TabbedPageScreen t = serve();
		// Empties the c folder first so the first copies land under their plain names and the
		// numbered copies are predictable.
		File c = dir("c");
		String[] old = c.list();
		for (int i = 0; i < old.length; i++) {
			new File(c, old[i]).delete();
		}
		open(t);
		byte[] png = Palette.getCachedBody(Emu.base + "/f/pic.png");
		for (int i = 0; i < 2; i++) { // Save Image twice: the second copy gets a unique name
			popup(t, 1, "", "/f/pic.png");
			Emu.cmd(t, 112);
		}
		// The first save takes the name from the address; the second finds pic.png taken and gets
		// (1) before the extension.
		assertArrayEquals(png, Emu.read(new FileInputStream(new File(c, "pic.png"))));
		assertArrayEquals(png, Emu.read(new FileInputStream(new File(c, "pic(1).png"))));

		// An empty doc file already exists, so the download, named from the link text, must become
		// doc(1).
		new FileOutputStream(new File(c, "doc")).close(); // the link text names the file
		final ProgressPage p = open(t, "/f/link.html");
		Emu.onUi(new Runnable() {
			public void run() {
				p.onRangeChanged(115, -1); // Download file, on the focused link: the popup's Save is selected
			}
		});
		Emu.key(-5);
		assertTrue(waitFile(new File(c, "doc(1)"), DOC.length));
		assertArrayEquals(DOC, Emu.read(new FileInputStream(new File(c, "doc(1)"))));
		notice(t);

		popup(t, 4, "F", "/f/page.html"); // Download webpage
		Emu.key(-5);
		// The saved page is named from the popup title F and the last path segment page.html, with
		// .txt added; the wait only checks that more than 100 bytes arrived.
		final File page = new File(c, "F_page.html.txt");
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return page.length() > 100;
			}
		}, 10000));
		notice(t);

		Emu.onUi(new Runnable() {
			public void run() {
				t.showPopup((byte) 4, "P", "page://home", 0L); // a wrapped address with no web address in it
			}
		});
		assertEquals("page://home", ((SaveFileScreen) Emu.field(t, "popup")).url);
		Emu.cmd(t, 113);
	}

	@Test
	public void linkToFileOpensDownloadPopup() throws Exception {
		final TabbedPageScreen t = serve();
		// Deletes any earlier doc.bin so waitFile sees only this download.
		File f = new File(dir("c"), "doc.bin");
		f.delete();
		final ProgressPage p = open(t, "/f/link.html");
		Emu.key(-2); // a new tab focuses the tab bar: DOWN enters the page (focus on the link)
		Emu.key(-5); // follow the link: an application/octet-stream answer
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Emu.field(t, "popup") != null;
			}
		}, 10000));
		SaveFileScreen s = (SaveFileScreen) Emu.field(t, "popup");
		assertEquals(2, s.mode);
		assertEquals(Emu.base + "/f/doc.bin", s.url);
		assertTrue(p.progress < 0); // nothing parsed: the link page stays with its history entry
		assertEquals(Emu.base + "/f/link.html", ((HtmlDocument) Emu.field(p.content, "doc")).url);
		assertEquals(1, p.content.history.size());
		Emu.key(-5); // Save
		assertTrue(waitFile(f, DOC.length));
		notice(t);
	}

	@Test
	public void changeLocationIsRemembered() throws Exception {
		final TabbedPageScreen t = serve();
		// Makes sure an e root exists beside c, then resets the browser path so the key counts
		// below start from the roots list.
		dir("e");
		root();
		popup(t, 2, "", "/f/doc.bin");
		Emu.key(-1);
		Emu.key(-1); // from Save up to Change location
		Emu.key(-5);
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Emu.current() instanceof FileBrowser;
			}
		}, 5000);
		Emu.key(-2); // c/ -> e/
		Emu.key(AppController.leftSoftCode); // Select
		assertEquals("file:///e/", new String(RecordStore2.instance().readChars(524316)));
		Emu.key(AppController.rightSoftCode);

		// no storage roots: fire and Select on the empty list do nothing
		File c = dir("c"), e = dir("e"), hc = new File(c.getParentFile(), ".c"), he = new File(c.getParentFile(), ".e");
		// Renaming both folders to dot names leaves no storage roots; the finally block puts them
		// back even when an assertion fails, since the other tests need c.
		assertTrue(c.renameTo(hc) && e.renameTo(he));
		try {
			root();
			popup(t, 2, "", "/f/doc.bin");
			Emu.key(-1);
			Emu.key(-1);
			Emu.key(-5);
			Emu.waitFor(new Emu.Cond() {
				public boolean ok() {
					return Emu.current() instanceof FileBrowser;
				}
			}, 5000);
			Emu.key(-5);
			Emu.key(AppController.leftSoftCode);
			// With the list empty, neither FIRE nor Select leaves the FileBrowser.
			assertTrue(Emu.current() instanceof FileBrowser);
			Emu.key(AppController.rightSoftCode);
		} finally {
			hc.renameTo(c);
			he.renameTo(e);
		}
	}

	@Test
	public void uploadFieldGetsTheChosenFile() throws Exception {
		final TabbedPageScreen t = serve();
		FileOutputStream o = new FileOutputStream(new File(dir("c"), "up.txt"));
		o.write("hello upload".getBytes());
		o.close();
		// A one-slot array lets the anonymous handler hand the request body back to the test
		// thread.
		final byte[][] up = new byte[1][];
		Emu.handle("/f/up", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				up[0] = Emu.read(x.getRequestBody());
				x.sendResponseHeaders(200, 0);
				x.getResponseBody().close();
			}
		});
		final ProgressPage p = open(t);
		root();
		Emu.key(-2); // a new tab focuses the tab bar: DOWN enters the page (focus on the file field)
		Emu.key(-5); // Browse
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Emu.current() instanceof FileBrowser;
			}
		}, 5000);
		Emu.key(-5); // into c/
		// Waits until the folder listing has loaded and includes up.txt.
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return ((java.util.Vector) Emu.field(Emu.current(), "entries")).contains("up.txt");
			}
		}, 5000);
		java.util.Vector entries = (java.util.Vector) Emu.field(Emu.current(), "entries");
		// Presses DOWN indexOf("up.txt") minus one times, e.g. twice when up.txt is entry 3.
		for (int i = 1; i < entries.indexOf("up.txt"); i++) {
			Emu.key(-2);
		}
		Emu.key(-5);
		HtmlDocument doc = (HtmlDocument) Emu.field(p.content, "doc");
		// Choosing the file puts its file: address into the focused file field.
		assertEquals("file:///c/up.txt", ((FormInput) doc.focus).value);
		Emu.key(-2); // to the submit button
		Emu.key(-5);
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return up[0] != null;
			}
		}, 5000));
		String body = new String(up[0]);
		// The multipart body must name the field and file in the part header and carry the file
		// bytes between the blank line and the next boundary.
		assertTrue(body, body.indexOf("name=\"f\"; filename=\"up.txt\"") > 0 && body.indexOf("\r\n\r\nhello upload\r\n--") > 0);
	}

	/** Waits for the "downloaded successfully" notice and closes it. */
	static void notice(final TabbedPageScreen t) {
		// indexOf must be above 0, so the message has to follow some leading text rather than
		// start the dialog text.
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return t.dialog != null && ((String) Emu.field(t.dialog, "text")).indexOf(ListPanel.getMessage(352)) > 0;
			}
		}, 5000));
		Emu.cmd(t, 98);
	}

	/**
	 * currentPath is a private static field, so it is set through reflection; the empty string
	 * makes the next FileBrowser start from the list the tests' key counts assume.
	 */
	static void root() throws Exception {
		java.lang.reflect.Field f = FileBrowser.class.getDeclaredField("currentPath");
		f.setAccessible(true);
		f.set(null, "");
	}
}
