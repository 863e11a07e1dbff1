/*
 * Checks the page model end to end: parsing raw bytes, laying out WML and XHTML, scrolling and
 * focus, history with WML tasks and timers, form submission, script events and login filling.
 * Tests register pages with html or wml, which wrap a body or card in a full document and serve it
 * through serve, whose handler records method, raw query and body per path in got. open loads a
 * page on the UI thread and shown waits until the title matches and the document is complete, so
 * anything that navigates must be followed by shown before the document is read. find and activate
 * locate a node by type and text or name, then focus and activate it on the UI thread.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Hashtable;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** Pages parsed, laid out, moved in, navigated and submitted (page model). */
public class PageTest {
	/** Last request per path: "METHOD query body". */
	static final Hashtable got = new Hashtable();

	/**
	 * got keeps only the last request per path, so tests remove an entry before an action whose
	 * request they want to detect; the body is read as ISO-8859-1 so each byte becomes one char.
	 */
	static void serve(final String path, final String type, final byte[] body) {
		Emu.handle(path, new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				got.put(path, x.getRequestMethod() + " " + x.getRequestURI().getRawQuery() + " "
						+ new String(Emu.read(x.getRequestBody()), "ISO-8859-1"));
				Emu.reply(x, 200, type, body);
			}
		});
	}

	static void html(String path, String title, String body) throws Exception {
		serve(path, "text/html", ("<html><head><title>" + title + "</title></head><body>" + body + "</body></html>").getBytes("UTF-8"));
	}

	static void wml(String path, String card) throws Exception {
		serve(path, "text/vnd.wap.wml", ("<?xml version=\"1.0\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" "
				+ "\"http://www.wapforum.org/DTD/wml_1.1.xml\"><wml>" + card + "</wml>").getBytes("UTF-8"));
	}

	/**
	 * Waits up to 10 s until the current tab holds a complete document before a test loads
	 * anything into it.
	 */
	static BrowserController bc() throws Exception {
		Emu.waitForTabs();
		final BrowserController bc = Emu.tabs().getCurrentPage().content;
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return bc.hasDocument() && Emu.doc(bc).complete;
			}
		}, 10000);
		return bc;
	}

	static HtmlDocument open(final BrowserController bc, final String url, final String title) {
		Emu.onUi(new Runnable() {
			public void run() {
				bc.load(Emu.base + url);
			}
		});
		return shown(bc, title);
	}

	static HtmlDocument shown(final BrowserController bc, final String title) {
		boolean ok = Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return title.equals(bc.getTitle()) && Emu.doc(bc).complete;
			}
		}, 10000);
		assertTrue("page " + title + " shown, not " + bc.getTitle() + " " + bc.getCurrentUrl() + " " + Emu.doc(bc).complete, ok);
		return Emu.doc(bc);
	}

	/**
	 * Scans every parsed node, not only focusable elements, and returns the first of the type
	 * whose attribute 155 or 127 equals text; null text takes the first node of that type, and no
	 * match throws AssertionError.
	 */
	static WmlElement find(HtmlDocument d, int type, String text) {
		for (int i = 0; i < d.tree.nodes.size(); i++) {
			WmlElement e = (WmlElement) d.tree.nodes.elementAt(i);
			if (e.type == type && (text == null || text.equals(e.getAttribute((short) 155)) || text.equals(e.getAttribute((short) 127)))) {
				return e;
			}
		}
		throw new AssertionError("no node " + type + " " + text);
	}

	static void activate(final BrowserController bc, final WmlElement e) {
		Emu.onUi(new Runnable() {
			public void run() {
				// setFocus must succeed, or activateFocus would act on the previous focus.
				assertTrue(Emu.doc(bc).setFocus(e));
				bc.activateFocus(false);
			}
		});
	}

	@Test
	public void parserResumesFromOffsetAndDecodesCharset() throws Exception {
		// Encoded as ISO-8859-1, so é is one byte that only the declared charset turns back into
		// é.
		byte[] page = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"><meta http-equiv=\"refresh\" content=\"0; url=/x\"></head><body>caf\u00e9 &amp; <a href=\"/l\">li<b>nk</b></a><br/><img src=\"i.png\" alt=\"i\"></body></html>"
				.getBytes("ISO-8859-1");
		DocumentBuffer d = new DocumentBuffer();
		ContentParser p = new ContentParser(new DownloadTask(), d, null);
		// Feeds the page 7 bytes at a time and reparses the growing buffer after each, so tags,
		// the entity and the é byte get cut at chunk edges and the parser must resume where it
		// stopped.
		for (int i = 0; i < page.length; i += 7) {
			byte[] chunk = new byte[Math.min(7, page.length - i)];
			System.arraycopy(page, i, chunk, 0, chunk.length);
			d.append(chunk);
			p.parse(d.content);
		}
		// Node 0 is the text before the link with &amp; decoded; the link's text joins li with the
		// bold nk, and node 3 is the image.
		assertEquals("caf\u00e9 & ", ((WmlElement) d.nodes.elementAt(0)).getAttribute((short) 155));
		WmlElement link = (WmlElement) d.nodes.elementAt(1);
		assertEquals(3, link.type);
		assertEquals("link", link.getAttribute((short) 155));
		assertEquals("/l", link.getAttribute((short) 110));
		assertEquals(36, ((WmlElement) d.nodes.elementAt(3)).type);
		// The refresh meta sets redirectUrl to /x, and the Content-Type meta becomes the first
		// header.
		assertEquals("/x", p.redirectUrl);
		assertEquals("Content-Type", ((HttpHeader) d.headers.elementAt(0)).name);
	}

	@Test
	public void showsWmlDeckAndXhtmlPage() throws Exception {
		BrowserController bc = bc();
		StringBuffer words = new StringBuffer();
		// Sixty words are longer than one line, so the text must wrap into several line boxes.
		for (int i = 0; i < 60; i++) {
			words.append("word").append(i).append(' ');
		}
		wml("/p3/deck.wml", "<card id=\"a\" title=\"Deck\"><p>" + words + "<br/><a href=\"/p3/x\">Link</a>"
				+ "<img src=\"pic.png\" alt=\"pic\" width=\"30\" height=\"20\"/><input name=\"n\" value=\"1\"/>"
				+ "<select name=\"s\"><option value=\"1\">One</option><option value=\"2\">Two</option></select></p></card>");
		HtmlDocument d = open(bc, "/p3/deck.wml", "Deck");
		// docType is 1 for this WML deck and 0 for the XHTML page below.
		assertEquals(1, d.tree.docType);
		WmlElement text = find(d, 1, null);
		assertTrue("long text wraps into line boxes", text.lines != null && text.lines.length > 2);
		for (int i = 0; i < text.lines.length; i++) {
			assertTrue(text.lines[i].x + text.lines[i].width <= d.viewWidth);
			assertTrue(i == 0 || text.lines[i].y > text.lines[i - 1].y);
		}
		WmlElement link = find(d, 3, "Link");
		WmlElement img = find(d, 36, null);
		assertTrue(link.y > text.lines[text.lines.length - 1].y);
		assertEquals(30, img.width);
		assertEquals(4, d.elements.size());
		assertEquals(d.elements.elementAt(0), link);
		assertTrue(d.contentHeight > img.y + img.height);
		assertEquals("One", ((OptionItem) ((SelectNode) find(d, 22, "s")).options.elementAt(0)).text);

		html("/p3/page.html", "Xhtml", "<h1>Head</h1><p>Para <a href=\"a.html\">to A</a> <input type=\"checkbox\" name=\"c\" checked=\"checked\"/></p>");
		d = open(bc, "/p3/page.html", "Xhtml");
		assertEquals(0, d.tree.docType);
		assertEquals(2, d.elements.size());
		// NodeInfo gives the link's href resolved against the page address, so a.html becomes base
		// + /p3/a.html.
		NodeInfo info = NodeInfo.of(d, find(d, 3, "to A"));
		assertEquals(1, info.type);
		assertEquals(Emu.base + "/p3/a.html", info.href);
	}

	@Test
	public void movesByPageLineAndAnchor() throws Exception {
		final BrowserController bc = bc();
		StringBuffer b = new StringBuffer("<a href=\"#end\">to end</a><br/>");
		for (int i = 0; i < 60; i++) {
			b.append("<a href=\"/p4/").append(i).append("\">link ").append(i).append("</a><br/>");
		}
		b.append("<a name=\"end\"></a>last line");
		html("/p4/long.html", "Long", b.toString());
		final HtmlDocument d = open(bc, "/p4/long.html", "Long");
		// Over three screens tall, so paging and jumping to the end have room.
		assertTrue(d.contentHeight > 3 * d.viewHeight);
		assertEquals(0, d.scrollTop);
		Emu.onUi(new Runnable() {
			public void run() {
				// Opening a page focuses the first element in view; scrollLineDown first moves
				// focus to the next link.
				assertEquals("first element in view focused", 0, d.focusIndex);
				bc.scrollLineDown();
				assertEquals(1, d.focusIndex);
				assertTrue(bc.scrollPageDown() > 0);
				assertTrue(d.scrollTop < 0);
				assertTrue("focus stays in view", d.focus.y + d.scrollTop >= 0 && d.focus.y + d.focus.height + d.scrollTop <= d.viewHeight);
				bc.scrollToBottom();
				// At the bottom scrollTop is viewHeight - contentHeight, its most negative value.
				assertEquals(d.viewHeight - d.contentHeight, d.scrollTop);
				assertEquals(d.elements.size() - 1, d.focusIndex);
				bc.scrollToTop();
				assertEquals(0, d.scrollTop);
				assertEquals(0, d.focusIndex);
				bc.restoreSelection();
				// Starts a selection in the focused "to end" text; four moves forward select "to
				// e" and one back drops the last char.
				bc.saveSelection();
				for (int i = 0; i < 4; i++) {
					bc.moveCaretForward();
				}
				assertEquals("to e", bc.getSelectedText());
				bc.moveCaretBack();
				assertEquals("to ", bc.getSelectedText());
				bc.resetSelection();
				// Activating the #end anchor scrolls to the bottom again.
				bc.activateFocus(false);
				assertEquals(d.viewHeight - d.contentHeight, d.scrollTop);
			}
		});
	}

	@Test
	public void navigatesWithWmlTasksTimersAndBack() throws Exception {
		final BrowserController bc = bc();
		// Refresh (menu Navigation, code 2) on the home tab shows the built-in home page again
		final ProgressPage home = Emu.tabs().getTabPage(0);
		Emu.onUi(new Runnable() {
			public void run() {
				// After setContent(null) the home tab must show its Homepage document; it is kept
				// so Refresh can be seen to build a new one.
				Emu.controller().setContent(null);
			}
		});
		final HtmlDocument before = shown(home.content, "Homepage");
		Emu.onUi(new Runnable() {
			public void run() {
				home.onRangeChanged(2, -1);
			}
		});
		// Refresh counts only when a different document object completes.
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Emu.doc(home.content) != before && Emu.doc(home.content).complete;
			}
		}, 10000));
		assertEquals("Homepage", home.content.getTitle());
		// Forty lines push the link far down so there is a scroll position for Back to restore.
		StringBuffer b = new StringBuffer("<form action=\"x\"><input type=\"text\" name=\"t\" value=\"\"/></form>");
		for (int i = 0; i < 40; i++) {
			b.append("line ").append(i).append("<br/>");
		}
		b.append("<a href=\"b.wml\">to B</a>");
		html("/p5/a.html", "A", b.toString());
		// The go task puts $(n) into both the query and the postfield; with n set to "x y" both
		// are sent as x%20y.
		wml("/p5/b.wml", "<card title=\"B\"><p><input name=\"n\"/><anchor>Send<go href=\"c.wml?k=$(n)\" method=\"post\">"
				+ "<postfield name=\"v\" value=\"$(n)\"/></go></anchor></p></card>");
		wml("/p5/c.wml", "<card title=\"C\" ontimer=\"d.wml\"><timer value=\"10\"/><p>wait</p></card>");
		wml("/p5/d.wml", "<card title=\"D\"><p>done</p></card>");
		HtmlDocument a = open(bc, "/p5/a.html", "A");
		((FormInput) find(a, 30, "t")).value = "kept";
		bc.scrollToBottom();
		final int top = a.scrollTop;
		assertTrue(top < 0);
		activate(bc, find(a, 3, "to B"));
		HtmlDocument bd = shown(bc, "B");
		// Removing the entry lets the null check show that Back made no request.
		got.remove("/p5/a.html");
		back(bc);
		a = shown(bc, "A");
		assertNull("Back shows the cached page", got.get("/p5/a.html"));
		assertEquals(top, a.scrollTop);
		assertEquals("kept", ((FormInput) find(a, 30, "t")).value);
		Emu.onUi(new Runnable() {
			public void run() {
				assertTrue(bc.goForward());
			}
		});
		bd = shown(bc, "B");
		((FormInput) find(bd, 30, "n")).value = "x y";
		activate(bc, find(bd, 49, "Send"));
		shown(bc, "C");
		assertEquals("POST k=x%20y v=x%20y", got.get("/p5/c.wml"));
		// WML timer values are in tenths of a second, so C's timer of 10 loads D after about a
		// second.
		shown(bc, "D");
		wml("/p5/e.wml", "<card title=\"E\" onenterforward=\"b.wml\"><onevent type=\"onenterbackward\"><go href=\"d.wml\"/></onevent><p>e</p></card>");
		// E's onenterforward task goes straight on to B, so opening E ends on B.
		open(bc, "/p5/e.wml", "B");
		back(bc); // E is entered backward: its onenterbackward task runs, not onenterforward
		shown(bc, "D");
		Settings.scale = -1; // Pages cached: none
		open(bc, "/p5/a.html", "A");
		got.remove("/p5/d.wml");
		back(bc);
		shown(bc, "D");
		Settings.scale = 5;
		assertNotNull("Back loads the page again", got.get("/p5/d.wml"));
		// F's timer would load D; after moving on to A and waiting two seconds the title must
		// still be A.
		wml("/p5/f.wml", "<card title=\"F\" ontimer=\"d.wml\"><timer value=\"10\"/><p>f</p></card>");
		open(bc, "/p5/f.wml", "F");
		open(bc, "/p5/a.html", "A");
		Emu.sleep(2000);
		assertEquals("the timer of a page left does not fire", "A", bc.getTitle());
	}

	static void back(final BrowserController bc) {
		Emu.onUi(new Runnable() {
			public void run() {
				assertTrue(bc.goBack());
			}
		});
	}

	@Test
	public void submitsAndResetsForms() throws Exception {
		BrowserController bc = bc();
		html("/p6/form.html", "Form", "<form action=\"r\" method=\"get\"><input name=\"q\" value=\"a b\"/><input type=\"password\" name=\"p\"/>"
				+ "<input type=\"checkbox\" name=\"c\" value=\"y\"/><input type=\"radio\" name=\"r\" value=\"1\" checked=\"checked\"/>"
				+ "<input type=\"radio\" name=\"r\" value=\"2\"/><select name=\"s\"><option>A</option><option value=\"bb\">B</option></select>"
				+ "<input type=\"hidden\" name=\"h\" value=\"z\"/><input type=\"submit\" name=\"go\" value=\"Go\"/>"
				+ "<input type=\"reset\" value=\"R\"/></form>");
		html("/p6/r", "Result", "ok");
		HtmlDocument d = open(bc, "/p6/form.html", "Form");
		// Checks the box and picks the second radio (focusable element 4); the reset at element 7
		// must undo both along with the changed text.
		activate(bc, find(d, 15, "c"));
		activate(bc, (WmlElement) d.elements.elementAt(4));
		FormInput q = (FormInput) find(d, 30, "q");
		q.setAttribute((short) 123, new Integer(2)); // maxlength: true (paste notice) only when the text is cut
		// With maxlength 2, "xyz" is cut to "xy" and setValue returns true; "ab" fits, so it
		// returns false.
		assertTrue(q.setValue("xyz") && "xy".equals(q.value) && !q.setValue("ab"));
		q.setAttribute((short) 123, null);
		q.value = "changed";
		activate(bc, (WmlElement) d.elements.elementAt(7));
		assertEquals("reset", "a b", q.value);
		assertFalse(((FormInput) find(d, 15, "c")).checked);
		assertTrue(((FormInput) d.elements.elementAt(3)).checked);
		activate(bc, find(d, 15, "c"));
		((SelectNode) find(d, 22, "s")).selectedIndex = 1;
		// The expected query lists fields in document order: the space as +, the empty password
		// still sent, the checked box, the first radio, the option value bb, the hidden field and
		// the pressed submit's name; the reset is not sent, and the trailing space is the empty
		// GET body.
		activate(bc, find(d, 21, "go"));
		shown(bc, "Result");
		assertEquals("GET q=a+b&p=&c=y&r=1&s=bb&h=z&go=Go ", got.get("/p6/r"));

		serve("/p6/latin.html", "text/html", ("<html><head><title>Latin</title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"></head>"
				+ "<body><form action=\"r\" method=\"post\"><input name=\"q\" value=\"\u00e9\"/></form></body></html>").getBytes("ISO-8859-1"));
		d = open(bc, "/p6/latin.html", "Latin");
		assertEquals("\u00e9", ((FormInput) find(d, 30, "q")).value);
		// The meta charset is used: é encodes as the single byte %E9, not as UTF-8.
		assertEquals("q=%E9", ((Form) d.tree.forms.elementAt(0)).encode(null, d.charset));

		java.io.File f = new java.io.File(Emu.home, ".microemulator/filesystem/c/up.txt");
		f.getParentFile().mkdirs();
		java.io.FileOutputStream o = new java.io.FileOutputStream(f);
		o.write("file data".getBytes());
		o.close();
		html("/p6/up.html", "Upload", "<form action=\"r\" method=\"post\" enctype=\"multipart/form-data\"><input name=\"t\" value=\"v\"/>"
				+ "<input type=\"file\" name=\"f\"/><input type=\"submit\" name=\"s\" value=\"Send\"/></form>");
		d = open(bc, "/p6/up.html", "Upload");
		((FormInput) find(d, 30, "f")).value = "file:///c/up.txt";
		activate(bc, find(d, 21, "s"));
		shown(bc, "Result");
		String body = (String) got.get("/p6/r");
		// There is no query, so the record starts with POST null, and the multipart body begins
		// with its boundary.
		assertTrue(body, body.startsWith("POST null --") && body.indexOf("name=\"t\"\r\n\r\nv\r\n") > 0
				&& body.indexOf("filename=\"up.txt\"") > 0 && body.indexOf("file data") > 0);
	}

	@Test
	public void sendsScriptEventWithChangedFields() throws Exception {
		BrowserController bc = bc();
		Emu.handle("/p21/s.html", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				// The first request has no iJSNode header and gets the page; activating the jsnode
				// link sends a POST with iJSNode and cJSEvent headers, and the answer page echoes
				// them with the body.
				String node = x.getRequestHeaders().getFirst("iJSNode");
				byte[] b = (node == null ? "<html><head><title>Script</title></head><body><input name=\"q\" value=\"a\" jsid=\"7\"/>"
						+ "<select name=\"s\" jsid=\"8\"><option>A</option></select><a href=\"x\" jsnode=\"5\">Send</a></body></html>"
						: "<html><head><title>Answer</title></head><body>" + x.getRequestMethod() + " " + node + " "
								+ x.getRequestHeaders().getFirst("cJSEvent") + " " + new String(Emu.read(x.getRequestBody())) + "</body></html>").getBytes();
				Emu.reply(x, 200, null, b);
			}
		});
		HtmlDocument d = open(bc, "/p21/s.html", "Script");
		((FormInput) find(d, 30, "q")).value = "\u00e9 b";
		activate(bc, find(d, 3, "Send"));
		shown(bc, "Answer");
		// Expects node 5, event -73 and only the changed field under its jsid 7, with é as UTF-8
		// %C3%A9 and the space as %20; the untouched select is not sent.
		assertEquals("POST 5 -73 7=%C3%A9%20b", bc.getText().trim());
	}

	@Test
	public void fillsLoginFields() throws Exception {
		final BrowserController bc = bc();
		html("/p10/login.html", "Login", "<form action=\"in\" method=\"post\">User <input name=\"u\"/> Pass <input type=\"password\" name=\"pw\"/>"
				+ "<input type=\"submit\" value=\"Sign in\"/></form>");
		HtmlDocument d = open(bc, "/p10/login.html", "Login");
		// loginFields returns the text input first and the password field second.
		FormInput[] f = d.loginFields();
		assertEquals("u", f[0].name);
		assertEquals("pw", f[1].name);
		// Focus is on the submit button, not a login field, yet fillLogin still fills both fields.
		assertTrue(d.setFocus(find(d, 21, null)));
		assertFalse(bc.isLoginFieldFocused());
		assertTrue(bc.fillLogin("bob", "secret"));
		assertEquals("bob", bc.getLoginFields()[0]);
		assertEquals("secret", bc.getLoginFields()[1]);
		assertTrue(d.setFocus(f[1]));
		assertTrue(bc.isLoginFieldFocused());
	}
}
