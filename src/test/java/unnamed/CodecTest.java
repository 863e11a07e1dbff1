/*
 * Builds values, encodes them with the tagged codec and decodes them back, checking each field
 * after the round trip. The first test goes through the whole WupPacket envelope. The second
 * writes and reads raw Buffer fields: a struct inside a map, a skipped null and a short array. It
 * ends by reading a required field that was never written.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** The tagged codec: the sync envelope round trip, a struct, nulls skipped, tags >= 15, required fields. */
public class CodecTest {

	@Test
	public void envelopeRoundTrip() throws Exception {
		// The 300-character message and the string URL test longer text fields, and serverTime
		// tests a large int.
		LiteResponse r = new LiteResponse();
		r.updateStatus = 2;
		r.token = "http://127.0.0.1/u.jad";
		r.serverTime = 1700000000;
		r.linkUrls = new Vector();
		r.linkUrls.addElement("a.example");
		StringBuffer big = new StringBuffer();
		for (int i = 0; i < 300; i++) {
			big.append('x');
		}
		r.message = big.toString();
		WupPacket p = new WupPacket();
		p.setServantName("lite");
		p.setFuncName("getLite");
		p.put("", new Integer(0));
		p.put("stLiteRsp", r);
		byte[] b = p.encode();
		// The encoded packet starts with a 4-byte int that holds its own total length.
		assertEquals(b.length, StringUtils.readInt(b, 0));

		WupPacket q = new WupPacket();
		q.decode(b);
		assertEquals(new Integer(0), q.get(new Integer(-1), ""));
		LiteResponse d = (LiteResponse) q.get(new LiteResponse(), "stLiteRsp");
		assertEquals(2, d.updateStatus);
		assertEquals(r.token, d.token);
		assertEquals(300, d.message.length());
		assertEquals(1700000000, d.serverTime);
		assertEquals("a.example", d.linkUrls.elementAt(0));
		// userKey and pairId were never set, so after decoding they hold their defaults: null and
		// -1.
		assertNull(d.userKey);
		assertEquals(-1, d.pairId);
		RequestPacket req = new RequestPacket();
		// Offset 4 skips the length prefix, so the body can be read straight as a request header.
		req.readFrom(new Buffer(b, 4));
		assertEquals("getLite", req.funcName);
	}

	@Test
	public void structsListsAndMaps() throws Exception {
		Bookmark m = new Bookmark();
		// 70000 does not fit in a short, and -3 checks that a negative number survives.
		m.bookmarkId = 70000;
		m.title = "T";
		m.parentId = -3;
		Vector list = new Vector();
		list.addElement(m);
		Hashtable map = new Hashtable();
		map.put("k", list);
		Buffer w = new Buffer();
		w.write(map, 16);
		w.write((String) null, 17);
		// 300 does not fit in a byte, so the array element must keep its wider form.
		w.write(new short[] {1, 300}, 18);
		Buffer rd = new Buffer(w.toByteArray(), 0);
		Hashtable outMap = (Hashtable) rd.read(map, 16, true);
		Bookmark o = (Bookmark) ((Vector) outMap.get("k")).elementAt(0);
		assertEquals(70000, o.bookmarkId);
		// The url field was never set, yet it decodes as an empty string rather than null.
		assertEquals("", o.url);
		assertEquals(-3, o.parentId);
		assertNull(rd.readString(17, false));
		assertEquals(300, ((short[]) rd.read(new short[0], 18, true))[1]);
		try {
			// Tag 5 was never written, so a required read must throw an IOException and not return
			// a default.
			new Buffer(w.toByteArray(), 0).readNumber(5, true);
			fail("a missing required field must throw");
		} catch (java.io.IOException expected) {
		}
	}
}
