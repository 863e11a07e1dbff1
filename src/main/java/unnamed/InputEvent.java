package unnamed;

/**
 * One input event for the current screen. Types: 257 key press, 258 key repeat, 260 pointer
 * press, 261 drag, 262 release, 263 timer tick. For keys x is the key code and y the game action;
 * for the pointer x and y are the position; for a tick x is the frame count and y the seconds
 * since the timer started.
 */
public class InputEvent {
	/**
	 * Only type is behind accessors; handlers read and write x and y directly, and their meaning
	 * depends on the type.
	 */
	private int type;
	public int x;
	public int y;

	public InputEvent(int type, int x, int y) {
		this.type = type;
		this.x = x;
		this.y = y;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
