/*
 * Routes the application's screens: each show method gets a DisplayScreen or Displayable from
 * ScreenManager and makes it current on the Display. The current field tracks the DisplayScreen on
 * view. Before a result, choice or search screen replaces it, closeCurrent saves it into the
 * UndoHistory and releases it, and goBack undoes the last step. save writes current's state code
 * followed by that screen's own data. load reads the code back, maps 1, 2 and 3 to the reader,
 * search and choice screens, and restores that screen. Showing an alert drops current and clears
 * the history.
 */
package unnamed;

import com.ralvavex.j2me.library.MainMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

public final class Navigator implements Persistable {

    private DisplayScreen current = null;

    private ScreenManager screens;
    
    private Display display;    
    private MainMidlet midlet;

    
    private final UndoHistory stack = new UndoHistory(this, 7);    

  
    public Navigator(MainMidlet midlet, Display display) {
        super();
        this.midlet = midlet;
        this.display = display;
        this.screens = new ScreenManager(this, midlet);
    }


    // Alert display
    // ---------------- ---------------- ---------------- ---------------- 
    public final void showAlert(Alert alert) {
        screens.showAlert(alert);
        // The screen is dropped without being saved and the history is emptied, so goBack cannot
        // return past an alert.
        current = null;
        stack.clear();
    }

    
    
    // Page management
    // ---------------- ---------------- ---------------- ---------------- 
    public final void showBookInfo(DictionaryInfo eBook) {
        Displayable nextDisplayable =
            screens.createInfoForm(eBook);
        // The info form is shown without touching current or the history.
        this.showScreen(nextDisplayable, null);
    }
  
    
    public final void openBook(DictionaryInfo eBook) {
        screens.openDocument(eBook);
    }
    
    
    public final void showResults(ItemRecord root) {
        // Save current display screen.
        closeCurrent();
        // closeCurrent has already saved and released the previous screen, so the history entry
        // exists before the selection screen takes over; the choice and search paths follow the
        // same order.
        current = screens.openSelection(root);
        Displayable nextDisplayable = current.getDisplay();

        showScreen(nextDisplayable, null);
    }

    
    public final void showResultsArray(ItemRecord[] links) {
        // Save current display screen.
        closeCurrent();
        current = screens.openChoices(links);
        Displayable nextDisplayable = current.getDisplay();
        
        showScreen(nextDisplayable, null);
    }

    
    public final void showSettingsMenu(Displayable previous, boolean isMain) {
        SettingsMenu menu = new SettingsMenu(midlet, previous, isMain);
        // Shown directly, so current and the history still refer to the screen underneath.
        showScreen(menu, null);
    }
 
    
    public final void showDetail(Template record) {
        // save current display screen
        closeCurrent();
        current = screens.openSearch(record);
        Displayable nextDisplayable = current.getDisplay();

        showScreen(nextDisplayable, null);
    }

    
    // Navigation control
    // ---------------- ---------------- ---------------- ---------------- 
    public final void showScreen(Displayable displayable, Alert alert) {
        // A null displayable does nothing, even when an alert is given.
        if (displayable != null) {
            if (alert != null) {
                // alert implicitly sets the specified displayable afterwards
                display.setCurrent(alert, displayable);
            } else {
                display.setCurrent(displayable);
            }
        }
    }
    
    /**
     * Saving happens only while a screen is tracked, and it runs before releaseCurrent refreshes
     * and forgets that screen.
     */
    private void closeCurrent() {
        // Save whatever is the current display screen.
        if (current != null) {
            // Save current screen.
            this.stack.save();
        }
        this.releaseCurrent();
    }


    public final void focusItem(Item itemToFocus) {
        display.setCurrentItem(itemToFocus);
    }
    
    
    /**
     * Refreshes the tracked screen and clears current; a second call does nothing.
     */
    public final void releaseCurrent() {
        if (current != null) {
            current.refresh();
            current = null;
        }
    }
    
    
    public final void goBack() {
        try {
            stack.undo();
        } catch (StateException e) {
            // ignore the StateException if the stack is empty
        }
    } 
    
   
    
    public final ReaderCanvas getReaderCanvas() {
        return screens.getReaderCanvas();
    }
    
    public final Settings getSettings() {
        return screens.getSettings();
    }
    
    
    /**
     * Unlike the other show methods, this does not save or release the previous screen; the reader
     * canvas becomes current after being displayed.
     */
    public final void showHome() {
        DisplayScreen controller = screens.getReaderCanvas();
        Displayable nextDisplayable = controller.getDisplay();
        showScreen(nextDisplayable, null);
        current = controller;
    }
    
    
    public final void setProgress(int percent) {
        screens.setProgress(percent);
    }

    
    public final void load(InputStream in) throws IOException, StateException {
        Displayable nextDisplayable = null;

        // Any screen on view is released first. A first byte other than 1, 2 or 3, including -1 at
        // end of stream, then throws STATE_CORRUPTED before any screen is chosen.
        releaseCurrent();

        DisplayScreen screen;
        switch (in.read()) {
        case 1:
            screen = screens.getReaderCanvas();
            break;
        case 2:
            screen = screens.getSearchForm();
            break;
        case 3:
            screen = screens.getChoiceScreen();
            break;
        default:
            throw new StateException(StateException.STATE_CORRUPTED);
        }

        screen.load(in);
        current = screen;
        // Show.
        nextDisplayable = screen.getDisplay();
        showScreen(nextDisplayable, null);
    }
    
    
    public final void save(OutputStream outputStream) throws IOException {
        // With nothing tracked, for example right after showAlert or releaseCurrent, there is no
        // state code to write, so saving fails.
        if (current == null) {
            throw new IOException("could not save history");
        }

        outputStream.write(current.getState());
        current.save(outputStream);
    }

    
    public final UndoHistory getHistory() {
        return this.stack;
    }


    /**
     * Replaces the tracked screen without saving or refreshing the old one.
     */
    public final void setCurrent(DisplayScreen current) {
        this.current = current;
    }
    
}
