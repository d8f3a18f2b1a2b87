/*
 * Maps between 1-based entry numbers and byte offsets for a table spread over count consecutive
 * PDB records. Each section record holds a header, a coarse table with one starting offset per
 * block of 2^bitShift entries, and 16-bit entry sizes, so an offset is found by starting from the
 * coarse value and adding sizes. A failed parse leaves sectionOffsets null, which findIndex
 * reports as -1; lookup and getOffset assume a successful parse.
 */
package unnamed;

final class PageIndex {
    private int sectionCount;
    private int bitShift;
    private int[] sectionSizes;
    private int[] sectionOffsets;
    private int[][] indexTables;
    private byte[][] sectionData;

    /**
     * The first record carries a magic value, the value 12, one skipped byte, bitShift, its entry
     * count, the count section offsets and its coarse table; later records carry the magic value,
     * six skipped bytes, the entry count and their coarse table.
     */
    PageIndex(PdbReader reader, int firstRecord, int count) {
        if (count < 1) {
            this.sectionOffsets = null;
            return;
        }
        this.sectionCount = count;
        this.sectionSizes = new int[this.sectionCount];
        this.sectionOffsets = new int[this.sectionCount];
        this.indexTables = new int[this.sectionCount][];
        this.sectionData = new byte[this.sectionCount][];
        this.sectionData[0] = reader.getRecord(firstRecord);
        ByteReader is = new ByteReader(this.sectionData[0], true);
        try {
            if (is.readInt() != 1145132112 || is.readInt() != 12) {
                throw new Exception("File corrupted OR book not supported");
            }
            is.skip(1);
            this.bitShift = is.readByte() & 255;
            this.sectionSizes[0] = is.readShort() & 65535;
            for (int i = 0; i < this.sectionCount; i++) {
                this.sectionOffsets[i] = is.readInt();
            }
            // Coarse table length is the entry count divided by 2^bitShift, rounded up: 100
            // entries with bitShift 4 give (99 >> 4) + 1 = 7.
            int len = ((this.sectionSizes[0] - 1) >> this.bitShift) + 1;
            this.indexTables[0] = new int[len];
            for (int j = 0; j < len; j++) {
                this.indexTables[0][j] = is.readInt();
            }
            for (int i2 = 1; i2 < this.sectionCount; i2++) {
                this.sectionData[i2] = reader.getRecord(firstRecord + i2);
                is = new ByteReader(this.sectionData[i2], true);
                if (is.readInt() != 1145132112) {
                    throw new Exception("File corrupted OR book not supported");
                }
                is.skip(6);
                this.sectionSizes[i2] = is.readShort() & 65535;
                int len2 = ((this.sectionSizes[i2] - 1) >> this.bitShift) + 1;
                this.indexTables[i2] = new int[len2];
                for (int k = 0; k < len2; k++) {
                    this.indexTables[i2][k] = is.readInt();
                }
            }
        } catch (Exception e) {
            this.sectionOffsets = null;
        }
    }

    /**
     * Returns the 16-bit size of entry index; index is 1-based and the section is found by
     * subtracting section sizes, so sizes {50, 40} and index 60 give section 1, entry 9.
     */
    final int lookup(int index) {
        int id = 0;
        int i = index - 1;
        while (i >= this.sectionSizes[id]) {
            i -= this.sectionSizes[id];
            id++;
        }
        return readEntry(id, i);
    }

    private int readEntry(int id, int index) {
        byte[] dat = this.sectionData[id];
        // Entries start after the 12-byte header and the coarse table at 4 bytes per block, each
        // entry 2 bytes; section 0 also carries 4 bytes per section offset before them.
        int off = (12 + ((((this.sectionSizes[id] - 1) >> this.bitShift) + 1) << 2)) + (index << 1);
        if (id == 0) {
            off += this.sectionCount << 2;
        }
        // An offset past the record is clamped to the last two bytes rather than failing.
        if (off >= dat.length - 1) {
            off = dat.length - 2;
        }
        return ((dat[off] & 255) << 8) | (dat[off + 1] & 255);
    }

    /**
     * Returns the 1-based number of the entry containing byteOffset. The section is the first
     * whose stored offset is at least byteOffset; when none is, the total entry count is returned.
     */
    final int findIndex(int byteOffset) {
        int id = 0;
        if (this.sectionOffsets == null) {
            return -1;
        }
        while (this.sectionOffsets[id] < byteOffset) {
            id++;
            if (id >= this.sectionOffsets.length) {
                int total = 0;
                for (int j = 0; j < this.sectionOffsets.length; j++) {
                    total += this.sectionSizes[j];
                }
                return total;
            }
        }
        // binary search for the last index block starting at or before byteOffset
        int[] table = this.indexTables[id];
        int low = 0;
        int high = table.length - 1;
        int block;
        while (true) {
            if (low >= high) {
                block = low;
                if (table[block] > byteOffset && block > 0) {
                    block--;
                }
                break;
            }
            int mid = (low + high) >> 1;
            int value = table[mid];
            if (value < byteOffset) {
                low = mid + 1;
                continue;
            }
            if (value <= byteOffset) {
                block = mid;
                break;
            }
            high = mid - 1;
        }
        // From the chosen block's start offset, sizes are added while the next entry still ends at
        // or before byteOffset, stopping at the section end.
        int off = this.indexTables[id][block];
        int index = block << this.bitShift;
        int size;
        while (off + (size = readEntry(id, index)) <= byteOffset) {
            index++;
            off += size;
            if (index >= this.sectionSizes[id]) {
                break;
            }
        }
        int count = 0;
        for (int i = 0; i < id; i++) {
            count += this.sectionSizes[i];
        }
        // Converts the in-section index to a 1-based overall number by adding 1 and the sizes of
        // all earlier sections.
        return index + 1 + count;
    }

    /**
     * Returns the start offset of 1-based entry index: the coarse value of its block plus the
     * sizes of the entries before it in that block, so with bitShift 4 entry 38 adds sizes 32 to
     * 36 to block 2's value.
     */
    final int getOffset(int index) {
        int id = 0;
        int i = index - 1;
        while (i >= this.sectionSizes[id]) {
            i -= this.sectionSizes[id];
            id++;
        }
        int j = i >> this.bitShift;
        int off = this.indexTables[id][j];
        for (int k = j << this.bitShift; k < i; k++) {
            off += readEntry(id, k);
        }
        return off;
    }
}
