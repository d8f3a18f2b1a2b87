package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A stack of packed tag entries with their attribute words and string
 * constants, serializable to and from a byte stream.
 */
public final class ExpressionStack {
    /**
     * Entry words: header, level, then per attribute one word (special id with the constant index
     * in the high half) or two words (id with 0xFFFF in the high half, then value), and a footer
     * equal to the header.
     */
    private int[] code;  // Packed entries: header, level, attribute words, footer
    private int size;    // Number of ints used in the code array
    private int count;   // Number of entries in the code array
    private ElementStack constants;  // String attribute values stored as CharSlice objects
    private int topLevel;  // Level of the last pushed entry
    
    public ExpressionStack() {
        this.code = new int[16];
        this.size = 0;
        this.count = 0;
        this.topLevel = -1;
        this.constants = new ElementStack();
    }

    /**
     * The code array is sized exactly to the used ints, so the next push grows it.
     */
    public ExpressionStack(ExpressionStack other) {
        // Deep copy constructor
        this.size = other.size;
        this.code = new int[this.size];
        for (int i = 0; i < this.size; i++) {
            this.code[i] = other.code[i];
        }
        this.count = other.count;
        this.topLevel = other.topLevel;
        this.constants = new ElementStack(other.constants);
    }

    /**
     * Reads the layout write() produces: size, code ints, constant count, byte length, marker
     * 65002, character bytes, padding to a multiple of 4, then one length int per constant.
     */
    public ExpressionStack(byte[] data) {
        try {
            ByteReader reader = new ByteReader(data, true);

            int i = reader.readInt();
            this.code = new int[i];
            this.size = i;
            this.count = 0;
            this.constants = new ElementStack();

            // Counts entries by reading each header's word count and skipping that many words.
            for (int j = 0, k = 0; j < i; j++) {
                this.code[j] = reader.readInt();
                // A new entry starts once the words of the previous one are consumed
                if (k <= 0) {
                    k = getArgCount(this.code[j]);
                    this.count++;
                }
                k--;
            }

            int j = reader.readInt();
            int k = reader.readInt();
            if (reader.readInt() != 65002) {
                throw new Exception("wrong encoding");
            }
            byte[] bytes = reader.readBytes(k);
            int m;
            // Padding brings the byte block to a multiple of 4. For example, 6 bytes get 2 padding
            // bytes and 8 get none.
            if ((m = 4 - k % 4) >= 4) {
                m = 0;
            }
            reader.skip(m);

            int n = 0;
            // The length ints follow the padded character block.
            for (m = 0; m < j; m++) {
                int length = reader.readInt();
                String str = null;

                if (((n + length) << 1) <= bytes.length) {
                    char[] chars = new char[length];
                    for (int c = 0; c < length; c++) {
                        chars[c] = (char)((bytes[(n + c) << 1] << 8) + (bytes[((n + c) << 1) + 1] & 0xFF));
                    }
                    str = new String(chars);
                } else {
                    str = "";
                }
                this.constants.push(new CharSlice(str));
                n += length;
            }

            updateTopLevel();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void updateTopLevel() {
        // The footer at size-1 gives the top entry's word count; the level is the second word of
        // that entry. For example, a single 3-word entry at 0..2 reads code[1]. An empty stack
        // has the level of a new one, -1.
        this.topLevel = this.size == 0 ? -1 : this.code[(this.size - getArgCount(this.code[(this.size - 1)]) + 1)];
    }

    /**
     * Packs a tag id, a word count and a string count into a single integer.
     */
    private static int packHeader(short tagId, int words, int strings) {
        // Tag id in bits 0-15, word count in bits 16-23, string count in bits 24-31. For example,
        // tag 5 with 3 words and 0 strings packs to 0x30005.
        return tagId | words << 16 | strings << 24;
    }

    /**
     * Extracts the word count from a packed header.
     */
    private static int getArgCount(int header) {
        // The word count includes header, level and footer, so it is never below 3 for a pushed
        // entry.
        return header >> 16 & 0xFF;
    }

    /**
     * Pushes an entry for the given tag with the attributes held in the TagStack,
     * consuming them. Ignored unless the level is above the current one.
     */
    public final void push(short tagId, TagStack attributes, int level) {
        // Only a deeper level pushes; the stack level then becomes that level.
        if (level <= this.topLevel) {
            return;
        }
        this.topLevel = level;

        int i;
        if (attributes == null)
            i = 0;
        else
            i = attributes.size();

        // Worst case: two words per attribute plus header, level and footer. Growing to twice the
        // length plus that amount guarantees the entry fits.
        int j = 3 + (i << 1);
        if (this.size + j > this.code.length) {
            int[] grown = new int[(this.code.length << 1) + j];
            for (int k = 0; k < this.code.length; k++) {
                grown[k] = this.code[k];
            }
            this.code = grown;
        }

        this.count++;
        int k = 3;
        int m = 0;
        int n = this.size;
        // Header is written with placeholder counts and rewritten once the real counts are known.
        this.code[(this.size++)] = packHeader(tagId, 2, 0);
        this.code[(this.size++)] = level;

        // Attributes are taken from the top and popped as they go, so they are stored in reverse
        // push order and the TagStack ends up empty.
        for (int t = i - 1; t >= 0; t--) {
          
            short id = attributes.peekId();
            // Special attributes store their text in constants and keep only its index; each adds
            // one word and one string.
            if (CharFlags.isTextAttribute(id)) {
                this.constants.push(attributes.peekText()); 
                this.code[(this.size++)] = (id | this.constants.size() - 1 << 16);
                k++;
                m++;
            } else {
                // Handle tag values (may need translation for certain codes)
                int value;
                // An attribute whose value is -1 is dropped and takes no words.
                if ((value = attributes.peekValue()) != -1) {
                    // Values of tag 51 are renumbered, and some move to id 91. simulate() maps
                    // back only 1 to 5 under id 51.
                    switch (id) {
                        case 51:
                            switch (value) {
                                case 17:
                                    value = 1;
                                    break;
                                case 18:
                                    value = 3;
                                    break;
                                case 19:
                                    value = 2;
                                    break;
                                case 20:
                                    value = 4;
                                    break;
                                case 22:
                                    value = 5;
                                    break;
                                case 23:
                                    value = 0;
                                    id = 91;
                                    break;
                                case 24:
                                    value = 1;
                                    id = 91;
                                    break;
                                case 25:
                                    value = 2;
                                    id = 91;
                                    break;
                                case 26:
                                    value = 3;
                                    id = 91;
                                    break;
                                case 29:
                                    value = 4;
                                    id = 91;
                                    break;
                                case 27:
                                    value = 9;
                                    id = 91;
                                    break;
                                case 28:
                                    value = 10;
                                    id = 91;
                            }
                            break;
                    }
                    this.code[(this.size++)] = (id | 65535 << 16);
                    this.code[(this.size++)] = value;
                    k += 2;
                }
            }
            
            if (attributes.size() > 0) {
                attributes.pop();
            }
        }

        // Add footer to balance the header
        this.code[(this.size++)] = packHeader(tagId, k, m);
        // Header and footer carry the same counts, so an entry can be measured from either end.
        this.code[n] = packHeader(tagId, k, m);
    }

    /**
     * Ignored when the level is below the stack level, or equal to it with a different tag on top.
     * Otherwise the level drops to level - 1 even if nothing is removed.
     */
    public final void pop(short tagId, int level) {
        if ((level < this.topLevel) || ((level == this.topLevel) && ((short)peekTop() != tagId))) {
            return;
        }
        this.topLevel = (level - 1);

        // On an empty stack a pop only lowers the level.
        if (this.size == 0) {
            return;
        }
        int top = peekTop();
        // Removes the top entry's words, as recorded in its footer, and discards its string count
        // of constants.
        this.size -= getArgCount(top);
        this.count -= 1;
        ElementStack.discard(this.constants, top >>> 24 & 0xFF);
    }

    /**
     * Returns the top element of the stack or 0 if empty.
     */
    private int peekTop() {
        if (this.size <= 0)
            return 0;
        return this.code[(this.size - 1)];
    }

    /**
     * Replays every entry through a copy of the given simulator, collecting
     * the tag ids and the resulting simulator states.
     */
    public final void simulate(LocalStack tagIds, HistoryStack history, OpcodeSimulator initial, LinkEntry[] links) {
        // History starts with a copy of initial under tag 1, so both stacks end with count + 1
        // elements. Each entry's simulator starts from a copy of the previous state.
        TagStack tags = new TagStack();

        tagIds.removeAllElements();
        history.removeAllElements();
        tagIds.pushShort((short)1);
        history.push(new OpcodeSimulator(initial));

        int k = 0;
        LinkEntry linkEntry = null;
        
        // Process each entry
        for (int m = 0; m < this.count; m++) {
            OpcodeSimulator opcodeSimulator = new OpcodeSimulator((OpcodeSimulator)history.peek());
            tags.removeAllElements();

            short tagId = (short)this.code[k];
            int words = getArgCount(this.code[k]);
            // Adding the string count makes every attribute two words. For example, 6 words and 1
            // string give (6 + 1 - 3) / 2 = 2 attributes.
            int attributeCount = words + (this.code[k] >>> 24) - 3 >> 1;
            k++;
            
            // Extract attributes from the entry
            for (int a = 0; a < attributeCount; a++) {
                // Moves from the level (or previous value) word to the attribute's id word.
                k++;
                short curID;
                if (CharFlags.isTextAttribute(curID = (short)this.code[k])) {
                    tags.pushTag(curID);
                    // The target shares the constant's character array and range rather than
                    // copying the characters.
                    int constantIndex = this.code[k] >>> 16;
                    CharSlice target = tags.peekText();
                    CharSlice source = (CharSlice)this.constants.elementAt(constantIndex);
                    target.offset = source.offset;
                    target.length = source.length;
                    target.chars = source.chars;
                } else {
                    // Moves to the value word. For id 51, values 1 to 5 revert to the codes push()
                    // replaced; anything else passes through.
                    k++;
                    // Map stored values of tag 51 back to their original codes
                    if ((short)this.code[k - 1] == 51) {
                        short s;
                        switch (this.code[k] & 0xFFFF) {
                            case 1:
                                s = 17;
                                break;
                            case 2:
                                s = 19;
                                break;
                            case 3:
                                s = 18;
                                break;
                            case 4:
                                s = 20;
                                break;
                            case 5:
                                s = 22;
                                break;
                            default:
                                s = (short)this.code[k];
                        }
                        tags.pushTagWithValue(curID, s);
                    } else {
                        tags.pushTagWithValue(curID, this.code[k]);
                    }
                }
            }
            // Skips the footer and lands on the next header.
            k++;
            k++;

            opcodeSimulator.applyOpcode(tagId, tags);

            // Tag 48 entries may carry a link. A successfully parsed link replaces links[0], so
            // links needs at least one slot.
            if (tagId == 48) {
                linkEntry = new LinkEntry(0);
                if (linkEntry.parse(tags)) {
                    opcodeSimulator.applyFlags();
                    links[0] = linkEntry;
                }
            }

            tagIds.pushShort(tagId);
            history.push(opcodeSimulator);
        }

    }

    public final int getTopLevel() {
        return this.topLevel;
    }

    /**
     * Calculates binary storage size for serialization.
     */
    public final int getByteSize() {
        // Size fields (4), code ints, count, byte length and marker (12), character bytes,
        // padding, and one length int per constant. This mirrors write().
        int i = ElementStack.totalBytes(this.constants);
        int j;
        if ((j = 4 - i % 4) >= 4)
            j = 0;
        return 4 + (this.size << 2) + 12 + i + j + this.constants.size() * 4;
    }

    /**
     * Serializes the structure to an output stream.
     */
    public final void write(OutputStream stream) throws IOException {
        int i = ElementStack.totalBytes(this.constants);

        int j;
        if ((j = 4 - i % 4) >= 4) {
            j = 0;
        }
        int k = this.constants.size();

        DataOutputStream out = new DataOutputStream(stream);

        out.writeInt(this.size);

        for (int m = 0; m < this.size; m++) {
            out.writeInt(this.code[m]);
        }

        out.writeInt(k);
        out.writeInt(i);
        // Marker checked by the byte-array constructor, which rejects any other value.
        out.writeInt(65002);

        for (int m = 0; m < k; m++) {
            ((CharSlice)this.constants.elementAt(m)).writeTo(out);
        }

        for (int m = 0; m < j; m++) {
            out.writeByte(0);
        }
        // Lengths come after the padding, matching the read order.
        for (int m = 0; m < k; m++) {
            out.writeInt(((CharSlice)this.constants.elementAt(m)).length);
        }
    }

    /**
     * Rethrows any Throwable, checked ones included, without wrapping. The cast is erased at
     * runtime, and the return type only lets callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
