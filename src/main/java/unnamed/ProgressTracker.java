package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen start and check screens, painted with plain lcdui only (they show before Palette
 * and the settings are loaded). state 0: the start-up splash; 2: the first-run agreement, whose
 * "Agree" stores key 65539 and lets start-up go on; 1: the network check, which probes the access
 * modes and shows whether the network answers.
 */
public class ProgressTracker extends BaseScreen {
	public int state;
	public boolean running;
	public int ticks;
	private final BrowserController2 controller;
	private int scroll;

	public ProgressTracker(BrowserController2 controller, int mode) {
		this.controller = controller;
		this.state = mode;
		running = true;
		new Thread(new HeartbeatTask(this)).start();
		if (mode == 1) {
			// The network check starts as soon as screen 1 is built.
			controller.chooser.checkNetwork(false);
		}
	}

	protected void hideNotify() {
		running = false;
	}

	/**
	 * A fixed system font, since the settings that choose the font aren't loaded yet.
	 */
	private static Font font() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	private static int barHeight() {
		return font().getHeight() + 4;
	}

	protected void paint(Graphics g) {
		Rect r = canvas.getBounds();
		Font f = font();
		g.setClip(0, 0, r.width, r.height);
		g.setFont(f);
		if (state == 0) {
			g.setColor(0x1E4E8C);
			g.fillRect(0, 0, r.width, r.height);
			g.setColor(0xFFFFFF);
			StringBuffer dots = new StringBuffer(ListPanel.getMessage(188));
			// The dots cycle from none to three: ticks = 6 shows two.
			for (int i = 0; i < ticks % 4; i++) {
				dots.append('.');
			}
			g.drawString(dots.toString(), r.width / 2, r.height / 2, Graphics.BASELINE | Graphics.HCENTER);
			return;
		}
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, r.width, r.height);
		g.setColor(0x1E4E8C);
		g.fillRect(0, 0, r.width, barHeight());
		g.fillRect(0, r.height - barHeight(), r.width, barHeight());
		g.setColor(0xFFFFFF);
		g.drawString(ListPanel.getMessage(state == 2 ? 119 : 181), r.width / 2, 2, Graphics.TOP | Graphics.HCENTER);
		if (state == 2) {
			g.drawString(ListPanel.getMessage(172), 2, r.height - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(ListPanel.getMessage(3), r.width - 2, r.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			g.drawString(ListPanel.getMessage(1), r.width - 2, r.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
		String text = ListPanel.getMessage(120);
		if (state == 1) {
			// The check runs on its own thread; its outcome shows once it is no longer busy.
			text = Chooser.isBusy() ? ListPanel.getMessage(182) : ListPanel.getMessage(Chooser.isSucceeded() ? 183 : 184);
		}
		Vector lines = Dialog.wrap(text, f, r.width - 8);
		// The rows of text that fit between the two bars, keeping 4 px spare.
		int rows = (r.height - 2 * barHeight() - 4) / f.getHeight();
		// DOWN may push scroll too far; this pulls it back so the last screen stays full.
		if (scroll > lines.size() - rows) {
			scroll = Math.max(0, lines.size() - rows);
		}
		g.setColor(0);
		for (int i = 0; i < rows && scroll + i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(scroll + i), 4, barHeight() + 2 + i * f.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	public boolean handleEvent(InputEvent e) {
		if (state == 0) {
			// The splash takes no input.
			return false;
		}
		int t = e.getType();
		int h = canvas.getBounds().height;
		// Either the soft key or a tap in the left or right third of the bottom bar.
		boolean left = t == 257 && AppController.isLeftSoftKey(e.x) || t == 260 && e.y >= h - barHeight() && e.x < canvas.getBounds().width / 3;
		boolean right = t == 257 && AppController.isRightSoftKey(e.x) || t == 260 && e.y >= h - barHeight() && e.x > canvas.getBounds().width * 2 / 3;
		if (left && state == 2) {
			// Only the user's agreement is stored, and only then does start-up carry on.
			RecordStore2.instance().writeInt(65539, 1);
			RecordStore2.instance().flush();
			running = false;
			controller.wakeWaiter();
		} else if (right) {
			running = false;
			if (state == 2) {
				controller.exit();
			} else {
				canvas.closeCurrent();
			}
		} else if ((t == 257 || t == 258) && e.y == Canvas.UP && scroll > 0) {
			scroll--;
		} else if ((t == 257 || t == 258) && e.y == Canvas.DOWN) {
			scroll++;
		} else {
			return false;
		}
		canvas.repaint();
		return true;
	}
}
