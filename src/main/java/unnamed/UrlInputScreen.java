/*
 * Runs a text box for typing a URL and a list of recently used URLs, and both report back to
 * commandAction. Go normalises the typed text, moves it to the front of a most-recent-first
 * history of at most ten entries, closes the screen and asks the browser to open it, then writes
 * the history to the record store. Open in the history list copies the chosen entry into the text
 * box and moves it to the front without saving. The history is read once in the constructor from
 * three store keys holding a flag, the entry count and the UTF-encoded entries.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class UrlInputScreen implements CommandListener {

    private BrowserController2 browser;

    private Command goCommand = new Command(ListPanel.getMessage(0),
        Command.SCREEN, 1);
    private Command pasteCommand = new Command(ListPanel.getMessage(18),
        Command.SCREEN, 1);
    private Command clearCommand = new Command(ListPanel.getMessage(110),
        Command.SCREEN, 1);

    private Command copyCommand = new Command(ListPanel.getMessage(9),
        Command.SCREEN, 1);
    private Command historyCommand = new Command(ListPanel.getMessage(190),
        Command.SCREEN, 1);
    private Command closeCommand = new Command(ListPanel.getMessage(1),
        Command.BACK, 1);

    TextBox urlBox = new TextBox(ListPanel.getMessage(189), "http://", 1024, TextField.ANY);
    private Command openCommand = new Command(ListPanel.getMessage(0),
        Command.OK, 1);
    
    private Command cancelCommand = new Command(ListPanel.getMessage(1),
        Command.BACK, 1);

    private AppController controller;
    private List historyList = new List(ListPanel.getMessage(190), List.IMPLICIT);

    Vector history = new Vector();
    RecordStore2 store = RecordStore2.instance();

    UrlInputScreen(BrowserController2 browser) {
        this.browser = browser;
        this.controller = AppController.instance();
        urlBox.addCommand(goCommand);
        urlBox.addCommand(closeCommand);
        urlBox.addCommand(pasteCommand);
        urlBox.addCommand(clearCommand);
        urlBox.addCommand(copyCommand);
        urlBox.addCommand(historyCommand);
        urlBox.setCommandListener(this);

        historyList.addCommand(openCommand);
        historyList.addCommand(cancelCommand);
        // Making openCommand the select command means picking a list item also reaches
        // commandAction as openCommand.
        historyList.setSelectCommand(openCommand);
        historyList.setCommandListener(this);
        
        loadHistory();
    }

    public final void commandAction(Command c, Displayable d) {
        String url;
        int i;

        if (c == goCommand) {
            url = urlBox.getString();
            url = url.trim();
            // Only text of at least eight characters is normalised; shorter text goes to
            // isValidUrl as typed.
            if (url != null && url.length() >= 8) {
                if (StringUtils.startsWith(url, "http://")) {
                    url = "http://" + url.substring(7);
                }
                if (StringUtils.startsWith(url, "https://")) {
                    url = "https://" + url.substring(8);
                }
                if (StringUtils.startsWith(url, "http://http://")) {
                    url = "http://" + url.substring(14);
                }
                if (StringUtils.startsWith(url, "http://https://")) {
                    url = "https://" + url.substring(15);
                }
                if (!(url.startsWith("http://") ||
                    url.startsWith("https://") ||
                    url.startsWith("page://") ||
                    url.startsWith("hotpre://"))) {
                    url = "http://" + url;
                }
            }
            if (ResourceCache.isValidUrl(url)) {

                // Any earlier copy is removed before inserting at the front, so each URL appears
                // only once.
                i = indexOfUrl(url);
                if (i != -1) {
                    history.removeElementAt(i);
                }

                history.insertElementAt(url, 0);

                // Dropping the oldest entry keeps the history at ten entries at most.
                if (history.size() > 10) {
                    history.removeElementAt(history.size() - 1);
                }

                // The screen closes before the page opens; the URL is logged only when openUrl
                // reports success, while the history is saved either way.
                controller.closeCurrent();
                boolean ok = browser.openUrl(url, false);
                if (ok) {
                    StringUtils.log(StringUtils.logBuffer, (byte) 1, url);
                }
                saveHistory();
            }

        } else
            // handle Paste command
        if (c == pasteCommand) {
            // Paste does nothing unless the launcher reports it is available.
            if (Launcher.getInstance().isAvailable()) {
                Launcher.getInstance().showScreen(urlBox, browser);
            }

        } else
            // handle Clear command
        if (c == clearCommand) {
            urlBox.setString("http://");

        } else
            // handle Copy command
        if (c == copyCommand) {
            Launcher.getInstance().copyText(urlBox.getString().trim());

        } else
            // handle Show URL History command
        if (c == historyCommand) {
            historyList.deleteAll();
            for (i = 0; i < history.size(); i++) {
                historyList.append((String) history.elementAt(i), null);
            }

            controller.show(historyList, true);

        } else
            // handle Close commmand
        if (c == closeCommand) {
            controller.closeCurrent();

        } else
            // handle Open commmand
        if (c == openCommand) {
            i = historyList.getSelectedIndex();
            // The range check covers an empty list, where getSelectedIndex returns -1.
            if (i >= 0 && i < history.size()) {
                url = (String) history.elementAt(i);
                history.removeElementAt(i);
                history.insertElementAt(url, 0);
                // This reordering is kept only in memory until the next Go saves the history.
                urlBox.setString(url);
                controller.closeCurrent();
                StringUtils.log(StringUtils.logBuffer, (byte) 3, url);
            }

        } else
            // handle Cancel commmand
        if (c == cancelCommand) {
            controller.closeCurrent();
        }
    }

    // search url in history and return index
    private int indexOfUrl(String url) {
        int i;
        String s;

        for (i = 0; i < history.size(); i++) {
            s = (String) history.elementAt(i);
            if (s.equals(url)) {
                return i;
            }
        }

        return -1;
    }

    private void saveHistory() {
        int i;
        String s;

        int n = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream temp = new DataOutputStream(bos);

        try {
            for (i = 0; i < history.size(); i++) {
                s = (String) history.elementAt(i);
                // Null entries are skipped, and n counts only the strings written, so the stored
                // count matches the encoded data.
                if (s != null) {
                    temp.writeUTF(s);
                    n++;
                }
            }
            bos.flush();
            temp.close();
            bos.close();
        } catch (Exception e) {
        }

        // An empty history writes nothing, which leaves any earlier saved records in place.
        if (n > 0) {
            store.setBoolean(131073, true);
            store.writeInt(131074, n);
            store.writeBytes(131075, bos.toByteArray(), true);
        }
    }

    private void loadHistory() {
        boolean contains;
        byte[] bytes;
        DataInputStream dis;
        int i;
        int total;

        contains = store.hasKey(131073);
        if (!contains) {
            return;
        }

        total = store.readInt(131074);
        // A missing flag, a count of zero or less, or missing bytes all leave the history empty.
        if (total <= 0) {
            return;
        }

        bytes = store.readBytes(131075);
        if (bytes == null || bytes.length == 0) {
            return;
        }

        try {
            dis = StringUtils.toStream(bytes);
            // Reads exactly the stored count of strings; a read failure stops loading but keeps
            // the entries read so far.
            for (i = 0; i < total; i++) {
                history.addElement(dis.readUTF());
            }
            dis.close();
        } catch (Exception e) {
        }
    }
}
