package unnamed;

import com.ralvavex.j2me.library.MainMidlet;

import javax.microedition.lcdui.Display;

/**
 * creates the reader canvas if needed and opens the document in it; when that succeeds
 * the follow-up task is queued on the display thread
 */
final class OpenTask implements Runnable {
    private final ScreenManager controller;

    OpenTask(ScreenManager controller) {
        this.controller = controller;
    }

    public final void run() {
    	// The reader canvas is created only once; later runs reuse it.
    	if( ScreenManager.readerCanvasOf( controller ) == null ) {
    		ScreenManager.setReaderCanvas(
    			controller,
    			new ReaderCanvas( ScreenManager.midletOf( controller ), ScreenManager.navigatorOf( controller ).getHistory() ) );
    	}
    	if( ScreenManager.readerCanvasOf( controller ).openDocument( ScreenManager.documentOf( controller ) ) ) {
    		final MainMidlet midlet = ScreenManager.midletOf( controller );
    		// callSerially runs the close task on the event thread after pending paints. It is
    		// queued only when openDocument returns true.
    		Display.getDisplay( midlet ).callSerially( ScreenManager.closeTaskOf( controller ) );
    	}
    }
}
