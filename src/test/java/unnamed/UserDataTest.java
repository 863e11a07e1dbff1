/*
 * UserDataTest drives the emulated browser through its user-data features: bookmarks and folders,
 * saved login accounts, history, clipboard copy and paste, and search engines. Each test starts
 * from the tab screen through serve(), which mounts a /ud handler that records every request URI
 * in the shared static hits and answers with a page echoing the query above a GET form. loaded()
 * polls hits, and open() adds a wait for the page to finish and its login fields to be parsed.
 * hits is static and shared by all tests, so loaded() matches any matching request recorded
 * earlier in the run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** Search, Bookmarks, Saved accounts, History, Clipboard. */
public class UserDataTest {
	/**
	 * Request URIs as "path?query", appended on the HTTP server's thread and read by loaded() on
	 * the test thread; Vector's synchronized methods let both threads use it.
	 */
	static final Vector hits = new Vector();

	/**
	 * The form posts back to /ud by GET with a submit button, a text field "user" and a password
	 * field "pw", so a submitted login arrives as /ud?user=...&pw=..., which the account test
	 * waits for.
	 */
	static TabbedPageScreen serve() throws Exception {
		TabbedPageScreen t = Emu.waitForTabs();
		Emu.handle("/ud", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				hits.addElement(x.getRequestURI().toString());
				byte[] b = ("<html><head><title>UD</title></head><body>" + x.getRequestURI().getQuery()
						+ "<form action=\"/ud\" method=\"get\"><input type=\"submit\"/><input type=\"text\" name=\"user\"/>"
						+ "<input type=\"password\" name=\"pw\"/></form></body></html>")
						.getBytes();
				Emu.reply(x, 200, "text/html", b);
			}
		});
		return t;
	}

	/**
	 * Closes what a test left open so the next test finds the tab screen again.
	 */
	@After
	public void back() {
		Emu.closeOpened();
	}

	/**
	 * Waits up to 10 seconds for a request to /ud with exactly this query, returning the boolean
	 * that Emu.waitFor gives back, which callers assert true.
	 */
	static boolean loaded(final String query) {
		return Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return hits.contains("/ud?" + query);
			}
		}, 10000);
	}

	@Test
	public void bookmarksSavedListedMovedDeletedAndKept() throws Exception {
		final TabbedPageScreen t = serve();
		Emu.onUi(new Runnable() {
			public void run() {
				BookmarkEditor.clearBookmarks();
				t.controller.addBookmark("A", Emu.base + "/ud?a");
			}
		});
		// Each addBookmark shows a form that the test must confirm with its Save command.
		Emu.command((Form) Emu.current(), "Save");
		Emu.onUi(new Runnable() {
			public void run() {
				t.controller.addBookmark("B", Emu.base + "/ud?b");
			}
		});
		Emu.command((Form) Emu.current(), "Save");
		Emu.cmd(t, 28);
		BookmarkEditor e = (BookmarkEditor) Emu.current();
		// The editor's own Vector, so later moves and deletes show up in it without fetching it
		// again.
		final Vector list = (Vector) Emu.field(e, "bookmarks");
		assertEquals(2, list.size());
		Emu.key(-2); // down to B
		Emu.cmd(e, 263); // Move up
		// After Move up on the second row, B and A swap, so B is at index 0.
		assertEquals("B", ((Bookmark) list.elementAt(0)).title);
		Emu.cmd(e, 114); // open the selected one (B, now first)
		assertTrue(loaded("b"));
		Emu.cmd(t, 28);
		Emu.cmd((BookmarkEditor) Emu.current(), 80); // delete B
		assertEquals(1, list.size());
		Emu.restart();
		Emu.cmd(Emu.waitForTabs(), 28);
		assertEquals("A", ((Bookmark) list.elementAt(0)).title);
		assertEquals(1, list.size());
		Emu.key(AppController.rightSoftCode);
	}

	/**
	 * Opens /ud?query in the current tab on the UI thread, waits for the request, then waits until
	 * progress is negative and the first login field is non-null; the second wait's outcome is not
	 * asserted.
	 */
	static ProgressPage open(final TabbedPageScreen t, final String query) {
		Emu.onUi(new Runnable() {
			public void run() {
				t.controller.openUrl(Emu.base + "/ud?" + query, false);
			}
		});
		assertTrue(loaded(query));
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return t.getCurrentPage().progress < 0 && t.getCurrentPage().content.getLoginFields()[0] != null;
			}
		}, 10000);
		return t.getCurrentPage();
	}

	@Test
	public void foldersFoldAndDeleteWithTheirBookmarks() throws Exception {
		final TabbedPageScreen t = serve();
		Emu.onUi(new Runnable() {
			public void run() {
				BookmarkEditor.clearBookmarks();
			}
		});
		Emu.cmd(t, 28);
		BookmarkEditor e = (BookmarkEditor) Emu.current();
		Emu.cmd(e, 292); // New directory
		Form f = (Form) Emu.current();
		((TextField) f.get(0)).setString("F");
		Emu.command(f, "Save");
		// Choosing index 1 of the third item's choice group puts the new bookmark inside folder F,
		// as the parentId check below confirms.
		Emu.cmd(e, 81); // New bookmark, into F
		f = (Form) Emu.current();
		((TextField) f.get(0)).setString("In");
		((TextField) f.get(1)).setString(Emu.base + "/ud?in");
		((javax.microedition.lcdui.ChoiceGroup) f.get(2)).setSelectedIndex(1, true);
		Emu.command(f, "Save");
		Vector list = (Vector) Emu.field(e, "bookmarks");
		Bookmark in = (Bookmark) list.elementAt(1);
		assertEquals(((Bookmark) list.elementAt(0)).bookmarkId, in.parentId);
		// No choice is changed here, so Top is saved at the top level and lands after F at index
		// 2.
		Emu.cmd(e, 81); // a top-level bookmark, after F
		f = (Form) Emu.current();
		((TextField) f.get(0)).setString("Top");
		((TextField) f.get(1)).setString(Emu.base + "/ud?top");
		Emu.command(f, "Save");
		final BookmarkView v = (BookmarkView) Emu.field(e, "view");
		Emu.onUi(new Runnable() {
			public void run() {
				v.select(1);
			}
		});
		Emu.cmd(e, 263); // In, the only bookmark of F, can move neither up nor down
		Emu.cmd(e, 264);
		// In keeps index 1 and Top keeps index 2, so both moves were refused.
		assertEquals(in, list.elementAt(1));
		assertEquals("Top", ((Bookmark) list.elementAt(2)).title);
		Emu.onUi(new Runnable() {
			public void run() {
				v.select(0);
			}
		});
		Emu.cmd(e, 114); // fold F
		assertTrue(BookmarkEditor.isHidden(in));
		Emu.cmd(e, 80); // delete F with its bookmark
		// Deleting F also removes In, leaving only Top.
		assertEquals(1, list.size());
	}

	@Test
	public void accountOfferedOnLoginSavedAndFilledNextTime() throws Exception {
		final TabbedPageScreen t = serve();
		Emu.onUi(new Runnable() {
			public void run() {
				BookmarkEditor.clearAccounts();
			}
		});
		final ProgressPage p = open(t, "login1");
		final boolean[] asked = new boolean[1];
		Emu.onUi(new Runnable() {
			public void run() {
				// Fills the page's login fields, then calls what a submit would; true means the
				// save-account prompt was raised.
				p.content.fillLogin("bob", "pw1");
				asked[0] = p.confirmLogin("bob", "pw1"); // BrowserController.autoLogin on submit
			}
		});
		assertTrue(asked[0]);
		Emu.cmd(t, 98); // confirm the prompt: the Save account form
		Emu.command((Form) Emu.current(), "Save");
		// bob/pw1 is the only saved account, so it is found at index 0.
		assertEquals(0, BookmarkEditor.findIndex("bob", "pw1"));
		assertTrue(loaded("user=bob&pw=pw1")); // the form was sent after the answer
		final ProgressPage q = open(t, "login2");
		Emu.onUi(new Runnable() {
			public void run() {
				asked[0] = q.offerSavedLogin(); // login field activated: saved accounts offered
			}
		});
		assertTrue(asked[0]);
		Emu.onUi(new Runnable() {
			public void run() {
				// The assertions after this call show the saved pair filled into both login fields
				// of the new page.
				t.onRangeChanged(121, 0);
			}
		});
		assertEquals("bob", q.content.getLoginFields()[0]);
		assertEquals("pw1", q.content.getLoginFields()[1]);
	}

	@Test
	public void historyListsVisitsOpensAndClears() throws Exception {
		final TabbedPageScreen t = serve();
		Emu.onUi(new Runnable() {
			public void run() {
				Profile.clear();
			}
		});
		// Profile.clear() emptied history, so this visit is its first row, listed by the page
		// title "UD".
		open(t, "h1");
		Emu.cmd(t, 7);
		List l = (List) Emu.current();
		assertEquals("UD", l.getString(0));
		// Removes the first visit's record so the next loaded("h1") waits for the request made by
		// Open, not the earlier one.
		hits.removeElement("/ud?h1");
		Emu.command(l, "Open");
		assertTrue(loaded("h1"));
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return t.getCurrentPage().progress < 0 && "UD".equals(t.getCurrentPage().content.getTitle());
			}
		}, 10000);
		Emu.sleep(300);
		Emu.onUi(new Runnable() {
			public void run() {
				Profile.clear();
			}
		});
		Emu.cmd(t, 7);
		l = (List) Emu.current();
		// With history cleared again, the first row is the text ListPanel.getMessage(90) rather
		// than a visit.
		assertEquals(ListPanel.getMessage(90), l.getString(0));
		Emu.command(l, "Back");
	}

	@Test
	public void copyThenPasteIntoUrlBoxAndField() throws Exception {
		final TabbedPageScreen t = serve();
		final ProgressPage p = open(t, "c1");
		Emu.onUi(new Runnable() {
			public void run() {
				Launcher.getInstance().clear();
				// The clipboard was cleared just before, so the page URL becomes its single entry.
				p.onRangeChanged(31, -1); // Copy page URL
				t.controller.showUrlBox(); // the Enter URL box
			}
		});
		TextBox box = (TextBox) Emu.current();
		box.setString("");
		// Paste on the box opens a list of clipboard entries; the second Paste on that list
		// inserts the chosen one.
		Emu.command(box, "Paste");
		Emu.command((List) Emu.current(), "Paste");
		assertEquals(Emu.base + "/ud?c1", box.getString());
		Emu.command(box, "Back");
		final FormInput submit = (FormInput) PageTest.find(Emu.doc(p.content), 21, null);
		final String label = submit.value;
		Emu.onUi(new Runnable() {
			public void run() {
				// With focus on the submit button, Paste must leave its label unchanged.
				Emu.doc(p.content).focus = submit; // the focus left the text field before Paste
				Launcher.getInstance().showScreen(p, t.controller);
			}
		});
		Emu.command((List) Emu.current(), "Paste");
		assertEquals(label, submit.value);
		Emu.onUi(new Runnable() {
			public void run() {
				t.controller.showSearchForm(); // the Search form, its keyword field
			}
		});
		Form f = (Form) Emu.current();
		((TextField) f.get(0)).setString("");
		Emu.command(f, "Paste");
		Emu.command((List) Emu.current(), "Paste");
		assertEquals(Emu.base + "/ud?c1", ((TextField) f.get(0)).getString());
		((TextField) f.get(0)).setString("");
		Emu.command(f, "Back");
		Emu.cmd(t, 136); // the Clipboard view
		List l = (List) Emu.current();
		// One copy pasted twice still gives a single clipboard entry.
		assertEquals(1, l.size());
		Emu.command(l, "Clear");
		assertTrue(!Launcher.getInstance().isAvailable());
	}

	@Test
	public void searchOpensChosenEngineWithKeyword() throws Exception {
		final TabbedPageScreen t = Emu.waitForTabs();
		final StandInServer s = new StandInServer(Emu.base, "latest");
		Emu.handle("/sync", s);
		Emu.handle("/search", s);
		Emu.handle("/help", s);
		RecordStore2.instance().writeInt(524308, 1); // no help tab
		// StandInServer answers /sync with two search engines, and the wait below passes once both
		// reach Settings.
		t.controller.engine.startSync(); // the start-up sync brings the engine list
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Settings.getChoices("0").length == 2;
			}
		}, 10000));

		// the home page's keyword field
		final BrowserController bc = t.getTabPage(0).content;
		final HtmlDocument old = Emu.doc(bc);
		Emu.onUi(new Runnable() {
			public void run() {
				t.selectTabIndex(0);
				// Clearing the content makes the home page load again; the wait below ends when a
				// new document replaces the old one.
				t.controller.setContent(null);
			}
		});
		Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Emu.doc(bc) != old;
			}
		}, 10000);
		HtmlDocument d = PageTest.shown(bc, "Homepage");
		((FormInput) PageTest.find(d, 30, "q")).value = "kw";
		PageTest.activate(bc, PageTest.find(d, 21, null));
		PageTest.shown(bc, "Search");
		// The first engine's address is base + "/search?q=", so the keyword appears as q=kw.
		assertTrue(s.seen.contains("GET /search?q=kw"));

		// Open > Search with the second engine; an empty keyword is warned of
		Emu.onUi(new Runnable() {
			public void run() {
				t.controller.showSearchForm();
			}
		});
		Form f = (Form) Emu.current();
		// The keyword field is still empty, so Search raises an Alert instead of a request.
		Emu.command(f, "Search");
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Display.getDisplay(Emu.midlet()).getCurrent() instanceof Alert;
			}
		}, 5000));
		((javax.microedition.lcdui.ChoiceGroup) f.get(1)).setSelectedIndex(1, true);
		((TextField) f.get(0)).setString("kw");
		Emu.command(f, "Search");
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				// Choosing index 1 selects the second engine, whose address base +
				// "/search?engine=2&q=" receives the keyword.
				return s.seen.contains("GET /search?engine=2&q=kw");
			}
		}, 10000));
		// StandInServer titles its answer "Search " plus the engine value, here "Search 2".
		PageTest.shown(t.getCurrentPage().content, "Search 2");
		assertEquals(1, RecordStore2.instance().readInt(524318));
	}
}
