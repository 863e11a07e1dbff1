package unnamed;

/**
 * Page information that came with an answer: a code and message for the page's message strip
 * (code 0 = none) and the content it belongs to.
 */
public final class ResponseInfo {
    /**
     * Zero leaves the message strip empty, whatever message holds.
     */
    public int code;
    public String message;
    public byte[] content;
}
