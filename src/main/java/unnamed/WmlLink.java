package unnamed;

/**
 * A WML task target: the id that onevent and anchor elements refer to (attribute 201) and its href.
 */
public final class WmlLink {
    public int id;
    /**
     * The target address, kept exactly as given.
     */
    public String href;

    public WmlLink(int id, String href) {
        this.id = id;
        this.href = href;
    }
}
