package unnamed;

/**
 * One header line: a name and its value.
 */
public final class HttpHeader {
	public String name;
	public String value;

	/**
	 * Leaves name and value null; find() skips entries with a null name.
	 */
	public HttpHeader() {
	}

	public HttpHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
