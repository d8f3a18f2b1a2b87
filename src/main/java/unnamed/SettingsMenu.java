/*
 * An implicit settings list whose entries open settings and information forms through the midlet's
 * navigator, each form getting this menu as the screen to return to. In main mode it shows five
 * entries, the last being device information; otherwise it shows only that entry. Back returns to
 * the screen given at construction, and in main mode it first calls the midlet's shutdown.
 */
package unnamed;

import com.ralvavex.j2me.library.MainMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class SettingsMenu extends List implements CommandListener {

	private Command selectCommand;
	private Command backCommand;
	private final MainMidlet midlet;
	private Displayable previous;
	private boolean mainMenu;

	public SettingsMenu(MainMidlet midlet, Displayable previous, boolean isMain) {
		// Type 3 is List.IMPLICIT, so choosing an entry fires the select command set below.
		super(LocaleStrings.getString(84), 3);
		// Command types 4 and 2 are OK and BACK; the last arguments give their priorities.
		selectCommand = new Command(LocaleStrings.getString(9), 4, 1);
		backCommand = new Command(LocaleStrings.getString(43), 2, 2);
		mainMenu = false;
		this.midlet = midlet;
		this.previous = previous;
		this.mainMenu = isMain;
		setFitPolicy(List.TEXT_WRAP_ON);
		Image icon = LocaleStrings.loadImage("setting.png");
		if (mainMenu) {
			append(LocaleStrings.getString(86), icon);
			append(LocaleStrings.getString(96), icon);
			append(LocaleStrings.getString(110), icon);
			append(LocaleStrings.getString(119), icon);
		}
		append(LocaleStrings.getString(235), icon);

		addCommand(backCommand);
		addCommand(selectCommand);
		setSelectCommand(selectCommand);
		setCommandListener(this);
	}

	public void commandAction(Command command, Displayable sender) {
		if (command == backCommand) {
			if (mainMenu) {
				midlet.shutdown();
			}
			Navigator controller = midlet.getController();
			controller.showScreen(previous, null);
		} else if (command == selectCommand) {
			if (mainMenu) {
				// Indices follow the order of the appends in the constructor: four settings forms,
				// then device information at 4.
				switch (getSelectedIndex()) {
				case 0:
					MiscSettingsForm screen1 = new MiscSettingsForm(midlet, this);
					Navigator controller = midlet.getController();
					controller.showScreen(screen1, null);
					break;
				case 1:
					FormatSettingsForm screen2 = new FormatSettingsForm(midlet, this);
					controller = midlet.getController();
					controller.showScreen(screen2, null);
					break;
				case 2:
					DisplaySettingsForm screen3 = new DisplaySettingsForm(midlet, this);
					controller = midlet.getController();
					controller.showScreen(screen3, null);
					break;
				case 3:
					ThemeSettingsForm screen4 = new ThemeSettingsForm(midlet, this);
					controller = midlet.getController();
					controller.showScreen(screen4, null);
					break;
				case 4:
					DeviceInfoForm screen5 = new DeviceInfoForm(midlet, this);
					controller = midlet.getController();
					controller.showScreen(screen5, null);
					break;
				}
			} else {
				// The non-main list's single entry is device information, so any selection opens
				// it.
				DeviceInfoForm screen = new DeviceInfoForm(midlet, this);
				Navigator controller = midlet.getController();
				controller.showScreen(screen, null);
			}
		}
	}
}
