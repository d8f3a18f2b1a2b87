package unnamed;

public final class IntSize {
    public int width;
    public int height;

    public IntSize() {
        width = 0;
        height = 0;
    }

    public IntSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Copies both fields, so later changes to size do not reach this one.
     */
    public IntSize(IntSize size) {
        width = size.width;
        height = size.height;
    }
}
