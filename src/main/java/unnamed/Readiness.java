package unnamed;

/**
 * Told by UrlCodec that the MIDlet may start.
 */
public interface Readiness {
	void markReady();
}
