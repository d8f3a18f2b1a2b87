/*
 * Draws a form item with a text label at its top left and a small filled square near its right
 * edge. The square's fill color can be changed later. The item is always the given width wide, and
 * its height is the larger of the font height and the square's side.
 */
package unnamed;

import com.ralvavex.j2me.library.AppState;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CheckBoxItem extends CustomItem {

    private int boxSize = 12;
    private final String label;
    private int color;
    private final int width;
    private final boolean checked;

    public CheckBoxItem(String label, int width, int color, boolean checked) {
        super("");
        this.label = label;
        this.width = width;
        this.color = color;
        this.checked = checked;
        // Replaces the default of 12: a width of 192 gives a 12-pixel box, and any width under 16
        // gives 0.
        boxSize = width >> 4;
    }

    public final int getColor() {
        return color;
    }

    public final void setColor(int color) {
        this.color = color;
        repaint();
    }

    public final boolean isChecked() {
        return checked;
    }

    protected final void paint(Graphics g, int width, int height) {
        int prevColor = g.getColor();

        g.setColor(AppState.backgroundColor);
        g.fillRect(0, 0, width, height);
        // Keeps a two-pixel strip free at the right edge; every box coordinate below is measured
        // from this reduced width.
        width -= 2;

        Font font = g.getFont();
        Font fontText = Font.getFont(0);
        g.setFont(fontText);

        g.setColor(AppState.foregroundColor);
        g.drawString(label, 0, 0, 20);


        int paddingHeight = 0, margin = 0;

        paddingHeight = fontText.getHeight();
        // Subtraction binds tighter than the shift, so margin is half the gap between font height
        // and box size, which centers the box against the label: a 16-pixel font and a 12-pixel
        // box give 2.
        if (paddingHeight > boxSize)
            margin = paddingHeight - boxSize >> 1;
        else
            margin = boxSize - paddingHeight >> 1;

        paddingHeight = 2;
        int cbPaddingHeight = 2;

        g.setColor(color);
        // Inset fill: with reduced width 190 and box 12 this paints a 7-pixel square starting at x
        // 183, y margin plus 2.
        g.fillRect(width - boxSize + 3 + cbPaddingHeight, margin + paddingHeight, boxSize - (cbPaddingHeight + paddingHeight + 1), boxSize - (cbPaddingHeight + paddingHeight + 1));


        // Two gray lines along the box's bottom and right edges, both starting at its bottom-right
        // corner.
        g.setColor(0xaaaaaa);
        g.drawLine(width - boxSize + 3 + (boxSize - paddingHeight), margin + (boxSize - paddingHeight), (width - boxSize) + 3 + (paddingHeight + 1), margin + (boxSize - paddingHeight));
        g.drawLine(width - boxSize + 3 + (boxSize - paddingHeight), margin + (boxSize - paddingHeight), (width - boxSize) + 3 + (boxSize - paddingHeight), margin + (paddingHeight + 1));



        g.setFont(font);
        g.setColor(prevColor);

    }

    protected final int getMinContentWidth() {
        return width;
    }

    protected final int getMinContentHeight() {
        Font font = Font.getFont(0);
        return Math.max(boxSize, font.getHeight());
    }

    protected final int getPrefContentWidth(int height) {
        return width;
    }

    protected final int getPrefContentHeight(int width) {
        int fontHeight = Font.getDefaultFont().getHeight();

        if (fontHeight > boxSize)
            return fontHeight;
        return boxSize;
    }

}
