/*
 * Drives the Help submenu with key presses and checks each portal page by its title. It also
 * follows three trusted-host actions from a help page. serve() puts one StandInServer behind all
 * seven paths, so its seen log collects every request as a "METHOD path?query" string that the
 * tests search. The About entry opens a Form instead of a page, and its Back returns to the tab
 * screen.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Portal pages from the Help menu and Share; trusted-host actions (KmttWap_Act 2, 3, 5). */
public class PortalTest {
	/**
	 * The "latest" status given here is the same answer the update tests use for "This is the
	 * latest version".
	 */
	static StandInServer serve() throws Exception {
		StandInServer s = new StandInServer(Emu.base, "latest");
		String[] p = {"/instruction", "/feedback", "/share", "/help", "/act", "/result", "/site"};
		for (int i = 0; i < p.length; i++) {
			Emu.handle(p[i], s);
		}
		return s;
	}

	/** Main menu (left soft), up twice to Help, its submenu, down n times, select. */
	static void help(int n) {
		// Keys -1, -2 and -5 are up, down and select, following the order in the comment above.
		Emu.key(AppController.leftSoftCode);
		Emu.key(-1);
		Emu.key(-1);
		Emu.key(-5);
		for (int i = 0; i < n; i++) {
			Emu.key(-2);
		}
		Emu.key(-5);
	}

	@Test
	public void portalPagesFromTheMenu() throws Exception {
		final TabbedPageScreen t = Emu.waitForTabs();
		StandInServer s = serve();
		help(0);
		PageTest.shown(t.getCurrentPage().content, "Instruction");
		help(2);
		PageTest.shown(t.getCurrentPage().content, "Feedback");
		// Feedback must not be shown in the first tab.
		assertTrue(t.getSelectedIndex() != 0);
		help(3); // Share: the title and address of the page shown
		PageTest.shown(t.getCurrentPage().content, "Share");
		// Share sends the title of the page on screen, Feedback here, and its escaped address, so
		// Feedback has to be opened first.
		assertTrue(s.seen.toString(), s.seen.contains("GET /share?title=Feedback&addr="
				+ ResourceCache.escape(Emu.base + "/feedback", true)));
		help(1); // Official Website
		PageTest.shown(t.getCurrentPage().content, "Site");
		help(7);
		Form about = (Form) Emu.current();
		assertEquals("About", about.getTitle());
		Emu.command(about, "Back");
		assertTrue(Emu.current() instanceof TabbedPageScreen);
	}

	@Test
	public void trustedHostActions() throws Exception {
		final TabbedPageScreen t = Emu.waitForTabs();
		StandInServer s = serve();
		// The actions below are meant for a trusted host, so the local server address has to count
		// as one.
		assertTrue(Settings.isTrustedHost("127.0.0.1"));
		BrowserController bc = t.getCurrentPage().content;
		HtmlDocument d = PageTest.open(bc, "/help", "Help");
		PageTest.activate(bc, PageTest.find(d, 3, "Send client info"));
		d = PageTest.shown(bc, "Client info");
		assertTrue(s.seen.contains("POST /act?KmttWap_Act=2"));
		String text = PageTest.find(d, 1, null).getAttribute((short) 155);
		// Using "> 0" requires the platform line to come after some leading text, not at the very
		// start.
		assertTrue(text, text.indexOf("client info: microedition.platform=MicroEmulator") > 0);
		d = PageTest.open(bc, "/help", "Help"); // a package: its result code goes on to gourl + 0 (installed)
		PageTest.activate(bc, PageTest.find(d, 3, "Install package"));
		d = PageTest.shown(bc, "Result");
		assertTrue(s.seen.toString(), s.seen.contains("POST /act?KmttWap_Act=3&gourl=" + Emu.base + "/result?code="));
		assertTrue(s.seen.contains("GET /result?code=0"));
		d = PageTest.open(bc, "/help", "Help");
		PageTest.activate(bc, PageTest.find(d, 3, "Install theme"));
		// The theme install finishes after the page action, so the test polls for up to 10
		// seconds.
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return Theme.isInstalled(7);
			}
		}, 10000));
		assertTrue(s.seen.contains("POST /act?KmttWap_Act=5&id=7"));
		assertEquals("Stand-in Blue", Theme.getInstalledNames()[0]);
		// Sets the theme index back to 0 after the check, so the next test starts from index 0.
		Emu.onUi(new Runnable() {
			public void run() {
				Theme.setIndex(0);
			}
		});
	}
}
