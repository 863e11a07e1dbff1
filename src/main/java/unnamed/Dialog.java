package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A modal message docked above the soft-key bar. The owning screen supplies the soft keys;
 * getId is the id given at creation, which tells the owner what the answer acts on.
 */
public class Dialog {
	private static int lastId;

	private final AppController host;
	private final String text;
	private final int type;
	private final int id;
	private boolean active;
	private int scroll;
	/** The wrapped text, kept until the font or the width changes. */
	private Vector lines;
	private Font linesFont;
	private int linesWidth;

	public Dialog(AppController host, String text, int type, int id, boolean active) {
		this.host = host;
		this.text = text;
		this.type = type;
		this.id = id;
		this.active = active;
	}

	/**
	 * Ids start at 1; synchronized so two threads never get the same id.
	 */
	public static synchronized int nextId() {
		return ++lastId;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** UP and DOWN scroll a long text; every other event is kept from the screen below. */
	public boolean handleEvent(InputEvent e) {
		// Only types 257 and 258 scroll; DOWN has no upper bound here, and paintAt pulls scroll
		// back.
		if (e.getType() == 257 || e.getType() == 258) {
			if (e.y == Canvas.UP && scroll > 0) {
				scroll--;
			} else if (e.y == Canvas.DOWN) {
				scroll++;
			}
			host.repaint();
		}
		return true;
	}

	/** Paints the dialog with its bottom edge at y. */
	public void paintAt(int y, Graphics g) {
		Font f = Theme.getFont();
		int w = host.getBounds().width - 8;
		// Rewrap only when the font object or the width changed.
		if (lines == null || f != linesFont || w != linesWidth) {
			// Lines are 8 narrower than the box, for a 4-pixel margin on each side.
			lines = wrap(text, f, w - 8);
			linesFont = f;
			linesWidth = w;
		}
		int fh = f.getHeight();
		// Lines that fit above y, less 8 of margin and one spare line, at least 1: y 200 and font
		// height 16 give 11.
		int max = Math.max(1, (y - 8) / fh - 1);
		// Keeps the last screen full and undoes scrolling past the end.
		if (scroll > lines.size() - max) {
			scroll = Math.max(0, lines.size() - max);
		}
		int n = Math.min(max, lines.size() - scroll);
		int h = n * fh + 8;
		int top = y - h - 2;
		g.setClip(0, 0, host.getBounds().width, host.getBounds().height);
		g.setColor(0xFFFFFF);
		g.fillRect(4, top, w, h);
		g.setColor(active ? 0x3366CC : 0x666666);
		g.drawRect(4, top, w - 1, h - 1);
		g.setColor(0);
		g.setFont(f);
		for (int i = 0; i < n; i++) {
			g.drawString((String) lines.elementAt(scroll + i), 8, top + 4 + i * fh, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Splits text into lines no wider than w, breaking at spaces and at '\n'. */
	static Vector wrap(String text, Font f, int w) {
		Vector v = new Vector();
		if (text == null) {
			return v;
		}
		int start = 0;
		int len = text.length();
		while (start <= len) {
			int nl = text.indexOf('\n', start);
			String para = text.substring(start, nl < 0 ? len : nl);
			while (para.length() > 0) {
				int cut = para.length();
				// Back off to the last space, else one character at a time; cut > 1 keeps at least
				// one character per line, so the loop always advances.
				while (cut > 1 && f.stringWidth(para.substring(0, cut)) > w) {
					int sp = para.lastIndexOf(' ', cut - 1);
					cut = sp > 0 ? sp : cut - 1;
				}
				v.addElement(para.substring(0, cut));
				// trim drops the space at the break.
				para = para.substring(cut).trim();
			}
			if (nl < 0) {
				break;
			}
			// A single '\n' only ends the paragraph; one at the start or after another adds an
			// empty line: "a\n\nb" gives "a", "", "b".
			if (nl > start && text.charAt(nl - 1) != '\n') {
				start = nl + 1;
				continue;
			}
			v.addElement("");
			start = nl + 1;
		}
		return v;
	}
}
