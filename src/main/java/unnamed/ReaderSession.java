/*
 * Keeps one open book and a position inside one of its word-indexed records, so entries can be
 * stepped through, searched and saved. open picks the record from a template, possibly through the
 * book's index. For kind 1 it also builds a list of matching entries that later moves must land
 * on. save and load persist the template followed by the two position ints.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ReaderSession implements Persistable {

    private final FileStorage bookSource;
    private Template target;
    private final MutablePoint position = new MutablePoint();
    private PdbReader resource;
    private WordSearcher reader;
    private RecordDecoder indexReader;
    private int extraIndexes[] = null;

    public ReaderSession(FileStorage bookSource) {
        this.bookSource = bookSource;
    }

    /**
     * The position is reset first, so even a reopen of the same book name and kind, which returns
     * true at once, starts from a reset position.
     */
    public final boolean open(Template target) {
        position.reset();
        Template previous = this.target;
        if (previous != null) {
            if (previous.bookName.equals(target.bookName) && target.kind == previous.kind)
                return true;
            close();
        }
        this.target = target;
        resource = bookSource.openBook(this.target.bookName);
        if (resource == null) {
            close();
            return false;
        }
        int resourceId = this.target.indexRecord;
        try {
            // Kind 0 without an index name uses indexRecord directly. Otherwise the record is
            // resolved through the book's index when the header has a resource index; when that
            // index is negative, it stays indexRecord.
            if (target.kind != 0 || target.indexName != null && !target.indexName.equals("")) {
                byte[] headerRecord = resource.getRecord(0);
                MobiHeader headerData = new MobiHeader(resource.getHeader(), headerRecord);
                if (headerData.resourceIndex >= 0) {
                    WordSearcher indexSearcher = new WordSearcher(resource, headerData.resourceIndex);
                    RecordDecoder indexParser = new RecordDecoder(indexSearcher);
                    if (target.kind == 2) {
                        if (target.term == null || target.term.equals("")) {
                            close();
                            return false;
                        }
                        // Kind 2 needs a non-empty term and uses the record findPrefix gives for
                        // it.
                        resourceId = indexParser.findPrefix(target.term);
                    } else {
                        resourceId = indexParser.findExact(target.indexName);
                        // Kind 1 also needs a term and a key; the key's matches in the term's
                        // record, found with the pair value, become extraIndexes and constrain
                        // every later move.
                        if (target.kind == 1) {
                            if (target.term == null || target.key == null || target.term.equals("")
                                || target.key.equals("")) {
                                close();
                                return false;
                            }
                            int termRecord = indexParser.findPrefix(target.term);
                            if (termRecord < 0) {
                                close();
                                return false;
                            }
                            int pairValue = indexParser.findPairValue(target.term, resourceId);
                            WordSearcher entryReader = new WordSearcher(resource, termRecord + headerData.firstNonBookRecord);
                            RecordDecoder recordReader = new RecordDecoder(entryReader);
                            extraIndexes = recordReader.matchesOf(target.key, (byte)pairValue);
                        }
                    }
                    if (resourceId < 0) {
                        close();
                        return false;
                    }
                    // Shifts the index result by the first non-book record: result 5 with
                    // firstNonBookRecord 300 opens record 305.
                    resourceId += headerData.firstNonBookRecord;
                }
            }
            reader = new WordSearcher(resource, resourceId);
        } catch (BookException e) {
            close();
            return false;
        } catch (ContentException e) {
            close();
            return false;
        }
        indexReader = new RecordDecoder(reader);
        return true;
    }

    public final boolean isOpen() {
        return reader != null;
    }

    public final void close() {
        target = null;
        if (resource != null)
            resource.close();
        resource = null;
        reader = null;
        indexReader = null;
        extraIndexes = null;
    }

    public final boolean skipBy(int skipCount) {
        if (reader == null)
            return false;
        // Moves a copy, so a failed advance or a position outside extraIndexes leaves the saved
        // position unchanged.
        MutablePoint cursor = new MutablePoint(position.x, position.y);
        if (!reader.advancePosition(cursor, skipCount))
            return false;
        if (extraIndexes != null && !indexReader.linkRecord(cursor, extraIndexes))
            return false;
        position.copyFrom(cursor);
        return true;
    }

    public final boolean seekToText(String target) {
        if (reader == null)
            return false;
        try {
            MutablePoint cursor = new MutablePoint(position.x, position.y);
            reader.searchWord(target, cursor, false, true);
            // The found position is kept only if normalizePosition succeeds and, when extraIndexes
            // is set, linkRecord does too.
            if (!reader.normalizePosition(cursor))
                return false;
            if (extraIndexes != null && !indexReader.linkRecord(cursor, extraIndexes))
                return false;
            position.copyFrom(cursor);
            return true;
        } catch (ContentException e) {
        }
        return false;
    }

    public final ItemRecord currentEntry() {
        if (reader == null)
            return null;
        try {
            if (extraIndexes != null && !indexReader.linkRecord(position, extraIndexes))
                return null;
            String headword = reader.getWord(position);
            int entryIndex = -1;
            // Kind 2 lookups report no entry index, giving -1.
            if (target.kind != 2)
                entryIndex = indexReader.findIndex(position);
            return new ItemRecord(headword, entryIndex, 1, target);
        } catch (ContentException e) {
        }
        return null;
    }

    /**
     * Writes the template first and then x and y; load reads them back in this order.
     */
    public final void save(OutputStream outputstream) throws IOException {
        target.write(outputstream);
        DataOutputStream dataoutputstream = new DataOutputStream(outputstream);
        dataoutputstream.writeInt(position.x);
        dataoutputstream.writeInt(position.y);
    }

    public final void load(InputStream inputstream) throws IOException, StateException {
        Template saved = new Template(inputstream);
        // The position is read only after open, because open resets it; a book that no longer
        // opens throws STATE_NOT_AVAILABLE and leaves the two ints unread in the stream.
        boolean opened = open(saved);
        if (!opened)
            throw new StateException(StateException.STATE_NOT_AVAILABLE);
        DataInputStream datainputstream = new DataInputStream(inputstream);
        position.x = datainputstream.readInt();
        position.y = datainputstream.readInt();
    }
}
