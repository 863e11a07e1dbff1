package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The program's own clipboard (MIDP has none): the copied texts, newest first. Pasting shows them
 * in a list; the chosen one goes into a TextField, a TextBox or the page's focused field.
 */
public final class Launcher implements CommandListener {
	private static Launcher instance;

	private Vector texts = new Vector();
	private List list;
	private Object target;
	private BrowserController2 controller;
	private Command pasteCommand = new Command(ListPanel.getMessage(18), Command.OK, 1);
	private Command clearCommand = new Command(ListPanel.getMessage(110), Command.SCREEN, 2);
	private Command backCommand = new Command(ListPanel.getMessage(1), Command.BACK, 3);

	public static Launcher getInstance() {
		if (instance == null) {
			instance = new Launcher();
		}
		return instance;
	}

	/** True when there is something to paste. */
	public final boolean isAvailable() {
		return texts.size() > 0;
	}

	public final void copyText(String text) {
		if (text == null || text.length() == 0) {
			return;
		}
		// Removing the text first keeps each text once, so copying an existing text just moves it
		// to the front.
		texts.removeElement(text);
		texts.insertElementAt(text, 0);
		// At most 10 texts are kept: inserting an 11th drops the oldest, which is now at index 10.
		if (texts.size() > 10) {
			texts.removeElementAt(10);
		}
	}

	/**
	 * Shows the clipboard; with a target (TextField, TextBox or ProgressPage), the chosen text is
	 * pasted into it, with none it is the Clipboard view.
	 */
	public final void showScreen(Object target, BrowserController2 controller) {
		this.target = target;
		this.controller = controller;
		// Rows are appended in texts order, and commandAction maps the selected row straight back
		// to texts. Texts must not change while the list is shown.
		list = new List(ListPanel.getMessage(250), List.IMPLICIT);
		for (int i = 0; i < texts.size(); i++) {
			list.append((String) texts.elementAt(i), null);
		}
		if (target != null) {
			list.addCommand(pasteCommand);
			list.setSelectCommand(pasteCommand);
		} else {
			// Without a target there is nothing to paste into, so no paste command is offered.
			list.setSelectCommand(null);
		}
		list.addCommand(clearCommand);
		list.addCommand(backCommand);
		list.setCommandListener(this);
		controller.host.show(list, true);
	}

	public final void commandAction(Command c, Displayable d) {
		// The list closes for every command, Back included. Target is dropped at the end so a
		// later Clipboard view cannot paste into an old field.
		controller.host.closeCurrent();
		if (c == clearCommand) {
			clear();
		} else if (c == pasteCommand && list.getSelectedIndex() >= 0) {
			String text = (String) texts.elementAt(list.getSelectedIndex());
			if (target instanceof ProgressPage) {
				((ProgressPage) target).pasteText(text);
			} else if (target instanceof TextField) {
				TextField f = (TextField) target;
				// Only the room left in the field is inserted. With max size 20 and 15 chars used,
				// a 12-char text is cut to 5.
				f.insert(fit(text, f.getMaxSize() - f.size()), f.getCaretPosition());
			} else if (target instanceof TextBox) {
				TextBox b = (TextBox) target;
				b.insert(fit(text, b.getMaxSize() - b.size()), b.getCaretPosition());
			}
		}
		target = null;
	}

	private static String fit(String text, int room) {
		// A negative room, from a field already over its maximum, cuts the text to an empty string
		// rather than failing.
		return text.length() > room ? text.substring(0, Math.max(room, 0)) : text;
	}

	public final void clear() {
		texts.removeAllElements();
	}
}
