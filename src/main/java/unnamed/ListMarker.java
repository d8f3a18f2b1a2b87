/*
 * Lays out and paints a list marker as a Widget. Kind 1 is a horizontal rule, kinds 2, 3 and 4 are
 * small shapes, and kind 10 is a number followed by a period. The constructor sets the width,
 * ascent, descent, height and a default colour from the kind and the RenderParams font. It also
 * computes markerSize, which only the rule drawing uses. paint then draws relative to the given
 * offset plus the widget's own position.
 */
package unnamed;

final class ListMarker extends Widget {
  private final short kind;
  private final int markerSize;
  private final int color;
  private final int number;

  ListMarker(short kind, RenderParams params, int number, int lineWidth, int width, int color, int position) {
    this.kind = kind;
    this.number = number;
    // The rule takes the line width and a colour that defaults to 8947848. The other kinds take
    // the given width and the font's baseline and descent, and their colour defaults to 0.
    if (this.kind == 1) {
      this.setWidth(lineWidth);
      this.setDescent(0);
      this.setAscent(this.getHeight());
      this.color = color > 0 ? color : 8947848;
    } else {
      this.setWidth(width);
      this.setDescent(params.getFont().descent());
      this.setAscent(params.getFont().baseline());
      this.color = color > 0 ? color : 0;
    }
    this.setHeight(params.getFont().lineHeight());
    this.setOwner(params);
    // Without an explicit width, the rule spans nine tenths of the line, for example 90 pixels of
    // 100.
    this.markerSize = width != -1 ? adjustValue(width, lineWidth, this.getHeight()) : lineWidth * 9 / 10;
    this.setIndex(position);
  }

  public final void paint(GraphicsWrapper g, int cx, int cy) {
      // The rule is a line at mid-height, centred by half the spare width: width 100 and
      // markerSize 90 give an offset of 5. A second line, blended toward 0, is drawn one pixel
      // lower and one pixel to the right. The caller's colour is restored afterwards.
      if (this.kind == 1) {
            int previousColor = g.getColor();
            g.setColor(this.color);
            int lineY = this.getYPos() + (this.getHeight() >> 1);
            int lineX = this.getXPos() + (this.getWidth() - this.markerSize >> 1);
            g.drawLine(cx + lineX - 1, cy + lineY, cx + lineX + this.markerSize, cy + lineY);
            g.setColor(Rgb.blend(this.color, 0));
            g.drawLine(cx + lineX, cy + lineY + 1, cx + lineX + this.markerSize + 1, cy + lineY + 1);
            g.setColor(previousColor);
            return;
      }

      // syncCache runs first because the number label below is measured with sharedCache.
      this.syncCache(g);
      int markerY = this.getYPos() + (this.getAscent() >> 1);
      // Shapes are a quarter of the line height in size. They are placed half a line height left
      // of the marker's x and half the ascent below its top.
      int dotSize = this.getHeight() >> 2;
      if (this.kind == 2) {
            g.fillEllipse(cx + this.getXPos() - (this.getHeight() >> 1), cy + markerY, dotSize, dotSize, 0, 360);
      } else if (this.kind == 3) {
            g.drawEllipse(cx + this.getXPos() - (this.getHeight() >> 1), cy + markerY, dotSize, dotSize, 0, 360);
      } else if (this.kind == 4) {
            g.fillRect(cx + this.getXPos() - (this.getHeight() >> 1), cy + markerY, dotSize, dotSize);
      } else if (this.kind == 10 && this.number >= 0) {
            char[] label = (String.valueOf(this.number) + ".").toCharArray();
            int labelWidth = sharedCache.textWidth(label, 0, label.length);
            g.drawChars(label, 0, label.length, cx + this.getXPos() - (this.getHeight() >> 2) - labelWidth, cy + this.getYPos());
      }
    }

  /**
   * Only the rule kind reports itself as visible.
   */
  public final boolean isVisible() {
    return this.kind == 1;
  }

}
