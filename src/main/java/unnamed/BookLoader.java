/*
 * Stores the given WordSearcher, rejects a null or empty eBook identifier, and then builds a
 * RecordDecoder over the stored book.
 */
package unnamed;

public final class BookLoader {

    private WordSearcher book;
    
    
    /**
     * Opens an existing WordSearcher.
     */
    public final void openBook(WordSearcher newBook, String ebookId) {
        this.book = newBook;
        // The book field is assigned before this check, so it stays set even when the exception is
        // thrown.
        if ((ebookId == null) || (ebookId.equals(""))) {
            throw new IllegalArgumentException("The eBookIdentifier should not be NULL");
        }
        new RecordDecoder(book);
    }

}
