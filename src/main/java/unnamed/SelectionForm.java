/*
 * Shows a colour grid seeded with an initial value and reports the choice back to the theme
 * settings form. Cancel returns to that form without changing anything. Apply first copies the
 * grid's selected colour into selectedValue and then calls applyEditedColor, so the callback can
 * read the new value through getSelectedValue.
 */
package unnamed;

import com.ralvavex.j2me.library.MainMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class SelectionForm extends Form implements CommandListener, ItemCommandListener
{
    /**
     * Type 4 is Command.OK. This command is public and is not added to the form in this class.
     */
    public Command applyCommand = new Command ( LocaleStrings.getString ( 10 ), 4, 1 );
    private Command cancelCommand = new Command ( LocaleStrings.getString ( 43 ), 2, 2 );
    private final MainMidlet midlet;
    private final ThemeSettingsForm callback;
    private final ColorGridItem valueField;
    private int selectedValue;

    public SelectionForm ( final MainMidlet midlet, final ThemeSettingsForm callback, final int initialValue, final boolean option )
    {
        super ( LocaleStrings.getString ( 125 ) );
        this.midlet = midlet;
        this.callback = callback;
        this.valueField = new ColorGridItem ( this, initialValue );
        this.append ( this.valueField );
        // Starts equal to the initial value, so getSelectedValue is meaningful before any apply.
        this.selectedValue = initialValue;
        this.addCommand ( this.cancelCommand );
        this.setCommandListener ( this );
    }

    public final int getSelectedValue()
    {
        return this.selectedValue;
    }

    public final void commandAction ( final Command command, final Displayable displayable )
    {
        this.handleCommand ( command );
    }

    public final void commandAction ( final Command command, final Item item )
    {
        this.handleCommand ( command );
    }

    /**
     * Both the screen-level and the item-level command callbacks route here, so each command
     * behaves the same wherever it is fired.
     */
    private void handleCommand ( final Command command )
    {
        if ( command == this.cancelCommand )
        {
            this.midlet.getController().showScreen ( this.callback, null );
        }
        else if ( command == this.applyCommand )
        {
            this.selectedValue = this.valueField.getSelectedColor();
            this.callback.applyEditedColor();
        }

    }
}
