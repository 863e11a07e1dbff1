package unnamed;

public final class MenuItem {
	public int priority;
	public PairListener target;
	int flags;
	public String label;
	public byte shortcut;

	public MenuItem(String label, int priority, PairListener target, int flags) {
		this.priority = priority;
		this.target = target;
		this.flags = flags;
		this.label = label;
	}
	
	/**
	 * Flag bits: 1 modal, 2 hidden, 8 disabled.
	 */
	public final boolean isModal() {
		if ((flags & 1) != 0)
			return true;
		return false;
	}

	public final boolean isHidden() {
		if ((flags & 2) != 0)
			return true;
		return false;
	}

	public final boolean isDisabled() {
		if ((flags & 8) != 0)
			return true;
		return false;
	}
}
