/*
 * Lays out, draws and drives one strip across the full screen width. The constructor sizes the
 * strip and, for a notice, starts a timer that ends it. handleEvent moves the focus and the button
 * choice of a type 1 strip and hands the chosen action to the page. paint draws the text and, for
 * type 1, the OK and close buttons at the right end.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A one-line message strip. Type 0 is a notice that goes away by itself after a few seconds.
 * Types 1 and 2 are page strips: type 2 is passive; type 1 can take the focus (state 1) and then
 * offers OK (the page's saveAsHomepage) and close.
 */
public class MessageBox {
	private static final long NOTICE_MS = 2500;

	public byte type;
	public int state;
	public boolean active = true;
	public Rect bounds = new Rect();
	private final String text;
	private final TabBase owner;
	private final ProgressPage page;
	private final boolean error;
	private final long expiry;
	private int button;

	public MessageBox(byte type, String text, TabBase owner, ProgressPage page, boolean error) {
		this.type = type;
		this.text = text;
		this.owner = owner;
		this.page = page;
		this.error = error;
		layout();
		// The deadline is set for every type, but update acts on it only for type 0.
		expiry = System.currentTimeMillis() + NOTICE_MS;
		if (type == 0) {
			// The task runs 50 ms after the deadline, so update finds the time passed and clears
			// active before the repaint.
			Painter.schedule(new TimerTask() {
				public void run() {
					update();
					AppController.instance().repaint();
				}
			}, NOTICE_MS + 50);
		}
	}

	public void layout() {
		bounds.width = AppController.instance().getBounds().width;
		// Four pixels over the font height leave the 2-pixel top margin that paint uses for the
		// text.
		bounds.height = Theme.getFont().getHeight() + 4;
	}

	public void setPosition(int x, int y) {
		bounds.x = x;
		bounds.y = y;
	}

	/** A notice ends when its time is up. */
	public void update() {
		if (type == 0 && System.currentTimeMillis() >= expiry) {
			active = false;
		}
	}

	/** Commands sent to the page do not concern the strip. */
	public boolean handleKey(int code) {
		return false;
	}

	public boolean handleEvent(InputEvent e) {
		if (type != 1) {
			return false;
		}
		if (e.getType() == 260 && bounds.contains(e.x, e.y)) {
			state = 1;
			// The right-most square, one height wide, is close (1); any other point, the text
			// included, picks OK (0). Example: width 240 and height 20 give close for x above 220.
			button = e.x > bounds.x + bounds.width - bounds.height ? 1 : 0;
			activate();
			return true;
		}
		// Keys count only while the strip holds the focus; for keys, e.y is the game action.
		if (state != 1 || e.getType() != 257) {
			return false;
		}
		if (e.y == Canvas.LEFT || e.y == Canvas.RIGHT) {
			button = 1 - button;
		} else if (e.y == Canvas.FIRE) {
			activate();
		} else if (e.y == Canvas.DOWN) {
			// Down leaves the strip and gives the focus back to the page.
			state = -1;
			page.resetCursor();
		} else {
			return false;
		}
		AppController.instance().repaint();
		return true;
	}

	private void activate() {
		if (button == 0) {
			page.saveAsHomepage();
		} else {
			page.showSubPage(0, null);
			page.resetCursor();
		}
	}

	public void paint(Graphics g) {
		if (!active) {
			return;
		}
		Font f = Theme.getFont();
		// Error strips are red, notices dark grey and page strips pale yellow; the text is white
		// on the first two and black on the last.
		g.setColor(error ? 0xCC3333 : type == 0 ? 0x333333 : 0xFFF3C0);
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		g.setColor(type == 0 || error ? 0xFFFFFF : 0);
		g.setFont(f);
		int textW = bounds.width - 4;
		if (type == 1) {
			// Two squares, one height each, are kept at the right for OK and close; the text is
			// cut to fit the rest.
			textW -= 2 * bounds.height;
			int bx = bounds.x + bounds.width - 2 * bounds.height;
			g.drawString(ListPanel.getMessage(0), bx + 1, bounds.y + 2, Graphics.TOP | Graphics.LEFT);
			g.drawString("x", bx + bounds.height + bounds.height / 2, bounds.y + 2, Graphics.TOP | Graphics.HCENTER);
			if (state == 1) {
				g.drawRect(bx + button * bounds.height, bounds.y, bounds.height - 1, bounds.height - 1);
			}
		}
		String s = text == null ? "" : StringUtils.truncate(text, textW, f, "");
		g.drawString(s, bounds.x + 2, bounds.y + 2, Graphics.TOP | Graphics.LEFT);
	}
}
