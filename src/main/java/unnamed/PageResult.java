package unnamed;

/**
 * What the loader hands to BrowserController for a page (104), a download chunk (102) or a
 * package (105).
 */
public final class PageResult {
    /**
     * Names the request this result belongs to.
     */
    public String requestId;
    public byte[] data;
    /** Last part of the answer. */
    public boolean complete;
    public DocumentBuffer document;
    public Object responseHeaders;
    public String title, baseUrl, url, charset;
    public ResponseInfo responseInfo;
}
