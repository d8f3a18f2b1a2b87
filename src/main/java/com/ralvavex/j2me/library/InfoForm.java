/*
 * Builds a read-only details screen for one dictionary entry and hands control back to the
 * midlet's controller when it is closed. The constructor asks the entry's getPage for a 56 by 80
 * cover through a new ImageDecoder and falls back to the CoverCache placeholder. It then appends
 * one labelled StringItem per property, with each value indented by four spaces. The only command
 * is the close command, and commandAction on this same form handles it.
 */
package com.ralvavex.j2me.library;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import unnamed.BitmapHolder;
import unnamed.DictionaryInfo;
import unnamed.ImageDecoder;
import unnamed.IntSize;
import unnamed.LocaleStrings;
import unnamed.Navigator;

public final class InfoForm extends Form implements CommandListener {
  private IntSize imageSize;
  private MainMidlet midlet;
  private Command closeCommand;

  public InfoForm(DictionaryInfo dictionaryInfo, MainMidlet mainMidlet) {
    super(LocaleStrings.getString(166));
    this.imageSize = new IntSize(56, 80);
    this.midlet = mainMidlet;
    // Command type 2 is Command.BACK, with priority 1.
    this.closeCommand = new Command(LocaleStrings.getString(43), 2, 1);

    this.addCommand(this.closeCommand);
    this.setCommandListener(this);

    BitmapHolder bitmapHolder = dictionaryInfo.getPage(new ImageDecoder(), this.imageSize);

    Image image = bitmapHolder == null ? null : bitmapHolder.getImage();
   
    // A null holder, a null image or an image with no height all fall back to the shared
    // placeholder, so an image that failed to decode is never placed on the form.
    if(image == null || image.getHeight() <= 0)
    	image = CoverCache.getPlaceholder();
    
    // Layout 3 is ImageItem.LAYOUT_CENTER; the label and the alternate text are empty.
    ImageItem imageItem = new ImageItem("", image, 3, "");
    
    this.append(imageItem);
    
    String space = "    ";
    
    StringItem status = new StringItem(LocaleStrings.getString(160) + "\n", space + dictionaryInfo.getTitle());
    this.append(status);
    
    StringItem language = new StringItem(LocaleStrings.getString(161) + " \n", space + dictionaryInfo.joinValues("&"));
    this.append(language);
    
    StringItem pags = new StringItem(LocaleStrings.getString(162) + "\n", space + DurationFormatter.format(dictionaryInfo.getPageTotal()));
    this.append(pags);
    
    // sizes from 32768 kb upwards are shown in megabytes
    int sizeKb = dictionaryInfo.getFileSize() >> 10;
    // The kb value shifted by 14 reaches 2 only from 32768 kb. For example, 40000 kb gives 40000
    // >> 10 = 39 and shows "39mb", while 20000 kb gives 1 and stays "20000kb"; both divisions
    // truncate.
    String size = sizeKb >> 14 > 1 ? (sizeKb >> 10) + "mb" : sizeKb + "kb";
    StringItem kb = new StringItem(LocaleStrings.getString(164) + "\n", space + size);
   
    this.append(kb);
    
    StringItem extension = new StringItem(LocaleStrings.getString(163) + "\n", space + FormatNames.formatName(dictionaryInfo));
    this.append(extension);
    
    // Unlike the other values, the name is shown without the four-space indent.
    StringItem path = new StringItem(LocaleStrings.getString(165) + "\n", dictionaryInfo.getName());
    this.append(path);
  }

  public final void commandAction(Command command, Displayable displayable) {
    // Any other command is ignored; closing calls showAlert(null) on the Navigator that the midlet
    // returns.
    if(command == this.closeCommand) {
      Navigator navigator = midlet.getController();
      navigator.showAlert(null);
    }

    
  }
}
