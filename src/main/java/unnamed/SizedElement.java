package unnamed;

final class SizedElement extends Widget {

    /**
     * The width set by the four-argument constructor is replaced: text 0 takes the font's
     * space width, every other value takes 0.
     */
    public SizedElement(int text, RenderParams wrappingContext, int targetWidth) {
        this(text, wrappingContext, targetWidth, 0);
        if (text == 0) {
            setWidth(wrappingContext.getFont().spaceWidth());
        } else {
            setWidth(0);
        }
    }

    public final boolean canFocus() {
        return true;
    }

    /**
     * -1 keeps the current height; the result never drops below 0.
     */
    public final void setPosition(int xPos, int yPos) {
        setHeight(xPos != -1 ? Widget.adjustValue(xPos, yPos, getOwner().getLineHeight()) : getHeight());
        if (getHeight() < 0) {
            setHeight(0);
        }
    }

    public final void setExtent(int width, int fillChar) {
        // -1 leaves offset unchanged.
        if (width != -1) {
            offset = Widget.adjustValue(width, fillChar, getOwner().getLineHeight());
        }

    }
    public int           type;
    int offset;

    public SizedElement(int targetWidth, RenderParams renderParams, int itemCount, int columnCount) {
        this.type = targetWidth;
        setIndex(itemCount);
        setOwner(renderParams);
        // Only types 0 and 5 take their height and offsets from renderParams.
        if ((targetWidth != 5) && (targetWidth != 0)) {
            setHeight(0);
        } else {
            setHeight(renderParams.getLineHeight());
            setAscent(renderParams.getAscent());
            setDescent(renderParams.getDescent());
        }
        // Type 3 stores the last argument as offset with zero width; every other type uses it
        // as the width.
        if (targetWidth == 3) {
            this.offset = columnCount;
            setWidth(0);
        } else {
            this.offset = 0;
            setWidth(columnCount);
        }
    }

}
