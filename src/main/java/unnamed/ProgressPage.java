/*
 * Hosts one browser page inside a tab. It routes key, pointer and command input to the page
 * content, paints an optional message box strip above that content, and turns server replies into
 * a status line and progress bar. attachModel must run before most other methods, because it
 * supplies the tab model and creates the content object they use. A message box's height shifts
 * the content down, so pointer, repaint and viewport coordinates add or subtract it.
 * handleServerReply sets progress, statusText and animating, and drawProgressBar reads them on
 * each paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ProgressPage extends BaseScreen implements PairListener, Download, CommandListener, PageHost {

    private BrowserController2 controller;
    public BrowserController content;
    /**
     * Percentage drawn by drawProgressBar; load end, stop, load results and download offers set it
     * to -1, and only at 0 or above can size updates in handleServerReply change it.
     */
    public int progress;
    /**
     * Number of dots appended to the status text, cycling 0 to 3 with each progress bar paint.
     */
    private byte animationFrame;
    private String statusText;
    /**
     * True while the total size is unknown, so drawProgressBar advances progress by itself; a size
     * reply that carries a total clears it.
     */
    private boolean animating;
    private static Command cmdBack = new Command(ListPanel.getMessage(1), Command.BACK, 2);
    private static Command cmdOk = new Command(ListPanel.getMessage(0), Command.OK, 1);
    private static Command cmdPaste = new Command(ListPanel.getMessage(18), Command.SCREEN, 3);
    /**
     * A 5013 or 5014 load prompt held by onLoadResult while this page is not current; onUpdate
     * shows it and resets both fields, with null and -1 meaning nothing is pending.
     */
    private String pendingMessage;
    private int pendingCode;
    /**
     * Message box painted above the content; only a type 1 box receives keys and pointer presses.
     */
    private MessageBox subPage;
    /**
     * True when input focus is on the message box rather than the content; the widget painter is
     * disabled while the box holds focus.
     */
    private boolean subPageActive;
    private String title;
    private TabBase model;
    /**
     * Bit tested and set in the stored flags read by showHint, so the hint appears once.
     */
    private int hintShownBit;

    /**
     * The page starts with no progress bar and no pending prompt; model and content stay null
     * until attachModel.
     */
    public ProgressPage(String title, BrowserController2 controller) {
        this.progress = -1;
        this.pendingMessage = null;
        this.pendingCode = -1;
        this.hintShownBit = 1;
        this.title = title;
        this.controller = controller;
    }

    /**
     * A null title reads as an empty string.
     */
    public final String getTitle() {
        return title == null ? "" : title;
    }

    public final void onEnter() {
    }

    /**
     * Plain key presses are handled as command codes, with -1 passed as extra.
     */
    public final void onKeyPress(int keyCode) {
        onRangeChanged(keyCode, -1);
    }

    public final boolean handleInput(InputEvent event) {
        boolean handled = false;

        // A type 1 box sees each event first: a press inside it moves focus to the box, a press
        // outside returns focus to the content and re-enables the widget painter, and an event the
        // box consumes stops here.
        if (subPage != null && subPage.type == 1) {
            if (event.getType() == 260) {
                if (subPage.bounds.contains(event.x, event.y)) {
                    subPageActive = true;
                } else {
                    subPageActive = false;
                    WidgetPainter widgetPainter;
                    (widgetPainter = Palette.getWidgetPainter()).setEnabled(true);
                }
            }

            handled = subPage.handleEvent(event);

            if (handled) {
                return true;
            }
        }

        // Content coordinates: event y 100, page top 20 and a 30-pixel box give 100 - 20 - 30 =
        // 50.
        int adjustedY = event.y - super.bounds.y;
        if (subPage != null) {
            adjustedY -= subPage.bounds.height;
        }

        switch (event.getType()) {
            // Key events carry the key code in x and the game action in y. In content mode 101,
            // fire clicks the focused element, the clear key sends command 53 to the tab, and the
            // back key steps back when there is history. In every other mode the key is reported
            // as handled, even when no branch acted on it.
            case 257: {
                ProgressPage page = this;
                InputEvent event2 = event;
                if (page.content.mode == 101) {
                    // Without touch input, the 5 key counts as fire.
                    if (!Settings.touchEnabled) {
                        if (Canvas.KEY_NUM5 == event2.x) {
                            event2.y = Canvas.FIRE;
                        }
                    }

                    if (event2.y == Canvas.FIRE) {
                        handled = page.content.clickFocus();
                    } else {
                        if (page.canvas.isClearKey(event2.x)) {
                            BrowserScreen screen = page.model;
                            int keyCode = 53;
                            TabBase tab = (TabBase) screen;
                            screen.onRangeChanged(keyCode, -1);
                            handled = true;
                        } else {
                            if (page.canvas.isBackKey(event2.x)) {
                                if (page.content.hasBackHistory()) {
                                    page.content.goBack();
                                }

                                // The back key is reported as handled even when there is no
                                // history to return to.
                                handled = true;
                            } else {
                                handled = false;
                            }
                        }
                    }
                } else {
                    switch (page.content.mode) {
                        // Mode 102: fire commits the selection, and any other action goes to
                        // handleSelectKey.
                        case 102: {
                            if (event2.y == Canvas.FIRE) {
                                page.content.commitSelect();
                                break;
                            }

                            page.content.handleSelectKey(event2.y);
                            break;
                        }
                        // Mode 103: fire ends editing, clear deletes a character, and other keys
                        // go to handleInputKey with both code and action.
                        case 103: {
                            if (event2.y == Canvas.FIRE) {
                                page.content.endEdit();
                                break;
                            }

                            if (page.canvas.isClearKey(event2.x)) {
                                page.content.deleteChar();
                                break;
                            }

                            page.content.handleInputKey(event2.x, event2.y);
                            break;
                        }
                    }

                    handled = true;
                }

                return handled;
            }
            // Pointer events use the adjusted y and return whatever the content reports.
            case 260:
                handled = content.onPointerPressed(event.x, adjustedY);
                return handled;
            case 261:
                handled = content.onPointerDragged(event.x, adjustedY);
                return handled;
            case 262:
                handled = content.onPointerReleased(event.x, adjustedY);
                return handled;
        }

        return handled;
    }

    /**
     * The box paints at its own position; the content is drawn after translating down by the box
     * height, and the translation is undone so later drawing on the same Graphics is not shifted.
     */
    public final void paintContent(Graphics graphics) {
        int offset = 0;
        if (subPage != null) {
            offset = 0 + subPage.bounds.height;
            subPage.paint(graphics);
        }

        graphics.translate(0, offset);
        content.paint(graphics);
        graphics.translate(0, -offset);
    }

    public final void releaseView() {
        content.clearPendingImages();
    }

    /**
     * Refreshes the content, then decides where focus sits: unless the tab's view mode is 3, an
     * active box keeps focus with the widget painter off, and otherwise the cursor returns to the
     * content.
     */
    public final void onUpdate() {
        if (model.kind == 0) {
            StringUtils.clipMode = 2;
        }

        content.onShown();
        if (model.viewMode != 3) {
            if (subPage != null && subPageActive) {
                WidgetPainter widgetPainter;
                (widgetPainter = Palette.getWidgetPainter()).setEnabled(false);
            } else {
                resetCursor();
            }
        }

        // Show a prompt that arrived while another page was in front
        if (pendingCode != -1 && pendingMessage != null) {
            int mode = BrowserController2.modeStart;
            // Code 5014 is shown in retry mode and any other pending code in start mode, the same
            // as onLoadResult.
            if (pendingCode == 5014) {
                mode = BrowserController2.modeRetry;
            }

            controller.showPrompt(pendingMessage, 1, mode);
            pendingMessage = null;
            pendingCode = -1;
        }
    }

    public final void showContent() {
        Palette.attachContent(content);
    }

    /**
     * Dispatches a command code, and a type 1 box may consume it first. When the tab mode is
     * nonzero, scroll commands 19, 21 and 24 toggle selection, while 20, 22, 23 and 25 do nothing;
     * 26 ignores the mode. Scroll steps post a painter command only when the content reports a
     * move, meaning a result other than -1.
     */
    public final void onRangeChanged(int keyCode, int extra) {
        if (subPage != null && subPage.type == 1) {
            if (subPage.handleKey(keyCode)) {
                return;
            }
        }

        switch (keyCode) {
            case 2: {
                // Refresh is skipped when the tab model reports a count of zero.
                if (model.tabCount() != 0) {
                    content.refresh();
                }

                break;
            }
            case 10: {
                if (content.goForward()) {
                    Painter.postCommand((byte) 10, 3);
                }

                break;
            }
            case 19: {
                if (model.mode != 0) {
                    model.toggleSelect();
                    break;
                }

                if (-1 != content.scrollDownStep()) {
                    Painter.postCommand((byte) 4, 3);
                }

                break;
            }
            case 20: {
                if (model.mode != 0) {
                    break;
                }

                if (-1 != content.scrollUp(false)) {
                    Painter.postCommand((byte) 3, 3);
                }

                break;
            }
            case 21: {
                if (model.mode != 0) {
                    model.toggleSelect();
                    break;
                }

                content.scrollToBottom();
                break;
            }
            case 22: {
                if (model.mode != 0) {
                    break;
                }

                content.scrollToTop();
                break;
            }
            case 23: {
                if (model.mode != 0) {
                    break;
                }

                if (-1 != content.scrollPageUp()) {
                    Painter.postCommand((byte) 1, 10);
                }

                break;
            }
            case 24: {
                if (model.mode != 0) {
                    model.toggleSelect();
                    break;
                }

                if (-1 != content.scrollPageDown()) {
                    Painter.postCommand((byte) 2, 10);
                }

                break;
            }
            case 25: {
                if (model.mode != 0) {
                    break;
                }

                NodeInfo node = content.previousFocusInfo();
                int height = Settings.getFont(Settings.fontId).getHeight();
                // With touch input, if there is no earlier focusable node or it lies more than a
                // line above the view, the view scrolls instead of moving focus. For example, node
                // y -50, height 10 and font 16 give -24, which is below 0, so it scrolls.
                if (Settings.touchEnabled
                        && (node == null || node.y + node.height + height < 0)) {
                    content.scrollUp(true);
                    break;
                }

                int moved = content.scrollLineUp();
                if (moved != -1) {
                    Painter.postCommand((byte) 14, 8);
                }

                break;
            }
            case 26: {
                NodeInfo node = content.nextFocusInfo();
                int height = Settings.getFont(Settings.fontId).getHeight();
                // The same check downward: scroll when there is no next node or its top, less one
                // line, is below the visible height.
                if (Settings.touchEnabled && (node == null
                        || node.y - height > super.bounds.height)) {
                    content.scrollDownStep();
                    break;
                }

                int moved = content.scrollLineDown();
                if (moved != -1) {
                    Painter.postCommand((byte) 15, 8);
                }

                break;
            }
            case 30: {
                copyText(content.getText());
                break;
            }
            case 31: {
                copyText(content.getCurrentUrl());
                break;
            }
            case 32: {
                copyText(content.focusInfo().href);
                break;
            }
            case 33: {
                // The launcher screen opens only when getInputText returns text; the text itself
                // is not passed on.
                String text = content.getInputText();
                if (text != null) {
                    Launcher.getInstance().showScreen(this, controller);
                }

                break;
            }
            case 50:
            case 159: {
                NodeInfo node;
                if ((node = content.focusInfo()).href != null) {
                    // Code 159 passes true as openUrl's second argument and 50 passes false.
                    // History is recorded only for tab kind 0 after a successful open, and only a
                    // successful open marks the link visited.
                    boolean ok = controller.openUrl(node.href, keyCode == 159);

                    if (ok && model.kind == 0) {
                        StringUtils.record((byte) 2, (byte) 0, node.href);
                    }

                    if (ok) {
                        content.markFocusVisited();
                    }
                }

                break;
            }
            case 72: {
                copyText(content.focusInfo().text);
                break;
            }
            case 73: {
                copyText(content.focusInfo().src);
                break;
            }
            case 92: {
                content.endEdit();
                break;
            }
            case 93: {
                content.deleteChar();
                break;
            }
            case 94: {
                content.commitSelect();
                break;
            }
            case 95: {
                content.cancelSelect();
                break;
            }
            case 96: {
                content.stopLoading();
                // Stopping the load hides the progress bar.
                progress = -1;
                super.canvas.repaint();
                break;
            }
            case 97: {
                if (content.goBack()) {
                    Painter.postCommand((byte) 6, 2);
                }

                break;
            }
            case 111: {
                NodeInfo node = content.focusInfo();
                ((TabbedPageScreen) model).showPopup((byte) 1, node.text, node.src,
                        node.size);
                break;
            }
            case 115: {
                NodeInfo node = content.focusInfo();
                // The source is preferred when it is non-empty, otherwise the link. The popup type
                // is 3 for node type 2, 4 when the normalized URL gives a negative kind, and 2
                // otherwise.
                String url = node.src != null && node.src.length() > 0 ? node.src : node.href;
                String normalized = StringUtils.normalize(url);
                int kind = StringUtils.parseKind(normalized);
                byte popupType = 2;
                if (node.type == 2) {
                    popupType = 3;
                } else if (kind < 0) {
                    popupType = 4;
                }

                ((TabbedPageScreen) model).showPopup(popupType, node.text, url, 0L);
                break;
            }
            case 119: {
                content.editInput();
                break;
            }
        }

        NodeInfo node;
        // After every command, painter command 11 is posted unless the focused node has type 4, 5
        // or 6; a missing focus also posts it.
        if ((node = content.focusInfo()) == null || node.type != 6 && node.type != 5
                && node.type != 4) {
            Painter.postCommand((byte) 11, Integer.MAX_VALUE);
        }
    }

    /**
     * Copies through the launcher, then confirms with a short notice.
     */
    private void copyText(String text) {
        Launcher.getInstance().copyText(text);
        showNotice(ListPanel.getMessage(268), false);
    }

    public final void updateScrollBar() {
        super.canvas.repaint();
    }

    /**
     * Maps a server status code to progress bar state. Codes 510, 710 and 600 fall through to the
     * end and start an animated bar; 511, 711 and 601 set a fixed status at 0; 512, 602, 701 and
     * 712 report sizes; 518, 603 and 713 end loading; 513 renames the page; 519 toggles selection;
     * 801 and unknown codes are ignored.
     */
    public final void handleServerReply(int code, Vector vector) {
        String message = "";

        switch (code) {
            case 510:
            case 710: {
                break;
            }
            case 511:
            case 711: {
                String text = ListPanel.getMessage(331) + ListPanel.getMessage(0);
                progress = 0;
                statusText = text;
                return;
            }
            case 512:
            case 602:
            case 701:
            case 712: {
                // Size updates apply only while a bar is shown and data is present; the first
                // element is the loaded size and the optional second is the total, both as strings
                // in K.
                if (progress >= 0 && vector != null) {
                    String header;
                    if (code == 602) {
                        header = ListPanel.getMessage(218) + ":";
                    } else if (code == 701) {
                        header = ListPanel.getMessage(349);
                    } else {
                        header = ListPanel.getMessage(331);
                    }

                    message = header + vector.elementAt(0) + "K";
                    String total;
                    // A total that is present and not "0" gives a real percentage and stops the
                    // creeping animation: "30" of "120" gives 100 * 30 / 120 = 25. Without a
                    // total, the bar keeps animating.
                    if (vector.size() > 1 && (total = (String) vector.elementAt(1)) != null
                            && !total.equals("0")) {
                        message = message + "/" + vector.elementAt(1) + "K";
                        animating = false;
                        progress = 100 * Integer.parseInt((String) vector.elementAt(0))
                                / Integer.parseInt((String) vector.elementAt(1));
                    }

                    statusText = message;
                    return;
                }

                return;
            }
            case 513: {
                String newTitle = (String) vector.elementAt(0);
                ProgressPage page = this;
                title = newTitle;
                return;
            }
            case 515: {
                progress = 0;
                statusText = ListPanel.getMessage(350);
                return;
            }
            case 516: {
                if (vector != null) {
                    statusText = vector.elementAt(0) + ListPanel.getMessage(351);
                    return;
                }

                return;
            }
            case 518:
            case 713:
            case 603: {
                progress = -1;
                ProgressTracker tracker;
                // If a progress screen is in front and its state is not 1, the tab model is shown
                // in its place.
                if (super.canvas.getCurrent() instanceof ProgressTracker && 1 != (tracker =
                        (ProgressTracker) super.canvas.getCurrent()).state) {
                    super.canvas.show(model, true);
                }

                TabBase tab;
                // Painter command 9 is posted only when the tab holds exactly four tabs.
                if ((tab = model).tabs.size() == 4) {
                    Painter.postCommand((byte) 9, 1);
                }

                super.canvas.repaint();
                return;
            }
            case 519: {
                model.toggleSelect();
                return;
            }
            case 600: {
                message = ListPanel.getMessage(218);
                break;
            }
            case 601: {
                String text = ListPanel.getMessage(218) + ListPanel.getMessage(0);
                progress = 0;
                statusText = text;
                return;
            }
            case 801: {
                return;
            }
            default: {
                return;
            }
        }

        // Loading has started: reset the bar and let it animate
        message = message + ListPanel.getMessage(330);
        progress = 0;
        animationFrame = 0;
        statusText = message;
        animating = true;
        super.canvas.startTimer();
    }

    public final boolean openInNewTab(String text) {
        return controller.openUrl(text, false);
    }

    public final void repaintAll() {
        super.canvas.repaint();
    }

    /**
     * Opens a native text box to edit a form field; its OK, Back and Paste commands return through
     * commandAction.
     */
    public final void showTextBox(String caption, String text, boolean secure, String format,
            int maxSize) {
        // The length cap defaults to 256, and any positive maxSize replaces it.
        int maxLength = 256;
        if (maxSize > 0) {
            maxLength = maxSize;
        }

        int flags;
        // A format containing n in either case limits input to phone-number characters, and secure
        // adds password masking on top.
        if (format != null && format.toLowerCase().indexOf('n') != -1) {
            flags = TextField.PHONENUMBER;
        } else {
            flags = 0;
        }

        if (secure) {
            flags |= TextField.PASSWORD;
        }

        if (caption == null) {
            caption = "";
        }

        if (text == null) {
            text = "";
        }

        // The MIDP TextBox rejects initial text longer than its maximum size, so the text is cut
        // to fit first; 300 characters under the default cap keep the first 256.
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }

        Displayable displayable;
        (displayable = new TextBox(caption, text, maxLength, flags)).addCommand(cmdOk);
        displayable.addCommand(cmdBack);
        // Paste is offered only when the launcher reports it is available.
        if (Launcher.getInstance().isAvailable()) {
            displayable.addCommand(cmdPaste);
        }

        displayable.setCommandListener(this);
        super.canvas.show(displayable, true);
    }

    public final void dial(String number) {
        controller.showCallBox(number);
    }

    /**
     * Any result hides the bar, but only 5013 and 5014 raise a prompt: at once when this is the
     * tab's current page, otherwise stored for onUpdate, replacing any earlier pending prompt.
     */
    public final void onLoadResult(int code, String text) {
        progress = -1;
        if (code == 5014 || code == 5013) {
            if (model.getCurrentPage() == this) {
                int mode = BrowserController2.modeStart;
                if (code == 5014) {
                    mode = BrowserController2.modeRetry;
                }

                controller.showPrompt(text, 1, mode);
            } else {
                pendingCode = code;
                pendingMessage = text;
            }

            super.canvas.repaint();
        }
    }

    /**
     * Focus leaves the content: a type 1 box takes it with state 1, and otherwise the tab switches
     * to view mode 3.
     */
    public final void onTopReached() {
        Palette.getWidgetPainter().setEnabled(false);
        if (subPage != null && subPage.type == 1) {
            subPageActive = true;
            subPage.state = 1;
            ProgressPage page = this;
            super.canvas.repaint();
            return;
        }

        model.setViewMode(3);
    }

    public final void showError(String text) {
        controller.showPrompt(text, 1, BrowserController2.modeStart);
    }

    public final void showWarning(String text) {
        controller.showPrompt(text, 1, BrowserController2.modeStart);
    }

    public final void chooseFile() {
        controller.chooseUploadFile(this);
    }

    public final void showUrlBox() {
        controller.showUrlBox();
    }

    public final void showSearchForm() {
        controller.showSearchForm();
    }

    /**
     * OK stores the typed text into the focused field before closing the box; Back closes without
     * storing; Paste opens the launcher screen over the box.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(cmdBack)) {
            super.canvas.closeCurrent();
            return;
        }

        if (command.equals(cmdOk)) {
            content.setFocusValue(((TextBox) displayable).getString());
            super.canvas.closeCurrent();
            return;
        }

        if (command.equals(cmdPaste)) {
            Launcher.getInstance().showScreen(displayable, controller);
        }
    }

    /**
     * The box is laid out again and pinned to the page top, and the content viewport is given the
     * box height so the content sits beneath it.
     */
    public final void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        if (subPage != null) {
            subPage.layout();
            subPage.setPosition(0, super.bounds.y);
        }

        content.setViewport(width, height, subPage == null ? 0 : subPage.bounds.height);
    }

    public final void attachModel(TabBase model) {
        this.model = model;
        // Page bounds come from the model's content bounds, and the content is created at that
        // size, allowing for any box already present.
        super.bounds = new Rect(model.contentBounds);
        content = Palette.createContent(this, super.bounds.width, super.bounds.height,
                subPage == null ? 0 : subPage.bounds.height);
        Painter.setRedraw(true);
    }

    public final void begin(String name, String path) {
        // Does nothing before attachModel has created the content; otherwise the chosen file
        // becomes the input's value as a file URL.
        if (content != null) {
            content.setInputValue(FileStore.toFileUrl(name, path));
        }
    }

    public final void offerDownload(String name, String url) {
        progress = -1;
        // With tabs, the offer appears as a type 2 popup; otherwise it appears as a plain notice
        // carrying the URL.
        if (Settings.hasTabs()) {
            controller.tabs.showPopup((byte) 2, name, url, 0L);
        } else {
            controller.showNotice(url);
        }

        super.canvas.repaint();
    }

    public final void recordVisit(String title, String url) {
        // Skips when the URL is null or is the built-in home page.
        if (url != null && !url.equals(Defaults.HOME_URL)) {
            Profile.addVisit(title, url);
        }
    }

    public final void repaint(int x, int y, int width, int height) {
        // Converts a content-relative rectangle to canvas coordinates: page top 20, y 5 and a
        // 30-pixel box repaint from 55.
        int top = super.bounds.y + y;
        if (subPage != null) {
            top += subPage.bounds.height;
        }

        super.canvas.repaint(x, top, width, height);
    }

    /**
     * Shows the saved entries menu only when hints are on and at least one entry is stored; the
     * return value tells the caller whether it was shown.
     */
    public final boolean offerSavedLogin() {
        if (!Settings.hints) {
            return false;
        }

        BookmarkEditor.load();
        if (BookmarkEditor.entries.size() == 0) {
            return false;
        }

        ((TabbedPageScreen) model).showItemMenu(false);
        return true;
    }

    public final boolean confirmLogin(String user, String password) {
        if (!Settings.hints) {
            return false;
        }

        int index;
        // A user and password pair that is already stored needs no prompt; otherwise a type 4
        // prompt in stop mode is shown and true is returned.
        if ((index = BookmarkEditor.findIndex(user, password)) >= 0) {
            return false;
        }

        controller.showPrompt(ListPanel.getMessage(227), 4, BrowserController2.modeStop);
        return true;
    }

    /**
     * Builds the finish notice: code 0 adds message 352, and any other code adds 353 followed by
     * 354 for code 1 or 355 for the rest.
     */
    public final void onDownloadFinished(int code, String text) {
        String message = ListPanel.getMessage(346) + " '" + text;
        if (code == 0) {
            message += "' " + ListPanel.getMessage(352);
        } else {
            message += "' " + ListPanel.getMessage(353);
            if (code == 1) {
                message += ListPanel.getMessage(354);
            } else {
                message += ListPanel.getMessage(355);
            }
        }

        controller.showPrompt(message, 1, BrowserController2.modeStart);
        super.canvas.repaint();
    }

    /**
     * Returns the first int that BrowserController2.readFirstInt reads from the data.
     */
    public final int installPackage(byte[] data) {
        return BrowserController2.readFirstInt(data);
    }

    /**
     * Forwards command 128 to the tab model's own command handler.
     */
    public final void onSelectionStart() {
        BrowserScreen screen = model;
        int keyCode = 128;
        TabBase tab = (TabBase) model;
        screen.onRangeChanged(keyCode, -1);
    }

    public final void onDocumentReady() {
        ((TabbedPageScreen) model).exitSelectMode();
    }

    public final void pasteText(String text) {
        // Pasting appends to the current input text and does nothing when no input is focused; a
        // true result from setFocusValue shows message 61.
        String inputText = content.getInputText();
        if (inputText == null) {
            return;
        }
        boolean truncated = content.setFocusValue(new StringBuffer().append(inputText).append(text).toString());

        if (truncated) {
            model.showMessage(ListPanel.getMessage(61), false);
        }
    }

    public final void sendSms(String number, String body) {
        controller.sendSms(number, body, controller);
    }

    /**
     * A type 1 box keeps focus with state 0 while the widget painter is disabled; in any other
     * case focus returns to the content.
     */
    public final void onPrevious() {
        if (subPage != null && subPage.type == 1) {
            if (!Palette.getWidgetPainter().isEnabled()) {
                subPage.state = 0;
                subPageActive = true;
                return;
            }
        }

        resetCursor();
    }

    /**
     * Content focus means the box is inactive and the widget painter is enabled, and this class
     * switches the two together.
     */
    public final void resetCursor() {
        subPageActive = false;
        WidgetPainter widgetPainter;
        (widgetPainter = Palette.getWidgetPainter()).setEnabled(true);
    }

    public final void clearSubPageFlag() {
        subPageActive = false;
        if (subPage != null) {
            // Sets state -1 on the box, alongside the states 0 and 1 set elsewhere in this class.
            subPage.state = -1;
        }
    }

    public final void showNotice(String text, boolean flag) {
        model.showMessage(text, flag);
    }

    /**
     * A positive code creates a box, type 2 for code 1 and type 1 otherwise, so only codes above 1
     * give a box that takes input; zero or a negative code removes it. Either way, the content
     * viewport is resized by the box height.
     */
    public final void showSubPage(int code, String text) {
        if (code > 0) {
            int type = 1;
            if (code == 1) {
                type = 2;
            }

            subPage = new MessageBox((byte) type, text, model, this, false);
            subPage.setPosition(0, super.bounds.y);
            content.setViewport(super.bounds.width, super.bounds.height, subPage.bounds.height);
            return;
        }

        subPage = null;
        content.setViewport(super.bounds.width, super.bounds.height, 0);
    }

    public final void saveAsHomepage() {
        // Stores the normalized current URL as home, removes the box, restores the full viewport
        // and hands focus back before repainting.
        Settings.setHomeUrl(ResourceCache.normalize(content.getCurrentUrl()));
        subPage = null;
        content.setViewport(super.bounds.width, super.bounds.height, 0);
        onPrevious();
        ProgressPage page = this;
        super.canvas.repaint();
    }

    public final void drawProgressBar(int x, int y, int width, int height, Graphics graphics) {
        // Nothing is drawn until a status text has been set.
        if (statusText == null) {
            return;
        }

        StringBuffer buffer = new StringBuffer(statusText);
        for (byte dot = 0; dot < animationFrame; dot++) {
            buffer.append('.');
        }

        // Advances the dot count 0, 1, 2, 3 and back to 0, one step per paint.
        animationFrame = (byte) (++animationFrame % 4);
        Font font = Theme.getFont();
        graphics.setFont(font);
        int borderColor = Theme.colors[19];
        graphics.setColor(Theme.colors[18]);
        graphics.fillRect(4, y + 1, width - 2, height - 2);
        graphics.setColor(borderColor);
        Painter.drawBorder(3, y, width, height, graphics);
        int filled;
        // The filled width scales progress to the inner width: width 104 at 25 percent gives 25 *
        // 100 / 100 = 25 pixels. A zero or negative result leaves the bar unfilled.
        if ((filled = progress * (width - 4) / 100) > 0) {
            graphics.setColor(Theme.colors[25]);
            graphics.fillRect(4, y + 1, filled - 2, height - 2);
        }

        int textColor = Theme.colors[20];
        int leftEdgeColor = Theme.colors[21];
        int rightEdgeColor = Theme.colors[22];
        graphics.setColor(leftEdgeColor);
        // Two one-pixel lines in the edge colours mark where the filled part ends.
        graphics.drawLine(filled + 3 - 1, y + 1, filled + 3 - 1, y + height - 2);
        graphics.setColor(rightEdgeColor);
        graphics.drawLine(filled + 3, y + 1, filled + 3, y + height - 2);
        graphics.setColor(textColor);
        Theme.drawString(buffer.toString(), 6, y + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT, graphics);
        Rect clip = StringUtils.getClip(graphics);
        graphics.setClip(3, y, filled, height);
        StringUtils.restoreClip(clip, graphics);
        // Creep forward while the total size is unknown
        if (progress < 96 && animating) {
            // Starting from 0, steps of 4 stop at 96, so the creeping bar does not reach full
            // before a real total arrives.
            progress += 4;
        }
    }

    public final void showHint() {
        int flags;
        // The hint shows only in fast mode and only while hintShownBit is clear in the stored
        // flags; setting the bit afterwards keeps it from appearing again.
        if (Settings.fastMode && ((flags = RecordStore2.instance().readInt(524327)) & hintShownBit) == 0) {
            controller.showPrompt(ListPanel.getMessage(274), 1, BrowserController2.modeHome);
            RecordStore2.instance().writeInt(524327, flags | hintShownBit);
        }
    }

    public final void showDialog(String text, int mode) {
        int type = 1;
        // Back mode and the replace-theme question (NOTICE) use prompt type 4 (OK and Cancel);
        // every other mode uses type 1.
        if (mode == BrowserController2.modeBack || mode == MessageType.NOTICE) {
            type = 4;
        }

        controller.showPrompt(text, type, mode);
    }
}
