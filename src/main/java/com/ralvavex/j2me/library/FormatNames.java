/*
 * Picks a localized format label for an e-book by testing its kind in a fixed order: dictionary,
 * then document, then news, with every other book getting a default string.
 */
package com.ralvavex.j2me.library;

import unnamed.DictionaryInfo;
import unnamed.LocaleStrings;

public final class FormatNames {

    // Returns a string with the correct format name.
    public static String formatName(DictionaryInfo book) {
        String formatName;

        // If a book reports more than one kind, the first test that passes decides the label.
        if(book.isDictionary()) {
            formatName = LocaleStrings.getString(149);
        }
        else if(book.isDocument()) {
            formatName = LocaleStrings.getString(151);
        }
        else if(book.isNews()) {
            formatName = LocaleStrings.getString(150);
        }
        else {
            formatName = LocaleStrings.getString(148);
        }

        return formatName;
    }

}
