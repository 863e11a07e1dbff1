package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The loader's event bus: passes each answer to the BrowserController registered under the
 * window id. dispatch carries results (101, 102, 104, 105 as a Vector whose element 0 is the
 * payload; 100 the markup of an error page; 1004 a file answer: the Download popup; any other code ends the load), report carries events
 * for the status bar and the page (onEvent).
 */
public final class EventListener {
	/**
	 * window id -> BrowserController; registering an id again replaces its controller.
	 */
	private Hashtable targets = new Hashtable();

	public final void register(String windowId, BrowserController target) {
		targets.put(windowId, target);
	}

	/**
	 * Drops every id the target was registered under.
	 */
	public final void unregister(BrowserController target) {
		for (Enumeration e = targets.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			if (targets.get(key) == target) {
				targets.remove(key);
			}
		}
	}

	public final BrowserController find(String windowId) {
		return windowId == null ? null : (BrowserController) targets.get(windowId);
	}

	public final void dispatch(int code, String windowId, String taskId, Object data, int prio) {
		BrowserController target = find(windowId);
		// Answers for a window with no controller are dropped.
		if (target == null) {
			return;
		}
		switch (code) {
		case 100:
			// Code 100 goes to the loader; the controller only has to be registered.
			ResourceLoader.getInstance().showMarkup(windowId, taskId, (String) data);
			break;
		case 101:
		case 102:
		case 104:
		case 105:
			target.onMessage(code, taskId, ((Vector) data).elementAt(0));
			break;
		case 1004: // [url, file name] of an answer that is no page
			// Element 1, the file name, goes first; element 0, the url, second.
			target.onFileOffered((String) ((Vector) data).elementAt(1), (String) ((Vector) data).elementAt(0));
			break;
		case 1005:
			break;
		default:
			// data passes only as a String, otherwise null.
			target.onLoadFinished(code, taskId, data instanceof String ? (String) data : null);
		}
	}

	public final void report(int code, String windowId, String taskId, Vector data, int prio) {
		BrowserController target = find(windowId);
		if (target == null) {
			return;
		}
		if (code == 1006) {
			target.showMessages(data);
		} else {
			target.onEvent(code, data);
		}
	}
}
