/*
 * Creates, finds and changes items for one DocumentController, always through its pageSource. New
 * items are titled from the selected text, or from "p." and the current page when nothing is
 * selected, and store a snapshot of the navigator written by SessionCodec. getPageItems keeps the
 * items between the history stack's top position and the layout's anchor in owner.pages.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Every call that changes items sets owner.pages to null, so getPageItems rebuilds the cached list on
 * its next call.
 */
public final class ItemManager extends ListProvider {

    private final DocumentController owner;

    public final FontInfo createDefaultItem() {
        String title;
        // An empty selection falls back to a page label, e.g. "p.12" on page 12.
        if ((title = owner.buffer.selection.getFullText()).length() <= 0) {
            title = new StringBuffer().append("p.").append(owner.scroll.getCurrentPage()).toString();
        }

        return createItem(title);
    }

    private FontInfo createItem(String title) {
        FontInfo createdItem;
        byte[] content;
        try {
            // If writing the snapshot fails the record is still added, with null content.
            content = readBytes();
        } catch (IOException error) {
            content = null;
        }

        createdItem = owner.pageSource.addRecord(owner.scroll.getPagePosition(), owner.scroll.getCurrentPage(), title, content);
        owner.pages = null;
        return createdItem;
    }

    public final FontInfo createItemFromSource(String query) {
        byte[] targetPageId;
        try {
            targetPageId = readBytes();
        } catch (IOException error) {
            targetPageId = null;
        }

        String position;
        if ((position = owner.buffer.selection.getFullText()).length() <= 0) {
            position = new StringBuffer().append("p.").append(owner.scroll.getCurrentPage()).toString();
        }

        // Unlike createItem, the record also gets the layout's anchor index minus 1 and the query
        // text.
        FontInfo created = owner.pageSource.addPair(owner.scroll.getPagePosition(), owner.pageLayout.getAnchorIndex() - 1, owner.scroll.getCurrentPage(), position, query, targetPageId);
        owner.pages = null;
        return created;
    }

    public final boolean matchesQuery(FontInfo element, String text) {
        // The cache is cleared before delegating, whatever the result.
        owner.pages = null;
        return owner.pageSource.matchesQuery(element, text);
    }

    public final boolean isAccepted(FontInfo managedElement) {
        boolean result = owner.pageSource.isAccepted(managedElement);

        owner.pages = null;
        // The page's highlights are rebuilt after the source has handled the item.
        owner.history.applyLayout();
        return result;
    }

    public final FontInfo[] getPageItems() {
        // Rebuilds only when the cache is empty and both the history stack and the layout exist;
        // otherwise the old list, possibly null, is returned.
        if (owner.pages == null && DocumentController.getHistoryStack(owner) != null && owner.pageLayout != null) {
            owner.pages = getItemsRange(DocumentController.getHistoryStack(owner).peekPosition(), owner.pageLayout.getAnchorIndex());
        }

        return owner.pages;
    }

    final FontInfo[] getItemsRange(int start, int count) {
        // A null result is stored as the cache by getPageItems, so the next call tries again.
        if (owner.pageSource == null) {
            return null;
        }
        return owner.pageSource.findRecords(start, count);
    }

    public final void storeItem(FontInfo element) {
        // Loading the entry happens between releaseLock and restart on the batch.
        owner.batch.releaseLock();
        SessionCodec.loadEntry(owner.navigator, element);

        owner.batch.restart();
    }

    ItemManager(DocumentController outer) {
        this.owner = outer;
    }

    public final FontInfo[] getItems() {
        // No null check here, unlike getItemsRange, so pageSource must be set.
        return owner.pageSource.getItems();
    }

    final byte[] readBytes() throws IOException {
        // The buffer is pre-sized from sizeOf; an IOException propagates, and both create methods
        // turn it into null content.
        int contentLength = SessionCodec.sizeOf(owner.navigator);
        ByteArrayOutputStream nodeData = new ByteArrayOutputStream(contentLength);
        SessionCodec.writeToFor(owner.navigator, nodeData);
        return nodeData.toByteArray();
    }

}
