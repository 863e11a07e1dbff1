/*
 * Edits one of two lists, chosen by type: bookmarks kept in tree order in the static bookmarks
 * vector, or saved accounts in the static entries vector. show() loads the list from the bookmark
 * record store and pushes a BookmarkView. Soft-key and menu ids arrive in onRangeChanged, which
 * opens, reorders or deletes the selected entry and then calls save() to write the whole list
 * back. Adding or editing goes through editForm, which pushes an lcdui Form; commandAction reads
 * the form back, storing accounts directly or bookmarks through saveBookmark, which also moves an
 * entry and its subtree when its folder changes. Both vectors are static, so each load replaces
 * what any other instance holds.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Type 0: the bookmarks, a tree of Bookmark structs (type 1 bookmark, type 2 folder) kept in the
 * bookmark record store. Type 1: the saved accounts of Auto-complete, String[] {name, user,
 * password}. Both are shown in a BookmarkView whose command 114 opens the selected entry.
 */
public final class BookmarkEditor extends BrowserScreen implements CommandListener {
	/** Saved accounts, each String[] {name, user, password}. */
	public static Vector entries = new Vector();
	/** Bookmarks in tree order: each folder is followed by its descendants. */
	private static Vector bookmarks = new Vector();

	private BrowserController2 controller;
	/**
	 * 0 edits bookmarks and 1 saved accounts; it picks the vector, the record and the form layout
	 * throughout.
	 */
	private byte type;
	/**
	 * Created only by show(); commandAction uses a null view to tell that the form was opened
	 * through showEntry or showDetails.
	 */
	private BookmarkView view;
	private String title;
	private Form form;
	private TextField nameField;
	private TextField urlField;
	private TextField passField;
	private ChoiceGroup folderChoice;
	/** Folder id of each folderChoice entry. */
	private Vector folderIds = new Vector();
	/** Entry being edited by the form, null for a new one. */
	private Object editing;
	/**
	 * True while the form edits a folder: there is no URL field, and saveBookmark requires a name
	 * instead of a URL.
	 */
	private boolean folderForm;
	/**
	 * Save (message 86) and Back (message 1) are added to every form that editForm builds;
	 * commandAction tells them apart by identity.
	 */
	private Command saveCommand = new Command(ListPanel.getMessage(86), Command.OK, 1);
	private Command backCommand = new Command(ListPanel.getMessage(1), Command.BACK, 2);

	public BookmarkEditor(BrowserController2 controller, byte type) {
		super(controller.host);
		this.controller = controller;
		this.type = type;
	}

	// ------------------------------------------------ list screen

	public final void show() {
		if (type == 0) {
			loadBookmarks();
			title = ListPanel.getMessage(52);
			view = new BookmarkView(bookmarks, this, ListPanel.getMessage(168), true, false);
		} else {
			load();
			title = ListPanel.getMessage(240);
			view = new BookmarkView(entries, this, ListPanel.getMessage(219));
		}
		// The list fills the space between the title header and the bottom bar.
		view.setArea(new Rect(0, Painter.headerHeight, bounds.width,
				bounds.height - Painter.headerHeight - Painter.bottomBarHeight));
		// Pushed, so id 0 (Back) can return to the screen below through closeCurrent.
		canvas.show(this, true);
	}

	protected final void prepare() {
		if (contextMenu != null) {
			// An open menu takes Select / Cancel, as on the tab screen.
			leftSoftKey = new MenuItem(ListPanel.getMessage(4), 89, this, 0);
			rightSoftKey = new MenuItem(ListPanel.getMessage(2), 88, this, 0);
			return;
		}
		// With no menu open, the left key opens the menu (id 21) and the right key goes back (id
		// 0); both ids come back through onRangeChanged.
		leftSoftKey = new MenuItem(ListPanel.getMessage(21), 21, this, 0);
		rightSoftKey = new MenuItem(ListPanel.getMessage(1), 0, this, 0);
	}

	protected final void paintContent(Graphics g) {
		g.setColor(Theme.colors[0]);
		g.fillRect(0, 0, bounds.width, bounds.height);
		Painter.drawTitle(title, 0, 0, bounds.width, Painter.headerHeight, g);
		view.drawItems(g);
	}

	protected final void onKeyEvent(InputEvent event) {
		view.onKey(event);
	}

	protected final void onPointerEvent(InputEvent event) {
		view.onPointer(event);
		canvas.repaint();
	}

	protected final void onSelect() {
	}

	private void showMenu() {
		contextMenu = new ListPanel(canvas);
		// Entries that need a selection get flag 2 when the list is empty; New (81) and New folder
		// (292) always get 0.
		boolean empty = (type == 0 ? bookmarks : entries).size() == 0;
		int flags = empty ? 2 : 0;
		contextMenu.addItem(new MenuItem(ListPanel.getMessage(8), 114, this, flags));
		contextMenu.addItem(new MenuItem(ListPanel.getMessage(81), 81, this, 0));
		if (type == 0) {
			// Folders exist only among bookmarks.
			contextMenu.addItem(new MenuItem(ListPanel.getMessage(292), 292, this, 0));
		}
		contextMenu.addItem(new MenuItem(ListPanel.getMessage(82), 82, this, flags));
		contextMenu.addItem(new MenuItem(ListPanel.getMessage(263), 263, this, flags));
		contextMenu.addItem(new MenuItem(ListPanel.getMessage(264), 264, this, flags));
		contextMenu.addItem(new MenuItem(ListPanel.getMessage(178), 178, this, flags));
		contextMenu.addItem(new MenuItem(ListPanel.getMessage(179), 179, this, flags));
		contextMenu.addItem(new MenuItem(ListPanel.getMessage(80), 80, this, flags));
		contextMenu.layout();
	}

	public final void onRangeChanged(int id, int value) {
		Vector items = type == 0 ? bookmarks : entries;
		int index = view == null ? -1 : view.getSelectedIndex();
		// item is the selected entry, or null when nothing is selected or the index lies outside
		// the current list.
		Object item = index >= 0 && index < items.size() ? items.elementAt(index) : null;
		switch (id) {
		case 0:
			canvas.closeCurrent();
			return;
		case 21:
			showMenu();
			break;
		case 114:
			if (item instanceof Bookmark) {
				Bookmark b = (Bookmark) item;
				// Opening a folder folds or unfolds it in place, which changes how many rows are
				// visible, so the scroll is clamped again.
				if (b.type == 2) {
					b.folded = !b.folded;
					view.clampScroll();
				} else {
					canvas.closeCurrent();
					controller.openUrl(b.url, false);
					return;
				}
			} else if (item != null) {
				// An account fills the login with its user (index 1) and password (index 2); its
				// name is not used.
				String[] e = (String[]) item;
				canvas.closeCurrent();
				controller.fillLogin(e[1], e[2]);
				return;
			}
			break;
		case 81:
			// New bookmark and new folder start with no entry being edited, so saveBookmark
			// creates one.
			edit(null, false);
			return;
		case 292:
			edit(null, true);
			return;
		case 82:
			if (item != null) {
				// Editing a folder opens the folder form, which has no URL field.
				edit(item, item instanceof Bookmark && ((Bookmark) item).type == 2);
			}
			return;
		case 263:
		case 264:
		case 178:
		case 179:
		case 80:
			// Reorder and delete act through the view on the selected row, and then the whole list
			// is written back; with no selection only a repaint follows.
			if (item == null) {
				break;
			}
			if (id == 263) {
				view.moveUp();
			} else if (id == 264) {
				view.moveDown();
			} else if (id == 178) {
				view.moveToTop();
			} else if (id == 179) {
				view.moveToBottom();
			} else {
				view.deleteSelected();
			}
			save();
			break;
		default:
			// Ids not handled here go to BrowserScreen and skip the repaint below.
			super.onRangeChanged(id, value);
			return;
		}
		canvas.repaint();
	}

	// ------------------------------------------------ edit forms

	/** Save as Bookmark. */
	public final void showEntry(String name, String url) {
		// Bookmarks are reloaded so that the folder choice lists the folders now in the store.
		loadBookmarks();
		editForm(ListPanel.getMessage(36), name, url, null, false);
	}

	/** Save account: the name, user and password of a login form. */
	public final void showDetails(String name, String user, String password) {
		// Accounts are reloaded so that the duplicate-name check in commandAction sees the stored
		// list.
		load();
		editForm(ListPanel.getMessage(220), name, user, password, false);
	}

	private void edit(Object item, boolean folder) {
		editing = item;
		if (type == 1) {
			// A new account starts as three empty strings: index 0 is the name, 1 the user, 2 the
			// password.
			String[] e = item == null ? new String[] {"", "", ""} : (String[]) item;
			editForm(ListPanel.getMessage(item == null ? 220 : 221), e[0], e[1], e[2], false);
		} else {
			Bookmark b = (Bookmark) item;
			editForm(ListPanel.getMessage(folder ? 292 : item == null ? 36 : 85),
					b == null ? "" : b.title, b == null ? "http://" : b.url, null, folder);
		}
	}

	private void editForm(String caption, String name, String second, String password, boolean folder) {
		folderForm = folder;
		form = new Form(caption);
		if (type == 1) {
			// The account form has name, user and password fields of up to 64 characters each; the
			// password field is masked.
			nameField = new TextField(ListPanel.getMessage(222), name, 64, TextField.ANY);
			urlField = new TextField(ListPanel.getMessage(223), second, 64, TextField.ANY);
			passField = new TextField(ListPanel.getMessage(224), password, 64, TextField.PASSWORD);
			form.append(nameField);
			form.append(urlField);
			form.append(passField);
		} else {
			nameField = new TextField(ListPanel.getMessage(folder ? 291 : 83), name, 128, TextField.ANY);
			form.append(nameField);
			if (!folder) {
				urlField = new TextField(ListPanel.getMessage(84), second, 1024, TextField.ANY);
				form.append(urlField);
			}
			// folderChoice and folderIds run in parallel: popup entry i stands for folder id
			// folderIds[i], and entry 0 (message 41) is the top level, id 0.
			folderChoice = new ChoiceGroup(ListPanel.getMessage(294), Choice.POPUP);
			folderChoice.append(ListPanel.getMessage(41), null);
			folderIds.removeAllElements();
			folderIds.addElement(new Integer(0));
			// The current parent is preselected; a new entry defaults to the top level.
			int parent = editing == null ? 0 : ((Bookmark) editing).parentId;
			for (int i = 0; i < bookmarks.size(); i++) {
				Bookmark f = (Bookmark) bookmarks.elementAt(i);
				// The edited folder and every folder below it are left out, so a folder cannot be
				// moved into itself or into its own subtree.
				if (f.type == 2 && f != editing && (editing == null || !isDescendant(((Bookmark) editing).bookmarkId, f))) {
					folderChoice.append(f.title, null);
					folderIds.addElement(new Integer(f.bookmarkId));
					if (f.bookmarkId == parent) {
						folderChoice.setSelectedIndex(folderChoice.size() - 1, true);
					}
				}
			}
			form.append(folderChoice);
		}
		form.addCommand(saveCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		// The form is pushed, so closeCurrent in commandAction returns to the screen that was
		// shown before it.
		controller.host.show(form, true);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == saveCommand) {
			String name = nameField.getString().trim();
			if (type == 1) {
				String[] e = new String[] {name, urlField.getString(), passField.getString()};
				// An account with no name takes its user as its name.
				if (name.length() == 0) {
					e[0] = e[1];
				}
				// The edited entry is dropped, then every other account with the same name, and
				// the new array goes first, so names stay unique. Example: renaming {a,u,p} to b
				// while {b,x,y} exists leaves one b, the new one, at index 0.
				if (editing != null) {
					entries.removeElement(editing);
				}
				for (int i = entries.size() - 1; i >= 0; i--) {
					if (((String[]) entries.elementAt(i))[0].equals(e[0])) {
						entries.removeElementAt(i);
					}
				}
				entries.insertElementAt(e, 0);
			} else if (!saveBookmark(name)) {
				return;
			}
			save();
			controller.host.closeCurrent();
			// With no list view, a message on the tab screen confirms the save; otherwise the
			// list's scroll is clamped to its new length.
			if (view == null) {
				controller.tabs.showMessage(ListPanel.getMessage(type == 0 ? 270 : 344), false);
			} else {
				view.clampScroll();
			}
		} else {
			controller.host.closeCurrent();
		}
		// Cleared after either command, so the next form starts as a new entry.
		editing = null;
	}

	private boolean saveBookmark(String name) {
		String url = folderForm ? null : urlField.getString().trim();
		// A bookmark needs a URL and a folder needs a name; otherwise the save is refused.
		if (!folderForm && url.length() == 0 || folderForm && name.length() == 0) {
			return false;
		}
		// An unnamed bookmark is titled with its URL.
		if (name.length() == 0) {
			name = url;
		}
		// parent is the folder id behind the chosen popup entry, 0 for the top level.
		int parent = ((Integer) folderIds.elementAt(folderChoice.getSelectedIndex())).intValue();
		Bookmark b = (Bookmark) editing;
		if (b == null) {
			b = new Bookmark();
			// The new id is one more than the largest of the fresh Bookmark's id and all existing
			// ids: ids 3, 7 and 5 give 8, as long as the fresh id is not larger.
			for (int i = 0; i < bookmarks.size(); i++) {
				b.bookmarkId = Math.max(b.bookmarkId, ((Bookmark) bookmarks.elementAt(i)).bookmarkId);
			}
			b.bookmarkId++;
			b.type = (byte) (folderForm ? 2 : 1);
			// parentId -1 sends the new entry through the move branch below, where indexOf finds
			// nothing and the group holds only the entry.
			b.parentId = -1;
		}
		b.title = name;
		b.url = url;
		if (b.parentId != parent) {
			// The entry (with its subtree) goes to the end of its new folder.
			Vector group = new Vector();
			// Descendants follow their folder directly, so removing at the same index while the
			// next entry lies below b collects the whole subtree in order.
			int at = bookmarks.indexOf(b);
			while (at >= 0 && at < bookmarks.size()) {
				group.addElement(bookmarks.elementAt(at));
				bookmarks.removeElementAt(at);
				if (at >= bookmarks.size() || !isDescendant(b.bookmarkId, (Bookmark) bookmarks.elementAt(at))) {
					break;
				}
			}
			if (group.size() == 0) {
				group.addElement(b);
			}
			b.parentId = parent;
			// The insertion point is computed after the group is removed, so indexes refer to the
			// shortened list. Example: [F1(id 1), A(parent 1), F3(id 3)], moving A to folder 3,
			// removes A; findGroupEnd(3) is 1, and A is inserted at 2, giving [F1, F3, A]. Parent
			// 0 matches every entry, so the group goes to the end.
			int end = findGroupEnd(parent, false) + 1;
			for (int i = 0; i < group.size(); i++) {
				bookmarks.insertElementAt(group.elementAt(i), end + i);
			}
		}
		return true;
	}

	// ------------------------------------------------ bookmark tree

	/** True when a folder above the bookmark is folded. */
	public static boolean isHidden(Bookmark b) {
		// Top-level entries stop at once, because findById returns null for ids of 0 or less.
		Bookmark f = b;
		while ((f = findById(f.parentId)) != null) {
			if (f.folded) {
				return true;
			}
		}
		return false;
	}

	/** True when the folder ancestorId is above b. */
	public static boolean isDescendant(int ancestorId, Bookmark b) {
		Bookmark f = b;
		// b is not its own descendant, since only parent ids are compared; the walk ends at the
		// top level or at a parent id that is not in the list.
		while (f != null && f.parentId > 0) {
			if (f.parentId == ancestorId) {
				return true;
			}
			f = findById(f.parentId);
		}
		return false;
	}

	/**
	 * Index of the last entry of the group of parentId (the folder itself when it is empty, -1 for
	 * an empty top level); with directOnly, only the folder's own children count.
	 */
	public static int findGroupEnd(int parentId, boolean directOnly) {
		// A parentId of 0 or less matches every entry, giving the last index, or -1 for an empty
		// list. Example: for [F(1), A(parent 1), G(folder, parent 1), H(parent G)],
		// findGroupEnd(1, false) is 3; with directOnly it is 2, because H is a child of G only.
		int end = -1;
		for (int i = 0; i < bookmarks.size(); i++) {
			Bookmark b = (Bookmark) bookmarks.elementAt(i);
			if (b.bookmarkId == parentId || parentId <= 0 || (directOnly ? b.parentId == parentId
					: isDescendant(parentId, b))) {
				end = i;
			}
		}
		return end;
	}

	private static Bookmark findById(int id) {
		// Ids of 0 or less are never searched; they stand for the top level.
		for (int i = 0; id > 0 && i < bookmarks.size(); i++) {
			Bookmark b = (Bookmark) bookmarks.elementAt(i);
			if (b.bookmarkId == id) {
				return b;
			}
		}
		return null;
	}

	// ------------------------------------------------ saved accounts

	/** Reads the saved accounts from the store. */
	public static void load() {
		entries.removeAllElements();
		// Record 2 holds the accounts; each row is used elsewhere as a String[] of name, user and
		// password.
		Vector rows = RecordStore2.bookmarkStore().readRows(2, 3);
		for (int i = 0; i < rows.size(); i++) {
			entries.addElement(rows.elementAt(i));
		}
	}

	/** Index of the saved account with this user and password, -1 if none. */
	public static int findIndex(String user, String password) {
		// The store is reread first, so unsaved changes in entries are replaced; the first account
		// matching both user and password exactly is returned.
		load();
		for (int i = 0; i < entries.size(); i++) {
			String[] e = (String[]) entries.elementAt(i);
			if (e[1].equals(user) && e[2].equals(password)) {
				return i;
			}
		}
		return -1;
	}

	/** Clears the saved accounts. */
	public static void clearAccounts() {
		entries.removeAllElements();
		// Record 2 is the one load reads; clearBookmarks clears record 1, the one loadBookmarks
		// reads.
		RecordStore2.bookmarkStore().remove(2);
	}

	/** Clears the bookmarks. */
	public static void clearBookmarks() {
		bookmarks.removeAllElements();
		RecordStore2.bookmarkStore().remove(1);
	}

	/** The data read as big-endian ints. */
	public static int[] parseInts(byte[] data) {
		// The length is data.length / 4, or 1 when data is null or shorter than 4 bytes; the -1 in
		// ints[0] remains only in that case. Example: 6 bytes give one int from bytes 0 to 3, and
		// the last two bytes are ignored; 2 bytes give {-1}.
		int[] ints = new int[data == null || data.length < 4 ? 1 : data.length / 4];
		ints[0] = -1;
		for (int i = 0; data != null && i < data.length / 4; i++) {
			ints[i] = StringUtils.readInt(data, i * 4);
		}
		return ints;
	}

	// ------------------------------------------------ storage

	private static void loadBookmarks() {
		bookmarks.removeAllElements();
		// Record 1 holds one encoded Bookmark per element, in tree order.
		Vector list = RecordStore2.bookmarkStore().readList(1);
		// A decoding failure stops the load; the bookmarks read before it are kept.
		try {
			for (int i = 0; i < list.size(); i++) {
				Bookmark b = new Bookmark();
				b.readFrom(new Buffer((byte[]) list.elementAt(i), 0));
				bookmarks.addElement(b);
			}
		} catch (Exception e) {
		}
	}

	private void save() {
		// Accounts are written as rows to record 2.
		if (type != 0) {
			RecordStore2.bookmarkStore().putRows(2, entries);
			return;
		}
		try {
			// Each bookmark is encoded in its own Buffer, and the list replaces record 1 as a
			// whole; an exception while encoding skips the write.
			Vector list = new Vector();
			for (int i = 0; i < bookmarks.size(); i++) {
				Buffer buf = new Buffer();
				((Bookmark) bookmarks.elementAt(i)).writeTo(buf);
				list.addElement(buf.toByteArray());
			}
			RecordStore2.bookmarkStore().putList(1, list);
		} catch (Exception e) {
		}
	}
}
