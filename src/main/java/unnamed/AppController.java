package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The one Canvas of the program and its display manager. It shows either an lcdui Displayable
 * or an in-canvas screen (BaseScreen), keeps a back stack of what was shown before, and turns
 * key, pointer and timer events into InputEvents for the current screen.
 */
public class AppController extends Canvas {
	/**
	 * Not final: the soft-key tests read whatever value these hold when called.
	 */
	public static int leftSoftCode = -6;
	public static int rightSoftCode = -7;

	private static AppController self;

	private MIDlet midlet;
	private Display display;
	private Object current;
	private Object home;
	private final Vector stack = new Vector();
	private final Rect area = new Rect();
	private int frames;
	private Timer timer;
	private long timerStart;

	private AppController() {
		// Full-screen mode is set before the size is read, so area covers the whole screen.
		setFullScreenMode(true);
		area.set(0, 0, getWidth(), getHeight());
	}

	public static synchronized AppController instance() {
		if (self == null) {
			self = new AppController();
		}
		return self;
	}

	/**
	 * Binds the canvas to the MIDlet's display.
	 */
	public AppController create(MIDlet m) {
		midlet = m;
		display = Display.getDisplay(m);
		return this;
	}

	public MIDlet getMidlet() {
		return midlet;
	}

	/**
	 * Makes the canvas the shown displayable, so its full-screen size is known.
	 */
	public void prepare() {
		display.setCurrent(this);
	}

	public void initDisplay() {
		area.set(0, 0, getWidth(), getHeight());
		Theme.canvas = this;
	}

	public Rect getBounds() {
		return area;
	}

	public Object getCurrent() {
		return current;
	}

	/**
	 * Shows a Displayable or a BaseScreen. With push the screen shown until now is kept on the
	 * back stack (the splash and first-run screens are never kept; the tab screen starts it anew).
	 */
	public void show(Object screen, boolean push) {
		Object old = current;
		if (screen == old) {
			// Under an alert the screen is still current: showing it again brings it back.
			if (display.getCurrent() instanceof Alert) {
				display.setCurrent(screen instanceof Displayable ? (Displayable) screen : this);
			}
			return;
		}
		// A ProgressTracker is never pushed, so Back never returns to it.
		if (push && old != null && !(old instanceof ProgressTracker)) {
			stack.addElement(old);
		}
		current = screen;
		if (screen instanceof TabBase) {
			// The tab screen is the root: nothing lies below it.
			home = screen;
			// Everything below the tab screen is dropped, so Back from its children ends there.
			stack.removeAllElements();
		}
		// hideNotify runs after current has changed, so the old screen already sees the new one as
		// current.
		if (old instanceof BaseScreen) {
			((BaseScreen) old).hideNotify();
		}
		if (screen instanceof Displayable) {
			display.setCurrent((Displayable) screen);
		} else {
			// The canvas is made current only when another displayable is showing; otherwise a
			// repaint suffices.
			if (display.getCurrent() != this) {
				display.setCurrent(this);
			}
			repaint();
		}
	}

	/**
	 * Back: returns to the screen shown before the current one, or to the tab screen.
	 */
	public void closeCurrent() {
		// With an empty stack Back goes to home; a null home, or home already shown, does nothing.
		Object prev = home;
		if (!stack.isEmpty()) {
			prev = stack.lastElement();
			stack.removeElementAt(stack.size() - 1);
		}
		if (prev == null || prev == current) {
			return;
		}
		// push is false so the screen being left is not stacked again and Back moves down one
		// level.
		show(prev, false);
	}

	/**
	 * Shows alert a over the current screen. It is queued after the screen changes asked for before it
	 * (the host may show those later), so a screen shown just before does not hide the alert.
	 */
	public void showAlert(final Alert a) {
		// The alert's follow-up screen is fixed now, not when the runnable runs.
		final Displayable next = current instanceof Displayable ? (Displayable) current : this;
		display.callSerially(new Runnable() {
			public void run() {
				display.setCurrent(a, next);
			}
		});
	}

	public void pause() {
		update();
	}

	/** Lets go of the screens: the next start shows its own. */
	public void dispose() {
		update();
		// The timer is stopped first so no tick reaches a screen being let go.
		stack.removeAllElements();
		current = null;
		home = null;
	}

	// ------------------------------------------------ keys

	public static boolean isLeftSoftKey(int keyCode) {
		return keyCode == leftSoftCode;
	}

	public static boolean isRightSoftKey(int keyCode) {
		return keyCode == rightSoftCode;
	}

	public static boolean isNumericKey(int keyCode) {
		return keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9;
	}

	/** The clear key ('C', backspace on a PC keyboard). */
	public boolean isClearKey(int keyCode) {
		return keyCode == -8;
	}

	/** A dedicated back key, as some phones have. */
	public boolean isBackKey(int keyCode) {
		return keyCode == -11;
	}

	/** Closes a menu or popup: the clear or back key. */
	public boolean isCloseKey(int keyCode) {
		return isClearKey(keyCode) || isBackKey(keyCode);
	}

	/** Keys that reveal the hidden soft-key bar in full-screen view: the soft keys. */
	public boolean isSoftKey(int keyCode) {
		return isLeftSoftKey(keyCode) || isRightSoftKey(keyCode);
	}

	public int getGameAction(int keyCode) {
		// A failing lookup for a key without a game action reads as 0.
		try {
			return super.getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
	}

	// ------------------------------------------------ timer and painting

	public int getFrameCount() {
		return frames;
	}

	/**
	 * Starts the tick timer: every 100 ms an event 263 goes to the current screen.
	 */
	public synchronized void startTimer() {
		// At most one timer runs; a second call while it runs does nothing.
		if (timer == null) {
			timerStart = System.currentTimeMillis();
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					// Ticks go through callSerially so screens get them on the same thread as key
					// and pointer events.
					display.callSerially(new Runnable() {
						public void run() {
							// x is the paint count, y the whole seconds since startTimer, e.g.
							// 2500 ms elapsed gives 2.
							dispatch(263, frames, (int) ((System.currentTimeMillis() - timerStart) / 1000));
						}
					});
				}
			}, 100, 100);
		}
	}

	/**
	 * Ends the tick timer and repaints once.
	 */
	public synchronized void update() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		repaint();
	}

	protected void paint(Graphics g) {
		// Counted on every paint, also when no BaseScreen is shown.
		frames++;
		Object s = current;
		if (s instanceof BaseScreen) {
			((BaseScreen) s).paint(g);
		}
	}

	/**
	 * Only area follows the new size; screens keep the bounds they were given.
	 */
	protected void sizeChanged(int w, int h) {
		area.set(0, 0, w, h);
	}

	private void dispatch(int type, int x, int y) {
		Object s = current;
		if (s instanceof BaseScreen) {
			((BaseScreen) s).handleEvent(new InputEvent(type, x, y));
			// Ticks never force a repaint; a screen that animates must ask for one.
			if (type != 263) {
				repaint();
			}
		}
	}

	protected void keyPressed(int keyCode) {
		// Key events carry the key code as x and its game action as y.
		dispatch(257, keyCode, getGameAction(keyCode));
	}

	protected void keyRepeated(int keyCode) {
		dispatch(258, keyCode, getGameAction(keyCode));
	}

	protected void pointerPressed(int x, int y) {
		dispatch(260, x, y);
	}

	protected void pointerDragged(int x, int y) {
		dispatch(261, x, y);
	}

	protected void pointerReleased(int x, int y) {
		dispatch(262, x, y);
	}
}
