/*
 * Builds an LCDUI form that either asks a yes/no question or collects text or numeric input, then
 * reports the answer through an ActionHandler. The constructor remembers the screen that was
 * showing. The init method that matches the type must be called next, or show throws. show builds
 * the Form, adds the commands for that type and makes this object its listener. commandAction
 * restores the remembered screen and calls the handler with false for cancel or no and true
 * otherwise, passing this so the handler can call getInput.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class AlertForm implements CommandListener {
    public static int TYPE_QUESTION = 0;
    public static int TYPE_STRING_INPUT = 1;
    public static int TYPE_NUMBER_INPUT = 2;
    private MIDlet midlet = null;
    private int type = -1;
    private int callbackId = -1;
    private String title = null;
    private ActionHandler callback = null;
    private Displayable previousDisplayable = null;
    private boolean inputReady = false;
    private String inputLabel = null;
    private String inputText = null;
    private int inputMaxSize = -1;
    private TextField inputField = null;
    private String message = null;
    /**
     * Submit and yes use Command type 4 (OK), while cancel and no use 3 (CANCEL). The labels come
     * from LocaleStrings, so its strings must be loaded before any AlertForm is created.
     */
    private Command submitCommand = new Command(LocaleStrings.getString(8), 4, 1);
    private Command cancelCommand = new Command(LocaleStrings.getString(1), 3, 1);
    private Command yesCommand = new Command(LocaleStrings.getString(13), 4, 1);
    private Command noCommand = new Command(LocaleStrings.getString(7), 3, 1);

    public AlertForm(MIDlet midlet, int callbackId, String title, int type, ActionHandler callback) {
        this.midlet = midlet;
        this.callbackId = callbackId;
        this.title = title;
        this.type = type;
        this.callback = callback;
        // The screen is captured here, not in show, so whatever is current at construction is what
        // commandAction returns to.
        this.previousDisplayable = Display.getDisplay(this.midlet).getCurrent();
    }

    public final void initStringInput(String inputLabel, String inputText, int inputMaxSize) {
        if (type != TYPE_STRING_INPUT && type != TYPE_NUMBER_INPUT) {
            throw new RuntimeException("initStringInput can only be used for TYPE_STRING_INPUT alerts");
        } else {
            this.inputLabel = inputLabel;
            this.inputText = inputText;
            this.inputMaxSize = inputMaxSize;
            inputReady = true;
        }
    }

    public final void initYesNo(String message) {
        if (type != TYPE_QUESTION) {
            throw new RuntimeException("initYesNo can only be used for TYPE_QUESTION alerts");
        } else {
            this.message = message;
            inputReady = true;
        }
    }

    /**
     * inputField is only created by show on an input alert, so this is valid only after that call.
     */
    public final String getInput() {
        return inputField.getString();
    }

    public final void show() {
        if (inputReady) {
            Form form = new Form(title);
            if (type == TYPE_STRING_INPUT || type == TYPE_NUMBER_INPUT) {
                // Constraint 0 is TextField.ANY and 2 is TextField.NUMERIC, and TextField rejects
                // an inputMaxSize of zero or less.
                if (type == TYPE_STRING_INPUT)
                    inputField = new TextField(inputLabel, inputText, inputMaxSize, 0);
                else
                    inputField = new TextField(inputLabel, inputText, inputMaxSize, 2);
                form.append(inputField);
                form.addCommand(submitCommand);
                form.addCommand(cancelCommand);
            } else if (type == TYPE_QUESTION) {
                form.append(new StringItem("", message, 0));
                form.addCommand(yesCommand);
                form.addCommand(noCommand);
            }

            form.setCommandListener(this);
            Display display = Display.getDisplay(midlet);
            display.setCurrent(form);
            // Focus is moved to the field only after the form is current.
            if (type == TYPE_STRING_INPUT || type == TYPE_NUMBER_INPUT)
                display.setCurrentItem(inputField);
        } else {
            throw new RuntimeException("You must call the correct init method before showing alert");
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The previous screen is restored before the callback runs, so a screen the handler shows
        // is not overwritten afterwards.
        Display.getDisplay(midlet).setCurrent(previousDisplayable);
        if (command == cancelCommand || command == noCommand)
            callback.onAction(callbackId, false, this);
        else
            callback.onAction(callbackId, true, this);
    }
}
