package com.ralvavex.j2me.library;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ActionHandler;
import unnamed.AlertForm;
import unnamed.BitmapHolder;
import unnamed.ChecksumCodec;
import unnamed.DeviceIdProvider;
import unnamed.DictionaryInfo;
import unnamed.FileStorage;
import unnamed.ImageDecoder;
import unnamed.IntSize;
import unnamed.LocaleStrings;
import unnamed.Navigator;

/**
 * This class represents the shelf screen that displays the e-books available on the
 * device.
 */
public final class LibraryCanvas extends Canvas implements ActionHandler, CommandListener {

    private MainMidlet midlet; // reference to midlet (for talking back)

    private BookItem[] items;       // list of e-books to show
    private int[] visibleIndices;   // indexes of shown e-books
    private int itemCount = 0;
    private int visibleCount = 0;

    private Image bookImage, enewsImage;                  // overlay images

    private int dragStartX;                             // helper for drag gesture
    private boolean dragged;                            // helper for drag gesture
    private boolean scrollbarDrag = false;              // indicates whether we are dragging the scrollbar

    private boolean firstShow = true;
    private boolean autoOpened = false;

    private IntSize cellSize;                             // width and height of a cell

    // positions of the 5 visible books
    private SlotPosition[] slots = new SlotPosition[5];
    private int infoLeft, infoTop, infoWidth, infoHeight;   // dimensions of the info box

    private int selected = 0;   // index of selected e-book

    private int width;          // screen width
    private int height;         // screen height

    private Font boldFont, plainFont;           // fonts to use for the text in the info box

    private boolean showingAlert;                       // set once an alert was shown; the shelf is then no longer painted

    private int filter;                                 // helps filter which books to display

    private Command exitCommand, openCommand, readCommand, aboutCommand;
    private Command infoCommand, validateCommand;
    private Command helpCommand;

    /**
     * Create a bookshelf list widget attached to the given top-level application object.
     */
    public LibraryCanvas(MainMidlet midlet) {
        // initialize helper variables
        this.filter = 0;    // start w/ ALL filter
        this.showingAlert = false;
        this.helpCommand = new Command(unnamed.LocaleStrings.getString(159), Command.SCREEN, 16);

        this.width = getWidth();
        this.height = getHeight();

        this.midlet = midlet;
        // Cover cell size comes from screen height with integer division left to right; for height
        // 320, 320*4/7 = 182, so the cell is 182*90/128 = 127 wide and 182-10 = 172 tall.
        this.cellSize = new IntSize(height*4/7*90/128, height*4/7 - 10);
        // Slot coordinates are cover centres. Slots 0 and 4 sit a quarter cell beyond the screen
        // edges and slots 1 and 3 sit on the edges, so only parts of those covers show.
        this.slots[0] = new SlotPosition(-cellSize.width/4, height*2/3 - 40);
        this.slots[1] = new SlotPosition(0, height/2 - 30);
        this.slots[2] = new SlotPosition(width/2, height/3);
        this.slots[3] = new SlotPosition(width, height/2 - 30);
        this.slots[4] = new SlotPosition(width+cellSize.width/4, height*2/3 - 40);

        // The info box is inset to clear the partly visible outer covers; a 127 px cell gives 31+7
        // = 38 px on each side.
        infoLeft = cellSize.width/4 + 7;
        infoWidth = width - 2*infoLeft;
        this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 8);
        this.plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8);
        // Room for up to two bold status lines, the author line and the page line, plus 6 px
        // padding.
        infoHeight = 6+2*boldFont.getHeight()+2*plainFont.getHeight();
        // Centres the box vertically between the bottom of the side covers and the screen bottom.
        // For height 320, covers end at 130+86 = 216, giving 216 + 52 - infoHeight/2.
        infoTop = slots[1].getY()+cellSize.height/2 +
                ((height-(slots[1].getY()+cellSize.height/2)) / 2) - infoHeight/2;

        // create the commands
        exitCommand = new Command(unnamed.LocaleStrings.getString(128), Command.EXIT, 1);
        openCommand = new Command(unnamed.LocaleStrings.getString(206), Command.SCREEN, 2);
        readCommand = new Command(unnamed.LocaleStrings.getString(9), Command.SCREEN, 1);
        aboutCommand = new Command(unnamed.LocaleStrings.getString(0), Command.SCREEN ,5);
        validateCommand = new Command(unnamed.LocaleStrings.getString(4), Command.SCREEN ,3);
        infoCommand = new Command(unnamed.LocaleStrings.getString(11), Command.SCREEN ,4);
        helpCommand = new Command(unnamed.LocaleStrings.getString(12), Command.SCREEN ,16);
        setCommandListener(this);
    }

    /**
     * Receive the list of e-books (loaded asynchronously by LaunchTask) and show them
     * to the user.
     */
    public final void loadItems(DictionaryInfo[] loadedItems) {
        midlet.getController().setProgress(70);

        // load e-book objects into internal list
        this.items = new BookItem[loadedItems.length];
        for(int i=0; i<loadedItems.length; i++) {
            this.items[i] = new BookItem(loadedItems[i]);
        }

        // Sized for the full list so that any filter fits; applyFilter writes at most itemCount
        // entries.
        this.visibleIndices = new int[loadedItems.length];

        // generate cover thumbnails of appropriate size
        ImageDecoder decoder = new ImageDecoder();
        for(int i=0; i<items.length; i++) {
            // Catching Throwable also covers Errors such as OutOfMemoryError, so one bad cover
            // does not stop the list loading. A null thumbnail is later drawn as the placeholder
            // by CoverCache.loadImage.
            try {
                items[i].setThumbnail(items[i].getBook().getPage(decoder, cellSize));
            } catch (Throwable e) {
                // in case of anything going wrong here, simply fall back to using NULL
                items[i].setThumbnail(null);
            }
        }

        // Items are loaded now, so show them!
        if(loadedItems != null) {
            // itemCount is set only after all thumbnails exist; until then paint shows just the
            // message.
            this.itemCount = loadedItems.length;
        }

        midlet.getController().setProgress(80);
        addCommands();

        // Commands that act on the selected book are only offered when there is at least one book.
        if (this.itemCount > 0)
        {
            addCommand(readCommand);
            addCommand(openCommand);
            addCommand(validateCommand);
            addCommand(helpCommand);
        }

        if(this.itemCount > 0) {
            Navigator controller = this.midlet.getController();
            controller.showAlert(null);
        } else {
        	// if there is no content, show an error
        	Alert exitAlert = new Alert(unnamed.LocaleStrings.getString(15), unnamed.LocaleStrings.getString(157), null, AlertType.ERROR);
        	// With FOREVER the alert stays until the user dismisses it.
        	exitAlert.setTimeout(Alert.FOREVER);
        	this.midlet.getController().showAlert(exitAlert);
        }
        repaint();
    }

    /** Display an alert. */
    public final void showAlert(Alert alert) {
        // MIDP ignores addCommand for a command already present, so calling addCommands from here
        // and from loadItems does not duplicate entries.
        addCommands();
        this.showingAlert = true;
        midlet.getController().showAlert(alert);
        repaint();
    }

    private void addCommands() {
    	addCommand(aboutCommand);
    	addCommand(infoCommand);
        addCommand(exitCommand);
    }

    /**
     * Load resources that are needed for the painting of the bookshelf, and start
     * loading the books in the background.
     */
    public final void loadResources() {
        midlet.getController().setProgress(20);
        // The task runs alongside the image loading below, so the list can arrive before the
        // placeholder is set; CoverCache and drawCoverThumbnail both accept a null placeholder.
        LaunchTask task = new LaunchTask(midlet);
        task.setListener(this);
        Thread t = new Thread(task);
        t.start();

        // load graphics needed for shelf UI
        bookImage = unnamed.LocaleStrings.loadImage("book.png");
        CoverCache.setPlaceholder(bookImage);
        enewsImage = unnamed.LocaleStrings.loadImage("enews.png");

        midlet.getController().setProgress(40);
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    // User input handling
    //
    ///////////////////////////////////////////////////////////////////////////

    public final void keyRepeated(int keyCode) {
        // Only left and right repeat; the selection stays within 0..visibleCount-1.
        int action = getGameAction(keyCode);
        if (action == LEFT && selected > 0) {
            selected--;
        } else if (action == RIGHT && selected < visibleCount-1) {
            selected++;
        }
        repaint();
    }

    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == LEFT && selected > 0) {
            selected--;
        } else if (action == RIGHT && selected < visibleCount-1) {
            selected++;
        } else if(keyCode == KEY_NUM1) {   // key '1': jump back five books
            // Anything below 5 goes to the first book, so the selection never becomes negative.
            if (selected > 4) {
                selected = selected-5;
            } else {
                selected = 0;
            }
        } else if(keyCode == KEY_NUM3) {  // key '3': jump forward five books
            // With 10 books, selection 3 moves to 8; from 4 upward it goes to the last book, 9.
            if (selected < (visibleCount-6)) {
                selected = selected+5;
            } else if (visibleCount > 0) {
                selected = visibleCount-1;
            }
        } else if (action == DOWN) {   // switch to the next filter
            // Filters cycle 0 (all), 1, 2, then back to 0.
            if (filter < 2)
                filter++;
            else
                filter = 0;
            // Stored so that showNotify restores the same filter next time.
            midlet.getStore().getUserPrefs().setShelfFilter(filter);
            applyFilter();
        } else if (action == FIRE && visibleCount > 0) {
            // remember the selected book and open it
            midlet.getStore().getUserPrefs().setLastBook(items[visibleIndices[selected]].getBook().getName());
            midlet.getController().openBook(items[visibleIndices[selected]].getBook());
        }
        repaint();
    }

    /** Remember the initial tap for computing the later drag movement. */
    public final void pointerPressed(int x, int y) {
        dragStartX = x;
        dragged = false;
        // The touch zone is the bottom 14 px, wider than the 3 px bar drawn by drawScrollbar.
        if (y > getHeight()-14) {   // user is dragging the scrollbar
            scrollbarDrag = true;
        }
    }

    /**
     * Change the selection if the user swipes the bookshelf to the left or right.
     * Also move the scroll bar if the user pointer is over it.
     */
    public final void pointerDragged(int x, int y)
    {
        if (scrollbarDrag) {  // scrollbar operation
            // Maps x proportionally onto the visible books; with width 240 and 12 books, x = 100
            // gives 1200/240 = 5. The clamp covers x outside the screen.
            selected = (x*visibleCount) / getWidth();
            if (selected < 0) {
                selected = 0;
            } else if (selected > visibleCount-1 && selected > 0) {
                selected = visibleCount-1;
            }
            repaint();
        } else
        if (x < dragStartX-20 && selected < visibleCount-1) {
            selected++;
            dragStartX = x;
            repaint();
            // Marks the gesture as a swipe so that pointerReleased does not also treat it as a
            // tap.
            dragged = true;
        } else if (x > dragStartX+20 && selected > 0) {
            selected--;
            dragStartX = x;
            repaint();
            dragged = true;
        }
    }

    /**
     * Finish a scrollbar drag, or act on a tap onto the selected cover or the info box.
     */
    public final void pointerReleased(int x, int y) {
        if (scrollbarDrag) {  // scrollbar operation
            selected = (x*visibleCount) / getWidth();
            if (selected < 0) {
                selected = 0;
            } else if (selected > visibleCount-1 && selected > 0) {
                selected = visibleCount-1;
            }
            // Only pointerReleased ends a scrollbar drag.
            scrollbarDrag = false;
            repaint();
        } else
        if (!dragged && visibleCount > 0) {
            // The hit area is the centre slot (width/2, height/3) with the cell size around it.
            if ( width/2 - cellSize.width/2 < x && x < width/2 + cellSize.width/2 &&
                 height/3 - cellSize.height/2 < y && y < height/3 + cellSize.height/2) { // user tapped the selected cover
                // Same action as FIRE and the read command: open the selected book.
                midlet.getController().openBook(items[visibleIndices[selected]].getBook());
            } else if (infoLeft < x && x < infoLeft + infoWidth &&  // user tapped the info box
                       infoTop < y && y < infoTop + infoHeight) {
                // Same action as the open command: the book's detail screen.
                midlet.getController().showBookInfo(items[visibleIndices[selected]].getBook());
            }
            dragged = false;
        }
    }



    ///////////////////////////////////////////////////////////////////////////
    //
    // Lifecycle methods
    //
    ///////////////////////////////////////////////////////////////////////////


    /**
     * Construct a list of the books that match the currently active filter,
     * based on the list of all books.
     */
    private void applyFilter() {
        // visibleIndices holds indices into items in ascending order; the entries at visibleCount
        // and beyond are stale. The selection is pulled back to the last visible book, stopping
        // at 0 when none remain.
        int j = 0;
        visibleCount = 0;
        // Filter values must match the overlays in paint: 1 uses bookImage, 2 uses enewsImage.
        if(filter == 1) {
            for(int i = 0; i < itemCount; i++) {
                if(items[i].getBook().isBook()) {
                    visibleIndices[j] = i;
                    j++;
                }
            }
        }
        else if (filter == 2) {
            for(int i = 0; i < itemCount; i++) {
                if(items[i].getBook().isNews()) {
                    visibleIndices[j] = i;
                    j++;
                }
            }
        }
        else {      // ALL filter
            for(int i=0; i < itemCount; i++) {
                visibleIndices[j] = i;
                j++;
            }
        }
        visibleCount = j;
        while(selected > visibleCount-1 && selected > 0) {
            selected--;
        }
    }


    /** Painting of the bookshelf is ready to get started. */
    protected final void showNotify() {
        // get former filter & set it
        filter = midlet.getStore().getUserPrefs().getShelfFilter();
        // The filter must be applied before the search below, which looks only at visible books; a
        // last book hidden by the filter leaves the selection at 0.
        applyFilter();

        // Now lets get the information about the last book and move the
        // selection to this book. This is done only once at startup.
        if(firstShow) {
            int selNo;
            String lastBook =  midlet.getStore().getUserPrefs().getLastBook();
            boolean pointing = true;
            // The loop increments selNo once more after the match before testing pointing, so the
            // match is at selNo-1. A null lastBook never matches, because equals(null) is false.
            for(selNo = 0; selNo < visibleCount && pointing; selNo++) {
                if(items[visibleIndices[selNo]].getBook().getName().equals(lastBook)) {
                    pointing = false;
                }
            }

            if(!pointing) {
                selected = selNo-1;
            }
            else {
                selected = 0;
            }

            if(midlet.getStore().getUserPrefs().isOpenLastBook() && visibleCount > 0) {
                // open last book automatically
                midlet.getController().openBook(items[visibleIndices[selected]].getBook());
                // Makes the next paint return early, without drawing the shelf.
                autoOpened = true;
            }

            firstShow = false;
        }
    }

    /** Paint the visible parts of the bookshelf, and show an explanation on missing books. */
    protected final void paint(Graphics g) {

        // while an alert was shown or there are no books, only show a message
        if (showingAlert || itemCount == 0)
        {
            // The message is drawn at infoTop. autoOpened is cleared so that a later paint is not
            // skipped.
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            g.setColor(0x000000);
            g.drawString(unnamed.LocaleStrings.getString(135), this.width/2, infoTop, Graphics.TOP|Graphics.HCENTER);
            autoOpened = false;
            return;
        }

        if (autoOpened) {
            // skip painting once right after the last book was opened automatically
            autoOpened = false;
            return;
        }

        // paint background
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);

        // paint overlay image top right
        if(filter == 1) { // book
            g.drawImage(bookImage, width, 0, Graphics.RIGHT | Graphics.TOP);
        }
        else if(filter == 2){ // email news
            g.drawImage(enewsImage, width, 0, Graphics.RIGHT | Graphics.TOP);
        }

        // paint the position bar
        drawScrollbar(g);

        // paint the visible e-books
        drawSlot(2, g);
        drawSlot(3, g);
        drawSlot(1, g);
        drawSlot(4, g);
        drawSlot(0, g);

        // now go about the business of painting the active book's information panel
        g.setColor(0xfff7f0);
        g.fillRect(infoLeft, infoTop, infoWidth, infoHeight);
        g.setColor(0x000000);
        // MIDP drawRect covers width+1 by height+1 pixels, so the border surrounds the filled
        // area.
        g.drawRect(infoLeft, infoTop, infoWidth, infoHeight);


        // if in filtering mode, results may be empty and we shouldn't try to display anything
        if(visibleCount > 0) {
            // Now paint the book's status.
            String firstLine = " ";
            String secondLine = " ";
            String temp = " ";
            int wsPos = 0;
            int wsPosOld = 0;

            g.setFont(boldFont);
            // The -8 keeps a 4 px margin on each side of the box.
            if(boldFont.stringWidth(items[visibleIndices[selected]].getBook().getTitle()) < infoWidth -8) {
                g.drawString(items[visibleIndices[selected]].getBook().getTitle(), width/2, infoTop+10, Graphics.HCENTER | Graphics.TOP);
            }
            else {
                // Split the status line into two if to long for one line.
                // Look for a whitespace in the middle to split the line.
                while(boldFont.stringWidth(firstLine) < infoWidth -8 && wsPos != -1) {
                    wsPosOld = wsPos;
                    wsPos = items[visibleIndices[selected]].getBook().getTitle().indexOf(" ", wsPos + 1);
                    firstLine = items[visibleIndices[selected]].getBook().getTitle().substring(0, wsPos + 1);
                }

                // When no space fits, the cut inside the first word grows from 5 characters until
                // the width reaches infoWidth-18.
                if(wsPosOld == 0){  // No whitespace fits, fall back to cut after 5 chars
                    firstLine = "";
                    wsPosOld = 5;
                    while (boldFont.stringWidth(firstLine) < infoWidth -18) {
                        firstLine = items[visibleIndices[selected]].getBook().getTitle().substring(0, wsPosOld);
                        wsPosOld++;
                   }
                   wsPosOld--;
                }

                firstLine = items[visibleIndices[selected]].getBook().getTitle().substring(0, (wsPosOld));
                // The +1 skips the space in the word-split case; a cut inside a word skips nothing.
                secondLine = items[visibleIndices[selected]].getBook().getTitle().substring(
                        items[visibleIndices[selected]].getBook().getTitle().charAt(wsPosOld) == ' ' ? wsPosOld+1 : wsPosOld);

                // If the second line is - due to a very long word - to long for the box,
                // make the line shorter with "..."
                if(boldFont.stringWidth(secondLine) > infoWidth -8) {
                    // Stops at the first prefix that reaches infoWidth-18; i is then one past that
                    // length, so i-2 keeps one character fewer, e.g. 20 → 19 characters plus
                    // "...".
                    int i = 5;
                    while(boldFont.stringWidth(temp) < infoWidth -18) {
                        temp = secondLine.substring(0, i);
                        i++;
                    }
                    secondLine = secondLine.substring(0, i-2) + "...";
                }

                g.drawString(firstLine, width/2, infoTop+2, Graphics.HCENTER | Graphics.TOP);
                g.drawString(secondLine, width/2, infoTop+2+boldFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
            }

            // Now paint the book's authors. If more than one author, they are joined with "&".
            // In case there is no author, the book's format name is shown instead.
            // Make sure the text is short enough for the box.
            String author = items[visibleIndices[selected]].getBook().joinValues("&");
            if(author == "") {
                author = FormatNames.formatName(items[visibleIndices[selected]].getBook());
            }


            if(plainFont.stringWidth(author) > infoWidth -8) {
                int i = 5;
                String temp2 = " ";
                // As above, but i-4 keeps three characters fewer than the first too-wide prefix,
                // e.g. 20 → 17 characters plus "...".
                while(plainFont.stringWidth(temp2) < infoWidth -18) {
                    temp2 = author.substring(0, i);
                    i++;
                }
                author = author.substring(0, i-4) + "...";
            }
            g.setFont(plainFont);
            // In MIDP, anchor 0 means TOP|LEFT.
            g.drawString(author, infoLeft + 15,  infoTop + 5 + 2 * boldFont.getHeight(), 0);

            // Now paint the two page figures of the book.
            // Abbreviate the string if it is too long for the box.
            String strPublish;

            int i = 0;
            // Page figures are shown only for books where isDictionary() is false; otherwise i stays 0
            // and the line is skipped.
            if(!items[visibleIndices[selected]].getBook().isDictionary()) {
                i = DictionaryInfo.pagesFor(items[visibleIndices[selected]].getBook().getSize());
            }
            if(i != 0) {
                int j = 0;
                if(!items[visibleIndices[selected]].getBook().isDictionary()) {
                    j = DictionaryInfo.pagesFor(items[visibleIndices[selected]].getBook().getPageCount());
                }
                String size = DurationFormatter.format(j);
                String length = DurationFormatter.format(i);
                strPublish = LocaleStrings.getFormatted(147, new String[] { size, length });
                // If the localized text is too wide, fall back to the bare "size / length" form.
                if(plainFont.stringWidth(strPublish) > infoWidth -8) {
                    strPublish = size + " / " + length;
                }

                g.drawString(strPublish, infoLeft+10, infoTop+5+2*boldFont.getHeight() + plainFont.getHeight(), 0);
            }
        }

        autoOpened = false;
    }

    /** Paint the book at a given position. */
    private void drawSlot(int slotNo, Graphics g) {
        // Magic numbers (-2):
        // slotNo 2 is the center slot
        int index = selected + slotNo - 2; // index of book to display at that position
        if (index < 0 || index >= visibleCount) {
            return;
        }

        // Real thumbnails get a 1 px grey frame, then a white one, just outside the image;
        // drawRect with w+1 spans w+2 pixels.
        if(items[visibleIndices[index]].getThumbnail() != null) {
            int left = slots[slotNo].getX() - items[visibleIndices[index]].getThumbnail().getWidth()/2;
            int top = slots[slotNo].getY() - items[visibleIndices[index]].getThumbnail().getHeight()/2;
            g.setColor(0x979797);
            g.drawRect(left-1, top-1, items[visibleIndices[index]].getThumbnail().getWidth()+1, items[visibleIndices[index]].getThumbnail().getHeight()+1);
            g.setColor(0xffffff);
            g.drawRect(left-2, top-2, items[visibleIndices[index]].getThumbnail().getWidth()+3, items[visibleIndices[index]].getThumbnail().getHeight()+3);
        }

        drawCoverThumbnail(items[visibleIndices[index]].getThumbnail(), slots[slotNo].getX(), slots[slotNo].getY(),cellSize, g);
    }

    /** Compute and paint the position of the scroll bar, based on total number of books and the selection. */
    private void drawScrollbar(Graphics g) {
        // paint position bar
        int oldColor = g.getColor(),
        y = getHeight() - 3, height= 3;
        g.setColor(0xdfdfff);
        g.fillRect(0, y, getWidth(), height);
        int x1 = 0;
        int x2 = 0;

        if(visibleCount != 0) {
            // The filled part grows with (selected+1)/count; the 3rd of 12 books on 240 px gives
            // 60, and the last book fills the full width.
            x2 = (int) ((selected + 1.0f) / visibleCount * getWidth());
        }

        if (x2 > getWidth()) {
            x2 = getWidth();
        }
        g.setColor(0x5f5fff);
        // x1 is 0, so x2 doubles as the fill width.
        g.fillRect(x1, y, x2, height);
        g.setColor(oldColor);
    }


    private static void drawCoverThumbnail(BitmapHolder thumbnail, int centerX, int centerY, IntSize targetSize, Graphics g) {
        int oldColor = g.getColor();
        IntSize thumbnailSize = new IntSize();
        // loadImage sets thumbnailSize to the size of the image it returns, which is the
        // placeholder's size when it falls back.
        Image thumbnailImage = CoverCache.loadImage(thumbnail, thumbnailSize);
        // Portrait images at least 40 px tall are drawn bare; anything else is centred on a white
        // card with a grey border at the cell size.
        if( (thumbnailSize.width <= thumbnailSize.height)
          && (thumbnailSize.height >= 40) ) {
            if(thumbnailImage != null) {
                g.drawImage(thumbnailImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
            }
            g.setColor(0xaaaaaa);
        } else {
            // paint white background with grey border
            g.setColor(0xffffff);
            g.fillRect(centerX-targetSize.width/2, centerY-targetSize.height/2, targetSize.width-2, targetSize.height-2);
            // center thumbnail
            if ((thumbnailImage != null) && (thumbnailSize.height > 0)) {
                g.drawImage(thumbnailImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
            }
            g.setColor(0xaaaaaa);
            g.drawRect(centerX-targetSize.width/2, centerY-targetSize.height/2, targetSize.width, targetSize.height);
        }
        g.setColor(oldColor);
    }

    /**
     * Handle the commands defined by LibraryCanvas.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand){
            // The last book is saved only when one is visible, so exiting with an empty filter
            // keeps the earlier value.
            if (visibleCount > 0) {
                this.midlet.getStore().getUserPrefs().setLastBook(items[visibleIndices[selected]].getBook().getName());
            }
            midlet.destroyApp(false);
            // In MIDP an application that ends itself must call notifyDestroyed; destroyApp(false)
            // runs the midlet's own cleanup first.
            midlet.notifyDestroyed();
        } else if (command == openCommand && visibleCount > 0) {
            // the following line makes us go to the book's detail screen
            midlet.getController().showBookInfo(items[visibleIndices[selected]].getBook());
        } else if (command == readCommand && visibleCount > 0) {
            // the following lines make us go into the book
            midlet.getStore().getUserPrefs().setLastBook(items[visibleIndices[selected]].getBook().getName());
            midlet.shutdown();
            midlet.getController().openBook(items[visibleIndices[selected]].getBook());
        } else if (command == aboutCommand) {
            // about the reader
        	DeviceIdProvider provider = new DeviceIdProvider(midlet);
        	String pid = ChecksumCodec.appendChecksum(provider.readId());
        	Alert infoAlert = new Alert("about", "Sample reader V6.0.77 \n alpha \n build 77\nPID = "+pid, null, AlertType.INFO);
            infoAlert.setTimeout(Alert.FOREVER);
            this.midlet.getController().showScreen(infoAlert, null);
        } else if (command == infoCommand) {
            // show the info screen
        	DeviceIdProvider provider = new DeviceIdProvider(midlet);
        	ChecksumCodec.appendChecksum(provider.readId());
            boolean active = false;
            if (itemCount > 0)
            	active = true;
            this.midlet.getController().showSettingsMenu(this, active);
        } else
        	// ask for confirmation before removing the selected book
        	if(command == validateCommand && visibleCount > 0){
        	// Action id 1 and this handler tie the dialog's answer to the check in onAction.
        	AlertForm alertDialog = new AlertForm(midlet, 1, "Validation", AlertForm.TYPE_QUESTION, this);
            
        	alertDialog.initYesNo(LocaleStrings.getString(158) + items[visibleIndices[selected]].getBook().getTitle());
        	alertDialog.show();
        	} else
        	// show the help text
        	if(command == helpCommand){
        		Alert aboutAlert = new Alert(unnamed.LocaleStrings.getString(12) + ":", unnamed.LocaleStrings.getString(159), null, AlertType.INFO);
                aboutAlert.setTimeout(Alert.FOREVER);
                this.midlet.getController().showScreen(aboutAlert, null);
        	}
    }

    public final void onAction(int action, boolean positive, AlertForm sender) {
    	// 1 is the confirmation dialog for removing the selected book
    	if(action == 1 && positive)
    	{
    		FileStorage library = midlet.getStore().getLibrary();
    		// An index into the full items list, captured before the array is rebuilt.
    		int indexRemovedItem = visibleIndices[selected];
    		String filePath = items[visibleIndices[selected]].getBook().getName();

    		// Delete the .mbp file
    		String mbpPath = library.mbpPathFor(filePath);
    		// The .mbp side file is deleted first and its result is ignored; the list changes only
    		// if the book file itself is deleted.
    		library.deleteFile(mbpPath);

    		boolean bDeleteSuccessful = library.deleteFile(filePath);

    		if(bDeleteSuccessful)
    		{
    			BookItem tempItems[] = items;
    			items = new BookItem[tempItems.length - 1];
    			// Rebuilds the array without the removed entry; for length 5 and index 2, items
    			// 0–1 are copied, then 3–4 into 2–3.
    			System.arraycopy(tempItems, 0, items, 0, indexRemovedItem);
    			System.arraycopy(tempItems, indexRemovedItem+1, items, indexRemovedItem, (tempItems.length - indexRemovedItem) - 1);
    			// now set the item count of total items.
    			itemCount = items == null ? 0 : items.length;

    			// visibleIndices keeps its original length, which still fits the shorter list.
    			applyFilter();
    			repaint();
    		}
    		else
    		{
    			String szHeader = unnamed.LocaleStrings.getString(15);
    			String szMessage = unnamed.LocaleStrings.getString(156);

    			Alert deleteAlert = new Alert(szHeader + ":", szMessage, null, AlertType.INFO);
    			deleteAlert.setTimeout(Alert.FOREVER);
    			this.midlet.getController().showScreen(deleteAlert, null);
    		}
        }
    }
}
