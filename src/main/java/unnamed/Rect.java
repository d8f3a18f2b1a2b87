package unnamed;

/**
 * A rectangle of the laid-out page: top-left corner, width and height.
 */
final class Rect {
    final int x;
    final int y;
    final int width;
    final int height;

    Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
