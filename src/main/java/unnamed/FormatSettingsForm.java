/*
 * Shows screen mode, justification, indent and image scale choices, preselected from the shared
 * Settings and the store's user preferences, and writes them back only on OK. Indent and image
 * scale are stored as numbers but shown as choice indexes. The constructor converts one way and
 * commandAction the other, so the two conversions must stay inverse. OK also derives the margin
 * from the chosen indent, so the margin has no control of its own.
 */
package unnamed;

import com.ralvavex.j2me.library.MainMidlet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Edits screen mode, justification, indent and image scale. Nothing is written until OK.
 */
public final class FormatSettingsForm extends Form implements CommandListener {
   private Command okCommand;
   private Command backCommand;
   private final MainMidlet midlet;
   private final SettingsMenu previousScreen;
   private final Settings settings;
   private ChoiceGroup justifyChoice;
   private ChoiceGroup indentChoice;
   private ChoiceGroup imageScaleChoice;
   private ChoiceGroup themeChoice;

   public FormatSettingsForm(MainMidlet midlet, SettingsMenu previousScreen) {
      super(LocaleStrings.getString(84) + " - " + LocaleStrings.getString(96));
      this.okCommand = new Command(LocaleStrings.getString(85), 4, 1);
      this.backCommand = new Command(LocaleStrings.getString(43), 2, 2);
      // Type 2 with one entry acts as a single checkbox; the other three are type-4 popups with
      // one selection each.
      this.justifyChoice = new ChoiceGroup("", 2);
      this.indentChoice = new ChoiceGroup(LocaleStrings.getString(99) + ":", 4);
      this.imageScaleChoice = new ChoiceGroup(LocaleStrings.getString(106) + ":", 4);
      this.themeChoice = new ChoiceGroup(LocaleStrings.getString(97) + ":", 4);
      this.midlet = midlet;
      this.previousScreen = previousScreen;
      this.settings = this.midlet.getController().getSettings();
      this.themeChoice.setFitPolicy(1);
      this.themeChoice.append(LocaleStrings.getString(180), (Image)null);
      this.themeChoice.append(LocaleStrings.getString(181), (Image)null);
      this.themeChoice.append(LocaleStrings.getString(182), (Image)null);
      // The screen mode (0 normal, 1 full screen, 2 rotated) lives in the store preferences, not in this form's settings object.
      this.themeChoice.setSelectedIndex(this.midlet.getStore().getUserPrefs().getFullScreen(), true);
      this.append(this.themeChoice);
      this.justifyChoice.setFitPolicy(1);
      this.justifyChoice.append(LocaleStrings.getString(98), (Image)null);
      if (settings.isJustify()) {
         this.justifyChoice.setSelectedIndex(0, true);
      }

      this.append(this.justifyChoice);
      this.indentChoice.setFitPolicy(1);
      this.indentChoice.append(LocaleStrings.getString(100), (Image)null);
      this.indentChoice.append(LocaleStrings.getString(101), (Image)null);
      this.indentChoice.append(LocaleStrings.getString(102), (Image)null);
      this.indentChoice.append(LocaleStrings.getString(103), (Image)null);
      this.indentChoice.append(LocaleStrings.getString(104), (Image)null);
      this.indentChoice.append(LocaleStrings.getString(105), (Image)null);
      int indent = settings.getIndent();
      // Indent is shown in steps of 4 as index = indent >> 2, so 8 selects index 2 and 10 rounds
      // down to 2. Any value above 20 selects the last entry, 5.
      this.indentChoice.setSelectedIndex(indent > 20 ? 5 : indent >> 2, true);
      this.append(this.indentChoice);
      this.imageScaleChoice.setFitPolicy(1);
      this.imageScaleChoice.append(LocaleStrings.getString(107), (Image)null);
      this.imageScaleChoice.append(LocaleStrings.getFormatted(108, new String[]{"1.125"}), (Image)null);
      this.imageScaleChoice.append(LocaleStrings.getFormatted(108, new String[]{"1.25"}), (Image)null);
      this.imageScaleChoice.append(LocaleStrings.getFormatted(108, new String[]{"1.5"}), (Image)null);
      this.imageScaleChoice.append(LocaleStrings.getString(109), (Image)null);
      // log2Index turns the stored scale into an index, so the default scale 1 selects the second
      // entry.
      this.imageScaleChoice.setSelectedIndex(log2Index(settings.getImageScale()), true);
      this.append(this.imageScaleChoice);
      this.addCommand(this.backCommand);
      this.addCommand(this.okCommand);
      this.setCommandListener(this);
   }

   public final void commandAction(Command command, Displayable d) {
      if (command == this.backCommand) {
         this.midlet.getController().showScreen(this.previousScreen, null);
      } else if (command == this.okCommand) {
         this.settings.setJustify(this.justifyChoice.isSelected(0));
         // The outer branches cover an index outside 0..5; inside that range indent = index << 2,
         // so index 3 stores 12.
         int indent = this.indentChoice.getSelectedIndex();
         if (indent < 0) {
            indent = 0;
         } else if (indent > 5) {
            indent = 20;
         } else {
            indent <<= 2;
         }

         this.settings.setIndent(indent);
         // Margin follows indent as (indent >> 1) + 2, so indent 12 gives margin 8 and indent 0
         // gives margin 2.
         this.settings.setMargin((indent >> 1) + 2);
         // Shifts group left, so this is (1 << index) >> 1: indexes 0 to 4 store scales 0, 1, 2, 4
         // and 8, the values log2Index maps back.
         this.settings.setImageScale(1 << this.imageScaleChoice.getSelectedIndex() >> 1);
         this.midlet.getStore().getUserPrefs().setFullScreen(this.themeChoice.getSelectedIndex());
         this.midlet.getController().showScreen(this.previousScreen, null);
      }

   }

   // Number of bits needed for the scale value; maps 0,1,2,4,8 to choice indexes 0..4.
   private static int log2Index(int imageScale) {
      int index;
      // Counts right shifts until the value reaches 0, so 4 (binary 100) takes three shifts and
      // gives 3; zero or a negative scale gives 0.
      for(index = 0; imageScale > 0; imageScale >>= 1) {
         ++index;
      }

      return index;
   }
}
