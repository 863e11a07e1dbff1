/*
 * A browsable History list backed by a single shared Vector of {title, url} rows, stored under key
 * 1 of the history record store. addVisit moves the page to the top, reuses the old title when
 * none is given, trims the list to the limit and rewrites the whole record. show builds an lcdui
 * List in the same order, and commandAction maps the selected row back to its url.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The History list: the visited pages, newest first, each String[] {title, url}, kept in the
 * history record store.
 */
public final class Profile implements CommandListener {
	/**
	 * Loaded lazily on first use and then shared by every caller; it is newest first.
	 */
	private static Vector visits;

	private BrowserController2 controller;
	private List list;
	private Command openCommand = new Command(ListPanel.getMessage(8), Command.OK, 1);
	private Command clearCommand = new Command(ListPanel.getMessage(87), Command.SCREEN, 2);
	private Command backCommand = new Command(ListPanel.getMessage(1), Command.BACK, 3);

	public Profile(BrowserController2 controller, int kind, byte mode, Vector items) {
		this.controller = controller;
	}

	private static Vector visits() {
		if (visits == null) {
			visits = RecordStore2.historyStore().readRows(1, 2);
		}
		return visits;
	}

	/** Records a visit to url with its title; the entry moves to the top. */
	public static void addVisit(String title, String url) {
		Vector v = visits();
		// The scan runs backwards so that removing an entry does not skip the one after it; every
		// older entry for the url is dropped.
		for (int i = v.size() - 1; i >= 0; i--) {
			String[] e = (String[]) v.elementAt(i);
			if (e[1].equals(url)) {
				// A visit reported without a title keeps the title known before.
				title = title == null || title.length() == 0 ? e[0] : title;
				v.removeElementAt(i);
			}
		}
		v.insertElementAt(new String[] {title == null ? "" : title, url}, 0);
		// Anything past the limit is cut from the end, which holds the oldest visits; the limit
		// falls back to 50 when historyLimit is not positive.
		int limit = Settings.historyLimit > 0 ? Settings.historyLimit : 50;
		while (v.size() > limit) {
			v.removeElementAt(v.size() - 1);
		}
		RecordStore2.historyStore().putRows(1, v);
	}

	public final void show() {
		Vector v = visits();
		list = new List(ListPanel.getMessage(89), List.IMPLICIT);
		for (int i = 0; i < v.size(); i++) {
			String[] e = (String[]) v.elementAt(i);
			list.append(e[0].length() > 0 ? e[0] : e[1], null);
		}
		// The placeholder row for an empty history gets no open or clear command, so a selected
		// index always names a real visit.
		if (v.size() == 0) {
			list.append(ListPanel.getMessage(90), null);
		} else {
			list.addCommand(openCommand);
			list.setSelectCommand(openCommand);
			list.addCommand(clearCommand);
		}
		list.addCommand(backCommand);
		list.setCommandListener(this);
		controller.host.show(list, true);
	}

	public final void commandAction(Command c, Displayable d) {
		controller.host.closeCurrent();
		if (c == openCommand) {
			// Rows were appended in visits order, so the list index is also the Vector index.
			controller.openUrl(((String[]) visits().elementAt(list.getSelectedIndex()))[1], false);
		} else if (c == clearCommand) {
			clear();
		}
	}

	/** Clears the History. */
	public static void clear() {
		visits().removeAllElements();
		RecordStore2.historyStore().remove(1);
	}
}
