/*
 * Shows a panel for choosing a file name and save directory for a url, and then acting on that
 * choice. The constructor loads the directory once into the static savePath, derives the file
 * name, and picks the hint, item count and panel size from the mode. layoutItems then computes
 * every row and button rectangle in absolute layout coordinates. paint draws those rectangles
 * shifted by the scroll offset, and pointer input adds the same offset before hit-testing. Key and
 * pointer input change selected and scrollOffset and call performAction, which edits the name,
 * browses for a folder, opens, downloads or uploads. begin stores a newly chosen folder, and
 * saveToFile writes the body directly and returns 0 or a negative step code.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class SaveFileScreen extends BaseScreen implements Download, CommandListener {
  /** Item count */
  private int itemCount = 6;

  /** Selection */
  private int selected = 0;

  /** Item pressed by the pointer, -1 if none */
  private int pressedIndex;

  private String hint = "";

  /**
   * Modes 1 and 5 show the file size, modes 2, 3 and 4 show the action buttons.
   */
  public byte mode = 1;

  private String fileName;

  private boolean isMediaFile = false;

  /** Whether the alternative action button is shown */
  private boolean hasExtraAction = true;

  public String url;

  public long fileSize;

  /**
   * Cleared by dismiss; set only from outside through setBusy.
   */
  private boolean busy = false;

  /** Directory files are saved to. */
  private static String savePath;

  private static Command backCommand = new Command(ListPanel.getMessage(1), Command.BACK, 2);

  private static Command saveCommand = new Command(ListPanel.getMessage(0), Command.OK, 1);

  /** File name row */
  private Rect nameRow = new Rect();

  /** Save path row */
  private Rect pathRow = new Rect();

  /** Change path button */
  private Rect browseButton = new Rect();

  /** Opens the url through the controller */
  private Rect browserButton = new Rect();

  /** Downloads the file to the save path */
  private Rect downloadButton = new Rect();

  /** Alt button, posts the file link to the upload service */
  private Rect altButton = new Rect();

  /** Cancel button */
  private Rect cancelButton = new Rect();

  /**
   * Set once a drag moves by at least one row, so the following release does not trigger an
   * action.
   */
  private boolean isDragged = false;

  private int dragStartY;

  private int titleY = 0;

  private int sizeY = 0;

  private int saveLabelY = 0;

  /** Y position of instructions */
  private int instructionsY = 0;

  /** Visible items */
  private int visibleRows;

  /** Total items, including hidden items */
  private int totalRows;

  /** Scroll offset in rows */
  private int scrollOffset;

  /** Instructions */
  private Vector instructionLines;

  private BrowserController2 controller;

  public SaveFileScreen(byte mode, PairListener pairListener, String name, String urlStr2,
      BrowserController2 controller1) {
    this.mode = mode;
    this.controller = controller1;
    this.url = urlStr2;

    // set path
    if (savePath == null) {
      char[] temp;
      // Read from the same record store id that begin writes to; a missing or empty record falls
      // back to the default path, then to "".
      if ((temp = RecordStore2.instance().readChars(524316)) != null && temp.length > 0) {
        try {
          savePath = new String(temp);
        } catch (Exception e) {
        }
      }
      if (savePath == null) {
        savePath = StringUtils.getDefaultPath();
      }
      if (savePath == null) {
        savePath = "";
      }
    }

    hasExtraAction = false;

    String urlBasedFileName = StringUtils.getFileName(ResourceCache.getPath(urlStr2, true));

    // Example for mode 4: name "page" and url file "a.jpg" give "page_a.jpg"; isMediaFile stays
    // false in this mode.
    if (this.mode == 4) {
      // Append the file name taken from the url to the given name
      if (urlBasedFileName != null && urlBasedFileName.length() > 0) {
        fileName = name + "_" + urlBasedFileName;
      } else {
        fileName = name;
      }
    } else {
      // user file name has the highest priority
      if (name != null && name.length() > 0) {
        fileName = name;
      } else {
        fileName = urlBasedFileName;
      }

      // Type 17 marks a media file, which preselects the browser button and changes its label.
      int t = StringUtils.getFileType(this.fileName);
      if (t == 17) {
        isMediaFile = true;
      } else {
        isMediaFile = false;
      }
    }

    if (mode == 1 || mode == 5) {
      hint = ListPanel.getMessage(211);
      itemCount = 2;
    } else {
      hint = ListPanel.getMessage(218);
      if (mode == 2) {
        hint = hint + " " + ListPanel.getMessage(346);
      } else if (mode == 3) {
        hint = hint + " " + ListPanel.getMessage(347);
      } else if (mode == 4) {
        hint = ListPanel.getMessage(315);
      }
      // Indices are 0 name, 1 path, 2 browser, 3 download, then alt (4) and cancel (5), or cancel
      // at 4 when there is no alt button.
      if (hasExtraAction) {
        itemCount = 6;
      } else {
        itemCount = 5;
      }
    }
    bounds = new Rect(canvas.getBounds());

    // Screen height, the list will be displayed in the down part
    if (mode == 1 || mode == 5) {
      visibleRows = 5;
      bounds.height = 5 * Settings.getFont(Settings.LIST_FONT).getHeight() + 15
          + Painter.bottomBarHeight + Painter.headerHeight;
    } else {
      bounds.height = canvas.getHeight();
      // Rows of list-font height plus 3 that fit between the bars; for example, 320-55 = 265
      // divided by 23 gives 11.
      visibleRows = (bounds.height - Painter.bottomBarHeight - Painter.headerHeight)
          / (Settings.getFont(Settings.LIST_FONT).getHeight() + 3);

      if (isMediaFile) {
        selected = 2;
      } else {
        selected = 3;
      }
    }

    bounds.x = 0;
    bounds.y = canvas.getHeight() - bounds.height;

    layoutItems();
  }

  /**
   * All positions include bounds.y, so they are absolute; scrolling is applied only when painting
   * and hit-testing. Row order is title, name, save label, then path with the change-path button
   * beside it.
   */
  private void layoutItems() {
    Font font = Theme.getFont();

    int lineHeight = font.getHeight() + 3;

    int y = bounds.y + 2 + Painter.headerHeight;
    titleY = y;
    y += lineHeight;

    int textWidth;

    nameRow.x = 3;
    nameRow.width = bounds.width - 9;
    nameRow.y = y;
    nameRow.height = lineHeight;
    y += lineHeight;

    saveLabelY = y;

    textWidth = font.stringWidth(ListPanel.getMessage(217)) + 6;
    y += lineHeight;

    pathRow.x = 3;
    // Leaves room for the change-path button on the right. For example, width 240 and textWidth 60
    // give 240-9-3-60+3 = 171, so browseButton starts at x 174.
    pathRow.width = bounds.width - 9 - 3 - textWidth + 3;
    pathRow.y = y;
    pathRow.height = lineHeight;

    browseButton.x = pathRow.x + pathRow.width;
    browseButton.y = y;
    browseButton.width = textWidth;
    browseButton.height = lineHeight;
    // Only 3 is added here, so sizeY and the first button row fall one line below the path row.
    y += 3;

    if (mode == 1 || mode == 5) {
      sizeY = y + lineHeight;
      totalRows = 5;
    } else if (mode == 2 || mode == 3 || mode == 4) {
      y += lineHeight;

      browserButton.x = 3;
      browserButton.y = y;
      browserButton.width = font.stringWidth(ListPanel.getMessage(8)) + 6;
      browserButton.height = lineHeight;

      downloadButton.width = font.stringWidth(ListPanel.getMessage(86)) + 6;
      downloadButton.height = lineHeight;
      int visibleRowCount = 1;
      // placeOrWrap returns true only when it moved the button to a new row, and only then do y
      // and the row count grow.
      if (placeOrWrap(browserButton, downloadButton)) {
        y += downloadButton.height + 3;
        visibleRowCount++;
      }

      if (hasExtraAction) {
        String altButtonLabel = ListPanel.getMessage(316);
        if (mode == 2) {
          altButtonLabel = ListPanel.getMessage(248);
        }
        altButton.width = font.stringWidth(altButtonLabel) + 6;
        altButton.height = lineHeight;
        if (placeOrWrap(downloadButton, altButton)) {
          y += altButton.height + 3;
          visibleRowCount++;
        }
      }

      cancelButton.width = font.stringWidth(ListPanel.getMessage(2)) + 6;
      cancelButton.height = lineHeight;
      if (placeOrWrap(hasExtraAction ? altButton : downloadButton, cancelButton)) {
        y += cancelButton.height + 3;
        visibleRowCount++;
      }
      // Instructions start one line below the last button row.
      instructionsY = y + lineHeight;

      StringBuffer sb = new StringBuffer();
      sb.append("1. \"Open\" ： Use system browser to download and open \n");
      sb.append("2.\"Save\": Use Nimbus to download and save \n");
      sb.append("3. Restrictions for certain phones: file name should be shorter and without special symbol \n");
      sb.append(
          "4. Please make sure save path is non-root directory \n");

      // Wrapped to the panel width minus the 3-pixel margin on each side.
      instructionLines = StringUtils.wrapText(sb.toString(), font, bounds.width - 6, -1);

      // Button rows, plus the 4 rows above them (title, name, save label, path), plus the
      // instruction lines; this sets how far scrolling can go.
      totalRows = visibleRowCount + 4 + instructionLines.size();
    }
  }

  /**
   * Places test 15 pixels right of button, or wraps it under button at x 3 if it would pass
   * bounds.width-3. Example: button x 3 and width 50 give layoutX 68; a test width of 60 on a
   * 120-wide panel gives 128 > 117, so it wraps and returns true.
   */
  private boolean placeOrWrap(Rect button, Rect test) {
    int layoutX = button.x + button.width + 15;
    if (layoutX + test.width > bounds.width - 3) {
      test.x = 3;
      test.y = button.y + button.height + 3;

      return true;
    } else {
      test.y = button.y;
      test.x = layoutX;

      return false;
    }
  }

  protected final void paint(Graphics g) {
    // Background
    g.setColor(Palette.getWidgetPainter().getBackground());
    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

    Font font = Theme.getFont();
    g.setFont(Theme.getFont());

    // Hint
    Painter.drawTitle(hint, bounds.x, bounds.y, bounds.width, Painter.headerHeight, g);

    int itemHeight = Settings.getFont(Settings.LIST_FONT).getHeight();

    // Same pixels-per-row formula as handleInput, so drawing and hit-testing agree.
    int scrollOffsetY = scrollOffset * (itemHeight + 3);

    Rect oldClip = StringUtils.getClip(g);

    // Clips to the area between header and bottom bar, then shifts everything up by the scroll
    // pixels.
    g.clipRect(bounds.x, bounds.y + Painter.headerHeight, bounds.width,
        bounds.height - Painter.headerHeight - Painter.bottomBarHeight);
    g.translate(0, -scrollOffsetY);

    // Clip draw
    int clipBegin = scrollOffsetY + bounds.y;
    int clipEnd = scrollOffsetY + bounds.y + bounds.height - Painter.bottomBarHeight;

    // Title
    if (titleY + itemHeight > clipBegin && titleY < clipEnd) {
      int oldColor = Theme.colors[1];
      g.setColor(oldColor);
      g.drawString(ListPanel.getMessage(213), 3, titleY,
          Graphics.TOP | Graphics.LEFT);
    }

    // File name
    if (nameRow.y + nameRow.height > clipBegin && nameRow.y < clipEnd) {
      Painter.drawText(fileName, null, font, 3, nameRow.y, nameRow.width,
          nameRow.height, 0, false, true, true, false, g);
      if (selected == 0) {
        Painter.drawFocus(3, nameRow.y, nameRow.width, nameRow.height, g);
      }
    }

    if (saveLabelY + itemHeight > clipBegin && saveLabelY < clipEnd) {
      // Save as Title
      int oldColor = Theme.colors[1];
      g.setColor(oldColor);
      g.drawString(ListPanel.getMessage(216), 3, saveLabelY,
          Graphics.TOP | Graphics.LEFT);
    }

    // Save path
    if (pathRow.y + pathRow.height > clipBegin && pathRow.y < clipEnd) {
      Painter.drawText(savePath, null, font, 3, pathRow.y, pathRow.width,
          pathRow.height, 0, false, true, true, false, g);
      if (selected == 1) {
        Painter.drawFocus(3, pathRow.y, pathRow.width, nameRow.height, g);
      }
    }

    // "Change path" rect
    if (browseButton.y + browseButton.height > clipBegin && browseButton.y < clipEnd) {
      Painter.drawButton(selected == 1, browseButton.x, browseButton.y, browseButton.width, browseButton.height,
          ListPanel.getMessage(217), g);
    }

    String menuTitleL = "";
    String menuTitleR = "";

    if (mode == 1 || mode == 5) {
      if (sizeY + itemHeight > clipBegin && sizeY < clipEnd) {
        String size = "";
        int oldColor = Theme.colors[1];
        g.setColor(oldColor);
        // Example: 5000 shows "4K" (integer division), 1024 shows "1024 B", and 0 or less shows
        // message 212.
        if (fileSize > 1024) {
          size = (fileSize / 1024) + "K";
        } else if (fileSize > 0) {
          size = fileSize + " B";
        } else {
          size = ListPanel.getMessage(212);
        }

        g.drawString(
            ListPanel.getMessage(215) + ": " + size, 3, sizeY,
            Graphics.TOP | Graphics.LEFT);
      }

      menuTitleL = ListPanel.getMessage(0);
      menuTitleR = ListPanel.getMessage(2);
    } else if (mode == 2 || mode == 3 || mode == 4) {
      // browser button
      if (cancelButton.y + cancelButton.height > clipBegin
          && browserButton.y < clipEnd) {
        String label;
        if (isMediaFile) {
          label = ListPanel.getMessage(236);
        } else {
          label = ListPanel.getMessage(8);
        }
        Painter.drawButton(selected == 2,
            browserButton.x, browserButton.y, browserButton.width,
            browserButton.height, label, g);

        Painter.drawButton(selected == 3,
            downloadButton.x, downloadButton.y,
            downloadButton.width, downloadButton.height, ListPanel.getMessage(86),
            g);

        // Alt button
        if (hasExtraAction) {
          String searchButtonLabel = ListPanel.getMessage(316);
          if (mode == 2) {
            searchButtonLabel = ListPanel.getMessage(248);
          }
          Painter.drawButton(selected == 4, altButton.x, altButton.y,
              altButton.width, altButton.height, searchButtonLabel, g);
          Painter.drawButton(selected == 5, cancelButton.x, cancelButton.y,
              cancelButton.width, cancelButton.height, ListPanel.getMessage(2), g);
        } else {
          Painter.drawButton(selected == 4, cancelButton.x, cancelButton.y,
              cancelButton.width, cancelButton.height, ListPanel.getMessage(2), g);
        }
      }

      // Instruction lines are spaced one list-font row plus 3 apart, matching totalRows.
      g.setColor(0xF11616);
      for (int i = 0; i < instructionLines.size(); i++) {
        int instructionItemY = instructionsY + i * (itemHeight + 3);
        if (instructionItemY + itemHeight > clipBegin
            && instructionItemY < clipEnd) {
          g.drawString((String) instructionLines.elementAt(i), 3, instructionItemY,
              Graphics.TOP | Graphics.LEFT);
        }
      }
      menuTitleR = ListPanel.getMessage(1);
    }

    // Undoes the translation before restoring the clip, so the scroll bar and soft keys are drawn
    // in screen coordinates.
    g.translate(0, scrollOffsetY);

    StringUtils.restoreClip(oldClip, g);

    Painter.drawScrollBar(scrollOffsetY,
        totalRows * (itemHeight + 3), bounds.width, bounds.y + Painter.headerHeight,
        bounds.height - Painter.headerHeight - Painter.bottomBarHeight, g);

    Painter.drawSoftKeys(bounds, menuTitleL, menuTitleR, g);
  }

  public final boolean handleInput(InputEvent e) {
    switch (e.getType()) {
      // For type 257, x carries a key code; a close key dismisses, and the same key is then still
      // checked against the other branches.
      case 257: {
        int t = e.x;
        int keyCode = canvas.getGameAction(t);

        if (canvas.isCloseKey(t)) {
          dismiss();
        }

        if (canvas.isBackKey(t)) {
          canvas.closeCurrent();
        } else if (keyCode == Canvas.FIRE) {
          performAction(selected);
        } else if (keyCode == Canvas.RIGHT || keyCode == Canvas.DOWN) {
          // At the last item, down first scrolls to the end, then wraps to item 0 at the top.
          if (selected == (itemCount - 1)) {
            if (scrollOffset < totalRows - visibleRows) {
              scrollOffset++;
            } else {
              selected = 0;
              scrollOffset = 0;
            }
          } else {
            selected++;
          }
          canvas.repaint();
        } else if (keyCode == Canvas.LEFT || keyCode == Canvas.UP) {
          // Up first scrolls back to the top, then moves the selection with wraparound; for
          // example, itemCount 5 and selected 0 give 4.
          if (scrollOffset > 0) {
            scrollOffset--;
          } else {
            selected = (selected + itemCount - 1) % itemCount;
          }
          canvas.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
        }
        break;
      }
      case 260:
      case 261:
      case 262: {
        int x = e.x;
        int y = e.y;
        int scrollOffsetY = scrollOffset * (Settings.getFont(Settings.LIST_FONT).getHeight() + 3);
        // Converts screen y to layout y so it matches the rectangles from layoutItems.
        y = y + scrollOffsetY;
        if (260 == e.getType()) {
          pressedIndex = selected;
          if (nameRow.contains(x, y)) {
            selected = 0;
          } else if (pathRow.contains(x, y) || browseButton.contains(x, y)) {
            selected = 1;
          } else if (browserButton.contains(x, y)) {
            selected = 2;
          } else if (downloadButton.contains(x, y)) {
            selected = 3;
          } else if (altButton.contains(x, y)) {
            selected = 4;
          } else if (cancelButton.contains(x, y)) {
            selected = hasExtraAction ? 5 : 4;
          } else {
            // Nothing hit: release will call performAction(-1), which does nothing.
            pressedIndex = -1;
          }
          if (pressedIndex != -1) {
            pressedIndex = selected;
          }

          dragStartY = e.y;

          canvas.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
        } else if (261 == e.getType()) {
          // in case to trigger click event with minour dragging offset
          int diff = Settings.getFont(Settings.LIST_FONT).getHeight() + 3;
          // Moves under one row height are ignored so a tap with slight drift still acts; larger
          // moves scroll whole rows, clamped to 0..totalRows-visibleRows.
          if (Math.abs(e.y - dragStartY) >= diff) {
            isDragged = true;
            if (totalRows > visibleRows) {
              int mv = (dragStartY - e.y) / diff;
              scrollOffset += mv;
              if (scrollOffset + visibleRows > totalRows) {
                scrollOffset = totalRows - visibleRows;
              }
              if (scrollOffset < 0) {
                scrollOffset = 0;
              }
              // Resets the reference point so the next move scrolls only by the new distance.
              dragStartY = e.y;
              canvas.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
            }
          }
        } else if (262 == e.getType()) {
          // A release acts on the item hit at press time unless a drag happened; both markers are
          // then reset.
          if (!isDragged) {
            performAction(pressedIndex);
          }
          pressedIndex = -1;
          isDragged = false;
        }
        break;
      }
    }
    // Every event is reported as consumed.
    return true;
  }

  /**
   * Perform action.
   */
  private void performAction(int selected) {
    switch (selected) {
      case 0: { // Change name
        // Editor capacity is 100 characters more than the current name's length.
        TextBox textBox = new TextBox(ListPanel.getMessage(213),
            fileName, 100 + ((fileName != null) ? fileName.length() : 0), TextField.ANY);
        textBox.addCommand(saveCommand);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);
        canvas.show(textBox, true);
        break;
      }
      case 1: { // Change location
        new FileBrowser(canvas).startSave(this, ListPanel.getMessage(348));
        break;
      }
      case 2: {
        controller.showNotice(url);
        dismiss();
        break;
      }
      case 3: { // Download to the save path
        ProgressPage p = controller.tabs.getCurrentPage();

        // In mode 4, ".txt" is appended unless the name already ends with it, ignoring case.
        if (mode == 4) {
          if (fileName != null && !fileName.toLowerCase().endsWith(".txt")) {
            fileName = fileName + ".txt";
          }
        }
        // The name is made unique first, so getFullPath targets the resolved name.
        resolveFileName();

        p.content.downloadToFile(url, getFullPath());

        dismiss();
        break;
      }
      case 4: {
        // Posts a form body with the escaped url, name, a size of 0 and any stored Cookie header.
        // Mode 2 uses the secondary address. The request loads only if addTab succeeds, and the
        // panel is dismissed either way.
        if (hasExtraAction) {
          StringBuffer sb = new StringBuffer();
          sb.append("qfileurl=").append(ResourceCache.escape(url, true));

          if (mode == 4) {
            if (fileName != null && !fileName.toLowerCase().endsWith(".html")) {
              fileName = fileName + ".html";
            }
          }

          sb.append("&qfilename=").append(ResourceCache.escape(fileName, true));
          sb.append("&qfilesize=").append(0);

          Hashtable map = HeaderStore.getInstance().getHeaders(url);
          Object c = map.get("Cookie");
          if (c != null) {
            sb.append("&qother=").append(ResourceCache.escape(c.toString(), true));
          }
          byte[] dataMsg = sb.toString().getBytes();
          String urlStr = AppConfig.UPLOAD_URL;
          if (mode == 2) {
            urlStr = AppConfig.SECONDARY_UPLOAD_URL;
          }
          HttpRequest request = new HttpRequest(urlStr);
          request.method = "POST";
          request.body = dataMsg;
          if (controller.addTab(false)) {
            ProgressPage p = controller.tabs.getCurrentPage();
            p.content.loadRequest(request);
          }
        }
        dismiss();
        break;
      }
      case 5: {
        dismiss();
        break;
      }
      default:
        break;
    }
  }

  private void dismiss() {
    busy = false;
    canvas.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
  }

  public final boolean isBusy() {
    return busy;
  }

  public final void setBusy(boolean busy) {
    this.busy = busy;
  }

  // CommandListener of the file name editor
  public final void commandAction(Command c, Displayable s) {
    // Only the save command copies the edited text; either command closes the editor.
    if (c.equals(saveCommand)) {
      // Save file action
      String value = ((TextBox) s).getString();
      fileName = value;
    }
    canvas.closeCurrent();
  }

  private void resolveFileName() {
    // Replaces fileName with the name FileStore.uniqueName returns for savePath.
    fileName = FileStore.uniqueName(fileName, savePath);
  }

  /**
   * Writes the splash data in mode 5, or else the cached body of url. Returns -1 when there is no
   * body or opening fails. After that, it returns the code of the step that threw: -5 check or
   * delete, -6 create, -7 open stream, -8 write, -9 flush or close. It returns 0 on success, so an
   * exception in create gives -6.
   */
  public final int saveToFile() {
    byte[] body;
    if (mode == 5) {
      body = Settings.getSplash();
    } else {
      body = Palette.getCachedBody(url);
    }

    int ret = -1;

    if (body != null && body.length > 0) {
      FileConnection f = null;
      DataOutputStream dos = null;
      try {
        resolveFileName();
        String fileFullName = savePath + fileName;

        f = (FileConnection) Connector.open(fileFullName, Connector.READ_WRITE);

        ret = -5;

        // An existing file is deleted first, because FileConnection.create throws when the file
        // already exists.
        if (f.exists()) {
          f.delete();
        }

        // Create new file
        ret = -6;
        f.create();

        ret = -7;
        dos = f.openDataOutputStream();

        ret = -8;
        dos.write(body);

        ret = -9;
        dos.flush();
        dos.close();

        f.close();

        ret = 0;
      } catch (Exception e) {
        // Closes whatever was opened and ignores errors from closing, so the step code set before
        // the exception is returned.
        try {
          if (dos != null) {
            dos.close();
          }
          if (f != null) {
            f.close();
          }
        } catch (Exception e2) {
        }
      }
    }
    return ret;
  }

  protected final void hideNotify() {
  }

  public final String getFullPath() {
    return savePath + fileName;
  }

  /**
   * Converts the chosen name and path to a file URL. Only when this differs from savePath,
   * ignoring case, is it stored, persisted under the id the constructor reads, and the layout
   * recomputed.
   */
  public final void begin(String name, String path) {
    String newPath = FileStore.toFileUrl(name, path);
    if (!newPath.equalsIgnoreCase(savePath)) {
      savePath = newPath;
      RecordStore2.instance().writeChars(524316, savePath.toCharArray());
      layoutItems();
    }
  }
}
