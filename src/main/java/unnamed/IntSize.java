package unnamed;

public final class IntSize {
    public int column;
    public int row;

    public IntSize() {
        column = 0;
        row = 0;
    }

    public IntSize(int column, int row) {
        this.column = column;
        this.row = row;
    }

    /**
     * Copies both fields, so later changes to size do not reach this one.
     */
    public IntSize(IntSize size) {
        column = size.column;
        row = size.row;
    }
}
