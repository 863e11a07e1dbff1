/*
 * Drives one browsing session in a viewport. It holds the shown HtmlDocument, a pending
 * HtmlDocument that receives loader output for the navigation in progress, a Vector of
 * HistoryEntry objects indexed by historyIndex, and a sessionTag that identifies the session to
 * ResourceLoader, the session listener and timer jobs. Navigation calls (load, refresh, goBack,
 * goForward, links, form submits) record or select a history entry, build a fresh pending document
 * in prepareDocument and hand a request to the loader; the loader answers through onMessage,
 * onEvent and onLoadFinished, which fill the pending document, write downloads to a file or roll
 * the history back. paint swaps the pending document in once it has a tree, and stopLoading undoes
 * a navigation whose document never arrived. Key, caret and pointer handlers move focus and change
 * doc.scrollTop (0 at the top, more negative further down), then repaint through the PageHost.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Controller for a browser viewport. Handles URL loading, the navigation history and
 * local actions such as focus, text input and caret based navigation on the associated
 * HtmlDocument.
 */
public final class BrowserController implements Owner, Refreshable {

    /**
     * doc is what paint draws and every handler acts on; pendingDoc collects the page being
     * loaded. Both start as empty documents. paint replaces doc with pendingDoc once
     * pendingDoc.tree is non-null, and restoreDocument assigns it directly when a saved entry is
     * restored.
     */
    private HtmlDocument doc = new HtmlDocument(false), pendingDoc = new HtmlDocument(false);

    /**
     * History entry that the pending or shown document belongs to. It is normally the element at
     * historyIndex; removeEntry resets it to doc.entry so it follows the document on screen.
     */
    HistoryEntry currentEntry;
    private PageHost host;

    /**
     * View mode shared with the document through setState: 101 is normal browsing, 102 means a
     * selection menu is open (openSelect), 103 means a numeric input is edited inline (editInput).
     * The pointer handlers dispatch on it.
     */
    public int mode = 101;
    /**
     * bottomInset is taken off height to get the document's view height in layoutDocument and
     * prepareDocument.
     */
    private int width, height, bottomInset;

    /**
     * When loadBlocked is set, startLoad offers the resolved URL to host.openInNewTab instead of
     * loading it here; buildRequest clears it for action 2. skipReferer stops startLoad from
     * adding a Referer header.
     */
    private boolean loadBlocked, skipReferer;
    /**
     * Decimal string of nextTag(), used as the key for this session in the loader, the session
     * listener and scheduled jobs.
     */
    private String sessionTag = nextTag() + "";

    /**
     * Counter behind nextTag; shared by all controllers and always within 0..255.
     */
    private static int instanceCounter = 0;

    /**
     * Set when a pointer release activates the focused element.
     */
    private boolean pointerActivated;

    /**
     * A global queue to handle scheduled jobs of all sessions.
     */
    private static TaskTimer sharedQueue;

    /**
     * Number of sessions with a scheduled job.
     */
    private static short workCount;
    /**
     * Guards workCount and refreshScheduled so scheduleLoad and cancelScheduled from different
     * sessions keep the count consistent.
     */
    private static Object workLock = new Object();

    /**
     * Set while a scheduled job is registered for this session.
     */
    public boolean refreshScheduled = false;

    /**
     * Set by refresh. While it is true, paint does not save the outgoing document into the
     * previous entry and stopLoading does not remove the current entry. startLoad and stopLoading
     * clear it.
     */
    private boolean navigating;

    // Scroll bar area, used for pointer hit tests
    private Rect hitRect = new Rect();

    /**
     * True while a history entry is being restored from cached bytes or by request id (showEntry).
     * The scroll methods and scrollToAnchor refuse to act while it is set; restoreDocument and
     * onLoadFinished clear it.
     */
    private boolean loading;

    // For navigation and history
    public Vector history = new Vector(5, 2);

    /**
     * Position of the current entry in history, -1 when there is none. Every insertion and removal
     * must keep it pointing at the same entry or at -1.
     */
    private int historyIndex = -1;

    // Download into a local file
    private Object netLock = new Object();

    /**
     * Request started by downloadToFile; onMessage case 102 writes the chunks that match its
     * requestId into filePath.
     */
    private HttpRequest mainRequest = null;

    /**
     * FileStore handle of the download file, -1 while no file is open. onMessage opens it on the
     * first data chunk and finishDownload closes or deletes it.
     */
    private int cacheHandle = -1;

    /**
     * Output stream on cacheHandle; chunks are written and flushed through it one at a time.
     */
    private DataOutputStream cacheStream;

    /**
     * Target path given to downloadToFile; finishDownload reports only its part after the last
     * '/'.
     */
    private String filePath;

    /**
     * Silent POST request built for action 3; when its data completes, onMessage case 105 passes
     * the bytes to host.installPackage.
     */
    private HttpRequest downloadRequest = null;

    /**
     * Silent POST request built for action 5 (theme install). onMessage case 105 installs its
     * data, stopLoading finishes by its URL, and resendPostRequest sends it again.
     */
    private HttpRequest postRequest = null;

    /**
     * Maps a request id created in showEntry to the history entry it loads, so onLoadFinished can
     * remove that entry if the request fails. It is set to null again once it becomes empty.
     */
    private Hashtable entriesByKey;

    /**
     * paint draws the scroll bar only while this is true; handlers that scroll set it.
     */
    private boolean scrollBarVisible;
    /**
     * Time of the paint that first showed the scroll bar, -1 while no timing is running; paint
     * hides the bar once more than 500 ms have passed.
     */
    private long scrollBarShownAt = -1;
    /**
     * Direction of the pending navigation: 0 for a new request (sendRequest, refresh), 1 set by
     * goBack, 2 set by goForward. stopLoading and onLoadFinished read it to undo the historyIndex
     * change.
     */
    byte navDirection;

    /**
     * Loader singleton shared with every other controller; this session's calls are told apart by
     * sessionTag.
     */
    private ResourceLoader loader = ResourceLoader.getInstance();
    /**
     * Maximum number of digits for inline numeric editing; set by editInput and checked by
     * handleInputKey.
     */
    private int maxLength;

    // Pointer interaction states
    private boolean pressedOnLink = false, dragged = false, pressed = false;
    /**
     * y of the last press or drag step, -1 when no pointer is down. Drag scrolling and menu
     * scrolling measure movement from it.
     */
    private int lastPointerY = -1;
    /**
     * True while a pointer drag moves the caret or a selection end instead of scrolling.
     */
    private boolean draggingHandle;

    /**
     * Registers with the session listener under sessionTag so events addressed to that tag reach
     * this controller; destroy unregisters it.
     */
    BrowserController(PageHost host) {
        this.host = host;
        SessionManager.getInstance().listener.register(
                sessionTag,
                this);
        refreshScheduled = false;
    }

    /**
     * Pre-increments the shared counter and wraps it modulo 256, so successive tags run 1, 2, ...
     * 255, 0, 1. For example, a counter at 255 becomes 256 % 256 = 0. Synchronization keeps two
     * constructors from reading the same counter value.
     */
    private static synchronized int nextTag() {
        return instanceCounter = ++instanceCounter % 256;
    }

    /**
     * Clears the view, swaps in the pending document if it is ready, renders, then handles the
     * scroll bar. Any exception is caught and dropped, so a failing frame just ends early.
     */
    public final void paint(Graphics g) {

        try {

            // The whole viewport is filled first, so areas the renderer does not cover show the
            // widget background.
            g.setColor(Palette.getWidgetPainter().getBackground());
            g.fillRect(0, 0, width, height);

            // Swap documents if we need.
            if (doc != pendingDoc && pendingDoc != null && pendingDoc.tree != null) {
                // This runs only when pendingDoc differs from doc, is non-null and already has a
                // tree, that is, when the loader has parsed something for it.
                if (!navigating) {
                    // By this time recordNavigation has already moved historyIndex to the new
                    // entry, so the entry before it is the page being replaced; its scroll and
                    // focus state is saved so going back can restore it.
                    HistoryEntry last = getPreviousEntry();
                    if (last != null && doc != null) {
                        last.saveState(doc);
                    }
                }
                // layoutDocument must run after the assignment because it fits doc, not
                // pendingDoc, into the current viewport.
                doc = pendingDoc;
                layoutDocument();

                // Inform the host of the readiness.
                host.onDocumentReady();
            }

            Palette.getRenderer().paint(g, doc);

            // Without a visible scroll bar nothing below is needed, and the 500 ms timer is not
            // advanced.
            if (!scrollBarVisible) {
                return;
            }

            paintScrollBar(g);

            host.updateScrollBar();

            // The first paint with the bar visible records the time and keeps the bar. Later
            // paints keep it until more than 500 ms have passed. For example, shown at 1000 ms, a
            // paint at 1300 keeps it and a paint at 1600 hides it. Hiding needs another paint to
            // happen.
            long current = System.currentTimeMillis();
            if (scrollBarShownAt != -1) {
                if (current - scrollBarShownAt > 500) {
                    scrollBarShownAt = -1;
                    scrollBarVisible = false;
                }
                return;
            }
            scrollBarShownAt = current;
        } catch (Exception e) {
        }
    }

    /**
     * Paints the scroll bar of the document.
     *
     * @param g
     */
    private void paintScrollBar(Graphics g) {
        // The bar occupies a 4-pixel column at the right edge over the document's view height. The
        // same rectangle is stored in hitRect so handlePointer can test presses against it.
        // scrollTop is negated to give a non-negative offset.
        if (null != doc) {
            hitRect.set(width - 4, 0, 4, doc.viewHeight);
            Painter.drawScrollBar(
                    -doc.scrollTop,
                    doc.contentHeight,
                    hitRect.x + hitRect.width,
                    hitRect.y,
                    hitRect.height, g);
        } else {
            // An empty rectangle makes every hit test in handlePointer fail while there is no
            // document.
            hitRect.set(0, 0, 0, 0);
        }

    }

    /**
     * Mark the document as dirty and request a repaint.
     */
    public final void markDirty() {
        // Nothing happens before a tree exists, so calling this during a load is harmless.
        if (null != doc && null != doc.tree) {
            doc.dirty = true;
            requestRepaint();
        }
    }

    /**
     * Load a URL.
     *
     * @param url
     */
    public final void load(String url) {
        // A plain load sends no Referer header.
        loadUrl(url, false);
    }

    /**
     * Downloads a URL into the given file.
     *
     * @param url
     * @param fileName
     */
    public final void downloadToFile(String url, String fileName) {
        // filePath must be set before startLoad, because type 56 makes startLoad keep the request
        // as mainRequest and onMessage case 102 then streams its data to this path.
        filePath = fileName;
        startLoad(url, true, 56);
    }

    /**
     * Load a request.
     *
     * @param request
     */
    public final void loadRequest(HttpRequest request) {
        navigateTo(request);
    }

    /**
     * Triggers a request to refresh current document content.
     */
    public final void refresh() {
        // Reloads without adding a history entry. The lock keeps loader callbacks from changing
        // the entry or the pending document meanwhile.
        if (null != doc) {
            synchronized (getLock()) {
                if (null != currentEntry) {
                    // navigating stops paint from overwriting the previous entry and stops
                    // stopLoading from removing the entry being refreshed.
                    navigating = true;
                    // The final URL is the address reached after any redirects, so the reload asks
                    // for that address directly.
                    if (null != currentEntry.finalUrl && currentEntry.finalUrl.length() > 0) {
                        currentEntry.url = currentEntry.finalUrl;
                    }
                    prepareDocument(currentEntry);
                    navDirection = 0;
                    // Going through buildRequest with type 50 gives action URLs the same POST
                    // handling as a normal load.
                    HttpRequest request = buildRequest(currentEntry.url, 50);
                    loader.load(sessionTag, request);
                } else {
                    // Without a current entry the page is loaded again as a new navigation, which
                    // records a history entry.
                    loadUrl(doc.url, false);
                }
            }
        }
    }

    /**
     * Repaints after a scroll or focus change.
     *
     * @param increase the scrolled distance, -1 if nothing scrolled
     * @param scrollUp whether the top may have been reached
     * @param dirty the element focused before the change
     */
    private void showEntry(final int increase, final boolean scrollUp, final WmlElement dirty) {
        // A distance of -1 means nothing moved; only an upward attempt tells the host that the top
        // was reached.
        if (-1 == increase) {
            if (scrollUp) {
                host.onTopReached();
            }
            return;
        }

        Palette.getWidgetPainter().setEnabled(true);
        // When focus moved without scrolling, only the boxes of the old and new focused elements
        // are repainted instead of the whole view.
        if (increase == 0 && dirty != doc.focus) {
            repaintNode(dirty);
            repaintNode(doc.focus);
            return;
        }
        // After a real scroll the renderer shifts its content by the distance, the scroll bar is
        // shown and the whole viewport is repainted.
        Palette.getRenderer().scroll(increase);
        scrollBarVisible = true;
        host.repaint(0, 0, width, this.height);
    }

    /**
     * Repaints the node's own box or, for wrapped text, each line box. Adding scrollTop (0 or
     * negative) turns document coordinates into screen coordinates.
     */
    private void repaintNode(WmlElement node) {
        if (null == node) {
            return;
        }
        if (null == node.lines || node.lines.length == 0) {
            host.repaint(node.x, node.y + doc.scrollTop, node.width, node.height);
            return;
        }
        final int numLines = node.lines.length;
        for (int i = 0; i < numLines; i++) {
            final WmlElement val = node.lines[i];
            host.repaint(val.x, val.y + doc.scrollTop, val.width, val.height);
        }
    }

    /**
     * Scroll the viewbox to next page.
     *
     * @return the scroll distance, -1 if nothing scrolled
     */
    public final int scrollPageDown() {
        // doc.pageDown returns the distance or -1; showEntry handles both cases before the value
        // is returned.
        int increase = -1;
        if (null != doc) {
            WmlElement dirty = doc.focus;
            increase = doc.pageDown();
            showEntry(increase, false, dirty);
        }
        return increase;
    }

    /**
     * Moves the caret to the next line of text.
     */
    public final void moveCaretDown() {
        // Moves the caret to the row below by geometry. positionOf returns x, y and line height at
        // indexes 0, 1 and 2. orig is the old position, which repaintRegion needs after the caret
        // has moved.
        final int[] orig = doc.positionOf(doc.caretNode, doc.caretLine, doc.caretOffset);

        // The local copy shadows the field, so this method keeps working on one document even if
        // the field changes.
        HtmlDocument doc = this.doc;

        final Font face = Settings.getFont(doc.fontSize);
        // One text row step: font height plus the painter's line gap.
        final int incY = Settings.getFontHeight(doc.fontSize) + Palette.getWidgetPainter().getLineGap();
        final int[] bounds = doc.positionOf(doc.caretNode, doc.caretLine, doc.caretOffset);
        boolean processed = false;

        // Nodes are scanned forward from the caret's node, and only nodes with text are
        // considered.
        for (int i = doc.caretNode; i < doc.tree.nodes.size(); i++) {
            final WmlElement ele = (WmlElement) doc.tree.nodes.elementAt(i);
            if (!ele.hasText()) {
                continue;
            }

            // An element without line boxes is treated as a single line, which HtmlDocument.lineOf
            // returns for index 0.
            int n = ele.lines == null ? 1 : ele.lines.length;
            int j = 0;
            WmlElement sv;
            // The scan goes on while a line lies less than two row steps below the caret, or until
            // some line has been chosen. Lines less than one row step below (the caret's own row)
            // are skipped. A line ending left of the caret becomes a fallback with the caret at
            // its end, and the search continues for a line that reaches the caret's x.
            while (j < n && ((sv = HtmlDocument.lineOf(ele, j)).y < bounds[1] + incY * 2 || !processed)) {
                // Go forward...
                final String text = sv.getAttribute((short) 155);
                if (text == null || sv.y < bounds[1] + incY) {
                    j++;
                    continue;
                }

                if (sv.x + sv.width < bounds[0]) {
                    doc.caretLine = j;
                    doc.caretNode = i;
                    doc.caretOffset = text.length();
                    processed = true;
                    j++;
                    continue;
                }

                // The offset is the first prefix at least as wide as the caret's distance from the
                // line start. For example, with 6-pixel characters and a distance of 20, prefix
                // widths 0, 6, 12, 18, 24 give offset 4.
                doc.caretNode = i;
                int skip;
                for (skip = 0; skip < text.length(); skip++) {
                    if (face.stringWidth(text.substring(0, skip)) >= bounds[0] - sv.x) {
                        break;
                    }
                }
                doc.caretLine = j;
                doc.caretOffset = skip;
                break;
            }
            // The inner loop stops before the last line only by choosing a line or by passing the
            // two-row window after a fallback; either way the node scan ends.
            if (j < n) {
                break;
            }
        }

        // caretMoved returns the scroll needed to keep the caret visible; repaintRegion repaints
        // between the old and new caret positions and applies that scroll.
        repaintRegion(orig, doc.caretMoved());
    }

    /**
     * Scroll up one page.
     *
     * @return -1: indicate no scroll has taken place, other values indicate a successful
     *         scroll.
     */
    public final int scrollPageUp() {
        // The painter is enabled before the document moves, as in showEntry.
        Palette.getWidgetPainter().setEnabled(true);
        int increase = -1;
        if (null != doc) {
            WmlElement dirty = doc.focus;
            increase = doc.pageUp();
            showEntry(increase, true, dirty);
        }
        return increase;
    }

    /**
     * Moves the caret to the previous line of text.
     */
    public final void moveCaretUp() {
        // The mirror of moveCaretDown: nodes are walked backwards from the caret's node, and lines
        // from last to first within each node.
        final int[] orig = doc.positionOf(doc.caretNode, doc.caretLine, doc.caretOffset);

        HtmlDocument doc = this.doc;

        final Font face = Settings.getFont(doc.fontSize);
        final int incY = Settings.getFontHeight(doc.fontSize) + Palette.getWidgetPainter().getLineGap();
        final int[] bounds = doc.positionOf(doc.caretNode, doc.caretLine, doc.caretOffset);
        boolean processed = false;

        // Each step goes to the previous node; the scan stops at node 0.
        for (int i = doc.caretNode; i >= 0; i--) {
            final WmlElement ele = (WmlElement) doc.tree.nodes.elementAt(i);
            if (!ele.hasText()) {
                continue;
            }
            int n = ele.lines == null ? 1 : ele.lines.length;

            // Go in reverse order.
            int j = n - 1;
            while (j >= 0) {
                WmlElement sv = HtmlDocument.lineOf(ele, j);

                final String text = sv.getAttribute((short) 155);
                if (text == null) {
                    j--;
                    continue;
                }
                // Once a fallback exists, a line two or more row steps above the caret ends the
                // search, so the caret moves by one row only.
                if (sv.y <= bounds[1] - incY * 2 && processed) {
                    break;
                }
                // Lines on the caret's row or below it are skipped.
                if (sv.y > bounds[1] - incY) {
                    j--;
                    continue;
                }
                // A line that starts right of the caret's x becomes a fallback with the caret at
                // its end; the search goes on for a line on the same row that starts further left.
                if (sv.x > bounds[0]) {
                    doc.caretNode = i;
                    doc.caretLine = j;
                    doc.caretOffset = text.length();
                    processed = true;
                    j--;
                    continue;
                }

                doc.caretNode = i;
                doc.caretLine = j;
                int skip;
                // The offset is the widest prefix that still fits left of the caret's x. Here sv.x
                // is at most the caret's x, so the empty prefix (width 0) always fits and skip
                // never ends below 0.
                for (skip = text.length(); skip >= 0; skip--) {
                    if (face.stringWidth(text.substring(0, skip)) <= bounds[0] - sv.x) {
                        break;
                    }
                }
                doc.caretOffset = skip;
                break;
            }
            // A break leaves j at zero or above, which ends the node scan.
            if (j >= 0) {
                break;
            }
        }

        repaintRegion(orig, doc.caretMoved());

    }

    /**
     * Scroll up by a line.
     *
     * @return the scroll distance, -1 if nothing scrolled
     */
    public final int scrollLineUp() {
        // lineUp returns a negative distance, 0 or -1; showEntry receives it with scrollUp set so
        // reaching the top is reported.
        int inc = -1;
        if (null != doc) {
            WmlElement dirty = doc.focus;
            inc = lineUp(doc);
            showEntry(inc, true, dirty);
        }
        return inc;
    }

    /**
     * Moves the caret back by one character.
     */
    public final void moveCaretBack() {
        // The old position is taken before doc.moveCaretBack changes the caret; its return value
        // is the scroll that repaintRegion applies.
        final int[] bounds = doc.positionOf(doc.caretNode, doc.caretLine, doc.caretOffset);
        repaintRegion(bounds, doc.moveCaretBack());
    }

    /**
     * Scroll down by a line.
     *
     * @return scroll distance in pixels.
     */
    public final int scrollLineDown() {
        // lineDown never returns -1, so a line-down step always reaches the repaint path of
        // showEntry.
        int inc = -1;
        if (null != doc) {
            WmlElement dirty = doc.focus;
            inc = lineDown(doc);
            showEntry(inc, false, dirty);
        }
        return inc;
    }

    /**
     * Moves the view down by a line or focuses the next element.
     *
     * @param doc target document reference
     *
     * @return scroll distance in pixels
     */
    private static int lineDown(final HtmlDocument doc) {
        // Either scrolls down one row or moves focus to the next focusable element, whichever
        // keeps focus and view in step.
        final int lineHeight = Settings.getFontHeight(doc.fontSize);
        final int origTop = doc.scrollTop;
        WmlElement f = doc.nextFocusable();

        // With no focusable element left, the view scrolls one row and clampScroll limits it at
        // the content's end. The distance is returned as a positive number.
        if (null == f) {
            doc.scrollTop -= (lineHeight + Palette.getWidgetPainter().getLineGap());
            doc.clampScroll();
            return Math.abs(doc.scrollTop - origTop);
        }
        Rect rf = f.getBounds();
        // If the next element lies in the last row of the view and there is content below, the
        // view scrolls one row instead of moving focus. For example, with viewHeight 300, a row of
        // 20 and scrollTop -100, an element at y 390 gives 290 > 280, so scrollTop becomes -120
        // when contentHeight exceeds 400.
        if (rf.y + doc.scrollTop > doc.viewHeight - (lineHeight + Palette.getWidgetPainter().getLineGap())
                && doc.viewHeight - doc.scrollTop < doc.contentHeight) {
            doc.scrollTop -= (lineHeight + Palette.getWidgetPainter().getLineGap());
            doc.clampScroll();
        } else {
            doc.setFocus(f);
        }
        // scrollTop is never allowed above 0, the top of the content.
        if (doc.scrollTop > 0) {
            // upper border check
            doc.scrollTop = 0;
        }

        // Returns the positive distance moved, or 0 when only the focus changed.
        return doc.scrollTop != origTop ? Math.abs(doc.scrollTop - origTop) : 0;

    }

    /**
     * Moves the view up by a line or focuses the previous element.
     *
     * @param doc target document reference
     *
     * @return scroll distance in pixels, -1 means no scroll occurred
     */
    private static int lineUp(final HtmlDocument doc) {
        // -1 tells callers that nothing can move, so showEntry can report the top to the host.
        if (doc.atTop(false)) {
            return -1;
        }

        final int lineHeight = Settings.getFontHeight(doc.fontSize);
        final int origTop = doc.scrollTop;

        // With no previous focusable element the view just steps one row up; at scrollTop 0 it
        // returns 0 without moving.
        WmlElement next = doc.previousFocusable();
        if (null == next) {
            if (doc.scrollTop < 0) {
                doc.scrollTop += (lineHeight + Palette.getWidgetPainter().getLineGap());
                if (doc.scrollTop > 0) {
                    doc.scrollTop = 0;
                }
            } else {
                return 0;
            }
        } else {
            final Rect uBounds = doc.focus.getBounds();
            Rect nBounds = next.getBounds();
            // If the previous element's bottom is still below the screen's top edge, it takes
            // focus. The view then also steps one row up if that element starts above the screen,
            // or if the old focus sat within the first row.
            if (nBounds.y + nBounds.height + doc.scrollTop > 0) {
                doc.setFocus(next);
                if (nBounds != null && nBounds.y + doc.scrollTop < 0 && doc.scrollTop < 0) {
                    doc.scrollTop += (lineHeight + Palette.getWidgetPainter().getLineGap());
                    if (doc.scrollTop > 0) {
                        doc.scrollTop = 0;
                    }
                } else if (uBounds.y + doc.scrollTop < (lineHeight + Palette.getWidgetPainter().getLineGap())
                        && doc.scrollTop < 0) {
                    doc.scrollTop += (lineHeight + Palette.getWidgetPainter().getLineGap());
                    if (doc.scrollTop > 0) {
                        doc.scrollTop = 0;
                    }
                }
            } else {
                // The previous element lies wholly above the screen: the view steps one row toward
                // it without moving focus.
                if (doc.scrollTop < 0) {
                    doc.scrollTop += (lineHeight + Palette.getWidgetPainter().getLineGap());
                    if (doc.scrollTop > 0) {
                        doc.scrollTop = 0;
                    }
                }

            }
        }
        // Upward movement is reported as a negative distance. For example, scrollTop going from
        // -40 to -20 returns -20, which the renderer uses as an upward shift.
        if (doc.scrollTop != origTop) {
            return -Math.abs(doc.scrollTop - origTop);
        }
        return 0;
    }

    /**
     * Moves caret cursor forward. If there's no more text on the line, moves to the next
     * line or the next text element.
     */
    public final void moveCaretForward() {
        // Moves the caret one character right, or to the next line of the element at its end, or
        // to the start of the next node that has text. If no such node exists the caret stays
        // where it is.
        final int[] orig = doc.positionOf(doc.caretNode, doc.caretLine, doc.caretOffset);

        HtmlDocument doc = this.doc;
        NodeList nodes = doc.tree.nodes;

        WmlElement ele = (WmlElement) nodes.elementAt(doc.caretNode);
        String txt = HtmlDocument.lineText(ele, doc.caretLine);
        // A null line text falls through to the line-change branch, just as an offset already at
        // the line's end does.
        if (txt != null && doc.caretOffset < txt.length()) {
            doc.caretOffset++;
        } else {
            int nL = ele.lines == null ? 1 : ele.lines.length;
            // Only on the element's last line does the scan move on to later nodes.
            if (doc.caretLine >= nL - 1) {
                boolean found = false;
                for (int i = doc.caretNode + 1; i < doc.tree.nodes.size(); i++) {
                    ele = (WmlElement) doc.tree.nodes.elementAt(i);
                    if (!ele.hasText()) {
                        continue;
                    }

                    int n = ele.lines == null ? 1 : ele.lines.length;
                    for (int j = 0; j < n; j++) {
                        txt = HtmlDocument.lineText(ele, j);

                        if (txt != null) {
                            found = true;
                            doc.caretNode = i;
                            doc.caretLine = 0;
                            doc.caretOffset = 0;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
            } else {
                doc.caretLine++;
                doc.caretOffset = 0;
            }
        }
        repaintRegion(orig, doc.caretMoved());
    }

    /**
     * @return false while an entry is loading
     */
    private boolean checkState() {
        // Returns false while an entry is being restored, so page scrolls and jumps wait for the
        // restored scroll position.
        if (!loading) {
            return true;
        }
        return false;
    }

    /**
     * Scroll the viewbox up by a screen page.
     *
     * @param topSticky keep the previous focusable element only if it stays visible
     * @return total scroll distance in pixels, -1 if nothing scrolled
     */
    public final int scrollUp(boolean topSticky) {

        // A refused scroll returns -1, the same value as "nothing scrolled".
        if (!checkState()) {
            return -1;
        }

        if (null != doc) {
            WmlElement dirty = doc.focus;
            int inc = _vUp(doc, topSticky);
            showEntry(inc, true, dirty);
            return inc;
        }

        return -1;
    }

    /**
     * Scroll down a screen page.
     *
     * @return -1: indicate no scroll has taken place, other values indicate a successful
     *         scroll.
     */
    public final int scrollDownStep() {
        // Same guard as scrollUp: nothing moves while an entry is loading.
        if (!checkState()) {
            return -1;
        }

        if (null != doc) {
            WmlElement dirty = doc.focus;
            final int inc = _vDown(doc);
            showEntry(inc, false, dirty);
            return inc;
        }

        return -1;
    }

    /**
     * Scroll the viewbox up by a screen page.
     *
     * @param top keep the previous focusable element only if it stays visible
     * @return total scroll distance in pixels
     */
    private static int _vUp(final HtmlDocument doc, boolean top) {
        // Scrolls one screen up with one row of overlap and picks a focus element that suits the
        // new view; -1 means it is already at the top.
        if (doc.atTop(true)) {
            return -1;
        }

        // Already at scrollTop 0 but not counted as top: only the focus goes to the first element,
        // and 0 is returned.
        if (doc.scrollTop == 0) {
            doc.focusFirst();
            return 0;
        }

        final int baseLineHeight = Settings.getFontHeight(doc.fontSize);

        // The new top is one view height up minus one row of overlap, and never above 0. For
        // example, scrollTop -500, viewHeight 300 and a row of 20 give -220.
        int newTop = doc.scrollTop + doc.viewHeight;
        newTop -= (baseLineHeight + Palette.getWidgetPainter().getLineGap());
        if (newTop > 0) {
            newTop = 0;
        }

        // stickTo starts at the previous focusable element; preNearDex is the index distance used
        // by focusAt below.
        WmlElement stickTo = doc.previousFocusable();
        int step = doc.scrollStep;
        WmlElement preNear = stickTo;
        int preNearDex = step;
        if (top) {
            // With top set, the previous element is kept only if its bottom is still on the new
            // screen (bottom + newTop >= 0).
            if (null != stickTo
                    && stickTo.getBounds().y + stickTo.getBounds().height + newTop < 0) {
                stickTo = null;
            }
        } else {
            // Walk back while the elements are still above the new top.
            while (doc.focusIndex - preNearDex >= 0 && null != stickTo
                    && stickTo.getBounds().y > -newTop) {
                // Without top set, the walk goes back scrollStep indexes at a time while elements
                // still start below the new top; preNear keeps the last one passed and preNearDex
                // its distance.
                preNearDex = step;
                preNear = stickTo;
                stickTo = doc.previousFocusableFrom(doc.focusIndex - step);
                step += doc.scrollStep;
            }
        }

        // The element found is focused by index; if none survived but the walk reached index 0,
        // the first element takes focus.
        if (null != stickTo) {
            doc.focusAt(preNear, doc.focusIndex - preNearDex);
        } else if (doc.focusIndex - preNearDex == 0) {
            doc.focusFirst();
        }

        final int origTop = doc.scrollTop;
        // The new top is stored and the distance returned as a negative number, or 0 when the
        // position did not change.
        doc.scrollTop = (short) newTop;
        if (doc.scrollTop > 0) {
            doc.scrollTop = 0;
        }
        return doc.scrollTop != origTop ? -Math.abs(doc.scrollTop - origTop) : 0;

    }

    /**
     * Scroll down a screen page.
     *
     * @return scroll distance in pixels
     */
    private static int _vDown(final HtmlDocument doc) {
        // At the bottom, or when all content fits in the view, only the focus moves to the last
        // element.
        if (doc.scrollTop == doc.viewHeight - doc.contentHeight || doc.viewHeight >= doc.contentHeight) {
            doc.focusLast();
            return 0;
        }

        final int baseLineHeight = Settings.getFontHeight(doc.fontSize);

        // One view height down plus one row of overlap, floored at viewHeight - contentHeight. For
        // example, scrollTop -220, view 300, row 20 and content 1000 give -500, which stays above
        // the floor of -700.
        int newTop = doc.scrollTop - doc.viewHeight;
        newTop += baseLineHeight + Palette.getWidgetPainter().getLineGap();
        if (newTop < doc.viewHeight - doc.contentHeight) {
            newTop = doc.viewHeight - doc.contentHeight;
        }

        // Skips forward over focusable elements that start at or above the new top; indexDelta
        // counts the steps for focusAt.
        int indexDelta = 1;
        WmlElement preFirst = doc.nextFocusable();
        while (null != preFirst && preFirst.getBounds().y <= -newTop) {
            preFirst = doc.nextFocusableFrom(doc.focusIndex + indexDelta);
            indexDelta++;
        }

        // The first element below the new top takes focus only if it starts inside the new view.
        if (null != preFirst
                && preFirst.getBounds().y < -newTop + doc.viewHeight) {
            doc.focusAt(preFirst, doc.focusIndex + indexDelta);
        }

        final int origTop = doc.scrollTop;
        // clampScroll keeps the stored top within the content; the positive distance moved is
        // returned.
        doc.scrollTop = (short) newTop;
        doc.clampScroll();

        return doc.scrollTop != origTop ? Math.abs(doc.scrollTop - origTop) : 0;

    }

    /**
     * Scroll the viewbox down to the bottom.
     */
    public final void scrollToBottom() {
        // Focuses the last element and jumps to viewHeight - contentHeight when the content is
        // taller than the view.
        if (!checkState()) {
            return;
        }

        if (null != doc) {
            WmlElement dirty = doc.focus;
            doc.focusLast();

            int position = doc.viewHeight - doc.contentHeight;
            if (doc.scrollTop != position && doc.viewHeight <= doc.contentHeight) {
                final int level = doc.scrollTop;
                doc.scrollTop = position;
                doc.clampScroll();
                final int increased = doc.scrollTop != level ? Math.abs(doc.scrollTop - level) : 0;
                showEntry(increased, false, dirty);
            } else {
                // No scroll needed: a distance of 0 makes showEntry repaint just the old and new
                // focus boxes.
                showEntry(0, false, dirty);
            }

        }
    }

    /**
     * Scroll the viewbox up to the top.
     */
    public final void scrollToTop() {

        // Jumps to scrollTop 0 and focuses the first element. At the top, -1 lets showEntry report
        // onTopReached.
        if (!checkState()) {
            return;
        }

        if (null != doc) {

            WmlElement dirty = doc.focus;

            if (doc.atTop(true)) {
                showEntry(-1, true, dirty);
                return;
            }
            doc.focusFirst();
            if (doc.scrollTop != 0) {
                final int level = doc.scrollTop;
                doc.scrollTop = 0;
                // The distance is negative because the view moves up.
                final int increase = doc.scrollTop != level ? -Math.abs(doc.scrollTop - level) : 0;
                showEntry(increase, true, dirty);
            } else {
                showEntry(0, true, dirty);
            }
        }
    }

    /**
     * Commits the pending navigation: updates the history position and tells the loader
     * the visited URL.
     */
    public final void stopLoading() {
        // The URL is taken before currentEntry changes, so loader.finish is told about the
        // navigation being stopped.
        String url = (null != currentEntry) ? currentEntry.url : null;
        // doc differing from pendingDoc means paint never swapped the pending page in. The
        // navigation is undone: a new entry is removed (unless refreshing or it is the only one),
        // a back step is reversed with ++ and a forward step with --.
        if (doc != null && doc != pendingDoc) {
            if (0 == navDirection) {
                if (!navigating && hasBackHistory()) {
                    removeEntry(currentEntry);
                }
            } else if (1 == navDirection) {
                historyIndex++;
            } else if (2 == navDirection) {
                historyIndex--;
            }
            // A null pendingDoc keeps paint from swapping in a page that might arrive late.
            pendingDoc = null;
            currentEntry = getCurrentEntry();
        }

        navigating = false;

        // State 2 deletes any partial download file and cancels mainRequest; without a download it
        // returns at once.
        finishDownload(2, false);
        // A pending theme POST is finished by its own URL instead of the entry's.
        if (postRequest != null) {
            loader.finish(sessionTag, postRequest.url);
            postRequest = null;
            return;
        }
        loader.finish(sessionTag, url);
    }

    /**
     * Tells the loader to stop the current entry.
     */
    private void flushEntry() {
        // Tells the loader to finish the current entry's URL; used before back and forward moves
        // that interrupt a load.
        if (currentEntry != null) {
            loader.finish(sessionTag, currentEntry.url);
        }
    }

    /**
     * Set the viewport's size. Re-lays out the document when a value changed.
     *
     * @param w
     * @param h
     * @param bInset
     */
    public final void setViewport(int w, int h, int bInset) {
        // Nothing happens if all three values are unchanged, which avoids relayout on repeated
        // calls with the same size.
        if (width != w || height != h || bottomInset != bInset) {
            width = w;
            height = h;
            bottomInset = bInset;

            layoutDocument();
            Palette.getRenderer().resize(w, h);
            Settings.setScreenSize((short) w, (short) h);
        }
    }

    /**
     * Fits the document to the current viewport, keeping the focused element visible.
     */
    private void layoutDocument() {
        // Fits doc into the viewport, whose view height is height minus bottomInset, keeping the
        // focused element and the scroll range valid.
        if (doc != null) {
            int w = width;
            int h = height - bottomInset;

            // When the view shrinks and the focused element started inside the old view but now
            // reaches past the new bottom, the view scrolls down by the amount lost. For example,
            // old 300, new 250, scrollTop 0 and focus at y 200 with height 80: 280 > 250, so
            // scrollTop becomes -50.
            if (h < doc.viewHeight && doc.focus != null) {
                final Rect uBounds = doc.focus.getBounds();
                if (uBounds != null && uBounds.y < doc.viewHeight - doc.scrollTop
                        && uBounds.y + uBounds.height > h - doc.scrollTop) {
                    doc.scrollTop -= (doc.viewHeight - h);
                }
            }

            doc.viewWidth = w;
            doc.viewHeight = h;

            // A taller view may pass the end of the content, so the top is raised to h -
            // contentHeight. For example, content 1000, h 400 and scrollTop -700 give -600.
            if (doc.scrollTop < 0) {
                if (doc.scrollTop < h - doc.contentHeight) {
                    doc.scrollTop = h - doc.contentHeight;
                }
            }
        }
    }

    /**
     * Makes this controller the active one.
     */
    public final void attach() {
        // Drops requests still queued under this tag, registers this controller as Palette's
        // active one, and repaints.
        loader.queuedRequests.remove(sessionTag);

        Palette.setActive(this);
        markDirty();
    }

    /**
     * Clears the pending images of the document.
     */
    public final void clearPendingImages() {
        // Clears the document's pendingImages collection; other documents keep theirs.
        if (doc != null) {
            doc.pendingImages.clear();
        }
    }

    /**
     * Navigates to previous entry. If the last request hasn't finished, then it is
     * canceled.
     *
     * @return true - if backs to a entry; false: can't go back to a entry
     */
    public final boolean goBack() {
        // An interrupted restore is finished at the loader first, so its late data does not reach
        // the new entry.
        if (loading) {
            flushEntry();
        }

        final HistoryEntry entry = getPreviousEntry();
        // If there's no history information...
        if (null == entry) {
            return false;
        }

        // The lock keeps loader callbacks out while direction, index and the pending document
        // change together. navDirection 1 lets stopLoading or an error undo the decrement.
        synchronized (getLock()) {
            navDirection = 1;
            historyIndex--;
            showEntry(entry);
        }

        return true;
    }

    /**
     * Applies the entry and starts loading it.
     *
     * @param entry new entry
     */
    private void showEntry(HistoryEntry entry) {
        // The outgoing page's state and parsed tree are stored in its entry before currentEntry
        // moves, so returning to it later can restore both.
        if (null != currentEntry && null != doc) {
            currentEntry.saveState(doc);
            if (null != doc.tree) {
                currentEntry.saveTree(doc.tree);
            }
        }

        currentEntry = entry;
        // trimPageCache drops the cached bytes of entries far from the one being shown.
        trimPageCache(history.indexOf(entry));
        prepareDocument(entry);

        // Cached bytes are parsed again locally. loading stays true so onMessage case 104 restores
        // the saved state through restoreDocument once the data is complete.
        if (null != entry.cachedData) {
            loading = true;
            loader.loadCached(sessionTag, entry.cachedData, entry.fontSize);
            return;
        }
        // A stale entry is fetched as an ordinary request with loading left false, so the result
        // is handled as a fresh page and its saved state is not restored.
        if (entry.stale) {
            HttpRequest request = new HttpRequest(entry.finalUrl);
            loader.load(sessionTag, request);
            return;
        }
        loading = true;

        // Request the entry and remember it by the request id
        String requestId = StringUtils.newId();
        // Otherwise the loader gets a command of type 2 with the tag, final URL, referer, method,
        // body and a new request id, and the id is remembered so onLoadFinished can drop the entry
        // if this request fails.
        LoaderCommand command = new LoaderCommand(loader);
        command.type = 2;
        command.args.add(sessionTag);
        command.args.add(entry.finalUrl);
        command.args.add(entry.referer);
        command.args.add(entry.method);
        command.args.add(entry.body);
        command.args.add(requestId);
        loader.submit(command);
        if (entriesByKey == null) {
            entriesByKey = new Hashtable(1);
        }
        entriesByKey.put(requestId, entry);
    }

    /**
     * Navigates to next entry. If the last request hasn't finished, then it is
     * canceled.
     *
     * @return true - if goes to next entry; false: can't go forward to a entry
     */
    public final boolean goForward() {
        // As in goBack, an interrupted restore is finished first.
        if (loading) {
            flushEntry();
        }

        int next = historyIndex + 1;
        final HistoryEntry entry = next < history.size() ? (HistoryEntry) history.elementAt(next) : null;
        // If there's no history information...
        if (null == entry) {
            // Without a forward entry the document's linkUrl, set by event 801, is loaded as a new
            // navigation when the loader allows it.
            if (loader.canLoad(sessionTag, doc.linkUrl)) {
                loadUrl(doc.linkUrl, false);
                return true;
            }
            return false;
        }

        // navDirection 2 lets stopLoading or an error move the index back.
        synchronized (getLock()) {
            navDirection = 2;
            historyIndex++;
            showEntry(entry);
        }
        return true;
    }

    /**
     * Destroy the controller and release its resources.
     */
    public final void destroy() {
        // The timer job is cancelled first so the shared work count drops; then the loader
        // session, history and document are released and the listener registration ends.
        cancelScheduled();
        loader.release(sessionTag);

        if (history != null) {
            history.removeAllElements();
            history = null;
        }
        doc.release();
        SessionManager.getInstance().listener.unregister(this);
    }

    /**
     * Scrolls to the element named by an anchor ("#name"), or to the top or bottom.
     */
    private boolean scrollToAnchor(String anchor) {
        // Jumps within the page to a node whose attribute 114 or 127 equals the part after '#';
        // "top" and "bottom" act only when no node matches. Returns false while loading or for a
        // bare "#".
        if (loading) {
            return false;
        }
        if (anchor != null && anchor.length() > 1) {
            String name = anchor.substring(1);
            NodeList nodes = doc.tree.nodes;
            int i = 0;
            while (i < nodes.size()) {
                WmlElement ele = (WmlElement) nodes.elementAt(i);
                String id = ele.getAttribute((short) 114);
                String elementName = ele.getAttribute((short) 127);
                if (!name.equals(id) && !name.equals(elementName)) {
                    i++;
                    continue;
                }
                NodeList all = doc.tree == null ? null : doc.tree.nodes;
                int scrolled;
                // The match is looked up again in the tree's node list; an index outside it
                // scrolls by 0.
                if (i >= 0 && all != null && all.size() != 0 && i < all.size()) {
                    WmlElement target = (WmlElement) all.elementAt(i);
                    int targetY = target.getBounds().y;
                    int origTop = doc.scrollTop;
                    // The target's top is put at the view's top, then clamped to the content. For
                    // example, scrollTop -100 and a target at y 500 give -500 when the content
                    // allows it, so delta is 400.
                    doc.scrollTop = -targetY;
                    doc.clampScroll();
                    int delta = origTop - doc.scrollTop;
                    if (doc.elements != null) {
                        // A negative delta means the view moved up; focusIndex -1 makes the focus
                        // search below start from the first element.
                        if (delta < 0) {
                            doc.focusIndex = -1;
                        }
                        // Focus the first element below the anchor
                        WmlElement next = doc.nextFocusable();
                        // Walks forward to the first focusable element that starts below the
                        // target and focuses it.
                        int step = 1;
                        while (next != null && next.getBounds().y <= targetY) {
                            next = doc.nextFocusableFrom(doc.focusIndex + step);
                            step++;
                        }
                        if (next != null) {
                            doc.focusAt(next, doc.focusIndex + step);
                        }
                    }
                    scrolled = delta;
                } else {
                    scrolled = 0;
                }
                // The renderer shifts by the same delta so its content matches the new top.
                Palette.getRenderer().scroll(scrolled);
                return true;
            }
            if (name.equals("top")) {
                scrollToTop();
                return true;
            }
            if (name.equals("bottom")) {
                scrollToBottom();
                return true;
            }
        }
        return false;
    }

    /**
     * Records the history entry and pending document before sending, so the loader's replies find
     * them ready.
     */
    private void navigateTo(HttpRequest request) {
        recordNavigation(request);
        sendRequest(sessionTag, request);
    }

    /**
     * Pages cached (Settings.scale, -1 none): only entries within that many steps of the entry at
     * index keep their page bytes; the others load again. Pages that cannot be fetched (the home
     * page, shown cached content) keep theirs.
     */
    private void trimPageCache(int at) {
        // Only entries within Settings.scale positions of index at keep their cached page bytes,
        // and only URLs starting with "http" are trimmed. For example, scale 2 and at 5 clear
        // entries 0 to 2 and 8 onward. With scale -1 every http entry, the one at index at
        // included, loses its bytes.
        for (int i = 0; i < history.size(); i++) {
            HistoryEntry e = (HistoryEntry) history.elementAt(i);
            if (Math.abs(i - at) > Settings.scale && e.url.startsWith("http")) {
                e.cachedData = null;
            }
        }
    }

    /**
     * Adds a history entry for the request and prepares a new document for it.
     */
    private void recordNavigation(HttpRequest request) {
        if (request != null) {
            if (pendingDoc != null && doc.requestUrl != pendingDoc.requestUrl
                    && !StringUtils.sameBytes((byte[]) null, (byte[]) null)) {
                removeEntry(this.currentEntry);
                this.currentEntry = getCurrentEntry();
            }
            // The outgoing page's state and tree are saved into its entry before the new entry
            // replaces it.
            if (this.currentEntry != null && doc != null) {
                this.currentEntry.saveState(doc);
                if (doc.tree != null) {
                    this.currentEntry.saveTree(doc.tree);
                }
            }
            // The new entry keeps URL, body, Referer and method so showEntry can send the same
            // request again later.
            HistoryEntry entry = new HistoryEntry(request.url, request.body, request.getHeader("Referer"),
                    request.method);
            // Once the list has more than Defaults.MAX_HISTORY entries, the oldest is dropped and
            // the index shifted down to match.
            if (history.size() > Defaults.MAX_HISTORY) {
                removeEntryAt(0);
                historyIndex--;
            }
            // Drop the forward entries
            while (historyIndex < history.size() - 1) {
                // Forward entries are removed from the end until the current one is last, and the
                // loader discards each one's final URL.
                int last = history.size() - 1;
                HistoryEntry dropped = (HistoryEntry) history.elementAt(last);
                loader.discard(sessionTag, dropped.finalUrl);
                removeEntryAt(last);
            }
            HistoryEntry current;
            // An entry is added only if there is no valid current entry or the request differs
            // from it in URL text or body, so sending the same page again does not add a second
            // entry.
            if (historyIndex < 0 || historyIndex >= history.size()
                    || !StringUtils.sameText((current = (HistoryEntry) history.elementAt(historyIndex)).url, entry.url)
                    || !StringUtils.sameBytes(current.body, entry.body)) {
                history.addElement(entry);
                historyIndex++;
            }
            this.currentEntry = entry;
            // The cache is trimmed around the new position and the pending document is prepared
            // under the lock shared with loader callbacks.
            trimPageCache(historyIndex);
            synchronized (getLock()) {
                prepareDocument(this.currentEntry);
            }
        }
    }

    /**
     * Type 50 marks an ordinary page load; downloadToFile uses 56 instead.
     */
    private void loadUrl(String url, boolean withReferer) {
        startLoad(url, withReferer, 50);
    }

    /**
     * @return the action code given by the URL, -1 if none
     */
    private static int actionOf(String url) {
        // Returns the integer action parameter of the URL, or -1. A URL qualifies only if its host
        // is trusted or it contains the fixed skin path after position 0; a missing, empty or
        // non-numeric parameter also gives -1.
        try {
            String action;
            if (!Settings.isTrustedHost(ResourceCache.hostOf(url)) && url.indexOf("203.0.113.10/skin") <= 0
                    || (action = StringUtils.getParam("KmttWap_Act", url)) == null
                    || action.length() <= 0) {
                return -1;
            }
            return Integer.parseInt(action);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Builds the request for a URL. Action URLs get special POST requests, and null means the
     * caller should do nothing.
     */
    private HttpRequest buildRequest(String url, int type) {
        HttpRequest request = new HttpRequest(url);
        request.type = type;
        int action;
        // Action 2 replaces the request with a type 55 POST carrying ClientInfo.collect() bytes
        // and lifts loadBlocked; the given type is not used.
        if ((action = actionOf(url)) == 2) {
            loadBlocked = false;
            byte[] info = ClientInfo.collect();
            request = new HttpRequest(55, url, info);
            request.method = "POST";
            request.setHeader("Content-Type", "application/multipart-formdata");
        } else if (action == 3) {
            // Action 3 becomes a silent, priority 5 POST kept in downloadRequest, so onMessage
            // case 105 can install its result.
            request.type = 57;
            request.method = "POST";
            request.priority = 5;
            request.setHeader("Content-Type", "application/multipart-formdata");
            request.silent = true;
            downloadRequest = request;
        } else if (action == 5) {
            // Action 5 is a theme request. If the theme can be installed it becomes a silent POST
            // kept in postRequest; a theme that is already installed, or one that cannot be
            // installed, shows a dialog and yields null.
            if (Theme.canInstall(Theme.idOf(url))) {
                request.type = 57;
                request.method = "POST";
                request.priority = 5;
                request.setHeader("Content-Type", "application/multipart-formdata");
                request.silent = true;
                postRequest = request;
                String id;
                if ((id = StringUtils.getParam("id", url)) != null) {
                    try {
                        if (Theme.isInstalled(Integer.parseInt(id))) {
                            request = null;
                            host.showDialog(ListPanel.getMessage(311), MessageType.NOTICE);
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                host.showDialog(ListPanel.getMessage(299), MessageType.WARNING);
                request = null;
            }
        }
        return request;
    }

    /**
     * Common path for URL loads. Any file download is ended first, the URL is resolved against the
     * current page's referer, and the result is sent in place, as a theme POST, or through a new
     * tab when loading is blocked.
     */
    private void startLoad(String url, boolean withReferer, int type) {
        finishDownload(2, false);
        navigating = false;
        // postRequest is cleared before buildRequest, so the check further down matches only a
        // theme request built in this call.
        postRequest = null;
        String referer = HtmlDocument.refererOf(doc);
        String resolved = ResourceCache.resolve(url, referer);
        HttpRequest request;
        if ((request = buildRequest(resolved, type)) != null) {
            if (!loadBlocked) {
                if (withReferer && !skipReferer) {
                    request.setHeader("Referer", referer);
                }
                // The focused link is marked visited before navigating, while its focus index
                // still belongs to the current page.
                markFocusVisited();
                // Downloads keep their request as mainRequest, so onMessage case 102 can match the
                // chunks.
                if (type == 56) {
                    mainRequest = request;
                    navigateTo(mainRequest);
                    return;
                }
                // A theme POST goes straight to the loader without a history entry or a new
                // document.
                if (request.type == 57 && request.equals(postRequest)) {
                    loader.load(sessionTag, request);
                    return;
                }
                navigateTo(request);
                return;
            }
            // A blocked load is offered to a new tab; it is recorded and the link marked visited
            // only if the host accepts it.
            if (host.openInNewTab(resolved)) {
                StringUtils.record((byte) 2, (byte) 0, resolved);
                markFocusVisited();
            }
        }
    }

    /**
     * Only a tag equal to this session's acts; the URL becomes a new history navigation with an
     * optional Referer.
     */
    public final void loadForTag(String tag, String url, String referer) {
        if (sessionTag.equals(tag)) {
            postRequest = null;
            HttpRequest request = new HttpRequest(url);
            if (referer != null) {
                request.setHeader("Referer", referer);
            }
            navigateTo(request);
        }
    }

    /**
     * Keeps the controller's and the document's mode in step; the renderer and handlers may read
     * either one.
     */
    private void setState(int state) {
        this.mode = state;
        if (doc != null) {
            doc.mode = state;
        }
    }

    /**
     * Activates the focused element: follows links, submits forms, toggles inputs and
     * opens selections.
     */
    public final void activateFocus(boolean z) {
        // Dispatches on the focused element's type. z makes form and script actions first offer a
        // saved-credential login through autoLogin. Integer.MIN_VALUE from getIntAttribute is
        // treated as a missing attribute throughout.
        WmlElement focus;
        if ((focus = doc.focus) != null) {
            int script = focus.getIntAttribute((short) 200);
            switch (focus.type) {
            case 3:
            case 49: {
                // A script node on the element wins: a script event goes to the server instead of
                // the link or form action.
                if (script != Integer.MIN_VALUE) {
                    sendScriptEvent(script, (byte) -73, z);
                    return;
                }
                int kind;
                // Kind 2 follows the link in attribute 110.
                if ((kind = focus.getIntAttribute((short) 12)) == 2) {
                    String href;
                    if ((href = focus.getAttribute((short) 110)) != null) {
                        openLink(href, focus);
                    }
                    break;
                }
                int formId;
                // Kind 93 with a form id in attribute 201 runs the action of the form with that
                // id; an unknown id does nothing.
                if (kind == 93 && (formId = focus.getIntAttribute((short) 201)) != Integer.MIN_VALUE) {
                    int count = doc.tree.forms.size();
                    for (int i = 0; i < count; i++) {
                        Form form = (Form) doc.tree.forms.elementAt(i);
                        if (formId == form.id) {
                            if (z && autoLogin()) {
                                return;
                            }
                            try {
                                // Action type 1 builds a query from the form's fields of kind 99,
                                // each value possibly naming a variable that is resolved from
                                // doc.controls.
                                if (form.actionType == 1) {
                                    boolean sendReferer = form.sendReferer;
                                    boolean post = form.method == 0;
                                    String target = HtmlDocument.resolveVariables(doc.controls, form.action, true);
                                    Hashtable controls = doc.controls;
                                    StringBuffer buffer = new StringBuffer();
                                    int size = form.fields.size();
                                    for (int j = 0; j < size; j++) {
                                        WmlElement field = (WmlElement) form.fields.elementAt(j);
                                        if (field.getIntAttribute((short) 12) == 99) {
                                            String value = field.getAttribute((short) 160);
                                            String[] variable;
                                            // parseVariable yields the variable name and an
                                            // optional conversion; null means the value is
                                            // literal.
                                            if ((variable = HtmlDocument.parseVariable(value)) != null) {
                                                String name = variable[0];
                                                String conversion = variable[1];
                                                String resolved = null;
                                                Object control;
                                                if ((control = controls.get(name)) instanceof FormInput) {
                                                    FormInput input = (FormInput) control;
                                                    if (input.value != null) {
                                                        resolved = input.value;
                                                    }
                                                } else if (control instanceof SelectNode) {
                                                    SelectNode select = (SelectNode) control;
                                                    // A multiple selection joins the values of its
                                                    // selected options with ';' and removes the last
                                                    // one. For example, "a;c;" becomes "a;c".
                                                    if (select.multiple) {
                                                        resolved = "";
                                                        int optionCount = select.options.size();
                                                        for (int k = 0; k < optionCount; k++) {
                                                            Object option = select.options.elementAt(k);
                                                            if (option instanceof OptionItem
                                                                    && ((OptionItem) option).selected) {
                                                                resolved = resolved + Form.optionValue((OptionItem) option)
                                                                        + ";";
                                                            }
                                                        }
                                                        if (resolved.length() > 1) {
                                                            resolved = resolved.substring(0, resolved.length() - 1);
                                                        }
                                                    } else if (select.selectedIndex >= 0) {
                                                        // A single selection uses the chosen option's value;
                                                        // with nothing chosen, the select's own attribute
                                                        // 160.
                                                        resolved = ((OptionItem) select.options
                                                                .elementAt(select.selectedIndex)).value;
                                                    } else {
                                                        resolved = select.getAttribute((short) 160);
                                                    }
                                                }
                                                // An unresolved variable becomes an empty value;
                                                // "escape" and "unesc" convert the resolved text.
                                                if (resolved == null) {
                                                    resolved = "";
                                                } else if ("escape".equals(conversion)) {
                                                    resolved = ResourceCache.escape(resolved, true);
                                                } else if ("unesc".equals(conversion)) {
                                                    resolved = ResourceCache.unescape(resolved, true);
                                                }
                                                value = resolved;
                                            }
                                            if (value == null) {
                                                value = "";
                                            }
                                            // Each field adds name=escaped value followed by '&'.
                                            buffer.append(field.getAttribute((short) 127)).append('=')
                                                    .append(ResourceCache.escape(value, true)).append('&');
                                        }
                                    }
                                    String query;
                                    // The last '&' is removed; otherwise a trailing "&amp;" is
                                    // cut. For example, "a=1&b=2&" becomes "a=1&b=2".
                                    if ((query = buffer.toString()).length() > 0
                                            && query.charAt(query.length() - 1) == '&') {
                                        query = query.substring(0, query.length() - 1);
                                    } else if (query.length() >= 5 && query.substring(query.length() - 5, query.length())
                                            .compareTo("&amp;") == 0) {
                                        query = query.substring(0, query.length() - 5);
                                    }
                                    String url = ResourceCache.resolve(target, doc.url);
                                    HttpRequest request;
                                    if (post) {
                                        request = new HttpRequest(url);
                                        request.body = StringUtils.toBytes(query);
                                        request.method = "POST";
                                    } else {
                                        String full;
                                        if (url.indexOf('?') < 0) {
                                            full = url + '?' + query;
                                        } else {
                                            if (url.charAt(url.length() - 1) != '&') {
                                                url = url + '&';
                                            }
                                            full = url + query;
                                        }
                                        request = new HttpRequest(full);
                                        request.method = "GET";
                                    }
                                    // A Referer is added only when the form asks for it.
                                    String referer = HtmlDocument.refererOf(doc);
                                    if (sendReferer) {
                                        request.setHeader("Referer", referer);
                                    }
                                    navigateTo(request);
                                    return;
                                }
                                // Action type 2 goes back when history allows it, and type 3
                                // reloads; any failure while building the request ends the action
                                // silently.
                                if (form.actionType == 2) {
                                    if (hasBackHistory()) {
                                        goBack();
                                    }
                                    return;
                                }
                                if (form.actionType == 3) {
                                    refresh();
                                }
                                return;
                            } catch (Throwable e) {
                                return;
                            }
                        }
                    }
                    return;
                }
                return;
            }
            // Checkboxes (inputType 3) toggle. Radios (4) use their form when there is one;
            // otherwise every radio in the tree with the same name, compared ignoring case, is
            // unchecked before this one is checked.
            case 15:
                if (focus instanceof FormInput) {
                    FormInput input = (FormInput) focus;
                    if (input.inputType == 3) {
                        input.checked = !input.checked;
                        markDirty();
                    } else if (input.inputType == 4) {
                        if (input.form != null) {
                            input.form.selectRadio(input);
                        } else {
                            // Uncheck the other radio buttons of the group
                            int count = input.tree.nodes.size();
                            for (int i = 0; i < count; i++) {
                                Object node;
                                FormInput other;
                                if ((node = input.tree.nodes.elementAt(i)) instanceof FormInput
                                        && (other = (FormInput) node).inputType == 4 && other.name != null
                                        && other.name.equalsIgnoreCase(input.name)) {
                                    other.checked = false;
                                }
                            }
                            input.checked = true;
                        }
                    }
                    markDirty();
                    return;
                }
                break;
            // This element type opens the host's URL box.
            case 19:
                host.showUrlBox();
                return;
            // A script node is handled first; then inputType 8 resets the form and 7 submits it.
            case 21:
                if (script != Integer.MIN_VALUE) {
                    sendScriptEvent(script, (byte) -73, z);
                    return;
                }
                if (focus instanceof FormInput) {
                    FormInput input = (FormInput) focus;
                    if (input.inputType == 8) {
                        input.form.reset();
                        markDirty();
                        break;
                    }
                    if (input.inputType == 7) {
                        submitForm(input, z);
                    }
                    return;
                }
                break;
            // Both selection types open the option menu.
            case 22:
            case 23:
                if (focus instanceof SelectNode) {
                    openSelect((SelectNode) focus);
                    return;
                }
                break;
            case 30:
                if (focus instanceof FormInput) {
                    // A text input that is not a login field is edited. For a login field the host
                    // may offer saved credentials first, and editing follows only if it declines.
                    FormInput[] inputs = doc.loginFields();
                    if (focus != inputs[0] && focus != inputs[1] || !host.offerSavedLogin()) {
                        editInput();
                        return;
                    }
                    return;
                }
                break;
            // Script first, then form submit for inputs, otherwise the link in attribute 110.
            case 36: {
                if (script != Integer.MIN_VALUE) {
                    sendScriptEvent(script, (byte) -73, z);
                    return;
                }
                if (focus instanceof FormInput) {
                    submitForm((FormInput) focus, z);
                    return;
                }
                String href;
                if ((href = focus.getAttribute((short) 110)) != null) {
                    openLink(href, focus);
                }
                return;
            }
            // A group is toggled by looking at the node right after it: if that node is collapsed,
            // the group opens.
            case 50: {
                NodeList nodes = focus.tree.nodes;
                int first = nodes.indexOf(focus) + 1;
                boolean collapsed = ((WmlElement) nodes.elementAt(first)).collapsed;
                setGroupOpen(focus, doc, collapsed);
                markDirty();
                break;
            }
            default:
                break;
            }
            return;
        }
    }

    /**
     * Opens or closes the elements of a group and lays the page out again. The scroll is first
     * clamped to the height estimated from the group's old extent.
     *
     * @param group the group element
     * @param target the document
     * @param open true to open the group
     */
    private static void setGroupOpen(WmlElement group, HtmlDocument target, boolean open) {
        // Attribute 204 gives the number of nodes after the group that belong to it; each is
        // marked collapsed or expanded.
        NodeList nodes = group.tree.nodes;
        int index = nodes.indexOf(group);
        int first = index + 1;
        int last = index + group.getIntAttribute((short) 204);
        for (int i = first; i <= last && i < nodes.size(); i++) {
            ((WmlElement) nodes.elementAt(i)).collapsed = !open;
        }
        WmlElement lastChild = (WmlElement) nodes.elementAt(last);
        // The content height changes by the distance from the group's bottom to its last member's
        // bottom, plus 1. For example, a group at y 100 with height 20 and a last member at y 200
        // with height 30 gives 230 - 120 + 1 = 111.
        int extent = lastChild.getBounds().y + lastChild.getBounds().height - group.y - group.height + 1;
        target.contentHeight += open ? extent : -extent;
        // Opening a group whose attribute 157 is 0 scrolls it to the top of the view.
        if (open && group.getIntAttribute((short) 157) == 0) {
            target.scrollTop = -group.y;
        }
        // The scroll is clamped to the changed height before relayout computes real positions.
        target.clampScroll();
        target.relayout();
    }

    private void openLink(String href, WmlElement ele) {
        String link = href;
        boolean withReferer = false;
        // In documents of docType 1, links may contain variables; they are resolved and the load
        // sends a Referer.
        if (ele.tree.docType == 1) {
            link = HtmlDocument.resolveVariables(doc.controls, new String(href).trim(), true);
            withReferer = true;
        }
        if (link.length() > 0) {
            // A fragment-only link scrolls within the page; no request is made.
            if (link.startsWith("#")) {
                markFocusVisited();
                scrollToAnchor(link);
                requestRepaint();
                return;
            }
            String resolved;
            // The scheme code decides the action: 1, 5 and 9 load the page, 2 dials a number and 6
            // sends a message. Other codes do nothing.
            switch (ResourceCache.schemeOf(resolved = ResourceCache.resolve(link, HtmlDocument.refererOf(doc)))) {
            case 1:
            case 5:
            case 9:
                loadUrl(link, withReferer);
                return;
            case 2: {
                String number = "";
                if (StringUtils.startsWith(link, "wtai://wp/mc;")) {
                    number = link.substring("wtai://wp/mc;".length());
                } else if (StringUtils.startsWith(link, "tel:")) {
                    number = link.substring(4);
                }
                host.dial(number);
                return;
            }
            case 6: {
                String body = "";
                int query;
                String number;
                // The first four characters are skipped as the scheme. The number runs up to '?',
                // and the body parameter is unescaped. For example, "xxx:123?body=hi%20x" gives
                // "123" and "hi x".
                if ((query = resolved.indexOf("?")) > 0) {
                    number = resolved.substring(4, query);
                    int bodyIndex;
                    if ((bodyIndex = resolved.indexOf("body=")) > 0) {
                        body = ResourceCache.unescape(resolved.substring(bodyIndex + 5, resolved.length()), true);
                    }
                } else {
                    number = resolved.substring(4);
                }
                host.sendSms(number, body);
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * Opens the option menu of a selection, above or below it where there is more room.
     */
    private void openSelect(SelectNode select) {
        // Opens the menu on the side with more room. The row height is stored on the select for
        // pointer hit tests.
        setState(102);
        int below = doc.viewHeight - (select.y + select.height + doc.scrollTop);
        int above = select.y + doc.scrollTop;
        int space = below > above ? below : above;
        int size = select.options.size();
        int itemHeight = Settings.getFont(doc.fontSize).getHeight() + Palette.getWidgetPainter().getLineGap();
        select.itemHeight = itemHeight;
        // Rows are removed until the menu (rows times itemHeight plus 4) fits the room, then
        // capped at 5. For example, row height 20, 8 options and 130 px of room: 164 and 144 are
        // too tall, 124 fits with 6 rows, and the cap leaves 5.
        for (int menuHeight = itemHeight * size + 4; menuHeight > space && size > 0; size--,
                menuHeight = itemHeight * size + 4) {
        }
        if (size > 5) {
            size = 5;
        }
        // The menu scrolls so the selected option is its last visible row; topIndex never goes
        // below 0.
        select.highlightIndex = select.selectedIndex;
        select.topIndex = select.highlightIndex - size + 1;
        if (select.topIndex < 0) {
            select.topIndex = 0;
        }
        select.visibleCount = (byte) size;
        mode = 102;
        // For multiple selections, marked starts as a copy of selected, so toggling in the menu
        // works on the copy.
        if (select.multiple) {
            int count = select.options.size();
            for (int i = 0; i < count; i++) {
                Object option;
                if ((option = select.options.elementAt(i)) instanceof OptionItem) {
                    ((OptionItem) option).marked = ((OptionItem) option).selected;
                }
            }
        }
        mode = 102;
        requestRepaint();
    }

    /**
     * Moves the highlight in an open selection menu.
     *
     * @param key 1 for up, 6 for down
     * @return true if the highlight moved
     */
    public final boolean handleSelectKey(int key) {
        // With the menu closed, the key acts as activation in normal mode. Otherwise keys 1 and 6
        // move the highlight up or down.
        if (doc.isSelectOpen()) {
            boolean moved = false;
            switch (key) {
            case 1: {
                SelectNode select = (SelectNode) doc.focus;
                int size = select.options.size();
                // Moving up stops at index 0; a single disabled option directly in the way is
                // stepped over.
                if (select.highlightIndex <= size - 1 && select.highlightIndex > 0) {
                    select.highlightIndex--;
                } else {
                    select.highlightIndex = 0;
                }
                // Skip a disabled item
                if (select.options.elementAt(select.highlightIndex) instanceof DisabledNode) {
                    if (select.highlightIndex <= size - 1 && select.highlightIndex > 0) {
                        select.highlightIndex--;
                    } else {
                        select.highlightIndex = 0;
                    }
                }
                // The window keeps the highlight visible. On the first move (lastTop < 0) it is
                // centred. A highlight above the window becomes its top, one at or below its end
                // becomes its last row, and otherwise the window stays. For example, with 5 rows,
                // lastTop 2 and highlight 7: 2 <= 2, so topIndex becomes 3.
                int visible = size > select.visibleCount ? (int) select.visibleCount : size;
                if (select.lastTop < 0) {
                    select.topIndex = select.highlightIndex - visible / 2;
                    if (select.topIndex < 0) {
                        select.topIndex = 0;
                    } else if (select.topIndex + visible > size) {
                        select.topIndex = size - visible;
                    }
                } else if (select.lastTop > select.highlightIndex) {
                    select.topIndex = select.highlightIndex;
                } else if (select.lastTop <= select.highlightIndex - visible) {
                    select.topIndex = select.highlightIndex - visible + 1;
                } else {
                    select.topIndex = select.lastTop;
                }
                select.lastTop = select.topIndex;
                moved = true;
                requestRepaint();
                break;
            }
            case 6: {
                SelectNode select = (SelectNode) doc.focus;
                // Moving down stops at the last option, skipping one disabled option as moving up
                // does.
                if (select.highlightIndex < select.options.size() - 1 && select.highlightIndex >= 0) {
                    select.highlightIndex++;
                } else {
                    select.highlightIndex = (byte) (select.options.size() - 1);
                }
                // Skip a disabled item
                if (select.options.elementAt(select.highlightIndex) instanceof DisabledNode) {
                    if (select.highlightIndex < select.options.size() - 1 && select.highlightIndex >= 0) {
                        select.highlightIndex++;
                    } else {
                        select.highlightIndex = (byte) (select.options.size() - 1);
                    }
                }
                int visible = select.options.size() > select.visibleCount ? (int) select.visibleCount
                        : select.options.size();
                if (select.lastTop < 0) {
                    select.topIndex = select.highlightIndex - visible / 2;
                    if (select.topIndex < 0) {
                        select.topIndex = 0;
                    } else if (select.topIndex + visible > select.options.size()) {
                        select.topIndex = select.options.size() - visible;
                    }
                } else if (select.lastTop > select.highlightIndex) {
                    select.topIndex = select.highlightIndex;
                } else if (select.lastTop <= select.highlightIndex - visible) {
                    select.topIndex = select.highlightIndex - visible + 1;
                } else {
                    select.topIndex = select.lastTop;
                }
                select.lastTop = select.topIndex;
                moved = true;
                requestRepaint();
                break;
            }
            default:
                break;
            }
            return moved;
        }
        // Closes any menu state and treats the key as activation of the focused element.
        setState(101);
        activateFocus(true);
        return true;
    }

    /**
     * Offers the host to log in with the filled login fields.
     */
    private boolean autoLogin() {
        // Asks the host to confirm a login only when both login fields hold non-empty values; a
        // true answer makes callers skip their own action.
        boolean done = false;
        FormInput[] inputs;
        if ((inputs = doc.loginFields())[0] != null && inputs[0].value != null && inputs[0].value.length() > 0
                && inputs[1] != null && inputs[1].value != null && inputs[1].value.length() > 0) {
            done = host.confirmLogin(inputs[0].value, inputs[1].value);
        }
        return done;
    }

    /**
     * Sends a script event of a node to the server, with the changed form values.
     */
    private void sendScriptEvent(int node, byte event, boolean z) {
        // Sends a script event to the current page, listing the form controls whose values differ
        // from their initial ones.
        if (z && autoLogin()) {
            return;
        }
        HttpRequest request = new HttpRequest(doc.url);
        if (node != Integer.MIN_VALUE) {
            request.setHeader("BrokerRequestType", "BrokerJSRequest");
            request.setHeader("iJSNode", "" + node);
            request.setHeader("cJSEvent", String.valueOf(-73));
            Vector ids = new Vector();
            Vector values = new Vector();
            for (int i = 0; i < doc.tree.nodes.size(); i++) {
                WmlElement ele;
                int id;
                // Only inputs and selects with a script id in attribute 199 are reported.
                if (((ele = (WmlElement) doc.tree.nodes.elementAt(i)) instanceof FormInput || ele instanceof SelectNode)
                        && (id = ele.getIntAttribute((short) 199)) != Integer.MIN_VALUE) {
                    Integer key = new Integer(id);
                    try {
                        if (ele instanceof FormInput) {
                            FormInput input;
                            // Text-like inputs report their value as UTF-8 when it differs from
                            // attribute 160.
                            if ((input = (FormInput) ele).inputType != 4 && input.inputType != 3) {
                                if (!input.value.equals(ele.getAttribute((short) 160))) {
                                    values.addElement(input.value.getBytes("UTF-8"));
                                    ids.addElement(key);
                                }
                            } else {
                                String initial;
                                // Checkboxes and radios compare with attribute 83 read as "true"
                                // or "checked" and report "1" or "0" only when the state changed.
                                boolean wasChecked = (initial = input.getAttribute((short) 83)) != null
                                        && initial.length() != 0
                                        && (initial.equalsIgnoreCase("true") || initial.equalsIgnoreCase("checked"));
                                if (input.checked && !wasChecked) {
                                    values.addElement("1".getBytes());
                                    ids.addElement(key);
                                } else if (!input.checked && wasChecked) {
                                    values.addElement("0".getBytes());
                                    ids.addElement(key);
                                }
                            }
                        } else {
                            SelectNode select;
                            // Selects report their index when it differs from the initial index.
                            if (ele instanceof SelectNode
                                    && (select = (SelectNode) ele).initialIndex != select.selectedIndex) {
                                values.addElement(String.valueOf(select.selectedIndex).getBytes("UTF-8"));
                                ids.addElement(key);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // The ids and values vectors are filled in pairs, because the bytes are built before
            // either add, so the two arrays line up index by index.
            request.scriptNodes = new int[ids.size()];
            request.scriptValues = new byte[ids.size()][];
            for (int i = 0; i < ids.size(); i++) {
                request.scriptNodes[i] = ((Integer) ids.elementAt(i)).intValue();
                request.scriptValues[i] = (byte[]) values.elementAt(i);
            }
            request.body = String.valueOf(ids.hashCode()).getBytes();
        }
        // The Referer is always the current page, whether or not a script node was given.
        request.setHeader("Referer", HtmlDocument.refererOf(doc));
        navigateTo(request);
    }

    /**
     * Submits the form of the given input.
     */
    private void submitForm(FormInput input, boolean z) {
        // Submits the input's form, as multipart when the form is a POST with that encoding type,
        // otherwise as an encoded query.
        if (z && autoLogin()) {
            return;
        }
        Form form = input.form;
        boolean post = form.method == 0;
        HttpRequest request;
        if (post && input.form.enctype != null && input.form.enctype.equals("multipart/form-data")) {
            StringBuffer buffer = new StringBuffer(ListPanel.getMessage(328));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            String action;
            String url;
            if ((action = form.action) != null && action.length() != 0) {
                url = ResourceCache.resolve(action, doc.url);
            } else {
                url = doc.url;
            }
            request = new HttpRequest(url);
            // writeMultipart fills the stream. Results 1 and 4 go on to build the body (4 also
            // shows a notice); 2, 3 and 5 show an error and stop; any other result sends the
            // request without a body.
            switch (form.writeMultipart(request, stream, input)) {
            case 1:
                break;
            case 2:
                host.showError(buffer.append(ListPanel.getMessage(357)).append(100).append("K.").toString());
                return;
            case 3:
                host.showWarning(buffer.append(ListPanel.getMessage(356)).toString());
                return;
            case 4:
                host.showNotice(ListPanel.getMessage(267), false);
                break;
            case 5:
                host.showWarning(buffer.append(ListPanel.getMessage(358)).toString());
                return;
            default:
                request.setHeader("Referer", HtmlDocument.refererOf(doc));
                navigateTo(request);
                return;
            }
            byte[] body = stream.toByteArray();
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            request.method = "POST";
            // The boundary in the header drops the first two characters of form.boundary.
            request.setHeader("Content-Type", "multipart/form-data; boundary=" + form.boundary.substring(2));
            request.setHeader("Cache-Control", "no-cache");
            request.body = body;
        } else {
            String charset = doc.charset;
            // form.encode builds the query in the page's charset.
            String query = input.form.encode(input, charset);
            String action;
            String url;
            if ((action = input.form.action) != null && action.length() != 0) {
                url = ResourceCache.resolve(action, doc.url);
            } else {
                url = doc.url;
            }
            if (post) {
                request = new HttpRequest(url);
                request.method = "POST";
                request.body = StringUtils.toBytes(query);
            } else {
                if (query != null && query.length() != 0) {
                    int hash = url.lastIndexOf('#');
                    int slash = url.lastIndexOf('/');
                    String fragment = "";
                    if (hash > 0 && hash > slash) {
                        fragment = url.substring(hash);
                        url = url.substring(0, hash);
                    }
                    String full;
                    if (url.indexOf('?') < 0) {
                        if (slash < 7) {
                            url = url + '/';
                        }
                        full = url + '?' + query;
                    } else {
                        if (url.charAt(url.length() - 1) != '&') {
                            url = url + '&';
                        }
                        full = url + query;
                    }
                    url = full + fragment;
                }
                request = new HttpRequest(url);
                request.method = "GET";
            }
        }
        request.setHeader("Referer", HtmlDocument.refererOf(doc));
        navigateTo(request);
    }

    /**
     * Stores text from the host's text box in the focused input and returns to normal mode.
     */
    public final void setInputValue(String value) {
        if (doc != null && doc.focus instanceof FormInput) {
            ((FormInput) doc.focus).value = value;
        }
        setState(101);
        markDirty();
    }

    /**
     * Starts editing the focused input, inline for numeric formats or through the host.
     */
    public final void editInput() {
        // A format with 'n' edits the input inline with digit keys, unless the edit was started by
        // a pointer tap; otherwise the host's text box is used.
        FormInput input = (FormInput) doc.focus;
        int numeric = -1;
        if (input.format != null) {
            numeric = input.format.toLowerCase().indexOf('n');
        }
        if (numeric != -1 && !pointerActivated) {
            String count;
            // The characters before 'n' give the length, "*" means 1024 and unparsable text means
            // 1. The positive limit in attribute 123, or 1024, then replaces that value.
            if ((count = input.format.substring(0, numeric)).equals("*")) {
                maxLength = 1024;
            } else {
                try {
                    maxLength = Integer.parseInt(count);
                } catch (Exception e) {
                    maxLength = 1;
                }
            }
            int limit;
            if ((limit = input.getIntAttribute((short) 123)) == Integer.MIN_VALUE || limit <= 0) {
                limit = 1024;
            }
            if (limit > 0) {
                maxLength = limit;
            }
            // Only inputTypes 0 and 1 enter mode 103, with the cursor at the end of the value.
            if (input.inputType == 0 || input.inputType == 1) {
                input.editing = true;
                setState(103);
                if (input.value == null) {
                    input.value = "";
                }
                input.cursor = input.value.length();
                requestRepaint();
            }
            return;
        }
        // The tap flag is used up here, so the next key activation can edit inline again.
        pointerActivated = false;
        boolean password = false;
        String value = input.value;
        switch (input.inputType) {
        case 1:
            password = true;
            // The password field filled by fillLogin opens empty, so the saved value is not shown
            // in the text box.
            if (doc.passwordIndex >= 0 && doc.tree.nodes.indexOf(input) == doc.passwordIndex) {
                value = "";
            }
            // fall through
        case 0:
        case 12: {
            if (value == null) {
                value = "";
            }
            int limit;
            if ((limit = input.getIntAttribute((short) 123)) == Integer.MIN_VALUE || limit <= 0) {
                limit = 1024;
            }
            // The text box gets the field's format and its attribute 123 limit, or 1024.
            host.showTextBox("", value, password, input.format, limit);
            break;
        }
        case 10:
            host.chooseFile();
            return;
        case 11:
            host.chooseFile();
            return;
        default:
            break;
        }
    }

    /** Lays the shown page out again, e.g. after the font size setting changed. */
    public final void relayout() {
        // Lays out the shown page again, for example after the font size setting changed.
        if (doc != null) {
            doc.relayout();
        }
    }

    public final NodeInfo focusInfo() {
        if (doc != null && doc.focus != null) {
            return NodeInfo.of(doc, doc.focus);
        }
        return null;
    }

    public final NodeInfo nextFocusInfo() {
        WmlElement next;
        if (doc != null && (next = doc.nextFocusable()) != null) {
            return NodeInfo.of(doc, next);
        }
        return null;
    }

    public final NodeInfo previousFocusInfo() {
        WmlElement previous;
        if (doc != null && (previous = doc.previousFocusable()) != null) {
            return NodeInfo.of(doc, previous);
        }
        return null;
    }

    /**
     * Activation only happens in normal mode; in the other modes this returns false.
     */
    public final boolean clickFocus() {
        if (doc != null && mode == 101) {
            activateFocus(true);
            return true;
        }
        return false;
    }

    /**
     * Deletes the character before the cursor of the edited input.
     */
    public final void deleteChar() {
        // Removes the character before the cursor. For example, "abcd" with the cursor at 2
        // becomes "acd" with the cursor at 1. At the end the last character goes; at 0 nothing
        // changes.
        FormInput input;
        if (doc.focus instanceof FormInput && (input = (FormInput) doc.focus).value.length() > 0) {
            if (input.cursor < input.value.length() && input.cursor > 0) {
                input.value = input.value.substring(0, input.cursor - 1)
                        + input.value.substring(input.cursor, input.value.length());
                input.cursor--;
            } else if (input.cursor == input.value.length()) {
                input.value = input.value.substring(0, input.value.length() - 1);
                input.cursor--;
            }
        }
        requestRepaint();
    }

    /**
     * Leaves inline editing and returns to normal mode.
     */
    public final void endEdit() {
        if (doc.focus instanceof FormInput) {
            FormInput input = (FormInput) doc.focus;
            setState(101);
            input.editing = false;
            markDirty();
        }
    }

    /**
     * Handles a key while editing a numeric input inline.
     *
     * @param key the key code
     * @param action the game action
     */
    public final boolean handleInputKey(int key, int action) {
        // Without a focused input the key falls back to activation in normal mode and false is
        // returned.
        if (!(doc.focus instanceof FormInput)) {
            setState(101);
            activateFocus(true);
            return false;
        }
        FormInput input;
        if ((input = (FormInput) doc.focus).value == null) {
            input.value = "";
        }
        // A digit is inserted at the cursor while the value is shorter than maxLength. key - '0'
        // is an int, so it joins the string as one decimal digit. For example, "12" with the
        // cursor at 1 and key '5' gives "152".
        if (key >= '0' && key <= '9') {
            if (input.value.length() < maxLength) {
                if (input.cursor == input.value.length()) {
                    input.value = input.value + (key - '0');
                } else {
                    input.value = input.value.substring(0, input.cursor) + (key - '0')
                            + input.value.substring(input.cursor);
                }
                input.cursor++;
            }
            requestRepaint();
        } else if (action == 2) {
            // Actions 2 and 5 are MIDP Canvas LEFT and RIGHT and move the cursor within the value.
            if (input.cursor > 0) {
                input.cursor--;
            }
            requestRepaint();
        } else if (action == 5) {
            if (input.cursor < input.value.length()) {
                input.cursor++;
            }
            requestRepaint();
        } else if (action == 1 || action == 6) {
            // UP and DOWN (1 and 6) leave editing and page the document.
            setState(101);
            input.editing = false;
            if (action == 1) {
                doc.pageUp();
            } else {
                doc.pageDown();
            }
            markDirty();
        }
        return true;
    }

    /**
     * Toggles the highlighted option of a multiple selection, or closes the menu
     * without changing the selection.
     */
    public final void cancelSelect() {
        // In a multiple selection the highlighted option's mark toggles and the menu stays open; a
        // single selection restores the highlight and closes.
        if (doc.isSelectOpen()) {
            SelectNode select;
            if ((select = (SelectNode) doc.focus).multiple) {
                if (select.highlightIndex >= 0) {
                    OptionItem option = (OptionItem) select.options.elementAt(select.highlightIndex);
                    option.marked = !option.marked;
                }
            } else {
                select.highlightIndex = select.selectedIndex;
                setState(101);
            }
            requestRepaint();
        }
    }

    /**
     * Commits the highlighted option of the open selection menu.
     */
    public final void commitSelect() {
        // In a multiple selection the highlighted mark toggles. A single selection adopts the
        // highlighted option, then either sends a script event or loads the option's href. The
        // mode always returns to 101.
        if (doc.isSelectOpen()) {
            SelectNode select;
            if ((select = (SelectNode) doc.focus).multiple) {
                if (select.highlightIndex >= 0) {
                    OptionItem option = (OptionItem) select.options.elementAt(select.highlightIndex);
                    option.marked = !option.marked;
                }
            } else {
                if (select.highlightIndex >= 0 && select.highlightIndex != select.selectedIndex) {
                    select.selectedIndex = select.highlightIndex;
                    select.highlightIndex = -1;
                }
                if (select.selectedIndex < select.options.size() && select.selectedIndex >= 0) {
                    OptionItem option;
                    // A script event is sent only when the option has a script node and the choice
                    // differs from the initial one; otherwise an href is loaded with a Referer.
                    if ((option = (OptionItem) select.options.elementAt(select.selectedIndex)).scriptNode != 0
                            && select.selectedIndex != select.initialIndex) {
                        sendScriptEvent(option.scriptNode, (byte) -73, false);
                    } else if (option.href != null) {
                        loadUrl(option.href.trim(), true);
                    }
                }
            }
        }
        setState(101);
        markDirty();
    }

    /**
     * Every repaint here asks the host for the whole screen.
     */
    private void requestRepaint() {
        host.repaintAll();
    }

    /**
     * @return the whole text of the document
     */
    public final String getText() {
        if (doc != null && doc.tree != null) {
            int last = doc.tree.nodes.size() - 1;
            WmlElement ele = (WmlElement) doc.tree.nodes.elementAt(last);
            int lastLine = ele.lines == null ? 0 : ele.lines.length - 1;
            return doc.textBetween(doc.tree, 0, 0, 0, last, lastLine, -1);
        }
        return null;
    }

    public final boolean hasDocument() {
        if (doc != null && doc.tree != null) {
            return true;
        }
        return false;
    }

    public final String getRequestUrl() {
        if (doc != null) {
            return doc.requestUrl;
        }
        return null;
    }

    public final String getCurrentUrl() {
        if (doc != null) {
            return doc.url;
        }
        return null;
    }

    public final String getTitle() {
        if (doc != null) {
            return doc.title;
        }
        return null;
    }

    /**
     * @return the text of the focused text input, null if no text input is focused
     */
    public final String getInputText() {
        // Only inputTypes 0, 1 and 12 count as text; they give "" when empty, other focus gives
        // null.
        String text = null;
        FormInput input;
        if (doc.focus instanceof FormInput && ((input = (FormInput) doc.focus).inputType == 0
                || input.inputType == 12 || input.inputType == 1)) {
            if (input.value != null && input.value.length() > 0) {
                text = input.value;
            } else {
                text = "";
            }
        }
        return text;
    }

    /**
     * Marks the focused link as visited and repaints it.
     */
    public final void markFocusVisited() {
        if (doc != null && doc.focus != null) {
            WmlElement focus;
            short kind;
            // Only kind 2 links are marked. visited is keyed by focusIndex, so the mark belongs to
            // the position within this page.
            if ((kind = (short) (focus = doc.focus).getIntAttribute((short) 12)) == 2) {
                if (doc.visited == null) {
                    doc.visited = new Hashtable();
                }
                doc.visited.put(new Integer(doc.focusIndex), Boolean.TRUE);
                // The bounds are moved to screen coordinates before the renderer invalidates them.
                Rect bounds = focus.getBounds();
                bounds.y += doc.scrollTop;
                Palette.getRenderer().invalidate(bounds);
                repaintNode(focus);
            }
            return;
        }
    }

    public final void setSkipReferer(boolean skip) {
        skipReferer = skip;
    }

    public final void blockLoading(boolean blocked) {
        loadBlocked = blocked;
    }

    /**
     * An empty value is refused for the password field filled by fillLogin, so a saved password is
     * not wiped.
     */
    public final boolean setFocusValue(String value) {
        boolean done = false;
        if (doc != null && doc.focus != null && (value.length() != 0 || doc.passwordIndex < 0
                || doc.tree.nodes.indexOf(doc.focus) != doc.passwordIndex)) {
            if (doc.focus instanceof FormInput) {
                done = ((FormInput) doc.focus).setValue(value);
                markDirty();
            }
            return done;
        }
        return false;
    }

    /**
     * Shows the given page data as the home page.
     */
    public final void loadData(byte[] data) {
        // The entry is recorded under the home URL, so prepareDocument creates a home document;
        // then the loader receives a type 1 command with the bytes.
        recordNavigation(new HttpRequest(Defaults.HOME_URL));
        LoaderCommand command = new LoaderCommand(loader);
        command.type = 1;
        command.args.add(sessionTag);
        command.args.add(data);
        loader.submit(command);
    }

    /**
     * Shows the cached content of the current entry again.
     */
    public final void reloadCached() {
        // The content is read before recordNavigation replaces currentEntry. The new entry has an
        // empty URL, so trimPageCache never drops its bytes.
        byte[] content = currentEntry.info.content;
        recordNavigation(new HttpRequest(""));
        currentEntry.cachedData = content;
        loader.loadCached(sessionTag, content, doc.fontSize);
    }

    /**
     * navDirection 0 marks a new request, so a failure or stop removes the entry instead of moving
     * the index.
     */
    private void sendRequest(String tag, HttpRequest request) {
        if (request != null) {
            navDirection = 0;
            loader.load(tag, request);
        }
    }

    /**
     * The new pending document starts with the entry's URLs and the current view size; the home
     * flag is set when its URL is the home URL.
     */
    private void prepareDocument(HistoryEntry entry) {
        if (entry != null) {
            pendingDoc = new HtmlDocument(Defaults.HOME_URL.equals(entry.url));
            pendingDoc.entry = entry;
            pendingDoc.requestUrl = entry.url;
            pendingDoc.url = entry.finalUrl;
            pendingDoc.viewWidth = width;
            pendingDoc.viewHeight = height - bottomInset;
        }
    }

    /**
     * Restores the saved state of an entry into the pending document and shows it.
     */
    private void restoreDocument(HistoryEntry entry) {
        // Acts only when the entry is still current and the pending document holds its final URL,
        // so late data for another entry is ignored.
        if (entry != null && currentEntry == entry && this.pendingDoc != null
                && this.pendingDoc.url.equals(entry.finalUrl)) {
            HtmlDocument target = this.pendingDoc;
            target.scrollTop = entry.scrollTop;
            target.focusIndex = entry.focusIndex;
            target.visited = entry.visited;
            target.fontSize = entry.fontSize;
            target.passwordIndex = entry.passwordIndex;
            target.linkUrl = entry.linkUrl;
            // The remembered password node is set back to inputType 1.
            if (entry.passwordIndex >= 0) {
                ((FormInput) target.tree.nodes.elementAt(entry.passwordIndex)).inputType = 1;
            }
            // formState maps node indexes to Boolean for checkboxes and radios, String for
            // text-like inputs and Integer for selects; it is cleared once applied.
            if (entry.formState != null) {
                Enumeration keys = entry.formState.keys();
                while (keys.hasMoreElements()) {
                    Integer key = (Integer) keys.nextElement();
                    WmlElement ele;
                    if ((ele = (WmlElement) target.tree.nodes.elementAt(key.intValue())) instanceof FormInput) {
                        FormInput input;
                        if ((input = (FormInput) ele).inputType == 3 || input.inputType == 4) {
                            input.checked = ((Boolean) entry.formState.get(key)).booleanValue();
                        }
                        if (input.inputType != 2 && input.inputType != 1 && input.inputType != 0
                                && input.inputType != 12) {
                            continue;
                        }
                        input.value = (String) entry.formState.get(key);
                        continue;
                    }
                    if (ele instanceof SelectNode) {
                        ((SelectNode) ele).selectedIndex = ((Integer) entry.formState.get(key)).byteValue();
                    }
                }
                entry.formState = null;
            }
            // Layout runs after form values are restored, and the document is shown directly
            // without waiting for paint.
            this.pendingDoc.initLayout();
            if (loader.canLoad(sessionTag, entry.linkUrl)) {
                this.pendingDoc.applyLinkUrl(entry.linkUrl);
            }
            loading = false;
            notifyLoadInfo(entry);
            doc = this.pendingDoc;
            layoutDocument();
        }
    }

    /**
     * Removes a request id; an empty map becomes null again.
     */
    private void forgetCacheEntry(String key) {
        if (entriesByKey != null && key != null) {
            entriesByKey.remove(key);
            if (entriesByKey.size() == 0) {
                entriesByKey = null;
            }
        }
    }

    /**
     * Public event handlers.
     *
     * @param evtCode
     * @param params
     */
    public final void onEvent(int evtCode, Vector params) {
        // Under the lock, events 518 and 801 update the pending document; every other event and
        // 518 also go to host.handleServerReply after the lock is released.
        synchronized (getLock()) {
            switch (evtCode) {
            case 518:
                if (params != null && params.size() > 0) {
                    String sUrl = (String) params.elementAt(0);
                    // Completion counts only for the current entry's final URL and only once; the
                    // home page also shows a hint.
                    if (currentEntry != null && !currentEntry.finalUrl.equals(sUrl) || pendingDoc == null
                            || pendingDoc.complete) {
                        break;
                    }
                    pendingDoc.complete = true;
                    if (StringUtils.urlEquals(pendingDoc.url, Defaults.HOME_URL)) {
                        host.showHint();
                    }
                    markDirty();
                    break;
                }
                // A completion event without parameters throws.
                throw new NullPointerException("stateChange null parameter Exception!");
            case 801:
                // The link URL is applied to the pending document, the painter gets a command, and
                // the host is not told.
                pendingDoc.linkUrl = (String) params.elementAt(0);
                pendingDoc.applyLinkUrl(pendingDoc.linkUrl);
                pendingDoc.dirty = true;
                Painter.postCommand((byte) 20, 1);
                requestRepaint();
                return;
            default:
                break;
            }
        }
        host.handleServerReply(evtCode, params);
    }

    /**
     * Callback from the loader when loading a request ended with an error.
     *
     * @param code
     * @param tag
     * @param p2
     */
    public final void onLoadFinished(final int code, final String tag, final String p2) {
        // Code 5006 undoes the navigation as stopLoading does: a new entry is removed and a back
        // or forward index move is reversed.
        if (code == 5006) {
            // Request error, roll back the entry
            if (0 == navDirection) {
                removeEntry(getCurrentEntry());
            } else if (1 == navDirection) {
                historyIndex++;
            } else if (2 == navDirection) {
                historyIndex--;
            }
            currentEntry = getCurrentEntry();
            pendingDoc = null;
        } else {
            HistoryEntry entry;
            // Other codes end a restore request started in showEntry by removing its entry and id.
            if (entriesByKey != null && tag != null && (entry = (HistoryEntry) entriesByKey.get(tag)) != null) {
                loading = false;
                removeEntry(entry);
                forgetCacheEntry(tag);
            }
        }
        // A download failure goes through finishDownload, which deletes the file and calls this
        // method again with 5009. By then mainRequest is null, so the second call reaches
        // host.onLoadResult.
        if (mainRequest != null && mainRequest.taskId.equals(tag)) {
            finishDownload(2, true);
            return;
        }
        host.onLoadResult(code, p2);
    }

    /**
     * Handles the messages of the loader.
     *
     * @param code
     * @param tag
     * @param data
     */
    public final void onMessage(int code, String tag, Object data) {

        synchronized (getLock()) {
            switch (code) {

            // An image arrived. The first element of type 36 whose attribute 148 matches is either
            // laid out again, when its size came from the picture, or repainted if it is on
            // screen.
            case 101: {
                // An image has been loaded
                final String src = (String) data;
                if (src != null) {
                    doc.pendingImages.remove(src);
                    int n = doc.elements.size();
                    for (int i = 0; i < n; i++) {
                        WmlElement val = (WmlElement) doc.elements.elementAt(i);
                        if (val.type == 36 && src.equals(val.getAttribute((short) 148))) {
                            if ((val.getIntAttribute(ContentParser.A_WIDTH) <= 0 || val.getIntAttribute(ContentParser.A_HEIGHT) <= 0)
                                    && doc.arrived(src) != null) {
                                // Sized by its picture, which has now arrived: the page is laid out again.
                                doc.relayout();
                                markDirty();
                                break;
                            }
                            if (val.y + val.height + doc.scrollTop > 0
                                    && val.y + doc.scrollTop < doc.viewHeight) {
                                markDirty();
                                break;
                            }
                        }
                    }
                }
                break;
            }

            // Download chunks. The state stays -1 while more data is expected, which makes
            // finishDownload return at once; 0 is complete, 1 means too little free space, 2 means
            // no stream and 3 means an exception.
            case 102: {
                // Data of a download
                int state = -1;
                String id = null;
                try {
                    final PageResult result = (PageResult) data;
                    id = result.requestId;
                    if (filePath != null && filePath.length() != 0 && mainRequest != null
                            && !mainRequest.cancelled && mainRequest.requestId.equals(id)) {
                        synchronized (netLock) {
                            // Create the file on the first data
                            if (cacheHandle < 0) {
                                // The file is created when the first matching chunk arrives.
                                cacheHandle = FileStore.openFile(filePath, "");
                                cacheStream = FileStore.openOutput(cacheHandle);
                            }
                            byte[] data2 = result.data;
                            if (data2 != null && data2.length > 0) {
                                long free = FileStore.availableSize(cacheHandle);
                                // A known free size below the single-entry limit stops the
                                // download before writing.
                                if (free >= 0L && free < Defaults.SINGLE_CACHE_ENTRY_LIMIT) {
                                    state = 1;
                                } else if (cacheStream != null) {
                                    cacheStream.write(data2);
                                    cacheStream.flush();
                                } else {
                                    state = 2;
                                }
                            }
                            if (result.complete && state == -1) {
                                state = 0;
                            }
                        }
                    }
                } catch (Exception ex) {
                    state = 3;
                } finally {
                    // finishDownload runs for every message; its second argument reports whether
                    // the message belonged to the download.
                    finishDownload(state, mainRequest != null && id != null && id.equals(mainRequest.requestId));
                }
                break;
            }

            // Page data for the pending document.
            case 104:
                if (pendingDoc != null) {
                    final PageResult pResult = (PageResult) data;
                    final HtmlDocument target = pendingDoc;
                    final HistoryEntry ent = currentEntry;

                    if (pResult != null && pResult.document != null) {
                        String currentUrl = ent.url;
                        String newUrl = pResult.url;

                        // When the final URL differs from the requested one, the entry's body is
                        // dropped so a later reload does not send it again.
                        if (currentUrl != null && !currentUrl.equalsIgnoreCase(newUrl)) {
                            ent.body = null;
                        }

                        final boolean canBreak = pResult.complete;
                        final WmlElement oRoot = target.lastNode;

                        target.load(pResult);
                        // A restore applies the saved state once the data is complete; a fresh
                        // page records its final URL and response info, lays out, and closes
                        // groups lacking attribute 202.
                        if (loading) {
                            if (canBreak) {
                                restoreDocument(ent);
                                forgetCacheEntry(tag);
                            }
                        } else {
                            ent.finalUrl = newUrl;
                            ent.stale = false;
                            ent.info = pResult.responseInfo;
                            notifyLoadInfo(ent);
                            target.initLayout();

                            // Close the groups that are not marked open
                            for (int i = 0; i < target.elements.size(); i++) {
                                WmlElement opn = (WmlElement) target.elements.elementAt(i);
                                if (opn.type == 50 && !opn.getBooleanAttribute((short) 202)) {
                                    setGroupOpen(opn, target, false);
                                }
                            }
                        }

                        target.complete = canBreak;
                        // If the node that was last before this chunk already reaches the view's
                        // bottom, the new content is off screen and no repaint is requested.
                        if (oRoot != null && oRoot.getBounds().y + oRoot.getBounds().height + target.scrollTop >= height) {
                            break;
                        }
                        markDirty();
                        break;
                    }
                    // Data without a document throws.
                    throw new NullPointerException("handle a null HTMLDocument or null root Exception!");
                }
                break;

            case 105:
                // A package or theme download has finished
                try {
                    final PageResult result = (PageResult) data;
                    // A finished package download is installed. The gourl parameter, when longer
                    // than 10 characters, is unescaped and gets "0" or "1" appended; otherwise an
                    // action URL reports success or error.
                    if (downloadRequest != null && downloadRequest.requestId.equals(result.requestId)) {
                        if (result.complete) {
                            final int ret = host.installPackage(result.data);
                            String strContinuteUrl;
                            String gourl = StringUtils.getParam("gourl", downloadRequest.url);
                            if (gourl != null && gourl.length() > 10) {
                                gourl = ResourceCache.unescape(gourl, true);
                                if (ret == 0) {
                                    strContinuteUrl = gourl + "0";
                                } else {
                                    strContinuteUrl = gourl + "1";
                                }
                            } else if (ret == 0) {
                                strContinuteUrl = Defaults.URL_ACTION + "?action=downloadSuccess";
                            } else {
                                strContinuteUrl = Defaults.URL_ACTION + "?action=downloadError";
                            }
                            startLoad(strContinuteUrl, false, 50);
                            downloadRequest = null;
                        }
                        break;
                    }
                    // A finished theme POST is installed, with a notice for success or failure.
                    if (postRequest != null && postRequest.requestId.equals(result.requestId) && result.complete) {
                        if (Theme.install(result.data, Theme.idOf(postRequest.url))) {
                            host.showNotice(ListPanel.getMessage(300), false);
                        } else {
                            host.showNotice(ListPanel.getMessage(301), false);
                        }
                        postRequest = null;
                        markDirty();
                    }
                } catch (Exception ex) {
                }
                break;
            default:
                break;
            }
        }

    }

    /**
     * Closes the download file and ends the download request.
     *
     * @param state 0 when complete, -1 when nothing is to be done
     * @param stopAfterFinished whether to notify the host
     */
    private void finishDownload(int state, boolean stopAfterFinished) {
        // Nothing happens with no file and no download request, or with a negative state. Only
        // state 0 keeps the file; every other state deletes it.
        if (cacheHandle < 0 && mainRequest == null || state < 0) {
            return;
        }

        synchronized (netLock) {
            if (state == 0) {
                FileStore.closeHandle(cacheHandle);
            } else {
                FileStore.deleteFile(cacheHandle);
            }

            cacheHandle = -1;

            if (mainRequest != null) {
                String entryUrl = currentEntry != null ? currentEntry.finalUrl : null;

                // If the current entry is the download address, it is removed, since the download
                // left no page behind.
                if (mainRequest.url.equals(entryUrl)) {
                    removeEntry(currentEntry);
                }
                mainRequest.cancel();
                mainRequest = null;
            }

            // Reports the file name after the last '/' together with the state.
            if (stopAfterFinished) {
                String fileName = filePath;
                int pos = filePath.lastIndexOf('/');
                if (pos >= 0) {
                    fileName = filePath.substring(pos + 1);
                }

                onLoadFinished(5009, null, "");
                host.onDownloadFinished(state, fileName);
            }
        }
    }

    /**
     * Notifies the host with the page information of the entry, unless its host is one
     * that should not be reported.
     *
     * @param entry
     */
    private void notifyLoadInfo(HistoryEntry entry) {
        // Hosts that Settings marks quiet are not reported; a missing response info reports code 0
        // and a null message.
        if (!Settings.isQuietHost(ResourceCache.hostOf(entry.finalUrl))) {
            int code = 0;
            String message = null;
            if (entry.info != null) {
                code = entry.info.code;
                message = entry.info.message;
            }
            host.showSubPage(code, message);
        }
    }

    /**
     * Handle pointer pressed
     */
    public final boolean onPointerPressed(int x, int y) {
        // Press, drag and release map to event codes 260, 261 and 262 and go to the menu handler
        // while a menu is open.
        switch (mode) {
        case 101:
        case 103: {
            handlePointer(260, x, y);
            break;
        }
        case 102: {
            handleMenuPointer(260, x, y);
            break;
        }
        default:
            break;
        }
        return false;
    }

    /**
     * Handle pointer dragged.
     */
    public final boolean onPointerDragged(int x, int y) {
        switch (mode) {
        case 101:
        case 103: {
            handlePointer(261, x, y);
            break;
        }
        case 102: {
            handleMenuPointer(261, x, y);
            break;
        }
        default:
            break;
        }
        return false;
    }

    /**
     * Repaints the region between the old and the new caret position.
     *
     * @param bounds old caret position
     * @param dirty scroll distance to render, 0 if none
     */
    private void repaintRegion(final int[] bounds, int dirty) {
        // Repaints the area between the old and new caret. Positions on one row give a box around
        // both x values with 2 px margins; for example, (40,100,16) and (70,100,16) give x 38 and
        // width 34. Different rows give a full-width band.
        final int[] orig = doc.positionOf(doc.caretNode, doc.caretLine, doc.caretOffset);
        int x, y, width, height;
        if (bounds[1] == orig[1]) {
            x = Math.min(bounds[0], orig[0]) - 2;
            y = bounds[1];
            width = Math.abs(bounds[0] - orig[0]) + 4;
            height = bounds[2];
        } else {
            x = 0;
            y = Math.min(bounds[1], orig[1]);
            width = this.width;
            height = Math.abs(bounds[1] - orig[1]) + bounds[2];
        }

        if (width > 0 && height > 0) {
            Rect r = new Rect(x, y + doc.scrollTop, width, height);
            Palette.getRenderer().invalidate(r);
            host.repaint(x, y + doc.scrollTop, width, height);
        }

        // A non-zero distance also shifts the renderer and shows the scroll bar.
        if (dirty != 0) {
            Palette.getRenderer().scroll(dirty);
            scrollBarVisible = true;
        }

        requestRepaint();
    }

    /**
     * Handle pointer released.
     */
    public final boolean onPointerReleased(int x, int y) {
        switch (mode) {
        case 101:
        case 103: {
            handlePointer(262, x, y);
            break;
        }
        case 102: {
            handleMenuPointer(262, x, y);
            break;
        }
        default:
            break;
        }

        return false;
    }

    /**
     * Pointer manipulation with an open selection menu.
     *
     * @param eventType 260 pressed, 261 dragged, 262 released
     * @param x
     * @param y
     */
    private boolean handleMenuPointer(int eventType, int x, int y) {
        // Press, drag and release on an open selection menu.
        boolean processed = false;
        if (doc != null && doc.focus != null && doc.focus instanceof SelectNode) {
            SelectNode sl = (SelectNode) doc.focus;

            if (260 == eventType) {
                final Rect bounds = new Rect(sl.menuBounds);
                bounds.y += doc.scrollTop;

                // A press outside the menu closes it and restores the highlight.
                if (!bounds.contains(x, y)) {
                    // Outside of the menu: close it
                    sl.highlightIndex = sl.selectedIndex;
                    markDirty();
                    setState(101);
                    processed = true;
                } else {
                    int idx;
                    // The row under the pointer is highlighted. For example, a menu top at 200,
                    // row height 20 and a press at 245 give row 2; disabled rows are ignored.
                    if ((idx = (y - bounds.y) / sl.itemHeight) < sl.visibleCount
                            && sl.topIndex + idx < sl.options.size()) {
                        sl.highlightIndex = (byte) (sl.topIndex + idx);
                        // Ignore clicks on a disabled item
                        if (sl.options.elementAt(sl.highlightIndex) instanceof DisabledNode) {
                            sl.highlightIndex = sl.selectedIndex;
                            return true;
                        }
                        lastPointerY = y;
                        requestRepaint();
                    }
                }
            } else if (261 == eventType) {
                // A drag of at least one row scrolls the list by whole rows against the movement
                // and clamps it. For example, moving from 300 to 255 gives +2.
                if (Math.abs(y - lastPointerY) >= sl.itemHeight) {
                    dragged = true;
                    if (sl.options.size() > sl.visibleCount) {
                        int sc = (lastPointerY - y) / sl.itemHeight;
                        sl.topIndex += sc;
                        if (sl.topIndex + sl.visibleCount > sl.options.size()) {
                            sl.topIndex = sl.options.size() - sl.visibleCount;
                        }
                        if (sl.topIndex < 0) {
                            sl.topIndex = 0;
                        }

                        lastPointerY = y;

                        requestRepaint();
                    }
                }
            } else if (262 == eventType) {
                int top = sl.menuBounds.y + doc.scrollTop;

                // A release on the highlighted item without dragging commits it
                if (!dragged && (y - top) / sl.itemHeight == sl.highlightIndex - sl.topIndex) {
                    // A release without dragging on the highlighted row commits it.
                    commitSelect();
                }

                lastPointerY = -1;
                dragged = false;
            }
            return processed;
        }
        return false;
    }

    /**
     * Pointer manipulation in normal mode.
     *
     * @param eventType 260 pressed, 261 dragged, 262 released
     * @param x x-coordinate of pointer.
     * @param y y-coordinate of pointer.
     *
     * @return true if a link was hit or the scroll bar was used
     */
    private boolean handlePointer(int eventType, int x, int y) {
        // Press, drag and release in normal or editing mode; the return value is true when a link
        // was pressed.
        boolean processed = false;

        if (260 == eventType) {
            lastPointerY = y;
            pressed = true;

            // A press on the scroll bar jumps a page above or below the thumb and leaves focus
            // alone.
            if (hitRect.contains(x, y)) {
                // Scroll bar: jump a page above or below the thumb
                if (!loading) {
                    final int top = doc.scrollTop;
                    int pos = -doc.scrollTop;
                    int total = doc.contentHeight;
                    if (total > hitRect.height) {
                        int thumb;
                        // The thumb is view squared over content, at least 14 px. For example,
                        // view 300, content 1200 and pos 600 give thumb 75 and top 149, so a press
                        // at 50 moves to pos 300.
                        if ((thumb = hitRect.height * hitRect.height / total) < 14) {
                            thumb = 14;
                        }
                        int thumbTop = hitRect.y + (hitRect.height - thumb) * pos / (total - hitRect.height + 1);
                        if (y < thumbTop) {
                            if ((pos -= hitRect.height) < 0) {
                                pos = 0;
                            }
                        } else if (y > thumbTop + thumb && (pos += hitRect.height) > total - hitRect.height) {
                            pos = total - hitRect.height;
                        }
                    }
                    doc.scrollTop = -pos;
                    if (top != doc.scrollTop) {
                        Palette.getRenderer().scroll(top - doc.scrollTop);
                        requestRepaint();
                    }
                }
                return true;
            }
            // With a caret present, a press drags it, or drags the selection end whose
            // 31-pixel-wide box around the line contains the press.
            if (doc.caretNode >= 0) {
                if (doc.anchorOffset < 0) {
                    draggingHandle = true;
                    repaintRegion(doc.positionOf(doc.caretNode, doc.caretLine, doc.caretOffset), doc.moveCaretTo(x, y));
                } else {
                    final int[] bounds = doc.positionOf(doc.caretNode, doc.caretLine, doc.caretOffset);
                    // The hit box reaches 16 px above and below the caret line.
                    Rect b = new Rect(bounds[0] - 15, bounds[1] + doc.scrollTop - 16, 31, bounds[2] + 32);

                    if (b.contains(x, y)) {
                        draggingHandle = true;
                    } else {
                        final int[] bounds2 = doc.positionOf(doc.anchorNode, doc.anchorLine, doc.anchorOffset);
                        b = new Rect(bounds2[0] - 15, bounds2[1] + doc.scrollTop - 16, 31, bounds2[2] + 32);
                        if (b.contains(x, y)) {
                            draggingHandle = true;

                            // Drag the anchor end
                            doc.swapAnchor();
                        }
                    }
                }
                return true;
            }

            // Focus the element under the pointer
            boolean hit;
            if (doc.elements != null && doc.elements.size() > 0) {
                // Hit testing works in document coordinates: the first element whose box, and for
                // wrapped text one of its lines, contains the point.
                int docY = y - doc.scrollTop;
                WmlElement target = null;
                for (int i = 0; i < doc.elements.size(); i++) {
                    WmlElement ele = (WmlElement) doc.elements.elementAt(i);
                    boolean inside = false;
                    if (new Rect(ele.x, ele.y, ele.width, ele.height).contains(x, docY)) {
                        if (ele.lines != null && ele.lines.length != 0) {
                            for (int j = 0; j < ele.lines.length; j++) {
                                WmlElement line = ele.lines[j];
                                if (new Rect(line.x, line.y, line.width, line.height).contains(x, docY)) {
                                    inside = true;
                                    break;
                                }
                            }
                        } else {
                            inside = true;
                        }
                    }
                    if (inside) {
                        target = ele;
                        break;
                    }
                }
                // setFocus decides whether a focusable link was hit, which a later release may
                // activate.
                hit = doc.setFocus(target);
            } else {
                hit = false;
            }
            pressedOnLink = hit;
            if (pressedOnLink) {
                processed = true;
                requestRepaint();
            }
        } else if (261 == eventType) {
            // The host learns that a selection began when a caret exists without an anchor.
            if (doc.caretNode >= 0 && doc.anchorNode < 0) {
                this.host.onSelectionStart();
            }

            if (draggingHandle) {
                repaintRegion(doc.positionOf(doc.caretNode, doc.caretLine, doc.caretOffset), doc.moveCaretTo(x, y));
            } else if (pressed && Math.abs(y - lastPointerY) > 5) {
                // Movements of more than 5 px scroll the view directly; a drag of -20 moves the
                // content up by 20.
                dragged = true;

                if (!loading) {
                    final int levelBegin = doc.scrollTop;
                    doc.scrollTop += y - lastPointerY;
                    doc.clampScroll();
                    lastPointerY = y;
                    scrollBarVisible = true;
                    requestRepaint();
                    Palette.getRenderer().scroll(levelBegin - doc.scrollTop);
                }
            }
        } else if (262 == eventType) {
            if (draggingHandle) {
                draggingHandle = false;
            } else if (pressedOnLink && !dragged) {
                // A tap activates the focus and sets pointerActivated, so editInput uses the
                // host's text box.
                pointerActivated = true;
                activateFocus(true);
            }

            // Every pointer flag is reset so the next press starts clean.
            dragged = false;
            pressedOnLink = false;
            pressed = false;
            lastPointerY = -1;
        }

        return processed;
    }

    /**
     * @return <code>true</code> if there is an entry before the current one
     */
    public final boolean hasBackHistory() {
        // True only if an entry exists before the current one.
        if (historyIndex > 0 && history.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * @return <code>true</code> if there is an entry after the current one
     */
    public final boolean hasForwardHistory() {
        // With index -1 and an empty history this is false.
        if (historyIndex < history.size() - 1) {
            return true;
        }
        return false;
    }

    /**
     * Notify this view that it has been shown.
     */
    public final void onShown() {
        // Repaints only if this controller is the active one.
        if (Palette.getActive() == this) {
            markDirty();
        }
    }

    /**
     * Removes the entries of the url, or marks them stale when memory is low.
     *
     * @param url2 url to find for removing
     */
    public final void removeEntriesFor(String url2) {
        // Walks backwards so removals do not shift indexes not yet visited. With enough free
        // memory matching entries are removed; otherwise they are marked stale so showEntry
        // fetches them again.
        int i = history.size();
        HistoryEntry entry;
        while (--i >= 0) {
            entry = (HistoryEntry) history.elementAt(i);
            if (entry.finalUrl.equals(url2)) {
                if (Palette.freeMemory() > Defaults.MAX_CACHED_ENTRIES) {
                    removeEntryAt(i);

                    // Removing an entry before the current one moves the index down with it.
                    if (i < historyIndex) {
                        historyIndex--;
                    }
                    continue;
                }
                entry.stale = true;
            }
        }

        if (historyIndex < -1) {
            historyIndex = -1;
        }

        host.repaintAll();
    }

    /**
     * Clears the underlying navigation history
     */
    public final void clearHistory() {
        // Clears only while the index is valid; the repaint is requested either way.
        if (history != null && historyIndex >= 0 && historyIndex < history.size()) {
            history.removeAllElements();
            historyIndex = -1;
            currentEntry = null;
        }
        requestRepaint();
    }

    /**
     * Drops the current entry when it was the file's address, and offers the file to the host.
     */
    public final void onFileOffered(String name, String url) {
        // If the current entry is the offered file's URL, it is dropped; a null pendingDoc keeps
        // paint from swapping.
        if (getCurrentEntry().finalUrl.equals(url)) {
            removeEntry(getCurrentEntry());
            currentEntry = getCurrentEntry();
        }

        pendingDoc = null;
        host.offerDownload(name, url);
    }

    public final void recordVisit(String title, String url) {
        host.recordVisit(title, url);
    }

    /**
     * @return the entry before the current one
     */
    private HistoryEntry getPreviousEntry() {
        // Returns null at the first entry or with an empty history.
        int backerIndex = historyIndex - 1;
        if (backerIndex >= 0 && backerIndex < history.size()) {
            return (HistoryEntry) history.elementAt(backerIndex);
        }
        return null;
    }

    /**
     * Gets the current entry.
     *
     * @return
     */
    private HistoryEntry getCurrentEntry() {
        if (historyIndex >= 0 && historyIndex < history.size()) {
            return (HistoryEntry) history.elementAt(historyIndex);
        }
        return null;
    }

    /**
     * Removes an entry and moves to the entry of the shown document.
     *
     * @param entry the removed history entry
     */
    private void removeEntry(HistoryEntry entry) {
        // After removal the index and current entry follow the shown document's entry, giving -1
        // if that entry itself was removed.
        if (null == entry) {
            return;
        }
        history.removeElement(entry);
        historyIndex--;
        if (doc != null && doc.entry != null) {
            currentEntry = doc.entry;
            historyIndex = history.indexOf(currentEntry);
        }
    }

    /**
     * Removes an entry at a specified index.
     *
     * @param index index of entry
     */
    private void removeEntryAt(int index) {
        // Out-of-range indexes are ignored and historyIndex is not touched; callers adjust it
        // themselves.
        if (index >= 0 && index <= history.size() - 1) {
            final Object entry;
            if ((entry = history.elementAt(index)) == null) {
                return;
            }
            history.removeElementAt(index);
            return;
        }
    }

    /**
     * Fills the username and password fields of a login page.
     *
     * @param username username to fill with
     * @param password password to fill with
     *
     * @return <code>true</code> if it does fill
     */
    public final boolean fillLogin(String username, String password) {
        // Fills the password field, masks it and remembers its node index for editInput,
        // setFocusValue and restoreDocument.
        boolean done = false;
        FormInput[] inputs = doc.loginFields();
        if (null != inputs[1]) {
            inputs[1].setValue(password);
            inputs[1].inputType = 1;
            doc.passwordIndex = doc.tree.nodes.indexOf(inputs[1]);
            if (null != inputs[0]) {
                inputs[0].setValue(username);
            }
            done = true;
        }

        if (done) {
            markDirty();
            return true;
        }
        return false;
    }

    /**
     * @return <code>true</code> if a login field is focused
     */
    public final boolean isLoginFieldFocused() {
        // True when the focus equals either login field.
        if (null == doc) {
            return false;
        }
        final FormInput[] inputs = doc.loginFields();
        if (inputs[0] != doc.focus && inputs[1] != doc.focus) {
            return false;
        }
        return true;
    }

    /**
     * @return two length array with username and password
     */
    public final String[] getLoginFields() {
        // Missing fields give "", but an existing field without a value gives null.
        final String[] login = new String[2];
        if (doc != null) {
            FormInput[] inputs = doc.loginFields();
            login[0] = (inputs[0] == null) ? "" : inputs[0].value;
            login[1] = (inputs[1] == null) ? "" : inputs[1].value;
        }
        return login;
    }

    /**
     * Schedules a refresh of this session, in place of one already scheduled.
     *
     * @param delay delay time in seconds
     */
    public final void scheduleLoad(final int delay) {
        // Replaces any job of this session. The shared queue is created when first needed, and the
        // job carries the tag and current URL.
        cancelScheduled();
        if (null == sharedQueue) {
            sharedQueue = new TaskTimer();
            synchronized (workLock) {
                workCount = 0;
            }
        }

        final ItemInfo job = new ItemInfo(
                sessionTag.hashCode(),
                (byte) 1,
                delay * 1000,
                -2147483647,
                this);
        job.detail = getCurrentUrl();
        job.tag = sessionTag;
        sharedQueue.addTask(job);

        synchronized (workLock) {
            workCount++;
            refreshScheduled = true;
        }
    }

    /**
     * Cancels the scheduled refresh; the shared queue is stopped when no session uses it.
     */
    public final void cancelScheduled() {
        // Removes this session's job. The last user empties the shared queue, wakes its waiters,
        // cancels its timer and drops it, so the next scheduleLoad creates a new one.
        if (null == sharedQueue) {
            return;
        }
        if (refreshScheduled) {
            sharedQueue.removeTask(sessionTag);

            synchronized (workLock) {
                workCount--;
                refreshScheduled = false;

                if (workCount <= 0) {
                    // Clears off the single shared queue
                    TaskTimer queue;
                    synchronized ((queue = sharedQueue).lock) {
                        queue.tasks.removeAllElements();
                        queue.lock.notifyAll();
                        queue.timer.cancel();
                    }
                    sharedQueue = null;
                    workCount = 0;
                }
            }
            return;
        }
    }

    /**
     * Refreshes the page when the scheduled job of this session fires, unless the user
     * is editing.
     *
     * @param iJobID
     * @param job the fired job
     */
    public final void onTimerFired(final int iJobID, final ItemInfo job) {
        // The session's own job reloads the page unless the focus is a form input or an element of
        // type 19, 22 or 23; a job with another tag cancels this session's job.
        if (job.tag.equalsIgnoreCase(sessionTag)) {
            if (doc.focus == null || doc.focus.type != 19 && !(doc.focus instanceof FormInput) && doc.focus.type != 22
                    && doc.focus.type != 23) {
                refresh();
                return;
            }
        } else {
            cancelScheduled();
        }
    }

    /**
     * @return the lock object for the history and document state, the same whichever entry is current
     */
    private Object getLock() {
        // Returns this controller, so every synchronized block here uses one monitor.
        return this;
    }

    /**
     * Clears the selection and focuses a visible element if the focused one is not.
     */
    public final void resetSelection() {
        // Clears the selection and keeps the focus if part of it is visible; otherwise focuses the
        // first visible element.
        doc.anchorNode = -1;

        doc.caretNode = -1;

        int index;
        // find the focused element that is visible in the screen.
        if ((index = findVisiblePart(doc.focus)) < 0) {
            int numOfNode = doc.elements.size();

            for (int i = 0; i < numOfNode; i++) {
                WmlElement tempEle = (WmlElement) doc.elements.elementAt(i);
                if (findVisiblePart(tempEle) >= 0) {
                    doc.focus = tempEle;
                    doc.focusIndex = i;
                    break;
                }
            }
        }

        markDirty();
    }

    /**
     * @return index of the first visible line of the element, -1 if none
     */
    private int findVisiblePart(WmlElement ele) {
        // Considers only text or selectable elements and returns the first visible line, or 0 for
        // an element without line boxes.
        int index = -1;
        if (ele != null && (ele.hasText() || ele.isSelectable())) {
            if (ele.lines != null) {
                for (int j = 0; j < ele.lines.length; j++) {
                    if (isVisible(ele.lines[j])) {
                        return j;
                    }
                }
                return index;
            }
            if (isVisible(ele)) {
                index = 0;
            }
        }
        return index;
    }

    private boolean isVisible(WmlElement ele) {
        // Leaves a 5 px margin at each edge. For example, view 300 and scrollTop -100: y 390 gives
        // 290 < 295, visible.
        if (ele.y + ele.height + doc.scrollTop > 5 && ele.y + doc.scrollTop < doc.viewHeight - 5) {
            return true;
        }
        return false;
    }

    public final void saveSelection() {
        // The anchor is set to the current caret, which starts a selection there.
        doc.anchorNode = doc.caretNode;
        doc.anchorLine = doc.caretLine;
        doc.anchorOffset = doc.caretOffset;
    }

    /**
     * Clears the anchor and puts the caret on the first visible text.
     */
    public final void restoreSelection() {
        // Clears the anchor and puts the caret at the start of the focus's first visible line, or
        // of the first visible node.
        doc.anchorNode = -1;
        doc.anchorLine = -1;
        doc.anchorOffset = -1;
        int index;
        if ((index = findVisiblePart(doc.focus)) >= 0) {
            doc.caretNode = doc.tree.nodes.indexOf(doc.focus);
            doc.caretLine = index;
            doc.caretOffset = 0;
            return;
        }
        for (int i = 0; i < doc.tree.nodes.size(); i++) {
            index = findVisiblePart((WmlElement) doc.tree.nodes.elementAt(i));
            if (index >= 0) {
                doc.caretNode = i;
                doc.caretLine = index;
                doc.caretOffset = 0;
                return;
            }
        }
    }

    /**
     * @return the text between the anchor and the caret
     */
    public final String getSelectedText() {
        // normalizeSelection may reorder the ends; the saved caret is restored so the selection on
        // screen stays the same.
        int[] saved = doc.saveCaret();
        doc.normalizeSelection();
        String text = doc.textBetween(doc.tree, doc.anchorNode, doc.anchorLine, doc.anchorOffset, doc.caretNode,
                doc.caretLine, doc.caretOffset);
        doc.restoreCaret(saved);
        return text;
    }

    /**
     * @return the caret position on screen
     */
    public final int[] getCaretPosition() {
        int[] position = doc.positionOf(doc.caretNode, doc.caretLine, doc.caretOffset);
        // Converted to screen coordinates.
        position[1] += doc.scrollTop;
        return position;
    }

    /**
     * Shows a prompt for the new messages.
     *
     * @param messages
     */
    public final void showMessages(Vector messages) {
        // Each element is a short pair of kind and count; kind 1 with a positive count adds its
        // text to the prompt.
        if (messages != null) {
            String prompt = "";
            short kv[];
            for (int i = 0; i < messages.size(); ++i) {
                kv = (short[]) messages.elementAt(i);
                if (kv[1] > 0) {
                    switch (kv[0]) {
                    case 1: // Inbox
                        prompt += (ListPanel.getMessage(360) + "(+"
                                + kv[1] + ")," + ListPanel.getMessage(359));
                        break;
                    default:
                        break;
                    }
                }
            }
            if (prompt.length() > 0) {
                host.showNotice(prompt, true);
            }
        }
    }

    /**
     * Sends the remembered theme POST again, if there is one.
     */
    public final void resendPostRequest() {
        if (postRequest != null) {
            loader.load(sessionTag, postRequest);
        }
    }
}
