package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The page loader of all windows (window = a controller's tag). It makes a DownloadTask for each
 * load, registers task and request in the SessionManager, sends the request through the Chooser
 * (channel 1) and hands the answers to the WapDispatcher. After a page it fetches the page's
 * images.
 */
public final class ResourceLoader implements Owner, Listener {
	private static ResourceLoader instance;
	/** window id -> requests parked for it (the SessionManager's queued-request table) */
	public Hashtable queuedRequests;
	public int serverState;
	public Vector formats;
	public short quality;
	private SessionManager store;
	private Chooser registeredOn;
	/** window id -> its current page task */
	private Hashtable windows = new Hashtable();
	/** task ids whose error page is being shown */
	private Vector errorPages = new Vector();

	private ResourceLoader() {
		store = SessionManager.getInstance();
		// This is the SessionManager's own table, so the removal in release acts on it.
		queuedRequests = store.queuedRequests;
	}

	public static synchronized ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	private synchronized Chooser chooser() {
		Chooser c = Chooser.getInstance();
		// Registers for channel 1 once per Chooser instance, and again if getInstance returns a
		// different one.
		if (c != registeredOn) {
			c.register((byte) 1, this);
			registeredOn = c;
		}
		return c;
	}

	public final DownloadTask current(String windowId) {
		return windowId == null ? null : (DownloadTask) windows.get(windowId);
	}

	private static DownloadTask newTask(String windowId, String url, String taskId) {
		DownloadTask task = new DownloadTask();
		task.windowId = windowId;
		if (taskId != null) {
			task.taskId = taskId;
		}
		task.setUrl(url);
		return task;
	}

	/** Loads a request for the window; a page (type 50 or 55) replaces the window's current one. */
	public final void load(String windowId, HttpRequest request) {
		// Type 50 is loaded as a page (55). Only pages are recorded in history.
		if (request.type == 50) {
			request.type = 55;
		}
		DownloadTask task = newTask(windowId, request.url, null);
		task.silent = request.silent;
		task.recordHistory = request.type == 55;
		start(task, request);
	}

	private void start(DownloadTask task, HttpRequest request) {
		if (StringUtils.urlEquals(request.url, Defaults.HOME_URL)) {
			// The home page is built in (as type 1 shows it): it is answered here, not by the network.
			task.recordHistory = false;
			setCurrent(task);
			show(task, Settings.defaultPage());
			return;
		}
		if (request.type == 55) {
			setCurrent(task);
		}
		register(task, request);
		if (!task.silent) {
			// Pages report 510, type 56 reports 600 and type 57 reports 710. Other types, such as
			// images (52), report nothing.
			int code = request.type == 56 ? 600 : request.type == 57 ? 710 : request.type == 55 ? 510 : 0;
			if (code != 0) {
				store.listener.report(code, task.windowId, task.taskId, null, 5);
			}
		}
		chooser().enqueue(request);
	}

	private void setCurrent(DownloadTask task) {
		// An unfinished load that the new page replaces is stopped.
		DownloadTask old = (DownloadTask) windows.put(task.windowId, task);
		if (old != null && old != task && !old.isDone()) {
			store.releaseTask(old, true);
		}
	}

	private void register(DownloadTask task, HttpRequest request) {
		// The window and task ids are set before the request is registered, so the store files it
		// under them.
		request.windowId = task.windowId;
		request.taskId = task.taskId;
		task.requests.put(request.requestId, request);
		store.addTask(task);
		store.addRequest(request);
	}

	/** Shows page bytes (a history entry's saved content) in the window. */
	public final void loadCached(String windowId, byte[] data, int fontSize) {
		BrowserController bc = store.listener.find(windowId);
		DownloadTask task = newTask(windowId, bc == null ? "" : bc.currentEntry.finalUrl, null);
		task.backward = bc != null && bc.navDirection == 1;
		setCurrent(task);
		show(task, data);
	}

	/** Type 1: [window, bytes] shows raw page bytes (the home page). Type 2: [window, url, referer, method, body, request id] loads a history entry again. */
	public final void submit(LoaderCommand command) {
		Vector args = command.args;
		String windowId = (String) args.elementAt(0);
		if (command.type == 1) {
			DownloadTask task = newTask(windowId, Defaults.HOME_URL, null);
			setCurrent(task);
			show(task, (byte[]) args.elementAt(1));
		} else if (command.type == 2) {
			HttpRequest request = new HttpRequest((String) args.elementAt(1));
			if (args.elementAt(2) != null) {
				request.setHeader("Referer", (String) args.elementAt(2));
			}
			if (args.elementAt(3) != null) {
				request.method = (String) args.elementAt(3);
			}
			request.body = (byte[]) args.elementAt(4);
			DownloadTask task = newTask(windowId, request.url, (String) args.elementAt(5));
			BrowserController bc = store.listener.find(windowId);
			task.backward = bc != null && bc.navDirection == 1;
			start(task, request);
		}
	}

	/** Parses the bytes as the task's page at once, as if they had come in one answer. */
	private void show(DownloadTask task, byte[] data) {
		HttpRequest request = new HttpRequest(55, task.url, null);
		request.data = data;
		// bytesReceived equals bytesTotal, so the dispatcher takes the data as one complete
		// answer.
		request.bytesReceived = request.bytesTotal = data == null ? 0 : data.length;
		request.cached = true;
		register(task, request);
		WapDispatcher.getInstance().handleResponse(request, true, true);
		loadImages(task);
	}

	/** Dispatch 100: the error page markup replaces what the task's page showed. */
	public final void showMarkup(String windowId, String taskId, String markup) {
		DownloadTask task = store.findTask(taskId);
		// errorPages stops a second error page for the same task while one is being shown. It is
		// cleared in finally, so a later error can still show.
		if (task == null || errorPages.contains(taskId)) {
			return;
		}
		errorPages.addElement(taskId);
		try {
			task.document = null;
			task.recordHistory = false;
			show(task, markup.getBytes("UTF-8"));
		} catch (Exception e) {
		} finally {
			errorPages.removeElement(taskId);
		}
	}

	/** A follow-up load (redirect, timer) of a window, through its controller. */
	public final void fetch(String windowId, String taskId, String url, String referer) {
		BrowserController target = store.listener.find(windowId);
		if (target != null) {
			target.loadForTag(windowId, url, referer);
		}
	}

	/** A card's enter-forward or enter-backward load; with record it is a new history step. */
	public final void submit(String windowId, HttpRequest request, boolean record, boolean replace) {
		BrowserController target = store.listener.find(windowId);
		if (record && target != null) {
			target.loadRequest(request);
		} else {
			load(windowId, request);
		}
	}

	public final void onTimerFired(int code, ItemInfo job) {
		DownloadTask task = current(job.tag);
		if (task != null && task.taskId.equals(job.taskId)) {	// the page that set the timer is still shown
			fetch(job.tag, job.taskId, job.detail, job.referer);
		}
	}

	/** Stops the window's page load. */
	public final void finish(String windowId, String url) {
		DownloadTask task = current(windowId);
		if (task != null && !task.isDone()) {
			store.releaseTask(task, true);
			Vector v = new Vector(1);
			v.addElement(task.url);
			store.listener.report(518, windowId, task.taskId, v, 5);
		} else if (task != null) {
			store.releaseTask(task, true);
		}
	}

	/** Forgets the saved copy of a page the window no longer shows. */
	public final void discard(String windowId, String url) {
		store.entryCache.remove(DownloadTask.makeKey(windowId, url, null));
	}

	/** The window is closed: its loads stop and its cached pages go. */
	public final void release(String windowId) {
		// The task is released before the caches are emptied.
		DownloadTask task = (DownloadTask) windows.remove(windowId);
		if (task != null) {
			store.releaseTask(task, true);
		}
		queuedRequests.remove(windowId);
		store.entryCache.removeWindow(windowId);
		store.urlCache.removeWindow(windowId);
	}

	public final boolean canLoad(String windowId, String url) {
		int scheme = ResourceCache.schemeOf(url);
		return scheme == 1 || scheme == 5;
	}

	/** Image formats (101, 102) and quality the user allows. */
	public final void apply(Vector formats, short quality) {
		this.formats = formats;
		this.quality = quality;
	}

	/** True while some image of the task is still on its way. */
	public final boolean hasPending(DownloadTask task) {
		// A cancelled task never counts as pending. An image is pending while the store still
		// holds its request.
		if (task.cancelled) {
			return false;
		}
		java.util.Enumeration e = task.requests.elements();
		while (e.hasMoreElements()) {
			HttpRequest r = (HttpRequest) e.nextElement();
			if (r.type == 52 && store.findRequest(r.requestId) != null) {
				return true;
			}
		}
		return false;
	}

	/** Requests the images (element type 36, source attribute 148) of a parsed page. */
	private void loadImages(DownloadTask task) {
		// Runs only after a document is parsed. It is called again for each finished page.
		if (!Settings.showImages || task.cancelled || task.document == null || task.document.nodes == null) {
			return;
		}
		String base = task.baseUrl != null ? task.baseUrl : task.url;
		String key = DownloadTask.makeKey(task.windowId, task.url, null);
		Vector seen = new Vector();
		for (int i = 0; i < task.document.nodes.size(); i++) {
			WmlElement e = (WmlElement) task.document.nodes.elementAt(i);
			String src = e.type == 36 ? e.getAttribute((short) 148) : null;
			// Duplicates are found by the raw src, before resolving.
			if (src == null || src.length() == 0 || seen.contains(src)) {
				continue;
			}
			seen.addElement(src);
			String abs = ResourceCache.resolve(src, base);
			int scheme = ResourceCache.schemeOf(abs);
			if (scheme != 1 && scheme != 5) {
				continue;
			}
			// An image already cached is not fetched again. It gains this page as a holder, so it
			// stays while the page holds it.
			if (store.urlCache.find(abs) != null) {
				store.urlCache.addReference(key, abs);
				continue;
			}
			HttpRequest request = new HttpRequest(52, abs, null);
			request.resourceUrl = src;
			request.setHeader("Referer", task.url);
			register(task, request);
			chooser().enqueue(request);
		}
	}

	// ---- transport callbacks (channel 1) ----

	public final void onMessage(HttpRequest request) {
		int n = request.data == null ? 0 : request.data.length;
		// A negative bytesTotal (size unknown) never counts as finished here.
		boolean finished = request.bytesTotal >= 0 && request.bytesReceived >= request.bytesTotal;
		// The second argument is true when data holds every byte received so far.
		WapDispatcher.getInstance().handleResponse(request, request.bytesReceived <= n, finished);
		if (finished && request.type == 55) {
			DownloadTask task = current(request.windowId);
			// Images are fetched only if the finished page is still the window's current one.
			if (task != null && task.taskId.equals(request.taskId)) {
				loadImages(task);
			}
		} else if (finished && (request.type == 56 || request.type == 57)) {
			// The dispatcher leaves finished data and file tasks in place.
			DownloadTask task = store.findTask(request.taskId);
			if (task != null) {
				store.releaseTask(task, false);
			}
		}
	}

	public final void onHeaders(int code, HttpRequest request, Vector values) {
		WapDispatcher.getInstance().onStatus(code, request, values);
	}

	public final void onFailure(int code, HttpRequest request, String message) {
		if (request.type == 52) {
			// A missing image only leaves its place empty.
			store.takeRequest(request.requestId);
			DownloadTask task = store.findTask(request.taskId);
			if (task != null && task.isDone()) {
				store.releaseTask(task, false);
			}
			return;
		}
		WapDispatcher.getInstance().onError(code, request, message);
	}
}
