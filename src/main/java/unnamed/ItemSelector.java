/*
 * Tracks a selection among the segments that the host's cursor exposes, kept as an index plus a
 * selected flag. Each method that counts or hit-tests items first calls SelectionNavigator.prepare
 * on the cursor, which must be a SelectionNavigator for the cast to succeed. select and selectNext
 * also turn the cursor inactive. indexAt maps a point to an item, and the getters then read the
 * chosen Chapter's block, code or owning container.
 */
package unnamed;

import java.util.Vector;

final class ItemSelector {
    /**
     * The node whose cursor supplies the items and whose model supplies their screen rectangles.
     */
    private final LayoutNode host;
    private boolean selected;
    /**
     * Stays -1 until select or selectNext sets it. clearSelection sets it back to -1 without
     * touching selected.
     */
    private int index;
    
    private ItemSelector(LayoutNode node, byte b) {
        host = node;
        selected = false;
        index = -1;
    }
    
    public final boolean isSelected() {
        return selected;
    }
    
    public final void setSelected(boolean flag) {
        selected = flag;
    }
    
    private final Vector getItems() {
        return host.cursor.getSegments();
    }
    
    private final Chapter itemAt(int position) {
        return (Chapter)getItems().elementAt(position);
    }
    
    public final int getItemCount() {
        SelectionNavigator.prepare((SelectionNavigator) host.cursor);
        
        if (getItems() == null) {
            return 0;
        } else {
            return getItems().size();
        }
    }
    
    public final int indexAt(int xSlot, int ySlot) {
        SelectionNavigator.prepare((SelectionNavigator) host.cursor);

        for(int currentItem = 0; currentItem < getItemCount(); currentItem++) {
            Chapter segment = itemAt(currentItem);
            LinkEntry blockRef = segment.getBlock();
            // These are the rectangles covering the item's block from its anchor offset to its
            // offset. The point must lie strictly inside one, so a point on an edge misses. The
            // first item hit wins.
            Vector poolPoints = host.model.findRuns(blockRef.getAnchorOffset(), blockRef.getOffset(), 0, 0);
            
            for(int iPts = 0; iPts < poolPoints.size(); iPts++) {
                Rect rectRef = (Rect)poolPoints.elementAt(iPts);
                
                if (xSlot > rectRef.x && xSlot < rectRef.x + rectRef.width && ySlot > rectRef.y && ySlot < rectRef.y + rectRef.height) {
                    return currentItem;
                }
            }
        }
        
        return -1;
    }
    
    public final boolean select(int index) {
        SelectionNavigator.prepare((SelectionNavigator) host.cursor);
        // Every call deactivates the cursor, even one out of range. An out-of-range index clears
        // selected but leaves the old index in place.
        host.cursor.setActive(false);
        
        if (index >= 0 && index < getItemCount()) {
            this.index = index;
            selected = true;
            return true;
        }
        
        selected = false;
        return false;
    }
    
    public final int getSelectedCode() {
        int code = -1;
        if (!selected) {
            return code;
        }
        
        Chapter segment = itemAt(index);
        // Type 5 reads the item id of the row just after the block's anchor in the context's rows.
        // Type 3 uses the block's own number. Any other type keeps -1.
        if (Chapter.peekBlock(segment).getNormalizedType() == 5) {
            code = ((ElementView)segment.getContext().rows.elementAt(Chapter.peekBlock(segment).getAnchorOffset() + 1)).getItemId();
        } else if (Chapter.peekBlock(segment).getNormalizedType() == 3) {
            code = Chapter.peekBlock(segment).getNumber();
        }
        
        return code;
    }
    
    public final boolean selectNext() {
        SelectionNavigator.prepare((SelectionNavigator) host.cursor);
        host.cursor.setActive(false);

        if (getItemCount() == 0) {
            selected = false;
            return false;
        }
        
        // An index still in range is kept, not advanced. Only a missing or stale index falls back
        // to the first item.
        if (index < 0 || index >= getItemCount()) {
            index = 0;
        }
        
        selected = true;
        return true;
    }
    
    public final LinkEntry getSelectedNode() {
        if (!selected) {
            return null;
        } else {
            return itemAt(index).getBlock();
        }
    }
    
    public final LayoutNode getSelectedOwner() {
        // Reads itemAt(index) without checking selected, so it needs an index set by select or
        // selectNext.
        Chapter segment = itemAt(index);        
        int startCell = segment.getStartPos();
        // The item's start position indexes the cursor's cells, and that cell's container is the
        // owner.
        Region cell = (Region)host.cursor.getCells().elementAt(startCell);
        
        return cell.getContainer();
    }
    
    public final void clearSelection() {
        index = -1;
    }
    
    ItemSelector(LayoutNode node) {
        this(node, (byte) 0);
    }
}
