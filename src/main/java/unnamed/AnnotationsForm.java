/*
 * Shows the annotations returned by the store as one FormItemView per entry and acts on the item
 * commands chosen on them. Open returns home and hands the annotation to the owning reader canvas.
 * Edit opens a string-input AlertForm whose answer comes back through onAction under
 * pendingRequestCode. Delete passes the entry to the store's isAccepted. After an accepted edit or
 * a delete the form is rebuilt by reloadList, which re-reads the store each time.
 */
package unnamed;

import com.ralvavex.j2me.library.MainMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 *	Annotations form.
 */
final class AnnotationsForm extends Form implements ActionHandler, CommandListener, ItemCommandListener {
    /**
     * Request code given to each AlertForm opened here; onAction ignores callbacks carrying any
     * other code.
     */
    private int pendingRequestCode = 100;
    /**
     * Annotation chosen by the last edit command; onAction reads it when the input dialog answers,
     * and it stays set afterwards.
     */
    private FontInfo selectedAnnotation = null;
    private MainMidlet midlet;
    private ReaderCanvas owner;
    private FontInfo[] annotations;

    Font font = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Loaded once in the constructor and handed out through the static getters below.
     */
    private Image bookmarkIcon, noteIcon, highlightIcon;
    private ListProvider annotationStore;

    /**
     * These item commands are not added to the form here; they are exposed through the static
     * getters below.
     */
    private Command openCommand = new Command (LocaleStrings.getString(9), Command.ITEM, 1);
    private Command editCommand = new Command (LocaleStrings.getString(5), Command.ITEM, 2);
    private Command deleteCommand = new Command (LocaleStrings.getString(4), Command.ITEM, 3);
    private Command backCommand = new Command (LocaleStrings.getString(3), Command.BACK, 1);

    /**
	 * Constructor
	 * @param midlet
     * @param owner
     * @param annotationStore
     * @param highlightedAnnotation
	 */
    AnnotationsForm (MainMidlet midlet, ReaderCanvas owner, ListProvider annotationStore, FontInfo highlightedAnnotation) {	
		super (LocaleStrings.getString(67));

		this.midlet = midlet;
		this.owner = owner;
		this.annotationStore = annotationStore;
		
		addCommand (backCommand);
		setCommandListener (this);
	
		bookmarkIcon = LocaleStrings.loadImage ("bookmark2.png");
		noteIcon = LocaleStrings.loadImage ("note.png");
		highlightIcon = LocaleStrings.loadImage ("highlight.png");
	
		reloadList (highlightedAnnotation);
    }
	
    /**
	 * {@inheritDoc}
     */
    public final void onAction (int requestCode, boolean accepted, AlertForm source) {
		// Only an accepted dialog for the pending request with an annotation selected has any
		// effect; a cancelled dialog leaves the list untouched.
		if (requestCode == pendingRequestCode && selectedAnnotation != null && accepted) {
            // When the store's matchesQuery returns false for the entered text, an error alert
            // that stays until dismissed is shown and the list is not reloaded.
            if (!annotationStore.matchesQuery (selectedAnnotation, source.getInput())) {
                Alert alert = new Alert (LocaleStrings.getString(15), 
					LocaleStrings.getString(58), 
					null, AlertType.ERROR);
                
				alert.setTimeout (Alert.FOREVER);
    	        midlet.getController().showScreen (alert, null);
				
        	} else {
                // Reload list to refresh it.
            	reloadList (selectedAnnotation);
			}
		}
    }
		
	/**
	 * Reloads the specified list of annotations.
	 */
	private void reloadList (FontInfo highlightedAnnotation) {
		// The form is emptied and rebuilt from the store on every call, so what it shows always
		// follows the store's current items.
		deleteAll();
		annotations = annotationStore.getItems();
		
		// An empty store still gets one placeholder view, so the form is never blank.
		if (annotations.length <= 0)
			append (new FormItemView (this));
		
		for (int i = 0; i < annotations.length; i++) {
	    	FormItemView itemView = new FormItemView (this, annotations[i]);
	    	append (itemView);
	    	
	    	// Entries are matched by getSize, not by identity; if several share that value,
	    	// focusItem is called for each in turn.
	    	if (highlightedAnnotation != null && annotations[i].getSize() == highlightedAnnotation.getSize())
	    		midlet.getController().focusItem(itemView);
		}
    }

    /** {@inheritDoc} */
    public final void commandAction (Command c, Displayable d) {
		if (c == backCommand) {
	    	midlet.getController().showHome();
		}
    }
	
    /** {@inheritDoc} */
    public final void commandAction (Command c, Item item) {
		if (c == openCommand) {
			midlet.getController().showHome();
			owner.onAnnotationAdded (FormItemView.getItem ((FormItemView) item));
		} else if (c == editCommand) {
            selectedAnnotation = FormItemView.getItem ((FormItemView) item);
            AlertForm form = new AlertForm (midlet, pendingRequestCode, 
                LocaleStrings.getString(48) + ":", 
                AlertForm.TYPE_STRING_INPUT, this);
            
            form.initStringInput (LocaleStrings.getString(48) + ": ", 
                selectedAnnotation.getDisplayName(), 100);
            
            form.show();
		} else if (c == deleteCommand) {
            // Deletion goes through the store's isAccepted; the list is then rebuilt with nothing
            // to focus.
            annotationStore.isAccepted (FormItemView.getItem ((FormItemView) item));
            reloadList (null);
		}
    }
    
    /**
	 * Get the open command.
	 * @return
	 */
    static Command getOpenCommand (AnnotationsForm f) {
		return f.openCommand;
    }

    /**
	 * Get the edit command.
	 * @return
	 */
    static Command getEditCommand (AnnotationsForm f) {
		return f.editCommand;
    }

    /**
	 * Get the delete command.
	 * @return
	 */
    static Command getDeleteCommand (AnnotationsForm f) {
		return f.deleteCommand;
    }

    /**
	 * Get the bookmark icon.
	 * @return
	 */
    static Image getBookmarkIcon (AnnotationsForm f) {
    	return f.bookmarkIcon;
    }

    /**
	 * Get the note icon.
	 * @return
	 */
    static Image getNoteIcon (AnnotationsForm f) {
    	return f.noteIcon;
    }

    /**
	 * Get the higlight icon.
	 * @return
	 */
    static Image getHighlightIcon (AnnotationsForm f) {
    	return f.highlightIcon;
    }


}
