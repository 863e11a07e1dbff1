/*
 * Runs a shared queue of HTTP requests on worker threads that all use one instance. Each worker
 * takes the oldest request, sends it with its headers and body, follows redirects and passes the
 * answer to the listener registered for the request's channel. Requests enter only through enqueue
 * and leave in FIFO order, and the queue vector is both the lock and the wait/notify monitor. The
 * static access mode is read by every execute call and changed through applyMode. The network
 * check sets the busy and succeeded flags under the shared lock object before its thread starts.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The HTTP worker pool: the only place that opens connections. Each request goes out through
 * HttpConnection in the current access mode (1 direct, 2 through the gateway of setting
 * "gateway"), follows redirects, and its answer goes to the Listener of its channel (2 for sync
 * requests, type 100; 1 for the rest): onHeaders with progress codes 5000 (answer started),
 * 5001 (upload) and 5002 (download), each with [doneKB, totalKB]; onMessage with the body, in
 * chunks for pages (55) and data (56), whole otherwise; onFailure with 6000 (no connection),
 * 6001 (broken answer) or 6004 (too many redirects).
 */
public final class Chooser implements Runnable {
	/**
	 * Upload slice and read buffer size in bytes; a streamed chunk never holds more, because fill
	 * stops at the buffer's end.
	 */
	private static final int CHUNK = 4096;
	/**
	 * Last pool made by create; getInstance makes one on first use with two workers and ten
	 * redirects.
	 */
	private static Chooser pool;
	/**
	 * Access mode used by every request: 1 opens the address directly, 2 goes through the gateway
	 * setting.
	 */
	private static int mode = 1;
	/**
	 * Result of the network check, read back through isSucceeded.
	 */
	private static boolean succeeded;
	/**
	 * True while the network check runs; checkNetwork sets it under lock before starting the
	 * thread.
	 */
	private static boolean busy;
	private static final Object lock = new Object();
	/**
	 * Channel byte to Listener. Workers read it without taking a lock, and run drops a request
	 * whose channel has no listener.
	 */
	private Hashtable listeners = new Hashtable();
	/**
	 * Pending HttpRequest objects, oldest first; workers also wait on this object for new work.
	 */
	private Vector queue = new Vector();
	private int maxRedirects;

	private Chooser(int maxRedirects) {
		this.maxRedirects = maxRedirects;
	}

	/** Starts a pool of threads workers; maxRedirects is the most redirects one request follows. */
	public static synchronized Chooser create(int threads, int maxRedirects) {
		// Every thread runs this same object, so all workers share one queue and one listener
		// table; the static pool is replaced, and threads of an earlier pool are not stopped here.
		Chooser c = new Chooser(maxRedirects);
		for (int i = 0; i < threads; i++) {
			new Thread(c).start();
		}
		pool = c;
		return c;
	}

	public static synchronized Chooser getInstance() {
		if (pool == null) {
			create(2, 10);
		}
		return pool;
	}

	public final void register(byte channel, Listener listener) {
		listeners.put(new Byte(channel), listener);
	}

	public final void enqueue(HttpRequest request) {
		synchronized (queue) {
			queue.addElement(request);
			// One notify wakes one waiting worker, which is enough for one request.
			queue.notify();
		}
	}

	public final void run() {
		while (true) {
			HttpRequest request;
			synchronized (queue) {
				// A loop rather than an if, because another worker may have taken the element
				// before this one wakes.
				while (queue.size() == 0) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						// An interrupt ends this worker for good.
						return;
					}
				}
				request = (HttpRequest) queue.elementAt(0);
				queue.removeElementAt(0);
			}
			// Type 100 (sync) goes to channel 2, every other type to channel 1. A request
			// cancelled while it waited in the queue gets no callback at all.
			Listener listener = (Listener) listeners.get(new Byte((byte) (request.type == 100 ? 2 : 1)));
			if (listener != null && !request.cancelled) {
				execute(request, listener);
			}
		}
	}

	/**
	 * Whole kilobytes as strings; an unknown total (a negative getLength) shows as 0. Example:
	 * 5000 of 10000 bytes gives [4, 9].
	 */
	private static Vector kb(long done, long total) {
		Vector v = new Vector(2);
		v.addElement(String.valueOf(done / 1024));
		v.addElement(String.valueOf(total > 0 ? total / 1024 : 0));
		return v;
	}

	/** Opens the address in the given access mode. */
	static HttpConnection open(String url, int accessMode) throws IOException {
		String gateway = accessMode == 2 ? Settings.getSetting("gateway") : null;
		// Mode 2 without a gateway setting throws, which execute reports as 6000 and tryMode as
		// false.
		if (accessMode == 2 && (gateway == null || gateway.length() == 0)) {
			throw new IOException("no gateway");
		}
		if (gateway == null) {
			return (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
		}
		// The host is everything after :// up to the first slash; without a slash the path is /.
		String host = url.substring(url.indexOf("://") + 3);
		int slash = host.indexOf('/');
		String path = slash < 0 ? "/" : host.substring(slash);
		host = slash < 0 ? host : host.substring(0, slash);
		HttpConnection c = (HttpConnection) Connector.open(ResourceCache.ensurePrefix(gateway, "http://") + path, Connector.READ_WRITE, true);
		c.setRequestProperty("X-Online-Host", host);
		return c;
	}

	/**
	 * Does one request end to end on the calling worker thread. It loops open, send and read
	 * headers until the answer is not a followed redirect. A non-text page is then handed over as
	 * type 54 and left unread; page and data bodies go out chunk by chunk, and other bodies are
	 * read whole. answered lets the catch report a failure before the status code as 6000 and one
	 * after it as 6001.
	 */
	private void execute(HttpRequest r, Listener listener) {
		String url = r.url;
		boolean post = "POST".equalsIgnoreCase(r.method);
		int hops = 0;
		boolean answered = false;
		HttpConnection c = null;
		InputStream in = null;
		try {
			if (r.scriptNodes != null) { // a script event: the changed controls go as the body, id=value&...
				StringBuffer b = new StringBuffer();
				for (int i = 0; i < r.scriptNodes.length; i++) {
					b.append(i == 0 ? "" : "&").append(r.scriptNodes[i]).append('=')
							.append(ResourceCache.escape(new String(r.scriptValues[i], "UTF-8"), true));
				}
				r.body = b.toString().getBytes();
				// A script event is always posted, whatever method the request named.
				post = true;
			}
			while (true) {
				c = open(url, mode);
				// Published on the request while the connection is open; finally clears it.
				r.connection = c;
				// Cancellation is checked after each open, so a cancelled request sends nothing
				// further.
				if (r.cancelled) {
					return;
				}
				c.setRequestMethod(post ? HttpConnection.POST : "HEAD".equalsIgnoreCase(r.method) ? HttpConnection.HEAD : HttpConnection.GET);
				for (int i = 0; i < r.headers.size(); i++) {
					HttpHeader h = (HttpHeader) r.headers.elementAt(i);
					if (h.value != null) {
						c.setRequestProperty(h.name, h.value);
					}
				}
				// With Settings.flip on, the headers HeaderStore returns for this address are
				// added, and the answer's headers are stored back after the response.
				Hashtable extra = Settings.flip ? HeaderStore.getInstance().getHeaders(url) : new Hashtable();
				for (Enumeration e = extra.keys(); e.hasMoreElements();) {
					String k = (String) e.nextElement();
					c.setRequestProperty(k, (String) extra.get(k));
				}
				if (post && r.body != null) {
					c.setRequestProperty("Content-Length", String.valueOf(r.body.length));
					OutputStream out = c.openOutputStream();
					// The body goes out in 4096-byte slices, with a 5001 progress call after each.
					// Example: 10000 bytes give [4, 9], [8, 9], [9, 9].
					for (int off = 0; off < r.body.length; off += CHUNK) {
						out.write(r.body, off, Math.min(CHUNK, r.body.length - off));
						listener.onHeaders(5001, r, kb(Math.min(off + CHUNK, r.body.length), r.body.length));
					}
					out.close();
				}
				// From here on a failure counts as a broken answer (6001).
				r.status = c.getResponseCode();
				answered = true;
				Vector headers = new Vector();
				// Fields are read by index until getHeaderField returns null; entries without a
				// key are skipped.
				for (int i = 0;; i++) {
					String v = c.getHeaderField(i);
					if (v == null) {
						break;
					}
					String k = c.getHeaderFieldKey(i);
					if (k != null) {
						headers.addElement(new HttpHeader(k, v));
					}
				}
				r.responseHeaders = headers;
				if (Settings.flip) {
					HeaderStore.getInstance().store(url, headers);
				}
				String location = HttpRequest.find(headers, "Location");
				// A 304, and any 3xx without Location, is taken as the final answer.
				if (Settings.followRedirects && r.status >= 300 && r.status < 400 && r.status != 304 && location != null) {
					// Example: with maxRedirects 10, the eleventh redirect fails with 6004.
					if (++hops > maxRedirects) {
						listener.onFailure(6004, r, "Too many redirects");
						return;
					}
					url = ResourceCache.resolve(location, url);
					// For 300 to 303 the next hop is a GET without a body; other redirect codes
					// such as 307 keep the method.
					if (r.status == 303 || r.status <= 302) {
						post = false;
					}
					c.close();
					// Reset so that a failure while opening the next hop reports 6000.
					answered = false;
					continue;
				}
				break;
			}
			if (!url.equals(r.url)) {
				r.finalUrl = url;
			}
			String type = HttpRequest.find(r.responseHeaders, "Content-Type");
			// Applies to pages only; a page with no Content-Type is still read as a page.
			if (r.type == 55 && type != null && !type.toLowerCase().startsWith("text/") && type.toLowerCase().indexOf("xhtml") < 0) {
				r.type = 54; // no markup or text: handed over as a download (the Download popup), body left unread
				listener.onMessage(r);
				return;
			}
			// The length can be unknown; deliver replaces it with the real count when the last
			// chunk arrives.
			r.bytesTotal = c.getLength();
			listener.onHeaders(5000, r, kb(0, r.bytesTotal));
			in = c.openInputStream();
			// Streamed bodies hold each chunk back by one read, so the final chunk can be flagged
			// as last even when the stream ends exactly at a buffer edge.
			boolean stream = r.type == 55 || r.type == 56;
			ByteArrayOutputStream whole = new ByteArrayOutputStream();
			byte[] buf = new byte[CHUNK];
			byte[] prev = null;
			int n;
			while ((n = fill(in, buf)) > 0) {
				if (r.cancelled) {
					return;
				}
				if (!stream) {
					whole.write(buf, 0, n);
					r.bytesReceived += n;
					continue;
				}
				byte[] chunk = new byte[n];
				System.arraycopy(buf, 0, chunk, 0, n);
				if (prev != null) {
					deliver(r, listener, prev, false);
				}
				prev = chunk;
			}
			if (r.cancelled) {
				return;
			}
			if (stream) {
				// An empty body still gives one final delivery with zero bytes.
				deliver(r, listener, prev != null ? prev : new byte[0], true);
			} else {
				r.data = whole.toByteArray();
				r.bytesTotal = r.bytesReceived;
				listener.onMessage(r);
			}
		} catch (Exception e) {
			// Failures of a cancelled request are not reported.
			if (!r.cancelled) {
				listener.onFailure(answered ? 6001 : 6000, r, e.toString());
			}
		} finally {
			r.connection = null;
			try {
				if (in != null) {
					in.close();
				}
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads until the buffer is full, the stream ends or available reports nothing waiting, so a
	 * chunk is whatever has arrived by then. It returns 0 only at end of stream, which ends the
	 * read loop.
	 */
	private static int fill(InputStream in, byte[] buf) throws IOException {
		int n = 0;
		while (n < buf.length) {
			int k = in.read(buf, n, buf.length - n);
			if (k < 0) {
				break;
			}
			n += k;
			if (in.available() <= 0) {
				break;
			}
		}
		return n;
	}

	/**
	 * Adds the chunk to the running total and puts it in r.data for onMessage; on the last chunk
	 * bytesTotal becomes the true count. Each call replaces r.data, so the listener has to use it
	 * during onMessage.
	 */
	private static void deliver(HttpRequest r, Listener listener, byte[] data, boolean last) {
		r.bytesReceived += data.length;
		if (last) {
			r.bytesTotal = r.bytesReceived;
		}
		r.data = data;
		listener.onHeaders(5002, r, kb(r.bytesReceived, r.bytesTotal));
		listener.onMessage(r);
	}

	// ---- access modes, probed by ChoiceTask ----

	/** Starts the network check: tries the access modes in turn (switchFirst: the other one first). */
	public final void checkNetwork(boolean switchFirst) {
		// The flags are set before the thread starts, so a caller polling isBusy cannot see the
		// check as finished before it has begun.
		synchronized (lock) {
			busy = true;
			succeeded = false;
		}
		new Thread(new ChoiceTask(this, new Boolean(switchFirst))).start();
	}

	public static int getMode() {
		return mode;
	}

	public static int switchMode(int m) {
		// Toggles between modes 1 and 2; any value other than 1 maps to 1.
		return m == 1 ? 2 : 1;
	}

	/** Whether an answer comes back in this mode from the sync server (setting "9"). */
	public static boolean tryMode(Chooser owner, int m) {
		// Any response code above 0 counts as success, so even an error status proves that the
		// route reaches the server.
		String url = Settings.getSetting("9");
		if (url == null || url.length() == 0) {
			return false;
		}
		HttpConnection c = null;
		try {
			c = open(url, m);
			return c.getResponseCode() > 0;
		} catch (Exception e) {
			// Any exception, including a missing gateway in mode 2, means this mode fails.
			return false;
		} finally {
			try {
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public static void applyMode(Chooser owner, int m) {
		mode = m;
	}

	public static void setSucceeded(boolean b) {
		succeeded = b;
	}

	public static boolean isSucceeded() {
		return succeeded;
	}

	public static Object getLock() {
		return lock;
	}

	public static void setBusy(boolean b) {
		busy = b;
	}

	public static boolean isBusy() {
		return busy;
	}
}
