package unnamed;

import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * One HTTP request and, once the Chooser has run it, its answer. Types: 55 page (50 is sent by the
 * controller and handled as 55), 52 image, 54 download hand-off, 56 data into a file, 57 package or
 * theme, 100 sync, 101 server message.
 */
public final class HttpRequest {
	public int type = 55;
	public String method = "GET";
	/** The address asked for; getUrl() gives the one answered after redirects. */
	public String url;
	public String finalUrl;
	public byte[] body;
	public int priority;
	public boolean silent;
	public int[] scriptNodes;
	public byte[][] scriptValues;
	public String requestId;
	public String taskId;
	public String windowId;
	public boolean cancelled;
	public boolean queued;
	public boolean cached;
	public Vector versions = new Vector();
	public int timeout;
	public boolean keepAlive;
	public boolean secure;
	/** Request headers and, after the answer, response headers (HttpHeader each). */
	public Vector headers = new Vector();
	public Vector responseHeaders;
	public ResponseInfo responseInfo;
	/** Image address as written in the page (type 52). */
	public String resourceUrl;
	/** Body bytes of the answer: the last chunk for pages and data, else the whole body. */
	public byte[] data;
	public int status;
	public long bytesReceived;
	public long bytesTotal = -1;
	public int errorCode = -1;
	public ServerMessage serverMessage;
	HttpConnection connection;

	public HttpRequest(String url) {
		this.url = url;
		// Every request gets a new id when it is made.
		requestId = StringUtils.newId();
	}

	public HttpRequest(int type, String url, byte[] body) {
		this(url);
		this.type = type;
		this.body = body;
	}

	public final void setHeader(String name, String value) {
		for (int i = 0; i < headers.size(); i++) {
			HttpHeader h = (HttpHeader) headers.elementAt(i);
			// Names match case-insensitively; an existing header keeps its place and takes the new
			// value, so this method never adds a name twice.
			if (h.name.equalsIgnoreCase(name)) {
				h.value = value;
				return;
			}
		}
		headers.addElement(new HttpHeader(name, value));
	}

	/** Looks in the request headers first, then in the response headers. */
	public final String getHeader(String name) {
		String v = find(headers, name);
		// A request header hides a response header of the same name.
		return v != null ? v : find(responseHeaders, name);
	}

	static String find(Vector list, String name) {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				HttpHeader h = (HttpHeader) list.elementAt(i);
				if (h.name != null && h.name.equalsIgnoreCase(name)) {
					return h.value;
				}
			}
		}
		return null;
	}

	public final int getType() {
		return type;
	}

	public final String getTaskId() {
		return taskId;
	}

	public final String getWindowId() {
		return windowId;
	}

	public final String getRequestId() {
		return requestId;
	}

	public final String getUrl() {
		// finalUrl stays null until it is set, so the requested address is returned until then.
		return finalUrl != null ? finalUrl : url;
	}

	public final String getRequestUrl() {
		return url;
	}

	/** The connection hands over the body with its transfer coding removed. */
	public final byte[] getDecodedBody() {
		return data;
	}

	public final byte[] getRawBody() {
		return data;
	}

	public final byte[] getBody() {
		return data;
	}

	public final byte[] getPostData() {
		return body;
	}

	public final long getContentLength() {
		// A negative bytesTotal means the length is unknown, so the bytes received so far are
		// returned.
		return bytesTotal >= 0 ? bytesTotal : bytesReceived;
	}

	public final boolean isCached() {
		return cached;
	}

	public final boolean isQueued() {
		return queued;
	}

	/** Stops the request; an open connection is closed so a blocked read ends. */
	public final void cancel() {
		// Set before the close, so whoever sees the read end can find the request cancelled.
		cancelled = true;
		// The field is read once, so the check and the close use the same connection even if
		// another thread changes the field.
		HttpConnection c = connection;
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}
}
