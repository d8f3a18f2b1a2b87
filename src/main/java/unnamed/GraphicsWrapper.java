/*
 * Thin drawing layer over an LCDUI Graphics that accepts the program's font and bitmap types and
 * uses a theme. setGraphics must be called with the current Graphics before any drawing call,
 * because every drawing method uses that field directly.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GraphicsWrapper {

    /**
     * Set for each paint by setGraphics; null until then.
     */
    private Graphics graphics;

    private final Settings theme;
    
    public GraphicsWrapper(Settings theme) {
        this.theme = theme;
    }
    
    public final void setGraphics(Graphics g) {
        graphics = g;
    }
    
    public final void setColor(int color) {
        graphics.setColor(color);
    }
    
    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }
    
    public final void setFont(TextFont f) {
        graphics.setFont(f.font);
    }
    
    public final void drawChars(char[] text, int offset, int length, int x, int y) {
        graphics.drawChars(text, 0, length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Outlines in the theme's link color, then restores the previous color so later drawing keeps
     * the caller's color.
     */
    public final void drawHighlightRect(int x, int y, int w, int h) {
        int savedColor = graphics.getColor();
        graphics.setColor(theme.getLinkColor());
        graphics.drawRect(x, y, w, h);
        graphics.setColor(savedColor);
    }

    public final void drawBitmap(BitmapHolder bmap, int x, int y) {
        // MIDP treats an anchor of 0 as top-left.
        graphics.drawImage(bmap.image, x, y, 0);
    }

    public final int getColor() {
        return graphics.getColor();
    }

    public final void drawLine(int x0, int y0, int x1, int y1) {
        graphics.drawLine(x0, y0, x1, y1);
    }

    public final void drawEllipse(int x, int y, int w, int h, int a0, int a1) {
        graphics.drawArc(x, y, w, h, 0, 360);
    }

    public final void fillEllipse(int x, int y, int w, int h, int a0, int a1) {
        graphics.fillArc(x, y, w, h, 0, 360);
    }

    public final void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }
}
