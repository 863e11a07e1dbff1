/*
 * Shows a settings form whose controls mirror static fields of Settings, and handles it together
 * with two confirmation screens, one for resetting settings and one for clearing stored data.
 * refresh builds the form on its first call and, on every call, loads each control from Settings.
 * Save copies the controls back into Settings, then applies and persists them through the
 * controller. Reset opens a yes/no form, and Yes restores defaults through the controller. Every
 * command from the form, the alert and the yes/no form arrives at the single commandAction, which
 * tests each known command in turn. flagGroup and resultForm are package fields that this class
 * only reads, so they must be set before OK or Cancel arrives.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class SettingsForm implements CommandListener {
    /**
     * Supplies the host screen stack, the tabs used for the save message, and the reset, apply and
     * navigation operations.
     */
    BrowserController2 controller;
    /**
     * Neither this command nor closeCommand is added to a displayable in this class; commandAction
     * still handles both.
     */
    Command clearCommand;
    Command closeCommand;
    /**
     * Read when OK is chosen: entries 0 to 6 each pick one store to clear, so it must hold at
     * least seven entries.
     */
    ChoiceGroup flagGroup;
    Form settingsForm;
    /**
     * Shown again when the clear confirmation is cancelled.
     */
    Form resultForm;
    private ChoiceGroup modeGroup;
    private ChoiceGroup volumeGroup;
    private ChoiceGroup vibrateGroup;
    private ChoiceGroup stickyGroup;
    private ChoiceGroup flipGroup;
    private ChoiceGroup cacheSizeGroup;
    private ChoiceGroup scaleGroup;
    private ChoiceGroup shadowGroup;
    private ChoiceGroup hintGroup;
    private ChoiceGroup fastGroup;
    private Command saveCommand;
    private Command resetCommand;
    private Command backCommand;
    private Command okCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command cancelCommand;

    public SettingsForm(BrowserController2 controller) {
        // Back, No and Cancel share labels with
        // other commands but are distinct objects, and commandAction tells them apart by identity.
        clearCommand = new Command(ListPanel.getMessage(24), Command.SCREEN, 1);
        closeCommand = new Command(ListPanel.getMessage(1), Command.BACK, 1);
        // Save and Back get priority 0, ahead of the priority-1 commands, which MIDP treats as
        // more important.
        saveCommand = new Command(ListPanel.getMessage(5), Command.OK, 0);
        resetCommand = new Command(ListPanel.getMessage(6), Command.OK, 1);
        backCommand = new Command(ListPanel.getMessage(1), Command.BACK, 0);
        okCommand = new Command(ListPanel.getMessage(0), Command.SCREEN, 1);
        yesCommand = new Command(ListPanel.getMessage(0), Command.SCREEN, 1);
        noCommand = new Command(ListPanel.getMessage(2), Command.BACK, 1);
        cancelCommand = new Command(ListPanel.getMessage(2), Command.BACK, 1);
        this.controller = controller;
    }

    /**
     * Builds the form once, then reloads every control from Settings on each call.
     */
    void refresh() {
        // The controls are created once and kept, so later calls only reset their selections.
        if (settingsForm == null) {
            settingsForm = new Form(ListPanel.getMessage(39));
            // The mode index is used directly as Settings.displayMode, so that value must stay in
            // 0..2, or setSelectedIndex throws IndexOutOfBoundsException.
            modeGroup = new ChoiceGroup(ListPanel.getMessage(57), Choice.POPUP, new String[] { ListPanel.getMessage(12), ListPanel.getMessage(13), ListPanel.getMessage(14) }, null);
            // Volume is likewise a direct index and must stay in 0..4.
            volumeGroup = new ChoiceGroup(ListPanel.getMessage(58), Choice.POPUP, new String[] { ListPanel.getMessage(191), ListPanel.getMessage(192), ListPanel.getMessage(193), ListPanel.getMessage(194), ListPanel.getMessage(195) }, null);
            vibrateGroup = new ChoiceGroup(ListPanel.getMessage(59), Choice.POPUP, new String[] { ListPanel.getMessage(8), ListPanel.getMessage(15) }, null);
            stickyGroup = new ChoiceGroup(ListPanel.getMessage(145), Choice.POPUP, new String[] { ListPanel.getMessage(146), ListPanel.getMessage(147) }, null);
            flipGroup = new ChoiceGroup(ListPanel.getMessage(148), Choice.POPUP, new String[] { ListPanel.getMessage(149), ListPanel.getMessage(150) }, null);
            // Entries 0 to 4 stand for cache sizes 10, 20, 50, 100 and 200; the last entry stands
            // for cacheSize 0.
            cacheSizeGroup = new ChoiceGroup(ListPanel.getMessage(199), Choice.POPUP, new String[] { "10K", "20K", "50K", "100K", "200K", ListPanel.getMessage(335) }, null);
            // The labels read 0, 2, 5 and 10, but entry 0 is stored as scale -1, not 0.
            scaleGroup = new ChoiceGroup(ListPanel.getMessage(275), Choice.POPUP, new String[] { "0" + ListPanel.getMessage(336), "2" + ListPanel.getMessage(336), "5" + ListPanel.getMessage(336), "10" + ListPanel.getMessage(336) }, null);
            shadowGroup = new ChoiceGroup(ListPanel.getMessage(208), Choice.POPUP, new String[] { ListPanel.getMessage(209), ListPanel.getMessage(210) }, null);
            hintGroup = new ChoiceGroup(ListPanel.getMessage(238), Choice.POPUP, new String[] { ListPanel.getMessage(8), ListPanel.getMessage(15) }, null);
            fastGroup = new ChoiceGroup(ListPanel.getMessage(243), Choice.POPUP, new String[] { ListPanel.getMessage(8), ListPanel.getMessage(15) }, null);
            // The append order differs from the creation order: vibrate comes after flip, and hint
            // comes before scale and shadow.
            settingsForm.append(modeGroup);
            settingsForm.append(volumeGroup);
            settingsForm.append(stickyGroup);
            settingsForm.append(flipGroup);
            settingsForm.append(vibrateGroup);
            settingsForm.append(cacheSizeGroup);
            settingsForm.append(hintGroup);
            settingsForm.append(scaleGroup);
            settingsForm.append(shadowGroup);
            settingsForm.append(fastGroup);
            settingsForm.addCommand(saveCommand);
            settingsForm.addCommand(resetCommand);
            settingsForm.addCommand(backCommand);
            settingsForm.setCommandListener(this);
        }
        modeGroup.setSelectedIndex(Settings.displayMode, true);
        volumeGroup.setSelectedIndex(Settings.volume, true);
        // Every two-way group uses entry 0 for true and entry 1 for false.
        vibrateGroup.setSelectedIndex(Settings.vibrate ? 0 : 1, true);
        stickyGroup.setSelectedIndex(Settings.sticky ? 0 : 1, true);
        flipGroup.setSelectedIndex(Settings.flip ? 0 : 1, true);
        // A cacheSize matching no case leaves the popup's current selection unchanged. Example: 50
        // selects entry 2, labelled 50K.
        switch (Settings.cacheSize) {
            case 0:
                cacheSizeGroup.setSelectedIndex(5, true);
                break;

            case 10:
                cacheSizeGroup.setSelectedIndex(0, true);
                break;

            case 20:
                cacheSizeGroup.setSelectedIndex(1, true);
                break;

            case 50:
                cacheSizeGroup.setSelectedIndex(2, true);
                break;

            case 100:
                cacheSizeGroup.setSelectedIndex(3, true);
                break;

            case 200:
                cacheSizeGroup.setSelectedIndex(4, true);
                break;
        }
        // Scale -1 selects the entry labelled 0; any value outside -1, 2, 5 and 10 leaves the
        // selection as it was.
        switch (Settings.scale) {
            case -1:
                scaleGroup.setSelectedIndex(0, true);
                break;

            case 2:
                scaleGroup.setSelectedIndex(1, true);
                break;

            case 5:
                scaleGroup.setSelectedIndex(2, true);
                break;

            case 10:
                scaleGroup.setSelectedIndex(3, true);
                break;
        }
        shadowGroup.setSelectedIndex(Settings.showTitles ? 0 : 1, true);
        hintGroup.setSelectedIndex(Settings.hints ? 0 : 1, true);
        fastGroup.setSelectedIndex(Settings.fastMode ? 0 : 1, true);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(clearCommand)) {
            // Clearing data asks for confirmation first; OK and Cancel on this alert come back to
            // commandAction.
            Alert alert = new Alert("");
            alert.setString(ListPanel.getMessage(207));
            alert.addCommand(okCommand);
            alert.addCommand(cancelCommand);
            alert.setCommandListener(this);
            controller.host.showAlert(alert);
            return;
        }
        if (command.equals(closeCommand)) {
            controller.host.closeCurrent();
            return;
        }
        // Save reverses the mapping in refresh. Example: cache entry 5 stores 0, and scale entry 0
        // stores -1.
        if (command.equals(saveCommand)) {
            // The casts cannot lose data, because these indexes are at most 4.
            Settings.displayMode = (byte) modeGroup.getSelectedIndex();
            Settings.volume = (byte) volumeGroup.getSelectedIndex();
            Settings.vibrate = vibrateGroup.getSelectedIndex() == 0;
            Settings.sticky = stickyGroup.getSelectedIndex() == 0;
            Settings.flip = flipGroup.getSelectedIndex() == 0;
            switch (cacheSizeGroup.getSelectedIndex()) {
                case 0:
                    Settings.cacheSize = 10;
                    break;

                case 1:
                    Settings.cacheSize = 20;
                    break;

                case 2:
                    Settings.cacheSize = 50;
                    break;

                case 3:
                    Settings.cacheSize = 100;
                    break;

                case 4:
                    Settings.cacheSize = 200;
                    break;

                case 5:
                    Settings.cacheSize = 0;
                    break;
            }
            switch (scaleGroup.getSelectedIndex()) {
                case 0:
                    Settings.scale = -1;
                    break;

                case 1:
                    Settings.scale = 2;
                    break;

                case 2:
                    Settings.scale = 5;
                    break;

                case 3:
                    Settings.scale = 10;
                    break;
            }
            if (shadowGroup.getSelectedIndex() == 0) {
                Settings.showTitles = true;
            } else {
                Settings.showTitles = false;
            }
            Settings.hints = hintGroup.getSelectedIndex() == 0;
            Settings.fastMode = fastGroup.getSelectedIndex() == 0;
            // The flag is cleared before reload applies and persists the new values.
            Settings.modified = false;
            reload();
            // The settings form closes before the confirmation text is posted to the tabs.
            controller.host.closeCurrent();
            controller.tabs.showMessage(ListPanel.getMessage(269), false);
            return;
        }
        // refresh runs after resetSettings, so the form shows the defaults if it is opened
        // again.
        if (command.equals(yesCommand)) {
            // Defaults are applied and persisted before the confirmation form closes.
            controller.resetSettings();
            reload();
            controller.host.closeCurrent();
            refresh();
            return;
        }
        // No only closes the confirmation form and changes nothing.
        if (command.equals(noCommand)) {
            controller.host.closeCurrent();
            return;
        }
        if (command.equals(resetCommand)) {
            // A yes/no form carrying the reset prompt, handled by the yesCommand and noCommand
            // branches.
            Form form = new Form("");
            form.append(ListPanel.getMessage(171));
            form.addCommand(yesCommand);
            form.addCommand(noCommand);
            form.setCommandListener(this);
            controller.host.show(form, true);
            return;
        }
        if (command.equals(backCommand)) {
            controller.host.closeCurrent();
            return;
        }
        if (command.equals(okCommand)) {
            // The flags array is sized from flagGroup, but indexes 0 to 6 are read, so fewer than
            // seven entries throws ArrayIndexOutOfBoundsException.
            boolean flags[] = new boolean[flagGroup.size()];
            flagGroup.getSelectedFlags(flags);
            // Each checked entry clears its own store, so one OK can clear several at once.
            if (flags[0]) {
                Profile.clear();
            }
            if (flags[1]) {
                Palette.clear(1);
            }
            if (flags[2]) {
                Launcher.getInstance().clear();
            }
            if (flags[3]) {
                HeaderStore.getInstance().clear();
            }
            if (flags[4]) {
                controller.resetNav();
            }
            if (flags[5]) {
                BookmarkEditor.clearBookmarks();
            }
            if (flags[6]) {
                BookmarkEditor.clearAccounts();
            }
            controller.host.closeCurrent();
            Alert alert = new Alert("");
            alert.setString(ListPanel.getMessage(132));
            // The timeout is in milliseconds, so the done message shows for two seconds.
            alert.setTimeout(2000);
            controller.host.showAlert(alert);
            return;
        }
        // Cancel goes back to resultForm instead of just closing the alert.
        if (command.equals(cancelCommand)) {
            controller.host.show(resultForm, false);
        }
    }

    /**
     * Shared by Save and Yes: the controller applies the in-memory Settings first, and
     * saveSettings then persists them.
     */
    private void reload() {
        controller.applyPrefs();
        BrowserController2.saveSettings();
    }
}
