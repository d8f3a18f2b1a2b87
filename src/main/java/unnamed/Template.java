/*
 * Each Template is a fixed record whose text value is passed through substituteKey in both
 * constructors, after key has been set, so any "%key" in the value is replaced by the key. write
 * emits the already substituted value, so a write and read round trip does not bring the
 * placeholder back. Strings travel as length-prefixed modified UTF-8 and ints as four big-endian
 * bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds a book's name, title, index record and languages, and an index search's name, term, key,
 * value, scope and kind. write emits the fields in the same order the stream constructor reads them.
 */
public final class Template {
    Template(final String bookName, final String bookTitle,
            final int indexRecord, final int inputLanguage, final int outputLanguage,
            final String indexName, final String term,
            final String key, final String value,
            final String scope, final int kind) {
        this.bookName = bookName;
        this.bookTitle = bookTitle;
        this.indexName = indexName;
        this.term = term;
        // key must be assigned before value, because substituteKey reads the key field.
        this.key = key;
        this.value = substituteKey(value);
        this.scope = scope;
        this.indexRecord = indexRecord;
        this.inputLanguage = inputLanguage;
        this.outputLanguage = outputLanguage;
        this.kind = kind;
    }

    /**
     * Reads a template from the given stream.
     */
    Template(final InputStream stream) throws IOException {
        final DataInputStream dis = new DataInputStream(stream);
        // The read order must match write exactly; swapping two fields would silently mix them up.
        bookName = dis.readUTF();
        bookTitle = dis.readUTF();
        indexName = dis.readUTF();
        term = dis.readUTF();
        key = dis.readUTF();
        value = substituteKey(dis.readUTF());
        scope = dis.readUTF();
        indexRecord = dis.readInt();
        inputLanguage = dis.readInt();
        outputLanguage = dis.readInt();
        kind = dis.readInt();
    }

    final void write(final OutputStream stream) throws IOException {
        final DataOutputStream dos = new DataOutputStream(stream);
        // writeUTF throws NullPointerException for a null field and UTFDataFormatException when an
        // encoded string exceeds 65535 bytes.
        dos.writeUTF(bookName);
        dos.writeUTF(bookTitle);
        dos.writeUTF(indexName);
        dos.writeUTF(term);
        dos.writeUTF(key);
        dos.writeUTF(value);
        dos.writeUTF(scope);
        dos.writeInt(indexRecord);
        dos.writeInt(inputLanguage);
        dos.writeInt(outputLanguage);
        dos.writeInt(kind);
    }

    /**
     * Replaces each occurrence of the placeholder "%key" (ignoring case) in
     * the given text with the key.
     */
    private String substituteKey(final String str) {
        String value = str;

        // The text is returned unchanged when the key or the text is null or empty.
        if ((key != null) && !key.equals("")) {
            if ((value != null) && !value.equals("")) {
                int i = 0;
                final String patt = "%key";

                do {
                    // Uppercasing both sides makes the match case-insensitive. For example, key
                    // "en" turns "see %KEY and %key" into "see en and en". The search resumes at
                    // i, where the inserted key now starts.
                    i = value.toUpperCase().indexOf(patt.toUpperCase(), i);

                    if (i != -1) {
                        // Splices the key in place of the four placeholder characters.
                        value = new StringBuffer().append(value.substring(0, i))
                                                  .append(key)
                                                  .append(value.substring(i +
                                patt.length(), value.length())).toString();
                    }
                } while (i != -1);
            }
        }

        return value;
    }

    final String bookName;
    final String bookTitle;
    final String scope;
    final String indexName;
    final String term;
    final String key;
    private String value;
    final int outputLanguage;
    final int kind;
    final int indexRecord;
    final int inputLanguage;
}
