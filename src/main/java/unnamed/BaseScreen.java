package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen painted inside the one AppController canvas. It holds the canvas and its area.
 */
public abstract class BaseScreen {
	public AppController canvas;
	public Rect bounds;

	public BaseScreen() {
		// instance() creates the shared canvas if none exists yet.
		this(AppController.instance());
	}

	public BaseScreen(AppController canvas) {
		this.canvas = canvas;
		// bounds starts from the canvas area as it stands at construction.
		this.bounds = new Rect(canvas.getBounds());
	}

	public void setBounds(int x, int y, int width, int height) {
		bounds.set(x, y, width, height);
	}

	protected void paint(Graphics g) {
	}

	/**
	 * Input from the canvas; true when the event was used.
	 */
	public boolean handleEvent(InputEvent e) {
		// False: a screen that does not override this uses no event.
		return false;
	}

	/**
	 * Called when the canvas stops showing this screen.
	 */
	protected void hideNotify() {
	}
}
