package unnamed;

import java.util.Vector;

/**
 * One cached item: kind 1 a page (content and headers), kind 2 an image (data, its source address
 * as written in the page and the server's hash of it).
 */
public final class CacheEntry {
	public byte kind;
	public String windowId;
	public String key;
	public String url;
	public byte[] content;
	public Vector responseHeaders;
	public String source;
	public byte[] data;
	public short hash;
	public int storage;
	/** Pages that use this image. */
	public Vector urls;

	public CacheEntry(byte kind) {
		this.kind = kind;
	}

	/**
	 * Page form: the image fields stay null or 0.
	 */
	public CacheEntry(byte kind, String windowId, String key, String url, byte[] content) {
		this.kind = kind;
		this.windowId = windowId;
		this.key = key;
		this.url = url;
		this.content = content;
	}
}
