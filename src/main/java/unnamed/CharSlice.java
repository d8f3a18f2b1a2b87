/*
 * Wraps a char array with an offset and a length so callers can read, trim, parse and serialize a
 * window of it without copying. Indexes passed to charAt and parseDecimal count from offset. Each
 * operation changes only offset and length and never writes to the array.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class CharSlice {
    
    public int offset;
    public int length;
    public char[] chars;

	/**
	 * Leaves chars null, so toString returns an empty string until the fields are set.
	 */
	public CharSlice() {
    }

    public CharSlice(char[] chars) {
        this.offset = 0;
        this.length = chars.length;
        this.chars = chars;
    }

    public CharSlice(String s) {
        this.offset = 0;
        this.chars = s.toCharArray();
        this.length = this.chars.length;
    }

    /**
     * The whole string is copied, and offset and length then pick the window within it; callers
     * must keep offset plus length inside the string.
     */
    public CharSlice(String s, int offset, int length) {
        this.offset = offset;
        this.length = length;
        this.chars = s.toCharArray();
    }

    /**
     * Shares the source's array; only offset and length are independent of it.
     */
    public CharSlice(CharSlice slice) {
        this.offset = slice.offset;
        this.length = slice.length;
        this.chars = slice.chars;
    }
	
    /**
     * Bounds are checked against length rather than the array, so index 0 reads chars[offset].
     */
    public final char charAt(int index) {
        if (index < 0 || index >= this.length) {
            throw new IndexOutOfBoundsException();
        }
        return this.chars[this.offset + index];
    }
	
    public final String toString() {
        if (this.chars == null) {
            return "";
        }
        return new String(this.chars, this.offset, this.length);
    }
	
    /**
     * Each char goes out as two bytes, high byte first, as DataOutputStream.writeChar writes it.
     */
    public final void writeTo(DataOutputStream output) throws IOException {
        int end = this.offset + this.length;
        for (int i = this.offset; i < end; i++) {
            output.writeChar(this.chars[i]);
        }
    }
	
    public final void trim(boolean trimLeft, boolean trimRight) {
        char ch;
        if (trimLeft) {
            while (this.length != 0 && ((ch = charAt(0)) == ' ' || ch == '\n' || ch == '\r' || ch == '\t')) {
                this.offset++;
                this.length--;
            }
        }
        while (this.length != 0 && ((ch = charAt(this.length - 1)) == ' ' || ch == '\n' || ch == '\r' || ch == '\t')) {
            this.length--;
        }
    }
	
    /**
     * Returns -1 for an empty slice or for any non-digit from fromIndex on; e.g. "042" from 0
     * gives 42, and a fromIndex at or past length gives 0.
     */
    public final int parseDecimal(int fromIndex) {
        if (this.length == 0) {
            return -1;
        }
        int value = 0;
        for (int i = fromIndex; i < this.length; i++) {
            char ch = charAt(i);
            if (ch < '0' || ch > '9') {
                return -1;
            }
            value = (value * 10) + (ch - '0');
        }
        return value;
    }
}
