package unnamed;

/**
 * Page navigation for a DocumentController. It steps through the items of the current page first
 * and loads another page only past the first or last item.
 */
public final class PlaybackController {
    private Thread worker;
    private WorkerRunner handler;
    private final DocumentController owner;

    private PlaybackController(DocumentController owner, byte marker) {
        this.owner = owner;
        this.handler = new WorkerRunner(this);
    }

    /**
     * Finishes the current pass and refreshes the view.
     */
    public final void start() {
        // Finishes the pass, then refreshes without jumping to the last item.
        releaseLock();

        SessionCodec.finishPass(this.owner.navigator, true);

        this.finish(true, false);
    }

    /**
     * Navigates to the previous page or screen.
     */
    public final void previous() {
        int itemsToLoad;
        // Inside a page only the item offset changes; nothing is reloaded.
        if ((itemsToLoad = owner.bookmarks.pageIndex()) > 0) {
            owner.bookmarks.setOffset(itemsToLoad - 1);
            NavigationState.restart(owner.events); 
            NavigationState.pulse(owner.events);
        } else if (hasMore()) {
            releaseLock();
            // With more than one history entry, the last is dropped and the one before is
            // replayed. finish(true, true) then shows the last item of that page.
            if (DocumentController.getHistoryStack(this.owner).getSize() > 1) {
                owner.pageLayout.clearAll();
                DocumentController.getHistoryStack(this.owner).pop();
                SessionCodec.replayFor(owner.navigator, DocumentController.getHistoryStack(this.owner).peekPageNumber(), DocumentController.getHistoryStack(this.owner).peek(), DocumentController.getHistoryStack(this.owner).peekPosition(), false);
            } else {
                SessionCodec.flushAndRender(this.owner.navigator);
            }

            this.finish(true, true);
        }

    }

    /**
     * Navigates to the next page or screen.
     */
    public final void next() {
        int itemsToLoad = 0;
        // Moves forward within the page while the offset is below the last item.
        if ((itemsToLoad = owner.bookmarks.pageIndex()) < owner.bookmarks.itemCount() - 1) {
            owner.bookmarks.setOffset(itemsToLoad + 1);
            NavigationState.restart(owner.events); 
            NavigationState.pulse(owner.events);
        } else if (!this.owner.pageLayout.isDirty()) {
            // The page number is incremented before the next page is executed.
            DocumentController.incrementPageNumber(owner);
            SessionCodec.runExecute(owner.navigator);

            this.finish(true, false);
        }

    }

    /**
     * Jumps to a specific page in the document.
     *
     * @param val page number to navigate to
     */
    public final void jump(int val) {
        releaseLock();

        this.owner.document.setRecordSize(DocumentController.getViewWidth(this.owner), DocumentController.getViewHeight(this.owner), DocumentController.getContext(this.owner).getType().lineHeight());

        // The target is the page's offset shifted by owner.contentStart.
        this.owner.navigator.seekTo(this.owner.document.getRecordOffset(val) + this.owner.contentStart, true, true);

        this.finish(true, false);
    }

    /**
     * Checks whether the back history holds a position to go back to.
     * 
     * @return true if it does; otherwise false.
     */
    public final boolean canGoBack() {
        return DocumentController.getBackHistory(this.owner).canUndo();
    }

    /**
     * Checks whether there is content before the current position.
     */
    public final boolean hasMore() {
        // True when not on the first item, or when the page starts after owner.contentStart, where the
        // content begins.
        int currentPage;
        if ((currentPage = owner.bookmarks.pageIndex()) > 0)
            return true;
        else return this.owner.pageLayout.getFirstGap() > this.owner.contentStart;
    }

    /**
     * Goes back to the last position in the back history, if there is one.
     * 
     * @return true if there was one; false otherwise.
     */
    public final boolean goBack() {
        // Reports true whenever there was a position, even if undo() threw; that StateException
        // is ignored.
        if (DocumentController.getBackHistory(this.owner).canUndo()) {
            try {
                DocumentController.getBackHistory(this.owner).undo();
            } catch (StateException e) {
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Has no effect.
     */
    final void releaseLock() {
    }

    /**
     * Resets the scroll position and refreshes the view.
     */
    private void finish(boolean resync, boolean lastIfIndexZero) {
        // The scroll reset comes first so the optional jump to the last item is not undone before
        // the layout refresh.
        owner.bookmarks.reset();

        if (lastIfIndexZero) {
            if (this.owner.pageLayout.isFocused()) {
                int itemCount = owner.bookmarks.itemCount();
                owner.bookmarks.setOffset(itemCount - 1);
            }
        }

        owner.bookmarks.recomputeBounds();

        NavigationState.restart(owner.events);
        NavigationState.pulse(owner.events);
    }

    /**
     * Refreshes the view state.
     */
    final void restart() {
        this.finish(true, false);
    }

    PlaybackController(DocumentController owner) {
        this(owner, (byte) 0);
    }

    static Thread setWorker(PlaybackController controller, Thread worker) {
    	controller.worker = worker;
		return worker;
	}

	static DocumentController getOwner(PlaybackController controller) {
		return controller.owner;
	}

	static Thread getWorker(PlaybackController controller) {
		return controller.worker;
	}

}
