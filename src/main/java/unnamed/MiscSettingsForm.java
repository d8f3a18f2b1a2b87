/*
 * Edits two user preferences kept in the store's UserPrefs rather than Settings: whether the last
 * book reopens, and a three-way shelf filter. The constructor preselects both from current values.
 * OK writes them back and Back drops edits; both return to the opening screen.
 */
package unnamed;

import com.ralvavex.j2me.library.MainMidlet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class MiscSettingsForm extends Form implements CommandListener {
   private Command okCommand;
   private Command backCommand;
   private final MainMidlet midlet;
   private final SettingsMenu previousScreen;
   private final UserPrefs settings;
   private ChoiceGroup enabledChoice;
   private ChoiceGroup modeChoice;

   public MiscSettingsForm(MainMidlet midlet, SettingsMenu previousScreen) {
      super(LocaleStrings.getString(84) + " - " + LocaleStrings.getString(86));
      this.okCommand = new Command(LocaleStrings.getString(85), 4, 1);
      this.backCommand = new Command(LocaleStrings.getString(1), 2, 2);
      // Type 2 with one entry is a lone checkbox; the filter is a type-4 popup.
      this.enabledChoice = new ChoiceGroup("", 2);
      this.modeChoice = new ChoiceGroup(LocaleStrings.getString(178), 4);
      this.midlet = midlet;
      this.previousScreen = previousScreen;
      this.settings = this.midlet.getStore().getUserPrefs();
      this.enabledChoice.setFitPolicy(1);
      this.enabledChoice.append(LocaleStrings.getString(183), (Image)null);
      if (this.settings.isOpenLastBook()) {
         this.enabledChoice.setSelectedIndex(0, true);
      }

      this.append(this.enabledChoice);
      this.modeChoice.setFitPolicy(1);
      this.modeChoice.append(LocaleStrings.getString(179), (Image)null);
      this.modeChoice.append(LocaleStrings.getString(148), (Image)null);
      this.modeChoice.append(LocaleStrings.getString(150), (Image)null);
      int mode = this.settings.getShelfFilter();
      // A stored filter outside the three entries would make setSelectedIndex throw, so it shows
      // as the first entry, and OK then stores 0 unless it is changed.
      if (mode < 0 || mode > 2) {
         mode = 0;
      }

      this.modeChoice.setSelectedIndex(mode, true);
      this.append(this.modeChoice);
      this.addCommand(this.backCommand);
      this.addCommand(this.okCommand);
      this.setCommandListener(this);
   }

   public final void commandAction(Command command, Displayable d) {
      if (command == this.backCommand) {
         this.midlet.getController().showScreen(this.previousScreen, null);
      } else if (command == this.okCommand) {
         this.settings.setOpenLastBook(this.enabledChoice.isSelected(0));
         // The popup index itself is stored, so the entry order defines the saved values 0 to 2.
         this.settings.setShelfFilter(this.modeChoice.getSelectedIndex());
         this.midlet.getController().showScreen(this.previousScreen, null);
      }

   }
}
