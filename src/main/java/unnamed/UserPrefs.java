/*
 * Keeps the reader's settings in fields, loaded once from a PropertyStore in the constructor and
 * written back to it by each setter as soon as a value changes. Booleans are stored as the strings
 * 1 and 0, and integers as their decimal strings. The getters only return the fields, so the store
 * is read just once, when a UserPrefs is built.
 */
package unnamed;

public final class UserPrefs {

    // Basic settings
    // ---------------- ---------------- ---------------- ---------------- 
    private String lastBook;
    private boolean openLastBook;
    private int shelfFilter;
    private int searchOption;
    private boolean matchCase;
    private boolean wholeWord;    

    private int fullScreen;
    
    private PropertyStore store;

    
    /**
     * Each property falls back to its default when absent: null for the last book, 1 for the
     * search option and 0 for the rest. A stored value that is not a decimal integer makes
     * Integer.parseInt throw NumberFormatException, so construction fails.
     */
    public UserPrefs(PropertyStore store) {
        this.store = store;

        lastBook = store.getProperty("LastBook", null);

        // Any nonzero number counts as true: a stored 2 reads as true, and setOpenLastBook would
        // write it back as 1.
        openLastBook = Integer.parseInt(store.getProperty("OpenLib", String.valueOf(0))) != 0;
        shelfFilter = Integer.parseInt(store.getProperty("libDetails", String.valueOf(0)));

        searchOption = Integer.parseInt(store.getProperty("SOption", String.valueOf(1)));
        matchCase = Integer.parseInt(store.getProperty("SMatchCase", String.valueOf(0))) != 0;
        wholeWord = Integer.parseInt(store.getProperty("SWholeWord", String.valueOf(0))) != 0;
        
        
        fullScreen = Integer.parseInt(store.getProperty("FullScreen", String.valueOf(0)));
    }
    
    
    // Properties
    // ---------------- ---------------- ---------------- ---------------- 
    public final String getLastBook() {
        return lastBook;
    }
    /**
     * Every setter writes the store on each call, even when the value is unchanged.
     */
    public final void setLastBook(String lastBook) {
        this.lastBook = lastBook;
        store.setProperty("LastBook", lastBook);
    }
    
    public final boolean isOpenLastBook() {
        return openLastBook;
    }
    public final void setOpenLastBook(boolean openLastBook) {
        this.openLastBook = openLastBook;
        store.setProperty("OpenLib", openLastBook ? String.valueOf(1) : String.valueOf(0));
    }

    public final int getShelfFilter() {
        return shelfFilter;
    }
    public final void setShelfFilter(int shelfFilter) {
        this.shelfFilter = shelfFilter;
        store.setProperty("libDetails", String.valueOf(this.shelfFilter));
    }

    public final int getSearchOption() {
        return searchOption;
    }
    public final void setSearchOption(int searchOption) {
        this.searchOption = searchOption;
        store.setProperty("SOption", String.valueOf(this.searchOption));
    }

    public final boolean isMatchCase() {
        return matchCase;
    }
    public final void setMatchCase(boolean matchCase) {
        this.matchCase = matchCase;
        store.setProperty("SMatchCase", this.matchCase ? String.valueOf(1) : String.valueOf(0));
    }

    public final boolean isWholeWord() {
        return wholeWord;
    }
    public final void setWholeWord(boolean wholeWord) {
        this.wholeWord = wholeWord;
        store.setProperty("SWholeWord", this.wholeWord ? String.valueOf(1) : String.valueOf(0));
    }
    
    
    public final int getFullScreen() {
        return fullScreen;
    }
    public final void setFullScreen(int fullScreen) {
        this.fullScreen = fullScreen;
        store.setProperty("FullScreen", String.valueOf(fullScreen));
    }

}
