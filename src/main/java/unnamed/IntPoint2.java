package unnamed;

public final class IntPoint2 {
    public int column;
    public int row;

    public IntPoint2() {
        column = 0;
        row = 0;
    }

    public IntPoint2(int column, int row) {
        this.column = column;
        this.row = row;
    }

    /**
     * Copies both fields, so later changes to point do not reach this one.
     */
    public IntPoint2(IntPoint2 point) {
        column = point.column;
        row = point.row;
    }
}
