package unnamed;

import java.util.Vector;

/**
 * Listener of one window's loads, registered under its session tag; the loader reports back
 * through these calls.
 */
public interface Refreshable {
	void onEvent(int code, Vector params);

	void onMessage(int code, String tag, Object data);

	/**
	 * The tag names the window whose load finished.
	 */
	void onLoadFinished(int code, String tag, String text);

	void onFileOffered(String name, String url);

	void recordVisit(String title, String url);

	/**
	 * The tag names the window to load into; referer may be null.
	 */
	void loadForTag(String tag, String url, String referer);

	void showMessages(Vector messages);

	void removeEntriesFor(String url);
}
