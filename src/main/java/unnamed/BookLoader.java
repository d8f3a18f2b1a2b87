package unnamed;

public final class BookLoader {

    private IndexFile book;
    
    
    /**
     * Opens an existing IndexFile.
     */
    public final void openBook(IndexFile newBook, String ebookId) {
        this.book = newBook;
        if ((ebookId == null) || (ebookId.equals(""))) {
            throw new IllegalArgumentException("The eBookIdentifier should not be NULL");
        }
        new RecordDecoder(book);
    }

}
