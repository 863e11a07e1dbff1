package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The loading session: live tasks by task id and requests by request id, the page and image
 * caches, the job queue, the queued-request table and the event bus.
 */
public final class SessionManager {
	private static SessionManager instance;
	public ResourceCache urlCache = new ResourceCache();
	public ResourceCache entryCache = new ResourceCache();
	public TaskTimer jobQueue = new TaskTimer();
	public EventListener listener = new EventListener();
	public Object config;
	public Object queueLock = new Object();
	/** window id -> Vector of requests parked for that window */
	public Hashtable queuedRequests = new Hashtable();
	private Hashtable tasks = new Hashtable();
	private Hashtable requests = new Hashtable();

	/**
	 * Synchronized so two threads starting together still share one instance.
	 */
	public static synchronized SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	public final SessionManager getController() {
		return this;
	}

	public final void addTask(DownloadTask task) {
		// taskId must not be null, since Hashtable rejects null keys; a task with the same id
		// replaces the earlier one.
		tasks.put(task.taskId, task);
	}

	public final void addRequest(HttpRequest request) {
		requests.put(request.requestId, request);
	}

	public final DownloadTask findTask(String taskId) {
		// The null test is needed because Hashtable.get throws on a null key.
		return taskId == null ? null : (DownloadTask) tasks.get(taskId);
	}

	public final HttpRequest findRequest(String requestId) {
		return requestId == null ? null : (HttpRequest) requests.get(requestId);
	}

	/** Removes and returns the request. */
	public final HttpRequest takeRequest(String requestId) {
		// Same null guard as findRequest; the request leaves the table.
		return requestId == null ? null : (HttpRequest) requests.remove(requestId);
	}

	/** Ends a task whose answer needs no handling: the task and its requests are dropped. */
	public final void finishTask(String taskId) {
		DownloadTask task = findTask(taskId);
		if (task != null) {
			releaseTask(task, false);
		}
	}

	/**
	 * Drops a task. A task that is not cancelled stays while its page's images are still loading;
	 * the last image answer releases it.
	 */
	public final synchronized void releaseTask(DownloadTask task, boolean cancelled) {
		// A cancelled task goes at once; otherwise this returns while images are pending, and the
		// last image answer calls it again.
		if (cancelled) {
			task.cancel();
		} else if (ResourceLoader.getInstance().hasPending(task)) {
			return;
		}
		// The task's requests leave the request table before the task does, so no request id
		// outlives its task.
		java.util.Enumeration e = task.requests.keys();
		while (e.hasMoreElements()) {
			requests.remove(e.nextElement());
		}
		tasks.remove(task.taskId);
	}

	/** Parks a request under its window. */
	public final void queueRequest(String windowId, HttpRequest request) {
		// The lock covers get-then-put, so two threads cannot each make a Vector for one window
		// and lose a request.
		synchronized (queueLock) {
			Vector v = (Vector) queuedRequests.get(windowId);
			if (v == null) {
				queuedRequests.put(windowId, v = new Vector());
			}
			v.addElement(request);
		}
	}

	/** Records a visited page in the History list, through the window's controller. */
	public final void recordVisit(String windowId, String referer) {
		DownloadTask task = ResourceLoader.getInstance().current(windowId);
		BrowserController target = listener.find(windowId);
		// Nothing is recorded without a current task, a controller for the window and an address.
		if (task != null && target != null && task.url != null) {
			target.recordVisit(task.title, task.url);
		}
	}

	/** Code 2: memory ran out; the caches are emptied so the page can go on. */
	public final void handleError(int code, boolean fatal) {
		// Both caches are emptied before System.gc so their entries can be collected.
		urlCache.clear();
		entryCache.clear();
		System.gc();
	}
}
