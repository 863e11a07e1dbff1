package unnamed;

/**
 * Start-up hub made by the MIDlet's constructor. It tells the MIDlet it may start, and encodes
 * URLs handed to the platform.
 */
public class UrlCodec {
	public static UrlCodec instance;

	public UrlCodec(Readiness r) {
		// Set before markReady, so code that waits on readiness finds instance.
		instance = this;
		r.markReady();
	}

	/**
	 * Writes the pending record store changes.
	 */
	public void flush() {
		RecordStore2.instance().flush();
	}

	/**
	 * Percent-encodes spaces, control and non-ASCII characters (as UTF-8), keeping the rest of
	 * the URL as it is.
	 */
	public static String encode(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Printable ASCII, '%' included, stays as is, so existing escapes pass through.
			if (c > ' ' && c < 127) {
				sb.append(c);
			} else if (c < 128) {
				hex(sb, c);
			} else if (c < 0x800) {
				hex(sb, 0xC0 | (c >> 6));
				hex(sb, 0x80 | (c & 0x3F));
			} else {
				hex(sb, 0xE0 | (c >> 12));
				hex(sb, 0x80 | ((c >> 6) & 0x3F));
				hex(sb, 0x80 | (c & 0x3F));
			}
		}
		return sb.toString();
	}

	private static void hex(StringBuffer sb, int b) {
		sb.append('%').append("0123456789ABCDEF".charAt((b >> 4) & 15)).append("0123456789ABCDEF".charAt(b & 15));
	}
}
