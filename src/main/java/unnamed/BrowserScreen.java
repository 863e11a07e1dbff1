/*
 * Abstract base for full-screen browser views that routes input and painting between the screen's
 * own content, a soft-key bar along the bottom edge and up to four overlays (message box, context
 * menu, tab menu, dialog). handleEvent lets the soft keys claim an event first, then the topmost
 * open overlay, and only then hands keys, pointer events and ticks to the subclass hooks. paint
 * calls prepare, then either repaints a lone menu for a partial clip or draws content, soft keys
 * and overlays in that order, so overlays land on top. Overlay fields are set to null once the
 * overlay reports it is closed, and soft-key presses and menu actions come back in through
 * onRangeChanged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BrowserScreen extends BaseScreen implements PairListener {

    // ================================================

    public ListPanel contextMenu;
    public MenuItem leftSoftKey;
    public MenuItem rightSoftKey;

    public boolean clearBackground;

    public Dialog dialog;
    public ListPanel tabMenu;
    public MessageBox messageBox;

    /**
     * Set when a pointer press lands in the soft-key bar, so the drag and release events that
     * follow are swallowed by handleCommonInput and never reach an overlay or onPointerEvent.
     */
    private boolean dragging;

    // ================================================

    public BrowserScreen(AppController theApp) {
        super(theApp);
    }

    // ================================================

    public final boolean handleEvent(InputEvent theEvent) {
        // The message box is updated on every event before any routing, including events the soft
        // keys then claim.
        if (messageBox != null) {
            messageBox.update();
        }
        if (handleCommonInput(theEvent)) {
            return true;
        }
        if (dispatchToOverlays(theEvent)) {
            return true;
        }

        // Types 257 and 258 go to onKeyEvent, 260 to 262 and 264 go to onPointerEvent, and 263
        // passes its y field to onTick; any other type falls through with no action.
        switch (theEvent.getType()) {
            case 257:
            case 258:
                onKeyEvent(theEvent);
                break;

            case 260:
            case 261:
            case 262:
            case 264:
                onPointerEvent(theEvent);
                break;

            case 263:
                onTick(theEvent.y);
                break;
        }

        // Always returns true, so this screen counts every event as consumed, including types no
        // case matched.
        return true;
    }

    protected abstract void onKeyEvent(InputEvent theEvent);

    protected abstract void onPointerEvent(InputEvent theEvent);

    // ================================================

    public final void paint(Graphics theG) {
        // prepare runs before any drawing, even when the partial-repaint shortcut below returns
        // early.
        prepare();
        final Rect clipRect = StringUtils.getClip(theG);

        // A full repaint paints everything; only a repaint of part of the screen is served by a
        // popup alone.
        if ((clipRect.width < bounds.width || clipRect.height < bounds.height) && paintModal(theG, clipRect)) {
            return;
        }
        paintContent(theG);
        paintSoftKeyBar(theG);
        paintOverlays(theG);
    }

    public void paintSoftKeyBar(Graphics theG) {
        String left;
        String right;

        Rect clip;

        // A missing soft key leaves its label null, and drawSoftKeys receives that null as it is.
        left = leftSoftKey == null ? null : leftSoftKey.label;
        right = rightSoftKey == null ? null : rightSoftKey.label;

        clip = StringUtils.getClip(theG);
        // The bar is drawn only when the clip overlaps the bottom strip of height bottomBarHeight;
        // on a 320-pixel-high screen with a 30-pixel bar, a clip covering y 0 to 100 skips it.
        if (StringUtils.intersects(
            clip.x, clip.y, clip.width, clip.height, 0,
            bounds.height - Painter.bottomBarHeight, bounds.width, Painter.bottomBarHeight
        )) {
            Painter.drawSoftKeys(canvas.getBounds(), left, right, theG);
        }

        // Moves the message box to sit just above the bar; since paint calls this before
        // paintOverlays, the box is drawn at its new position in the same pass.
        if (messageBox != null) {
            messageBox.setPosition(
                0,
                canvas.getBounds().height - Painter.bottomBarHeight -
                    messageBox.bounds.height
            );
        }
    }

    protected abstract void paintContent(Graphics theG);

    public boolean handleCommonInput(InputEvent theEvent) {
        boolean result = false;

        // For a key event the x field is tested as the key code; a soft key fires its item's
        // target with the item's priority as id and -1 as value, and the event counts as handled
        // even when no item is set.
        if (257 == theEvent.getType()) {
            if (AppController.isLeftSoftKey(theEvent.x)) {
                if (leftSoftKey != null) {
                    leftSoftKey.target.onRangeChanged(leftSoftKey.priority, -1);
                }
                result = true;
            } else if (AppController.isRightSoftKey(theEvent.x)) {
                if (rightSoftKey != null) {
                    rightSoftKey.target.onRangeChanged(rightSoftKey.priority, -1);
                }
                result = true;
            }

        } else if (260 == theEvent.getType() &&
            theEvent.y >= bounds.y + bounds.height - Painter.bottomBarHeight) {
            // The bar is split into thirds: on a 240-pixel-wide screen the threshold is 80, so x
            // below 80 fires the left key, x above 160 fires the right, and a press in the middle
            // third is consumed with no action.
            final int threshold = bounds.width / 3;

            if (theEvent.x < threshold) {
                if (leftSoftKey != null) {
                    leftSoftKey.target.onRangeChanged(leftSoftKey.priority, -1);
                }
            } else if (theEvent.x > bounds.width - threshold) {
                if (rightSoftKey != null) {
                    rightSoftKey.target.onRangeChanged(rightSoftKey.priority, -1);
                }
            }

            result = true;
            // Marks the start of a drag so the matching 261 and 262 events are consumed here too.
            dragging = true;
        } else if (261 == theEvent.getType() && dragging) {
            result = true;
        } else if (262 == theEvent.getType() && dragging) {
            result = true;
            // The release ends the drag, so later pointer events are routed normally again.
            dragging = false;
        }

        return result;
    }

    public void paintOverlays(Graphics theG) {
        if (messageBox != null) {
            messageBox.paint(theG);
            // A message box that has gone inactive is painted once more and then dropped.
            if (!messageBox.active) {
                messageBox = null;
            }
        }
        
        if (contextMenu != null) {
            // With clearBackground set, the whole area above the bar is filled before the menu,
            // hiding the content behind it.
            if (clearBackground) {
                Painter.fillRect(
                    theG, 0, 0, canvas.getBounds().width,
                    canvas.getBounds().height - Painter.bottomBarHeight
                );
            }
            // The context menu is re-anchored on each paint so its bottom edge meets the top of
            // the bar.
            contextMenu.setPosition(
                0, 
                canvas.getBounds().height - Painter.bottomBarHeight - contextMenu.getHeight()
            );
            contextMenu.paint(theG);
        }
        
        if (tabMenu != null) {
            tabMenu.paint(theG);
        }
        if (dialog != null) {
            dialog.setActive(false);
            dialog.paintAt(canvas.getBounds().height - Painter.bottomBarHeight, theG);
        }
    }

    public boolean paintModal(Graphics theG, Rect clipRect) {
        // The tab menu is tested before the context menu; the first whose hitTest accepts the clip
        // is repainted alone, and returning true makes paint skip content and overlays.
        if (tabMenu != null && tabMenu.hitTest(clipRect)) {
            tabMenu.paint(theG);
            return true;
        }
        if (contextMenu != null && contextMenu.hitTest(clipRect)) {
            contextMenu.paint(theG);
            return true;
        }

        return false;
    }

    // ================================================

    protected abstract void onSelect();

    public boolean dispatchToOverlays(InputEvent theEvent) {
        // Each event goes to one overlay only, picked in the order dialog, context menu, tab menu;
        // the dialog field is never cleared here.
        if (dialog != null) { //dispatch input to menu
            dialog.handleEvent(theEvent);
            return true;
        } else if (contextMenu != null) { // dispatch input to the overlay
            contextMenu.handleEvent(theEvent);
            // When the event closes the menu, the field is cleared and a full repaint requested so
            // the content it covered is drawn again.
            if (!contextMenu.isOpen()) {
                contextMenu = null;
                canvas.repaint();
            }
            return true;
        } else if (tabMenu != null) { // dispatch input to context menu
            tabMenu.handleEvent(theEvent);
            if (!tabMenu.isOpen()) {
                tabMenu = null;
                canvas.repaint();
            }
            return true;
        }
        return false;
    }

    /**
     * Ids 88 and 89 assume contextMenu is non-null, and 90 assumes tabMenu is non-null. Unknown
     * ids cause no repaint.
     */
    public void onRangeChanged(int theId, int theValue) {
        // Stays true for every recognised id, so those ids trigger a repaint after their action.
        boolean result = true;

        switch (theId) {
            case 88:
                contextMenu.dismiss();
                if (!contextMenu.isOpen()) {
                    contextMenu = null;
                }
                break;
            case 89:
                contextMenu.activateSelected();
                if (!contextMenu.isOpen()) {
                    contextMenu = null;
                }
                break;
            case 87:
                onSelect();
                break;
            case 90:
                // Unlike the context-menu ids, the tab menu is cleared right after activation
                // whether or not it reports itself open.
                tabMenu.activateSelected();
                tabMenu = null;
                break;
            case 91:
                tabMenu = null;
                break;
            default:
                result = false;
                break;
        }

        if (result) {
            canvas.repaint();
        }
    }

    // ================================================

    protected abstract void prepare();

    /**
     * Does nothing by default; subclasses override it to react to type 263 events, which pass
     * their y value here.
     */
    protected void onTick(int seconds) {
    }

    public final void showMessage(String message, boolean error) {
        // Replaces any message box already showing; paintSoftKeyBar places the new one above the
        // bar on the next paint.
        messageBox = new MessageBox((byte) 0, message, null, null, error);
        canvas.repaint();
    }
}
