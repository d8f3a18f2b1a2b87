/*
 * Places an ItemLayout at an origin on screen and paints it together with highlight spans. The
 * children vector holds Rgb highlight ranges for the model's paintItems. The cursor supplies the
 * start and end rows of further highlighted nodes and, through its offset, their fill colour. The
 * scroller marks one link entry to outline. With no model set, painting does nothing, and release
 * returns the node to that state.
 */
package unnamed;

import java.util.Vector;

final class LayoutNode
{
    ItemLayout model;
    public final Vector children;
    public final ItemSelector scroller;
    public final BookTextReader selection;
    public final SelectionNavigator cursor;
    public final OffsetTracker focus;
    int originX;
    int originY;
    int paddingX;
    int paddingY;

    LayoutNode()
    {
        originX = 0;
        originY = 0;
        paddingX = 0;
        paddingY = 0;
        children = new Vector();
        scroller = new ItemSelector(this);
        selection = new BookTextReader(this);
        cursor = new SelectionNavigator(this);
        focus = new OffsetTracker(this);
    }

    final void setModel(ItemLayout model2)
    {
        model = model2;
        children.removeAllElements();
        scroller.setSelected(false);
        cursor.reset();
    }

    public final synchronized void paint(GraphicsWrapper g, int viewWidth, int viewHeight, int bgColor, boolean includeOverlay)
    {
        paintRegion(g, 0, 0, viewWidth, viewHeight, bgColor, includeOverlay);
    }

    /**
     * Highlights this node's cursor rows in its own model, shifted by the node's origin. The rows
     * are outlined when clearHighlight is set; otherwise they are filled with fillColor, which
     * paintSpan applies whenever it is zero or more.
     */
    private synchronized void paintSelf(GraphicsWrapper g, int viewX, int viewY, boolean clearHighlight, boolean refreshLayout, int fillColor)
    {
        int startIndex = cursor.getStartIndex();
        int endIndex = cursor.getEndIndex();
        if(clearHighlight)
        {
            model.paintSpan(g, viewX + originX, viewY + originY, startIndex, endIndex, null, false);
            return;
        } else
        {
            model.paintSpan(g, viewX + originX, viewY + originY, startIndex, endIndex, new Rgb(0, 0, fillColor), refreshLayout);
            return;
        }
    }

    /**
     * Each element of the cursor's selected items is cast to LayoutNode and painted using this
     * node's cursor offset as the fill colour.
     */
    private synchronized void paintChildren(GraphicsWrapper g, int viewX, int viewY, int viewWidth, int viewHeight, boolean clearHighlight, boolean refreshLayout)
    {
        Vector selected;
        if((selected = cursor.getSelectedItems()) == null)
            return;
        for(int i = 0; i < selected.size(); i++)
        {
            LayoutNode node = (LayoutNode) selected.elementAt(i);
            node.paintSelf(g, viewX, viewY, clearHighlight, refreshLayout, cursor.getOffset());
        }

    }

    public final synchronized void paintRegion(GraphicsWrapper g, int viewX, int viewY, int viewWidth, int viewHeight, int bgColor, boolean includeOverlay)
    {
        if(model == null)
            return;
        // Without a current buffered image, the area is cleared and the highlight ranges are drawn
        // first, so the rows painted by paintRange land on top of them.
        if(!model.isPainted())
        {
            g.setColor(bgColor);
            g.fillRect(viewX + originX, viewY + originY, viewWidth, viewHeight);
            model.paintItems(g, viewX + originX, viewY + originY, children, false);
        }
        // A non-negative cursor offset means the node highlights are filled, and in this case they
        // must also go under the rows.
        if(cursor.getOffset() >= 0 && !model.isPainted())
            paintChildren(g, viewX, viewY, viewWidth, viewHeight, false, false);
        model.paintRange(g, viewX + originX, viewY + originY, viewWidth, viewHeight, bgColor);
        // With a buffered image, highlights are drawn after it, with force set so that paintSpan
        // repaints the covered rows over the fill.
        if(model.isPainted())
            model.paintItems(g, viewX + originX, viewY + originY, children, true);
        // Outline-only highlights, or fills over a buffered image, are drawn last. refreshLayout
        // is set exactly when filling, so the rows are repainted over the fill.
        if(cursor.getOffset() < 0 || model.isPainted())
        {
            boolean defer;
            paintChildren(g, viewX, viewY, viewWidth, viewHeight, !(defer = cursor.getOffset() >= 0), defer);
        }
        if(includeOverlay)
        {
            int height = viewHeight;
            int width = viewWidth;
            int y = viewY;
            int x = viewX;
            GraphicsWrapper target = g;
            LayoutNode self = this;
            // The scroller's selected link is outlined from its anchor offset to its offset, in
            // the owning node's model and coordinates.
            if(self.scroller.isSelected())
            {

                LinkEntry node = self.scroller.getSelectedNode();
                LayoutNode selectedOwner;
                LayoutNode owner = selectedOwner = self.scroller.getSelectedOwner();

                LinkEntry entry = node;
                int entryY = y;
                int entryX = x;
                int anchor = entry.getAnchorOffset();
                int offset = entry.getOffset();
                owner.model.paintSpan(target, entryX + owner.originX, entryY + owner.originY, anchor, offset, null, false);
            }
        }
    }

    public final synchronized void release()
    {
        cursor.reset();
        model = null;
    }
}
