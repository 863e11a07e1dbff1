/*
 * Shows a scrollable list of one FileStore folder and lets the user move between folders and act
 * on a chosen file. startBrowse and startSave set the mode and start run on a new thread, which
 * fills entries through loadEntries and then shows the screen. Key, pointer and soft-key input
 * then change selectedIndex and topIndex, and paintContent draws visibleRows rows starting at
 * topIndex. The mode decides what choosing a file does: pass it to the Download listener, open it
 * through FileStore, or toggle a check mark. currentPath is static, so the folder is kept for the
 * next browser.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FileBrowser extends BrowserScreen implements PairListener, Runnable {
  /**
   * Folder names joined, each ending in '/'; the empty string is the root, where no '..' entry is
   * listed.
   */
  private static String currentPath = "";

  private int rowHeight = Theme.getFont().getHeight() + 4;
  private int topIndex;
  private int visibleRows;
  /**
   * Chooses what activating a file does: 1 opens it, 2 toggles its check mark, 3 passes it to
   * listener, 4 lists folders only, 0 makes opened names unique. It stays -1 until startBrowse or
   * startSave runs.
   */
  private int mode = -1;
  private Rect listArea;
  private Vector entries;
  /**
   * Number of characters dropped from the front of an over-long selected label; paintContent
   * raises it and sets it back to 0 once the rest fits.
   */
  private int marqueeOffset;
  private int fileType = 3;
  private String pendingName = "";
  private Download listener;
  private String title;
  /**
   * Lowercase suffixes including the dot, such as ".txt"; when empty, every file is listed.
   */
  private Vector allowedExtensions;
  private boolean busy;
  /**
   * One flag per entry, at the same index as entries; replaced with an all-false array on each
   * load.
   */
  private boolean[] checked;
  private int scrollBarHeight;
  private int selectedIndex;
  /**
   * Pointer y used as the drag origin, or -1 when no gesture is in progress.
   */
  private int dragStartY = -1;
  private boolean dragged;

  public FileBrowser(AppController controller) {
    super(controller);

    listArea = new Rect(bounds.x, bounds.y + Painter.headerHeight + 4, bounds.width - 5 - 1, bounds.height - Painter.headerHeight - Painter.bottomBarHeight - 8);
    // Whole rows only: a 200 pixel list with 20 pixel rows shows 10 rows, and a partial row at the
    // bottom is never drawn.
    visibleRows = listArea.height / rowHeight;
    entries = new Vector();
    allowedExtensions = new Vector();
    scrollBarHeight = bounds.height - Painter.bottomBarHeight - Painter.headerHeight;
    prepare();
  }

  public final void startBrowse(Download listener, String title) {
    mode = 3;
    this.listener = listener;
    this.title = title;
    fileType = 1;
    busy = false;
    new Thread(this).start();
  }

  /**
   * Mode 4 lists only folders and '..', so the left soft key hands the selected folder itself to
   * the listener.
   */
  public final void startSave(Download listener, String title) {
    mode = 4;
    this.listener = listener;
    this.title = title;
    fileType = 1;
    busy = false;
    new Thread(this).start();
  }

  /**
   * Clears both lists and closes the screen; runs after each completed action and on cancel.
   */
  private void reset() {
    entries.removeAllElements();
    allowedExtensions.removeAllElements();
    canvas.closeCurrent();
  }

  private void openFile(String name, String path, int type) {
    String fileName = name;
    if (mode == 0) {
      fileName = FileStore.uniqueName(fileName, path);
    }
    FileStore.openFileMode(fileName, path, type);
  }

  /**
   * Folders and '..' always navigate, whatever the mode. For a file, mode 1 opens it and closes,
   * mode 3 passes it to the listener and closes, mode 2 toggles its flag and stays open, and other
   * modes do nothing.
   */
  private void activateSelected() {
    if (entries.isEmpty()) {
      return;
    }
    String entry;
    if ((entry = (String) entries.elementAt(selectedIndex)).endsWith("/") || entry.equals("..")) {
      changeDirectory(entry, true);
      return;
    }

    if (mode == 1) {
      openFile(entry, currentPath, fileType);
      reset();
      return;
    }

    if (mode == 3) {
      listener.begin(entry, currentPath);
      reset();
      return;
    }

    if (mode != 2) {
      return;
    }

    if (entry.endsWith("/") || entry.equals("..")) {
      changeDirectory(entry, true);
      return;
    }

    // Only toggles; onRangeChanged later opens all checked files together.
    checked[selectedIndex] = !checked[selectedIndex];
  }

  /**
   * Type 260 selects the row under the pointer and records its y. Type 261 scrolls by whole rows
   * once the pointer has moved one row height. Type 262 activates the row only if no drag happened
   * and the pointer is still over the selected row.
   */
  protected final void onPointerEvent(InputEvent event) {
    int offset;
    if (260 == event.getType()) {
      if (event.y > listArea.y && 
          (offset = (event.y - listArea
              .y) / rowHeight) < visibleRows &&
          topIndex + offset < entries
            .size()) {
        selectedIndex = topIndex + offset;
        dragStartY = event.y;
      }
    } else if (261 == event.getType()) {
      if (Math.abs(event.y - dragStartY) >= rowHeight) {
        dragged = true;
        if (entries.size() > visibleRows) {
          // Example: rowHeight 20, origin 300, pointer now at 255 gives offset 2, so the list
          // moves two rows toward the end; dragging down gives a negative offset.
          offset = (dragStartY - event.y) / rowHeight;
          topIndex += offset;
          // Keeps topIndex between 0 and size minus visibleRows so the last page stays full.
          if (topIndex + visibleRows > entries.size()) {
            topIndex = entries.size() - visibleRows;
          }
          if (topIndex < 0) {
            topIndex = 0;
          }
          // Moving the origin here drops any remainder under one row from the next step.
          dragStartY = event.y;
        }
      }
    } else if (262 == event.getType()) {
      if (!dragged && 
          (event.y - listArea.y) / 
          rowHeight == selectedIndex - topIndex) {
        activateSelected();
      }
      dragStartY = -1;
      dragged = false;
    }

    canvas.repaint();
  }

  /**
   * Returns false without touching entries when FileStore cannot list currentPath, so callers can
   * keep or restore the old folder. Otherwise it rebuilds entries with '..' first unless at the
   * root, then the folders and the files that pass the filter.
   */
  private boolean loadEntries() {
    Enumeration enumeration;
    if ((enumeration = FileStore.listFiles(currentPath, true)) == null) {
      return false;
    }
    synchronized (entries) {
      entries.removeAllElements();
      if (!currentPath.equals("")) {
        entries.addElement("..");
      }
      while (enumeration.hasMoreElements()) {
        String entry = (String) enumeration.nextElement();
        String fileName = entry;

        int dirFlag = fileName.charAt(fileName.length() - 1) == '/' ? 1 : 0;

        int acceptFlag;
        // Mode 4 keeps only folders. Other modes keep a file when allowedExtensions is empty or
        // contains the lowercase text from its last '.', e.g. "Song.MP3" gives ".mp3".
        if ((mode != 4) || (dirFlag != 0)) {
          if (dirFlag != 0) {
            acceptFlag = 1;
          } else if (allowedExtensions.isEmpty())
            acceptFlag = 1;
          else {
            int lastIndexOf = fileName.lastIndexOf('.');
            acceptFlag = allowedExtensions.indexOf(fileName.toLowerCase().substring(lastIndexOf)) >= 0 ? 1 : 0;
          }

        }
        else {
          acceptFlag = 0;
        }

        if (acceptFlag != 0) {
          entries.addElement(entry);
        }
      }
    }
    checked = new boolean[entries.size()];
    return true;
  }

  /**
   * Accepts only names ending in '/' or '..'. The new path is tried through loadEntries and put
   * back if it cannot be listed, so currentPath keeps matching the shown entries.
   */
  private boolean changeDirectory(String name, boolean refresh) {
    if ((!name.endsWith("/")) && (!name.equals("..")))
      return false;
    int lastIndexOf;
    String previousPath = currentPath;
    if (name.equals("..")) {
      if (currentPath.length() > 0) {
        // The search starts before the trailing '/': "a/b/" finds index 1 and becomes "a/", while
        // "a/" finds none and becomes the root. At the root, '..' changes nothing.
        if ((lastIndexOf = currentPath.lastIndexOf('/', currentPath.length() - 2)) != -1)
          currentPath = currentPath.substring(0, lastIndexOf + 1);
        else
          currentPath = "";
      }
    }
    else {
      currentPath += name;
    }

    topIndex = 0;

    selectedIndex = 0;
    if (loadEntries()) {
      // The selection moves to index 1 whenever at least two entries are listed; with fewer it
      // stays at 0.
      if (entries.size() > 1) {
        selectedIndex = 1;
      }
      return true;
    }

    currentPath = previousPath;
    return false;
  }

  /**
   * Handles the soft keys built in prepare: hint 0 cancels and closes, and hint 105 acts on the
   * selected entry according to mode.
   */
  public final void onRangeChanged(int hint, int value)
  {
    switch (hint)
    {
    case 0:
      reset();
      break;
    case 105:
      if (entries.isEmpty()) {
        return;
      }
      String str = (String)entries.elementAt(selectedIndex);

      String name = str;
      // In mode 0 outside the root, pendingName is opened as type 3 in this folder instead of the
      // selected entry.
      if ((mode == 0) && 
        (!currentPath.equals("")))
      {
        openFile(pendingName, currentPath, 3);

        reset(); return;
      }

      if ((mode == 1) || 
        (mode == 3))
      {
        if ((str.endsWith("/")) || 
          (str.equals("..")))
        {
          changeDirectory(name, true);

          canvas.repaint();
          return;
        }

        if (mode == 3)
        {
          listener.begin(name, currentPath);

        }
        else
        {
          String lowername;
          // Mode 1 leaves names ending in .jpg, .gif or .bmp, in any case, without opening them
          // and without closing the screen.
          boolean isMedia = ((lowername = str.toLowerCase()).endsWith(".jpg")) || (lowername.endsWith(".gif")) || (lowername.endsWith(".bmp"));

          // images are not opened from here
          if (isMedia)
          {
            return;
          }

          openFile(name, currentPath, fileType);
        }

      }
      else
      {
        if (mode == 4)
        {
          if (str.equals(".."))
          {
            changeDirectory(name, true);

            canvas.repaint();
            return;
          }

          listener.begin(name, currentPath);

        }
        else if (mode == 2)
        {
          // Opens each checked entry in list order; entries and checked share indices because both
          // come from the same load.
          for (int index = 0; index < entries.size(); index++)
          {
            if (checked[index] == true)
            {
              FileStore.openFileMode((String)entries.elementAt(index), currentPath, fileType);
            }
          }
        }
        else return;

      }

      reset();
    }
  }

  public final void run()
  {
    // A remembered path that can no longer be listed falls back to the root before the screen is
    // shown with the first row selected.
    if (!loadEntries())
    {
      currentPath = "";
      loadEntries();
    }

    topIndex = 0;
    selectedIndex = 0;
    canvas.show(this, true);
  }

  protected final void paintContent(Graphics g)
  {
    g.setColor(Theme.colors[0]);
    g.fillRect(0, 0, bounds.width, bounds.height);
    Painter.drawTitle(title, 0, 0, bounds.width, Painter.headerHeight, g);
    Graphics graphics = g;

    // An empty list gets only the background and title.
    if (entries.size() == 0) return;
    Rect saved = StringUtils.getClip(graphics);

    Font font = Theme.getFont();
    int fontHeight = font.getHeight();
    graphics.setClip(listArea.x, bounds.y, listArea.width - 3, bounds.height);
    graphics.setFont(font);

    // advance the scrolling text of an over-long selected entry every other frame
    if (canvas.getFrameCount() % 2 == 0) {
      marqueeOffset += 1;
    }
    String label;
    for (int i = topIndex; (i < entries.size()) && (i <= topIndex + visibleRows - 1); i++)
    {
      if (i == selectedIndex)
      {
        Painter.drawHighlight(listArea.x, listArea.y + (i - topIndex) * rowHeight + 1, listArea.width - 1, rowHeight, graphics);

        graphics.setColor(Theme.colors[2]);
      }
      else
      {
        graphics.setColor(Theme.colors[1]);
      }
      label = (String)entries.elementAt(i);

      if (label.equals(".."))
      {
        label = new StringBuffer().append("..").append(ListPanel.getMessage(341)).toString();
      }
      if (i == selectedIndex)
      {
        // Only the selected row scrolls: its text is drawn from marqueeOffset on, and once the
        // rest is narrower than the list minus the 16 pixel gap and margins, the offset returns to
        // 0 so the text starts over.
        if (font.stringWidth(label) >= listArea.width - 3)
        {
          String visiblePart = label.substring(Math.min(marqueeOffset, label.length()), label.length());
          Theme.drawString(visiblePart, listArea.x + 3 + 16 + 3, listArea.y + (i - topIndex) * rowHeight + (rowHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT, graphics);
          if (font.stringWidth(visiblePart) < listArea.width - 6 - 16) {
            marqueeOffset = 0;
          }
          continue;
        }
      }
      else
      {
        boolean isChecked = checked[i];
        graphics.setColor(Theme.colors[1]);
      }
      // Text starts 22 pixels in (3 + 16 + 3) and is centred vertically in its row.
      Theme.drawString(label, listArea.x + 3 + 16 + 3, listArea.y + (i - topIndex) * rowHeight + (rowHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT, graphics);
    }

    graphics.setClip(saved.x, saved.y, saved.width, saved.height);

    // Position and content height are in pixels; the remainder of scrollBarHeight over rowHeight
    // is added to the content height.
    Painter.drawScrollBar(topIndex * rowHeight, entries.size() * rowHeight + scrollBarHeight % rowHeight, bounds.width, Painter.headerHeight, scrollBarHeight, graphics);
  }

  protected final void onSelect()
  {
  }

  /**
   * The left soft key sends hint 105 and the right sends 0, both to onRangeChanged.
   */
  protected final void prepare()
  {
    leftSoftKey = new MenuItem(ListPanel.getMessage(4), 105, this, 0);
    rightSoftKey = new MenuItem(ListPanel.getMessage(1), 0, this, 0);
  }

  /**
   * Acts only on event type 257, with the key code in event.x. Back goes up one folder, keys 3 and
   * 6 jump to the first and last entry, and 1 and 4 move a page. The UP and DOWN game actions step
   * one row and wrap around, and FIRE activates the row.
   */
  protected final void onKeyEvent(InputEvent event)
  {
    if (event.getType() == 257)
    {
      int keyCode = event.x;
      if (canvas.isBackKey(keyCode)) {
        changeDirectory("..", true);
      }
      else
      {
        // Returns before the final repaint, as the other number keys do.
        if (keyCode == Canvas.KEY_NUM3)
        {
          topIndex = 0;
          selectedIndex = 0;
          return;
        }

        if (keyCode == Canvas.KEY_NUM6)
        {
          int size;
          if ((size = entries.size()) > 0)
          {
            selectedIndex = size - 1;
            if (size <= visibleRows)
            {
              topIndex = 0;
              return;
            }
            // Example: 30 entries and 10 visible rows give selectedIndex 29 and topIndex 20, so
            // the last row sits at the bottom.
            topIndex = (selectedIndex + 1 - visibleRows);
          }
          return;
        }
        if (keyCode == Canvas.KEY_NUM1)
        {
          selectedIndex -= visibleRows;
          if (selectedIndex < 0) {
            selectedIndex = 0;
          }
          if (topIndex > selectedIndex) {
            topIndex = selectedIndex;
          }
          return;
        }
        if (keyCode == Canvas.KEY_NUM4)
        {
          int size;
          if ((size = entries.size()) > 0)
          {
            if ((selectedIndex += visibleRows) > size - 1) {
              selectedIndex = (size - 1);
            }
            if (size <= visibleRows)
            {
              topIndex = 0;
              return;
            }
            // Puts the selection on the top row when it can, without scrolling past the last full
            // page. With 30 entries, 10 rows and selection 25, topIndex becomes 20.
            topIndex = Math.min(selectedIndex, size - visibleRows);
          }
          return;
        }

        int size;
        switch (canvas.getGameAction(keyCode)) {
        case Canvas.UP:
          // Stepping up from the first row wraps to the last, using the same topIndex rule as key
          // 6.
          if (selectedIndex > 0) {
            selectedIndex -= 1;
            if (selectedIndex < topIndex) {
              topIndex -= 1;
            }
            break;
          }
          if ((size = entries.size()) > 0) {
            selectedIndex = size - 1;
            if (size <= visibleRows)
              topIndex = 0;
            else
              topIndex = (selectedIndex + 1 - visibleRows);
          }
          break;

        case Canvas.DOWN:
          size = entries.size();
          // Stepping down from the last row wraps to the top. With no entries, size - 1 is -1, so
          // the selection stays at 0.
          if (selectedIndex < size - 1) {
            selectedIndex += 1;
            if (selectedIndex > topIndex + visibleRows - 1)
              topIndex += 1;
          }
          else {
            selectedIndex = 0;
            topIndex = 0;
          }
          break;
        case Canvas.FIRE:
          activateSelected();
          break;
        default:
          break;
        }
      }
      canvas.repaint();
    }
  }
}
