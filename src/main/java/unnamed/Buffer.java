/*
 * Encodes values into a growing byte array and decodes them from a given array, field by field.
 * Writes append at count; reads advance pos, and skipTo stores the type of the field it stops at
 * in type, which number() and string() then read. A reader finds a field by walking forward past
 * smaller tags and never goes back, so the fields of a struct must be read in rising tag order.
 * Containers nest: each element is its own field with tag 0, and map values use tag 1.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tagged binary codec (JCE). Each field starts with a head byte (tag << 4 | type); tags of 15 and
 * more take a second byte. Types: 0 byte, 1 short, 2 int, 3 long, 6 string (1-byte length),
 * 7 string (4-byte length), 8 map, 9 list, 10 struct begin, 11 struct end, 12 zero, 13 byte list.
 * Numbers use the smallest type that holds them. Null values are not written.
 */
public final class Buffer {
	private byte[] data;
	/**
	 * Number of bytes written so far; in a reading buffer, the length of the array, where reading
	 * stops.
	 */
	private int count;
	/**
	 * Read cursor.
	 */
	private int pos;
	/**
	 * Type nibble of the head that skipTo last stopped at.
	 */
	private int type;
	private String encoding = "utf-8";

	public Buffer() {
		data = new byte[128];
	}

	/**
	 * The array is used in place, and reading starts at off.
	 */
	public Buffer(byte[] bytes, int off) {
		data = bytes;
		count = bytes.length;
		pos = off;
	}

	public final void setEncoding(String enc) {
		encoding = enc;
	}

	public final byte[] toByteArray() {
		byte[] ret = new byte[count];
		System.arraycopy(data, 0, ret, 0, count);
		return ret;
	}

	// ---- writing

	private void ensure(int n) {
		// Grows to twice the needed size: with 126 of 128 bytes used and 4 more needed, the new
		// array has 260 bytes.
		if (count + n > data.length) {
			byte[] b = new byte[(count + n) * 2];
			System.arraycopy(data, 0, b, 0, count);
			data = b;
		}
	}

	private void put(long v, int n) {
		ensure(n);
		// Big-endian: the n low bytes of v, most significant first; v 0x1234 with n 2 gives 0x12
		// 0x34.
		for (int i = n - 1; i >= 0; i--) {
			data[count++] = (byte) (v >> (i << 3));
		}
	}

	private void head(int t, int tag) {
		// Example: tag 3 with type 6 is the single byte 0x36; tag 20 with type 2 is 0xF2 followed
		// by 0x14.
		if (tag < 15) {
			put(tag << 4 | t, 1);
		} else {
			put(0xF0 | t, 1);
			put(tag, 1);
		}
	}

	public final void write(long v, int tag) {
		// Zero is written as a head alone (type 12), with no payload. 100 takes one byte, 200
		// takes two because it is beyond a byte's range, and 70000 takes four.
		if (v == 0) {
			head(12, tag);
		} else if (v >= Byte.MIN_VALUE && v <= Byte.MAX_VALUE) {
			head(0, tag);
			put(v, 1);
		} else if (v >= Short.MIN_VALUE && v <= Short.MAX_VALUE) {
			head(1, tag);
			put(v, 2);
		} else if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
			head(2, tag);
			put(v, 4);
		} else {
			head(3, tag);
			put(v, 8);
		}
	}

	public final void write(int v, int tag) {
		write((long) v, tag);
	}

	public final void write(short v, int tag) {
		write((long) v, tag);
	}

	public final void write(byte v, int tag) {
		write((long) v, tag);
	}

	public final void write(boolean v, int tag) {
		write(v ? 1L : 0L, tag);
	}

	public final void write(String s, int tag) throws IOException {
		if (s == null) {
			return;
		}
		byte[] b = s.getBytes(encoding);
		// The length in encoded bytes, not in characters, decides: up to 255 fits in one length
		// byte, and longer strings use type 7 with a 4-byte length.
		if (b.length > 255) {
			head(7, tag);
			put(b.length, 4);
		} else {
			head(6, tag);
			put(b.length, 1);
		}
		putBytes(b);
	}

	private void putBytes(byte[] b) {
		ensure(b.length);
		System.arraycopy(b, 0, data, count, b.length);
		count += b.length;
	}

	public final void write(byte[] b, int tag) {
		if (b == null) {
			return;
		}
		head(13, tag);
		// A byte list is its head, a tag-0 byte head (0x00) that readers skip with pos++, the
		// length as a tag-0 number, and then the raw bytes.
		head(0, 0);
		write(b.length, 0);
		putBytes(b);
	}

	public final void write(short[] a, int tag) {
		if (a == null) {
			return;
		}
		head(9, tag);
		// A list writes its length as a tag-0 number, then each element as a tag-0 field.
		write(a.length, 0);
		for (int i = 0; i < a.length; i++) {
			write(a[i], 0);
		}
	}

	public final void write(int[] a, int tag) {
		if (a == null) {
			return;
		}
		head(9, tag);
		write(a.length, 0);
		for (int i = 0; i < a.length; i++) {
			write(a[i], 0);
		}
	}

	public final void write(Vector v, int tag) throws IOException {
		if (v == null) {
			return;
		}
		head(9, tag);
		write(v.size(), 0);
		for (int i = 0; i < v.size(); i++) {
			write(v.elementAt(i), 0);
		}
	}

	public final void write(Hashtable m, int tag) throws IOException {
		if (m == null) {
			return;
		}
		head(8, tag);
		// The count is the number of entries; each entry is a key at tag 0 and a value at tag 1,
		// which is why skipField doubles a map's count.
		write(m.size(), 0);
		for (Enumeration e = m.keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			write(k, 0);
			write(m.get(k), 1);
		}
	}

	public final void write(JceStruct s, int tag) throws IOException {
		if (s == null) {
			return;
		}
		head(10, tag);
		s.writeTo(this);
		// The end marker that follows the struct's own fields is the byte 0x0B.
		head(11, 0);
	}

	/** Writes any supported value, chosen by its runtime type. */
	public final void write(Object o, int tag) throws IOException {
		// Null writes nothing and unsupported types throw; a Boolean is written as 1 or 0, and an
		// Object[] is written like a Vector.
		if (o instanceof Byte) {
			write(((Byte) o).byteValue(), tag);
		} else if (o instanceof Short) {
			write(((Short) o).shortValue(), tag);
		} else if (o instanceof Integer) {
			write(((Integer) o).intValue(), tag);
		} else if (o instanceof Long) {
			write(((Long) o).longValue(), tag);
		} else if (o instanceof Boolean) {
			write(((Boolean) o).booleanValue(), tag);
		} else if (o instanceof String) {
			write((String) o, tag);
		} else if (o instanceof byte[]) {
			write((byte[]) o, tag);
		} else if (o instanceof short[]) {
			write((short[]) o, tag);
		} else if (o instanceof int[]) {
			write((int[]) o, tag);
		} else if (o instanceof Object[]) {
			Object[] a = (Object[]) o;
			head(9, tag);
			write(a.length, 0);
			for (int i = 0; i < a.length; i++) {
				write(a[i], 0);
			}
		} else if (o instanceof Vector) {
			write((Vector) o, tag);
		} else if (o instanceof Hashtable) {
			write((Hashtable) o, tag);
		} else if (o instanceof JceStruct) {
			write((JceStruct) o, tag);
		} else if (o != null) {
			throw new IOException("write: unsupported type " + o.getClass().getName());
		}
	}

	// ---- reading

	private long get(int n) {
		// The first byte is sign-extended, so the value is signed: bytes 0xFF 0xFE give -2.
		long v = data[pos++];
		for (int i = 1; i < n; i++) {
			v = (v << 8) | (data[pos++] & 0xFF);
		}
		return v;
	}

	/** Moves to the field with this tag; false (head left unread) at a struct end, a later tag or the end. */
	private boolean skipTo(int tag) throws IOException {
		while (pos < count) {
			int start = pos;
			int h = data[pos++] & 0xFF;
			int t = h >> 4;
			// A tag nibble of 15 means the real tag is in the next byte.
			if (t == 15) {
				t = data[pos++] & 0xFF;
			}
			type = h & 15;
			// Rewinding to start leaves the head for whoever owns it: a struct end is consumed by
			// skipToStructEnd, and a later tag by a later read.
			if (type == 11 || t > tag) {
				pos = start;
				return false;
			}
			if (t == tag) {
				return true;
			}
			// A smaller tag is a field that this read does not ask for, so its payload is passed
			// over.
			skipField(type);
		}
		return false;
	}

	/**
	 * Skips one element field whatever its tag, as inside lists and maps.
	 */
	private void skipOne() throws IOException {
		int h = data[pos++] & 0xFF;
		if (h >> 4 == 15) {
			pos++;
		}
		skipField(h & 15);
	}

	private void skipField(int t) throws IOException {
		switch (t) {
		case 0: pos += 1; break;
		case 1: pos += 2; break;
		// Types 4 and 5 are never written here, but they are skipped as 4 and 8 bytes.
		case 2: case 4: pos += 4; break;
		case 3: case 5: pos += 8; break;
		case 6: case 7:
			int len = strLength(t);
			pos += len;
			break;
		case 8: case 9:
			// The count is itself a tag-0 field and is read through readNumber.
			int n = (int) readNumber(0, true) * (t == 8 ? 2 : 1);
			for (int i = 0; i < n; i++) {
				skipOne();
			}
			break;
		// skipToStructEnd calls skipField for nested structs, so each inner end marker is consumed
		// by its own call and this call stops at the matching end.
		case 10: skipToStructEnd(); break;
		case 11: case 12: break;
		case 13:
			// Passes over the tag-0 head byte that write(byte[]) puts before the length.
			pos++;
			int size = (int) readNumber(0, true);
			pos += size;
			break;
		default: throw new IOException("bad type " + t);
		}
	}

	private void skipToStructEnd() throws IOException {
		while (true) {
			int h = data[pos++] & 0xFF;
			if (h >> 4 == 15) {
				pos++;
			}
			if ((h & 15) == 11) {
				return;
			}
			skipField(h & 15);
		}
	}

	private boolean find(int tag, boolean required) throws IOException {
		if (skipTo(tag)) {
			return true;
		}
		if (required) {
			throw new IOException("required field missing, tag " + tag);
		}
		return false;
	}

	private long number() throws IOException {
		switch (type) {
		// Reads the payload of the field skipTo stopped at; type 12 means zero and has no payload.
		case 12: return 0;
		case 0: return get(1);
		case 1: return get(2);
		case 2: return get(4);
		case 3: return get(8);
		default: throw new IOException("type mismatch " + type);
		}
	}

	/** The number at this tag, or 0 when it is absent and not required. */
	public final long readNumber(int tag, boolean required) throws IOException {
		return find(tag, required) ? number() : 0;
	}

	/** The string at this tag, or null when it is absent and not required. */
	public final String readString(int tag, boolean required) throws IOException {
		return find(tag, required) ? string() : null;
	}

	private int strLength(int t) {
		// A one-byte length is unsigned (0 to 255); a four-byte length is read as signed.
		return t == 6 ? (int) get(1) & 0xFF : (int) get(4);
	}

	private String string() throws IOException {
		if (type != 6 && type != 7) {
			throw new IOException("type mismatch " + type);
		}
		int n = strLength(type);
		String s = new String(data, pos, n, encoding);
		pos += n;
		return s;
	}

	/**
	 * Reads the value at this tag in the shape of the prototype: a boxed number, String, byte[],
	 * short[], int[], Vector (element shape from its first element), Hashtable (key and value shape
	 * from its first entry) or JceStruct (a new instance of its class). Null when absent and not
	 * required.
	 */
	public final Object read(Object proto, int tag, boolean required) throws IOException {
		if (!find(tag, required)) {
			return null;
		}
		if (proto instanceof String) {
			return string();
		} else if (proto instanceof JceStruct) {
			if (type != 10) {
				throw new IOException("type mismatch " + type);
			}
			JceStruct s;
			try {
				// The struct's class needs a public no-argument constructor. After readFrom,
				// skipToStructEnd passes over any fields it did not read, and then the end marker.
				s = (JceStruct) proto.getClass().newInstance();
			} catch (Exception e) {
				throw new IOException(e.toString());
			}
			s.readFrom(this);
			skipToStructEnd();
			return s;
		} else if (proto instanceof Hashtable) {
			Hashtable p = (Hashtable) proto;
			Hashtable m = new Hashtable();
			if (type != 8) {
				throw new IOException("type mismatch " + type);
			}
			int n = (int) readNumber(0, true);
			if (n > 0) {
				// The prototype's first entry gives the key and value shapes, so a prototype with
				// no entries fails when the map is not empty.
				Object k = p.keys().nextElement();
				Object v = p.get(k);
				for (int i = 0; i < n; i++) {
					Object rk = read(k, 0, true);
					m.put(rk, read(v, 1, true));
				}
			}
			return m;
		} else if (proto instanceof byte[] && type == 13) {
			pos++;
			byte[] b = new byte[(int) readNumber(0, true)];
			System.arraycopy(data, pos, b, 0, b.length);
			pos += b.length;
			return b;
		} else if (proto instanceof byte[] || proto instanceof short[] || proto instanceof int[]
				|| proto instanceof Vector) {
			if (type != 9) {
				throw new IOException("type mismatch " + type);
			}
			int n = (int) readNumber(0, true);
			if (proto instanceof Vector) {
				Vector v = new Vector(n);
				// The prototype Vector must have a first element even when n is 0, because it is
				// read before the loop.
				Object e = ((Vector) proto).elementAt(0);
				for (int i = 0; i < n; i++) {
					v.addElement(read(e, 0, true));
				}
				return v;
			}
			byte[] b = proto instanceof byte[] ? new byte[n] : null;
			short[] s = proto instanceof short[] ? new short[n] : null;
			int[] a = proto instanceof int[] ? new int[n] : null;
			// Each element is a tag-0 number narrowed to the array's type; 300 read into a byte[]
			// becomes 44.
			for (int i = 0; i < n; i++) {
				long x = readNumber(0, true);
				if (b != null) {
					b[i] = (byte) x;
				} else if (s != null) {
					s[i] = (short) x;
				} else {
					a[i] = (int) x;
				}
			}
			return b != null ? b : s != null ? s : a;
		}
		// Any other prototype, including null, reads a number: Byte, Short, Long and Boolean keep
		// their type, and anything else becomes an Integer; a Boolean is true for any non-zero
		// value.
		long x = number();
		if (proto instanceof Byte) {
			return new Byte((byte) x);
		} else if (proto instanceof Short) {
			return new Short((short) x);
		} else if (proto instanceof Long) {
			return new Long(x);
		} else if (proto instanceof Boolean) {
			return new Boolean(x != 0);
		}
		return new Integer((int) x);
	}
}
