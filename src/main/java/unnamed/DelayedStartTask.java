package unnamed;

final class DelayedStartTask implements Runnable {
	private final TabbedPageScreen owner;

	DelayedStartTask(TabbedPageScreen owner) {
		this.owner = owner;
	}

	public final void run() {
		try {
			// Waits three seconds before clearing the softKeysShown flag and starting; an interrupt only
			// cuts the wait short.
			Thread.sleep(3000);
		} catch (InterruptedException e) {}
		owner.softKeysShown = false;
		AppController.instance().repaint();
	}
}
