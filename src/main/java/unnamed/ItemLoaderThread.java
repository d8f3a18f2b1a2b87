/*
 * Runs one background refresh of a document view, reaching the DocumentController through
 * WorkerRunner and PlaybackController again on each access instead of keeping it in a field. With
 * a clean page layout it lays out the navigator, runs the SessionCodec loop from a start token,
 * updates the view state, loads the items between the layout's anchor and the view's anchor into
 * the history, and paints the view. With a dirty layout it invalidates, clears and marks the view
 * state dirty instead.
 */
package unnamed;

final class ItemLoaderThread extends Thread {

    private final WorkerRunner owner;

    ItemLoaderThread(WorkerRunner outer) {
        this.owner = outer;
    }

    public final void run() {
        // Without a page layout there is nothing to refresh, so the thread ends without touching
        // the view.
        if (PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner)).pageLayout == null) {
            return;
        }
        int startToken;
        // A current token of 0 falls back to the next token.
        if ((startToken = DocumentController.getRenderer(PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner))).lastEvent()) == 0) {
            startToken = DocumentController.getRenderer(PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner))).nextEvent();
        }

        boolean wasLimited = false;
        if (!PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner)).pageLayout.isDirty()) {
            // The calls follow their data: runLoopFor takes tryLayoutFor's result, and the item
            // range reads the view state's anchor only after updateViewFor has run on it.
            wasLimited = SessionCodec.tryLayoutFor(PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner)).navigator, PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner)).pageLayout, DocumentController.getViewState(PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner))));
            SessionCodec.runLoopFor(PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner)).navigator, startToken, wasLimited, -1, new ExpressionStack(PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner)).pageLayout.getRenderer()), Integer.MAX_VALUE);
            SessionCodec.updateViewFor(PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner)).navigator, DocumentController.getViewState(PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner))));
            FontInfo[] items = PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner)).dataSource.getItemsRange(PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner)).pageLayout.getAnchorIndex(), DocumentController.getViewState(PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner))).getAnchorIndex());
            ViewController.buildItems(PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner)).history, DocumentController.getViewState(PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner))), items);
            // paintAll gets a null Graphics together with the view's width, height and background
            // colour.
            DocumentController.getViewState(PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner))).paintAll(null, DocumentController.getViewWidth(PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner))), DocumentController.getViewHeight(PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner))), DocumentController.getBackgroundColor(PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner))));
        } else {
            DocumentController.getViewState(PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner))).invalidate();
            DocumentController.getViewState(PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner))).clearAll();
            DocumentController.getViewState(PlaybackController.getOwner(WorkerRunner.getPlaybackController(owner))).markDirty();
        }
    }

}
