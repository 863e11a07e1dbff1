package unnamed;

import java.util.Vector;

/**
 * What BrowserController asks of the screen that shows it (ProgressPage).
 */
public interface PageHost {
    /** A new document replaced the shown one. */
    void onDocumentReady();

    /** Paint the scroll bar area again. */
    void updateScrollBar();

    /** Up was pressed at the top of the page: focus moves out of the page. */
    void onTopReached();

    /** Repaint a region given in view coordinates. */
    void repaint(int x, int y, int width, int height);

    /** Repaint everything. */
    void repaintAll();

    /** Show a dialog (mode = MessageType). */
    void showDialog(String text, int mode);

    /** Open a URL in a new tab; false if none could be added. */
    boolean openInNewTab(String url);

    /** The in-page address bar was activated. */
    void showUrlBox();

    /** Offer the saved accounts for a login field; false if there are none. */
    boolean offerSavedLogin();

    /** Call a number. */
    void dial(String number);

    /** Send an SMS. */
    void sendSms(String number, String body);

    /** Ask to save the account used in a login form; true if asked (the submit waits for the answer). */
    boolean confirmLogin(String user, String password);

    /** Error and warning prompts. */
    void showError(String text);

    /**
     * Warning prompt, the counterpart of showError.
     */
    void showWarning(String text);

    /** A short notice (a toast when flag is false). */
    void showNotice(String text, boolean flag);

    /** Edit a field in a TextBox; the result comes back through setFocusValue. */
    void showTextBox(String title, String value, boolean password, String format, int maxLength);

    /** Choose a file for an upload field; the result comes back through setInputValue. */
    void chooseFile();

    /** The home page has loaded. */
    void showHint();

    /** Loader events (progress, title, done...). */
    void handleServerReply(int code, Vector params);

    /** A load failed. */
    void onLoadResult(int code, String message);

    /** Install a downloaded package; 0 when done. */
    int installPackage(byte[] data);

    /** A download into a file ended: 0 done, 1 out of space, else failed. */
    void onDownloadFinished(int state, String fileName);

    /** Page information of the server (code, message) for the message strip. */
    void showSubPage(int code, String message);

    /** Dragging began a text selection. */
    void onSelectionStart();

    /** A page was visited: add it to the History list. */
    void recordVisit(String title, String url);

    /** A file offered by the server (name, url). */
    void offerDownload(String name, String url);
}
