package unnamed;

/**
 * Position into a packed short buffer, optionally mapped through a WidthTable.
 */
public final class LayoutPosition {
    /**
     * Packed data buffer.
     */
    public short[] data;

    /**
     * Current offset in the <code>data</code> buffer.
     */
    public int offset;

    /**
     * Last resolved offset after applying a transformation.
     */
    public int lastResult;

    public int count;

    private int baseIndex;

    /**
     * Optional transformation table.
     */
    private WidthTable transform;

    /**
     * Returns {@code true} if a transformation table is associated with this position.
     *
     * @return {@code true} when a transformation table is present, otherwise {@code false}
     */
    private boolean hasTransform() {
        if (transform != null) {
            return true;
        }
        return false;
    }

    /**
     * Converts a relative index to an absolute offset in the packed data buffer.
     *
     * @param index the relative index to convert
     * @return the absolute offset in the packed data
     */
    public final int toPhysical(int index) {
        // Without a transform, the physical index is offset + index; for example, offset 10 and
        // index 3 give 13.
        if (hasTransform()) {
            return transform.offsetOf(offset, index);
        }
        return offset + index;
    }

    /**
     * Converts an absolute offset in the packed data buffer to a relative index.
     *
     * @param offset the absolute offset to convert
     * @return the relative index
     */
    public final int toLogical(int offset) {
        if (hasTransform()) {
            return transform.indexOf(offset);
        }
        return offset;
    }

    static int getBaseIndex(LayoutPosition layoutPosition) {
        return layoutPosition.baseIndex;
    }

    /**
     * Applies the transformation (if present) to the specified offset and stores the result.
     *
     * @param offset the offset to transform
     * @return the transformed offset (same as input if no transform)
     */
    static int applyTransform(LayoutPosition layoutPosition, int offset) {
        // The result is stored in lastResult as well as returned.
        int value = offset;
        LayoutPosition target = layoutPosition;
        if (layoutPosition.transform != null) {
            target.lastResult = target.transform.indexOf(value);
        } else {
            target.lastResult = value;
        }
        return target.lastResult;
    }

    /**
     * Associates a transformation table with this position.
     *
     * @param transform the transformation table to use (may be {@code null})
     * @return the same transformation table
     */
    static WidthTable setTransform(LayoutPosition layoutPosition, WidthTable transform) {
        // Passing null removes the mapping, so both conversions fall back to plain arithmetic.
        layoutPosition.transform = transform;
        return transform;
    }

    /**
     * Sets the base index.
     *
     * @param baseIndex the base index to set
     * @return the same base index
     */
    static int setBaseIndex(LayoutPosition layoutPosition, int baseIndex) {
        layoutPosition.baseIndex = baseIndex;
        return baseIndex;
    }
}
