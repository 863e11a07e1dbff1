package unnamed;

/**
 * Told which entry the user picked in a FileBrowser: the name, and the folder it is in.
 */
public interface Download {
	/**
	 * The name comes first, then the folder that holds it.
	 */
	void begin(String name, String path);
}
