/*
 * Owns the state of the one open book and coordinates the helper objects built around it. Each
 * helper receives this controller in its constructor and reaches the private fields through the
 * static get and set bridge methods at the end. Opening runs reset, which releases the batch lock,
 * can save the reading position and drops per-book state, and then openEntry, which builds the
 * reader, record index, parser and outline. Public entry points release the batch lock before
 * switching books and restart it afterwards. save and load store the book path followed by the
 * navigator's session data.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class DocumentController implements Persistable {
	final SessionCodec navigator;
	public final PlaybackController batch;
	public final ViewController history;
	public final PageCounter scroll;
	public final NavigationState events;
	public final ItemManager dataSource;
	public final ReaderBridge layout;
	public final SearchStarter pager;
	public final ScrollController bookmarks;
	private TableLayout currentTable;
	private AbstractParser renderer;
	private final FileStorage storage;
	private final FontFactory fileAccess;
	private final ImageDecoder imageDecoder;
	private final ChecksumCodec textFormat;
	private final Notifier recordSink;
	private final UndoHistory backHistory;
	private FrameStack historyStack;
	private boolean dirty;
	private ItemLayout viewState;
	private Settings config;
	private int backgroundColor;
	private boolean locked;
	private boolean rendering;
	/**
	 * Starts at 0 and is left untouched by reset.
	 */
	int contentStart;
	private Vector pendingRequests;
	private final LineBreaker pool;
	final LayoutNode buffer;
	ItemLayout pageLayout;
	private OpcodeSimulator context;
	/**
	 * Null whenever no book is open; reset closes the reader and then clears this field.
	 */
	DictionaryReader document;
	private DictionaryInfo currentEntry;
	RecordIndex pageSource;
	private BookLoader outline;
	FontInfo[] pages;
	private String searchText;
	private int matchIndex;
	private int highlightColor;
	private int viewWidth;
	private int viewHeight;
	private int offsetX;
	private int offsetY;
	private int defaultSpacing;
	/**
	 * Set to 0 by reset and changed through the bridge set, increment and decrement methods.
	 */
	private int pageNumber;
	private boolean redrawNeeded;

	/**
	 * The helpers are built first and get this controller while the remaining fields still hold
	 * their default values, so the final storage and decoder fields are still null while those
	 * constructors run.
	 */
	public DocumentController(FileStorage storage, FontFactory fileAccess, ImageDecoder imageDecoder, ChecksumCodec textFormat,
			Notifier recordSink, UndoHistory backHistory) {
		this.navigator = new SessionCodec(this);
		this.batch = new PlaybackController(this);
		this.history = new ViewController(this);
		this.scroll = new PageCounter(this);
		this.events = new NavigationState(this);
		this.dataSource = new ItemManager(this);
		this.layout = new ReaderBridge(this);
		this.pager = new SearchStarter(this);
		this.bookmarks = new ScrollController(this);
		this.dirty = false;
		this.viewState = null;
		this.backgroundColor = 0;
		this.locked = false;
		this.rendering = false;
		this.contentStart = 0;
		// Requests for the open book; openEntry empties it each time a book opens.
		this.pendingRequests = new Vector();
		this.outline = null;
		this.searchText = "";
		this.matchIndex = -1;
		this.highlightColor = 0;
		this.renderer = null;
		this.storage = storage;
		this.fileAccess = fileAccess;
		this.imageDecoder = imageDecoder;
		this.pool = new LineBreaker();
		this.textFormat = textFormat;
		this.recordSink = recordSink;
		// A null backHistory falls back to an UndoHistory built with 7.
		this.backHistory = backHistory == null ? new UndoHistory(this, 7) : backHistory;
		this.historyStack = null;
		this.currentTable = null;
		this.document = null;
		this.currentEntry = null;
		this.pageSource = null;
		this.pages = null;
		this.viewWidth = 0;
		this.viewHeight = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		// Stored settings may be missing or incomplete. A missing font face takes the factory
		// default, and an unset size (-1; 0 is Font.SIZE_MEDIUM) becomes 8.
		this.config = ParameterStore.getInstance().getParams();
		if (this.config == null) {
			this.config = new Settings();
		}
		if (this.config.getFontFace() == null) {
			this.config.setFontFace(fileAccess.getDefaultFace());
		}
		if (this.config.getFontSize() < 0) {
			this.config.setFontSize(8);
		}
		this.buffer = new LayoutNode();
	}

	public final DictionaryInfo getCurrentEntry() {
		return this.currentEntry;
	}

	/**
	 * On any failure the state is reset without saving the position. Errors other than
	 * BookException are rethrown as BookException.unknown.
	 */
	private void openEntry(DictionaryInfo entry) throws BookException {
		try {
			this.currentEntry = entry;
			String dictName = entry.getName();
			this.document = new DictionaryReader(dictName, this.storage, this.textFormat);
			this.pageSource = new RecordIndex(this.storage, entry.getName(), this.document.header.name, this.document.header.uniqueId);
			// TagParser.parseAll picks the parser: true selects TagParser, and false falls back to
			// StreamParser.
			if (!TagParser.parseAll(this.document)) {
				this.renderer = new StreamParser(this.document);
			} else {
				this.renderer = new TagParser(this.document);
			}
			// FrameStack ignores this argument; its capacity is fixed at four frames.
			this.historyStack = new FrameStack(4);
			ViewController.rebuild(this.history);
			this.pendingRequests.removeAllElements();
			SessionCodec.runProcess(this.navigator, true);
			NavigationState.restart(this.events);
			// The page layout takes the current view size, so a width and height set earlier
			// through the bridge setters carry over to the new book.
			this.pageLayout = new ItemLayout(this.imageDecoder, this.viewWidth, this.viewHeight);
			// A negative indxRecordOffset means the book has no outline.
			if (this.document.header.indxRecordOffset >= 0) {
				WordSearcher wordSearcher = new WordSearcher(this.document.getDataSource(),this.document.header.indxRecordOffset);
				this.outline = new BookLoader();
				this.outline.openBook(wordSearcher, this.document.getName());
			} else {
				this.outline = null;
			}
		} catch (BookException extendedException) {
			reset(false);
			throw extendedException;
		} catch (Throwable t) {
			reset(false);
			throw new BookException(BookException.unknown);
		}
	}

	/**
	 * Reopens only when nothing is open or the path differs from the open document's name;
	 * reset(true) saves the old book's position first.
	 */
	private void openPath(String path) throws BookException {
		if (this.document == null || !path.equals(this.document.getName())) {
			reset(true);
			openEntry(new DictionaryInfo(path, this.storage));
		}
	}

	/**
	 * Returns whether the saved session loaded; if it did not, a fresh pass is run. The batch lock
	 * is released first and restarted last. A book already open is closed first, its position
	 * saved.
	 */
	public final boolean open(DictionaryInfo entry, boolean z) throws BookException {
		boolean loaded = false;
		reset(true);
		openEntry(entry);
		this.batch.releaseLock();
		loaded = SessionCodec.loadFromBuffer(this.navigator);
		if (!loaded) {
			SessionCodec.finishPass(this.navigator, false);
		}
		this.batch.restart();
		return loaded;
	}

	public final void gotoResult(ItemRecord result) throws BookException {
		Template payload = result.getPayload();
		// Kinds 0 and 1 navigate within a book. Kind 2 sends a copy with the result's title as key
		// and kind 1 to the record sink. Any other kind is ignored.
		if (payload.kind != 0 && payload.kind != 1) {
			if (payload.kind == 2) {
				Template newPayload = new Template(payload.bookName, payload.bookTitle, payload.indexRecord, payload.inputLanguage, payload.outputLanguage,
						payload.indexName, payload.term, result.getTitle(), payload.scope, "", 1);
				this.recordSink.openItem(newPayload);
			}
			return;
		}
		// The lock is released before the book may be swapped and is restarted only after seeking
		// to the result's page.
		this.batch.releaseLock();
		openPath(result.getBookName());
		this.navigator.seekTo(result.getPageNumber(), false, true);
		this.batch.restart();
	}

	/**
	 * Does nothing when no book is open. If reading the search index bytes fails, null is stored
	 * in their place and the page position is still saved.
	 */
	public final void savePosition() {
		if (this.document != null) {
			byte[] searchIndex;
			try {
				searchIndex = this.dataSource.readBytes();
			} catch (IOException ioException) {
				searchIndex = null;
			}
			this.pageSource.updateHeader(this.scroll.getPagePosition(), this.scroll.getCurrentPage(), searchIndex);
			if (this.currentEntry != null) {
				this.currentEntry.setPageInfo(this.scroll.getPagePosition(), this.scroll.getCurrentPage());
			}
		}
	}

	/**
	 * The batch lock is released first. savePosition must run while document and pageSource are
	 * still set, because it returns without saving once document is null and writes through
	 * pageSource.
	 */
	private void reset(boolean savePosition) {
		this.batch.releaseLock();
		this.renderer = null;
		if (savePosition) {
			savePosition();
		}
		if (this.document != null) {
			this.document.close();
		}
		this.currentEntry = null;
		this.document = null;
		this.pageSource = null;
		this.historyStack = null;
		this.pages = null;
		this.pageNumber = 0;
		this.pool.release();
		this.buffer.release();
		this.pageLayout = null;
		this.viewState = null;
	}

	public final void close() {
		reset(true);
	}

	/**
	 * Returns null unless both an entry and a document are open; otherwise it builds the same kind
	 * of Template that DictionarySearch builds for a match.
	 */
	public final Template getDocumentInfo() {
		if (this.currentEntry != null && this.document != null) {
			int recordCount = this.document.header.dictionaryIndex;
			// A dictionaryIndex of 0 or less means there is no info to report.
			if (recordCount <= 0) {
				return null;
			}
			return new Template(this.currentEntry.getName(), this.currentEntry.getTitle(), this.document.header.dictionaryIndex, this.document.header.inputLanguage, this.document.header.outputLanguage, "", "", "", "", "", 0);
		}
		return null;
	}

	/**
	 * Reads document directly, so a book must be open; returns true only when dictionaryIndex is
	 * positive, e.g. 0 or -1 gives false.
	 */
	public final boolean hasIndex() {
		DictionaryReader reader = this.document;
		int recordCount = reader.header.dictionaryIndex;
		if (recordCount <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Reads what save writes: a UTF path, then the navigator's data from the same stream. readUTF
	 * consumes exactly the length-prefixed path, so navigator.load starts at the next byte. A
	 * failure to open the path becomes StateException.OPEN_FAILED.
	 */
	public final void load(InputStream inputStream) throws IOException, StateException {
		this.batch.releaseLock();
		DataInputStream dataInput = new DataInputStream(inputStream);
		try {
			String path = dataInput.readUTF();
			openPath(path);
		} catch (BookException extendedException) {
			throw new StateException(StateException.OPEN_FAILED);
		}
		this.navigator.load(inputStream);
		this.batch.restart();
	}

	/**
	 * Requires an open entry. writeUTF writes a two-byte length and then the modified UTF-8 bytes,
	 * e.g. "book" becomes 0x00 0x04 plus four bytes, and the navigator's data follows on the same
	 * stream.
	 */
	public final void save(OutputStream outputStream) throws IOException {
		DataOutputStream dataOutput = new DataOutputStream(outputStream);
		String path = this.currentEntry.getName();
		dataOutput.writeUTF(path);
		this.navigator.save(outputStream);
	}

	// Accessors used by the helper classes to reach private fields
	static AbstractParser getRenderer(DocumentController controller) {
		return controller.renderer;
	}

	static Vector getPendingRequests(DocumentController controller) {
		return controller.pendingRequests;
	}

	static DictionaryInfo getCurrentEntry(DocumentController controller) {
		return controller.currentEntry;
	}

	/**
	 * Returns the value it stored, as every bridge setter below does, so callers can use it
	 * inline.
	 */
	static int setPageNumber(DocumentController controller, int pageNumber) {
		controller.pageNumber = pageNumber;
		return pageNumber;
	}

	static OpcodeSimulator getContext(DocumentController controller) {
		return controller.context;
	}

	static FrameStack getHistoryStack(DocumentController controller) {
		return controller.historyStack;
	}

	static UndoHistory getBackHistory(DocumentController controller) {
		return controller.backHistory;
	}

	static int getOffsetX(DocumentController controller) {
		return controller.offsetX;
	}

	static int getOffsetY(DocumentController controller) {
		return controller.offsetY;
	}

	static int getViewWidth(DocumentController controller) {
		return controller.viewWidth;
	}

	static int getViewHeight(DocumentController controller) {
		return controller.viewHeight;
	}

	static LineBreaker getPool(DocumentController controller) {
		return controller.pool;
	}

	static int getPageNumber(DocumentController controller) {
		return controller.pageNumber;
	}

	/**
	 * Post-decrement: from 5 it returns 5 and leaves pageNumber at 4.
	 */
	static int decrementPageNumber(DocumentController controller) {
		return controller.pageNumber--;
	}

	static TableLayout getCurrentTable(DocumentController controller) {
		return controller.currentTable;
	}

	static boolean isRedrawNeeded(DocumentController controller) {
		return controller.redrawNeeded;
	}

	static ImageDecoder getImageDecoder(DocumentController controller) {
		return controller.imageDecoder;
	}

	static boolean isDirty(DocumentController controller) {
		return controller.dirty;
	}

	static Settings getConfig(DocumentController controller) {
		return controller.config;
	}

	static int getBackgroundColor(DocumentController controller) {
		return controller.backgroundColor;
	}

	static int getDefaultSpacing(DocumentController controller) {
		return controller.defaultSpacing;
	}

	static ItemLayout getViewState(DocumentController controller) {
		return controller.viewState;
	}

	static Notifier getRecordSink(DocumentController controller) {
		return controller.recordSink;
	}

	/**
	 * Post-increment: from 5 it returns 5 and leaves pageNumber at 6.
	 */
	static int incrementPageNumber(DocumentController controller) {
		return controller.pageNumber++;
	}

	static FontFactory getFileAccess(DocumentController controller) {
		return controller.fileAccess;
	}

	static String getSearchText(DocumentController controller) {
		return controller.searchText;
	}

	static int getMatchIndex(DocumentController controller) {
		return controller.matchIndex;
	}

	static int getHighlightColor(DocumentController controller) {
		return controller.highlightColor;
	}

	// Bridge methods for setting private fields
	static int setMatchIndex(DocumentController controller, int value) {
		controller.matchIndex = value;
		return value;
	}

	static int setViewWidth(DocumentController controller, int value) {
		controller.viewWidth = value;
		return value;
	}

	static int setViewHeight(DocumentController controller, int value) {
		controller.viewHeight = value;
		return value;
	}

	static int setOffsetX(DocumentController controller, int value) {
		controller.offsetX = value;
		return value;
	}

	static int setOffsetY(DocumentController controller, int value) {
		controller.offsetY = value;
		return value;
	}

	static int setDefaultSpacing(DocumentController controller, int value) {
		controller.defaultSpacing = value;
		return value;
	}

	static int setBackgroundColor(DocumentController controller, int value) {
		controller.backgroundColor = value;
		return value;
	}

	static int setHighlightColor(DocumentController controller, int value) {
		controller.highlightColor = value;
		return value;
	}

	static TableLayout setCurrentTable(DocumentController controller, TableLayout table) {
		controller.currentTable = table;
		return table;
	}

	static OpcodeSimulator setContext(DocumentController controller, OpcodeSimulator context) {
		controller.context = context;
		return context;
	}

	static String setSearchText(DocumentController controller, String value) {
		controller.searchText = value;
		return value;
	}

	static boolean setRedrawNeeded(DocumentController controller, boolean value) {
		controller.redrawNeeded = value;
		return value;
	}
}
