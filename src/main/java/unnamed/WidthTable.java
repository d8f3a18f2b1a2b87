package unnamed;

/* for each character of a utf-8 byte array this stores the number of continuation bytes
 * that follow its lead byte, so byte offsets and character indexes can be converted
 */
final class WidthTable
{

	// packed array of 2-bit counts, four characters per byte,
	// the first character of a group uses the lowest two bits

    private byte[ ] widths ;


    /* parameters: 
     *  - the utf-8 byte array
     *  - the end of the scanned bytes
     * 	- a byte position; the last full group of four characters that ends at or before it is cached
     */
    WidthTable( byte[] chars, int len, int index )
    {
    	int slot = 0;
        // One byte per four characters. The byte count bounds the character count: 9 bytes give (8
        // >> 2) + 1 = 3 bytes.
        this.widths = new byte[ ( chars.length - 1 >> 2 ) + 1 ];
        int step;
        int charOff = 0;
        // Starts at the first lead byte, so a character cut off at the start is skipped; byte
        // offsets still count from the start of the array.
        int pos = this.cachedIndex = this.skipped = WidthTable.countLeadingContinuation( chars );

        while( pos < len )
        {
            step = 0;
            byte lead = chars[ pos ];
            // Shifting until the top bits read 10 counts the 1 bits after the first one: 0xC3
            // gives 1, 0xE2 gives 2.
            if( ( lead & 0xC0 ) == 0xC0 ) // multi-byte-lead-in-value
            {
                do
                {
                    step++;
                }
                while( ( ( lead <<= 1 ) & 0xC0 ) != 0x80 && step < 4 );
                pos += step;
            }
            pos += 1;
            // The count of the character in slot goes to bits 2*slot and 2*slot+1.
            this.widths[ charOff ] |= step << ( slot << 1 );
            if( ++slot > 3 )
            {
                slot = 0;
                charOff += 1;
                if( index >= pos )
                {
                    // cachedIndex holds the byte position and cachedOffset the character count at
                    // the end of this group.
                    this.cachedIndex = pos;
                    this.cachedOffset = charOff << 2;
                }
            }
        }
    }

    
    // returns start plus the byte offset of the character with index stop;
    // the counts summed up to the last full group are cached for the next call
    final int offsetOf( int start, int stop )
    {
        int i = this.skipped;
        int l = 0;
                
        // The cache is used only when stop is at or past its character count; otherwise summing
        // restarts at zero.
        if( stop >= this.cachedOffset )
        {
            i = this.cachedIndex;
            l = this.cachedOffset >> 2;
        }
        int h;
        if( ( h = stop >> 2 ) > this.widths.length )
            h = this.widths.length;
        for( ; l < h; l++ )
        {
            byte k = this.widths[ l ];
            // A group adds its four counts plus one lead byte per character, so four ASCII
            // characters add 4.
            i += ( k & 0x03 ) + ( k >> 2 & 0x03 ) + ( k >> 4 & 0x03 ) + ( k >> 6 & 0x03 ) + 4;
        }

        this.cachedIndex = i;
        this.cachedOffset = l << 2;
        if( h < this.widths.length )
        {
            byte k = this.widths[ h ];
            int rest = stop & 0x03;
            // Adds the characters of the partly used group. Example: stop 5 after four ASCII
            // characters and a two-byte fifth one gives 4 + 2 = 6.
            for( int m = 0; m < rest; m++ )
            {
                i += ( k & 0x03 ) + 1;
                k >>= 2;
            }
        }
        return i + start;
    }


	// returns the character index that belongs to the byte offset stop
	final int indexOf( int stop )
	{
		int i = this.skipped;
		// A byte of the character cut off at the start belongs to character 0.
		if( stop < i ) stop = i;

		int l = 0;
		
		byte b = 0;
		
		if( stop >= this.cachedIndex )
		{
			i = this.cachedIndex;
			l = this.cachedOffset >> 2;
		}
		for( ;( i < stop ) && ( l < this.widths.length ); i += ( b & 0x03 ) + ( b >>> 2 & 0x03 ) + ( b >>> 4 & 0x03 ) + ( b >>> 6 & 0x03 ) + 4 ) b = this.widths[ (l++) ];
		int h;
		// When the last group passes stop, h counts how many of its characters are backed off, up
		// to three.
		if( i > stop )
		{
			h = 1;
			i -= ( b >>> 6 & 0x03 ) + 1;
		}
		else
		{
			h = 0;
		}
		if( i > stop )
		{
		    h = 2;
		    i -= ( b >>> 4 & 0x03 ) + 1;
		}
		if( i > stop ) h = 3;
		
		return ( l << 2 ) - h;
	}

    
	// counts the utf-8 continuation bytes at the start of the array
	static int countLeadingContinuation( byte[] bs )
	{
		int i;
		// Counts bytes of the form 10xxxxxx; an empty array gives 0.
		for( i = 0; ( i < bs.length ) && ( ( bs[ i ] & 0xC0 ) == 128 ); i++ );
	
		return i;
	}
	
	
	
	private int cachedOffset;
	private int cachedIndex;		
	// continuation bytes at the start that belong to the previous record's last character
	private int skipped;
}
