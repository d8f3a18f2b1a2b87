/*
 * Describes a run of row widgets in a LayoutNode, from startIndex to endIndex inclusive, with a
 * bounding box for measuring how far a point lies from it. computeBounds fills minX to maxY from
 * the widgets' positions plus the container origin, and distanceTo reads them, so computeBounds
 * must run first; until then all four are 0. The region also holds an originY, weight, rank and
 * selection flag, read and set through static helpers.
 */
package unnamed;

final class Region {

    private LayoutNode container;
    private int startIndex;
    private int endIndex;
    private int originY;
    int minX;
    int maxX;
    int minY;
    int maxY;
    private int weight;
    private int rank;
    private boolean selected;

    /**
     * The navigator argument is not stored; selected starts false.
     */
    public Region(SelectionNavigator navigator, LayoutNode container, int startIndex, int endIndex, int originY, int weight, int rank) {
        this.container = container;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.originY = originY;
        this.weight = weight;
        this.rank = rank;
    }

    public final void computeBounds() {
        Widget firstEle = (Widget) container.model.rows.elementAt(startIndex);
        minX = firstEle.getXPos() + container.originX;
        // Maximums are inclusive: a widget at x 5 with width 10 covers 5 to 14, plus originX.
        maxX = firstEle.getXPos() + firstEle.getWidth() - 1 + container.originX;
        minY = firstEle.getYPos() + container.originY;
        maxY = firstEle.getYPos() + firstEle.getHeight() - 1 + container.originY;

        for (int iIndex = startIndex + 1; iIndex <= endIndex; iIndex++) {
            Widget ele = (Widget) container.model.rows.elementAt(iIndex);

            if (ele.getXPos() + container.originX < minX) {
                minX = ele.getXPos() + container.originX;
            }

            if (ele.getXPos() + ele.getWidth() - 1 + container.originX > maxX) {
                maxX = ele.getXPos() + ele.getWidth() - 1 + container.originX;
            }

            if (ele.getYPos() + container.originY < minY) {
                minY = ele.getYPos() + container.originY;
            }

            if (ele.getYPos() + ele.getHeight() - 1 + container.originY > maxY) {
                maxY = ele.getYPos() + ele.getHeight() - 1 + container.originY;
            }
        }

    }

    public final LayoutNode getContainer() {
        return container;
    }

    public final int getOriginY() {
        return originY;
    }

    public final int getStartIndex() {
        return startIndex;
    }

    public final int getEndIndex() {
        return endIndex;
    }

    public final int getWeight() {
        return weight;
    }

    public final int getRank() {
        return rank;
    }

    public final String toString() {
        Region region = this;
        StringBuffer sb = new StringBuffer();

        for (int iIndex = region.startIndex; iIndex <= region.endIndex; iIndex++) {
            // Every row in the range must be a TextChain, or the cast throws.
            TextChain tbre = (TextChain) region.container.model.rows.elementAt(iIndex);
            sb.append(tbre.toString());
        }

        return sb.toString();
    }

    public final boolean isEditable() {
        Widget firstEle;
        // Only the first widget decides: locked or editable makes the region editable.
        return (firstEle = (Widget) container.model.rows.elementAt(startIndex)).isLocked() || firstEle.isEditable();
    }

    private static int squaredDistance(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    /**
     * Gives 0 inside the inclusive bounds, otherwise the smallest squared distance to a corner,
     * not to the nearest edge; bounds 0..9 by 0..9 and point (15, 5) give 52 from corner (9, 9)
     * rather than 36.
     */
    public final int distanceTo(int x, int y) {
        int distance = Integer.MAX_VALUE;
        int iX = x;
        int iY = y;
        Region region = this;
        boolean inRegion;
        if (!(inRegion = (iX < region.minX ? false : iX > region.maxX ? false : iY < region.minY ? false : iY > region.maxY ? false : true))) {
            // smallest squared distance to one of the four corners
            int candidate = squaredDistance(x, y, minX, minY);
            if (candidate < distance) {
                distance = candidate;
            }

            candidate = squaredDistance(x, y, maxX, minY);
            if (candidate < distance) {
                distance = candidate;
            }

            candidate = squaredDistance(x, y, minX, maxY);
            if (candidate < distance) {
                distance = candidate;
            }

            candidate = squaredDistance(x, y, maxX, maxY);
            if (candidate < distance) {
                distance = candidate;
            }

            return distance;
        }

        return 0;
    }

    static boolean setSelected(Region region, boolean selected) {
        region.selected = selected;
        return selected;
    }

    static boolean isSelected(Region region) {
        return region.selected;
    }

    static int setOriginY(Region region, int originY) {
        region.originY = originY;
        return originY;
    }

    static int startIndexOf(Region region) {
        return region.startIndex;
    }

    static int endIndexOf(Region region) {
        return region.endIndex;
    }
}
