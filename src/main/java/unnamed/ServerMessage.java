package unnamed;

import java.util.Vector;

/**
 * Answer of a server-message request (type 101): a state and "name=count" entries, each with a
 * result code (0 = ok).
 */
public final class ServerMessage {
	public int state;
	public Vector entries;
	/**
	 * Result code of each entry; 0 is ok.
	 */
	public int[] results;
}
