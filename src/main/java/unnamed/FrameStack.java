/*
 * Keeps saved frames in four parallel arrays that share one index, with size marking the top. The
 * peek methods read slot size - 1 and return null or 0 when the stack is empty.
 */
package unnamed;

/**
 * Stack of at most four saved frames, each with a position, page number and data. Pushing onto a full
 * stack drops the oldest frame.
 */
public final class FrameStack {
    private ExpressionStack[] frames = new ExpressionStack[4];
    private int[] positions = new int[4];
    private int[] pageNumbers = new int[4];
    private int size = 0;
    private byte[][] data = new byte[4][];

    /**
     * The argument is ignored; capacity comes from the four-element arrays.
     */
    public FrameStack(int n) {
    }

    /**
     * On a full stack every slot shifts down one and size drops to 3 before the new frame goes
     * into slot 3; e.g. A B C D plus E gives B C D E. The frame is stored as a new ExpressionStack
     * built from it, and data is stored by reference.
     */
    public final void push(ExpressionStack frame, int position, int pageNumber, byte[] data) {
        if (this.size >= this.frames.length) {
            for (int i = 1; i < this.frames.length; i++) {
                this.frames[i - 1] = this.frames[i];
                this.positions[i - 1] = this.positions[i];
                this.pageNumbers[i - 1] = this.pageNumbers[i];
                this.data[i - 1] = this.data[i];
            }
            this.size = this.frames.length - 1;
        }
        this.frames[this.size] = new ExpressionStack(frame);
        this.positions[this.size] = position;
        this.pageNumbers[this.size] = pageNumber;
        this.data[this.size] = data;
        this.size++;
    }

    public final ExpressionStack peek() {
        if (this.size > 0) {
            return this.frames[this.size - 1];
        }
        return null;
    }

    public final int peekPosition() {
        if (this.size > 0) {
            return this.positions[this.size - 1];
        }
        return 0;
    }

    public final int peekPageNumber() {
        if (this.size > 0) {
            return this.pageNumbers[this.size - 1];
        }
        return 0;
    }

    public final byte[] peekData() {
        if (this.size > 0) {
            return this.data[this.size - 1];
        }
        return null;
    }

    /**
     * Popping an empty stack keeps size at 0; a popped slot is not cleared, only placed past the
     * top.
     */
    public final void pop() {
        this.size--;
        if (this.size < 0) {
            this.size = 0;
        }
    }

    public final void clear() {
        this.size = 0;
    }

    public final int getSize() {
        return this.size;
    }
}
