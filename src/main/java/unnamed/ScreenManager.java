/*
 * Creates and holds the application's screens and decides which one the Navigator shows. It builds
 * the library canvas and the splash on first use. It opens documents on a background thread
 * through openTask, and it creates reading, selection, choice and search screens on request. The
 * static accessors expose the private fields to other classes in the package, including a way to
 * set the reader canvas.
 */
package unnamed;

import com.ralvavex.j2me.library.MainMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

public final class ScreenManager {
  /**
   * Created lazily by getSettings or assigned through setReaderCanvas; null until one of them
   * runs.
   */
  private ReaderCanvas readerCanvas;
  private MainMidlet midlet;
  private ReaderSession pager;
  private EntryListForm choiceScreen;
  private SearchForm searchForm;
  private com.ralvavex.j2me.library.LibraryCanvas loader;
  private SplashCanvas splash;
  private DictionaryInfo document;
  private Navigator display;
  private Runnable openTask;
  private Runnable closeTask;
  
  public ScreenManager(Navigator navigator, MainMidlet mainMidlet) {
    this.readerCanvas = null;
    this.pager = null;
    this.openTask = new OpenTask(this);
    this.closeTask = new NavigateTask(this);
    this.display = navigator;
    this.midlet = mainMidlet;
  }

  public final void showAlert(Alert alert) {
	 // The first call only creates the library canvas, shows the splash full screen and starts
	 // loadResources, dropping the alert. Later calls show the library canvas with the alert.
	 if (this.loader == null) {
	      this.loader = new com.ralvavex.j2me.library.LibraryCanvas(midlet);

	      splash = new SplashCanvas();
	      splash.setFullScreenMode(true);
	      this.display.showScreen(splash, null);
	      this.loader.loadResources();
		  
	      return;
	    }
	    this.display.showScreen(this.loader, alert);

  }

  public final Displayable createInfoForm(DictionaryInfo bookElement) {
    return new com.ralvavex.j2me.library.InfoForm(bookElement, this.midlet);
  }

  /**
   * Returns the reader canvas as it is when called, while the document opens on a new thread, so
   * the result may be null or the canvas from before.
   */
  public final DisplayScreen openDocument(DictionaryInfo dictionaryInfo) {
    this.document = dictionaryInfo;
    (new Thread(this.openTask)).start();
    return this.readerCanvas;
  }

  /**
   * If the entry cannot be opened, an alert with string 39 is shown and the current page is
   * reloaded. If reloading also fails, the canvas is refreshed and null is returned.
   */
  public final DisplayScreen openSelection(ItemRecord location) {
    try {
      this.readerCanvas.openEntry(location);
      return this.readerCanvas;
    } catch (BookException bookException) {
      this.display.showScreen(new Alert(LocaleStrings.getString(39)), null);

      try {
        this.readerCanvas.reloadPage();
        return this.readerCanvas;
      } catch (BookException bookException2) {
        this.readerCanvas.refresh();
        return null;
      }
    }
  }

  public final DisplayScreen openChoices(ItemRecord[] records) {
    this.choiceScreen = new EntryListForm(this.midlet, records);
    return this.choiceScreen;
  }

  public final DisplayScreen openSearch(Template t) {
    // The ReaderSession is made once from the library storage and then reused. Each call opens the
    // template in it and builds a new SearchForm.
    if (this.pager == null) {
      FileStorage file = this.midlet.getStore().getLibrary();
      this.pager = new ReaderSession(file);
    }
    if (this.pager != null) {
      this.pager.open(t);
      this.searchForm = new SearchForm(this.midlet, this.pager);
      return this.searchForm;
    }
    return null;
  }
  
  
  public final void setProgress(int percent) {
    // splash exists only after the first showAlert call.
    this.splash.setProgress(percent);
  }

  /**
   * Creating the reader canvas here, with the navigator's history, makes the settings available
   * before any document has been opened.
   */
  public final Settings getSettings() {
    if (this.readerCanvas == null) {
      this.readerCanvas = new ReaderCanvas(this.midlet, display.getHistory());
    }
    return this.readerCanvas.getConfig();
  }

  public final ReaderCanvas getReaderCanvas() {
    return this.readerCanvas;
  }

  public final SearchForm getSearchForm() {
    return this.searchForm;
  }

  public final EntryListForm getChoiceScreen() {
    return this.choiceScreen;
  }

  static ReaderCanvas readerCanvasOf(ScreenManager manager) {
    return manager.readerCanvas;
  }

  static ReaderCanvas setReaderCanvas(ScreenManager manager, ReaderCanvas canvas) {
    manager.readerCanvas = canvas;
    return canvas;
  }

  static MainMidlet midletOf(ScreenManager manager) {
    return manager.midlet;
  }

  static Navigator navigatorOf(ScreenManager manager) {
    return manager.display;
  }

  static DictionaryInfo documentOf(ScreenManager manager) {
    return manager.document;
  }

  static Runnable closeTaskOf(ScreenManager manager) {
    return manager.closeTask;
  }

}
