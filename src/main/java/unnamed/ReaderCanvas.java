/*
 * Presents an opened document on a MIDP canvas and turns keys, pointer gestures and menu commands
 * into calls on the shared DocumentController. paint lets session.history draw the page through
 * GraphicsWrapper, then overlays a state icon and, in screen mode 0, a status bar with the page
 * number and a progress bar. In mode 2 it draws into a swapped off-screen image and rotates it
 * onto the canvas. Input handlers route work to session.batch for page moves, session.layout for
 * text selection, session.dataSource for annotations and session.events for in-page actions. Most
 * handlers then call refreshCommands, which rebuilds the menu from the page's annotations, the
 * current event mode, the back history and the fields screenMode, selecting and selectionLocked.
 */
package unnamed;

import javax.microedition.lcdui.game.Sprite;

/**
 * Main canvas that handles rendering, input handling, commands and just about
 * anything that has to do with presenting an e-book to the user.
 */
public final class ReaderCanvas extends javax.microedition.lcdui.Canvas implements
        ActionHandler, DisplayScreen, javax.microedition.lcdui.CommandListener {

    /**
     * Id handed to the string-input AlertForm that addNoteCommand opens. onAction matches it to
     * store the typed name through createItemFromSource. It must stay different from pageDialogId,
     * because onAction tells the two dialogs apart only by this number.
     */
    private int nameDialogId = 100;

    /**
     * Id of the number-input AlertForm opened by gotoPageCommand and by nothing else. onAction
     * reads that dialog's input as a 1-based page number.
     */
    private int pageDialogId = 200;

    /** Parent midlet. */
    private final com.ralvavex.j2me.library.MainMidlet midlet;

    /** Document session context - holds state shared among subsystems. */
    private DocumentController session;

    /** Delegate painter that translates draw calls to the device canvas. */
    private GraphicsWrapper painter;

    /** Image screen shown before the first page of the document. */
    private ImageCanvas coverScreen;

    /** Cached screen mode for handling full screen. */
    private int screenMode = 0;

    /** Flag for selection mode. */
    private boolean selecting = false;

    /** Flag for locked selection mode. */
    private boolean selectionLocked = false;

    /** Whether the image screen has already been shown. */
    private boolean contentLoaded = false;

    /** Coordinates where the pointer was pressed. */
    private int pressX, pressY;

    /** Time the pointer was pressed, used to tell taps from long presses. */
    private long pressTime;

    /** Flag indicating that scrollbar dragging was activated. */
    private boolean dragBar = false;

    /**
     * The icons below are drawn one at a time at the top-right corner by paint, and all are loaded
     * once in the constructor. linkIcon covers event action types 0, 3 and 4.
     */
    private final javax.microedition.lcdui.Image linkIcon;

    /**
     * Drawn for event action type 1.
     */
    private final javax.microedition.lcdui.Image extLinkIcon;

    /**
     * Drawn for event action type 5.
     */
    private final javax.microedition.lcdui.Image imageModeIcon;

    /**
     * Drawn for event action type 6.
     */
    private final javax.microedition.lcdui.Image infoIcon;

    /**
     * Shown only when the page has a depth-1 annotation and no depth-2 one, because paint lets a
     * note override a bookmark.
     */
    private final javax.microedition.lcdui.Image bookmarkIcon;

    /**
     * Chosen by paint whenever any annotation on the page has depth 2, wherever it sits in the
     * array.
     */
    private final javax.microedition.lcdui.Image noteIcon;

    /**
     * Overrides every other icon while selectionLocked is set.
     */
    private final javax.microedition.lcdui.Image highlightIcon;

    /**
     * Drawn for event action type 7.
     */
    private final javax.microedition.lcdui.Image phoneIcon;

    /**
     * Text last passed to startSearch, reused by the find commands and by SettingsForm.
     */
    private String searchText = "";

    /**
     * Shares priority 1 with the other action commands. commandAction sends it, like
     * displayCommand, openCommand and callCommand, straight to session.events.activate().
     */
    private javax.microedition.lcdui.Command contextCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(172), javax.microedition.lcdui.Command.ITEM, 1);

    /**
     * Its label is a literal rather than a LocaleStrings lookup, and refreshCommands adds it only
     * for event mode 6.
     */
    private javax.microedition.lcdui.Command displayCommand = new javax.microedition.lcdui.Command(
            "display", javax.microedition.lcdui.Command.ITEM, 1);

    /**
     * Added by refreshCommands only for event mode 5.
     */
    private javax.microedition.lcdui.Command openCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(42), javax.microedition.lcdui.Command.ITEM, 1);

    /**
     * Added by refreshCommands only for event mode 7.
     */
    private javax.microedition.lcdui.Command callCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(126), javax.microedition.lcdui.Command.ITEM, 1);

    /**
     * updateFindCommands adds this command for search options 0 and 1. commandAction turns it into
     * option 1, and findPreviousCommand into option 2, when it reruns startSearch with searchText.
     */
    private javax.microedition.lcdui.Command findNextCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(168), javax.microedition.lcdui.Command.ITEM, 2);

    private javax.microedition.lcdui.Command findPreviousCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(169), javax.microedition.lcdui.Command.ITEM, 2);

    /**
     * BACK-typed variant used while screenMode is 0. backAltCommand, ITEM-typed with the same
     * label, takes its place in full-screen modes, and closeBookCommand pairs with
     * closeBookAltCommand the same way.
     */
    private javax.microedition.lcdui.Command backCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(43), javax.microedition.lcdui.Command.BACK, 3);

    private javax.microedition.lcdui.Command backAltCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(43), javax.microedition.lcdui.Command.ITEM, 3);

    /**
     * removeMainCommands leaves this command in place while screenMode is nonzero. refreshCommands
     * adds it only in mode 0 when the back history is empty.
     */
    private javax.microedition.lcdui.Command closeBookCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(44), javax.microedition.lcdui.Command.BACK, 4);

    private javax.microedition.lcdui.Command closeBookAltCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(44), javax.microedition.lcdui.Command.ITEM, 4);

    /**
     * Present only when session.hasIndex() is true. It shows session.getDocumentInfo() through
     * Navigator.showDetail.
     */
    private javax.microedition.lcdui.Command indexCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(41), javax.microedition.lcdui.Command.ITEM, 5);

    /**
     * Opens AnnotationsForm over session.dataSource, with the last annotation of the current page
     * preselected.
     */
    private javax.microedition.lcdui.Command notesCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(45), javax.microedition.lcdui.Command.ITEM, 6);

    /**
     * Shares priority 7 with removeBookmarkCommand, and refreshCommands keeps exactly one of the
     * two in the menu.
     */
    private javax.microedition.lcdui.Command addBookmarkCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(46), javax.microedition.lcdui.Command.ITEM, 7);

    private javax.microedition.lcdui.Command removeBookmarkCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(47), javax.microedition.lcdui.Command.ITEM, 7);

    /**
     * Shares priority 8 with removeNoteCommand. It opens the nameDialogId text dialog, and the
     * typed name is stored on accept.
     */
    private javax.microedition.lcdui.Command addNoteCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(48), javax.microedition.lcdui.Command.ITEM, 8);

    private javax.microedition.lcdui.Command removeNoteCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(50), javax.microedition.lcdui.Command.ITEM, 8);

    /**
     * Shows coverScreen and moves the batch back to the start with restart().
     */
    private javax.microedition.lcdui.Command coverCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(51), javax.microedition.lcdui.Command.ITEM, 10);

    /**
     * Opens the number dialog, whose prompt is formatted with the current page and the page total.
     */
    private javax.microedition.lcdui.Command gotoPageCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(52), javax.microedition.lcdui.Command.ITEM, 11);

    /**
     * Opens SettingsForm seeded with the document title and the last searchText.
     */
    private javax.microedition.lcdui.Command findCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(53), javax.microedition.lcdui.Command.ITEM, 12);

    private javax.microedition.lcdui.Command settingsCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(11), javax.microedition.lcdui.Command.ITEM, 15);

    private javax.microedition.lcdui.Command aboutCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(12), javax.microedition.lcdui.Command.ITEM, 16);

    /**
     * Selection-mode command that runs showSearch on the selected text. highlightCommand removes
     * it once the selection is locked.
     */
    private javax.microedition.lcdui.Command lookupCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(54), javax.microedition.lcdui.Command.ITEM, 1);

    /**
     * Enters selection mode through startSelection. The selection commands then replace the main
     * commands.
     */
    private javax.microedition.lcdui.Command selectionCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(10), javax.microedition.lcdui.Command.ITEM, 4);

    /**
     * The first use locks the selection and applies the highlight colour. The second use goes
     * through resetSelection, which saves the highlight.
     */
    private javax.microedition.lcdui.Command highlightCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(49), javax.microedition.lcdui.Command.ITEM, 2);

    /**
     * CANCEL-typed command that leaves selection mode through endSelection, without saving a
     * highlight.
     */
    private javax.microedition.lcdui.Command exitSelectCommand = new javax.microedition.lcdui.Command(
            LocaleStrings.getString(1), javax.microedition.lcdui.Command.CANCEL, 5);

    /**
     * Builds the session first, because the painter is created from the Settings that
     * session.history returns. It then sizes the layout for the stored screen mode and loads the
     * icons, which are final fields and must be set here.
     */
    public ReaderCanvas(com.ralvavex.j2me.library.MainMidlet midlet, UndoHistory config) {
        new javax.microedition.lcdui.Command( ">>>DEBUG",
                javax.microedition.lcdui.Command.ITEM, 30 );
        Settings settings;

        this.midlet = midlet;
        // Routes every command added to this canvas to commandAction.
        setCommandListener( this );

        FontFactory fontProvider = new FontFactory();
        ImageDecoder imageProvider = new ImageDecoder();
        DeviceIdProvider deviceId = new DeviceIdProvider( this.midlet );
        Notifier notifier = new Notifier(this);
        // The controller receives the library from the midlet store plus new font, image,
        // device-id and notifier helpers. The notifier is given this canvas.
        session = new DocumentController(this.midlet.getStore().getLibrary(), fontProvider,
                imageProvider, deviceId, notifier, config);

        settings = session.history.getState();
        painter = new GraphicsWrapper(settings);

        // The stored full-screen preference (0, 1 or 2) is cached in screenMode and decides the
        // layout size below. Any nonzero mode hides the system UI.
        screenMode = this.midlet.getStore().getUserPrefs().getFullScreen();
        setFullScreenMode( screenMode != 0 );
        // Mode 2 passes height as the width because paint draws the page into an off-screen image
        // that is rotated by 90 degrees onto the canvas.
        if( screenMode == 2 ) {
            session.history.updateSize( getHeight(), getWidth() );
        } else if( screenMode == 1 ) {
            session.history.updateSize( getWidth(), getHeight() );
        } else { // leave room for the status bar
            session.history.updateSize( getWidth(), getHeight() - 11 );
        }

        // Each icon is loaded by LocaleStrings.loadImage, keyed by its resource file name.
        linkIcon = LocaleStrings.loadImage( "link.png" );
        extLinkIcon = LocaleStrings.loadImage( "extLink.png" );
        imageModeIcon = LocaleStrings.loadImage( "imageMode.png" );
        infoIcon = LocaleStrings.loadImage( "info.png" );
        bookmarkIcon = LocaleStrings.loadImage( "bookmark.png" );
        noteIcon = LocaleStrings.loadImage( "note.png" );
        highlightIcon = LocaleStrings.loadImage( "highlight.png" );
        phoneIcon = LocaleStrings.loadImage( "phone.gif" );
    }

    /**
     * Callback for the AlertForm dialogs created with this canvas as handler. Declining either
     * dialog does nothing, and an unknown id is ignored.
     */
    public final void onAction( int id, boolean accept, AlertForm owner )
    {
        if( id == nameDialogId )
        {
            // "Enter bookmark name" dialog.
            if( accept )
            {
                // The typed text goes straight to createItemFromSource as the new item's name.
                String name = owner.getInput();
                // When createItemFromSource returns null, an error alert stays up until dismissed
                // and the commands are not refreshed.
                if( session.dataSource.createItemFromSource(name) == null )
                {
                    javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert( LocaleStrings.getString( 15 ), LocaleStrings.getString( 58 ), null,
                            javax.microedition.lcdui.AlertType.ERROR );
                    alert.setTimeout( javax.microedition.lcdui.Alert.FOREVER );
                    Navigator nav = midlet.getController();
                    nav.showScreen( alert, null );
                    return;
                }
                // refreshCommands runs only after a successful store, so that the add/remove
                // commands swap to match the new annotation.
                refreshCommands();
            }
        }
        else if( id == pageDialogId && accept )
        {
            // "Goto page" dialog.
            String input = owner.getInput();
            int value;
            // The empty check comes first so that Integer.parseInt never sees an empty string.
            // Accepted pages run from 1 to getPageTotal() inclusive, and the assignment
            // inside the condition gives seekTo its value.
            if( input.equals( "" ) || (value = Integer.parseInt( input )) < 1 || value > session.scroll.getPageTotal() )
            {
                javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert( LocaleStrings.getString( 15 ), LocaleStrings.getString( 59 ), null,
                        javax.microedition.lcdui.AlertType.ERROR );
                alert.setTimeout( javax.microedition.lcdui.Alert.FOREVER );
                Navigator nav = midlet.getController();
                nav.showScreen( alert, null );
                return;
            }
            // jump takes the 1-based page typed by the user. refreshCommands then rebuilds the
            // menu for the new page.
            session.batch.jump(value);
            refreshCommands();
        }

    }

    /**
     * Returns the same Settings object that the painter was built with and that paint reads for
     * the text colour.
     */
    public final Settings getConfig()
    {
        return session.history.getState();
    }

    /**
     * Returns true once session.open has succeeded, whether or not a page image could be decoded.
     * On every failure it shows an alert that stays until dismissed and returns false.
     */
    public final boolean openDocument( DictionaryInfo entry )
    {
        if( entry.getBookType() == -1 ) // book not available
        {
            String tmp=entry.getName();
            // The name is cut after the last '/' or '\\', whichever comes later. For books\a/b.txt
            // the '/' at index 7 wins and "b.txt" is shown. With neither separator the maximum is
            // -1 and the whole name stays.
            int id = Math.max (tmp.lastIndexOf ('/'), -1);
            tmp = tmp.substring (Math.max (tmp.lastIndexOf ('\\'), id) + 1);
            showError( LocaleStrings.getString( 17 ) + " :", LocaleStrings.getFormatted( 25, new String[] { tmp } ) );

            return false;
        }
        try
        {
            // When open returns true, contentLoaded is set and showNotify skips the cover. When it
            // returns false, the first showNotify after this call shows coverScreen if one was
            // built.
            contentLoaded = session.open(entry, true);
            // The menu is rebuilt from scratch: everything is removed, the close variant for the
            // current screen mode is added, and then the main commands.
            removeMainCommands();
            if( screenMode != 0 )
                addCommand( closeBookAltCommand );
            else
                addCommand( closeBookCommand );
            addMainCommands();
            // Load the document's page image
            ImageDecoder decoder=new ImageDecoder();
            // The image is requested at the canvas's current size, unswapped even in screen mode
            // 2.
            IntSize size=new IntSize(getWidth(), getHeight());
            try
            {
                // Any failure while decoding the page image, Errors included, leaves coverScreen
                // null, and the document still counts as opened.
                BitmapHolder frame = (BitmapHolder)entry.getPage(decoder, size);
                if (frame!=null) {
                    coverScreen = new ImageCanvas(frame, null, midlet);
                } else {
                    coverScreen = null;
                }
            }
            catch(Throwable ex)
            {
                coverScreen = null;
            }
            return true;
        }
        catch( BookException bookException )
        {
            String errorMessage = null;
            String message = bookException.getMessage();
            // Messages are compared by reference with the BookException constants, so only
            // exceptions built from those exact String objects match. Every other message falls
            // through to the generic text at the end.
            if( message == BookException.badFormat )
            {
                errorMessage = LocaleStrings.getString( 27 );
            }
            else if( message == BookException.bookNotSupported )
            {
                errorMessage = LocaleStrings.getString( 37 );
            }
            else if( message == BookException.corrupted )
            {
                errorMessage = LocaleStrings.getString( 33 );
            }
            else if( message == BookException.expired )
            {
                errorMessage = LocaleStrings.getString( 26 );
            }
            else if( message == BookException.pid ) // no pid
            {
                // For the pid case, the device id from DeviceIdProvider is put into the message
                // with ChecksumCodec.appendChecksum applied. When readId returns null, a separate
                // message without an id is shown.
                DeviceIdProvider deviceId = new DeviceIdProvider(midlet);
                if( deviceId.readId() != null)
                {
                    String tmp = LocaleStrings.getFormatted( 30, new String[] { ChecksumCodec.appendChecksum (deviceId.readId()) } );
                    errorMessage = tmp;
                }
                else
                    errorMessage = LocaleStrings.getString( 20 );
            }
            else if( message == BookException.multipart )
            {
                errorMessage = LocaleStrings.getString( 35 );
            }
            else if( message == BookException.notYetActive )
            {
                errorMessage = LocaleStrings.getString( 32 );
            }
            else if( message == BookException.palmDocWrongFormat )
            {
                errorMessage = LocaleStrings.getString( 38 );
            }
            else if( message == BookException.unknown )
            {
                errorMessage = LocaleStrings.getString( 29 );
            }
            else if( message == BookException.password )
            {
                errorMessage = LocaleStrings.getString( 28 );
            }
            else
            {
                errorMessage = LocaleStrings.getString( 39 );
            }

            showError( LocaleStrings.getString( 17 )+" :", errorMessage );
        }
        catch( Exception e1 )
        {
            showError( LocaleStrings.getString( 17 )+" :", LocaleStrings.getString( 39 ) );
        }
        return false;
    }

    /**
     * Builds an untyped alert with no image that stays until dismissed, and shows it through
     * Navigator.showAlert rather than showScreen.
     */
    private void showError(String message, String detail)
    {
        javax.microedition.lcdui.Alert alert =
                new javax.microedition.lcdui.Alert( message, detail, null, null );
        alert.setTimeout( javax.microedition.lcdui.Alert.FOREVER );
        midlet.getController().showAlert( alert );
    }

    /**
     * Stores the annotation through dataSource and then rebuilds the menu. The Back variant for
     * the current screen mode is added first whenever the batch has history.
     */
    public final void onAnnotationAdded( FontInfo anno )
    {
        session.dataSource.storeItem(anno);
        if( session.batch.canGoBack() ){
            if( screenMode != 0 )
                addCommand( backAltCommand );
            else
                addCommand( backCommand );
        }
        refreshCommands();
    }

    /**
     * option arrives as 1 or 2 from the find commands. The flags are ORed onto it before the
     * search starts.
     */
    final void startSearch(String path, int option, boolean matchCase, boolean wholeWordOnly)
    {
        // Stored first, so that later find-next and find-previous commands and the find form reuse
        // this text.
        searchText = path;
        int searchMode = option;
        if (matchCase)
        {
            // Match-case adds bit 8 and whole-word matching adds bit 16 to option, so option 1
            // with both set becomes 25.
            searchMode |= 8;
        }
        if (wholeWordOnly)
        {
            searchMode |= 16;
        }

        // The progress form is shown before the search starts, and pager.startSearch receives that
        // same form.
        SearchProgressForm form = new SearchProgressForm(midlet, this);
        Navigator nav = midlet.getController();
        nav.showScreen(form, null);
        session.pager.startSearch(form, searchText, searchMode);
    }

    /**
     * Reads the stored search option and leaves exactly one find command in the menu.
     */
    final void updateFindCommands(){
        // Both commands are removed first, so repeated calls never leave both in the menu.
        removeCommand( findNextCommand );
        removeCommand( findPreviousCommand );
        int option = midlet.getStore().getUserPrefs().getSearchOption();

        // Afterwards exactly one of the two find commands is present: options 0 and 1 offer next,
        // and any other option offers previous.
        if (option == 0 || option == 1){
            addCommand( findNextCommand );
        }
        else{
            addCommand( findPreviousCommand );
        }
    }

    /**
     * Runs each time the canvas becomes visible. contentLoaded is set after the cover is shown, so
     * the cover appears at most once per opened document.
     */
    protected final void showNotify()
    {
        if (!contentLoaded && coverScreen != null) {
            Navigator nav = midlet.getController();
            nav.showScreen(coverScreen, null);
            contentLoaded = true;
        }
    }

    /**
     * Draws the page, then one state icon, then the status bar in mode 0. In mode 2 all of this
     * goes into an off-screen image that is rotated onto g at the end.
     */
    protected final void paint(javax.microedition.lcdui.Graphics g)
    {
        int width;
        int height;
        javax.microedition.lcdui.Graphics offGraphics = null;
        javax.microedition.lcdui.Image offImage = null;
        javax.microedition.lcdui.Graphics grTmp = g;
        // The full-screen flag is reapplied on every paint before the size is read, so width and
        // height match the current screenMode.
        setFullScreenMode( screenMode != 0 );
        width=getWidth();
        height=getHeight();
        // createImage takes width first, so the off-screen image is the canvas height wide and the
        // canvas width tall, matching the swapped size given to updateSize.
        if( screenMode == 2 )
        {
            offImage = javax.microedition.lcdui.Image.createImage(height,width);
            offGraphics = offImage.getGraphics();
            grTmp = offGraphics;
        }
        // The painter is retargeted on every paint, because grTmp is either g or the new
        // off-screen graphics.
        painter.setGraphics( grTmp );
        session.history.draw( painter );
        {
            javax.microedition.lcdui.Image icon = null;
            // Icon priority runs from lowest to highest: a depth-1 annotation gives bookmarkIcon,
            // any depth-2 annotation gives noteIcon, a known event action type replaces either,
            // and a locked selection replaces all of them. A page with a bookmark and a link
            // therefore shows linkIcon.
            FontInfo[] annotations = session.dataSource.getPageItems();
            if( (annotations!=null)&&(annotations.length>0) )
            {
                for( int i=0; i<annotations.length; i++ )
                {
                    if( annotations[i].getDepth () == 2 )
                        icon = noteIcon;
                    else if( (icon==null) &&( annotations[i].getDepth () == 1 ) )
                        icon = bookmarkIcon;
                }
            }
            // Action types not listed below, such as 2, leave the annotation icon as it was.
            if( (session.events.getActionType() != (-1) ))
            {
                if( (session.events.getActionType() == 0) ||
                        (session.events.getActionType() == 3) ||
                        (session.events.getActionType() == 4) )
                    icon = linkIcon;
                else if( session.events.getActionType() == 1 )
                    icon = extLinkIcon;
                else if( session.events.getActionType() == 5 )
                    icon = imageModeIcon;
                else if( session.events.getActionType() == 6 )
                    icon = infoIcon;
                else if(  session.events.getActionType() == 7 )
                    icon = phoneIcon;
            }
            if( (selectionLocked) )
                icon = highlightIcon;
            // With the TOP | RIGHT anchor, the icon's right edge sits on the clip's right edge at
            // y = 0.
            if( (icon!=null) )
                grTmp.drawImage( icon , grTmp.getClipWidth(), 0, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.RIGHT );
        }
        // Mode 0 status bar: the bottom 11 pixels are cleared with the background colour, the
        // current page number is drawn right-aligned, and a progress bar fills the rest of the
        // strip from x = 4.
        if( (screenMode == 0) )
        {
            int oldColor, fntSize, fntHeight, txtWidth;
            javax.microedition.lcdui.Font fnt;
            oldColor=grTmp.getColor();
            grTmp.setColor(session.history.getState().getBackgroundColor());
            grTmp.fillRect(0,grTmp.getClipHeight()-11-0,grTmp.getClipWidth(),11);
            fntSize = session.scroll.getCurrentPage();
            fnt = javax.microedition.lcdui.Font.getFont( javax.microedition.lcdui.Font.FACE_MONOSPACE, javax.microedition.lcdui.Font.STYLE_PLAIN,
                    javax.microedition.lcdui.Font.SIZE_SMALL );
            grTmp.setFont(fnt);
            String text = Integer.toString(fntSize);
            txtWidth = fnt.charsWidth(text.toCharArray(), 0, text.length());

            fntHeight=fnt.getBaselinePosition();
            // Sets the y for the page number. A baseline taller than 11 moves the text up by the
            // baseline height, otherwise the text starts 11 pixels from the bottom. With a clip
            // height of 208 and a baseline of 9, y is 197 and the text is drawn at 196.
            fntSize=(fntHeight>11)?(grTmp.getClipHeight()-fntHeight):grTmp.getClipHeight()-11;

            grTmp.setColor(getConfig().getTextColor());
            grTmp.drawString(text,
                    grTmp.getClipWidth()-1,(fntSize)-1, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.RIGHT );

            // fntSize is reused here to hold the reading progress, which is measured against
            // getCurrentEntry().getSize().
            fntSize =session.scroll.getProgress ();
            grTmp.setColor(0xDFDFFF);
            // The track is the clip width minus the page-number width minus 10. With width 176 and
            // a 12-pixel number, the track is 154 pixels long and 8 pixels high.
            grTmp.fillRoundRect(4,(grTmp.getClipHeight()-11)-0,grTmp.getClipWidth()-txtWidth-10, 8, 4, 4);
            grTmp.setColor(0x5F5FFF);
            // The product is computed in long before dividing, and the result is then clamped to
            // the track length. Progress 500 of size 1000 on a 154-pixel track gives 77 pixels.
            fntHeight=(int)(((long)(grTmp.getClipWidth()-txtWidth-10)*fntSize)/ session.getCurrentEntry().getSize());
            fntHeight=fntHeight>(grTmp.getClipWidth()-txtWidth-10)?grTmp.getClipWidth()-txtWidth-10:fntHeight;
            grTmp.fillRoundRect(4,(grTmp.getClipHeight()-11)-0, fntHeight, 8, 4, 4);
            grTmp.setColor (oldColor);
        }
        // x is half of the off-screen image's short side, and rotating 90 degrees about the pixel
        // (x, x) keeps the page inside the canvas. For even widths the reference pixel is moved
        // one pixel right, so width 176 gives x = 87 and a final position of (88, 87).
        if( (screenMode == 2 ) )
        {
            int x =(width-1)>>>1;
            Sprite pageSprite = new Sprite( offImage );
            pageSprite.defineReferencePixel(x, x);
            pageSprite.setTransform( Sprite.TRANS_ROT90 );
            if( width % 2 == 0 ) {
                pageSprite.setRefPixelPosition(width>>>1, x);
            }
            pageSprite.paint(g);
        }
    }

    /**
     * Adds every main command except Back and Close, which openDocument and refreshCommands
     * manage. MIDP ignores adding a command that is already present, so repeated calls add nothing
     * twice.
     */
    private void addMainCommands()
    {
        // indexCommand is offered only when the document has an index.
        if( (session!=null) && session.hasIndex() )
        {
            addCommand( indexCommand );
        }
        addCommand( selectionCommand );
        addCommand( notesCommand );
        addCommand( addBookmarkCommand );
        addCommand( addNoteCommand );
        addCommand( coverCommand );
        addCommand( gotoPageCommand );
        addCommand( findCommand );
        addCommand( settingsCommand );
        addCommand( aboutCommand );
    }

    /**
     * Removes every reading-mode command, including the context, back and find commands. Removing
     * a command that is absent has no effect in MIDP, so this is valid in any state.
     */
    private void removeMainCommands()
    {
        removeCommand( indexCommand );
        removeCommand( notesCommand );
        removeCommand( addBookmarkCommand );
        removeCommand( addNoteCommand );
        removeCommand( removeBookmarkCommand );
        removeCommand( removeNoteCommand );
        removeCommand( coverCommand );
        removeCommand( gotoPageCommand );
        removeCommand( findCommand );
        removeCommand( findPreviousCommand );
        removeCommand( findNextCommand );
        removeCommand( settingsCommand );
        removeCommand( aboutCommand );
        removeCommand( contextCommand );
        removeCommand( openCommand );
        removeCommand( callCommand );
        removeCommand( backCommand );
        removeCommand( backAltCommand );
        removeCommand( selectionCommand );
        // closeBookCommand is kept while a full-screen mode is active; every other main command,
        // closeBookAltCommand included, is removed.
        if( screenMode == 0 ) {
            removeCommand( closeBookCommand );
        }
        removeCommand( closeBookAltCommand );
    }

    /**
     * Removes the three commands that startSelection adds.
     */
    private void removeSelectionCommands()
    {
        removeCommand( lookupCommand );
        removeCommand( exitSelectCommand );
        removeCommand( highlightCommand );
    }

    /**
     * Commands are matched by object identity against the fields, in order. A command that matches
     * none of them does nothing.
     */
    public final void commandAction( javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d )
    {
        if( (c==openCommand ) || (c==callCommand ) ||
                (c==contextCommand) || (c==displayCommand) )
        {
            session.events.activate();
        }
        else if(c==indexCommand){
            Template docInfo = session.getDocumentInfo();
            midlet.getController().showDetail(docInfo);
        }
        else if( (c==findNextCommand ) ||(c==findPreviousCommand ))
        {
            // Find-next reruns the search as option 1 and find-previous as option 2. Match-case
            // and whole-word come from the stored preferences.
            int option = (c==findNextCommand) ? 1 : 2;
            UserPrefs searchSettings = midlet.getStore().getUserPrefs();
            startSearch(searchText, option, searchSettings.isMatchCase(), searchSettings.isWholeWord());
        }
        else if( (c==backCommand) || (c==backAltCommand) )
        {
            // With nothing left to go back to, the stale Back commands are dropped instead.
            if( session.batch.canGoBack() )
            {
                session.batch.goBack();
                refreshCommands();
            }
            else
            {
                removeCommand( backCommand );
                removeCommand( backAltCommand );
            }
        }
        else if( (c==closeBookAltCommand)||(c==closeBookCommand) )
        {
            // Closing removes the Back commands and saves the position before refresh() closes the
            // session and clears coverScreen. savePosition must come before refresh, which ends
            // the session.
            removeCommand( backCommand );
            removeCommand( backAltCommand );
            session.savePosition ();
            refresh();
            Navigator nav = midlet.getController();
            nav.showAlert( null );
        }
        else if( c==notesCommand )
        {
            openAnnotations();
        }
        else if( c==addBookmarkCommand )
        {
            // The bookmark commands act on depth-1 annotations, while the note commands act on
            // depth-2 ones, matching the swaps in refreshCommands.
            addBookmark();
        }
        else if( c==removeBookmarkCommand )
        {
            clearAnnotations(1);
        }
        else if( c==addNoteCommand )
        {
            // Opens the string dialog tagged nameDialogId with this canvas as handler, with an
            // empty default and at most 100 characters. onAction stores the name on accept.
            AlertForm ali = new AlertForm(
                    midlet,
                    nameDialogId, LocaleStrings.getString(48) +
                    ":", AlertForm.TYPE_STRING_INPUT, this);
            ali.initStringInput(LocaleStrings.getString(48)
                    + ": ", "", 100);
            ali.show();
        }
        else if( c==removeNoteCommand )
        {
            clearAnnotations(2);
        }
        else if( c==coverCommand )
        {
            Navigator nav = midlet.getController();
            // restart runs after the cover screen is shown, so returning to the canvas begins at
            // the start of the document.
            nav.showScreen(coverScreen, null);

            session.batch.restart ();
            refreshCommands();
        }
        else if( c==gotoPageCommand )
        {
            String gotoStr = LocaleStrings.getString(52);
            // Number dialog tagged pageDialogId, limited to 9 characters. Its prompt includes the
            // page at the current position and the page total.
            AlertForm ali = new AlertForm(midlet,
                    pageDialogId, gotoStr + ":", AlertForm.TYPE_NUMBER_INPUT, this);
            ali.initStringInput(LocaleStrings.getFormatted(60,
                    new String[]{""+session.scroll.getPageAtPosition(),""+session.scroll.getPageTotal(),}), "", 9);
            ali.show();
        }
        else if( c==findCommand )
        {
            Navigator nav = midlet.getController();
            SettingsForm sf = new SettingsForm( midlet, this, session.getCurrentEntry().getTitle (), searchText );
            nav.showScreen(sf, null);
        }
        else if( c==settingsCommand )
        {
            Navigator nav = midlet.getController();
            // Opens the settings menu for this canvas and passes true as the flag.
            nav.showSettingsMenu( this, true );
        }
        else if( c==aboutCommand )
        {
            javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert( LocaleStrings.getString( 12 )+":",
                    LocaleStrings.getString( 171 )+LocaleStrings.getString( 170 ), null,
                    javax.microedition.lcdui.AlertType.INFO );
            alert.setTimeout( javax.microedition.lcdui.Alert.FOREVER );
            Navigator nav = midlet.getController();
            nav.showScreen(alert, null);
        }
        else if( c==lookupCommand )
        {
            showSearch();
        }
        else if( c==selectionCommand )
        {
            startSelection();
        }
        else if( c==exitSelectCommand )
        {
            // Leaves selection mode without saveHighlight, unlike resetSelection, so nothing is
            // kept from the selection.
            session.layout.endSelection();

            selecting = false;
            selectionLocked = false;

            removeSelectionCommands();
            addMainCommands();
            refreshCommands();
        }
        else if( c==highlightCommand )
        {
            // Toggles the lock. Unlocked, it locks the selection, drops lookupCommand and applies
            // the highlight colour. Locked, resetSelection saves the highlight and returns to
            // reading mode.
            if( selectionLocked )
            {
                resetSelection();
            }
            else
            {
                selectionLocked = true;
                removeCommand( lookupCommand );
                session.layout.setHighlightColor( session.history.getState().getHighlightColor() );
                refreshCommands();
            }
        }
    }

    /**
     * Handles the number keys as shortcuts first. Every other key becomes a game action, which is
     * rotated in screen mode 2 and then handled as selection movement or page navigation.
     */
    public final void keyPressed(int keyCode)
    {
        int gameAction;
        Settings options = session.history.getState();

        switch( keyCode ) {
            case KEY_POUND:
                // '#' cycles the full-screen preference 0, 1, 2 and back to 0 in the store.
                // refreshLayout then sees the change and resizes the layout.
                int fsmode = midlet.getStore().getUserPrefs().getFullScreen();
                fsmode++;
                fsmode %= 3;
                midlet.getStore().getUserPrefs().setFullScreen( fsmode );
                refreshLayout();
                break;

            case KEY_STAR:
                // '*' toggles a bookmark. Any depth-1 annotation on the page makes it remove
                // depth-1 annotations, otherwise it adds a default item. This loop uses the array
                // without a null check.
                boolean havebm = false;
                FontInfo[] annotations = session.dataSource.getPageItems();
                for( int i=annotations.length-1; i>=0; i--)
                {
                    if( annotations[i].getDepth () == 1)
                    {
                        havebm = true;
                    }
                }
                if( havebm )
                    clearAnnotations(1);
                else
                    addBookmark();
                break;

            case KEY_NUM0:
                int[] linkCoors;

                // '0' steps to the next colour row. findRow gives the current row or a negative
                // value, and the pre-increment moves to the next row, wrapping to row 0. Row 5
                // becomes 6 and wraps, and a colour set found in no row (-1) also restarts at row
                // 0.
                int p = ColorPalette.findRow(options.getTextColor (),
                        options.getLinkColor (),
                        options.getBackgroundColor (),
                        options.getHighlightColor ());

                if( p>=0 && ++p<6 )
                {
                    linkCoors = ColorPalette.getRow(p);
                }
                else
                {
                    linkCoors = ColorPalette.getRow(0);
                }
                // Each row holds the text, link, background and highlight colours, in that order.
                options.setTextColor(linkCoors[0]);
                options.setLinkColor(linkCoors[1]);
                options.setBackgroundColor(linkCoors[2]);
                options.setHighlightColor(linkCoors[3]);
                refreshLayout();
                break;

            case KEY_NUM1:
                // '1' calls showAlert(null) and then refresh(), which stores the last book name
                // and closes the session without savePosition.
                midlet.getController().showAlert( null );
                refresh();
                break;

            // '2' opens the annotation list, and '3' shows the cover and restarts at the
            // beginning.
            case KEY_NUM2:
                openAnnotations();
                break;

            case KEY_NUM3:
                midlet.getController().showScreen(coverScreen, null);
                session.batch.restart ();
                refreshCommands();
                break;

            case KEY_NUM4:
                // '4' flips text justification and reflows the page.
                options.setJustify( ( options.isJustify() == false ) );
                refreshLayout();
                break;

            case KEY_NUM5:
                TextFont fnt;
                // '5' asks Navigation.nextValue for the font face that follows the current one,
                // using a new FontFactory.
                fnt = session.history.getFont();
                options.setFontFace( Navigation.nextValue(fnt, new FontFactory()) );
                refreshLayout();
                break;

            // '6' steps the font size. The numbers are the MIDP size constants (SIZE_MEDIUM 0,
            // SIZE_SMALL 8, SIZE_LARGE 16), so medium becomes large, small becomes medium, and
            // large wraps to small.
            case KEY_NUM6:
                TextFont fnt2;
                int sz = 8;
                fnt2 = session.history.getFont();
                switch (fnt2.fontSize())
                {
                    case javax.microedition.lcdui.Font.SIZE_MEDIUM: sz = 16; break;
                    case javax.microedition.lcdui.Font.SIZE_SMALL: sz = 0; break;
                    case javax.microedition.lcdui.Font.SIZE_LARGE: sz = 8; break;
                }
                options.setFontSize(sz);
                // The new size is stored, but reflow is skipped when the current entry has no
                // name.
                if(session.getCurrentEntry().getName()==null){
                    return;
                }
                refreshLayout();
                break;

            default:
                // map the key to a game action
                gameAction = getGameAction(keyCode);
                // The page is rotated in mode 2, so the directions are turned with it: up becomes
                // left, left becomes down, right becomes up and down becomes right.
                if( (screenMode == 2) )
                {
                    switch (gameAction)
                    {
                        case javax.microedition.lcdui.Canvas.UP:
                            gameAction=javax.microedition.lcdui.Canvas.LEFT;
                            break;
                        case javax.microedition.lcdui.Canvas.LEFT:
                            gameAction=javax.microedition.lcdui.Canvas.DOWN;
                            break;
                        case javax.microedition.lcdui.Canvas.RIGHT:
                            gameAction=javax.microedition.lcdui.Canvas.UP;
                            break;
                        case javax.microedition.lcdui.Canvas.DOWN:
                            gameAction=javax.microedition.lcdui.Canvas.RIGHT;
                            break;
                    }
                }
                // In selection mode, a locked selection moves only its end and FIRE keeps the
                // highlight through resetSelection. An unlocked selection moves as a whole and
                // FIRE looks the text up.
                if( selecting )
                {
                    if( selectionLocked )
                    {
                        switch (gameAction)
                        {
                            case javax.microedition.lcdui.Canvas.UP:
                                // moveSelectionEnd and moveSelection take the direction codes 0 right, 1
                                // down, 2 left and 3 up.
                                session.layout.moveSelectionEnd(3);
                                refreshCommands();
                                break;
                            case javax.microedition.lcdui.Canvas.DOWN:
                                session.layout.moveSelectionEnd(1);
                                refreshCommands();
                                break;
                            case javax.microedition.lcdui.Canvas.RIGHT:
                                session.layout.moveSelectionEnd(0);
                                refreshCommands();
                                break;
                            case javax.microedition.lcdui.Canvas.LEFT:
                                session.layout.moveSelectionEnd(2);
                                refreshCommands();
                                break;
                            case javax.microedition.lcdui.Canvas.FIRE:
                                resetSelection();
                                break;


                        }
                    }
                    else
                    {
                        switch (gameAction)
                        {
                            case javax.microedition.lcdui.Canvas.UP:
                                session.layout.moveSelection (3);
                                refreshCommands ();
                                break;
                            case javax.microedition.lcdui.Canvas.DOWN:
                                session.layout.moveSelection (1);
                                refreshCommands ();
                                break;
                            case javax.microedition.lcdui.Canvas.RIGHT:
                                session.layout.moveSelection (0);
                                refreshCommands ();
                                break;
                            case javax.microedition.lcdui.Canvas.LEFT:
                                session.layout.moveSelection (2);
                                refreshCommands ();
                                break;
                            case javax.microedition.lcdui.Canvas.FIRE:
                                showSearch ();
                                break;
                        }
                    }
                }
                else
                {
                    // In reading mode, UP and DOWN first try pageStep within the page. When it
                    // returns false they fall through to a page turn, and going back from the
                    // first page shows the cover. FIRE activates the current action, or starts
                    // selection when there is none.
                    switch (gameAction)
                    {
                        case javax.microedition.lcdui.Canvas.UP:
                            if(pageStep(false))
                            {
                                refreshCommands();
                                break;
                            }
                            // fall through to the previous page
                        case javax.microedition.lcdui.Canvas.LEFT:
                            if( session.batch.hasMore() )
                            {
                                session.batch.previous ();
                                refreshCommands();
                            }
                            else
                            {
                                Navigator nav1 = midlet.getController();
                                nav1.showScreen(coverScreen, null);
                            }
                            break;
                        case javax.microedition.lcdui.Canvas.DOWN:
                            if(pageStep(true))
                            {
                                refreshCommands();
                                break;
                            }
                            // fall through to the next page
                        case javax.microedition.lcdui.Canvas.RIGHT:
                            session.batch.next ();
                            refreshCommands();
                            break;
                        case javax.microedition.lcdui.Canvas.FIRE:
                            if (!session.events.activate())
                            {
                                startSelection();
                            }
                            break;
                    }
                }
        }
    }

    /**
     * In mode 0, outside selection, a press in the bottom 22 pixels starts a progress-bar drag and
     * leaves pressTime unchanged. Any other press records the time for the tap and long-press
     * tests on release.
     */
    public final void pointerPressed( int x, int y)
    {
        pressX = x;
        pressY = y;
        if( (screenMode == 0)&&(pressY>getHeight()-22)&&(!selecting))
        {
            dragBar=true;
        }
        else
            pressTime = System.currentTimeMillis();
    }

    /**
     * Gestures are tested in order: bar drag, then swipes of more than 10 pixels that stay within
     * 40 pixels on the other axis, then taps within 5 pixels sorted by how long they were held.
     * Press (100,100) and release (80,110) is a left swipe, which turns to the next page, or to
     * the previous page in mode 2.
     */
    public final void pointerReleased( int x, int y )
    {
        if( !selecting )
        {
            if (dragBar)
            {
                int startX = 4;
                // This maps the release x onto a track running from x = 4 to width - 22. With
                // width 176 the track is 150 pixels, so x = 79 seeks to half of
                // getPageTotal().
                session.batch.jump(session.scroll.getPageTotal() * (x - startX) /
                        (getWidth() - 22 - startX));
                // The drag flag is cleared after the jump, so the next press is classified afresh.
                dragBar=false;
                refreshCommands();
            }
            else
            if (x < pressX - 10 && y < pressY + 40 && y > pressY - 40)
            {
                if (screenMode == 2)
                {
                    if( session.batch.hasMore() )
                    {
                        session.batch.previous ();
                        refreshCommands();
                    }
                    else
                    {
                        Navigator nav1 = midlet.getController();
                        nav1.showScreen(coverScreen, null);
                    }
                } else
                {
                    session.batch.next ();
                    refreshCommands();
                }
            }
            else if (y < pressY - 10 && x < pressX + 40 && x > pressX - 40)
            {
                session.batch.next ();
                refreshCommands();
            }
            else if (x > pressX + 10 && y < pressY + 40 && y > pressY - 40)
            {
                if (screenMode == 2)
                {
                    session.batch.next ();
                    refreshCommands();
                }
                else
                {
                    if( session.batch.hasMore() )
                    {

                        session.batch.previous ();
                        refreshCommands();
                    }
                    else
                    {
                        Navigator nav1 = midlet.getController();
                        nav1.showScreen(coverScreen, null);
                    }
                }
            }
            else if (y > pressY + 10 && x < pressX + 40 && x > pressX - 40)
            {
                if( session.batch.hasMore() )
                {
                    session.batch.previous ();
                    refreshCommands();
                }
                else
                {
                    Navigator nav1 = midlet.getController();
                    nav1.showScreen(coverScreen, null);
                }
            }
            else if (x <pressX + 5 && pressX - 5 < x && y < pressY + 5 && pressY - 5 < y
                    && System.currentTimeMillis() > pressTime + 250 && System.currentTimeMillis() < pressTime + 500 && session.layout.setRegion
                    (pressX, pressY, x, y))
            {
                showSearch ();
            }
            else if (x < pressX + 5 && pressX - 5 < x && y < pressY + 5 && pressY - 5 < y &&
                    System.currentTimeMillis() > pressTime + 500)
            {
                startSelection ();
            }
            else
            {
                // Any other release is passed to handleTap. Unless it returns -1, the action it
                // found is activated.
                if (session.events.handleTap(x, y, true) != -1)
                {
                    session.events.activate();
                }
            }
        } else    // Selection mode
        {
            // In selection mode, a long press within 5 pixels cancels the selection. Otherwise the
            // dragged region decides: text with no space is looked up, and text with a space is
            // saved as a highlight.
            if (x < pressX + 5 && pressX - 5 < x && y < pressY + 5 && pressY - 5 < y &&
                    System.currentTimeMillis() > pressTime + 500)
                // cancel selection
            {
                session.layout.endSelection();
                selecting=false;
                selectionLocked=false;
                removeSelectionCommands ();
                addMainCommands ();
                refreshCommands ();
            }
            else if (session.layout.setRegion(pressX, pressY, x, y))
            {
                String s=session.layout.getName ();
                if (s.indexOf (" ")==-1)
                {
                    showSearch();
                }
                else
                {
                    resetSelection ();
                }
            }
        }
    }

    /**
     * While selecting, the region follows the pointer. A single word, with no space, is shown
     * without highlight colour (-1), and longer text takes the configured highlight colour.
     */
    public final void pointerDragged( int x, int y)
    {
        if( selecting )
        {
            session.layout.setRegion(pressX, pressY, x, y);
            String s=session.layout.getName ();
            if (s.indexOf (" ")==-1)
            {
                session.layout.setHighlightColor(-1);
            }
            else
            {
                session.layout.setHighlightColor(session.history.getState().getHighlightColor());
            }
            refreshCommands();
        }
    }

    /**
     * Preselects the last annotation of the current page, or null when the page has none.
     */
    private void openAnnotations()
    {
        FontInfo selectedAnn = null;
        FontInfo[] annotations=session.dataSource.getPageItems ();
        if ( annotations!=null && annotations.length > 0 )
            selectedAnn = annotations[ annotations.length - 1 ];
        Navigator nav = midlet.getController();
        AnnotationsForm sf = new AnnotationsForm( midlet, this, session.dataSource, selectedAnn );
        nav.showScreen(sf, null);
    }

    /**
     * Adds a default item to the page. A null result shows an error alert that stays until
     * dismissed, and the menu is not refreshed.
     */
    private void addBookmark(){

        if (session.dataSource.createDefaultItem() == null)
        {
            javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert( LocaleStrings.getString( 15 ), LocaleStrings.getString( 57 ), null,
                    javax.microedition.lcdui.AlertType.ERROR );
            alert.setTimeout( javax.microedition.lcdui.Alert.FOREVER );
            Navigator nav = midlet.getController();
            nav.showScreen( alert, null );
        }
        else{
            refreshCommands();
        }
    }

    /**
     * Leaves selection mode, restores the main commands and saves the selection as a highlight in
     * the configured colour.
     */
    private void resetSelection(){
        selecting=false;
        selectionLocked=false;
        removeSelectionCommands ();
        addMainCommands ();
        session.layout.saveHighlight(session.history.getState().getHighlightColor());
        refreshCommands();
    }

    /**
     * Checks each page annotation of the given depth with isAccepted and stops at the first
     * refusal, which shows an error alert. It returns false for an empty page or a refusal, and
     * true otherwise, including when no annotation has that depth.
     */
    private boolean clearAnnotations( int type){
        boolean done=false;

        FontInfo[] annos=  session.dataSource.getPageItems ();
        if( annos.length > 0 )
            done=true;
        for( int i=0; done && i<annos.length; i++)
        {
            if ( annos[i].getDepth() == type)
            {
                done = session.dataSource.isAccepted(annos[i]);
                if (!done){
                    javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert( LocaleStrings.getString( 15 ), LocaleStrings.getString( 57 ), null,
                            javax.microedition.lcdui.AlertType.ERROR );
                    alert.setTimeout( javax.microedition.lcdui.Alert.FOREVER );
                    Navigator nav = midlet.getController();
                    nav.showScreen( alert, null );
                }
            }
        }
        refreshCommands();
        return done;
    }

    /**
     * Returns whether session.events moved. A false result makes keyPressed fall through to a page
     * turn.
     */
    private boolean pageStep(boolean forward)
    {
        boolean flag;
        if( forward )
        {
            flag= session.events.moveNext();
        }
        else
        {
            flag=session.events.movePrevious();
        }
        return flag;
    }

    /**
     * Jumps to a search result when one is given, then leaves selection mode and restores the main
     * commands. A BookException from gotoResult propagates before any of that runs.
     */
    final void openEntry(ItemRecord rec) throws BookException
    {
        if (rec!=null) {
            session.gotoResult (rec);
        }
        selecting = false;
        selectionLocked = false;
        removeSelectionCommands();
        addMainCommands();
        refreshCommands();

    }

    /**
     * Reopens the current entry with the same flag openDocument uses. The result is ignored and
     * the menu is not rebuilt.
     */
    public final void reloadPage() throws BookException {
        session.open(session.getCurrentEntry(), true);
    }

    /**
     * Looks up the current selection in the store's dictionary session. No results show one
     * warning, a FormatException shows another, and any results go to Navigator.showResultsArray.
     */
    private void showSearch(){
        try
        {
            ReaderBridge layout = session.layout;
            DictionarySearch search = midlet.getStore().getSession();
            ItemRecord[] records = layout.loadEntries(search, null, null);

            if( (records == null) || (records.length == 0) )
            {
                javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert( LocaleStrings.getString( 17 )+":", LocaleStrings.getString( 61 ), null,
                        javax.microedition.lcdui.AlertType.WARNING );
                alert.setTimeout( javax.microedition.lcdui.Alert.FOREVER );
                Navigator nav = midlet.getController();
                nav.showScreen( alert, null );
            }
            else{
                Navigator nav = midlet.getController();
                nav.showResultsArray( records );
            }

        }
        catch( FormatException e2 )
        {
            javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert( LocaleStrings.getString( 17 )+":", LocaleStrings.getString( 62 ), null,
                    javax.microedition.lcdui.AlertType.WARNING );
            alert.setTimeout( javax.microedition.lcdui.Alert.FOREVER );
            Navigator nav = midlet.getController();
            nav.showScreen( alert, null );
        }
    }

    /**
     * When the stored full-screen preference differs from screenMode, the mode is reapplied and
     * the layout resized exactly as the constructor does. Without a current entry it stops before
     * the reflow and the menu refresh.
     */
    public final void refreshLayout()
    {
        if( screenMode != midlet.getStore().getUserPrefs().getFullScreen() )
        {
            screenMode=midlet.getStore().getUserPrefs().getFullScreen();
            setFullScreenMode( screenMode != 0 );

            int width = getWidth();
            int height = getHeight();
            if( screenMode == 1 ) {
                session.history.updateSize( width, height);
            } else
            if( screenMode == 2 )
            {
                session.history.updateSize( height, width );
            }
            else
            {
                session.history.updateSize( width, height-11 );
            }
        }
        if(session.getCurrentEntry ()==null){
            return;
        }
        session.history.refresh();
        refreshCommands();
    }

    /**
     * In selection mode only a repaint is requested. In reading mode the command set is
     * synchronised with the page's annotations, the event mode, the back history and the screen
     * mode.
     */
    private void refreshCommands()
    {
        int mode;
        if( selecting )
        {
            // In selection mode.
            repaint();
            return;
        }

        {
            // In read-mode.
            boolean hasBookmark = false;
            boolean hasNote = false;
            FontInfo[] annotations=session.dataSource.getPageItems ();
            if( annotations!=null )
            {
                for( int i=annotations.length-1; i>=0; i--)
                {
                    if( annotations[i].getDepth ()== 1)
                    {
                        hasBookmark = true;
                    }
                    else if ( annotations[i].getDepth()==2)
                    {
                        hasNote=true;
                    }
                }
            }

            // Depth-1 annotations swap addBookmarkCommand for removeBookmarkCommand, and depth-2
            // annotations swap addNoteCommand for removeNoteCommand.
            if( hasBookmark )
            {
                removeCommand( addBookmarkCommand );
                addCommand( removeBookmarkCommand );
            }
            else
            {
                removeCommand( removeBookmarkCommand );
                addCommand( addBookmarkCommand );
            }

            if( hasNote )
            {
                removeCommand( addNoteCommand );
                addCommand( removeNoteCommand );
            }
            else
            {
                removeCommand( removeNoteCommand );
                addCommand( addNoteCommand );
            }

            // getActionType is read once and the result reused for all four context-command checks
            // below.
            mode=session.events.getActionType ();
            // The event mode decides the context command: modes 0, 1, 3, 4, 8 and 11 give
            // contextCommand, 6 gives displayCommand, 5 gives openCommand and 7 gives
            // callCommand. All four are handled by events.activate().
            if( (mode  == 0) ||
                    (mode  == 1) ||
                    (mode  == 3) ||
                    (mode  == 4) ||
                    (mode  == 11) ||
                    (mode  == 8) )
                addCommand( contextCommand );
            else
                removeCommand( contextCommand );

            if( mode  == 6 )
                addCommand( displayCommand );
            else
                removeCommand( displayCommand );

            if( mode  == 5 )
                addCommand( openCommand );
            else
                removeCommand( openCommand );

            if( mode  == 7 )
                addCommand( callCommand );
            else
                removeCommand( callCommand );

            // value1 is the Back variant for the current screen mode: the BACK-typed one in mode
            // 0 and the ITEM-typed one in full screen. value2 is always removed.
            javax.microedition.lcdui.Command value1=backCommand, value2=backAltCommand;
            if( screenMode != 0 )
            {
                value1 = backAltCommand;
                value2 = backCommand;
            }
            if( session.batch.canGoBack() )
            {
                removeCommand( value2 );
                addCommand( value1 );
            }
            else
            {
                removeCommand( value2 );
                removeCommand( value1 );
            }

            // closeBookCommand is added only in mode 0 when there is nothing to go back to. Otherwise
            // closeBookAltCommand takes its place.
            if( (session.batch.canGoBack() == false)&& screenMode == 0)
            {
                removeCommand( closeBookAltCommand );
                addCommand( closeBookCommand );
            }
            else
            {
                addCommand( closeBookAltCommand );
                removeCommand( closeBookCommand );
            }
            // find commands
            removeCommand( findPreviousCommand );
            removeCommand( findNextCommand );
        }
// Need to force update of highlight.
        repaint();
    }

    /**
     * The highlight colour is set to -1 first, so nothing is highlighted until a drag picks a
     * colour. refreshCommands then only repaints when startSelection returned true.
     */
    private void startSelection()
    {
        // selecting follows layout.startSelection, but the selection commands replace the main ones either
        // way.
        session.layout.setHighlightColor(-1);
        selecting = session.layout.startSelection();
        removeMainCommands();

        addCommand( lookupCommand );
        addCommand( exitSelectCommand );
        addCommand( highlightCommand );

        refreshCommands();
    }

    /**
     * DisplayScreen hooks: this canvas is its own Displayable, and getState always reports 1.
     */
    public final javax.microedition.lcdui.Displayable getDisplay()
    {
        return this;
    }
    public final int getState()
    {
        return 1;
    }

    /**
     * Ends the reading session: stores the current entry's name as the last book, closes the
     * session and clears the selection flags.
     */
    public final void refresh()
    {
        // The last book name is read before close() ends the session. coverScreen is cleared so
        // that the page image is not shown again.
        midlet.getStore().getUserPrefs().setLastBook(session.getCurrentEntry().getName());
        session.close();
        coverScreen = null;
        selecting = false;
        selectionLocked = false;
    }

    /**
     * Restores session state from the stream, then rebuilds the menu by dropping the selection and
     * main commands and adding the main commands back. The selecting flag is not changed here.
     */
    public final void load(java.io.InputStream in) throws java.io.IOException, StateException
    {
        session.load(in);
        removeSelectionCommands();
        removeMainCommands();
        addMainCommands();
        refreshCommands();

    }

    /**
     * Writes the session state through session.save, which load reads back.
     */
    public final void save(java.io.OutputStream out) throws java.io.IOException
    {
        session.save(out);
    }

    /**
     * Called when the midlet shuts down and when the settings menu is left: applies changed
     * settings to the open book and saves its reading position.
     */
    public final void close()
    {
        // refreshLayout runs before savePosition, so a changed screen mode or style is laid out
        // before the position is saved.
        refreshLayout();
        session.savePosition();
    }

    /**
     * Package-level access to the canvas's midlet, for code that holds only the canvas.
     */
    static com.ralvavex.j2me.library.MainMidlet getMidlet(ReaderCanvas canvas)
    {
        return canvas.midlet;
    }

    /**
     * Lets same-package code rebuild the menu through the private refreshCommands.
     */
    static void refreshFor(ReaderCanvas canvas)
    {
        canvas.refreshCommands();
    }
}
