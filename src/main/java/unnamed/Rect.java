/*
 * Holds a mutable integer rectangle as public fields and tests points and other rectangles against
 * its right and bottom edges, which are exclusive.
 */
package unnamed;

/**
 * A mutable rectangle. contains is half-open, so an empty rectangle contains no point.
 */
public class Rect {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rect() {
	}

	public Rect(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	public Rect(Rect r) {
		set(r.x, r.y, r.width, r.height);
	}

	public void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public boolean contains(int px, int py) {
		return px >= x && py >= y && px < x + width && py < y + height;
	}

	public boolean intersects(Rect r) {
		// Edges that only touch do not intersect: a rectangle at x=0 with width 10 and one at x=10
		// fail, since 10 < 0 + 10 is false.
		return r.x < x + width && x < r.x + r.width && r.y < y + height && y < r.y + r.height;
	}
}
