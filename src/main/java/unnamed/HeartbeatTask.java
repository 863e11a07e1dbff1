/*
 * While reader.running holds, adds one tick about every 500 ms and repaints the application
 * controller.
 */
package unnamed;

final class HeartbeatTask implements Runnable {
	private final ProgressTracker reader;

	HeartbeatTask(ProgressTracker reader) {
		this.reader = reader;
	}

	public final void run() {
		while (reader.running) {
			try {
				reader.ticks++;
				Thread.sleep(500);
			} catch (InterruptedException ignored) {
			}
			AppController.instance().repaint();
		}
	}
}
