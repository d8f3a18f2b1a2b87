/*
 * Lists entries on a form, one FlagItem per ItemRecord, with the entry count in the title. The
 * back command goes back through the midlet's controller. The open command, exposed to items
 * through getOpenCommand, shows the results for the chosen item's info. load and save use the same
 * layout: an int count followed by each record. The static accessors hand the fonts, the open
 * command and the row height to the items.
 */
package unnamed;

import com.ralvavex.j2me.library.MainMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class EntryListForm extends Form implements DisplayScreen, CommandListener, ItemCommandListener
{
    private final MainMidlet midlet;
    private Command backCommand = new Command(LocaleStrings.getString ( 43 ), Command.BACK, 5);
    private Command openCommand = new Command(LocaleStrings.getString(9), Command.OK, 1);
    private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Row height that items read through getItemHeight; nothing in this class changes it.
     */
    private int itemHeight = 18;
    private ItemRecord[] entries;
    /**
     * These package-visible flag images and language and country codes start as null or -1 and are
     * never set in this class.
     */
    Image inputFlag;
    byte inputLanguage = -1;
    byte inputCountry = -1;
    Image outputFlag;
    byte outputLanguage = -1;
    byte outputCountry = -1;

    /**
     * entries must not be null, because its length is formatted into the title before the items
     * are appended.
     */
    EntryListForm ( final MainMidlet midlet, final ItemRecord[] entries )
    {
        super ( LocaleStrings.getFormatted ( 64, new String[]
        {
            Integer.toString ( entries.length )
        } ) );
        this.entries = entries;
        this.midlet = midlet;
        this.addCommand ( this.backCommand );
        this.setCommandListener ( this );

        for ( int i = 0; i < entries.length; ++i )
        {
            this.append ( new FlagItem ( this, entries[i] ) );
        }

    }

    public final void commandAction ( final Command command, final Displayable displayable )
    {
        if ( command == this.backCommand )
        {
            this.midlet.getController().goBack();
        }

    }

    /**
     * The cast assumes the item is a FlagItem; its info is what the results screen shows.
     */
    public final void commandAction ( final Command command, final Item item )
    {
        if ( command == this.openCommand )
        {
            this.midlet.getController().showResults ( FlagItem.getInfo ( ( FlagItem ) item ) );
        }

    }

    /**
     * Removes every item from the form but keeps the entries array, so save still writes the old
     * list.
     */
    public final void refresh()
    {
        this.deleteAll();
    }

    public final Displayable getDisplay()
    {
        return this;
    }

    /**
     * Fixed state id 3 for this screen type.
     */
    public final int getState()
    {
        return 3;
    }

    /**
     * The counterpart of save: reads the count and then each record, replaces entries, and appends
     * new items after whatever the form already holds. Calling refresh first avoids duplicate
     * rows. Any exception, checked or not, leaves through rethrow.
     */
    public final void load ( final InputStream input )
    {
        try
        {
            DataInputStream data = new DataInputStream ( input );
            // A negative count throws NegativeArraySizeException.
            ItemRecord[] records = new ItemRecord[data.readInt()];

            for ( int i = 0; i < records.length; ++i )
            {
                records[i] = new ItemRecord ( input );
            }

            this.entries = records;

            for ( int i = 0; i < this.entries.length; ++i )
            {
                this.append ( new FlagItem ( this, this.entries[i] ) );
            }
        }
        catch ( Throwable thrown )
        {
            throw rethrow ( thrown );
        }

    }

    /**
     * Writes the count through a DataOutputStream, then lets each record write itself to the same
     * stream, in the order load reads them.
     */
    public final void save ( final OutputStream output )
    {
        try
        {
            DataOutputStream data;
            int i;
            ( data = new DataOutputStream ( output ) ).writeInt ( this.entries.length );

            for ( i = 0; i < this.entries.length; ++i )
            {
                this.entries[i].save ( output );
            }
        }
        catch ( Throwable thrown )
        {
            throw rethrow ( thrown );
        }

    }

    /**
     * These static accessors let items read this form's private open command and row height, and
     * the shared fonts.
     */
    static Command getOpenCommand(EntryListForm form)
    {
        return form.openCommand;
    }

    static Font getBoldFont()
    {
        return boldFont;
    }

    static int getItemHeight(EntryListForm form)
    {
        return form.itemHeight;
    }

    static Font getPlainFont()
    {
        return plainFont;
    }

    // Passes a checked exception on without declaring it
    private static <T extends Throwable> RuntimeException rethrow ( final Throwable thrown ) throws T
    {
        throw ( T ) thrown;
    }
}
