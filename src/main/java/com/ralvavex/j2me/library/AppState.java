package com.ralvavex.j2me.library;

import unnamed.DictionarySearch;
import unnamed.FileStorage;
import unnamed.PropertyStore;
import unnamed.UserPrefs;

/**
 * This class holds the global objects.
 * The method getLibrary() returns the FileStorage object and
 * setLibrary() stores it. Data needed by UI classes like the filter and
 * the last book are stored in userPrefs.
 */

public final class AppState {

    private FileStorage library;		               // library of available e-books
    /**
     * Null until setLibrary runs; callers such as LibraryCanvas.showNotify dereference it without
     * a check.
     */
    private UserPrefs userPrefs;                         // shelf, reader and search preferences
    private PropertyStore config;

    private DictionarySearch session;                    // search session on currently opened book


    private String currentTitle;                          // helps find the title of an active book
    private String currentPath;                           // helps find the path of an active book

    /**
     * The display's foreground and background colours, shared across the whole application
     * rather than per instance.
     */
    public static int foregroundColor = 0;
    public static int backgroundColor = 0;


    public AppState() {
        library = null;
        userPrefs = null;
        // One PropertyStore is created per AppState and kept for its lifetime; each UserPrefs
        // built by setLibrary reads and writes it.
        config = new PropertyStore();
        session = null;
    }

    public final FileStorage getLibrary() { return library; }

    public final void setLibrary(FileStorage library) {
        this.library = library;
        // Each call replaces userPrefs with a new one over the same config.
        userPrefs = new UserPrefs(config);
    }

    /**
     * Gets the user preferences: shelf filter, last book, search options and screen mode.
     */
    public final UserPrefs getUserPrefs() { return userPrefs; }

    /**
     * Returns the current search session.
     */
    public final DictionarySearch getSession() { return session; }

    /**
     * Sets the current search session.
     */
    public final void setSession(DictionarySearch session) { this.session = session; }
    
    /**
     * Return the persistent key-value-store for this app.
     */
    public final PropertyStore getConfig() { return this.config; }
    
    /**
    * Gets the title of the currently opened book.
    * @return The title of the currently opened book.
    */
   public final String getTitle() {
       // Null until setTitle is called.
       return currentTitle;
   }

   /**
    * Sets the title of the currently opened book.
    * @param title The title of the currently opened book.
    */
   public final void setTitle(String title) {
       currentTitle = title;
   }

   /**
    * Gets the path on the phone of currently opened book.
    * @return The path to the book.
    */
   public final String getPath() {
       // Null until setPath is called.
       return currentPath;
   }

   /**
   * Sets the path on the phone of the currently opened book.
   * @param path The path to the book.
   */
   public final void setPath(String path) {
       currentPath = path;
   }
}
