/*
 * Timer job that reschedules itself every 500 ms and subtracts 500 from each queued ItemInfo's
 * limit. When a limit reaches zero it is reloaded from baseValue and step is decreased, except for
 * the -2147483647 sentinel. An entry is dropped when its step reaches zero. Level-1 entries call
 * their owner on every expiry. All access to tasks goes through lock.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class TaskTimer extends TimerTask {
	public Object lock = new Object();
	public Vector tasks = new Vector();
	public Timer timer = new Timer();

	public TaskTimer() {
		try {
			timer.schedule(this, 500, 500);
		} catch (IllegalStateException e) {
			return;
		}
	}

	public final void addTask(ItemInfo task) {
		synchronized (lock) {
			tasks.addElement(task);
			lock.notifyAll();
		}
	}

	public final void run() {
		synchronized (lock) {
			// With no tasks, the timer thread blocks here until addTask calls notifyAll.
			if (tasks.size() <= 0) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
			try {
				for (int i = 0; i < tasks.size(); i++) {
					ItemInfo task = (ItemInfo) tasks.elementAt(i);
					task.limit -= 500;
					if (task.limit <= 0) {
						task.limit = task.baseValue;
						if (task.step != -2147483647) {
							task.step--;
							if (task.step <= 0) {
								// The entry is removed on the expiry that brings step to 0, and
								// that expiry still notifies its owner. Example: step 2 fires
								// twice. The i-- revisits the element shifted into this slot.
								tasks.removeElementAt(i);
								i--;
							}
						}
						try {
							switch (task.level) {
							case 1:
								task.owner.onTimerFired(task.code, task);
							}
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Removes every entry whose tag equals label; a null label does nothing.
	 */
	public final void removeTask(String label) {
		if (label == null) {
			return;
		}
		synchronized (lock) {
			for (int i = 0; i < tasks.size(); i++) {
				ItemInfo item = (ItemInfo) tasks.elementAt(i);
				if (label.equals(item.tag)) {
					tasks.removeElementAt(i);
					i--;
				}
			}
		}
	}
}
