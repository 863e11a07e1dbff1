package unnamed;

/**
 * A card action found while parsing: type 1 timer, 2 enter-forward, 3 enter-backward.
 */
public final class LinkItem {
	public byte type;
	/**
	 * Address the action leads to; type says when it fires.
	 */
	public String url;

	public LinkItem(byte type, String url) {
		this.type = type;
		this.url = url;
	}
}
