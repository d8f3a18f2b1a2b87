/*
 * Returns the text of every row of the wrapped layout node through its cursor.
 */
package unnamed;

public final class BookTextReader {

    private final LayoutNode source;

    public BookTextReader(LayoutNode source) {
        this.source = source;
    }

    final String getFullText() {
        return source.cursor.extractText(0, source.model.rows.size() - 1, 3);
    }

}
