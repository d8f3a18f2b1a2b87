/*
 * A window onto a short array: data holds the values, start and length select the slice, and
 * baseOffset adds up how far the start has moved when the array is reallocated. startPos and
 * endPos are DecodeState markers whose key and position are -1 when unset. Copies and slices share
 * the array with their source but keep their own marker objects.
 */
package unnamed;

public final class TextBuffer {

    public  int start;
    public  int length;   
    short[] data;
    int        baseOffset;

    DecodeState startPos;
    DecodeState endPos;
    
    
    /**
     * data stays null and the counters stay 0 until copyFrom, slice or ensureCapacity supplies an
     * array.
     */
    public TextBuffer() {
        this.startPos = new DecodeState();
        this.startPos.key = -1;
        this.startPos.position = -1;
        this.endPos = new DecodeState();
        this.endPos.key = -1;
        this.endPos.position = -1;
    }
    
    public TextBuffer(int len) {
        this.start = 0;
        this.length = 0;
        this.data = new short[len];
        this.baseOffset = 0;

        this.startPos = new DecodeState();
        this.startPos.key = -1;
        this.startPos.position = -1;
        this.endPos = new DecodeState();
        this.endPos.key = -1;
        this.endPos.position = -1;        
    }

    
    public TextBuffer(short[] theData, int start, int theLength) {
        this.start = start;
        this.length = theLength;
        this.data = theData;
        this.baseOffset = 0;

        this.startPos = new DecodeState();
        this.startPos.key = -1;
        this.startPos.position = -1;
        this.endPos = new DecodeState();
        this.endPos.key = -1;
        this.endPos.position = -1;        
    }

    /**
     * Shares other's array and copies only the marker values into new objects, so a write to the
     * array through one buffer shows in the other.
     */
    public TextBuffer(TextBuffer other) {
        copyFrom(other);
    }

    /**
     * start is set to offset as given, not added to other.start as slice does.
     */
    public TextBuffer(TextBuffer other, int offset, int length) {
        copyFrom(other);
        start = offset;
        this.length = length;
    }    
    
    public final void copyFrom(TextBuffer other) {
        start = other.start;
        length = other.length;
        data = other.data;
        baseOffset = other.baseOffset;
        
        this.startPos = new DecodeState();
        this.startPos.key = other.startPos.key;
        this.startPos.position = other.startPos.position;
        this.endPos = new DecodeState();
        this.endPos.key = other.endPos.key;
        this.endPos.position = other.endPos.position;        
    }

    public final void clear() {
        length = 0;
        start = 0;
        data = null;
        baseOffset = 0;

        this.startPos.key = -1;
        this.startPos.position = -1;
        this.endPos.key = -1;
        this.endPos.position = -1;        
    }
    
    /**
     * A zero length clears this buffer, dropping its array and markers. Otherwise the window
     * begins offset values after other's start: other.start 10 with offset 5 gives start 15.
     */
    public final void slice(TextBuffer other, int offset, int length) {
        if (length == 0) {
            clear();
        }
        else {
            data = other.data;
            start = other.start + offset;
            this.length = length;
            baseOffset = other.baseOffset;
            
            this.startPos.key = other.startPos.key;
            this.startPos.position = other.startPos.position;
            this.endPos.key = other.endPos.key;
            this.endPos.position = other.endPos.position;        
        }
    }

    
    /**
     * Copies the window to index 0 of a fresh array of at least length values and adds the old
     * start to baseOffset. For start 12, length 5 and len 20, the result is a 20-value array with
     * start 0 and baseOffset raised by 12. With length 0 nothing is copied and baseOffset is
     * unchanged.
     */
    public final void ensureCapacity(int len) {
        short[] newData = new short[len < length ? length : len];

        if (length > 0) {
            System.arraycopy(data, start, newData, 0, length);
            baseOffset += start;
        }
        start = 0;
        data = newData;
    }    

    /**
     * Makes room for change more values beyond length; a negative change can shrink the array, but
     * never below length.
     */
    public final void grow(int change) {
        ensureCapacity(length + change);
    }
}
