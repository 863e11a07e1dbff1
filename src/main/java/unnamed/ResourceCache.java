package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A cache of pages or images (CacheEntry by key), with the references pages hold on images; and
 * the URL helpers used all over the browser.
 */
public final class ResourceCache {
	public Hashtable entries = new Hashtable();
	/** Page key -> Vector of the entry keys it holds. */
	private Hashtable refs = new Hashtable();

	public final CacheEntry find(String key) {
		return key == null ? null : (CacheEntry) entries.get(key);
	}

	public final synchronized void add(CacheEntry entry) {
		entries.put(entry.key, entry);
	}

	/** Stores an image under its address and lets the page with the given key hold it. */
	public final synchronized void put(String key, String src, CacheEntry entry) {
		if (entry.key == null) {
			entry.key = entry.url != null ? entry.url : src;
		}
		// An entry replacing an older one keeps the old list of pages that used it.
		CacheEntry old = (CacheEntry) entries.get(entry.key);
		if (old != null && old.urls != null) {
			entry.urls = old.urls;
		}
		if (entry.urls == null) {
			entry.urls = new Vector();
		}
		String page = key.substring(key.indexOf('#') + 1);
		if (!entry.urls.contains(page)) {
			entry.urls.addElement(page);
		}
		entries.put(entry.key, entry);
		addReference(key, entry.key);
	}

	public final synchronized void remove(String key) {
		entries.remove(key);
		refs.remove(key);
	}

	public final synchronized void addReference(String key, String id) {
		Vector v = (Vector) refs.get(key);
		if (v == null) {
			refs.put(key, v = new Vector());
		}
		if (!v.contains(id)) {
			v.addElement(id);
		}
	}

	/** Drops the page's hold on the entry; an entry no page holds any more is removed. */
	public final synchronized void removeReference(String key, String id) {
		Vector v = (Vector) refs.get(key);
		if (v != null) {
			v.removeElement(id);
			if (v.size() == 0) {
				refs.remove(key);
			}
		}
		// The entry stays while any page still holds it.
		for (Enumeration e = refs.elements(); e.hasMoreElements();) {
			if (((Vector) e.nextElement()).contains(id)) {
				return;
			}
		}
		entries.remove(id);
	}

	/** Removes the entries of one window (keys "window#..."). */
	public final synchronized void removeWindow(String windowId) {
		String prefix = windowId + "#";
		// Keys are collected first, so the tables are not changed while being enumerated. A key
		// found in both tables is listed twice; the second pass finds nothing left to do.
		Vector keys = new Vector();
		for (Enumeration e = entries.elements(); e.hasMoreElements();) {
			CacheEntry c = (CacheEntry) e.nextElement();
			if (c.key != null && c.key.startsWith(prefix)) {
				keys.addElement(c.key);
			}
		}
		for (Enumeration e = refs.keys(); e.hasMoreElements();) {
			String k = (String) e.nextElement();
			if (k.startsWith(prefix)) {
				keys.addElement(k);
			}
		}
		for (int i = 0; i < keys.size(); i++) {
			String k = (String) keys.elementAt(i);
			Vector held = (Vector) refs.get(k);
			if (held != null) {
				// Goes backward because removeReference removes from this same vector.
				for (int j = held.size() - 1; j >= 0; j--) {
					removeReference(k, (String) held.elementAt(j));
				}
			}
			entries.remove(k);
		}
	}

	public final synchronized void clear() {
		entries.clear();
		refs.clear();
	}

	// ---- URL helpers ----

	/** Scheme code: 1 http, 5 https, 2 tel or wtai, 6 sms, 0 anything else. */
	public static int schemeOf(String url) {
		if (url == null) {
			return 0;
		}
		String u = url.trim().toLowerCase();
		if (u.startsWith("http://")) {
			return 1;
		}
		if (u.startsWith("https://")) {
			return 5;
		}
		if (u.startsWith("tel:") || u.startsWith("wtai:")) {
			return 2;
		}
		if (u.startsWith("sms:")) {
			return 6;
		}
		return 0;
	}

	/** Index of the ':' ending the scheme, or -1 when the address has none. */
	private static int schemeEnd(String url) {
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == ':') {
				return i > 0 ? i : -1;
			}
			if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || i > 0 && (c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.'))) {
				return -1;
			}
		}
		return -1;
	}

	public static String hostOf(String url) {
		if (url == null) {
			return null;
		}
		int s = url.indexOf("://");
		s = s < 0 ? 0 : s + 3;
		int e = s;
		while (e < url.length() && "/?#".indexOf(url.charAt(e)) < 0) {
			e++;
		}
		String host = url.substring(s, e);
		int at = host.lastIndexOf('@');
		if (at >= 0) {
			host = host.substring(at + 1);
		}
		int colon = host.indexOf(':');
		if (colon >= 0) {
			host = host.substring(0, colon);
		}
		return host.toLowerCase();
	}

	/** Path of the address; with noQuery the query and fragment are left out. */
	public static String getPath(String url, boolean noQuery) {
		if (url == null) {
			return null;
		}
		int s = url.indexOf("://");
		s = s < 0 ? 0 : url.indexOf('/', s + 3);
		if (s < 0) {
			return "/";
		}
		String path = url.substring(s);
		if (noQuery) {
			int q = path.indexOf('?');
			int h = path.indexOf('#');
			// The cut is made at whichever of '?' and '#' comes first.
			if (h >= 0 && (q < 0 || h < q)) {
				q = h;
			}
			if (q >= 0) {
				path = path.substring(0, q);
			}
		}
		return path;
	}

	/** Resolves a relative address against a base (RFC 3986). */
	public static String resolve(String rel, String base) {
		if (rel == null) {
			return base;
		}
		rel = rel.trim();
		if (base == null || schemeEnd(rel) > 0) {
			return rel;
		}
		int se = schemeEnd(base);
		// A base without a scheme cannot be merged with, so rel is returned as it stands.
		if (se < 0) {
			return rel;
		}
		int hash = base.indexOf('#');
		if (hash >= 0) {
			base = base.substring(0, hash);
		}
		if (rel.length() == 0) {
			return base;
		}
		// A network-path reference keeps only the base's scheme.
		if (rel.startsWith("//")) {
			return base.substring(0, se + 1) + rel;
		}
		int auth = base.startsWith("//", se + 1) ? se + 3 : se + 1;
		int pathStart = auth;
		while (pathStart < base.length() && "/?#".indexOf(base.charAt(pathStart)) < 0) {
			pathStart++;
		}
		String prefix = base.substring(0, pathStart);
		String rest = base.substring(pathStart);
		if (rel.charAt(0) == '#') {
			return base + rel;
		}
		int q = rest.indexOf('?');
		String path = q >= 0 ? rest.substring(0, q) : rest;
		if (rel.charAt(0) == '?') {
			return prefix + path + rel;
		}
		String merged;
		if (rel.charAt(0) == '/') {
			merged = rel;
		} else {
			int slash = path.lastIndexOf('/');
			// A base with no path merges against the root "/".
			merged = (slash >= 0 ? path.substring(0, slash + 1) : "/") + rel;
		}
		return prefix + removeDots(merged);
	}

	/**
	 * The query is set aside, so dots in it are left as they are. A trailing "." or ".." leaves a
	 * trailing '/': "/a/b/.." gives "/a/". A ".." above the root is dropped: "/../x" gives "/x".
	 * An empty path gives "/".
	 */
	private static String removeDots(String path) {
		int q = path.length();
		if (path.indexOf('?') >= 0) {
			q = path.indexOf('?');
		}
		String tail = path.substring(q);
		path = path.substring(0, q);
		Vector out = new Vector();
		// Starts at 1 to skip the leading '/'.
		int i = 1;
		while (i <= path.length()) {
			int j = path.indexOf('/', i);
			if (j < 0) {
				j = path.length();
			}
			String seg = path.substring(i, j);
			boolean last = j == path.length();
			if (seg.equals("..")) {
				if (out.size() > 0) {
					out.removeElementAt(out.size() - 1);
				}
				if (last) {
					out.addElement("");
				}
			} else if (seg.equals(".")) {
				if (last) {
					out.addElement("");
				}
			} else {
				out.addElement(seg);
			}
			i = j + 1;
		}
		StringBuffer sb = new StringBuffer();
		for (i = 0; i < out.size(); i++) {
			sb.append('/').append(out.elementAt(i));
		}
		if (sb.length() == 0) {
			sb.append('/');
		}
		return sb.toString() + tail;
	}

	/** Adds the prefix (such as "http://") to an address that names no scheme. */
	public static String ensurePrefix(String url, String prefix) {
		if (url == null) {
			return null;
		}
		url = url.trim();
		// The "://" must come after at least one character. tel:, wtai: and sms: addresses carry
		// no "//" and are left unprefixed.
		if (url.indexOf("://") > 0 || schemeOf(url) == 2 || schemeOf(url) == 6) {
			return url;
		}
		return prefix + url;
	}

	public static String normalize(String url) {
		return normalize(url, false);
	}

	/**
	 * Canonical form: scheme "http://" added when missing, scheme and host in lower case, "/" for
	 * an empty path; with noFragment the "#..." part is dropped.
	 */
	public static String normalize(String url, boolean noFragment) {
		if (url == null) {
			return null;
		}
		url = ensurePrefix(url, "http://");
		int s = url.indexOf("://");
		if (s < 0) {
			return url;
		}
		int e = s + 3;
		while (e < url.length() && "/?#".indexOf(url.charAt(e)) < 0) {
			e++;
		}
		String rest = url.substring(e);
		if (noFragment && rest.indexOf('#') >= 0) {
			rest = rest.substring(0, rest.indexOf('#'));
		}
		if (rest.length() == 0 || rest.charAt(0) != '/') {
			rest = "/" + rest;
		}
		return url.substring(0, e).toLowerCase() + rest;
	}

	/** A well-formed http(s) address with a host. */
	public static boolean isValidUrl(String url) {
		if (url == null || url.indexOf(' ') >= 0) {
			return false;
		}
		int sc = schemeOf(url);
		if (sc != 1 && sc != 5) {
			return false;
		}
		String host = hostOf(url);
		return host != null && host.length() > 0;
	}

	/** Percent-encodes everything but the unreserved characters; utf8 chooses the byte coding. */
	public static String escape(String s, boolean utf8) {
		if (s == null) {
			return null;
		}
		byte[] b;
		try {
			// Without utf8, or if UTF-8 is refused, the platform's default coding is used.
			b = utf8 ? s.getBytes("UTF-8") : s.getBytes();
		} catch (Exception e) {
			b = s.getBytes();
		}
		StringBuffer sb = new StringBuffer(b.length * 3);
		for (int i = 0; i < b.length; i++) {
			// Masked to 0..255, because a Java byte is signed and would index the hex table with a
			// negative value.
			int c = b[i] & 0xff;
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.!~*'()".indexOf(c) >= 0) {
				sb.append((char) c);
			} else {
				// "a b" gives "a%20b". A space is never written as '+'.
				sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return sb.toString();
	}

	/** Reverses escape: "%XX" and '+' (a space). */
	public static String unescape(String s, boolean utf8) {
		if (s == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A '%' without two hex digits after it is kept as a literal character.
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
				out.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
				i += 2;
			} else if (c == '+') {
				out.write(' ');
			} else if (c < 0x80) {
				out.write(c);
			} else {
				// A character above 0x7F is re-encoded in the same coding it will be decoded with,
				// so it survives the round trip.
				byte[] b;
				try {
					b = String.valueOf(c).getBytes(utf8 ? "UTF-8" : "ISO-8859-1");
				} catch (Exception e) {
					b = String.valueOf(c).getBytes();
				}
				out.write(b, 0, b.length);
			}
		}
		try {
			return utf8 ? new String(out.toByteArray(), "UTF-8") : new String(out.toByteArray(), "ISO-8859-1");
		} catch (Exception e) {
			return new String(out.toByteArray());
		}
	}

	/** A search keyword made fit for an address: runs of white space become one, then escaped. */
	public static String clean(String s, boolean utf8) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		boolean space = false;
		s = s.trim();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Every control character counts as white space. "  a \t b " gives "a%20b".
			if (c <= ' ') {
				space = true;
				continue;
			}
			if (space) {
				sb.append(' ');
				space = false;
			}
			sb.append(c);
		}
		return escape(sb.toString(), utf8);
	}
}
