package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Cookies: kept per host from Set-Cookie answers and sent back to that host only.
 */
public final class HeaderStore {
	private static HeaderStore instance;
	/** host -> (cookie name -> "name=value") */
	private Hashtable hosts = new Hashtable();

	public static synchronized HeaderStore getInstance() {
		if (instance == null) {
			instance = new HeaderStore();
		}
		return instance;
	}

	/** Takes the cookies of an answer's Set-Cookie headers (HttpHeader each). */
	public final synchronized void store(String url, Vector headers) {
		// A url without a host stores nothing.
		String host = ResourceCache.hostOf(url);
		for (int i = 0; headers != null && i < headers.size(); i++) {
			HttpHeader h = (HttpHeader) headers.elementAt(i);
			if (host == null || h.name == null || !h.name.equalsIgnoreCase("Set-Cookie") || h.value == null) {
				continue;
			}
			String pair = h.value;
			// Only name=value is kept; attributes after ';', such as path or expires, are ignored.
			int semi = pair.indexOf(';');
			if (semi >= 0) {
				pair = pair.substring(0, semi);
			}
			int eq = pair.indexOf('=');
			// No '=' or an empty name skips the header.
			if (eq <= 0) {
				continue;
			}
			String name = pair.substring(0, eq).trim();
			String value = pair.substring(eq + 1).trim();
			Hashtable jar = (Hashtable) hosts.get(host);
			if (jar == null) {
				hosts.put(host, jar = new Hashtable());
			}
			// An empty value or "max-age=0" anywhere in the header, in any case, deletes the
			// cookie.
			if (value.length() == 0 || h.value.toLowerCase().indexOf("max-age=0") >= 0) {
				jar.remove(name);
			} else {
				jar.put(name, name + "=" + value);
			}
		}
	}

	/** The headers to send to this address: "Cookie" when its host has set any. */
	public final synchronized Hashtable getHeaders(String url) {
		Hashtable map = new Hashtable();
		// String.valueOf avoids a null key, which Hashtable.get rejects.
		Hashtable jar = (Hashtable) hosts.get(String.valueOf(ResourceCache.hostOf(url)));
		if (jar != null && jar.size() > 0) {
			StringBuffer sb = new StringBuffer();
			// Order follows the Hashtable, not the order of setting.
			for (Enumeration e = jar.elements(); e.hasMoreElements();) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(e.nextElement());
			}
			map.put("Cookie", sb.toString());
		}
		return map;
	}

	public final synchronized void clear() {
		hosts.clear();
	}
}
