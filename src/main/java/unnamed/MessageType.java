package unnamed;

/**
 * Dialog kinds for PageHost.showDialog: the dialog id whose answer the tab screen acts on.
 */
public final class MessageType {
    /** A question; its confirmation re-sends the pending theme request. */
    public static final int NOTICE = BrowserController2.modeHome;
    /** A plain message with no action. */
    public static final int WARNING = BrowserController2.modeStart;
}
