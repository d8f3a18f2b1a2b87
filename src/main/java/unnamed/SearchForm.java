/*
 * Lets the user type a query and pages through matching records of a ReaderSession, keeping the
 * query field at item 0 and appending one screenful of HeaderItems after it. fillRecords reads
 * from the session's current entry and advances it, so each page starts where the last one
 * stopped. runQuery seeks by text and refills, advancePage shows the next screenful, and selecting
 * a row hands its record to the controller. save and load carry the query text and the session
 * state through a stream in the same order.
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
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

/**
 * form with a query field and a page of matching records; a "more" item is added
 * when further records follow
 * 
 */
public final class SearchForm extends Form implements DisplayScreen, CommandListener, ItemCommandListener
{
    private final MainMidlet midlet;
    private final TextField queryField;
    private final PanelItem moreItem;
    private final ReaderSession records;
    /**
     * Example: form height 300, field height 40 and font height 14 give 260 / 17 = 15, minus 2 =
     * 13 rows. On short screens this can be zero or negative, and then fillRecords adds no rows
     * but still adds the more item when an entry exists.
     */
    private final int pageRows;
    private static Font itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Command backCommand;
    private Command selectCommand;

    SearchForm(MainMidlet midlet, ReaderSession records)
    {
        super(LocaleStrings.getString(63));
        
        backCommand = new Command(LocaleStrings.getString(43), Command.BACK, 5);
        selectCommand = new Command(LocaleStrings.getString(9), Command.OK, 1);
        
        this.midlet = midlet;
        this.records = records;
        queryField = new TextField(LocaleStrings.getString(65), "", 30, TextField.ANY);
        append(queryField);

        moreItem = new PanelItem(this);

        // number of record rows that fit below the query field
        pageRows = (getHeight() - queryField.getPreferredHeight()) / (itemFont.getHeight() + 3) - 2;

        // With closed records the form shows only the query field and the Back command.
        if (records.isOpen())
        {
            fillRecords();
            setItemStateListener(new OwnerItemListener(this));
        }
        addCommand(backCommand);
        setCommandListener(this);
    }

    
    
    // appends up to pageRows records, starting at the current one
    private void fillRecords() {
        int i = 0;
        ItemRecord current = records.currentEntry();
        
        // Each pass appends the current entry and then calls skipBy(1), and a false result ends
        // the list. With 13 rows and 3 remaining entries, three rows are added and the more item
        // is left out.
        while (current != null && i < pageRows) {
            append(new HeaderItem(this, current));
            i += 1;
            if (records.skipBy(1) != false)
            	current = records.currentEntry();
            else
            	current = null;
        }
        
        // moreItem is added when a record is left unshown; the cursor stays on it.
        if (current != null) {
            append(moreItem);
        }
    }

    
    
    public final void commandAction(Command cmd, Displayable displayable)
    {
        if (cmd == this.backCommand)
        {
            this.midlet.getController().goBack();
        }
    }

    
    
    public final void commandAction(Command cmd, Item item)
    {
        if (cmd == this.selectCommand) {
            // The item is cast to HeaderItem, so selectCommand must only be attached to
            // HeaderItems.
            midlet.getController().showResults( HeaderItem.getRecord((HeaderItem)item) );
        }
    }

    
    
    public final void refresh()
    {
        
        if (records.currentEntry() != null)
        {
            // Deletes from the end down to index 1, so the query field at index 0 stays. With no
            // current entry the rows are left in place, and the session is closed in either case.
            for (int i = size() - 1; i > 0; i--)
            {
                delete(i);
            }
        }

        records.close();
    }

    
    
    public final int getState()
    {
        return 2;
    }

    
    
    
    // restores the query text and the records from the stream
    public final void load(InputStream in) {

    	try {
            DataInputStream data = new DataInputStream(in);
            // The query text is read through the wrapper before the session reads the raw stream,
            // matching the order save writes them.
            this.queryField.setString(data.readUTF());
            this.records.load(in);
            fillRecords();
         } 
        catch (Throwable t) {
            // Any failure, an IOException included, is thrown on unchanged, so load declares no
            // checked exception.
            throw rethrow(t);
        }
    }

    
    
    
    public final void save(OutputStream out) {

    	try {
    		DataOutputStream data = new DataOutputStream(out);
    		data.writeUTF(this.queryField.getString());
    		// The session is positioned by the query text before it is written, so its saved
    		// position is the one this text gives.
    		this.records.seekToText(this.queryField.getString());
    		this.records.save(out);
    	}
    	catch (Throwable t) {
            throw rethrow(t);
    	}    
    }

    
    
    public final Displayable getDisplay()
    {
        return this;
    }

    
    
    static Command selectCommandOf(SearchForm form) {
        return form.selectCommand;
    }

    
    
    static Font itemFont()
    {
        return itemFont;
    }

    
    
    // shows the records from the current one, the first that fillRecords left unshown
    static void advancePage(SearchForm form) {
        // With a current entry, every row after the query field is replaced by the next page.
        // Without one, only the last item is removed.
        if (form.records.currentEntry() != null) {
            for (int i = form.size() - 1; i > 0; i--)
            {
                form.delete(i);
            }
            form.fillRecords();
        }
        else
        {
            form.delete(form.size() - 1);
        }
    }

    
    
    static TextField queryFieldOf(SearchForm form) {
        return form.queryField;
    }

    
    
    static void runQuery(SearchForm form, String text)
    {
        // Rows are cleared before seeking, so a text that seekToText rejects leaves only the query
        // field.
        for (int i = form.size() - 1; i > 0; i--)
        {
            form.delete(i);
        }
        if (form.records.seekToText(text) != false)
            form.fillRecords();
    }

    
    
    // passes any exception on without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T lets a checked Throwable pass the compiler. The RuntimeException return
        // type lets callers write throw rethrow(t), and the method never returns normally.
        throw (T) thrown;
    }
}
