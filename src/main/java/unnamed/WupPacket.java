/*
 * Builds and parses length-prefixed request packets. put serializes each value at tag 0 and stores
 * it under its name as a one-entry table mapping a type signature string to the bytes. encode
 * writes that params table into request.body, serializes the request and prepends a 4-byte
 * big-endian length. decode reverses these steps. Servant and function names must be set to
 * non-empty values before encode.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class WupPacket extends JceStruct {
	private RequestPacket request;
	private Hashtable params;
	private String encoding;

	public WupPacket() {
		request = new RequestPacket();
		params = new Hashtable();
		encoding = "utf-8";
		request.version = 2;
	}

	public final String getClassName() {
		return "com.qq.jce.wup.UniPacket";
	}

	public final void writeTo(Buffer buf) throws IOException {
		request.writeTo(buf);
	}

	public final void readFrom(Buffer buf) throws IOException {
		request.readFrom(buf);
	}

	public final byte[] encode() throws IOException {
		if (request.servantName.equals("")) {
			throw new IllegalArgumentException("servantName can not is null");
		} else if (request.funcName.equals("")) {
			throw new IllegalArgumentException("funcName can not is null");
		} else {
			Buffer buf = new Buffer();
			// The params table is encoded first, because its bytes become the request body written
			// in the second pass.
			buf.setEncoding(encoding);
			buf.write(params, 0);
			request.body = buf.toByteArray();
			buf = new Buffer();
			buf.setEncoding(encoding);
			writeTo(buf);
			byte[] body = buf.toByteArray();
			// The length counts the 4 header bytes too. Example: a 20-byte body gives a header
			// value of 24.
			int totalLen = body.length + 4;
			byte[] ret = new byte[totalLen];
			byte[] len = intToBytes(totalLen);
			System.arraycopy(len, 0, ret, 0, len.length);
			if (body.length > 0) {
				System.arraycopy(body, 0, ret, len.length, body.length);
			}
			return ret;
		}
	}

	public final void decode(byte[] buffer) throws IOException {
		if (buffer.length < 4) {
			throw new IllegalArgumentException(
					"decode package must include size head");
		} else {
			// Reading starts after the 4-byte header; the header value itself is not checked.
			Buffer buf = new Buffer(buffer, 4);
			buf.setEncoding(encoding);
			readFrom(buf);
			buf = new Buffer(request.body, 0);
			buf.setEncoding(encoding);
			// params is reset to one entry with the nested shape name → (signature → bytes), using
			// empty strings and an empty array, and passed to buf.read at tag 0. The result
			// replaces params.
			params.clear();
			Hashtable data = new Hashtable();
			data.put("", new byte[0]);
			params.put("", data);
			params = (Hashtable) buf.read(params, 0, true);
		}
	}

	/**
	 * Big-endian: shifts of 24, 16, 8 and 0 for bytes 0 to 3. Example: 24 gives 00 00 00 18 in
	 * hex.
	 */
	private static byte[] intToBytes(int length) {
		byte[] buf = new byte[4];
		for (int i = 0; i < buf.length; ++i) {
			buf[i] = (byte) (length >>> 24 - (i << 3));
		}
		return buf;
	}

	public final void setServantName(String name) {
		request.servantName = name;
	}

	public final void setFuncName(String name) {
		request.funcName = name;
	}

	public final void setRequestId(int requestId) {
		request.requestId = requestId;
	}

	/**
	 * Affects buffers created by later put, get, encode and decode calls.
	 */
	public final void setEncoding(String encode) {
		encoding = encode;
	}

	/**
	 * A second put with the same name replaces the earlier entry.
	 */
	public final void put(String name, Object t) throws IOException {
		if (name == null) {
			throw new IllegalArgumentException("put key can not is null");
		} else if (t == null) {
			throw new IllegalArgumentException("put value can not is null");
		} else {
			Buffer buf = new Buffer();
			buf.setEncoding(encoding);
			buf.write(t, 0);
			byte[] data = buf.toByteArray();
			Hashtable element = new Hashtable();
			Vector v = new Vector();
			appendSignature(v, t);
			StringBuffer temp = new StringBuffer();
			for (int i = 0; i < v.size(); i++) {
				temp.append(v.elementAt(i));
			}
			element.put(temp.toString(), data);
			params.put(name, element);
		}
	}

	/**
	 * Decodes the bytes under the first signature key, passing t to buf.read at tag 0. An empty
	 * inner table reads from an empty array. Any failure is rethrown as a RuntimeException
	 * carrying only the message.
	 */
	public final Object get(Object t, String name) {
		if (!params.containsKey(name)) {
			return null;
		} else {
			Hashtable table = (Hashtable) params.get(name);
			byte[] data = new byte[0];
			Enumeration elements = table.keys();
			if (elements.hasMoreElements()) {
				String key = (String) elements.nextElement();
				data = (byte[]) table.get(key);
			}

			try {
				Buffer buf = new Buffer(data, 0);
				buf.setEncoding(encoding);
				return buf.read(t, 0, true);
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());
			}
		}
	}

	/**
	 * Appends type tokens recursively. For example, a Vector of Integer gives "list<int32>", and a
	 * Hashtable from String to Long gives "map<string,int64>". Byte and byte[] both map to "char",
	 * and unknown types to "?".
	 */
	private void appendSignature(Vector list, Object o) {
		if (o.getClass().isArray()) {
			list.addElement("list<");
			if (o instanceof byte[]) {
				list.addElement("char");
			} else if (o instanceof short[]) {
				list.addElement("short");
			} else if (o instanceof int[]) {
				list.addElement("int32");
			} else if (o instanceof long[]) {
				list.addElement("int64");
			} else if (o instanceof boolean[]) {
				list.addElement("bool");
			} else if (o instanceof String[]) {
				list.addElement("string");
			} else {
				list.addElement("?");
			}

			list.addElement(">");
		} else if (o instanceof Vector) {
			list.addElement("list<");
			Vector v = (Vector) o;
			// Only the first element decides the element type; an empty Vector gives "list<?>".
			if (v.size() > 0) {
				appendSignature(list, v.elementAt(0));
			} else {
				list.addElement("?");
			}

			list.addElement(">");
		} else if (o instanceof Hashtable) {
			list.addElement("map<");
			Hashtable map = (Hashtable) o;
			// Only one key and its value are inspected, and an empty map gives "map<?,?>".
			if (map.size() > 0) {
				Enumeration elements = map.keys();
				Object key = elements.nextElement();
				Object value = map.get(key);
				appendSignature(list, key);
				list.addElement(",");
				appendSignature(list, value);
			} else {
				list.addElement("?");
				list.addElement(",");
				list.addElement("?");
			}

			list.addElement(">");
		} else if (o instanceof JceStruct) {
			list.addElement(((JceStruct) o).getClassName());
		} else if (o instanceof Byte) {
			list.addElement("char");
		} else if (o instanceof Short) {
			list.addElement("short");
		} else if (o instanceof Integer) {
			list.addElement("int32");
		} else if (o instanceof Long) {
			list.addElement("int64");
		} else if (o instanceof Boolean) {
			list.addElement("bool");
		} else if (o instanceof String) {
			list.addElement("string");
		} else {
			list.addElement("?");
		}

	}
}
