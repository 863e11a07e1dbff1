/*
 * Runs a mode choice: tries Chooser's current mode (switched first when flag is true), then the
 * other of modes 1 and 2. Applies the first that succeeds, or mode 1 otherwise, then wakes waiters
 * on Chooser's lock and clears busy.
 */
package unnamed;

final class ChoiceTask implements Runnable {
	private final Boolean flag;
	private final Chooser owner;

	ChoiceTask(Chooser owner, Boolean boo) {
		this.owner = owner;
		flag = boo;
	}

	public final void run() {
		boolean redraw = false;
		int turn = Chooser.getMode();
		if (flag.booleanValue()) {
			turn = Chooser.switchMode(turn);
		}
		int[] seq = new int[2];
		seq[0] = turn;
		// For a mode other than 1 or 2, the second attempt uses 0.
		if (turn == 1) {
			seq[1] = 2;
		} else if (turn == 2) {
			seq[1] = 1;
		}
		for (int i = 0; i < 2; i++) {
			turn = seq[i];
			redraw = Chooser.tryMode(owner, turn);
			Chooser.setSucceeded(redraw);
			if (redraw) {
				break;
			}
		}
		Chooser.setSucceeded(redraw);
		if (redraw) {
			Chooser.applyMode(owner, turn);
		} else {
			Chooser.applyMode(owner, 1);
		}
		synchronized (Chooser.getLock()) {
			Chooser.getLock().notifyAll();
		}
		Chooser.setBusy(false);
	}
}
