package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * an entry with a title, a page number, a byte length and its payload, which can be
 * read from and written to a stream
 * 
 */
public final class ItemRecord {
    private final String title;
    private final int pageNumber;
    private final int byteLength;
    private final Template payload;

    ItemRecord(String pageTitle, int pageNumber, int byteLength, Template content) {
        this.title = pageTitle;
        this.pageNumber = pageNumber;
        this.byteLength = byteLength;
        payload = content;
    }

    public ItemRecord(InputStream in) throws IOException {
        final DataInputStream dataIn = new DataInputStream( in );
        
        this.title = dataIn.readUTF();
        this.pageNumber = dataIn.readInt();
        this.byteLength = dataIn.readInt();
        // The payload reads straight from in after the three fields. This order has to match save.
        payload = new Template( in );
     }

    public final String getTitle() {
        return title;
    }

    public final String getBookTitle() { return payload.bookTitle; }
    /**
     * Low byte of inputLanguage. getInputCountry takes bits 10 to 17, so bits 8 and 9 are in neither.
     * Example: 0x0C01 gives 0x01 and 0x03.
     */
    public final byte getInputLanguage() { return (byte)( payload.inputLanguage ); }
    public final byte getInputCountry() { return (byte)( payload.inputLanguage >> 10 ); }        
    /**
     * The same split applied to outputLanguage.
     */
    public final byte getOutputLanguage() { return (byte)( payload.outputLanguage );         }
    public final byte getOutputCountry() { return (byte)( payload.outputLanguage >> 10 ); }

    
    
    final Template getPayload() { return payload; }
    final String getBookName() { return this.payload.bookName; }
	final int getPageNumber() { return this.pageNumber; }

	// persistence methods
	
	public final void save(OutputStream out) throws IOException {
		final DataOutputStream dataOut = new DataOutputStream( out );

		dataOut.writeUTF( title );
		dataOut.writeInt( pageNumber );
		dataOut.writeInt( byteLength );
		
		// The payload is written after the fields, in the order the stream constructor reads them.
		payload.write( out );
	}
}
