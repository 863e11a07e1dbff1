/*
 * Routes HTTP responses, status callbacks and errors for download tasks into parsing, caching and
 * listener events. handleResponse is the entry point. It parks queued requests in the shared
 * SessionManager queues. Other requests are matched to their task by id and handled by request
 * type: incremental parsing through parseContent and publishPage, image caching, download
 * hand-off, or data and file progress. When a task is done, processActions schedules its timer and
 * enter links, and processHeaders applies Content-Type charset and Refresh headers. A single
 * instance comes from getInstance, and all parsing is serialized on one lock.
 */
package unnamed;

import java.util.Vector;

public final class WapDispatcher {
	/**
	 * Shared by every instance, and derived once from the idle timeout scaled by 5/4.
	 */
	private static long expireInterval;
	/**
	 * Absolute deadline in milliseconds; resetTimer and keepAlive move it forward, and
	 * getExpireTime exposes it.
	 */
	private long expireTime;
	/**
	 * Monitor held by parseContent, so at most one parse runs at a time across all tasks.
	 */
	private final Object lock;
	private SessionManager engine;
	private SessionManager store;
	private ResourceLoader loader;
	private ResourceCache urlCache;
	private ResourceCache entryCache;
	private TaskTimer jobQueue;
	private EventListener listener;
	private static WapDispatcher instance;
	
	static {
		// Multiplying before dividing keeps integer precision; an idle timeout of 8000 gives
		// 8000*5/4 = 10000.
		WapDispatcher.expireInterval = Defaults.idleTimeout * 5 / 4;
		WapDispatcher.instance = null;
	}
	
	protected WapDispatcher() {
		this.lock = new Object();
		this.engine = SessionManager.getInstance();
		this.urlCache = this.engine.urlCache;
		this.entryCache = this.engine.entryCache;
		this.jobQueue = this.engine.jobQueue;
		this.listener = this.engine.listener;
		this.store = SessionManager.getInstance();
		this.loader = ResourceLoader.getInstance();
		// Sets the deadline at construction, so getExpireTime is meaningful before any keepAlive
		// call.
		this.resetTimer();
	}
	
	/**
	 * Creates the instance on first call and returns the same one afterwards.
	 */
	protected static WapDispatcher getInstance() {
		if (WapDispatcher.instance == null) {
			WapDispatcher.instance = new WapDispatcher();
		}
		return WapDispatcher.instance;
	}
	
	public final void resetTimer() {
		this.expireTime = System.currentTimeMillis() + WapDispatcher.expireInterval;
	}
	
	public final void keepAlive() {
		this.resetTimer();
	}
	
	/**
	 * The finished flag marks the last chunk of a response, and restart forces a fresh parser for
	 * the task. Early returns inside the try still run the finally block, which reports the URL of
	 * done tasks, releases them when flagged, and dispatches 5009 while notifyDone is still true.
	 */
	public final void handleResponse(final HttpRequest request, final boolean restart, final boolean finished) {
		boolean release = false;
		DownloadTask task = null;
		String windowId = null;
		// the finished event (5009) is not sent for data, file and fully handled responses
		boolean notifyDone = true;
		// Inside this branch request is null, so nothing is dispatched and the method only
		// returns.
		if (request == null) {
			return;
		}
		try {
			// Captured before any branch can throw, so the finally block can still address the
			// 5009 event to the right window.
			windowId = request.getWindowId();
			// Queued requests are not parsed here. Type 55 is re-queued through queueRequest and
			// reported with its Referer, type 52 joins the per-window vector, and the task is
			// finished in every case.
			if (request.isQueued()) {
				if (request.getType() == 55) {
					this.store.queueRequest(request.getWindowId(), request);
					final String referer = request.getHeader("Referer");
					this.reportRedirect(request.getWindowId(), request.getTaskId(), request.getRequestUrl(), referer);
				}
				else if (request.getType() == 52) {
					// keep the request queued under its window
					final String key = request.getWindowId();
					if (key != null) {
						synchronized (this.store.queueLock) {
							Vector vector;
							// Get-or-create: a window's existing vector is reused, so its requests
							// stay in arrival order.
							if (this.store.queuedRequests.containsKey(key)) {
								vector = (Vector)this.store.queuedRequests.get(key);
							}
							else {
								vector = new Vector();
							}
							vector.addElement(request);
							this.store.queuedRequests.put(key, vector);
						}
					}
				}
				this.engine.finishTask(request.getTaskId());
			}
			else {
				// Type 101 needs no task; the early return leaves task null, so finally only
				// dispatches 5009.
				if (request.getType() == 101) {
					this.handleServerMessage(request);
					return;
				}
				task = this.store.findTask(request.getTaskId());
				// An unknown task id still finishes the task entry and, through finally,
				// dispatches 5009.
				if (task == null) {
					this.engine.finishTask(request.getTaskId());
					return;
				}
				HttpRequest pending;
				// The last chunk removes the request from the store, so onStatus, which looks
				// requests up by id, ignores later callbacks for it.
				if (finished) {
					pending = this.store.takeRequest(request.getRequestId());
				}
				else {
					pending = this.store.findRequest(request.getRequestId());
				}
				// Types 55, 56 and 57 are dropped when their request is no longer tracked, for
				// example after onError took it; other types go on.
				if (pending == null && (request.getType() == 55 || request.getType() == 56 || request.getType() == 57)) {
					return;
				}
				task.responseInfo = request.responseInfo;
				if (request.getType() == 55) {
					if (!task.cancelled) {
						task.setUrl(request.getUrl());
						task.responseHeaders = request.responseHeaders;
						int length = 0;
						byte[] body;
						// The decoded body is preferred, and the raw body is the fallback.
						if (request.getDecodedBody() != null) {
							body = request.getDecodedBody();
						}
						else {
							body = request.getRawBody();
						}
						// length stays 0 for a null body, and that blocks both partial publishing
						// and cache updates below.
						if (body != null) {
							length = body.length;
						}
						this.parseContent(task, body, restart, finished);
						// loaded only turns true in parseContent on the last chunk. Event 512
						// carries the size in whole kilobytes, so 5000 bytes report "4".
						if (task.loaded) {
							task.markLoaded();
							if (!task.silent) {
								final Vector<String> vector = new Vector<String>(1);
								vector.addElement(String.valueOf(request.getContentLength() / 1024L));
								this.listener.report(512, request.getWindowId(), request.getTaskId(), vector, 5);
							}
						}
						if (!task.cancelled) {
							if (finished) {
								this.listener.report(514, task.windowId, task.taskId, null, 5);
								// A finished page with at least one node is published; an empty
								// document shows error page 5008 instead. Silent tasks are marked
								// done before publishing.
								if (task.document != null && task.document.nodes != null && task.document.nodes.size() > 0) {
									if (task.silent) {
										task.setDone(true);
										this.publishPage(task);
									}
									else {
										this.publishPage(task);
									}
								}
								else {
									this.showErrorPage(task, 5008);
								}
							}
							else if (length > 0) {
								this.publishPage(task);
							}
						}
						if (Settings.verbose && !task.silent && finished && !request.isCached()) {
							this.listener.report(515, task.windowId, task.taskId, null, 5);
						}
						if (length > 0) {
							if (!task.silent) {
								if (task.recordHistory) {
									final String referer = request.getHeader("Referer");
									this.engine.getController().recordVisit(task.windowId, referer);
								}
								byte[] postData = null;
								// Post data joins the cache key only when the final URL equals the
								// requested one, i.e. no redirect changed it.
								if (request.getUrl().equalsIgnoreCase(request.getRequestUrl())) {
									postData = request.getPostData();
								}
								final String key = DownloadTask.makeKey(task.windowId, request.getUrl(), postData);
								byte[] content = null;
								if (task.document != null) {
									content = task.document.content;
								}
								// An existing entry for the key is updated in place; otherwise a
								// type-1 entry is added with the parsed content.
								final CacheEntry entry = this.entryCache.find(key);
								if (entry == null) {
									final CacheEntry created = new CacheEntry((byte)1, task.windowId, key, request.getUrl(), content);
									created.responseHeaders = request.responseHeaders;
									this.entryCache.add(created);
								}
								else {
									entry.responseHeaders = request.responseHeaders;
									entry.content = content;
								}
							}
						}
					}
				}
				else if (request.getType() == 52) {
					this.onImageLoaded(task, request);
				}
				else {
					// Type 54 is marked done and released, and its URL and file name go out as
					// event 1004. notifyDone stays true, so 5009 follows in finally.
					if (request.getType() == 54) {
						release = true;
						task.setDone(true);
						final String url = request.getUrl();
						final String fileName = StringUtils.getFileName(url, request.getHeader("Content-Disposition"));
						final Vector<String> vector = new Vector<String>(2);
						vector.addElement(url);
						vector.addElement(fileName);
						this.listener.dispatch(1004, windowId, request.getTaskId(), vector, 5);
						return;
					}
					// Types 56 and 57 clear notifyDone before returning, so no 5009 is sent for
					// them.
					if (request.getType() == 56) {
						this.handleDataResponse(task, request, finished);
						notifyDone = false;
						return;
					}
					if (request.getType() == 57) {
						this.handleFileResponse(task, request, finished);
						notifyDone = false;
						return;
					}
				}
				// Reached only by type 55, type 52 and types other than 54, 56 and 57.
				if (task.cancelled) {
					release = true;
				}
				// A finished cached response completes the task immediately.
				if (request.isCached() && finished) {
					task.setDone(true);
					if (Settings.verbose) {
						final Vector<String> vector = new Vector<String>(2);
						vector.addElement(String.valueOf(task.imageCount));
						vector.addElement(String.valueOf(task.imageCount));
						this.listener.report(517, task.windowId, task.taskId, vector, 5);
					}
				}
				// A done task first fetches any pending redirect URL, unless silent, and then runs
				// its actions. Event 1005 with title and URL goes out only when processActions
				// started no navigation.
				if (task.isDone()) {
					release = true;
					if (!task.cancelled) {
						if (task.pendingUrl != null && !task.silent) {
							final String pendingUrl = task.pendingUrl;
							this.loader.fetch(task.windowId, task.taskId, pendingUrl, task.baseUrl);
							task.pendingUrl = null;
						}
						if (!this.processActions(task)) {
							final Vector<String> vector = new Vector<String>(2);
							vector.addElement(task.title);
							vector.addElement(task.url);
							this.listener.dispatch(1005, windowId, request.getTaskId(), vector, 5);
						}
					}
				}
				notifyDone = false;
			}
		}
		catch (Exception ex) {
			if (request != null && request.getType() == 55) {
				release = true;
				this.showErrorPage(task, 5009);
			}
		}
		catch (OutOfMemoryError outOfMemoryError) {
			release = true;
			SessionManager.getInstance().getController().handleError(2, true);
		}
		catch (Throwable t) {
			release = true;
		}
		finally {
			// Exceptions here are swallowed, so the cleanup can never replace the outcome of the
			// try block.
			try {
				if (task != null) {
					if (task.isDone()) {
						this.reportUrl(task);
					}
					if (release) {
						if (task.cancelled) {
							this.store.releaseTask(task, true);
						}
						else {
							this.store.releaseTask(task, false);
						}
					}
				}
				if (notifyDone && request != null) {
					this.listener.dispatch(5009, windowId, request.getTaskId(), "", 5);
				}
			}
			catch (Exception ex) {}
		}
		// Runs only when the try block did not return early, pausing the thread 5 ms.
		try {
			Thread.sleep(5L);
		}
		catch (InterruptedException ex) {}
	}
	
	/**
	 * The key uses window and page URL without post data, so all images of a page share one key,
	 * stored per source URL. A missing or empty hash header gives 0. A malformed one throws
	 * NumberFormatException into handleResponse's catch, which shows no error page for type 52.
	 */
	private void onImageLoaded(final DownloadTask task, final HttpRequest request) {
		final String key = DownloadTask.makeKey(task.windowId, task.url, null);
		final String source = request.resourceUrl;
		final byte[] data = request.data;
		short hash = 0;
		final String header = request.getHeader("wImgCacheFNV");
		if (header != null && header.length() > 0) {
			hash = Short.parseShort(header);
		}
		final CacheEntry entry = new CacheEntry((byte)2);
		entry.source = source;
		entry.url = request.getRequestUrl();
		entry.data = data;
		entry.hash = hash;
		entry.storage = 2;
		this.urlCache.put(key, source, entry);
		// Incremented before reporting, so the first image reports 1.
		++task.imageCount;
		if (Settings.verbose) {
			final Vector<String> vector = new Vector<String>(2);
			vector.addElement(String.valueOf(task.imageCount));
			vector.addElement(String.valueOf(task.imageCount));
			this.listener.report(516, task.windowId, task.taskId, vector, 5);
		}
		final Vector<String> vector2 = new Vector<String>(3);
		vector2.addElement(request.resourceUrl);
		vector2.addElement(String.valueOf(task.imageCount));
		vector2.addElement(String.valueOf(task.imageCount));
		this.listener.dispatch(101, task.windowId, task.taskId, vector2, 5);
	}
	
	/**
	 * Progress goes out in whole kilobytes: 3072 of 10240 bytes gives "3" and "10". Every chunk is
	 * dispatched as 105 with its complete flag, and the last chunk also marks the task done and
	 * reports 713 with the same figures.
	 */
	private void handleFileResponse(final DownloadTask task, final HttpRequest request, final boolean complete) {
		if (task.cancelled) {
			return;
		}
		final Vector<String> vector = new Vector<String>(2);
		vector.addElement(String.valueOf(request.bytesReceived / 1024L));
		vector.addElement(String.valueOf(request.bytesTotal / 1024L));
		this.listener.report(712, task.windowId, task.taskId, vector, 5);
		if (complete) {
			task.setDone(true);
			this.listener.report(713, task.windowId, task.taskId, vector, 5);
		}
		final PageResult pageResult = new PageResult();
		pageResult.data = request.data;
		pageResult.complete = complete;
		pageResult.requestId = request.requestId;
		final Vector<PageResult> vector2 = new Vector<PageResult>(3);
		vector2.addElement(pageResult);
		this.listener.dispatch(105, task.windowId, task.taskId, vector2, 5);
	}
	
	/**
	 * Same shape as handleFileResponse, with progress 602, completion 603 and result event 102.
	 */
	private void handleDataResponse(final DownloadTask task, final HttpRequest request, final boolean complete) {
		if (task.cancelled) {
			return;
		}
		final Vector<String> vector = new Vector<String>(2);
		vector.addElement(String.valueOf(request.bytesReceived / 1024L));
		vector.addElement(String.valueOf(request.bytesTotal / 1024L));
		this.listener.report(602, task.windowId, task.taskId, vector, 5);
		if (complete) {
			task.setDone(true);
			this.listener.report(603, task.windowId, task.taskId, vector, 5);
		}
		final PageResult pageResult = new PageResult();
		pageResult.data = request.data;
		pageResult.complete = complete;
		pageResult.requestId = request.requestId;
		final Vector<PageResult> vector2 = new Vector<PageResult>(3);
		vector2.addElement(pageResult);
		this.listener.dispatch(102, task.windowId, task.taskId, vector2, 5);
	}
	
	/**
	 * Only requests still tracked and tied to a live task are reported. 5000 and 5002 become 511
	 * and 512 for type 55 only, and are dropped for other types. 5001 becomes 701 for any type,
	 * 5003 is dropped, and every other code passes through unchanged unless the task is cancelled.
	 */
	public final void onStatus(int code, final HttpRequest request, final Vector vector) {
		if (request == null) {
			return;
		}
		if (this.store.findRequest(request.requestId) == null) {
			return;
		}
		final DownloadTask task = this.store.findTask(request.taskId);
		if (task == null) {
			return;
		}
		final int type = request.type;
		switch (code) {
			case 5000: {
				if (type != 55) {
					return;
				}
				code = 511;
				break;
			}
			case 5001: {
				code = 701;
				break;
			}
			case 5002: {
				if (type != 55) {
					return;
				}
				code = 512;
				break;
			}
			case 5003: {
				return;
			}
		}
		if (task.cancelled) {
			return;
		}
		this.listener.report(code, request.windowId, request.taskId, vector, 5);
	}
	
	/**
	 * Taking the request out of the store means each error is handled once, and later responses
	 * for types 55 to 57 are dropped by handleResponse.
	 */
	public final void onError(int code, final HttpRequest request, final String s) {
		if (request == null) {
			return;
		}
		if (this.store.takeRequest(request.requestId) == null) {
			return;
		}
		final DownloadTask task = this.store.findTask(request.taskId);
		if (task == null) {
			return;
		}
		// Codes 6000 through 6005 all collapse into 5001; other codes pass through unchanged.
		switch (code) {
			case 6000:
			case 6001:
			case 6002:
			case 6003:
			case 6004:
			case 6005: {
				code = 5001;
				break;
			}
		}
		final int type = request.type;
		switch (type) {
			case 55: {
				// A non-negative request.errorCode takes precedence; with errorCode -1 and code
				// 6002, the page shows 5001.
				this.showErrorPage(task, (request.errorCode >= 0) ? request.errorCode : code);
				break;
			}
		}
		this.listener.dispatch(code, request.windowId, request.taskId, s, 5);
		if (task.completed) {
			this.reportUrl(task);
		}
		// Page, data and file requests, or completed tasks, are released, always with true as the
		// second argument.
		if (type == 55 || type == 56 || type == 57 || task.completed) {
			this.store.releaseTask(task, true);
		}
	}
	
	/**
	 * Each chunk is appended to the task's buffer and the whole accumulated content is reparsed.
	 * On the last chunk the parser is dropped, so a later response starts fresh, and any redirect
	 * found is resolved against the task URL into pendingUrl, which handleResponse fetches.
	 */
	private void parseContent(final DownloadTask task, final byte[] array, final boolean restart, final boolean finished) {
		// Parsing is serialized; a task's parser is built only on restart or for its first
		// chunk.
		synchronized (this.lock) {
			// Pages of two windows can come in turns, so each task keeps its own parser.
			ContentParser parser = task.parser;
			// A restart builds a new parser but keeps the existing buffer; a buffer is created
			// only when none exists.
			if (parser == null || restart) {
				if (task.document == null) {
					task.document = new DocumentBuffer();
				}
				parser = new ContentParser(task, task.document, SessionManager.getInstance().config);
				task.parser = parser;
			}
			task.document.append(array);
			parser.complete = finished;
			parser.parse(task.document.content);
			if (finished) {
				task.loaded = true;
				task.parser = null;
				if (parser.redirectUrl != null) {
					task.pendingUrl = ResourceCache.resolve(parser.redirectUrl, task.url);
				}
			}
		}
	}
	
	/**
	 * For loaded pages, elements of type 8 are scanned to collect timer and enter actions, the
	 * timer value and a title into the task. The page is then dispatched as 104 on every call that
	 * is not cancelled, partial or not.
	 */
	protected final void publishPage(final DownloadTask task) {
		if (task.cancelled) {
			return;
		}
		if (task.loaded && task.document != null && task.document.nodes != null) {
			for (int i = 0; i < task.document.nodes.size(); ++i) {
				final WmlElement wmlElement = (WmlElement)task.document.nodes.get(i);
				final int tag = wmlElement.getIntAttribute((short)12);
				switch (wmlElement.type) {
					case 8: {
						if (tag == 100) {
							final String event = wmlElement.getAttribute((short)157);
							if (event != null) {
								final String trim = event.trim();
								int actionType;
								if (trim.equalsIgnoreCase("ontimer")) {
									actionType = 1;
								}
								else {
									if (!trim.equalsIgnoreCase("onenterforward") && !trim.equalsIgnoreCase("onenterbackward")) {
										// This break leaves the switch, so an element with any
										// other event name adds no action.
										break;
									}
									actionType = trim.equalsIgnoreCase("onenterforward") ? 2 : 3;
								}
								final int linkId = wmlElement.getIntAttribute((short)201);
								// Only the first link whose id matches is used, and a link without
								// href adds nothing.
								if (linkId != Integer.MIN_VALUE && task.document.links != null) {
									for (int j = 0; j < task.document.links.size(); ++j) {
										final WmlLink wmlLink = (WmlLink)task.document.links.get(j);
										if (linkId == wmlLink.id) {
											if (wmlLink.href != null) {
												task.actions.addElement(new LinkItem((byte)actionType, wmlLink.href));
											}
											break;
										}
									}
								}
							}
							break;
						}
						if (tag != 95) {
							if (tag == 103) {
								// A non-numeric value throws into handleResponse's catch; for type
								// 55 that shows error page 5009.
								task.timerValue = Integer.parseInt(wmlElement.getAttribute((short)160).trim());
							}
							break;
						}
						final String title = wmlElement.getAttribute((short)156);
						// The first non-empty title wins, and later elements cannot replace it.
						if (task.title == null || task.title.length() == 0) {
							task.setTitle(title);
						}
						final String timerUrl = wmlElement.getAttribute((short)184);
						if (timerUrl != null) {
							task.actions.addElement(new LinkItem((byte)1, timerUrl));
						}
						final String forwardUrl = wmlElement.getAttribute((short)198);
						if (forwardUrl != null) {
							task.actions.addElement(new LinkItem((byte)2, forwardUrl));
						}
						final String backwardUrl = wmlElement.getAttribute((short)197);
						if (backwardUrl != null) {
							task.actions.addElement(new LinkItem((byte)3, backwardUrl));
						}
						break;
					}
				}
			}
		}
		final Vector<PageResult> vector = new Vector<PageResult>(2);
		final PageResult pageResult = new PageResult();
		pageResult.document = task.document;
		pageResult.responseHeaders = task.responseHeaders;
		pageResult.title = task.title;
		pageResult.baseUrl = task.baseUrl;
		pageResult.url = task.url;
		pageResult.charset = task.charset;
		pageResult.responseInfo = task.responseInfo;
		pageResult.complete = task.completed;
		vector.addElement(pageResult);
		this.listener.dispatch(104, task.windowId, task.taskId, vector, 5);
	}
	
	protected final void reportRedirect(final String windowId, final String taskId, final String requestUrl, final String referer) {
		final Vector<String> vector = new Vector<String>(2);
		vector.addElement(requestUrl);
		vector.addElement(referer);
		this.listener.report(801, windowId, taskId, vector, 5);
	}
	
	protected final void reportUrl(final DownloadTask task) {
		final Vector<String> vector = new Vector<String>(1);
		vector.addElement(task.url);
		this.listener.report(518, task.windowId, task.taskId, vector, 5);
	}
	
	/**
	 * Returns true when a navigation or an urgent timer job was started; handleResponse then skips
	 * event 1005. processHeaders runs even when there are no actions.
	 */
	private boolean processActions(final DownloadTask task) {
		if (task == null) {
			return false;
		}
		final Vector<ItemInfo> vector = new Vector<ItemInfo>(1);
		boolean started = false;
		if (task.actions != null && task.actions.size() > 0) {
			// Relative links resolve against the task's base URL, or the server base with a
			// trailing slash when none is set.
			final String base = (task.baseUrl != null) ? task.baseUrl : Settings.serverBase + "/";
			for (int i = 0; i < task.actions.size(); ++i) {
				final LinkItem linkItem = (LinkItem)task.actions.elementAt(i);
				switch (linkItem.type) {
					case 1: {
						final int timer = task.timerValue;
						// Delay is timerValue*100, so 30 gives 3000. Links starting with "#" are
						// skipped, and a timer below 10 marks the job urgent.
						final ItemInfo fetchJob = new ItemInfo(linkItem.hashCode(), (byte)1, timer * 100, 1, ResourceLoader.getInstance());
						fetchJob.tag = task.windowId;
						fetchJob.taskId = task.taskId;
						if (!linkItem.url.startsWith("#")) {
							fetchJob.detail = ResourceCache.resolve(linkItem.url, base);
							fetchJob.referer = task.baseUrl;
							if (timer < 10) {
								fetchJob.urgent = true;
							}
							vector.addElement(fetchJob);
						}
						break;
					}
					case 2:
					case 3: {
						// Type 2 submits only when the task is not backward, and type 3 only when
						// it is; both navigate immediately.
						if (linkItem.url != null && ((linkItem.type == 2) ? (!task.backward) : task.backward)) {
							final HttpRequest httpRequest = new HttpRequest(55, ResourceCache.resolve(linkItem.url, base), null);
							httpRequest.setHeader("Referer", base);
							this.loader.submit(task.windowId, httpRequest, true, true);
							started = true;
						}
						break;
					}
				}
			}
			// Cleared so a later call does not schedule the same actions again.
			task.actions.removeAllElements();
			if (vector.size() > 0) {
				for (int j = 0; j < vector.size(); ++j) {
					final ItemInfo fetchJob = vector.elementAt(j);
					if (fetchJob.urgent) {
						started = true;
					}
					this.jobQueue.addTask(fetchJob);
				}
			}
		}
		this.processHeaders(task);
		return started;
	}
	
	/**
	 * "text/vnd.wap.wml; charset=UTF-8; x" yields UTF-8, taken only when "charset=" occurs after
	 * position 0 and no charset is set yet. "5;url=next.wml" schedules next.wml in 5000 ms, and
	 * "5" alone reloads the task URL. A non-numeric delay skips that header. Headers are cleared
	 * afterwards, so each one is applied once.
	 */
	private void processHeaders(final DownloadTask task) {
		if (task.document != null && task.document.headers != null) {
			for (int i = 0; i < task.document.headers.size(); ++i) {
				final HttpHeader httpHeader = (HttpHeader)task.document.headers.elementAt(i);
				if ("Content-Type".equalsIgnoreCase(httpHeader.name)) {
					final String value = httpHeader.value;
					String charset = null;
					if (value != null) {
						final String lower = value.toLowerCase();
						final int index = lower.indexOf("charset=");
						if (index > 0) {
							final int start = index + "charset=".length();
							int end = value.indexOf(';', start);
							if (end < 0) {
								end = value.length();
							}
							charset = value.substring(start, end).trim();
							if (charset.length() <= 0) {
								charset = null;
							}
						}
					}
					if (charset == null) {
						continue;
					}
					if (task.charset != null) {
						continue;
					}
					task.charset = charset.trim();
				}
				else {
					if (!"Refresh".equalsIgnoreCase(httpHeader.name) || httpHeader.value == null) {
						continue;
					}
					final String[] parts = StringUtils.split(httpHeader.value, ";");
					int delay = 0;
					String url = null;
					if (parts.length > 0) {
						try {
							delay = Integer.parseInt(parts[0]) * 1000;
						}
						catch (NumberFormatException ex) {
							continue;
						}
					}
					if (parts.length >= 2) {
						// The "url=" prefix is stripped when present; otherwise the trimmed part
						// is used as is, and an empty result falls back to the task URL.
						if (null != parts[1] && StringUtils.startsWith(url = parts[1].trim(), "url=")) {
							url = url.substring(4);
						}
						if (url == null || url.length() == 0) {
							url = task.url;
						}
					}
					else {
						url = task.url;
					}
					final ItemInfo fetchJob = new ItemInfo(httpHeader.hashCode(), (byte)1, delay, 1, ResourceLoader.getInstance());
					fetchJob.tag = task.windowId;
					fetchJob.taskId = task.taskId;
					fetchJob.detail = ResourceCache.resolve(url, (task.baseUrl != null) ? task.baseUrl : Settings.serverBase + "/");
					fetchJob.referer = task.baseUrl;
					SessionManager.getInstance().jobQueue.addTask(fetchJob);
				}
			}
			task.document.headers.removeAllElements();
		}
	}
	
	/**
	 * Marks the task done and dispatches event 100 with WML markup built from localized message
	 * pieces, with the code shown in the table.
	 */
	private void showErrorPage(final DownloadTask task, final int code) {
		if (task == null) {
			return;
		}
		task.setDone(true);
		final StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\">");
		sb.append(ListPanel.getMessage(320));
		sb.append("<p><table columns=\"2\">");
		sb.append("<tr><td><img localsrc=\"/error_qq.png\" alt=\"Sorry!\"/></td>");
		sb.append(ListPanel.getMessage(321));
		sb.append(code + "</td></tr></table></p>");
		sb.append(ListPanel.getMessage(322));
		sb.append(ListPanel.getMessage(323));
		sb.append(ListPanel.getMessage(324));
		sb.append(ListPanel.getMessage(325));
		sb.append(ListPanel.getMessage(326));
		sb.append(ListPanel.getMessage(327));
		this.listener.dispatch(100, task.windowId, task.taskId, sb.toString(), 5);
	}
	
	protected final long getExpireTime() {
		return this.expireTime;
	}
	
	/**
	 * Stores the server state, then sums the counts of recognized entries into slot 1, while slot
	 * 0 is always 1. The first nonzero result ends the method with no report. Entries
	 * "OffLineMsgNum=3" and "newMentionedNum=2" report {1, 5}, and null entries report {1, 0}.
	 */
	private void handleServerMessage(final HttpRequest httpRequest) {
		final ServerMessage message = httpRequest.serverMessage;
		final Vector vector = new Vector();
		final short[] array = { 1, 0 };
		this.loader.serverState = message.state;
		if (message.entries != null) {
			for (int i = 0; i < message.results.length; ++i) {
				if (message.results[i] != 0) {
					return;
				}
				final short[] counter = parseCounter(new String((byte[])message.entries.elementAt(i)));
				if (counter != null) {
					array[1] += counter[1];
				}
			}
		}
		vector.addElement(array);
		this.listener.report(1006, httpRequest.windowId, httpRequest.taskId, vector, 5);
	}
	
	/**
	 * Needs a name and a value around "="; the value must parse as a short and the name must match
	 * one of the two keys, ignoring case. "OffLineMsgNum=abc" returns null, and "OffLineMsgNum=4"
	 * returns {1, 4}.
	 */
	private static short[] parseCounter(final String s) {
		final short[] array = new short[2];
		final String[] parts;
		if ((parts = StringUtils.split(s, "=")).length < 2) {
			return null;
		}
		try {
			array[1] = Short.parseShort(parts[1]);
		}
		catch (Exception ex) {
			return null;
		}
		if (!"OffLineMsgNum".equalsIgnoreCase(parts[0]) && !"newMentionedNum".equalsIgnoreCase(parts[0])) {
			return null;
		}
		array[0] = 1;
		return array;
	}
}
