package unnamed;

import java.util.Vector;

final class Tokenizer extends Span implements SearchFlag {
    private final int  seed;
    private DictionaryReader source;
    private int     placeIndex;
    public final Vector segments = new Vector();
    private final TableDecoder scanState;
    ItemHolder currentSegment;
    
    public Tokenizer(DictionaryReader source, int key) {
        this.source = source;
        this.scanState = new TableDecoder(key);
        this.seed = key ^ 0x57f6b871;
    }

    public final void setPosition(int position) {
        this.currentSegment = null;
        this.placeIndex = position;
    }

    final boolean advanceToTag() {
        if (this.currentSegment == null && !loadNextSegment()) {
            return false;
        } else {
            if (decodeCharAt(this.currentSegment.target, this.start, null) != '<' && (this.start <= 0 || decodeCharAt(this.currentSegment.target, this.start - 1, null) != '>')) {
                boolean done = false;
                boolean sawSpace = false;
                int spaceOffset = -1;

                while(!done) {
                    char ch = 0;
                    boolean found = false;
                    int pos;
                    for (pos = this.start; pos < this.currentSegment.target.length; pos++) {
                        if ((ch = decodeCharAt(this.currentSegment.target, pos, null)) == '<' || ch == '>') {
                            found = true;
                            break;
                        }
                        if (!sawSpace && (ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t')) {
                            spaceOffset = ItemHolder.getOwner(this.currentSegment).toPhysical(pos);
                            sawSpace = true;
                        }
                    }

                    this.start = pos;
                    if (found) {
                        switch(ch) {
                        case '<':
                            // a tag after whitespace rewinds to the first whitespace
                            if (sawSpace) {
                                if (spaceOffset < ItemHolder.getOwner(this.currentSegment).offset) {
                                    this.placeIndex = spaceOffset;
                                    this.currentSegment = null;
                                    break;
                                }

                                this.start = ItemHolder.getOwner(this.currentSegment).toLogical(spaceOffset - ItemHolder.getOwner(this.currentSegment).offset);
                            }
                            break;
                        case '>':
                            ++this.start;
                            break;
                        default:
                            break;
                        }

                        done = true;
                        continue;
                    }

                    if (!loadNextSegment()) {
                        break;
                    }
                }

                if (this.currentSegment != null && this.start == ItemHolder.getOwner(this.currentSegment).count) {
                    this.currentSegment = null;
                }
            }

            return true;
        }
    }

    public final int currentOffset() {
        if (this.currentSegment == null) {
            return this.placeIndex;
        } else {
            return ItemHolder.getOwner(this.currentSegment).toPhysical(this.start);
        }
    }

    public final void setTables(DecoderTables tables) {
        this.scanState.load(tables);
    }

    final byte readToken(int[] result, int limit) {
        this.scanState.reset();
        this.clearSegments();
        if (this.currentSegment == null && !loadNextSegment()) {
            return 2;
        } else {
            int segmentStart = this.start;
            boolean exhausted = false;

            for(this.end = limit; !this.scanState.decode(this.currentSegment.target, ItemHolder.getOwner(this.currentSegment).count - this.start, this); segmentStart = this.start) {
                this.segments.addElement(new TextBuffer(this.currentSegment.target, segmentStart, this.start - segmentStart));
                if (!loadNextSegment()) {
                    exhausted = true;
                    break;
                }
            }

            if (segmentStart != this.start && !exhausted) {
                this.segments.addElement(new TextBuffer(this.currentSegment.target, segmentStart, this.start - segmentStart));
            }

            if (this.currentSegment != null && this.start == ItemHolder.getOwner(this.currentSegment).count) {
                this.currentSegment = null;
            }

            if (this.scanState.getResult() < 0) {
                return 1;
            } else {
                result[0] = this.scanState.getResult();
                return 0;
            }
        }
    }

    final void clearSegments() {
        this.segments.setSize(0);
    }

    final char peekChar() {
        if (this.currentSegment == null && !loadNextSegment()) {
            return '\u0000';
        } else if (this.start >= ItemHolder.getOwner(this.currentSegment).count) {
            return '\u0000';
        } else {
            return decodeCharAt(this.currentSegment.target, this.start, null);
        }
    }

    public final void setMode(int mode) {
        this.scanState.setState(mode);
    }

    public final int getMode() {
        return this.scanState.getState();
    }

    public final int getStartMode() {
        return this.scanState.getStartState();
    }

    public final boolean tryGetCode(int ruleIndex, int[] code) {
        Header rule = this.scanState.getRule(ruleIndex);
        if ((rule.kind & 32) != 0) {
            this.scanState.setState(rule.level);
        }

        switch(rule.kind & -33) {
        case 0:
        case 1:
            code[0] = rule.weight;
            return true;
        default:
            return false;
        }
    }

    public final TextBuffer getSegment(int index) {
        return (TextBuffer)this.segments.elementAt(index);
    }

    public final int totalLength() {
        int total = 0;

        for(int i = 0; i < this.segments.size(); ++i) {
            TextBuffer segment = (TextBuffer)this.segments.elementAt(i);
            total += segment.length;
        }

        return total;
    }

    public final void appendSegments(TextBuffer out) {
        int size = this.segments.size();

        for(int i = 0; i < size; ++i) {
            TextBuffer segment = (TextBuffer)this.segments.elementAt(i);
            appendDecodedChars(out, decodeChars(segment, 0, segment.length));
        }

    }

    private void appendRange(TextBuffer out, int fromSegment, int fromChar, int toSegment, int toChar) {
        for(int i = fromSegment; i < toSegment; ++i) {
            TextBuffer segment = (TextBuffer)this.segments.elementAt(i);
            appendDecodedChars(out, decodeChars(segment, fromChar, segment.length - fromChar));
            fromChar = 0;
        }

        appendDecodedChars(out, decodeChars((TextBuffer)this.segments.elementAt(toSegment), fromChar, toChar - fromChar));
    }

    public final short lookupEntity() {
        int[] bounds = new int[]{315};
        short[] code = new short[]{0};

        for(int i = 0; i < this.segments.size(); ++i) {
            TextBuffer segment = (TextBuffer)this.segments.elementAt(i);
            char[] chars = this.decodeChars(segment, 0, segment.length);
            CharSlice text = new CharSlice(chars);
            if (ArrayParser.matchEntity(text, EntityTable.table, bounds, code)) {
                break;
            }
        }

        return code[0];
    }

    private boolean loadNextSegment() {
        this.currentSegment = null;
        LayoutPosition entry = this.source.readEntry(this.placeIndex);
        if (entry != null) {
            if (this.segments.size() > 0) {
                TextBuffer merged = new TextBuffer(this.totalLength());
                this.appendSegments(merged);
                this.segments.setSize(0);
                this.segments.addElement(merged);
            }

            this.start = entry.lastResult;
            this.placeIndex = DictionaryReader.getEndOffset(entry);
            this.currentSegment = new ItemHolder(entry, new TextBuffer(entry.data, 0, entry.count));
            // caches the key at the start position in the segment's end state
            this.decodeCharAt(this.currentSegment.target, this.start, this.currentSegment.target.endPos);
            return true;
        } else {
            return false;
        }
    }

    final boolean formatSegments(TextBuffer out, boolean decodeEntities, boolean stripQuotes) {
        return this.formatLine(out, decodeEntities, stripQuotes, false);
    }

    private boolean formatLine(TextBuffer out, boolean decodeEntities, boolean stripQuotes, boolean append) {
        int last = this.segments.size() - 1;
        int skipped = 0;
        TextBuffer lastSegment = (TextBuffer)this.segments.elementAt(last);
        if (stripQuotes) {
            TextBuffer firstSegment = (TextBuffer)this.segments.elementAt(0);
            char ch;
            if ((ch = this.decodeCharAt(lastSegment, lastSegment.length - 1, null)) == '\'' || ch == '"') {
                if (lastSegment.length == 1) {
                    this.segments.removeElementAt(last);
                    --last;
                    if (last < 0) {
                        lastSegment = null;
                    } else {
                        lastSegment = (TextBuffer)this.segments.elementAt(last);
                    }
                } else {
                    --lastSegment.length;
                }
            }

            if (firstSegment.length > 0 && ((ch = this.decodeCharAt(firstSegment, 0, null)) == '\'' || ch == '"')) {
                if (firstSegment.length == 1) {
                    ++skipped;
                    firstSegment.length = 0;
                    if (1 < this.segments.size()) {
                        firstSegment = (TextBuffer)this.segments.elementAt(1);
                    }
                } else {
                    ++firstSegment.start;
                    --firstSegment.length;
                }
            }
        }

        int total;
        if ((total = this.totalLength()) == 0) {
            if (!append) {
                out.clear();
            }

            return true;
        } else if (decodeEntities && total >= 3) {
            int[] range = new int[]{skipped, 0, 0, 0, 0, 0};
            int copySegment = skipped;
            int copyChar = 0;
            boolean[] terminated = new boolean[]{false};
            boolean[] numeric = new boolean[]{false};
            boolean started = false;
            char[] decoded = new char[]{' '};

            while(findEntityEnd(range, terminated, numeric)) {
                int code;
                if (!started) {
                    if (!append) {
                        out.clear();
                    }

                    out.ensureCapacity(total);
                    started = true;
                }

                this.appendRange(out, copySegment, copyChar, range[0], range[1]);
                if ((code = this.decodeEntity(range[4], range[5], range[2], range[3], terminated[0], numeric[0], decoded)) != 0) {
                    if (code == 32767) {
                        this.appendDecodedChar(out, decoded[0]);
                    } else {
                        this.appendDecodedChar(out, ArrayParser.toChar(code));
                    }

                    copySegment = range[2];
                    copyChar = range[3];
                    range[0] = copySegment;
                    range[1] = copyChar;
                } else {
                    copySegment = range[0];
                    copyChar = range[1];
                    range[0] = range[2];
                    range[1] = range[3];
                }
            }

            if (started) {
                if (lastSegment != null) {
                    this.appendRange(out, copySegment, copyChar, last, lastSegment.length);
                }

                return true;
            } else {
                if (last > skipped) {
                    if (!append) {
                        out.clear();
                    }

                    out.grow(total);
                    this.appendSegments(out);
                } else if (append) {
                    TextBuffer first = this.getSegment(0);
                    this.appendChars(out, this.decodeChars(first, 0, first.length));
                } else {
                    out.copyFrom(this.getSegment(0));
                }

                return true;
            }
        } else {
            if (last > skipped) {
                if (!append) {
                    out.clear();
                }

                out.grow(total);
                this.appendSegments(out);
            } else if (append) {
                TextBuffer first = this.getSegment(0);
                this.appendChars(out, this.decodeChars(first, 0, first.length));
            } else {
                out.copyFrom(this.getSegment(0));
            }

            return true;
        }
    }

    private int  leadingCharType(TextBuffer src) {
        if (src.length > 0) {
            char ch;
            // zero-width non-joiner
            if ((ch = decodeCharAt(src, 0, null)) == '\u200c') {
                return 5;
            }
            if (CharClass.isCombining(ch)) {
                return 5;
            }
        }
        return 1;
    }

    public final int appendEntity(TextBuffer out, boolean append) {
        int[] range = new int[]{0, 0, 0, 0, 0, 0};
        boolean[] terminated = new boolean[]{false};
        boolean[] numeric = new boolean[]{false};
        char[] decoded = new char[]{' '};
        int code;
        if (this.findEntityEnd(range, terminated, numeric) && (code = this.decodeEntity(range[4], range[5], range[2], range[3], terminated[0], numeric[0], decoded)) != 0) {
            if (code == 32767) {
                if (!append) {
                    out.clear();
                }

                this.appendChar(out, decoded[0]);
            } else {
                if (code == 165) {
                    return 5;
                }

                if (append) {
                    this.appendChar(out, ArrayParser.toChar(code));
                } else {
                    char[] chars;
                    (chars = new char[1])[0] = ArrayParser.toChar(code);
                    out.clear();
                    this.appendChars(out, chars);
                }
            }

            return this.leadingCharType(out);
        } else {
            this.formatLine(out, false, false, append);
            return this.leadingCharType(out);
        }
    }

    public final int appendPlain(TextBuffer out, boolean append) {
        this.formatLine(out, false, false, append);
        return this.leadingCharType(out);
    }

    private boolean findEntityEnd(int[] range, boolean[] terminated, boolean[] numeric) {
        if (((TextBuffer)this.segments.elementAt(range[0])).length == range[1]) {
            ++range[0];
            range[1] = 0;
        }

        int last = this.segments.size() - 1;
        int lastLength = ((TextBuffer)this.segments.elementAt(last)).length;
        if (range[0] > last) {
            return false;
        }

        int ampSegment = 0;
        int ampChar = 0;
        boolean found = false;
        int state = 1;

        for(int seg = range[0]; seg <= last; ++seg) {
            TextBuffer segment = (TextBuffer)this.segments.elementAt(seg);
            int index = range[1];
            int count;
            if (seg == last) {
                count = lastLength - range[1];
            } else {
                count = segment.length - range[1];
            }

            for(int k = 0; k < count; ++k) {
                char ch = this.decodeCharAt(segment, index++, null);
                if (found) {
                    break;
                }

                switch(state) {
                case 1:
                    if (ch == '&') {
                        ampChar = range[1] + k;
                        ampSegment = seg;
                        range[4] = seg;
                        range[5] = range[1] + k + 1;
                        numeric[0] = false;
                        state = 2;
                    }
                    break;
                case 2:
                    if (ch == ';') {
                        terminated[0] = true;
                        range[2] = seg;
                        range[3] = range[1] + k + 1;
                        found = true;
                        break;
                    }

                    if (ch == '#') {
                        numeric[0] = true;
                        break;
                    }

                    if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9') {
                        break;
                    }

                    terminated[0] = false;
                    range[2] = seg;
                    range[3] = range[1] + k + 1;
                    found = true;
                    break;
                default:
                    break;
                }
            }

            if (found) {
                break;
            }

            range[1] = 0;
        }

        // an unterminated entity runs to the end of the text
        if (!found && state == 2 && (range[4] < last || range[4] == last && range[5] < lastLength)) {
            terminated[0] = false;
            found = true;
            range[2] = last;
            range[3] = lastLength;
        }

        range[0] = ampSegment;
        range[1] = ampChar;
        return found;
    }

    private int  decodeEntity(int segStart, int charStart, int segEnd, int charEnd, boolean terminated, boolean numeric, char[] out) {
        if (terminated) {
            if (charEnd <= 1) {
                --segEnd;
                charEnd = ((TextBuffer)this.segments.elementAt(segEnd)).length + charEnd - 1;
            } else {
                --charEnd;
            }
        }

        if (numeric) {
            int value = 0;
            int state = 1;

            for(int seg = segStart; seg <= segEnd; ++seg) {
                TextBuffer segment = (TextBuffer)this.segments.elementAt(seg);
                int index = charStart;
                int count;
                if (seg == segEnd) {
                    count = charEnd - charStart;
                } else {
                    count = segment.length - charStart;
                }

                for(int k = 0; k < count; ++k) {
                    char ch = this.decodeCharAt(segment, index++, null);
                    switch(state) {
                    case 1:
                        if (ch != '#') {
                            return 0;
                        }

                        state = 2;
                        continue;
                    case 2:
                        if (ch != 'x' && ch != 'X') {
                            break;
                        }

                        state = 4;
                        continue;
                    case 3:
                        break;
                    case 4:
                        if (ch >= '0' && ch <= '9') {
                            value = (value << 4) + (ch - 48);
                            continue;
                        }

                        if (ch >= 'a' && ch <= 'f') {
                            value = (value << 4) + (ch + 10 - 97);
                            continue;
                        }

                        if (ch >= 'A' && ch <= 'F') {
                            value = (value << 4) + (ch + 10 - 65);
                            continue;
                        }

                        return 0;
                    default:
                        continue;
                    }

                    if (ch < '0' || ch > '9') {
                        return 0;
                    }

                    value = value * 10 + (ch - 48);
                }

                charStart = 0;
            }

            int code = 0;
            if (value < 160) {
                value = Charset.toUnicode(value);
            }

            if (value == 32 || value >= 9 && value <= 13) {
                value = 32;
            }

            if (value < 65535) {
                code = ArrayParser.lookupCode(value);
            }

            if (code == 0) {
                out[0] = (char)value;
                return 32767;
            } else {
                return code;
            }
        }

        int[] bounds = new int[]{368};
        short[][] table = ArrayParser.table;
        short[] code = new short[]{0};

        for(int seg = segStart; seg < segEnd; ++seg) {
            TextBuffer segment = (TextBuffer)this.segments.elementAt(seg);
            CharSlice text = new CharSlice(this.decodeChars(segment, charStart, segment.length - charStart));
            if (ArrayParser.findEntity(text, table, bounds, code)) {
                return code[0];
            }

            charStart = 0;
        }

        TextBuffer lastSegment = (TextBuffer)this.segments.elementAt(segEnd);
        CharSlice text = new CharSlice(this.decodeChars(lastSegment, charStart, charEnd - charStart));
        ArrayParser.findEntity(text, table, bounds, code);
        return code[0];
    }

    private char  decodeCharAt(TextBuffer src, int index, DecodeState state) {
        int actualIndex = src.start + index;
        int baseKey;
        int startIndex;

        // resume from a cached key where possible, otherwise from the seed
        if ((baseKey = src.startPos.position) >= 0 && (startIndex = baseKey - src.baseOffset) <= actualIndex) {
            baseKey = src.startPos.key;
        } else if ((baseKey = src.endPos.position) >= 0 && (startIndex = baseKey - src.baseOffset) <= actualIndex) {
            baseKey = src.endPos.key;
        } else {
            startIndex = -1 - src.baseOffset;
            baseKey = this.seed;
        }

        for (int i = startIndex; i < actualIndex; ++i) {
            baseKey = (baseKey + 1864677002) * -701744411;
        }

        if (state != null) {
            state.position = actualIndex + src.baseOffset;
            state.key = baseKey;
        }

        src.startPos.position = actualIndex + src.baseOffset;
        src.startPos.key = baseKey;
        if (actualIndex < 0) {
            return ' ';
        } else {
            return (char) (src.data[actualIndex] ^ baseKey);
        }
    }

    private  char[] decodeChars(TextBuffer src, int index, int count) {
        if (count <= 0)
            return new char[0];
        DecodeState state = new DecodeState();
        char[] result = new char[count];
        result[0] = decodeCharAt(src, index, state);
        int i = src.start + index;
        int key = state.key;
        for (int j = 1; j < count; j++) {
            i++;
            // advance the key stream
            key = (key + 1864677002) * -701744411;
            result[j] = (char) (src.data[i] ^ key);
        }
        return result;
    }

 private void appendDecodedChar(TextBuffer src, char ch) {
        int pos = src.length;
        DecodeState state = new DecodeState();
        decodeCharAt(src, pos - 1, state);
        int key = (state.key + 1864677002) * -701744411;
        src.data[src.start + pos] = (short) (ch ^ key);
        src.length++;
    }

    private void appendDecodedChars(TextBuffer src, char[] in) {
        DecodeState state = new DecodeState();
        decodeCharAt(src, src.length - 1, state);
        int key = state.key;
        int i = 0;
        for (int n = in.length; i < n; i++) {
            key = (key + 1864677002) * -701744411;
            src.data[src.start + src.length + i] = (short) (in[i] ^ key);
        }
        src.length += in.length;
    }

    private void  appendChar(TextBuffer src, char ch) {
        src.grow(1);
        appendDecodedChar(src, ch);
    }

    private void  appendChars(TextBuffer src, char[] in) {
        src.grow(in.length);
        appendDecodedChars(src, in);
    }
    
}
