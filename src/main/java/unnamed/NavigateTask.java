/*
 * When run, it makes the controller's reader canvas current on its navigator, then passes that
 * same canvas to the navigator's showScreen with a null second argument.
 */
package unnamed;

/**
 * shows the screen manager's reader canvas through its controller
 * 
 */
final class NavigateTask implements Runnable {
    private final ScreenManager controller;

    NavigateTask( ScreenManager controller ) {
        this.controller = controller;
    }

    public final void run() {
        ScreenManager.navigatorOf( controller ).setCurrent( ScreenManager.readerCanvasOf( controller ) );
        ScreenManager.navigatorOf( controller ).showScreen( ScreenManager.readerCanvasOf( controller ), null );
    }
}
