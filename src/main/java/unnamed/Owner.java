package unnamed;

/**
 * Owner of TaskTimer jobs; called when a job's time has come.
 */
public interface Owner {
	/**
	 * job is the TaskTimer entry whose time has come.
	 */
	void onTimerFired(int code, ItemInfo job);
}
