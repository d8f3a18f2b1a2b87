/*
 * Shows font face, size, bold and link-underline choices taken from the shared Settings, with a
 * sample line drawn in the chosen font, and writes the choices back only when OK is pressed.
 * itemStateChanged rebuilds the sample after each edit through updatePreview. Sizes exist both as
 * choice indexes 0 to 2 and as stored values. The constructor, commandAction and updatePreview
 * each translate between them with their own switch, so all three must agree. Back and OK both
 * return to the opening screen.
 */
package unnamed;

import com.ralvavex.j2me.library.MainMidlet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

/**
 * Edits font face, size, bold and link underlining. Settings change only on OK, while the preview
 * follows every edit.
 */
public final class DisplaySettingsForm extends Form implements CommandListener, ItemStateListener {
   private Command okCommand;
   private Command backCommand;
   private final MainMidlet midlet;
   private final SettingsMenu previousScreen;
   private final Settings settings;
   private final FontFactory fontCatalog;
   private ChoiceGroup faceChoice;
   private ChoiceGroup sizeChoice;
   private ChoiceGroup boldChoice;
   private ChoiceGroup underlineLinksChoice;
   private StringItem previewItem;

   public DisplaySettingsForm(MainMidlet midlet, SettingsMenu previousScreen) {
      super(LocaleStrings.getString(84) + " - " + LocaleStrings.getString(110));
      // Types 4 and 2 are the MIDP Command.OK and Command.BACK constants; priority 1 puts OK
      // before Back.
      this.okCommand = new Command(LocaleStrings.getString(85), 4, 1);
      this.backCommand = new Command(LocaleStrings.getString(43), 2, 2);
      // Type 4 gives face and size popups with one selection each; type 2 (MULTIPLE) with one
      // entry makes bold and underline single checkboxes.
      this.faceChoice = new ChoiceGroup(LocaleStrings.getString(111) + ":", 4);
      this.sizeChoice = new ChoiceGroup(LocaleStrings.getString(112) + ":", 4);
      this.boldChoice = new ChoiceGroup("", 2);
      this.underlineLinksChoice = new ChoiceGroup("", 2);
      this.previewItem = new StringItem("", LocaleStrings.getString(116), 0);
      this.midlet = midlet;
      this.previousScreen = previousScreen;
      this.settings = this.midlet.getController().getSettings();
      this.faceChoice.setFitPolicy(1);
      this.fontCatalog = new FontFactory();
      String[] fonts = this.fontCatalog.getFaceNames();

      for(int i = 0; i < fonts.length; ++i) {
         this.faceChoice.append(fonts[i], (Image)null);
      }

      String selectedFont = settings.getFontFace();
      // indexOfFace compares trimmed names, and a face not in the list preselects the first entry.
      this.faceChoice.setSelectedIndex(indexOfFace(fonts, selectedFont), true);
      this.sizeChoice.setFitPolicy(1);
      this.sizeChoice.append(LocaleStrings.getString(113), (Image)null);
      this.sizeChoice.append(LocaleStrings.getString(114), (Image)null);
      this.sizeChoice.append(LocaleStrings.getString(115), (Image)null);
      int selectedSize;
      // Stored sizes map to choice indexes as 8 to 0, 0 to 1 and 16 to 2. Any other value, such as
      // the -1 a new Settings holds, falls back to index 0.
      switch(settings.getFontSize()) {
      case 0:
         selectedSize = 1;
         break;
      case 8:
         selectedSize = 0;
         break;
      case 16:
         selectedSize = 2;
         break;
      default:
         selectedSize = 0;
      }

      this.sizeChoice.setSelectedIndex(selectedSize, true);
      this.boldChoice.setFitPolicy(1);
      this.boldChoice.append(LocaleStrings.getString(117), (Image)null);
      if (settings.isBold()) {
         this.boldChoice.setSelectedIndex(0, true);
      }

      this.underlineLinksChoice.setFitPolicy(1);
      this.underlineLinksChoice.append(LocaleStrings.getString(118), (Image)null);
      if (settings.isUnderlineLinks()) {
         this.underlineLinksChoice.setSelectedIndex(0, true);
      }

      // The preview must be appended last, because updatePreview removes and re-adds the final
      // item; an item appended after it would be deleted instead.
      this.append(this.faceChoice);
      this.append(this.sizeChoice);
      this.append(this.boldChoice);
      this.append(this.underlineLinksChoice);
      this.append(this.previewItem);
      this.updatePreview();
      this.addCommand(this.backCommand);
      this.addCommand(this.okCommand);
      this.setItemStateListener(this);
      this.setCommandListener(this);
   }

   public final void commandAction(Command command, Displayable d) {
      if (command == this.backCommand) {
         // Back leaves Settings untouched, dropping any edits made on the form.
         this.midlet.getController().showScreen(this.previousScreen, null);
      } else if (command == this.okCommand) {
         this.settings.setFontFace(this.faceChoice.getString(this.faceChoice.getSelectedIndex()));
         int size;
         // This is the inverse of the constructor's mapping: index 0 stores 8, 1 stores 0 and 2
         // stores 16, the MIDP Font.SIZE_SMALL, SIZE_MEDIUM and SIZE_LARGE values.
         switch(this.sizeChoice.getSelectedIndex()) {
         case 0:
            size = 8;
            break;
         case 1:
            size = 0;
            break;
         case 2:
            size = 16;
            break;
         default:
            size = 8;
         }

         this.settings.setFontSize(size);
         this.settings.setBold(this.boldChoice.isSelected(0));
         this.settings.setUnderlineLinks(this.underlineLinksChoice.isSelected(0));
         this.midlet.getController().showScreen(this.previousScreen, null);
      }
   }

   public final void itemStateChanged(Item item) {
      this.updatePreview();
   }

   private void updatePreview() {
      String fontName = this.faceChoice.getString(this.faceChoice.getSelectedIndex());
      int face = FontFactory.getFaceConstant(fontName);
      // Style 1 is Font.STYLE_BOLD and 0 is STYLE_PLAIN; the underline choice plays no part in the
      // sample.
      int style = this.boldChoice.isSelected(0) ? 1 : 0;
      int size;
      switch(this.sizeChoice.getSelectedIndex()) {
      case 0:
         size = 8;
         break;
      case 1:
         size = 0;
         break;
      case 2:
         size = 16;
         break;
      default:
         size = 8;
      }

      Font previewFont = Font.getFont(face, style, size);
      this.previewItem.setFont(previewFont);
      // Re-append the preview so the new font is displayed.
      this.delete(this.size() - 1);
      this.append(this.previewItem);
   }

   /**
    * Linear search that stops at the first name equal after trimming both sides; running off the
    * end gives index 0. Example: faces {"A", "B "} with name "B" give 1, and name "C" gives 0.
    */
   private static int indexOfFace(String[] faces, String name) {
      int i;
      for(i = 0; i < faces.length && !faces[i].trim().equals(name.trim()); ++i) {
      }

      if (i >= faces.length) {
         i = 0;
      }

      return i;
   }
}
