package unnamed;

import java.util.Vector;

/**
 * What BrowserController asks of the screen that shows it (ProgressPage).
 */
public interface PageHost {
    /** A new document replaced the shown one. */
    void onCallSettings();

    /** Paint the scroll bar area again. */
    void refreshPage();

    /** Up was pressed at the top of the page: focus moves out of the page. */
    void onBack();

    /** Repaint a region given in view coordinates. */
    void updateBounds(int x, int y, int width, int height);

    /** Repaint everything. */
    void closePage();

    /** Show a dialog (mode = MessageType). */
    void showProgressText(String text, int mode);

    /** Give a URL to the platform; false if it was not taken. */
    boolean submitText(String url);

    /** The in-page address bar was activated. */
    void showHistory();

    /** Offer the saved accounts for a login field; false if there are none. */
    boolean onPlaySound();

    /** Call a number. */
    void sendNumber(String number);

    /** Send an SMS. */
    void sendPair(String number, String body);

    /** Ask to save the account used in a login form; true if asked (the submit waits for the answer). */
    boolean checkSms(String user, String password);

    /** Error and warning prompts. */
    void openUrl(String text);

    void openNumber(String text);

    /** A short notice (a toast when flag is false). */
    void openLink(String text, boolean flag);

    /** Edit a field in a TextBox; the result comes back through setFocusValue. */
    void showTextBox(String title, String value, boolean password, String format, int maxLength);

    /** Choose a file for an upload field; the result comes back through setInputValue. */
    void openMenu();

    /** The home page has loaded. */
    void showHint();

    /** Loader events (progress, title, done...). */
    void handleServerReply(int code, Vector params);

    /** A load failed. */
    void onLoadResult(int code, String message);

    /** Install a downloaded package; 0 when done. */
    int parseBytes(byte[] data);

    /** A download into a file ended: 0 done, 1 out of space, else failed. */
    void showPushError(int state, String fileName);

    /** Page information of the server (code, message) for the message strip. */
    void showSubPage(int code, String message);

    /** Dragging began a text selection. */
    void onPlayAgain();

    /** The page was redirected. */
    void openHomepage(String from, String to);

    /** A file offered by the server (name, url). */
    void sendSms(String name, String url);
}
