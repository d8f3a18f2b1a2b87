package com.ralvavex.j2me.library;

/**
 * represents a two-dimensional value used for storing the location of the
 * visible book images on the bookshelf
 */
public final class SlotPosition {

    /**
     * x and y are the cover's centre in pixels and may lie off-screen.
     */
    private int x;           // abscissa
    private int y;           // ordinate

    public SlotPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() { return this.x; }
    public final int getY() { return this.y; }

}
