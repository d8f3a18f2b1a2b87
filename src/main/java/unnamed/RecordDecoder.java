/*
 * Reads index entries in which each entry begins with one control byte per tag group, followed by
 * tag data stored as 7-bit varints. The constructor parses the tag table from the master index.
 * loadEntry positions on an entry, nextMatch walks its tags to one with a wanted value and works
 * out the length of that tag's data, and readOffsets reads the values. The public lookups run a
 * word search and collect tag values from each matched entry, or follow one entry to another. All
 * walk state lives in shared fields, so calls go load, match, then read, with one walk at a time.
 */
package unnamed;

import java.io.EOFException;
import java.util.Vector;

/** Decodes tagged index records and looks up entries by symbol. */
public final class RecordDecoder
{
    private SearchContext hooks;
    private final WordSearcher index;

    // Record layer state
    private int lastIndex;
    /**
     * Tag table index being examined; -1 before the walk starts.
     */
    private int cursor;
    private int symbolCount;
    private byte[] symbols;
    /**
     * Tag table columns: the tag value, the varints per item, the bit mask within the control
     * byte, and a nonzero flag marking a group's end.
     */
    private byte[] values;
    private byte[] counts;
    private byte[] masks;
    private byte[] flags;
    private int symbolIndex;
    private LookupTable stream;
    /**
     * readPos is the next length varint for fully masked tags, dataPos the read position in tag
     * data, basePos the start of the current tag's data and pending its byte length.
     */
    private int readPos;
    private int dataPos;
    private int pending;
    private int basePos;
    private int entryReadPos;
    private int entryDataPos;

    { hooks = SearchContext.getInstance(); lastIndex = -1; cursor = -1; }

    public RecordDecoder(WordSearcher index)
    {
        this.index = index;
        readHeader();
    }

    /**
     * Expects at headerLength a 4-byte tag, a length that includes the 12-byte header, and the
     * group count, then 4 bytes per tag. Returns false if the table is absent or short, or if the
     * number of flagged tags differs from the group count.
     */
    private boolean readHeader()
    {
        CollatorData ih = index.masterIndex;
        ByteReader ds = ih;
        int ptr = ih.headerLength;
        ds.setPosition(0);
        int availLen = ds.remaining();
        hooks.getClass();
        if (ptr >= availLen - 12) return false;

        ds.skip(ptr);
        int dataLen, symCount;
        try {
            hooks.getClass();
            if (ds.readInt() != 1413564248) return false; // "TAGX"
            hooks.getClass();
            dataLen = ds.readInt() - 12;
            symCount = 0;
            symbolCount = ds.readInt();
        } catch (EOFException e) {
            return false;
        }
        try {
            hooks.getClass();
            int totalLen = dataLen / 4;
            values = new byte[totalLen];
            counts = new byte[totalLen];
            masks = new byte[totalLen];
            flags = new byte[totalLen];
            for (int i = 0; i < totalLen; i++) {
                values[i] = ds.readByte();
                counts[i] = ds.readByte();
                masks[i] = ds.readByte();
                flags[i] = ds.readByte();
                if (flags[i] != 0) symCount++;
            }
        } catch (EOFException e) {
            return false;
        }
        if (symCount != symbolCount)
            return false;

        return true;
    }

    /**
     * The record stream is reused while rd.x is unchanged. After reading the control bytes, the
     * walk skips the length varints of tags whose multi-bit mask is fully set. This leaves readPos
     * on those varints and dataPos on the first tag's data.
     */
    private void loadEntry(MutablePoint rd)
        throws EOFException, ContentException
    {
        if (rd.x != lastIndex) {
            stream = index.getRecordIndex(rd.x);
            lastIndex = rd.x;
        }
        int idx = stream.getEntryEnd(rd.y);
        cursor = 0;
        symbols = new byte[symbolCount];
        stream.setPosition(idx);
        for (int i = 0; i < symbolCount; i++)
            symbols[i] = stream.readByte();
        symbolIndex = 0;
        readPos = idx + symbolCount;
        dataPos = idx + symbolCount;
        while (symbolIndex < symbolCount) {
            if (flags[cursor] != 0)
                symbolIndex++;
            else {
                if (countOnes(masks[cursor]) > 1
                        && matchesMask(symbols[symbolIndex], masks[cursor])) {
                    int n = skipVarint(dataPos);
                    dataPos += n;
                }
            }
            cursor++;
        }
        cursor = -1;
        symbolIndex = 0;
        entryReadPos = readPos;
        entryDataPos = dataPos;
    }

    /**
     * Length of the lowest run of set bits; for example, 0x0C gives 2. The & 0x7F stops a negative
     * byte's sign bit from refilling the top, so both loops end.
     */
    private static int countOnes(byte mask)
    {
        if (mask == 0) return 0;
        if (mask == (byte)0xAA) return 1;
        if (mask == (byte)0x55) return 1;
        int count = 0;
        while ((mask & 1) == 0)
            mask = (byte)(mask >>> 1 & 0x7F);
        while ((mask & 1) == 1) {
            mask = (byte)(mask >>> 1 & 0x7F);
            count++;
        }
        return count;
    }

    private static boolean matchesMask(byte value, byte mask)
    {
        return (byte)(value & mask) == mask;
    }

    /**
     * Counts bytes up to and including the first one with its high bit set, which ends the varint.
     */
    private int skipVarint(int pos)
        throws EOFException
    {
        int count = 0;
        stream.setPosition(pos);
        byte b = stream.readByte();
        while (count < Integer.MAX_VALUE) {
            if ((b & 0x80) != 0) {
                count++;
                break;
            }
            count++;
            b = stream.readByte();
        }
        return count;
    }

    /**
     * Big-endian 7-bit groups, with the last group marked by its high bit; for example, 0x01 0x85
     * gives 1 << 7 | 5 = 133. At most 8 groups are combined.
     */
    private int readVarint()
        throws EOFException
    {
        int result = 0;
        ByteReader ds = stream;
        byte bt = ds.readByte();
        for (int cnt = 0; cnt < 8; cnt++) {
            if ((bt & 0x80) != 0) {
                result = result << 7 | bt & 0x7F;
                break;
            }
            result = result << 7 | bt;
            bt = ds.readByte();
        }
        return result;
    }

    final boolean findSymbol(MutablePoint rd, byte sym)
    {
        try {
            loadEntry(rd);
            return nextMatch(sym);
        } catch (ContentException e) {
            return false;
        } catch (EOFException e) {
            return false;
        }
    }

    /** Goes back to the start of the loaded entry and finds sym again. */
    final boolean rewindSymbol(byte sym)
        throws EOFException
    {
        cursor = -1;
        symbolIndex = 0;
        readPos = entryReadPos;
        dataPos = entryDataPos;
        return nextMatch(sym);
    }

    /**
     * Steps through the tags and moves to the next control byte at each group end. It stops at the
     * first tag whose value equals sym, and returns false when the groups run out or a length
     * varint is zero. For each tag, pending bytes from basePos are that tag's data.
     */
    final boolean nextMatch(byte sym)
        throws EOFException
    {
        byte bt;
        do {
            decode: {
                if (cursor < 0) {
                    cursor = 0;
                    pending = 0;
                    basePos = dataPos;
                } else {
                    cursor++;
                    // A flagged entry ends a group; past the last group the position steps back so
                    // it stays valid, and no match is reported.
                    if (flags[cursor] != 0) {
                        symbolIndex++;
                        if (symbolIndex >= symbolCount) {
                            symbolIndex--;
                            cursor--;
                            bt = -1;
                            break decode;
                        }
                        cursor++;
                    }
                }
                basePos += pending;
                dataPos = basePos;
                if (symbolIndex >= symbolCount) {
                    bt = -1;
                } else if ((symbols[symbolIndex] & masks[cursor]) == 0) {
                    pending = 0;
                    bt = values[cursor];
                } else if (countOnes(masks[cursor]) == 1) {
                    for (int i = 0; i < counts[cursor]; i++) {
                        int n = skipVarint(dataPos);
                        dataPos += n;
                    }
                    pending = dataPos - basePos;
                    dataPos = basePos;
                    bt = values[cursor];
                } else if (!matchesMask(symbols[symbolIndex], masks[cursor])) {
                    byte sym2 = symbols[symbolIndex];
                    byte mask = masks[cursor];
                    byte mk = 0;
                    byte val = (byte)(sym2 & mask);
                    if (mask != 0 && val != 0) {
                        while ((mask & 1) == 0) {
                            mask = (byte)(mask >>> 1 & 0x7F);
                            val = (byte)(val >>> 1 & 0x7F);
                        }
                        mk = val;
                    }
                    for (int i = 0; i < counts[cursor] * mk; i++) {
                        int n = skipVarint(dataPos);
                        dataPos += n;
                    }
                    pending = dataPos - basePos;
                    dataPos = basePos;
                    bt = values[cursor];
                } else {
                    // All mask bits are set, so the next length varint at readPos gives the data
                    // length in bytes.
                    stream.setPosition(readPos);
                    pending = readVarint();
                    readPos = stream.getPosition();
                    if (pending == 0) {
                        bt = -1;
                    } else {
                        bt = values[cursor];
                    }
                }
            }
        } while (bt != sym && bt != -1);
        return bt != -1;
    }

    /**
     * Reads one item of counts varints and advances dataPos, or returns null once pending bytes
     * are used; repeated calls walk successive items.
     */
    final int[] readOffsets(boolean flag)
        throws EOFException
    {
        int cnt = counts[cursor];
        int[] offs = new int[cnt];

        if ((pending - (dataPos - basePos)) > 0) {
            stream.setPosition(dataPos);
            for (int i = 0; i < cnt; i++) {
                offs[i] = readVarint();
                dataPos = stream.getPosition();
            }
        } else
            return null;
        return offs;
    }

    /**
     * If tag b has data whose first value is below the total entry count, rd is reset and moved to
     * that entry; otherwise rd stays as it was.
     */
    final boolean matchAndAdvance(MutablePoint rd, byte b)
        throws EOFException, ContentException
    {
        loadEntry(rd);
        if (!nextMatch(b))
            return false;
        if (pending > 0) {
            int[] offs = readOffsets(true);
            int off = offs[0];
            if (off < index.masterIndex.totalEntryCount) {
                rd.reset();
                index.advancePosition(rd, off);
                return true;
            }
        }
        return false;
    }

    /**
     * On a copy of pos, this follows tags 25 and then 22 where present, and returns the first
     * value of tag 1 at the entry reached, or -1.
     */
    public final int findIndex(MutablePoint pos)
    {
        try {
            MutablePoint rd1 = pos.copy();
            hooks.getClass();
            matchAndAdvance(rd1, (byte)25);
            hooks.getClass();
            matchAndAdvance(rd1, (byte)22);
            loadEntry(rd1);
            hooks.getClass();
            if (!nextMatch((byte)1))
                return -1;
            int[] offs = readOffsets(true);
            return offs == null ? -1 : offs[0];
        } catch (ContentException e) {
            return -1;
        } catch (EOFException e) {
            return -1;
        }
    }

    /**
     * Every value of tag sym in stored order, or null if there are none. sym is cast to byte, so
     * 257 looks up tag 1.
     */
    private int[] collectMatches(MutablePoint rd, int sym)
        throws EOFException
    {
        Vector results = new Vector();
        int[] offs = null;
        if (findSymbol(rd, (byte)sym)) {
            while ((offs = readOffsets(true)) != null) {
                int add = offs.length;
                for (int i = 0; i < add; i++)
                    results.addElement(new Integer(offs[i]));
            }
            if (results.size() > 0) {
                int[] out = new int[results.size()];
                for (int j = 0; j < results.size(); j++)
                    out[j] = ((Integer)results.elementAt(j)).intValue();
                return out;
            }
        }
        return null;
    }

    public final int findExact(String q)
    {
        hooks.getClass();
        int[] i = searchIndices(q, 257);
        return i == null || i.length <= 0 ? -1 : i[0];
    }

    public final int findPrefix(String q)
    {
        hooks.getClass();
        int[] i = searchIndices(q, 258);
        return i == null || i.length <= 0 ? -1 : i[0];
    }

    /**
     * Values are read as pairs; this returns the second value of the first pair whose first equals
     * v. An odd final value is ignored.
     */
    public final int findPairValue(String q, int v)
    {
        hooks.getClass();
        int[] ai = searchIndices(q, 518);
        for (int i = 0; ai != null && i + 1 < ai.length; i += 2) {
            if (ai[i] == v)
                return ai[i + 1];
        }
        return -1;
    }

    /**
     * Search and read failures are ignored, so the result holds whatever was joined, or null.
     */
    public final int[] matchesOf(String q, byte b)
    {
        int[] ai = null;
        Vector vecresults = new Vector();
        try {
            index.collectMatches(q, vecresults, false);
        } catch (ContentException e) {}
        for (int i = 0; i < vecresults.size(); i++) {
            RoutedPosition res = (RoutedPosition)vecresults.elementAt(i);
            MutablePoint rk = res.target;
            try {
                ai = join(ai, collectMatches(rk, b));
            } catch (EOFException ex) {}
        }
        return ai;
    }

    /**
     * Only 257, 258 and 518 collect anything. A failure stops the loop and returns the values
     * joined so far.
     */
    private int[] searchIndices(String q, int sym)
    {
        Vector rs = new Vector();
        int[] a = null;
        try {
            index.collectMatches(q, rs, false);
            for (int i = 0; i < rs.size(); i++) {
                RoutedPosition res = (RoutedPosition)rs.elementAt(i);
                MutablePoint rk = res.target;
                hooks.getClass();
                if (sym == 257) {
                    hooks.getClass();
                    a = join(a, collectMatches(rk, 257));
                } else {
                    hooks.getClass();
                    if (sym == 258) {
                        hooks.getClass();
                        a = join(a, collectMatches(rk, 258));
                    } else {
                        hooks.getClass();
                        if (sym == 518) {
                            hooks.getClass();
                            a = join(a, collectMatches(rk, 518));
                        }
                    }
                }

            }
        } catch (ContentException ex)  {
        } catch (EOFException ex1) {
        }
        return a;
    }

    /** The values of a followed by those of b; either may be null. */
    private static int[] join(int[] a, int[] b)
    {
        // When one is null, the other array itself is returned, not a copy.
        if (a == null || b == null)
            return a == null ? b : a;
        int[] out = new int[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Moves pos to the entry at the first offset not below pos's entry index. offsets must be
     * ascending; on any failure pos is unchanged.
     */
    public final boolean linkRecord(MutablePoint pos, int[] offsets)
    {
        boolean res = false;
        if (offsets == null || offsets.length == 0 || pos == null)
            return false;
        int entryIndex = index.getEntryIndex(pos);
        int q = -1;
        if (entryIndex != -1)
            q = bsearch(offsets, entryIndex);
        if (q != -1 && q < offsets.length) {
            int foffset = offsets[q];
            MutablePoint rk = new MutablePoint();
            if (!index.advancePosition(rk, foffset))
                rk = null;
            if (rk != null) {
                pos.set(rk.x, rk.y);
                res = true;
            }
        }
        return res;
    }

    /**
     * Index of the first value not below val, or -1 if all are smaller. Halving runs while the
     * range is 22 or more, and a linear scan finishes; for example, [3, 7, 9] with val 8 gives 2.
     */
    private int bsearch(int[] sorted, int val)
    {
        if (sorted == null || sorted.length == 0)
            return -1;
        int low = 0;
        int high = sorted.length;
        while (high - low >= 22) {
            int mid = low + high >> 1;
            int rr = sorted[mid];
            if (rr > val)
                high = mid;
            else
                low = mid;
        }
        for (; low < sorted.length && sorted[low] < val; low++);
        if (low == sorted.length)
            return -1;
        else
            return low;
    }
}
