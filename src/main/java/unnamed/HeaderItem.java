/*
 * Shows one record's title as a single line on a form, as wide as the form and one item-font line
 * tall. Each item carries the form's select command as its default command and sends its commands
 * to the form, which can read the record back through getRecord.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

final class HeaderItem extends CustomItem
{
    private final ItemRecord record;
    private final SearchForm form;

    private HeaderItem(SearchForm searchForm, ItemRecord record, byte defaultConstructorMarker)
    {
        super("");
        form = searchForm;
        this.record = record;
        addCommand(SearchForm.selectCommandOf(searchForm));
        setDefaultCommand(SearchForm.selectCommandOf(searchForm));
        setItemCommandListener(searchForm);
    }

    protected final int getMinContentWidth()
    {
        return form.getWidth();
    }

    protected final int getMinContentHeight()
    {
        return SearchForm.itemFont().getHeight();
    }

    protected final int getPrefContentWidth(int height)
    {
        return form.getWidth();
    }

    protected final int getPrefContentHeight(int width)
    {
        return getMinContentHeight();
    }

    /**
     * Fills the area with the application background colour, draws the title at the top-left
     * (anchor 20 is TOP | LEFT) and then restores the caller's colour. The font set here is left
     * in place.
     */
    protected final void paint(Graphics g, int w, int h)
    {
        int color = g.getColor();
        g.setColor(com.ralvavex.j2me.library.AppState.backgroundColor);
        g.fillRect(0, 0, w, h);
        g.setColor(com.ralvavex.j2me.library.AppState.foregroundColor);
        g.setFont(SearchForm.itemFont());
        g.drawString(record.getTitle(), 0, 0, 20);
        g.setColor(color);
    }

    HeaderItem(SearchForm searchForm, ItemRecord record)
    {
        this(searchForm, record, (byte)0);
    }

    static ItemRecord getRecord(HeaderItem item)
    {
        return item.record;
    }
}
