package unnamed;

final class SizedElement extends Widget {

    /**
     * The width set by the four-argument constructor is replaced: type 0 takes the font's
     * space width, every other value takes 0.
     */
    public SizedElement(int type, RenderParams wrappingContext, int index) {
        this(type, wrappingContext, index, 0);
        if (type == 0) {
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

    public SizedElement(int type, RenderParams renderParams, int index, int size) {
        this.type = type;
        setIndex(index);
        setOwner(renderParams);
        // Only types 0 and 5 take their height and offsets from renderParams.
        if ((type != 5) && (type != 0)) {
            setHeight(0);
        } else {
            setHeight(renderParams.getLineHeight());
            setAscent(renderParams.getAscent());
            setDescent(renderParams.getDescent());
        }
        // Type 3 stores the last argument as offset with zero width; every other type uses it
        // as the width.
        if (type == 3) {
            this.offset = size;
            setWidth(0);
        } else {
            this.offset = 0;
            setWidth(size);
        }
    }

}
