/*
 * Builds a form that shows the store's title, the store's path and part of the cached device id,
 * each under a localized label with its value indented four spaces. The back command returns to
 * the settings menu passed in. The other command appends one item per file-system root that ends
 * in a slash, then removes itself, so the roots are added only once.
 */
package unnamed;

import com.ralvavex.j2me.library.MainMidlet;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class DeviceInfoForm extends Form implements CommandListener {
 
    private final MainMidlet midlet;
    private final SettingsMenu menu;
    private Command backCommand;
    private Command listRootsCommand;
    /**
     * Set after the first listing; together with removing the command it keeps the roots from
     * being appended twice.
     */
    private boolean rootsListed;

    public DeviceInfoForm(MainMidlet midlet, SettingsMenu menu) {
        super(new StringBuffer().append(LocaleStrings
                .getString(84)).append(" - ").append(LocaleStrings
                        .getString(235)).toString());
        this.rootsListed = false;
        this.backCommand = new Command(LocaleStrings.getString(43),
                Command.BACK, 2);
        this.listRootsCommand = new Command(LocaleStrings.getString(231),
                Command.ITEM, 3);
        this.midlet = midlet;
        this.menu = menu;
        String indent = "    ";
        append(new StringItem(new StringBuffer().append(LocaleStrings.getString(232))
                .append("\n").toString(), new StringBuffer().append(indent).append(this.midlet.getStore().getTitle()).toString()));
        append(new StringItem(new StringBuffer().append(LocaleStrings.getString(233))
                .append("\n").toString(), new StringBuffer().append(indent).append(this.midlet.getStore().getPath()).toString()));
        // Keeps the lowercased id up to, but not including, the character just before the first
        // "imei"; e.g. "Nokia;IMEI42" lowercases to "nokia;imei42", where indexOf gives 6, so
        // substring(0, 5) yields "nokia". The id must contain "imei" after at least one character
        // for these substring bounds to hold.
        String deviceId = DeviceIdProvider.cachedId;
        String imeiSection = deviceId.toLowerCase();
        int imeiStart = imeiSection.indexOf("imei") - 1;
        String info = imeiSection.substring(0, imeiStart);
        append(new StringItem(new StringBuffer().append(LocaleStrings.getString(234))
                .append("\n").toString(), new StringBuffer().append(indent).append(info).toString()));
        addCommand(this.backCommand);
        addCommand(this.listRootsCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == this.backCommand) {
            Navigator controller = this.midlet.getController();
            controller.showScreen(this.menu, null);
        }
        if (cmd == this.listRootsCommand) {
            if (!this.rootsListed) {
                // count advances for every root, including roots that are not shown, so a label
                // gives the root's place in the registry listing, e.g. "Root 1" followed by "Root
                // 3".
                int count = 1;
                Enumeration roots = FileSystemRegistry.listRoots();
                String root = null;
                String indent = "    ";
                // When listRoots returns null, no items are added, but the flag is still set and
                // the command removed.
                if (roots != null) {
                    while (roots.hasMoreElements()) {
                        root = (String) roots.nextElement();
                        if (root.endsWith("/")) {
                            append(new StringItem(new StringBuffer(
                                    "Root ").append(count).append("\n").toString(),
                                    new StringBuffer().append(indent).append(root).toString()));
                        }
                        count++;
                    }
                }
                this.rootsListed = true;
                removeCommand(this.listRootsCommand);
            }
        }
    }
}
