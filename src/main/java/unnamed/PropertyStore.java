/*
 * Keeps string settings in a hash table and stores them as a flat sequence of modified-UTF-8
 * strings, key then value, with no count or header. save writes every entry in the table's
 * enumeration order and then flushes. load replaces the whole table and reads pairs until the
 * stream ends.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class PropertyStore
{
    private Hashtable table;
    public ResourceTable defaults;

    public PropertyStore()
    {
        table = new Hashtable();
        defaults = new ResourceTable();
    }

    public final void setProperty(String key, String value)
    {
        table.put(key, value);
    }

    public final String getProperty(String key, String defaultValue)
    {
        String value;
        // A Hashtable cannot hold null values, so a null lookup means the key is absent.
        if((value = (String) table.get(key)) != null)
            return value;
        return defaultValue;
    }

    public final void load(DataInputStream in)
            throws IOException
    {
        // A trailing key without a value is dropped, because readUTF for the value throws
        // EOFException before put runs.
        table.clear();
        // Reads key/value pairs until the end of the stream
        try
        {
            for(; ; )
            {
                String key;
                String value;
                key = in.readUTF();
                value = in.readUTF();
                table.put(key, value);
            }
        }
        catch(EOFException e)
        {
            return;
        }
    }

    public final void save(DataOutputStream out)
            throws IOException
    {
        Enumeration keys;
        for(keys = table.keys(); keys.hasMoreElements(); )
        {
            String key;
            String value = (String) table.get(key = (String) keys.nextElement());
            out.writeUTF(key);
            out.writeUTF(value);
        }

        out.flush();
    }
}
