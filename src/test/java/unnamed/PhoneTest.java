/*
 * Checks that the Call box hands a tel: address to the platform and that the SMS form and an sms:
 * link both send messages. A listener on Message collects every title and text shown, and the test
 * polls that log for the "URL: tel:5551234" line. Each sent message lands in Connection.SENT as a
 * String array of number then body.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Call ends in platformRequest("tel:..."); Send SMS goes through JSR-120 to the SMS stand-in. */
public class PhoneTest {
	@Test
	public void callAndSendSms() throws Exception {
		final TabbedPageScreen t = Emu.waitForTabs();
		final Vector said = new Vector();
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				said.addElement(title + " " + text);
			}
		});
		Emu.onUi(new Runnable() {
			public void run() {
				t.controller.showCallBox("5551234");
			}
		});
		// The Call box is a TextBox, so its Call command is issued on it directly.
		Emu.command((TextBox) Emu.current(), "Call");
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return said.toString().indexOf("URL: tel:5551234") >= 0;
			}
		}, 5000));

		Emu.onUi(new Runnable() {
			public void run() {
				t.controller.showSmsForm("hello there");
			}
		});
		Form f = (Form) Emu.current();
		((TextField) f.get(0)).setString("5550000");
		// Clearing messageBox lets the wait below notice the box shown after this send rather than
		// an older one.
		t.messageBox = null;
		Emu.command(f, "Send SMS");
		final Vector sent = org.microemu.cldc.sms.Connection.SENT;
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return sent.size() > 0 && t.messageBox != null;
			}
		}, 5000));
		String[] m = (String[]) sent.lastElement();
		assertEquals("5550000", m[0]);
		assertEquals("hello there", m[1]);
		// Connection.OPEN must be back to 0 once the send is done.
		assertEquals(0, org.microemu.cldc.sms.Connection.OPEN);

		// An sms: link sends its body unescaped.
		final BrowserController bc = PageTest.bc();
		PageTest.html("/sms.html", "S", "<a href=\"sms:5550001?body=hi%20x\">sms</a>");
		PageTest.activate(bc, PageTest.find(PageTest.open(bc, "/sms.html", "S"), 3, "sms"));
		assertTrue(Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return ((String[]) sent.lastElement())[0].equals("5550001");
			}
		}, 5000));
		// For example, body=hi%20x arrives as "hi x".
		assertEquals("hi x", ((String[]) sent.lastElement())[1]);
	}
}
