/*
 * Holds a start and end position together with a LinkEntry block and an ItemLayout context. The
 * constructor keeps all of its arguments except select. Only the end position has a public setter;
 * the static helpers let package code read the block and set either position.
 */
package unnamed;

final class Chapter {

    private int startPos;
    private int endPos;
    private LinkEntry block;
    private ItemLayout context;

    
    public Chapter(SelectionNavigator select, int startPos, int endPos, 
                    LinkEntry block, ItemLayout context) {
        this.startPos = startPos;
        this.endPos = endPos;
        this.context = context;
        this.block = block;
    }

    public final int getStartPos() {
        return startPos;
    }

    public final int getEndPos() {
        return endPos;
    }
    
    public final LinkEntry getBlock() {
        return block;
    }

    public final ItemLayout getContext() {
        return context;
    }

    public final void setEndPos(int endPos) {
        this.endPos = endPos;
    }


    static LinkEntry peekBlock(Chapter chapter) {
        return chapter.block;
    }

    /**
     * The assignment expression returns the new value, so a caller can set the position and use it
     * in one step.
     */
    static int setStartPos(Chapter chapter, int startPos) {
        return chapter.startPos = startPos;
    }

    static int setEndPosOf(Chapter chapter, int endPos) {
        return chapter.endPos = endPos;
    }

}
