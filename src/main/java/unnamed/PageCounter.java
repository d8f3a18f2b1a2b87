package unnamed;

public final class PageCounter {
    private final DocumentController controller;

    private PageCounter(DocumentController controller, byte b) {
        this.controller = controller;
    }

    public final int getCurrentPage() {
        return DocumentController.getPageNumber(this.controller);
    }

    public final int getRemainingPages() {
        this.controller.settings.update(DocumentController.getFirstPage(this.controller), DocumentController.getPageCount(this.controller), DocumentController.getDocumentInfo(this.controller).getLayout().getWidth());
        return this.controller.settings.toPage(DocumentController.getViewState(this.controller).getPosition() - this.controller.offsetX);
    }

    public final int getCurrentPosition() {
        this.controller.settings.update(DocumentController.getFirstPage(this.controller), DocumentController.getPageCount(this.controller), DocumentController.getDocumentInfo(this.controller).getLayout().getWidth());
        return this.controller.settings.toPage(this.controller.settings.header.textLength - this.controller.offsetX);
    }

    public final int getProgress() {
        return this.controller.layout.getProgress();
    }

    final int getTotalPages() {
        return DocumentController.getViewState(this.controller).getPosition();
    }

    PageCounter(DocumentController controller) {
        this(controller, (byte) 0);
    }
}
