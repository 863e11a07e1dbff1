/*
 * Plain record for one menu entry: label, priority, target listener and a flags word tested by the
 * three getters.
 */
package unnamed;

public final class MenuItem {
	public int priority;
	public PairListener target;
	int flags;
	public String label;
	/**
	 * Not set by the constructor; stays 0 until assigned.
	 */
	public byte shortcut;

	public MenuItem(String label, int priority, PairListener target, int flags) {
		this.priority = priority;
		this.target = target;
		this.flags = flags;
		this.label = label;
	}
	
	/**
	 * Flag bits: 1 modal, 2 greyed, 8 sends its value.
	 */
	public final boolean isModal() {
		if ((flags & 1) != 0)
			return true;
		return false;
	}

	public final boolean isGreyed() {
		if ((flags & 2) != 0)
			return true;
		return false;
	}

	public final boolean sendsValue() {
		if ((flags & 8) != 0)
			return true;
		return false;
	}
}
