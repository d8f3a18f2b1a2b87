/*
 * Describes one stored book. The storage constructor takes metadata from a Palm database header
 * and record 0 through MobiHeader, the page position from RecordIndex and file times from
 * FileStorage. Later instances can be rebuilt from the byte form that toBytes writes, without
 * opening the book. The type tests classify the book by ranges of bookType and by languagePair.
 * getPage reopens the book when called and decodes a cover image from an image record. A third
 * constructor makes an error placeholder titled ERROR that reports not loaded.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DictionaryInfo
{
    private final String name;
    private final String databaseName;
    private final int uniqueId;
    private final String title;
    private int bookType;
    private final int encryptionType;
    private final int byteSize;
    private final int fileSize;
    private final int firstImageRecord;
    private final int modificationTime;
    private final short languagePair;
    private int pageOffset;
    private int pageCount;
    private final int reserved;
    private final int flagsValue;
    private final long timestamp;
    private final long modified;
    private Payload[] entries;
    private SelectionState config = null;
    private final FileStorage source;
    private boolean loaded = false;

    /**
     * Opens the book once, validates it, copies the header fields and closes it in the finally
     * block. Failures surface as BookException: unknown when there is no storage or no book, and
     * corrupted when the file is not a Palm book, has no record 0, or runs out of memory.
     */
    public DictionaryInfo ( final String bookName, final FileStorage storage ) throws BookException
    {
        try
        {
            PdbReader book = null;

            if ( storage == null )
            {
                throw new BookException ( BookException.unknown );
            }
            this.name = bookName;
            this.source = storage;

            try
            {
                if ( ( book = storage.openBook ( this.name ) ) == null )
                {
                    throw new BookException ( BookException.unknown );
                }

                if ( !MobiHeader.isPalmBook ( book.getHeader() ) )
                {
                    this.clearEntries();

                    if ( book != null )
                    {
                        book.close();
                    }

                    throw new BookException ( BookException.corrupted );
                }

                byte[] firstRecord;

                // Record 0 is passed to MobiHeader together with the database header, so a missing
                // record 0 counts as corruption.
                if ( ( firstRecord = book.getRecord ( 0 ) ) == null )
                {
                    this.clearEntries();

                    if ( book != null )
                    {
                        book.close();
                    }

                    throw new BookException ( BookException.corrupted );
                }

                MobiHeader header = new MobiHeader ( book.getHeader(), firstRecord );
                this.databaseName = header.name;
                this.uniqueId = header.uniqueId;
                this.title = header.getTitle();
                this.bookType = header.bookType;
                this.encryptionType = header.flags;
                this.byteSize = header.textLength;
                this.fileSize = book.getFileSize();
                this.firstImageRecord = header.firstImageRecord;
                this.modificationTime = header.modificationTime;
                this.languagePair = header.languagePair;
                this.flagsValue = header.extraFlagsField;
                // Saved page position, looked up by file name, database name and unique id. The
                // index's low value becomes pageCount and its high value becomes pageOffset.
                RecordIndex recordIndex = new RecordIndex ( storage, this.name, this.databaseName, this.uniqueId );
                this.pageCount = recordIndex.getLow();
                this.pageOffset = recordIndex.getHigh();
                this.reserved = -1;
                // Two times are read: one for the book file and one for the companion file at
                // mbpPathFor(name).
                this.timestamp = storage.lastModified ( this.name );
                this.modified = storage.lastModified ( storage.mbpPathFor ( this.name ) );

                // Extra information is parsed only for MOBI version 4 or later. Older books and
                // FormatException failures both end with an empty section array and a fresh
                // SelectionState.
                if ( header.mobiVersion >= 4 )
                {
                    try
                    {
                        DictionaryParser parser = new DictionaryParser();
                        parser.parse ( header, firstRecord );
                        this.config = ( SelectionState ) parser.getInfo();
                        this.entries = parser.getSections();
                    }
                    catch ( FormatException failure )
                    {
                        this.entries = new Payload[0];
                        this.config = new SelectionState();
                    }
                }
                else
                {
                    this.entries = new Payload[0];
                    this.config = new SelectionState();
                }
            }
            catch ( OutOfMemoryError error )
            {
                if ( book != null )
                {
                    book.close();
                }

                this.clearEntries();
                throw new BookException ( BookException.corrupted );
            }
            finally
            {

                if ( book != null )
                {
                    book.close();
                }

            }

            // This line is reached only when every step above succeeded, so loaded marks a fully
            // read book.
            this.loaded = true;
        }
        catch ( Throwable thrown )
        {
            throw rethrow ( thrown );
        }
    }

    /**
     * Rebuilds an instance from toBytes output. Fields are read in exactly the order toBytes
     * writes them, so adding or reordering a field needs the same change in both methods. loaded
     * stays false here.
     */
    public DictionaryInfo ( final byte[] data, final FileStorage storage )
            throws IOException
    {
        ByteArrayInputStream bytes = new ByteArrayInputStream ( data );
        DataInputStream input = new DataInputStream ( bytes );
        this.name = input.readUTF();
        this.databaseName = input.readUTF();
        this.uniqueId = input.readInt();
        this.title = input.readUTF();
        this.bookType = input.readInt();
        this.encryptionType = input.readInt();
        this.byteSize = input.readInt();
        this.fileSize = input.readInt();
        this.firstImageRecord = input.readInt();
        this.modificationTime = input.readInt();
        this.languagePair = input.readShort();
        this.flagsValue = input.readInt();
        this.pageOffset = input.readInt();
        this.pageCount = input.readInt();
        this.reserved = input.readInt();
        this.timestamp = input.readLong();
        this.modified = input.readLong();
        // The sections follow the fixed fields, and the SelectionState is derived from them rather
        // than stored.
        this.entries = DictionaryParser.readSections ( input );
        this.config = DictionaryParser.extractInfo ( this.entries );
        this.source = storage;
    }

    /**
     * Serialises the metadata. config itself is not written; only the sections it is rebuilt from
     * are written.
     */
    final byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream ( bytes );
        output.writeUTF ( this.name );
        output.writeUTF ( this.databaseName );
        output.writeInt ( this.uniqueId );
        output.writeUTF ( this.title );
        output.writeInt ( this.bookType );
        output.writeInt ( this.encryptionType );
        output.writeInt ( this.byteSize );
        output.writeInt ( this.fileSize );
        output.writeInt ( this.firstImageRecord );
        output.writeInt ( this.modificationTime );
        output.writeShort ( this.languagePair );
        output.writeInt ( this.flagsValue );
        output.writeInt ( this.pageOffset );
        output.writeInt ( this.pageCount );
        output.writeInt ( this.reserved );
        output.writeLong ( this.timestamp );
        output.writeLong ( this.modified );
        DictionaryParser.writeSections ( output, this.entries );
        return bytes.toByteArray();
    }

    /**
     * Placeholder for a book that could not be read. Every numeric field is -1, the sections are
     * empty and the source is null, so getPage returns null.
     */
    DictionaryInfo(String bookName)
    {
        this.name = bookName;
        this.databaseName = "";
        this.uniqueId = -1;
        this.title = "ERROR";
        this.bookType = -1;
        this.encryptionType = -1;
        this.byteSize = -1;
        this.fileSize = -1;
        this.firstImageRecord = -1;
        this.modificationTime = -1;
        this.languagePair = -1;
        this.flagsValue = -1;
        this.pageOffset = -1;
        this.pageCount = -1;
        this.reserved = -1;
        this.timestamp = -1L;
        this.modified = -1L;
        this.entries = new Payload[0];
        this.config = new SelectionState();
        this.loaded = false;
        this.source = null;
    }

    /**
     * Resets the type and sections, so a rejected book reports isBook as false.
     */
    private void clearEntries()
    {
        this.bookType = -1;
        this.entries = new Payload[0];
        this.config = new SelectionState();
    }

    public final String getTitle()
    {
        return this.title;
    }

    /**
     * Only bookType 1 to 3 counts as a book. Zero, negative values and values of 4 or more do not.
     */
    public final boolean isBook()
    {
        if ( this.bookType <= 0 || this.bookType >= 4 )
        {
            return false;
        }

        return true;
    }

    final short getLanguagePair()
    {
        return this.languagePair;
    }

    /**
     * Any language pair other than 0 or -1 marks a dictionary.
     */
    public final boolean isDictionary()
    {
        if ( this.languagePair == -1 || this.languagePair == 0 )
        {
            return false;
        }

        return true;
    }

    /**
     * The bounds are exclusive: 257 to 510 count as news, while 256 and 511 do not.
     */
    public final boolean isNews()
    {
        if ( this.bookType <= 256 || this.bookType >= 511 )
        {
            return false;
        }
        return true;
    }

    /**
     * 513 to 766 inclusive count as a document.
     */
    public final boolean isDocument()
    {
        if ( this.bookType <= 512 || this.bookType >= 767 )
        {
            return false;
        }
        return true;
    }

    public final int getFileSize()
    {
        return this.fileSize;
    }

    /**
     * Joins the config tokens; for example, tokens {"a","b"} with ", " give "a, b". A null config
     * or a null token array gives "".
     */
    public final String joinValues ( final String separator )
    {
        String joined = "";

        if ( this.config != null )
        {
            String[] tokens;
            int i;

            for ( tokens = this.config.tokens, i = 0; tokens != null && i < tokens.length; ++i )
            {
                if ( i > 0 )
                {
                    joined = joined + separator;
                }
                joined = joined + tokens[i];
            }
        }

        return joined;
    }

    // Rounded count of 2 KB units plus rounded count of 4 KB units; at least 1 for any positive size
    public static int pagesFor(int divisor)
    {
        // For example, 5000 bytes gives (4+1)>>1 = 2 plus (2+1)>>1 = 1, so 3 pages. 100 bytes
        // computes 0 and is raised to 1, while a size of 0 stays 0.
        int pages = ( ( divisor >> 10 ) + 1 >> 1 ) + ( ( divisor >> 11 ) + 1 >> 1 );

        if ( pages <= 0 & divisor > 0 )
        {
            return 1;
        }
        else
        {
            return pages;
        }
    }

    public final int getPageTotal()
    {
        return pagesFor(this.byteSize);
    }

    public final int getPageCount()
    {
        return this.pageCount;
    }

    public final int getBookType()
    {
        return this.bookType;
    }

    public final String getName()
    {
        return this.name;
    }

    public final int getSize()
    {
        return this.byteSize;
    }

    public final String formatId()
    {
        return MobiHeader.appendHex ( this.databaseName, this.uniqueId );
    }

    final void setPageInfo ( final int count, final int offset )
    {
        this.pageOffset = offset;
        this.pageCount = count;
    }

    /**
     * When no index is selected, or config.index is 1, the first image record is tried. If an
     * index is selected and no image was found yet, record firstImageRecord + selectedIndex is
     * tried; for example, 10 + 2 reads record 12.
     */
    public final BitmapHolder getPage ( final ImageDecoder decoder, final IntSize bounds )
    {
        boolean preferFirst = this.config.index == 1;
        int selected = this.config.selectedIndex;
        BitmapHolder page = null;

        if ( selected < 0 || preferFirst )
        {
            page = this.readPage ( decoder, bounds, this.firstImageRecord, false );
        }

        if ( selected >= 0 && page == null )
        {
            page = this.readPage ( decoder, bounds, selected + this.firstImageRecord, false );
        }

        return page;
    }

    private BitmapHolder readPage ( final ImageDecoder decoder, final IntSize bounds, final int recordNumber, final boolean option )
    {
        byte[] record = null;
        PdbReader book;

        // Record 0 and negative record numbers are never read as images. The book is opened for
        // this one read and closed straight after.
        if ( recordNumber > 0 & this.source != null )
        {
            if ( ( book = this.source.openBook ( this.name ) ) != null )
            {
                // A record number past the end leaves record null, which becomes a null page.
                if ( recordNumber < book.getRecordCount() )
                {
                    record = book.getRecord ( recordNumber );
                }

                if ( book != null )
                {
                    book.close();
                }
            }
        }

        if ( record == null )
        {
            return null;
        }
        else
        {
            IntSize imageSize = new IntSize();
            ImageSniffer.readImageSize ( record, imageSize );
            // Images smaller than 90 in width plus height are skipped
            return imageSize.height + imageSize.width < 90 ? null : decoder.decode ( record, bounds );
        }
    }

    /**
     * Orders by title, ignoring case. An argument that is not a DictionaryInfo throws
     * ClassCastException.
     */
    public final int compareTo ( final Object other )
    {
        return this.title.toLowerCase().compareTo ( ( ( DictionaryInfo ) other ).title.toLowerCase() );
    }

    final long getTimestamp()
    {
        return this.timestamp;
    }

    final long getModified()
    {
        return this.modified;
    }

    final boolean isLoaded()
    {
        return this.loaded;
    }

    final void setLoaded ( final boolean value )
    {
        this.loaded = value;
    }

    // Passes a checked exception on without declaring it
    private static <T extends Throwable> RuntimeException rethrow ( final Throwable thrown ) throws T
    {
        // The unchecked cast is erased at run time, so the throwable is thrown as it is. The
        // RuntimeException return type lets call sites write throw rethrow(x).
        throw ( T ) thrown;
    }
}
