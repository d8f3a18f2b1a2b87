package com.ralvavex.j2me.library;

import unnamed.BitmapHolder;
import unnamed.DictionaryInfo;

/**
 * Pairs an e-book with its cover thumbnail, so both stay together when a book
 * is removed from the list.
 */
public final class BookItem {

    private DictionaryInfo book;
    /**
     * Null until loadItems sets it, and null again if cover loading failed; a null thumbnail is
     * drawn as the placeholder.
     */
    private BitmapHolder thumbnail;

    public BookItem(DictionaryInfo book) {
        this.book = book;
    }

    public final DictionaryInfo getBook() { return this.book; }
    public final BitmapHolder getThumbnail() { return this.thumbnail; }
    public final void setThumbnail(BitmapHolder thumbnail) { this.thumbnail = thumbnail; }

}
