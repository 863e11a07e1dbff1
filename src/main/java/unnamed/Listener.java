package unnamed;

import java.util.Vector;

/**
 * Transport callbacks of one Chooser channel.
 */
public interface Listener {
	/**
	 * Each callback gets the request it concerns, so one listener can serve several requests.
	 */
	void onMessage(HttpRequest request);

	void onHeaders(int code, HttpRequest request, Vector values);

	void onFailure(int code, HttpRequest request, String message);
}
