package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import app.main.AppMidlet;

/**
 * Shared test host: MicroEmulator's headless host running AppMidlet in this JVM, loaded by the
 * system class loader (tests see the MIDlet's own static objects). RMS is file based under a
 * fresh temporary user.home, so a restart keeps the stores. Outside servers (MIDlet attribute
 * Server-Base) point at one local HttpServer; tests add their paths with handle().
 */
public final class Emu {
	public static File home;
	public static HttpServer server;
	public static String base;
	private static boolean started;
	/** True once waitForTabs met the first-run agreement and pressed "Agree". */
	public static boolean agreed;

	private Emu() {
	}

	/** Starts the host and the MIDlet once per JVM. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		// The temporary file is replaced by a directory of the same unique name.
		home = File.createTempFile("emu", "home");
		home.delete();
		home.mkdirs();
		// Set before the host starts, so file RMS lands here. restart reuses it, so the stores
		// survive.
		System.setProperty("user.home", home.getAbsolutePath());
		// Port 0 takes a free port; base uses the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		launch();
	}

	private static void launch() throws Exception {
		File jad = new File(home, "app.jad");
		OutputStream o = new FileOutputStream(jad);
		o.write(("MIDlet-Name: Browser\nMIDlet-Vendor: Acme\nMIDlet-Version: 1.0.0\n"
				+ "MIDlet-1: Browser,,app.main.AppMidlet\nMicroEdition-Profile: MIDP-2.0\n"
				+ "MicroEdition-Configuration: CLDC-1.1\nServer-Base: " + base + "\n").getBytes("UTF-8"));
		o.close();
		// The system class loader makes the MIDlet's statics the ones the tests use.
		final String[] args = {"--rms", "file", "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
				"--propertiesjad", jad.getAbsolutePath(), "app.main.AppMidlet"};
		// startApp blocks on a first run until "Agree", so the host runs on its own thread.
		Thread t = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(args);
			}
		};
		// Daemon, so the host thread does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		// A timeout here is not reported; waitForTabs fails later instead.
		waitFor(new Cond() {
			public boolean ok() {
				return MIDletBridge.getCurrentMIDlet() instanceof AppMidlet && canvas().getCurrent() != null;
			}
		}, 20000);
	}

	/** Serves path (and below) on the local server behind Server-Base. */
	public static void handle(String path, HttpHandler h) {
		try {
			// Throws when no context exists; ignored, so handle can also replace one.
			server.removeContext(path);
		} catch (IllegalArgumentException e) {
		}
		server.createContext(path, h);
	}

	/** Answers x: status, Content-Type type (none when null), then body (no body when empty). */
	public static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			x.getResponseHeaders().set("Content-Type", type);
		}
		// -1 tells HttpServer there is no body; 0 would mean a chunked body.
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	/** The whole stream, which is then closed. */
	public static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// read returns -1 at the end, and 0 cannot occur with a non-empty buffer.
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		in.close();
		return b.toByteArray();
	}

	public interface Cond {
		boolean ok() throws Exception;
	}

	/** Waits until c holds; false after ms. */
	public static boolean waitFor(Cond c, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			try {
				// An exception counts as not yet, so the condition may touch objects still being
				// created.
				if (c.ok()) {
					return true;
				}
			} catch (Exception e) {
			}
			// Checked after the first try, so the condition runs at least once even with ms 0.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(50);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static AppMidlet midlet() {
		return (AppMidlet) MIDletBridge.getCurrentMIDlet();
	}

	public static AppController canvas() {
		return AppController.instance();
	}

	/** What the canvas shows: a BaseScreen (ProgressTracker, TabbedPageScreen...) or an lcdui Displayable. */
	public static Object current() {
		return canvas().getCurrent();
	}

	public static BrowserController2 controller() {
		return (BrowserController2) field(midlet(), "controller");
	}

	public static TabbedPageScreen tabs() {
		BrowserController2 c = controller();
		return c == null ? null : c.tabs;
	}

	/**
	 * Starts the host if needed, agrees on a first run, and waits until the tab screen shows. A
	 * screen, prompt or menu left open by an earlier test is closed first.
	 */
	public static TabbedPageScreen waitForTabs() throws Exception {
		start();
		if (!(MIDletBridge.getCurrentMIDlet() instanceof AppMidlet)) {
			restart();
		}
		waitFor(new Cond() {
			public boolean ok() {
				Object c = current();
				// A ProgressTracker in state 2 is the first-run agreement, which is pressed
				// through below.
				return c instanceof TabbedPageScreen || c instanceof ProgressTracker && ((ProgressTracker) c).state == 2
						|| tabs() != null && c != null && !(c instanceof ProgressTracker);
			}
		}, 20000);
		final TabbedPageScreen t = tabs();
		if (t != null && !(current() instanceof ProgressTracker)) {
			onUi(new Runnable() {
				public void run() {
					((Vector) field(canvas(), "stack")).removeAllElements();
					// The stack is emptied first, so screens left by earlier tests do not come
					// back on close.
					canvas().show(t, false);
					t.exitSelectMode();
					t.dialog = null;
					t.contextMenu = null;
					t.tabMenu = null;
					t.menu = null;
					// popup is private and set through reflection.
					field(t, "popup", null);
					canvas().repaint();
				}
			});
		}
		if (current() instanceof ProgressTracker && ((ProgressTracker) current()).state == 2) {
			sleep(300);
			// The left soft key agrees.
			key(AppController.leftSoftCode);
			agreed = true;
		}
		if (!waitFor(new Cond() {
			public boolean ok() {
				return current() instanceof TabbedPageScreen;
			}
		}, 20000)) {
			throw new AssertionError("tab screen not shown; current: " + current());
		}
		return tabs();
	}

	/** Runs command code on screen s (a tab screen, the bookmark list), as its menu would. */
	public static void cmd(final BrowserScreen s, final int code) {
		onUi(new Runnable() {
			public void run() {
				s.onRangeChanged(code, -1);
			}
		});
	}

	/** The document bc shows. */
	public static HtmlDocument doc(BrowserController bc) {
		return (HtmlDocument) field(bc, "doc");
	}

	/** Drops the tab menu and dialog, closes the tabs a test opened, then up to 5 screens on top of the tabs. */
	public static void closeOpened() {
		onUi(new Runnable() {
			public void run() {
				tabs().tabMenu = null;
				tabs().dialog = null;
				tabs().closeOtherTabs();
			}
		});
		for (int i = 0; i < 5 && !(current() instanceof TabbedPageScreen); i++) {
			onUi(new Runnable() {
				public void run() {
					canvas().closeCurrent();
				}
			});
		}
	}

	/** Runs r on the MIDlet's event thread and waits for it. */
	public static void onUi(final Runnable r) {
		final Throwable[] err = new Throwable[1];
		final boolean[] done = new boolean[1];
		// Waits at most 10 s; after that it returns even if r has not run.
		Display.getDisplay(midlet()).callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Throwable t) {
					// Caught here and rethrown on the caller's thread.
					err[0] = t;
				}
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			long end = System.currentTimeMillis() + 10000;
			while (!done[0] && System.currentTimeMillis() < end) {
				try {
					done.wait(100);
				} catch (InterruptedException e) {
				}
			}
		}
		if (err[0] != null) {
			throw new RuntimeException(err[0]);
		}
	}

	/** Presses and releases a key on the canvas (e.g. -6 left soft, -7 right soft, -5 fire, -1 up, -2 down, -3 left, -4 right, '1'). */
	public static void key(final int keyCode) {
		onUi(new Runnable() {
			public void run() {
				canvas().keyPressed(keyCode);
			}
		});
	}

	/** Pointer press and release at x,y. */
	public static void tap(final int x, final int y) {
		onUi(new Runnable() {
			public void run() {
				canvas().pointerPressed(x, y);
				canvas().pointerReleased(x, y);
			}
		});
	}

	/** Runs the command labelled label of an lcdui Displayable, as its soft key would. */
	public static void command(final Displayable d, String label) {
		// getCommands and getCommandListener are looked up through the superclasses.
		Vector cmds = (Vector) call(d, "getCommands");
		for (int i = 0; i < cmds.size(); i++) {
			final Command c = (Command) cmds.elementAt(i);
			if (c.getLabel().equals(label)) {
				final CommandListener l = (CommandListener) call(d, "getCommandListener");
				onUi(new Runnable() {
					public void run() {
						l.commandAction(c, d);
					}
				});
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** Ends the MIDlet as the platform does (destroyApp then the launcher). */
	public static void destroy() {
		final AppMidlet m = midlet();
		onUi(new Runnable() {
			public void run() {
				m.notifyDestroyed();
			}
		});
		// The MIDlet counts as ended once the bridge no longer returns it.
		waitFor(new Cond() {
			public boolean ok() {
				return MIDletBridge.getCurrentMIDlet() != m;
			}
		}, 10000);
	}

	/** A second start of the MIDlet in this JVM, with the stores of the first. */
	public static void restart() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() instanceof AppMidlet) {
			destroy();
		}
		// Reuses home, so the record stores of the first run are kept.
		launch();
	}

	static Object field(Object o, String name) {
		try {
			// Only the object's own class is searched, not its superclasses.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void field(Object o, String name, Object v) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, v);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object call(Object o, String name) {
		try {
			Class k = o.getClass();
			// Walks up the superclasses until the method is found.
			while (k != null) {
				try {
					Method m = k.getDeclaredMethod(name);
					m.setAccessible(true);
					return m.invoke(o);
				} catch (NoSuchMethodException e) {
					k = k.getSuperclass();
				}
			}
			throw new NoSuchMethodException(name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
