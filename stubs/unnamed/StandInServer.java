package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Vector;

/**
 * STAND-IN for the outside servers the browser talks to, run on this machine (127.0.0.1):
 * the update/sync service (LiteSync's "getLite" packet at /sync, answered in the program's own
 * envelope, WupPacket + LiteResponse, with a search list of two engines that it answers itself),
 * the portal pages (/help, /instruction, /feedback, /site, /share, /search), the trusted-host
 * action answers (/act?KmttWap_Act=2|3|5, /result, /action), the
 * save-through-server address (/upload, /upload2) and the script-event answer (/script).
 *
 * The update status is chosen when it is started: latest | optional | mandatory | failed.
 * Start (after "mvn -q test-compile"), then start the MIDlet with attribute Server-Base = the base:
 *   java -cp target/classes:target/test-classes unnamed.StandInServer 8080 optional
 */
public final class StandInServer implements HttpHandler {
	public final String status;
	public final String base;
	/** Request lines seen, "METHOD path?query", for tests. */
	public final Vector seen = new Vector();
	/** The package answer served for KmttWap_Act=3: its result code, a 4-byte big-endian int (0 = installed). */
	public byte[] pack = {0, 0, 0, 0};

	/** A handler answering for the server at base (tests mount it on their own server). */
	public StandInServer(String base, String status) {
		this.base = base;
		this.status = status;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		StandInServer s = new StandInServer("http://127.0.0.1:" + port, args.length > 1 ? args[1] : "latest");
		server.createContext("/", s);
		server.start();
		System.out.println("stand-in at " + s.base + " (update status: " + s.status + ")");
	}

	public void handle(HttpExchange x) throws java.io.IOException {
		try {
			String path = x.getRequestURI().getPath();
			String query = x.getRequestURI().getRawQuery();
			byte[] body = readAll(x.getRequestBody());
			seen.addElement(x.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
			if (path.equals("/sync") && body.length < 4) {
				reply(x, 200, "text/plain", "sync service".getBytes()); // a network probe (Check Network)
			} else if (path.equals("/sync")) {
				reply(x, 200, "application/octet-stream", lite(body));
			} else if (path.equals("/act")) {
				String act = param(query, "KmttWap_Act");
				if ("2".equals(act)) {
					page(x, "Client info", "Received " + body.length + " bytes of client info: "
							+ esc(new String(body, "UTF-8")));
				} else {
					reply(x, 200, "application/octet-stream", "5".equals(act) ? theme() : pack);
				}
			} else if (path.equals("/share")) {
				page(x, "Share", "Title: " + esc(param(query, "title")) + "\nAddress: " + esc(param(query, "addr")));
			} else if (path.equals("/result") || path.equals("/action")) {
				page(x, "Result", "Result: " + esc(query == null ? "" : URLDecoder.decode(query, "UTF-8")));
			} else if (path.startsWith("/upload")) {
				String form = new String(body, "UTF-8");
				page(x, "Saved", "Saved " + esc(param(form, "qfilename")) + " from " + esc(param(form, "qfileurl"))
						+ (path.equals("/upload2") ? " (secondary)" : ""));
			} else if (path.equals("/script") && x.getRequestHeaders().getFirst("iJSNode") == null) {
				// A control with a script node (jsnode, attribute 200) and a field with a script id
				// (jsid, attribute 199) whose changed value goes with the event.
				page(x, "Script", "<input name=\"q\" value=\"a\" jsid=\"7\"/>\n"
						+ "<a href=\"" + base + "/script\" jsnode=\"5\">Send event</a>");
			} else if (path.equals("/script")) {
				StringBuffer sb = new StringBuffer("Node: ").append(x.getRequestHeaders().getFirst("iJSNode"))
						.append("\nEvent: ").append(x.getRequestHeaders().getFirst("cJSEvent"))
						.append("\nValues: ").append(new String(body, "UTF-8"));
				page(x, "Script event", esc(sb.toString()));
			} else if (path.equals("/search")) {
				String engine = param(query, "engine"); // the second engine of the sync's search list
				page(x, engine == null ? "Search" : "Search " + engine, "Results for " + esc(param(query, "q")));
			} else if (path.equals("/help")) {
				page(x, "Help", "Help page.\n<a href=\"" + base + "/act?KmttWap_Act=2\">Send client info</a>\n"
						+ "<a href=\"" + base + "/act?KmttWap_Act=3&amp;gourl=" + base + "/result?code=\">Install package</a>\n"
						+ "<a href=\"" + base + "/act?KmttWap_Act=5&amp;id=7\">Install theme</a>\n"
						+ "<a href=\"" + base + "/script\">Script event</a>");
			} else if (path.equals("/instruction") || path.equals("/feedback") || path.equals("/site")
					|| path.equals("/update.jad")) {
				String t = path.substring(1);
				page(x, Character.toUpperCase(t.charAt(0)) + t.substring(1), "The " + t + " page.");
			} else {
				reply(x, 404, "text/plain", "not found".getBytes());
			}
		} catch (Exception e) {
			reply(x, 500, "text/plain", e.toString().getBytes());
		}
	}

	/** Answers a getLite packet: return code 0 and stLiteRsp, or -1 when started as "failed". */
	byte[] lite(byte[] body) throws java.io.IOException {
		RequestPacket req = new RequestPacket();
		req.readFrom(new Buffer(body, 4));
		if (!"lite".equals(req.servantName) || !"getLite".equals(req.funcName)) {
			throw new java.io.IOException("not a getLite packet");
		}
		WupPacket p = new WupPacket();
		p.setServantName("lite");
		p.setFuncName("getLite");
		p.setRequestId(req.requestId);
		if (status.equals("failed")) {
			p.put("", new Integer(-1));
			return p.encode();
		}
		LiteResponse r = new LiteResponse();
		r.key = "standin-key";
		r.userName = "guest".getBytes("UTF-8");
		r.serverTime = (int) (System.currentTimeMillis() / 1000);
		r.requestUrl = base + "/sync";
		r.settingTen = base + "/";
		r.linkNames = new Vector();
		r.linkUrls = new Vector();
		r.linkNames.addElement("Search");
		r.linkUrls.addElement(base + "/search?q=");
		r.linkNames.addElement("Search 2");
		r.linkUrls.addElement(base + "/search?engine=2&q=");
		r.linkVersion = 1;
		r.updateStatus = status.equals("optional") ? 1 : status.equals("mandatory") ? 2 : 0;
		if (r.updateStatus != 0) {
			r.token = base + "/update.jad";
			r.message = (r.updateStatus == 1 ? "A new version is available." : "This version must be updated.");
		}
		p.put("", new Integer(0));
		p.put("stLiteRsp", r);
		return p.encode();
	}

	/** A theme package as Theme.install reads it: UTF name, short count, colours, byte image count 0. */
	static byte[] theme() throws java.io.IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(b);
		out.writeUTF("Stand-in Blue");
		out.writeShort(64);
		for (int i = 0; i < 64; i++) {
			out.writeInt(i % 2 == 0 ? 0xDDEEFF : 0x113366);
		}
		out.writeByte(0);
		return b.toByteArray();
	}

	private void page(HttpExchange x, String title, String text) throws java.io.IOException {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">\n"
				+ "<wml><card id=\"main\" title=\"" + title + "\"><p>");
		sb.append(text.replace("\n", "<br/>\n")).append("</p></card></wml>\n");
		reply(x, 200, "text/vnd.wap.wml; charset=utf-8", sb.toString().getBytes("UTF-8"));
	}

	private static void reply(HttpExchange x, int code, String type, byte[] data) throws java.io.IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, data.length);
		OutputStream out = x.getResponseBody();
		out.write(data);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	static String esc(String s) {
		return s == null ? "null" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("$", "$$");
	}

	static String param(String query, String name) throws java.io.IOException {
		if (query != null) {
			String[] parts = query.split("&");
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].startsWith(name + "=")) {
					return URLDecoder.decode(parts[i].substring(name.length() + 1), "UTF-8");
				}
			}
		}
		return null;
	}
}
