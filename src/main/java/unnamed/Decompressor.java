/*
 * Unpacks Huffman-coded data whose codes name entries in dictionary records. The constructor reads
 * a code header record and the dictionary records after it, and builds a fast table and a limit
 * table. decompress reads bits from the input and turns each code into an entry number. It then
 * either copies a literal entry to the output or decodes the entry's own bytes as nested input,
 * going back to the outer input once the nested input is used up. Tables and blocks are fixed
 * after construction, so one instance serves many decompress calls.
 */
package unnamed;

import java.io.IOException;

final class Decompressor {
    private final byte[][] blocks;
    private final int[] fastTable;
    private final int[] limitTable;
    private final int shift;

    /**
     * Record firstRecord holds the code header and tables, and the next recordCount - 1 records
     * are dictionary blocks, so at least two records are needed. The shift read from the first
     * block applies to every block. Any read failure, such as a table offset past the record end,
     * is reported as a corrupted file.
     */
    Decompressor(PdbReader reader, int firstRecord, int recordCount)
        throws IOException
    {
        byte[] huffRecord = reader.getRecord(firstRecord);
        ByteReader huff = new ByteReader(huffRecord, true);
        if (recordCount <= 1)
            throw new IOException("File corrupted");
        blocks = new byte[recordCount - 1][];
        for (int i = 1; i < recordCount; i++)
            blocks[i - 1] = reader.getRecord(firstRecord + i);
        ByteReader dict = new ByteReader(blocks[0], true);
        try {
            if (huff.readInt() != 1213548102 || // "HUFF"
                    dict.readInt() != 1128548675 || // "CDIC"
                    huff.readInt() != 24 ||
                    dict.readInt() != 16)
            {
                throw new IOException("File corrupted OR book not supported");
            }
            int fastTableOffset = huff.readInt();
            int limitTableOffset = huff.readInt();
            dict.skip(4);
            shift = dict.readInt();
            fastTable = readIntTable(huffRecord, fastTableOffset, 256);
            limitTable = readIntTable(huffRecord, limitTableOffset, 64);
        } catch(Exception e) {
            throw new IOException("File corrupted");
        }
    }

    /**
     * Reads len big-endian 32-bit ints from src starting at off. The first byte needs no mask
     * because its sign-extended bits are shifted out of the int.
     */
    private static int[] readIntTable(byte[] src, int off, int len) {
        int[] b = new int[len];
        for (int i = 0; i < len; i++)
            b[i] = (src[off++] << 24) | (src[off++] & 0xff) << 16
                | (src[off++] & 0xff) << 8 | src[off++] & 255;
        return b;
    }

    // Huffman decoding with dictionary entries nested up to 32 levels deep
    final int decompress(byte[] inData, byte[] outData, int len) {
        // Each nesting depth has its own input array, position and end. It also has a left-aligned
        // 32-bit window with its bit count, and a staging word for the next 1 to 32 bits. The
        // return value is the number of bytes written. Bad dictionary data, a full output or depth
        // 32 ends decoding early with the count so far.
        int currentDepth = 0;
        int written = 0;
        int[] bits = new int[32];
        int[] bitCount = new int[32];
        int[] nextBits = new int[32];
        int[] nextCount = new int[32];
        byte[][] input = new byte[32][];
        input[0] = inData;
        int[] inputEnd = new int[32];
        inputEnd[0] = Math.min(len, inData.length);
        int[] inputPos = new int[32];
        boolean[] inputDone = new boolean[32];
        inputDone[0] = false;
        outer:
        for (;;) {
            decode: {
                // Decode only once bits are staged or this depth's input is exhausted; otherwise
                // fall through to fetch more bytes.
                if (nextCount[currentDepth] > 0 || inputDone[currentDepth]) {
                    if (bitCount[currentDepth] == 0) {
                        bits[currentDepth] = nextBits[currentDepth];
                        bitCount[currentDepth] = nextCount[currentDepth];
                        nextCount[currentDepth] = 0;
                        if (!inputDone[currentDepth] && bitCount[currentDepth] < 32)
                            break decode;
                    } else {
                        // Tops up the window with as many staged bits as fit behind the held ones;
                        // k is the free space. For example, with 20 bits held, 12 staged bits fill
                        // it to 32.
                        bits[currentDepth] |= nextBits[currentDepth] >>> bitCount[currentDepth];
                        int k = 32 - bitCount[currentDepth];
                        nextBits[currentDepth] <<= k;
                        if (nextCount[currentDepth] >= k) {
                            nextCount[currentDepth] -= k;
                            bitCount[currentDepth] = 32;
                        } else {
                            bitCount[currentDepth] += nextCount[currentDepth];
                            nextCount[currentDepth] = 0;
                            if (!inputDone[currentDepth])
                                break decode;
                        }
                    }
                    // The top 8 bits index the fast table: its low 5 bits give a code length, bit
                    // 128 marks that length as final, and the bits above 8 give the base.
                    // Otherwise the length grows until the code reaches the limit table's bound
                    // for that length, and the paired limit entry gives the base.
                    int l = fastTable[bits[currentDepth] >>> 24];
                    int m = 31 & l;
                    int r = l >>> 8;
                    int q = bits[currentDepth] >>> 32 - m;
                    if ((l & 128) != 128) {
                        if (m < 1)
                            return written;
                        while (q < limitTable[(m - 1 << 1)]) {
                            m++;
                            if (m > 32)
                                return written;
                            q = bits[currentDepth] >>> 32 - m;
                        }
                        r = limitTable[(m - 1 << 1) + 1];
                    }
                    // A code longer than the bits held waits for more input; at the end of input
                    // such a tail is dropped.
                    if (m <= bitCount[currentDepth]) {
                        bits[currentDepth] <<= m;
                        bitCount[currentDepth] -= m;
                        // The high bits of the entry number above shift pick the block, and the
                        // low bits pick a 2-byte offset slot counted from byte 16. For example,
                        // with shift 10 and mul 1500, block 1 is used and the slot is at 16 + 476
                        // * 2 = 968.
                        int mul = r - q;
                        int idx = mul >>> shift;
                        if (idx < 0 || idx >= blocks.length)
                            return written;
                        int b = 16 + ((mul - (mul >>> shift << shift)) << 1);
                        if (b < 0 || b + 1 >= blocks[idx].length)
                            return written;
                        int blk = 16 + ((blocks[idx][b++] & 0xff) << 8 | blocks[idx][b] & 0xff);
                        if (blk + 1 >= blocks[idx].length)
                            return written;
                        // The entry's 2-byte size has a top bit that marks it as literal bytes to
                        // copy; without that bit the entry is decoded one level deeper.
                        int sz = (blocks[idx][blk++] & 0xff) << 8 | blocks[idx][blk++] & 0xff;
                        int ln = sz & ~0x8000;
                        if (blk + ln > blocks[idx].length)
                            return written;
                        if (sz != ln) {
                            if (written + ln > outData.length)
                                return written;
                            for (int p = 0; p < ln; p++)
                                outData[written++] = blocks[idx][blk++];
                            continue;
                        }
                        // The nested level starts with an empty window and staging, while the
                        // parent's state is kept for when this level ends.
                        currentDepth++;
                        if (currentDepth >= 32)
                            return written;
                        input[currentDepth] = blocks[idx];
                        inputPos[currentDepth] = blk;
                        inputEnd[currentDepth] = blk + ln;
                        bits[currentDepth] = 0;
                        bitCount[currentDepth] = 0;
                        nextCount[currentDepth] = 0;
                        inputDone[currentDepth] = false;
                    }
                }
            }
            // This depth is used up, so return to the nearest outer level that still has bytes,
            // staged bits or window bits; if none is left, decoding is complete.
            if (inputPos[currentDepth] >= inputEnd[currentDepth]) {
                while (currentDepth > 0) {
                    currentDepth--;
                    if (nextCount[currentDepth] != 0 ||
                            inputDone[currentDepth] && bitCount[currentDepth] != 0 ||
                            inputPos[currentDepth] < inputEnd[currentDepth])
                        continue outer;
                }
                return written;
            }
            // With more than 4 bytes left, a full word is staged. Otherwise the last 1 to 4 bytes
            // are staged left-aligned and the level is marked done; for example, 3 bytes give
            // nextCount 24, shifted left by 8.
            if (inputEnd[currentDepth] - inputPos[currentDepth] > 4) {
                nextBits[currentDepth] = input[currentDepth][inputPos[currentDepth]++] << 24
                        | (input[currentDepth][inputPos[currentDepth]++] & 0xff) << 16
                        | (input[currentDepth][inputPos[currentDepth]++] & 0xff) << 8
                        | input[currentDepth][inputPos[currentDepth]++] & 0xff;
                nextCount[currentDepth] = 32;
                continue;
            }
            int lc = 0;
            while (inputEnd[currentDepth] - inputPos[currentDepth] > 0) {
                lc = lc << 8 | input[currentDepth][inputPos[currentDepth]++] & 0xff;
                nextCount[currentDepth] += 8;
            }
            nextBits[currentDepth] = lc << 32 - nextCount[currentDepth];
            inputDone[currentDepth] = true;
        }
    }
}
