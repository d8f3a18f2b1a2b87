/*
 * Search dialog: a text field prefilled with the key, a four-way mode choice and two checkboxes
 * for match case and whole word, all preset from UserPrefs. Find stores the choices back in
 * UserPrefs and starts the search through the ReaderCanvas, while Back shows that canvas again
 * through the midlet's controller without saving anything.
 */
package unnamed;

import com.ralvavex.j2me.library.MainMidlet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SettingsForm extends Form implements CommandListener {
    /**
     * MIDP command types 2 and 4 are BACK and OK.
     */
    private Command backCommand = new Command(LocaleStrings.getString(1), 2, 1);
    private Command findCommand = new Command(LocaleStrings.getString(53), 4, 1);
    private MainMidlet midlet;
    private UserPrefs settings;
    private TextField keyField;
    private ChoiceGroup modeGroup;
    /**
     * Type 2 is a MULTIPLE choice group, so both checkboxes can be set together.
     */
    private ChoiceGroup optionsGroup = new ChoiceGroup("", 2);
    private ReaderCanvas listener;

    public SettingsForm(MainMidlet m, ReaderCanvas l, String readerName, String key) {
        super(LocaleStrings.getFormatted(75, new String[]{readerName}));
        this.midlet = m;
        this.settings = this.midlet.getStore().getUserPrefs();
        this.listener = l;
        // Field limited to 30 characters with no input constraint.
        this.keyField = new TextField(new StringBuffer().append(LocaleStrings.getString(76)).append(":").toString(), key, 30, 0);
        // Labels are placed by index because the selected index is the stored search mode.
        String[] optionsList = new String[4];
        optionsList[2] = LocaleStrings.getString(78);
        optionsList[1] = LocaleStrings.getString(79);
        optionsList[0] = LocaleStrings.getString(80);
        optionsList[3] = LocaleStrings.getString(81);
        int searchMode = this.settings.getSearchOption();
        // With a nonempty key, stored mode 0 is shown as 1 and mode 3 as 2.
        if (!key.equals("")) {
            if (searchMode == 0) {
                searchMode = 1;
            } else if (searchMode == 3) {
                searchMode = 2;
            }
        }
        // Type 4 is a POPUP choice group, allowing one mode at a time.
        this.modeGroup = new ChoiceGroup(LocaleStrings.getString(77), 4, optionsList, null);
        this.modeGroup.setSelectedIndex(searchMode, true);
        this.optionsGroup.append(LocaleStrings.getString(82), null);
        if (this.settings.isMatchCase()) {
            this.optionsGroup.setSelectedIndex(0, true);
        }
        this.optionsGroup.append(LocaleStrings.getString(83), null);
        if (this.settings.isWholeWord()) {
            this.optionsGroup.setSelectedIndex(1, true);
        }
        append(this.keyField);
        append(this.modeGroup);
        append(this.optionsGroup);
        addCommand(this.findCommand);
        addCommand(this.backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == this.findCommand) {
            boolean[] values = new boolean[2];
            // values[0] and values[1] follow the append order: match case, then whole word.
            this.optionsGroup.getSelectedFlags(values);
            this.settings.setSearchOption(this.modeGroup.getSelectedIndex());
            this.settings.setMatchCase(values[0]);
            this.settings.setWholeWord(values[1]);
            this.listener.startSearch(this.keyField.getString(), this.modeGroup.getSelectedIndex(), values[0], values[1]);
        } else if (c == this.backCommand) {
            this.midlet.getController().showScreen(this.listener, null);
        }
    }
}
