/*
 * Lets the user edit four theme colors, either one at a time through a SelectionForm or all at
 * once by picking a preset row from ColorPalette in a popup choice. The four CheckBoxItems hold
 * the working colors. Settings are read in the constructor and written only by the save command.
 * After a single color is changed or at construction, updateThemeSelection looks the four colors
 * up in ColorPalette so the popup shows the matching preset, or its first entry when none matches.
 */
package unnamed;

import com.ralvavex.j2me.library.MainMidlet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Settings form displaying theme colors.
 */
public final class ThemeSettingsForm extends Form implements CommandListener, ItemCommandListener, ItemStateListener {	
	private Command editCommand = new Command(LocaleStrings.getString(2), Command.ITEM, 1);
	private Command saveCommand = new Command(LocaleStrings.getString(85), Command.OK, 1);
	private Command cancelCommand = new Command(LocaleStrings.getString(43), Command.BACK, 2);
	
	private final MainMidlet midlet;
	private final SettingsMenu previousScreen;
	private final Settings settings;
	
	private final CheckBoxItem textItem;
	private final CheckBoxItem linkItem;
	private final CheckBoxItem backgroundItem;
	private final CheckBoxItem highlightItem;
	
	/**
	 * Item whose edit command opened colorEditor; the two are set together, so applyEditedColor
	 * can read both.
	 */
	private CheckBoxItem selectedItem;
	
	/**
	 * Entry 0 means no preset matches; entries 1-6 map to ColorPalette rows 0-5.
	 */
	private ChoiceGroup themeChoice = new ChoiceGroup(
			LocaleStrings.getString(184) + ":", ChoiceGroup.POPUP);
	
	private SelectionForm colorEditor;
	
	/**
	 * Constructor
	 * @param midlet
	 */
	public ThemeSettingsForm(MainMidlet midlet, SettingsMenu previousScreen) {
		super(LocaleStrings.getString(84) 
				+ " - " + LocaleStrings.getString(119));

		this.midlet = midlet;
		this.previousScreen = previousScreen;
		settings = midlet.getController().getSettings();
		
		// Theme choice
		themeChoice.append(LocaleStrings.getString(185), null);
		themeChoice.append(LocaleStrings.getString(186), null);
		themeChoice.append(LocaleStrings.getString(187), null);
		themeChoice.append(LocaleStrings.getString(188), null);
		themeChoice.append(LocaleStrings.getString(189), null);
		themeChoice.append(LocaleStrings.getString(190), null);
		themeChoice.append(LocaleStrings.getString(191), null);
		append(themeChoice);
		
		// text color
		int textColor = settings.getTextColor();
				
		textItem = new CheckBoxItem(LocaleStrings.getString(120), 
				getWidth(), textColor, false);
		textItem.addCommand(editCommand);
		textItem.setDefaultCommand(editCommand);
		textItem.setItemCommandListener(this);
		append(textItem);
		
		// link color
		int linkColor = settings.getLinkColor();
				
		linkItem = new CheckBoxItem(LocaleStrings.getString(121),
				getWidth(), linkColor, false);
		linkItem.addCommand(editCommand);
		linkItem.setDefaultCommand(editCommand);
		linkItem.setItemCommandListener(this);
		append(linkItem);

		// background color
		int backgroundColor = settings.getBackgroundColor();

		// Only the background item is created with true; that flag reaches SelectionForm through
		// isChecked.
		backgroundItem = new CheckBoxItem(LocaleStrings.getString(122),
				getWidth(), backgroundColor, true);
		backgroundItem.addCommand(editCommand);
		backgroundItem.setDefaultCommand(editCommand);
		backgroundItem.setItemCommandListener(this);
		append(backgroundItem);

		// highlight color
		int highlightColor = settings.getHighlightColor();
		
		highlightItem = new CheckBoxItem(LocaleStrings.getString(124),
				getWidth(), highlightColor, false);
		highlightItem.addCommand(editCommand);
		highlightItem.setDefaultCommand(editCommand);
		highlightItem.setItemCommandListener(this);
		append(highlightItem);
		
		// selectedItem is still null here, so this call does nothing during construction.
		applyEditedColor();
		updateThemeSelection();
		
		this.addCommand(cancelCommand);
		this.addCommand(saveCommand);
		this.setCommandListener(this);
		this.setItemStateListener(this);
	}

	private void updateThemeSelection() {
		int row = ColorPalette.findRow(
				textItem.getColor(), 
				linkItem.getColor(), 
				backgroundItem.getColor(), 
				highlightItem.getColor()); 

		if (row >= 0) {
			// Palette row 2 is shown as entry 3, past the entry reserved for no match.
			themeChoice.setSelectedIndex(row + 1, true);
		} else {
			themeChoice.setSelectedIndex(0, true);
		}
	}
	
	public final void commandAction(Command c, Displayable d) {
		// Settings are written only on save, so cancel discards every edit. Save writes each item
		// back through the setter matching the getter read in the constructor.
		if (c == cancelCommand) {
			// move back
			Navigator nav = midlet.getController();
			nav.showScreen(previousScreen, null);
		} else if (c == saveCommand) {
			// apply changes
			this.settings.setTextColor(textItem.getColor());
			this.settings.setLinkColor(linkItem.getColor());
			this.settings.setBackgroundColor(backgroundItem.getColor());
			this.settings.setHighlightColor(highlightItem.getColor());
			
			// move back
			Navigator nav = midlet.getController();
			nav.showScreen(previousScreen, null);
		}
	}

	public final void commandAction(Command c, Item item) {
		if (c == editCommand) {
			selectedItem = (CheckBoxItem)item;
			// A new editor is built for each edit, starting from the item's current color and
			// flag.
			colorEditor = new SelectionForm(midlet, this, selectedItem.getColor(), selectedItem.isChecked());

			midlet.getController().showScreen(colorEditor, null);
		}
	}

	public final void itemStateChanged(Item item) {
		if (item instanceof ChoiceGroup) {
			// theme selection
			int row = themeChoice.getSelectedIndex() - 1;

			// Entry 0 gives row -1 and changes nothing; rows above 5 are ignored too.
			if (row >= 0 && row < 6) {
				int[] colorRow = ColorPalette.getRow(row);
				
				textItem.setColor(colorRow[0]);
				linkItem.setColor(colorRow[1]);
				backgroundItem.setColor(colorRow[2]);
				highlightItem.setColor(colorRow[3]);
			}
		}
	}
	
	public final void applyEditedColor() {
		// Does nothing until an edit has started; after that, the edited item is focused again
		// even when its color is unchanged.
		if (selectedItem != null) {
			// The preset choice is recomputed only when the color actually changed, since a
			// hand-picked color may leave or match a preset.
			if (selectedItem.getColor() != colorEditor.getSelectedValue()) {
				selectedItem.setColor(colorEditor.getSelectedValue());
				updateThemeSelection();
			}

			// focus the modified item
			midlet.getController().focusItem(selectedItem);
		}
	}
}
