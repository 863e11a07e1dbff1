package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * STAND-IN for the SMS network. MicroEmulator 2.0.4's own sms:// connection (same class name, in
 * microemu-jsr-120) returns null; this one, earlier on the class path (target/test-classes),
 * takes each sent text message and records its number and text: in SENT ({number, text} pairs,
 * for tests), on standard output, and appended to the file named by the system property
 * "sms.standin.log" when it is set. OPEN counts the connections not closed yet.
 */
public class Connection implements javax.wireless.messaging.MessageConnection, org.microemu.cldc.ClosedConnection {
	public static final Vector SENT = new Vector();
	public static int OPEN;
	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection c = new Connection();
		c.address = name;
		OPEN++;
		return c;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	/**
	 * This stub ignores the type and always returns a TextMessage, whereas the JSR 120
	 * MessageConnection throws IllegalArgumentException for an unknown type.
	 */
	public Message newMessage(String type, final String to) {
		return new TextMessage() {
			String addr = to, text;
			public String getAddress() { return addr; }
			public void setAddress(String a) { addr = a; }
			public Date getTimestamp() { return null; }
			public String getPayloadText() { return text; }
			public void setPayloadText(String t) { text = t; }
		};
	}

	public int numberOfSegments(Message m) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("the SMS stand-in only sends");
	}

	public void send(Message m) throws IOException {
		String number = m.getAddress();
		if (number == null) {
			throw new IOException("no address");
		}
		if (number.startsWith("sms://")) {
			number = number.substring(6);
		}
		String text = ((TextMessage) m).getPayloadText();
		SENT.addElement(new String[] {number, text});
		System.out.println("SMS stand-in: to " + number + ": " + text);
		String log = System.getProperty("sms.standin.log");
		if (log != null) {
			FileWriter w = new FileWriter(log, true);
			w.write(number + "\t" + text + "\n");
			w.close();
		}
	}

	public void setMessageListener(MessageListener l) {
	}

	public void close() {
		OPEN--;
	}
}
