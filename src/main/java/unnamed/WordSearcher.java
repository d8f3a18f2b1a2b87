package unnamed;

import java.io.EOFException;
import java.util.Vector;

public final class WordSearcher
{
    private int                      loadedBlock;           
    private LookupTable              recordIndex;           
    private final PdbReader          source;
    private final int                baseOffset;            
    final CollatorData        masterIndex;              
    private WordSearcher             subSearcher;           
    private byte[]                   blockData;             
    private int                      cachedOffset = -1;     

    public WordSearcher(final PdbReader reader, final int firstrecid)
            throws ContentException
    {
        this.source = reader;
        final byte[] data = this.source.getRecord(firstrecid);
        this.baseOffset = firstrecid;
        this.masterIndex = new CollatorData(data);
        if (!this.masterIndex.readHeader())
            throw new ContentException("error init master");
        this.loadedBlock = -1;
        this.recordIndex = null;
        this.subSearcher = null;
    }

    public final boolean openSubIndex(final int encsubrec)
    {
        if (encsubrec < 0)
            return false;
        try
        {
            this.subSearcher = new WordSearcher(this.source, encsubrec);
        }
        catch (ContentException e)
        {
            this.subSearcher = null;
            return false;
        }
        if (this.subSearcher.masterIndex.keyType != 2)
        {
            this.subSearcher = null;
            return false;
        }
        return true;
    }

    private void seekEntry(final MutablePoint pos) throws ContentException
    {
        this.loadRecordIndex(pos.x);
        if (pos.y >= this.recordIndex.getEntryCount())
            throw new ContentException(
                    "bad entry requested in the record index");
    }

    private void loadRecordIndex(final int recidx) throws ContentException
    {
        if (recidx != this.loadedBlock)
        {
            this.loadedBlock = recidx;
            byte[] data;
            if ((data = this.source
                    .getRecord(this.baseOffset + this.loadedBlock)) != null)
            {
                this.recordIndex = new LookupTable(data);
                if (!this.recordIndex.readHeader())
                {
                    throw new ContentException("index init exception");
                }
            }
            else
            {
                throw new ContentException("bad record index");
            }
        }
    }

    public final boolean advancePosition(final MutablePoint from_pos,
            final int delta)
    {
        int blockIdx = from_pos.x;
        int offsetWithinBlock;
        if ((offsetWithinBlock = from_pos.y + delta) < 0)
        {
            int k;
            for (--blockIdx, k = blockIdx - 1; k >= 0; --k, --blockIdx)
            {
                try
                {
                    offsetWithinBlock += this.masterIndex
                            .readCharAt(k);
                }
                catch (EOFException eof)
                {
                    return false;
                }
                if (offsetWithinBlock >= 0)
                {
                    from_pos.set(blockIdx, offsetWithinBlock);
                    return true;
                }
            }
        }
        else
        {
            int k;
            for (k = blockIdx - 1; k < this.masterIndex.getEntryCount(); ++k)
            {
                int entryLen;
                try
                {
                    entryLen = this.masterIndex.readCharAt(k);
                }
                catch (EOFException eof)
                {
                    return false;
                }
                if (offsetWithinBlock >= entryLen)
                {
                    offsetWithinBlock -= entryLen;
                    ++blockIdx;
                }
                else
                {
                    from_pos.set(blockIdx, offsetWithinBlock);
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean normalizePosition(final MutablePoint pos)
    {
        return this.advancePosition(pos, 0);
    }

    public final boolean searchWord(final String word,
            final MutablePoint result_pos, final boolean return_at_exact,
            final boolean lowest_index) throws ContentException
    {
        char[] target;
        if (this.masterIndex.unicodeFlag)
        {
            target = CharClass.normalize(word,
                    this.masterIndex.sortFlagsMode != 0, null);
        }
        else if (this.masterIndex.sortCount > 0)
        {
            target = this.masterIndex.encodeString(word);
        }
        else
        {
            target = word.toCharArray();
        }
        return this.searchChars(target, result_pos, false, true);
    }

    private boolean searchChars(final char[] target,
            final MutablePoint result_pos, final boolean return_at_exact,
            final boolean lowest_index) throws ContentException
    {
        try
        {
            int blockIdx = this.masterIndex
                    .binarySearch(target, this.masterIndex);
            if (blockIdx >= this.masterIndex.entryCount)
                blockIdx = this.masterIndex.entryCount - 1;
            this.loadRecordIndex(++blockIdx);
            final int entryIdx = this.recordIndex.binarySearch(
                    target, this.masterIndex);
            result_pos.set(blockIdx, entryIdx);
            if (entryIdx >= this.recordIndex.entryCount)
                return false;
            final boolean exact = this.recordIndex
                    .compareAt(target, entryIdx, this.masterIndex) == 0;
            if (exact && !return_at_exact)
            {
                boolean stop_now = false;
                MutablePoint pos = result_pos.copy();
                while (!stop_now)
                {
                    try
                    {
                        stop_now = !this.matchesAdjacent(pos, !lowest_index);
                    }
                    catch (EOFException eof)
                    {
                        stop_now = true;
                    }
                    if (!stop_now) result_pos.copyFrom(pos);
                }
            }
            return exact;
        }
        catch (EOFException eof)
        {
            throw new ContentException("An error occur during the search");
        }
    }

    public final boolean collectMatches(final String query,
            final Vector results, final boolean include_derived)
            throws ContentException
    {
        boolean overall_has_results = false;
        final MutablePoint entryPos = new MutablePoint();
        final RecordDecoder decoder = new RecordDecoder(this);
        final boolean found = this
                .searchWord(query, entryPos, false, true);
        if (found)
        {
            overall_has_results = true;
            try
            {
                boolean cont = true;
                SearchContext.getInstance();
                MutablePoint cur = entryPos.copy();
                while (cont)
                {
                    addMatch(cur, results, decoder, -1, 2, false);
                    try
                    {
                        cont = this.matchesAdjacent(cur, true);
                    }
                    catch (EOFException eof)
                    {
                        cont = false;
                    }
                    catch (ContentException ce)
                    {
                        cont = false;
                    }
                }
            }
            catch (ContentException ce)
            {
            }
            catch (EOFException eof)
            {
            }
        }
        if (include_derived)
        {
            int mode = 0;
            if (this.subSearcher != null)
            {
                final RecordDecoder symdec = new RecordDecoder(
                        this.subSearcher);
                SearchContext.getInstance();
                final MutablePoint pos3 = new MutablePoint();
                final boolean item3 = symdec.findSymbol(pos3, (byte) 27);
                final MutablePoint pos2 = new MutablePoint();
                final boolean item2 = symdec.findSymbol(pos2, (byte) 11);
                final MutablePoint pos = new MutablePoint();
                final boolean item1 = symdec.findSymbol(pos, (byte) 7);
                if (item2 | item1)
                {
                    mode = 1;
                }
                else if (item3)
                {
                    mode = 2;
                }
            }
            switch (mode)
            {
                case 1:
                    try
                    {
                        final boolean sub_found = this
                                .collectSubMatches(query, results, decoder);
                        overall_has_results |= sub_found;
                    }
                    catch (ContentException ce)
                    {
                    }
                    catch (EOFException eof)
                    {
                    }
                    break;
                case 2:
                    try
                    {
                        final boolean rule_found = this
                                .collectDiacriticMatches(query, results, decoder);
                        overall_has_results |= rule_found;
                    }
                    catch (ContentException ce)
                    {
                    }
                    catch (EOFException eof)
                    {
                    }
                    break;
            }
        }
        return overall_has_results;
    }

    private boolean collectSubMatches(final String query,
            final Vector results, final RecordDecoder decoder)
            throws EOFException, ContentException
    {
        boolean added_any = false;
        boolean reached_end = false;
        MutablePoint pos = new MutablePoint();
        int[] offs = new int[0];
        if (this.subSearcher == null) return false;
        int prefixLen;
        if ((prefixLen = this.masterIndex.getPrefixLength(query
                .toCharArray())) <= 2) return false;
        if (prefixLen > 256) prefixLen = 256;
        final RecordDecoder symdec = new RecordDecoder(this.subSearcher);
        final RecordDecoder symdec2 = new RecordDecoder(this.subSearcher);
        SearchContext.getInstance();
        int window = prefixLen - 2;
        while (!reached_end)
        {
            final char[] schars = new char[window];
            System.arraycopy(query.toCharArray(),
                    prefixLen - window, schars, 0, window);
            boolean sub_found;
            try
            {
                sub_found = this.subSearcher.searchChars(schars, pos,
                        false, true);
            }
            catch (ContentException e)
            {
                sub_found = false;
            }
            if (sub_found)
            {
                final MutablePoint pos2 = pos.copy();
                symdec2.findSymbol(pos2, (byte) 24);
                int sym = 7;
                boolean first_pass = true;
                while (true)
                {
                    if (!first_pass)
                    {
                        if (sym == 7)
                            sym = 11;
                        else
                            break;
                    }
                    first_pass = false;
                    boolean at_end = !symdec.findSymbol(pos.copy(), (byte) sym);
                    if (!at_end) if ((offs = symdec.readOffsets(true)) == null)
                        at_end = true;
                    while (!at_end)
                    {
                        final byte[] subw = this.subSearcher.readValueByOffsets(
                                offs[0], offs[1]);
                        final char[] sarray = (subw == null) ? null : CharClass
                                .decode(subw, 0, subw.length,
                                        this.subSearcher.masterIndex.codePage).toCharArray();
                        if (sarray != null)
                        {
                            final char[] nquery = new char[prefixLen
                                    - window + sarray.length];
                            System.arraycopy(query.toCharArray(), 0, nquery,
                                    0, prefixLen - window);
                            System.arraycopy(sarray, 0, nquery,
                                    prefixLen - window, sarray.length);
                            final MutablePoint npos = new MutablePoint();
                            boolean found = this.searchWord(new String(
                                    nquery), npos, false, true);
                            while (found)
                            {
                                if (addMatch(npos, results,
                                        decoder, sym, 3, true))
                                    added_any = true;
                                try
                                {
                                    found = this.matchesAdjacent(npos, true);
                                }
                                catch (EOFException eof)
                                {
                                    found = false;
                                }
                            }
                        }
                        if ((offs = symdec.readOffsets(true)) == null)
                            at_end = true;
                    }
                }
            }
            reached_end = window == 0;
            --window;
        }
        return added_any;
    }

    private boolean collectDiacriticMatches(final String query,
            final Vector results, final RecordDecoder decoder)
            throws EOFException, ContentException
    {
        final MutablePoint pos = new MutablePoint();
        boolean added_any = false;
        if (this.subSearcher == null)
            return false;
        final char[] qchars = query.toCharArray();
        final int prefixLen = this.masterIndex.getPrefixLength(qchars);
        final char[] word = new char[prefixLen];
        System.arraycopy(qchars, 0, word, 0, prefixLen);
        final RecordDecoder ruleDecoder = new RecordDecoder(this.subSearcher);
        // try every kind of rule pattern in turn
        for (int rule = 0; rule < 23; ++rule)
        {
            if (this.matchRule(ruleDecoder, decoder, results, pos, word, rule))
                added_any = true;
        }
        return added_any;
    }

    private boolean matchRule(final RecordDecoder ruleDecoder,
            final RecordDecoder decoder, final Vector results,
            final MutablePoint pos, final char[] word, final int rule)
            throws EOFException, ContentException
    {
        final int length = word.length;
        boolean matched = false;
        final char[] pattern = new char[30];
        final MatchResult res = new MatchResult(this);
        res.dirty = false;
        res.length = 1;
        switch (rule)
        {
            case 0:
                pattern[0] = '\u0002';
                if (length < 29)
                    res.position = length + 1;
                else
                    res.position = 30;
                reverseCopy(word, pattern, 1, res.position - 1);
                break;
            case 1:
                pattern[0] = '\u0003';
                res.position = 1;
                break;
            case 2:
                pattern[0] = '\u0001';
                if (length < 29)
                    res.position = length + 1;
                else
                    res.position = 30;
                System.arraycopy(word, 0, pattern, 1, res.position - 1);
                break;
            case 3:
                pattern[0] = '\u0004';
                res.position = 1;
                break;
            case 4:
                pattern[0] = '\n';
                res.position = 1;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                this.encodeSegment(res, rule - 4, pattern, 30, word, length);
                break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                pattern[0] = (char) (rule - 3);
                pattern[1] = '\u0003';
                res.position = 2;
                res.length = 2;
                break;
            default:
                break;
        }
        if (!res.dirty)
        {
            do
            {
                final char[] key = new char[res.position];
                System.arraycopy(pattern, 0, key, 0, res.position);
                this.subSearcher.searchChars(key, pos, false, true);
                for (boolean found = this.subSearcher.normalizePosition(pos); found;
                        found = this.subSearcher.advancePosition(pos, 1))
                {
                    final String entry = this.subSearcher.getWord(pos);
                    final char[] entryChars = entry.toCharArray();
                    int headLen = entry.length();
                    char next;
                    // stop once the entry continues with a plain character instead of a rule marker
                    if (res.position > res.length && res.position < headLen
                            && (next = entryChars[res.position]) != '\u0002'
                            && next != '\u0003' && next != '\u0001'
                            && next != '\u0004'
                            && (next < '\n' || next > '\u0013'))
                        break;
                    if (res.position < headLen)
                        headLen = res.position;
                    final char[] head = new char[headLen];
                    System.arraycopy(entryChars, 0, head, 0, headLen);
                    if (this.masterIndex.compareKeys(head, key) != 0)
                        break;
                    if (this.checkCandidate(ruleDecoder, decoder, results,
                            pos, word))
                        matched = true;
                }
                res.position--;
            }
            while (res.position > res.length);
        }
        return matched;
    }

    private boolean checkCandidate(final RecordDecoder ruleDecoder,
            final RecordDecoder decoder, final Vector results,
            final MutablePoint pos, final char[] word)
            throws EOFException, ContentException
    {
        boolean added = false;
        final MutablePoint npos = new MutablePoint();
        SearchContext.getInstance();
        final MutablePoint rulePos = pos.copy();
        if (ruleDecoder.findSymbol(rulePos, (byte) 27))
        {
            final char[] rule = this.subSearcher.getWord(pos).toCharArray();
            final char[] candidate = applyRule(word, rule);
            boolean found = false;
            if (candidate != null && candidate.length > 0)
                found = this.searchChars(candidate, npos, false, true);
            if (found)
            {
                boolean shared = false;
                do
                {
                    final MutablePoint dpos = npos.copy();
                    if (decoder.findSymbol(dpos, (byte) 42))
                    {
                        int[] offs;
                        // look for an id that both the candidate and the rule refer to
                        while (!shared && (offs = decoder.readOffsets(true)) != null)
                        {
                            final int id = offs[0];
                            int[] ruleOffs;
                            while (!shared
                                    && (ruleOffs = ruleDecoder.readOffsets(true)) != null)
                            {
                                final int ruleId = ruleOffs[0];
                                if (id == ruleId)
                                    shared = true;
                                if (ruleId > id)
                                    break;
                            }
                            ruleDecoder.rewindSymbol((byte) 27);
                        }
                    }
                }
                while (!shared && this.matchesAdjacent(npos, true));
                if (shared)
                {
                    addMatch(npos, results, decoder, -1, 3, false);
                    added = true;
                }
            }
        }
        return added;
    }

    /**
     * Builds the base form of a word from a rule entry: '\u0001' and '\u0004'
     * introduce the characters expected at the start and at the end of the
     * word, '\u0002'/'\u0003' switch between matched and literal characters,
     * and '\n'..'\u0013' copy up to 0..9 characters from the word's end.
     * Returns null if the word does not fit the rule.
     */
    private static char[] applyRule(final char[] word, final char[] rule)
    {
        boolean ok = true;
        final int wordLen = word.length;
        final int ruleLen = rule.length;
        if (word == null)
            return null;
        if (rule == null)
        {
            final char[] copy = new char[word.length];
            System.arraycopy(word, 0, copy, 0, word.length);
            return copy;
        }
        int endCount = 0;
        int startCount = 0;
        int split = ruleLen;
        boolean inStart = false;
        for (int i = 0; i < ruleLen; ++i)
        {
            if (rule[i] == '\u0002' || rule[i] == '\u0003'
                    || rule[i] >= '\n' && rule[i] <= '\u0013')
            {
                split = i;
                break;
            }
            if (rule[i] == '\u0004')
                inStart = false;
            else if (rule[i] == '\u0001')
                inStart = true;
            else if (inStart)
                startCount++;
            else
                endCount++;
        }
        final StringBuffer buffer = new StringBuffer();
        int consumed = 0;
        boolean literal = false;
        for (int i = split; i < ruleLen; ++i)
        {
            if (rule[i] == '\u0003')
            {
                literal = true;
            }
            else if (rule[i] == '\u0002')
            {
                literal = false;
            }
            else if (rule[i] >= '\n' && rule[i] <= '\u0013')
            {
                final int count = rule[i] - 10;
                for (int k = 0; k < count && wordLen > consumed; ++consumed, ++k)
                    buffer.append(word[wordLen - consumed - 1]);
            }
            else if (literal)
            {
                buffer.append(rule[i]);
            }
            else
            {
                if (consumed >= wordLen
                        || word[wordLen - consumed - 1] != rule[i])
                    ok = false;
                consumed++;
            }
        }
        if (!ok)
            return null;
        for (int i = consumed; i + startCount < wordLen; ++i)
            buffer.append(word[wordLen - i - 1]);
        boolean hasEnd = false;
        int endPos;
        for (endPos = 0; endPos < split && !hasEnd; ++endPos)
        {
            if (rule[endPos] == '\u0001')
                hasEnd = false;
            else if (rule[endPos] == '\u0004')
                hasEnd = true;
        }
        if (hasEnd)
        {
            for (int k = 0; k < endCount; ++k)
                buffer.append(rule[endCount + endPos - k - 1]);
        }
        boolean hasStart = false;
        int startPos;
        for (startPos = 0; startPos < split && !hasStart; ++startPos)
        {
            if (rule[startPos] == '\u0001')
                hasStart = true;
            else if (rule[startPos] == '\u0004')
                hasStart = false;
        }
        if (hasStart)
        {
            for (int k = 0; k < startCount; ++k)
            {
                if (k >= wordLen || word[k] != rule[startPos + k])
                    ok = false;
            }
        }
        if (!ok)
            return null;
        final char[] result = buffer.toString().toCharArray();
        reverseInPlace(result);
        return result;
    }

    /**
     * Reads a value of the given length; the upper 16 bits of packed select
     * the data record after the index records, the lower 16 bits the offset.
     */
    private byte[] readValueByOffsets(final int length, final int packed)
    {
        final byte[] value = new byte[length];
        final int recOffset = packed >>> 16;
        final int byteOffset = packed & 0xffff;
        if (recOffset >= this.masterIndex.getDataRecordCount())
            return null;
        final int recid = recOffset
                + (this.masterIndex.getEntryCount() + 1 + this.baseOffset);
        if (recid != this.cachedOffset)
        {
            this.cachedOffset = recid;
            this.blockData = this.source.getRecord(this.cachedOffset);
        }
        if (byteOffset + length > this.blockData.length)
            return null;
        for (int i = 0; i < length; ++i)
            value[i] = this.blockData[byteOffset + i];
        return value;
    }

    private static void reverseCopy(final char[] src, final char[] dest,
            final int dest_offset, final int length)
    {
        for (int i = 0; i < length; ++i)
            dest[dest_offset + length - i - 1] = src[i];
    }

    private void encodeSegment(final MatchResult res, final int compression,
            final char[] buffer, final int buffer_avail, final char[] query,
            final int query_length)
    {
        int seg_length;
        boolean overflow = false;
        buffer[0] = (char) (10 + compression);
        buffer[1] = '\u0002';
        if (query_length > compression)
        {
            if (query_length - compression < 28)
                seg_length = query_length + 2 - compression;
            else
                seg_length = 30;
            reverseCopy(query, buffer, 2, seg_length - 2);
        }
        else
        {
            overflow = true;
            seg_length = 2;
        }
        res.dirty = overflow;
        res.position = seg_length;
        res.length = 2;
    }

    private static void reverseInPlace(final char[] s)
    {
        for (int i = 0; i < s.length / 2; ++i)
        {
            final char tmp = s[s.length - i - 1];
            s[s.length - i - 1] = s[i];
            s[i] = tmp;
        }
    }

    private static boolean addMatch(final MutablePoint pos,
            final Vector results, final RecordDecoder decoder,final int ssym,
            final int priority, final boolean unique_sym)
            throws EOFException, ContentException
    {
        boolean unique_dsym = true;
        SearchContext.getInstance();
        final MutablePoint pos2 = pos.copy();
        final boolean hasSymbol = decoder.matchAndAdvance(pos2, (byte) 25);
        if (!unique_sym || !hasSymbol)
        {
            final Vector vres = results;
            int i = 0;
            while (true)
            {
                if (i < vres.size())
                {
                    final RoutedPosition res = (RoutedPosition) vres.elementAt(i);
                    if ((pos2.x == res.target.x)
                            && (pos2.y == res.target.y))
                    {
                        unique_dsym = false;
                        break;
                    }
                    i++;
                }
                else
                    break;
            }
            if (unique_dsym)
            {
                results.addElement(new RoutedPosition(pos2, priority));
                return true;
            }
        }
        return false;
    }

    private boolean matchesAdjacent(final MutablePoint pos,
            final boolean direction) throws EOFException, ContentException
    {
        this.seekEntry(pos);
        final char[] wv = this.recordIndex.readString(
                pos.y, this.masterIndex).toCharArray();
        if (direction)
        {
            if (!this.advancePosition(pos, 1))
                return false;
            this.seekEntry(pos);
            if (this.recordIndex.compareAt(wv, pos.y, this.masterIndex) == 0)
                return true;
        }
        else
        {
            if (!this.advancePosition(pos, -1))
                return false;
            this.seekEntry(pos);
            if (this.recordIndex.compareAt(wv, pos.y, this.masterIndex) == 0)
                return true;
        }
        return false;
    }

    LookupTable getRecordIndex(final int recidx) throws ContentException
    {
        if (recidx == this.loadedBlock)
            return this.recordIndex;
        byte[] data;
        if ((data = this.source
                .getRecord(this.baseOffset + recidx)) != null)
        {
            final LookupTable ssi = new LookupTable(data);
            if (!ssi.readHeader()) throw new ContentException(
                    "index init exception");
            return ssi;
        }
        else
        {
            throw new ContentException("bad record index");
        }
    }

    public final String getWord(final MutablePoint pos)
            throws ContentException
    {
        this.seekEntry(pos);
        try
        {
            return this.recordIndex.readString(pos.y, this.masterIndex);
        }
        catch (EOFException eof)
        {
        }
        return null;
    }

    public final int getEntryIndex(final MutablePoint pos)
    {
        if (pos.x <= 0) return -1;
        int offset = 0;
        int blockpos = pos.y;
        for (int i = 1; i < pos.x; ++i)
        {
            try
            {
                blockpos += this.masterIndex.readCharAt(i - 1);
            }
            catch (EOFException eof)
            {
                return -1;
            }
        }
        return blockpos;
    }
}
