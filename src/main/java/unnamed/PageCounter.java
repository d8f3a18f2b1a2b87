/*
 * Answers page questions for a DocumentController. The current page and position come from the
 * controller's history stack, while page numbers for a text position come from the document's
 * record index after the record size is reset from the current view width, height and line height,
 * so results follow the present layout.
 */
package unnamed;

public final class PageCounter {
    private final DocumentController controller;

    private PageCounter(DocumentController controller, byte b) {
        this.controller = controller;
    }

    public final int getCurrentPage() {
        return DocumentController.getPageNumber(this.controller);
    }

    public final int getPageAtPosition() {
        // Resetting the record size on every call keeps page numbers in step with font or view
        // changes; positions are taken relative to contentStart.
        this.controller.document.setRecordSize(DocumentController.getViewWidth(this.controller), DocumentController.getViewHeight(this.controller), DocumentController.getContext(this.controller).getType().lineHeight());
        return this.controller.document.getRecordIndex(getPagePosition() - this.controller.contentStart);
    }

    public final int getPageTotal() {
        this.controller.document.setRecordSize(DocumentController.getViewWidth(this.controller), DocumentController.getViewHeight(this.controller), DocumentController.getContext(this.controller).getType().lineHeight());
        // The page total is the record index of the end of the text.
        return this.controller.document.getRecordIndex(this.controller.document.header.textLength - this.controller.contentStart);
    }

    public final int getProgress() {
        return getPagePosition();
    }

    // The text position where the current page starts, as execute recorded it.
    final int getPagePosition() {
        return DocumentController.getHistoryStack(this.controller).peekPosition();
    }

    PageCounter(DocumentController controller) {
        this(controller, (byte) 0);
    }
}
