package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Browser controller: builds the screens and handles their commands.
 */
public final class BrowserController2 implements CommandListener, ItemCommandListener {

    /**
     * Display host.
     */
    public AppController host;

    /**
     * Tabs panel.
     */
    public TabbedPageScreen tabs;

    private Command backCommand = new Command(ListPanel.getMessage(1), Command.BACK, 1);
    private Command pasteCommand = new Command(ListPanel.getMessage(18), Command.SCREEN, 3);
    private Command selectCommand = new Command(ListPanel.getMessage(124), Command.SCREEN, 1);
    private Command okCommand = new Command(ListPanel.getMessage(0), Command.SCREEN, 1);

    /**
     * "Call" command.
     */
    private Command callCommand = new Command(ListPanel.getMessage(255), Command.OK, 1);

    /**
     * "Send" command.
     */
    private Command sendCommand = new Command(ListPanel.getMessage(256), Command.OK, 1);

    /**
     * "Paste" command of the SMS text field.
     */
    private Command pasteSmsTextCommand = new Command(ListPanel.getMessage(18), Command.SCREEN, 3);

    /**
     * Confirms removing a list entry.
     */
    private Command confirmCommand = new Command(ListPanel.getMessage(0), Command.OK, 1);

    /**
     * "Home page" command.
     */
    private Command homeCommand = new Command(ListPanel.getMessage(317), Command.SCREEN, 1);

    /**
     * Which prompt the open command answers.
     */
    private int screenState = 0;

    /**
     * Opens the pending URL on the platform.
     */
    private Command openPlatformCommand = new Command(ListPanel.getMessage(0), Command.SCREEN, 1);

    /**
     * Cancels the current screen.
     */
    private Command closeCommand = new Command(ListPanel.getMessage(2), Command.CANCEL, 1);

    /**
     * URL opened by the notice prompt.
     */
    private String pendingUrl = "";

    /**
     * Text entered on the settings form.
     */
    private TextField urlField;

    /**
     * Selected profile index.
     */
    private int selectedProfile = 0;

    private Command applyCommand = new Command(ListPanel.getMessage(1), Command.BACK, 1);
    private Command saveCommand = new Command(ListPanel.getMessage(19), Command.SCREEN, 1);
    private Command clearCommand = new Command(ListPanel.getMessage(10), Command.SCREEN, 2);
    private Command copyCommand = new Command(ListPanel.getMessage(9), Command.SCREEN, 3);
    private Command addToListCommand = new Command(ListPanel.getMessage(18), Command.SCREEN, 4);

    /**
     * Profile choice of the settings form.
     */
    private ChoiceGroup choiceList;

    private Command updateOkCommand = new Command(ListPanel.getMessage(0), Command.OK, 1);
    private Command updateCancelCommand = new Command(ListPanel.getMessage(2), Command.CANCEL, 1);

    private UrlInputScreen nav;

    private List listView;

    private Command selectItemCommand = new Command(ListPanel.getMessage(149), Command.SCREEN, 0);

    private Command applyOptionsCommand = new Command(ListPanel.getMessage(272), Command.OK, 0);

    private Command deleteCommand = new Command(ListPanel.getMessage(80), Command.SCREEN, 0);

    public Chooser chooser;

    /**
     * Dialog ids.
     */
    public static final int modeStart = Dialog.nextId();
    public static final int modeStop = Dialog.nextId();
    public static final int modeRetry = Dialog.nextId();

    static {
        // two ids are taken without being kept
        Dialog.nextId();
        Dialog.nextId();
    }

    public static final int modeHome = Dialog.nextId();
    public static final int modeBack = Dialog.nextId();
    public static final int modeReload = Dialog.nextId();
    public static final int modeTextEdit = Dialog.nextId();
    public static final int modeFavorite = Dialog.nextId();
    public static final int modeSearch = Dialog.nextId();
    public static final int modeBookmark = Dialog.nextId();

    public LiteSync engine;

    private TextBox addressBox;
    private Object lock = new Object();

    private TextField smsTextField;

    private TextField smsNumberField;

    /**
     * Set once startup has finished.
     */
    public static boolean initialized = false;

    /**
     * Zoom levels cycled by cycleZoom.
     */
    public final byte[] zoomSteps = new byte[]{1, 2, 4, 8, 10};

    /**
     * @param host Display host instance
     */
    public BrowserController2(AppController host) {
        this.host = host;
    }

    /**
     * Initializes the browser application and displays startup UI
     * Performs complete initialization sequence including UI, tabs, settings, and themes
     * This method prepares the browser for user interaction
     */
    public final void startup() {
        try {
            System.currentTimeMillis();
            host.prepare();
            ProgressTracker bg = new ProgressTracker(this, 0);
            host.show(bg, false);
            host.initDisplay();
            Settings.init();
            // Total heap in KB. The thresholds below compare against KB: 900 KB here, then 2048,
            // 1536, 1024 and 700 for cacheEntries.
            long totalMem = Runtime.getRuntime().totalMemory() / 1024;
            // Slow devices with little memory draw without a buffer
            if (Settings.fastDevice || totalMem > 900) {
                Painter.useBuffer = true;
            } else {
                Painter.useBuffer = false;
                Defaults.cacheKb = 1024;
                Defaults.threadCount = 1;
            }
            // Set default cache entries based on memory
            if (Settings.fastDevice) {
                Defaults.cacheEntries = 21;
            } else if (totalMem >= 2 * 1024) {
                Defaults.cacheEntries = 16;
            } else if (totalMem >= 3 * 512) {
                Defaults.cacheEntries = 11;
            } else if (totalMem >= 1024) {
                Defaults.cacheEntries = 7;
            } else if (totalMem >= 700) {
                Defaults.cacheEntries = 4;
            } else {
                Defaults.cacheEntries = 3;
            }
            // Get display config
            Settings.screenWidth = host.getBounds().width;
            Settings.screenHeight = host.getBounds().height;
            int o = Settings.orientation();
            // Set rotation based on orientation
            switch (o) {
                case 1:
                    Theme.setRotation(-1);
                    break;
                case 2:
                    Theme.setRotation(1);
                    break;
                case 3:
                    Theme.setRotation(0);
                    break;
            }
            // Use -6/-7 as soft keys when both report game action 8
            if (host.getGameAction(-6) == Canvas.FIRE && host.getGameAction(-7) == Canvas.FIRE) {
                AppController.leftSoftCode = -6;
                AppController.rightSoftCode = -7;
            }
            chooser = Chooser.create(Defaults.threadCount, 10);
            Settings.setLineGap(Settings.lineGapFor(host.getBounds().width, host.getBounds().height, Theme.canvas.getHeight()));
            // A stored value of 0 here blocks the startup thread on lock until wakeWaiter() is
            // called. Nothing after this point runs before then.
            int currentVersion = RecordStore2.instance().readInt(65539);
            // Nothing stored yet: show the message screen and wait for wakeWaiter()
            if (currentVersion == 0) {
                ProgressTracker bgMessage = new ProgressTracker(this, 2);
                host.show(bgMessage, false);
                // wait() must be called while holding lock's monitor, and wakeWaiter notifies on
                // the same object. An interrupt also ends the wait, and startup then carries on.
                synchronized (lock) {
                    try {
                        lock.wait();
                    } catch (InterruptedException interruptedException) {
                    }
                }
            }
            Palette.init();
            Lifecycle.init();
            try {
                BrowserController2 self = this;
                loadSettings();
                // This must be read before any settings form is built, because showSearchForm and
                // openSearch index with it.
                self.selectedProfile = RecordStore2.instance().readInt(524318);
                // Create tab container and page
                self.tabs = new TabbedPageScreen(self.host);
                // In compact mode the tabs start in view mode 1, and otherwise in mode 2. addTab
                // checks for mode 1 to avoid switching to mode 3.
                if (Settings.compact) {
                    self.tabs.fullScreen = true;
                    self.tabs.viewMode = 1;
                } else {
                    self.tabs.viewMode = 2;
                }
                self.tabs.controller = self;
                // An existing LiteSync instance is reused, so a second startup does not create
                // another one.
                if (LiteSync.instance == null) {
                    LiteSync.instance = new LiteSync(self.host, self.chooser, self);
                }
                self.engine = LiteSync.instance;
                // This must come after tabs is assigned, because applyPrefs calls tabs.layout().
                self.applyPrefs();
                ProgressPage page = new ProgressPage(ListPanel.getMessage(42), self);
                self.tabs.addPage(page);
                page.content.setSkipReferer(true);
                self.tabs.tabsActive = false;
                self.tabs.selectTabIndex(0);
                self.nav = new UrlInputScreen(self);
            } catch (Exception e) {
            }
            int histMode = RecordStore2.instance().readInt(65538);
            Theme.setIndex(histMode);
            // Get zoom level
            Settings.zoomLevel = (byte) RecordStore2.instance().readInt(65541);
            // A stored value of zero or less, as on a first run, falls back to zoom level 10.
            if (Settings.zoomLevel <= 0) {
                Settings.zoomLevel = 10;
            }
            // Apply zoom level
            applyZoomLevel(Settings.zoomLevel);
            // Load startup page
            setContent(null);
            engine.startSync();
            // This is set only when every step above finished without an exception.
            initialized = true;
        } catch (Exception e) {
        }
    }

    /**
     * Signals completion of a pending operation to unblock a waiting thread
     * Used in conjunction with wait/notify mechanism for UI synchronization
     */
    public final void wakeWaiter() {
        // This wakes every thread blocked in startup's lock.wait(). If no thread is waiting, the
        // notify is lost.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Performs graceful shutdown of browser resources
     * Closes connections and stores to prevent resource leaks
     * Called before application exit
     */
    public final void shutdown() {
        // Graceful shutdown of resources
        if (host != null) {
            // The host is disposed first, and then each store is flushed. Flushing does not depend
            // on the host.
            host.dispose();
        }
        Palette.release(2);
        HeaderStore.getInstance().clear();
        RecordStore2.flushAll();
    }

    /**
     * Displays the search form
     * Holds the keyword field and the search engine choice
     */
    public final void showSearchForm() {
        String[] profiles = Settings.getChoices("0");
        choiceList = new ChoiceGroup("", Choice.EXCLUSIVE, profiles, null);
        // The saved index is applied only when it falls inside the current choice list. Otherwise
        // the group keeps its default selection.
        if (selectedProfile < profiles.length) {
            choiceList.setSelectedIndex(selectedProfile, true);
        }

        // Text typed earlier is carried over into the new field, because the field is rebuilt each
        // time the form is shown.
        String currentText = "";
        if (urlField != null) {
            currentText = urlField.getString();
        }
        Form form = new Form(ListPanel.getMessage(19));
        urlField = new TextField(ListPanel.getMessage(26), currentText, 30, TextField.ANY);
        form.append(urlField);
        form.append(choiceList);
        form.addCommand(applyCommand);
        form.addCommand(saveCommand);
        form.addCommand(copyCommand);
        // Hide "Add" button when not applicable
        if (Launcher.getInstance().isAvailable()) {
            form.addCommand(addToListCommand);
        }
        form.addCommand(clearCommand);
        form.setCommandListener(this);
        host.show(form, true);
    }

    /**
     * Shows notice form with "Open" button.
     *
     * @param url URL opened by the "Open" button.
     */
    public final void showNotice(String url) {
        Form form = new Form(ListPanel.getMessage(27));
        form.addCommand(openPlatformCommand);
        form.addCommand(closeCommand);
        form.append(ListPanel.getMessage(28));
        form.setCommandListener(this);
        // screenState tells the open command which prompt it is answering. Only 2004 is handled,
        // and any other value makes the command do nothing.
        this.screenState = 2004;
        this.host.show((Displayable) form, true);
        // This is assigned after show. It is read only when the open command arrives.
        this.pendingUrl = url;
    }

    /**
     * Opens a URL in a new tab
     *
     * @param url       URL to open
     * @param forceNew  If true, the new tab stays in the background and the URL is loaded there
     * @return true if URL opened successfully, false if tab limit reached
     */
    public final boolean openUrl(String url, boolean forceNew) {
        // Without forceNew, addTab selects the new tab, so currentPage() is the page just
        // inserted.
        boolean success = this.addTab(forceNew);
        if (!success) {
            return false;
        }
        ProgressPage page = this.tabs.getCurrentPage();
        if (forceNew) {
            // With forceNew the new tab is not selected. It sits right after the active tab, so it
            // is looked up by position.
            page = this.tabs.getTabPage(this.tabs.selectedIndex + 1);
        }
        url = ResourceCache.ensurePrefix(url, "http://");
        page.content.load(url);
        return true;
    }

    /**
     * Adds new browser tab with optional foreground activation
     * Enforces maximum tab limit based on cache entries setting
     *
     * @param background If true, tab opens in background without activation
     * @return true if tab created successfully, false if limit reached
     */
    public final boolean addTab(boolean background) {
        int count = this.tabs.tabCount();
        // The tab count is limited by Defaults.cacheEntries, which is set by the memory checks in
        // startup.
        if (count < Defaults.cacheEntries) {
            ProgressPage page = new ProgressPage(ListPanel.getMessage(20), this);
            // A new tab is always inserted right after the active one, not at the end.
            int index = this.tabs.selectedIndex + 1;
            this.tabs.insertPage(page, index);
            if (!background) {
                this.tabs.selectTabIndex(index);
                // In view mode 1 the mode is kept. In every other mode, opening a tab in the
                // foreground switches to mode 3.
                if (1 != this.tabs.viewMode) {
                    this.tabs.setViewMode(3);
                }
            }
            return true;
        }
        // When the limit is reached, a dialog is shown with id modeBookmark and false is returned,
        // so callers can tell the URL was not opened.
        this.tabs.dialog = new Dialog(this.host, ListPanel.getMessage(96), 3, modeBookmark, true);
        return false;
    }

    /**
     * Handles paste command from TextField items
     * Inserts clipboard content into the input field
     *
     * @param cmd     Triggered command (paste command)
     * @param element Text field element receiving the paste
     */
    public final void commandAction(Command cmd, Item element) {
        if (cmd.equals(pasteCommand)) {
            if (element instanceof TextField) {
                Launcher.getInstance().showScreen(element, this);
            }
        } else if (cmd.equals(pasteSmsTextCommand) && element instanceof TextField) {
            // The paste always goes into smsTextField, whatever item raised the command.
            Launcher.getInstance().showScreen(smsTextField, this);
        }
    }

    /**
     * Handles the commands of the controller's screens
     *
     * @param cmd       Triggered command
     * @param component Screen the command came from
     */
    public final void commandAction(Command cmd, Displayable component) {
        if (cmd.equals(closeCommand)) {
            this.host.closeCurrent();
            // Closing a screen also clears any dialog on the tabs before refreshing.
            this.tabs.dialog = null;
            this.host.repaint();
            return;
        }
        if (cmd.equals(pasteCommand)) {
            if (component instanceof TextBox) {
                Launcher.getInstance().showScreen(component, this);
            }
            return;
        }
        if (cmd.equals(openPlatformCommand)) {
            switch (this.screenState) {
                case 2004: {
                    try {
                        // If platformRequest throws, the closeCurrent and refresh calls are
                        // skipped and the notice form stays on screen.
                        this.host.getMidlet().platformRequest(this.pendingUrl);
                        this.host.closeCurrent();
                        this.host.repaint();
                        break;
                    } catch (ConnectionNotFoundException connectionNotFoundException) {
                    }
                }
            }
            return;
        }
        if (cmd.equals(applyCommand)) {
            int profileIndex = choiceList.getSelectedIndex();
            saveSelectedProfile(profileIndex);
            host.closeCurrent();
            return;
        }
        if (cmd.equals(saveCommand)) {
            if (urlField != null) {
                String targetUrl = urlField.getString();
                // An empty text field shows an info alert and leaves the settings form open,
                // without saving the profile.
                if (targetUrl == null || targetUrl.length() <= 0) {
                    Alert noNumberAlert = new Alert(ListPanel.getMessage(60), ListPanel.getMessage(66), null, AlertType.INFO);
                    host.showAlert(noNumberAlert);
                    return;
                }
                // The profile is saved before the URL is built, so openSearch uses the choice
                // just made.
                int profileIndex = choiceList.getSelectedIndex();
                saveSelectedProfile(profileIndex);
                host.closeCurrent();
                openSearch(targetUrl);
            }
        } else if (cmd.equals(clearCommand)) {
            if (urlField != null) {
                urlField.setString("");
            }
        } else if (cmd.equals(copyCommand)) {
            if (urlField != null) {
                String copyText = urlField.getString();
                if (copyText != null && copyText.length() > 0) {
                    Launcher.getInstance().copyText(copyText);
                }
                // After a copy, the add command is put on the screen even when it was left out
                // when the form was built.
                component.addCommand(addToListCommand);
            }
        } else if (cmd.equals(addToListCommand)) {
            if (urlField != null) {
                Launcher.getInstance().showScreen(urlField, this);
            }
        } else if (cmd.equals(backCommand)) {
            this.host.closeCurrent();
        } else if (cmd.equals(this.selectCommand)) {
            this.host.closeCurrent();
        } else if (cmd == this.updateCancelCommand) {
            // While the engine reports a pending operation, cancelling this prompt exits the
            // application instead of closing it.
            if (this.engine.pending) {
                this.exit();
            } else {
                this.host.closeCurrent();
            }
        } else if (cmd == this.updateOkCommand) {
            String url = this.engine.token;
            if (url == null) {
                this.host.closeCurrent();
            } else {
                try {
                    if (url.indexOf("://") < 0) {
                        url = new StringBuffer().append("http://").append(url).toString();
                    }
                    url = ResourceCache.normalize(url, true);
                    String args = UrlCodec.encode(url);
                    this.host.getMidlet().platformRequest(args);
                    // The MIDlet exits only when platformRequest succeeded. If it throws, the
                    // screen stays.
                    this.exit();
                } catch (ConnectionNotFoundException connectionNotFoundException) {
                }
            }
        } else if (cmd.equals(this.selectItemCommand)) {
            this.selectTheme(this.listView.getSelectedIndex());
            this.host.closeCurrent();
            Painter.postCommand((byte) 18, 1);
        } else if (cmd.equals(this.okCommand)) {
            String text = ((TextBox) component).getString();
            if (text != null && text.length() > 0) {
                try {
                    int seconds = Integer.parseInt(text);
                    // Intervals under 20 seconds are refused with a two-second alert, and the box
                    // stays open. Text that is not a number is ignored.
                    if (seconds < 20) {
                        Alert alert = new Alert("");
                        alert.setString(ListPanel.getMessage(229));
                        alert.setTimeout(2000);
                        this.host.show(alert, false);
                    } else {
                        this.tabs.getCurrentPage().content.scheduleLoad(seconds);
                        this.host.closeCurrent();
                    }
                } catch (Exception e) {
                }
            }
        } else if (cmd.equals(this.callCommand)) {
            try {
                this.host.closeCurrent();
                String number = this.addressBox.getString();
                // An empty number shows a toast instead of making a request. The box is closed in
                // both cases.
                if (number == null || number.length() <= 0) {
                    Painter.showToast(ListPanel.getMessage(287), 2000L);
                } else {
                    String formattedNumber = new StringBuffer().append("tel:").append(number).toString();
                    this.host.getMidlet().platformRequest(formattedNumber);
                }
            } catch (ConnectionNotFoundException connectionNotFoundException) {
            }
        } else if (cmd.equals(this.sendCommand)) {
            this.host.closeCurrent();
            // The fields are passed number first, then text. sendSms takes them in that order
            // and does the work on its own thread.
            this.sendSms(this.smsNumberField.getString(), this.smsTextField.getString(), this);
        } else if (cmd.equals(this.applyOptionsCommand)) {
            ResourceLoader loader = ResourceLoader.getInstance();
            if (((TextField) null).getString() != null) {
                try {
                    short quality = Short.parseShort(((TextField) null).getString());
                    Vector<Integer> formatArray = new Vector<Integer>(2);
                    if (quality <= 0) {
                        quality = 5;
                    }
                    if (((ChoiceGroup) null).isSelected(0)) {
                        formatArray.addElement(new Integer(101));
                    }
                    if (((ChoiceGroup) null).isSelected(1)) {
                        formatArray.addElement(new Integer(102));
                    }
                    loader.apply(formatArray, quality);
                } catch (Exception e) {
                }
            }
            this.host.closeCurrent();
        } else if (cmd.equals(this.deleteCommand)) {
            int selectedIndex = this.listView.getSelectedIndex();
            // The first two list entries are the fixed ones added by refreshList, and deleting
            // them is refused with an alert.
            if (selectedIndex < 2) {
                Alert alert = new Alert(ListPanel.getMessage(62), ListPanel.getMessage(308), null, AlertType.INFO);
                this.host.showAlert(alert);
            } else {
                String message = ListPanel.getMessage(309);
                // A different warning is shown when the entry chosen for deletion is the one
                // currently in use.
                if (selectedIndex == Theme.getIndex()) {
                    message = ListPanel.getMessage(310);
                }
                Alert alert = new Alert(ListPanel.getMessage(62), message, null, AlertType.ERROR);
                alert.addCommand(this.confirmCommand);
                alert.addCommand(this.backCommand);
                alert.setCommandListener(this);
                this.host.showAlert(alert);
            }
        } else if (cmd.equals(this.confirmCommand)) {
            // The list is refreshed only when Theme removed the entry. The alert is
            // closed either way.
            if (Theme.remove(this.listView.getSelectedIndex())) {
                this.refreshList();
            }
            this.host.closeCurrent();
        } else if (cmd.equals(this.homeCommand)) {
            this.openDefault();
            this.host.closeCurrent();
        }
    }

    /**
     * Persists selected profile choice to RecordStore for future sessions.
     *
     * @param profileIndex Profile choice index.
     */
    private void saveSelectedProfile(int profileIndex) {
        // Storage is written only when the index really changes.
        if (selectedProfile != profileIndex) {
            selectedProfile = profileIndex;
            RecordStore2.instance().writeInt(524318, selectedProfile);
        }
    }

    /**
     * Shuts down and destroys the MIDlet.
     */
    public final void exit() {
        this.shutdown();
        this.host.getMidlet().notifyDestroyed();
    }

    /**
     * Applies current preferences.
     */
    public final void applyPrefs() {
        WidgetPainter painter = Palette.getWidgetPainter();
        painter.setLineGap(Settings.lineSpacing);
        Settings.showImages = Settings.volume != 0;
        // Key 5 is OK (FIRE) only in the Scroll Page style; in Classic it opens the Shortcut Menu.
        Settings.touchEnabled = Settings.sticky;
        Palette.setImagesShown(Settings.showImages);
        Palette.setScreenBuffer(Settings.showTitles);
        Painter.setColorScheme(Theme.getColorScheme());
        this.tabs.layout();
        for (int i = 0; i < this.tabs.tabCount(); i++) {
            this.tabs.getTabPage(i).content.relayout();
        }
        this.host.repaint();
        if (this.engine != null) {
            // The engine is told the mode only when it differs from the default.
            if (Settings.lastMode != Settings.defaultMode) {
                LiteSync engine = this.engine;
                engine.send(4, Settings.lastMode);
            }
        }
    }

    /**
     * Default About Page.
     */
    public final void showAboutPage() {
        Form form = new Form(ListPanel.getMessage(119));
        form.append("Pocket Surfer2.2 Build0005" + ListPanel.getMessage(120));
        form.addCommand(this.backCommand);
        form.setCommandListener(this);
        this.host.show((Displayable) form, true);
    }

    /**
     * Shows the update prompt with its OK and Cancel commands.
     */
    public final void showUpdatePrompt() {
        Form form = new Form(ListPanel.getMessage(62));
        form.addCommand(this.updateOkCommand);
        form.addCommand(this.updateCancelCommand);
        form.append(ListPanel.getMessage(63));
        form.setCommandListener(this);
        this.host.show((Displayable) form, false);
    }

    /**
     * Fills the first tab; falls back to the default page when no data is given.
     *
     * @param data page content
     */
    public final void setContent(byte[] data) {
        ProgressPage page = this.tabs.getTabPage(0);
        // A null or empty array falls back to the default page. The first tab must already exist.
        if (data == null || data.length <= 0) {
            data = Settings.defaultPage();
        }
        page.content.loadData(data);
    }

    /**
     * Displays modal dialog with message and media type
     *
     * @param message   Dialog message text
     * @param mediaType Media type
     * @param action    Associated action identifier
     */
    public final void showPrompt(String message, int mediaType, int action) {
        this.tabs.dialog = new Dialog(this.host, message, mediaType, action, true);
    }

    /**
     * Shows the theme list.
     */
    public final void showThemeList() {
        this.listView = new List(ListPanel.getMessage(296), Choice.IMPLICIT);
        this.refreshList();
        // Theme.getIndex() is used as a list position, so the list order must follow the theme
        // indices.
        this.listView.setSelectedIndex(Theme.getIndex(), true);
        this.listView.addCommand(this.selectItemCommand);
        this.listView.addCommand(this.deleteCommand);
        this.listView.addCommand(this.backCommand);
        this.listView.setCommandListener(this);
        // With an implicit list, selecting an item fires selectItemCommand, the same command as
        // the menu entry.
        this.listView.setSelectCommand(this.selectItemCommand);
        this.host.show((Displayable) this.listView, true);
    }

    /**
     * Selects a theme.
     *
     * @param themeIndex Theme index.
     */
    public final synchronized void selectTheme(int themeIndex) {
        // As with the profile, the index is stored only when it differs from the one in use.
        Theme.select(themeIndex);
    }

    /**
     * Opens the default URL.
     */
    public final void openInstructions() {
        this.openDefault();
    }

    /**
     * Shows the progress tracker in mode 1.
     */
    public final void showNetworkCheck() {
        ProgressTracker tracker = new ProgressTracker(this, 1);
        host.show(tracker, true);
    }

    /**
     * Builds and shows the settings form.
     */
    public final void showSettings() {
        SettingsForm form = new SettingsForm(this);
        form.refresh();
        form.controller.host.show((Displayable) form.settingsForm, true);
    }

    public final void showHistory(int historyModeKey) {
        Profile t = new Profile(this, 1, (byte) 1, null);
        t.show();
    }

    public final void addBookmark(String title, String url) {
        BookmarkEditor b = new BookmarkEditor(this, (byte) 0);
        b.showEntry(title, url);
    }

    /**
     * Shows the multiple-choice form; the first three entries start checked.
     */
    public final void showClearHistory() {
        SettingsForm form = new SettingsForm(this);
        if (form.resultForm == null) {
            form.resultForm = new Form(ListPanel.getMessage(126));
            form.flagGroup = new ChoiceGroup("", Choice.MULTIPLE);
            form.flagGroup.append(ListPanel.getMessage(44), null);
            form.flagGroup.append(ListPanel.getMessage(130), null);
            form.flagGroup.append(ListPanel.getMessage(250), null);
            form.flagGroup.append(ListPanel.getMessage(129), null);
            form.flagGroup.append(ListPanel.getMessage(190), null);
            form.flagGroup.append(ListPanel.getMessage(41), null);
            form.flagGroup.append(ListPanel.getMessage(225), null);
            form.resultForm.append(form.flagGroup);
            form.resultForm.addCommand(form.clearCommand);
            form.resultForm.addCommand(form.closeCommand);
            form.resultForm.setCommandListener(form);
        }
        if (form.flagGroup != null) {
            // The first three entries start checked and the rest start unchecked, every time the
            // form is shown.
            for (int i = 0; i < 3; i++) {
                form.flagGroup.setSelectedIndex(i, true);
            }
            for (int i = 3; i < form.flagGroup.size(); i++) {
                form.flagGroup.setSelectedIndex(i, false);
            }
        }
        form.controller.host.show((Displayable) form.resultForm, false);
    }

    public final void showBookmarks() {
        BookmarkEditor b = new BookmarkEditor(this, (byte) 0);
        b.show();
    }

    /**
     * Parses the given bytes and returns the first value.
     *
     * @param pages Raw data
     * @return First parsed integer
     */
    public static int readFirstInt(byte[] pages) {
        int[] ints = BookmarkEditor.parseInts(pages);
        return ints[0];
    }

    /**
     * Shows the address input box.
     */
    public final void showUrlBox() {
        // Only the address input screen is shown here. Nothing is reloaded.
        this.host.show(this.nav.urlBox, true);
    }

    /**
     * Starts the file browser for an upload field, or shows a dialog when there is no file access.
     */
    public final void chooseUploadFile(Download download) {
        // Without file access, a dialog with id modeStart is shown instead of the file browser.
        if (Settings.hasFileAccess()) {
            FileBrowser f = new FileBrowser(this.host);
            f.startBrowse(download, ListPanel.getMessage(288));
        } else {
            this.tabs.dialog = new Dialog(this.host, ListPanel.getMessage(200), 1, modeStart, true);
        }
    }

    /**
     * Clears the address input and its stored entries.
     */
    public final void resetNav() {
        UrlInputScreen urlInputScreen = this.nav;
        urlInputScreen.history.removeAllElements();
        urlInputScreen.urlBox.setString("http://");
        urlInputScreen.store.remove(0x20001);
        urlInputScreen.store.remove(0x20002);
        urlInputScreen.store.remove(0x20003);
    }

    /**
     * Opens link in a new appended tab (action 0) or through openUrl.
     *
     * @param action 0 to append a new tab.
     * @param target Title of the new tab.
     * @param url    Target URL.
     */
    public final void openLink(int action, String target, String url) {
        // Action 0 always appends a new tab at the end, with no limit check. Any other action goes
        // through openUrl, which respects the tab limit and selects the new tab.
        if (action == 0) {
            ProgressPage page = new ProgressPage(target, this);
            this.tabs.addPage(page);
            page.content.load(url);
            this.host.repaint();
        } else {
            this.openUrl(url, false);
        }
    }

    public final void showAccounts() {
        BookmarkEditor b = new BookmarkEditor(this, (byte) 1);
        b.show();
    }

    public final void showSaveAccount(String name, String user, String password) {
        BookmarkEditor b = new BookmarkEditor(this, (byte) 1);
        b.showDetails(name, user, password);
    }

    /**
     * Passes credentials to the current page.
     *
     * @param user     Username
     * @param password Password
     * @return result of the current page
     */
    public final boolean fillLogin(String user, String password) {
        ProgressPage page = this.tabs.getCurrentPage();
        return page.content.fillLogin(user, password);
    }

    /**
     * Shows a numeric input box for the reload interval.
     */
    public final void showRefreshInterval() {
        // Numeric box with a default of 30 and up to 4 digits, so values from 0 to 9999. okCommand
        // rejects values under 20.
        Displayable box = new TextBox(ListPanel.getMessage(228) + "(" + ListPanel.getMessage(334) + ")", "30", 4, TextField.NUMERIC);
        box.addCommand(this.okCommand);
        box.addCommand(this.closeCommand);
        box.setCommandListener(this);
        this.host.show(box, false);
    }

    /**
     * Builds a URL from the selected search engine's prefix and the keyword, and opens it.
     */
    public final boolean openSearch(String rawTarget) {
        // The text is cleaned, then prefixed with the string for the selected profile.
        // selectedProfile must be a valid index into that prefix array.
        String target = ResourceCache.clean(rawTarget, true);
        String[] prefixes = Settings.getPrefixes("0");
        String prefix = prefixes[this.selectedProfile];
        String url = new StringBuffer().append(prefix)
                .append(target).toString();
        StringUtils.log(StringUtils.logBuffer, (byte) 7, url);
        boolean loaded = this.openUrl(url, false);
        // When the tab limit blocks loading, the logged URL is discarded.
        if (!loaded) {
            StringUtils.discard(url);
        }
        return loaded;
    }

    /**
     * Shows the phone number box with the call command.
     *
     * @param address Default number.
     */
    public final void showCallBox(String address) {
        if (address == null) {
            address = "";
        }
        // Phone number input, limited to 32 characters.
        this.addressBox = new TextBox(ListPanel.getMessage(255), address, 32, TextField.PHONENUMBER);
        this.addressBox.addCommand(this.callCommand);
        this.addressBox.addCommand(this.closeCommand);
        this.addressBox.setCommandListener(this);
        this.host.show((Displayable) this.addressBox, true);
    }

    /**
     * Shows the send form with number and text fields.
     *
     * @param address Default text.
     */
    public final void showSmsForm(String address) {
        Form form = new Form(ListPanel.getMessage(256));
        if (address == null) {
            address = "";
        }
        // Room is left for the given text plus 512 more characters.
        this.smsTextField = new TextField(ListPanel.getMessage(257), address, address.length() + 512, TextField.ANY);
        this.smsNumberField = new TextField(ListPanel.getMessage(258), "", 32, TextField.PHONENUMBER);
        // The paste command is added only when the launcher is available.
        if (Launcher.getInstance().isAvailable()) {
            this.smsTextField.addCommand(this.pasteSmsTextCommand);
            this.smsTextField.setItemCommandListener(this);
        }
        form.append(this.smsNumberField);
        form.append(this.smsTextField);
        form.append(ListPanel.getMessage(286));
        form.addCommand(this.sendCommand);
        form.addCommand(this.closeCommand);
        form.setCommandListener(this);
        this.host.show(form, true);
    }

    /**
     * Sends in a background thread.
     *
     * @param number Number field.
     * @param text   Text field.
     */
    public final void sendSms(String number, String text, BrowserController2 controller) {
        new Thread(new SmsSender(this, number, text, controller)).start();
    }

    /**
     * Cycles through zoom levels.
     */
    public final void cycleZoom() {
        // If the current zoom level is not found, current stays 0.
        int current = 0;
        for (int i = 0; i < this.zoomSteps.length; ++i) {
            if (this.zoomSteps[i] != Settings.zoomLevel) continue;
            current = i;
            break;
        }
        // Steps backwards through zoomSteps and wraps around. From level 4 (index 2): (2 + 5 - 1)
        // % 5 = 1, giving level 2. From level 1 (index 0) it wraps to index 4, giving level 10. A
        // level that is not in the table leaves current at 0, so the next level is 10.
        int next = (current + this.zoomSteps.length - 1) % this.zoomSteps.length;
        this.setZoomLevel(this.zoomSteps[next]);
    }

    /**
     * Sets zoom level to specified value.
     *
     * @param level Zoom level to set.
     */
    public final void setZoomLevel(byte level) {
        // Only a real change is stored, applied and repainted, so choosing the same level again
        // costs nothing.
        if (level != Settings.zoomLevel) {
            Settings.zoomLevel = level;
            RecordStore2.instance().writeInt(65541, Settings.zoomLevel);
            BrowserController2.applyZoomLevel(Settings.zoomLevel);
            ProgressPage page = this.tabs.getCurrentPage();
            page.content.markDirty();
            this.host.repaint();
        }
    }

    /**
     * Applies zoom level.
     *
     * @param level Zoom level.
     */
    private static void applyZoomLevel(byte level) {
        // The level is the brightness step; the theme index keeps its own setter (selectTheme).
        Theme.setBrightness(level);
    }

    /**
     * Loads the stored settings.
     *
     * @return the stored leading flag, or false when nothing was read
     */
    private static boolean loadSettings() {
        byte[] data = RecordStore2.instance().readBytes(65537);
        if (data == null || data.length <= 0) {
            return false;
        }
        boolean loaded = false;
        DataInputStream dis = StringUtils.toStream(data);
        try {
            // Reads stop at the first exception. Settings already assigned keep their new values,
            // and the rest keep what they had before.
            loaded = dis.readBoolean();
            int mode = dis.readInt();
            // A stored mode above 2 is replaced by 0, so lastMode stays within 0..2 (for example,
            // a stored 5 becomes 0). Negative values are not checked here.
            if (mode > 2) {
                Settings.lastMode = 0;
            } else {
                Settings.lastMode = (byte) mode;
            }
            Settings.cookiePolicy = dis.readByte();
            Settings.compact = dis.readBoolean();
            Settings.showImages = dis.readBoolean();
            // This discards the sixth field, which saveSettings fills with Palette.isImagesShown(),
            // to keep the reads aligned with the writes.
            dis.readBoolean();
            Settings.useCache = dis.readBoolean();
            Settings.followRedirects = dis.readBoolean();
            Settings.keepAlive = dis.readBoolean();
            Settings.lineSpacing = dis.readShort();
            Settings.bufferSize = dis.readShort();
            Settings.setWrap(dis.readBoolean());
            Settings.showTitles = dis.readBoolean();
            Settings.showStatus = dis.readBoolean();
            Settings.vibrate = dis.readBoolean();
            Settings.sound = dis.readBoolean();
            Settings.historyLimit = dis.readShort();
            Settings.displayMode = dis.readByte();
            Settings.volume = dis.readByte();
            Settings.sticky = dis.readBoolean();
            Settings.flip = dis.readBoolean();
            Settings.cacheSize = dis.readInt();
            Settings.scale = dis.readInt();
            Settings.hints = dis.readBoolean();
            Settings.fastMode = dis.readBoolean();
        } catch (Exception exception) {
        } finally {
            // The stream is closed even when reading fails part-way. Errors while closing are
            // ignored.
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception exception) {
            }
        }
        return loaded;
    }

    /**
     * Reset default settings.
     */
    public final void resetSettings() {
        Settings.setDefaults();
        BrowserController2.saveSettings();
    }

    /**
     * Stores current settings.
     */
    public static void saveSettings() {
        // Field order and types here must match loadSettings exactly: leading flag, int mode,
        // byte, six booleans, two shorts, five booleans, one short, then the settings form's fields. Adding, removing or
        // reordering a write shifts every later read.
        DataOutputStream dos = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        try {
            // The leading flag is always written as true, and loadSettings returns it. A record
            // written here therefore loads as true, while a missing record returns false.
            dos.writeBoolean(true);
            dos.writeInt(Settings.lastMode);
            dos.writeByte(Settings.cookiePolicy);
            dos.writeBoolean(Settings.compact);
            dos.writeBoolean(Settings.showImages);
            // loadSettings reads this sixth field and throws the value away. The slot must still
            // be written so the fields after it stay aligned.
            dos.writeBoolean(Palette.isImagesShown());
            dos.writeBoolean(Settings.useCache);
            dos.writeBoolean(Settings.followRedirects);
            dos.writeBoolean(Settings.keepAlive);
            dos.writeShort(Settings.lineSpacing);
            dos.writeShort(Settings.bufferSize);
            // This slot is read back through Settings.setWrap, not into a field with the same
            // name.
            dos.writeBoolean(Settings.isWrap());
            dos.writeBoolean(Settings.showTitles);
            dos.writeBoolean(Settings.showStatus);
            dos.writeBoolean(Settings.vibrate);
            dos.writeBoolean(Settings.sound);
            dos.writeShort(Settings.historyLimit);
            dos.writeByte(Settings.displayMode);
            dos.writeByte(Settings.volume);
            dos.writeBoolean(Settings.sticky);
            dos.writeBoolean(Settings.flip);
            dos.writeInt(Settings.cacheSize);
            dos.writeInt(Settings.scale);
            dos.writeBoolean(Settings.hints);
            dos.writeBoolean(Settings.fastMode);
            baos.flush();
            // The record is written only when every write succeeded. If one fails, the stored
            // settings keep their previous value.
            RecordStore2.instance().writeBytes(65537, baos.toByteArray(), true);
        } catch (Exception err) {
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception exception) {
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Refills the list with the two fixed entries and the profile names, and marks the current one.
     */
    private void refreshList() {
        if (this.listView == null) {
            this.listView = new List("", Choice.IMPLICIT);
        }
        // The two fixed entries always come first. Installed theme names that are null are skipped.
        this.listView.deleteAll();
        this.listView.append(ListPanel.getMessage(166), null);
        this.listView.append(ListPanel.getMessage(167), null);
        int selected = Theme.getIndex();
        Object[] displayNames = Theme.getInstalledNames();
        if (displayNames != null) {
            for (int i = 0; i < displayNames.length; ++i) {
                if (displayNames[i] == null) continue;
                this.listView.append((String) displayNames[i], null);
            }
        }
        // A marker is appended to the entry at the current index, which must be within the list.
        this.listView.set(selected, this.listView.getString(selected) + ListPanel.getMessage(307), null);
        this.listView.setSelectedIndex(selected, true);
    }

    /**
     * Opens the home URL.
     */
    public final void openHomeUrl() {
        // Action 1 sends the home URL through openUrl, so the tab limit applies.
        this.openLink(1, null, Defaults.homeUrl);
    }

    /**
     * Navigate to default by url.
     */
    private void openDefault() {
        this.openUrl(Defaults.startUrl, false);
    }
}
