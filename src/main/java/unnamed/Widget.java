/*
 * Base class for items laid out on a page, holding each item's position, size, ascent, descent,
 * index and owning RenderParams; the capability queries all answer false until a subclass
 * overrides them. The static sharedCache and cacheKey, shared by every widget, record the last
 * font and color pushed to the graphics, so syncCache calls setFont and setColor only when the
 * owner's values differ. resetCache clears both, so the next syncCache sets both again.
 */
package unnamed;

abstract class Widget
{
    static TextFont sharedCache = null;
    private static int cacheKey = -1;
    private int xPos = 0;
    private int yPos = 0;
    private int width = 0;
    private int height = 0;
    private RenderParams owner = null;
    private int descent = 0;
    private int ascent = 0;
    private int index = -1;

    static void resetCache() {
        sharedCache = null;
        cacheKey = -1;
    }

    public boolean canFocus() {
        return false;
    }

    public boolean isScrollable() {
        return false;
    }

    public boolean isEditable() {
        return false;
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isVisible() {
        return false;
    }

    public boolean isSelected() {
        return false;
    }

    public int getPadding() {
        return 0;
    }

    /**
     * Moves only when height is below h; yPos then grows by dir minus the ascent, so dir 10 with
     * ascent 4 adds 6.
     */
    public void scroll(int dir, int h) {
        if (height < h)
            yPos += dir - ascent;
    }

    /**
     * Needs setOwner to have run first, since owner is read without a null check. The color is
     * reapplied when cacheKey differs from the owner's getBaseX or after resetCache; the font is
     * compared by reference.
     */
    public final void syncCache(GraphicsWrapper cvs) {
        if (cacheKey != owner.getBaseX() || sharedCache == null) {
            cacheKey = owner.getBaseX();
            cvs.setColor(cacheKey);
        }
        if (sharedCache != owner.getFont()) {
            sharedCache = owner.getFont();
            cvs.setFont(sharedCache);
        }
    }

    public void paint(GraphicsWrapper cvs, int fh, int x) {
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the same field as getIndex but cannot be overridden; the index is -1 until setIndex
     * runs.
     */
    public final int getSelectedIndex() {
        return index;
    }

    public final int getXPos() {
        return xPos;
    }

    public void setXPos(int xPos) {
        this.xPos = xPos;
    }

    public final int getYPos() {
        return yPos;
    }

    public void setYPos(int yPos) {
        this.yPos = yPos;
    }

    public final int getWidth() {
        return width;
    }

    public final void setWidth(int fW) {
        this.width = fW;
    }

    public final int getHeight() {
        return height;
    }

    public final void setHeight(int fH) {
        this.height = fH;
    }

    public final RenderParams getOwner() {
        return owner;
    }

    public final void setOwner(RenderParams pC) {
        this.owner = pC;
    }

    public final int getDescent() {
        return descent;
    }

    public final void setDescent(int descent) {
        this.descent = descent;
    }

    public final int getAscent() {
        return ascent;
    }

    protected final void setAscent(int ascent) {
        this.ascent = ascent;
    }

    protected final void setIndex(int s) {
        this.index = s;
    }

    // Applies the flag bits of num; percentage values are clamped to +/-90% of arg
    static int adjustValue(int num, int arg, int xp) {
        // prop has the unit and relative bits cleared, or all of them set when the sign bit is on.
        // The em check runs before the percent check, and with no unit bit prop comes back
        // unscaled.
        int prop = (num & OpcodeSimulator.signBit) != 0 ?
                num | OpcodeSimulator.unitBits | OpcodeSimulator.relativeBit
                : num & ~(OpcodeSimulator.unitBits | OpcodeSimulator.relativeBit);
        if ((num & OpcodeSimulator.unitBits) != 0) {
            if ((num & OpcodeSimulator.emBit) == OpcodeSimulator.emBit)
                return prop * xp;
            // Example: prop 50 with arg 200 gives 100, while prop 120 is clamped to 200 * 90 / 100
            // = 180.
            if ((num & OpcodeSimulator.percentBit) == OpcodeSimulator.percentBit) {
                if (prop < -90)
                    return arg * -90 / 100;
                if (prop > 90)
                    return arg * 90 / 100;
                return prop * arg / 100;
            }
        }
        return prop;
    }
}
