/*
 * An immutable set of text rendering parameters: font, wrap flag, base position, padding, a limit,
 * style, weight and colour. The first constructor starts with style 0 and weight 1. Each copy
 * constructor takes another instance and replaces only one group of values. This lets callers
 * derive variants without changing an instance that others still hold.
 */
package unnamed;

public final class RenderParams {
  private final TextFont font;
  private final boolean wrap;
  private final int baseX;
  private final int baseY;
  private final int padding;
  private final int limit;
  private final short style;
  private final short weight;
  private final int color;
  
  public RenderParams(TextFont font, boolean wrap, int baseX, int baseY, int padding, int limit, int color) {
    this.font = font;
    this.wrap = wrap;
    this.baseX = baseX;
    this.baseY = baseY;
    this.padding = padding;
    this.limit = limit;
    this.style = 0;
    this.weight = 1;
    this.color = color;
  }

  public RenderParams(RenderParams that, TextFont font) {
    this.font = font;
    this.wrap = that.wrap;
    this.baseX = that.baseX;
    this.baseY = that.baseY;
    this.padding = that.padding;
    this.limit = that.limit;
    this.style = that.style;
    this.weight = that.weight;
    this.color = that.color;
  }

  /**
   * This (that, int) overload replaces baseX; setting a new limit needs the constructor that also
   * takes style and weight as shorts.
   */
  public RenderParams(RenderParams that, int baseX) {
    this.font = that.font;
    this.wrap = that.wrap;
    this.baseX = baseX;
    this.baseY = that.baseY;
    this.padding = that.padding;
    this.limit = that.limit;
    this.style = that.style;
    this.weight = that.weight;
    this.color = that.color;
  }

  public RenderParams(RenderParams that, boolean wrap, int padding) {
    this.font = that.font;
    this.wrap = wrap;
    this.baseX = that.baseX;
    this.baseY = that.baseY;
    this.padding = padding;
    this.limit = that.limit;
    this.style = that.style;
    this.weight = that.weight;
    this.color = that.color;
  }

  public RenderParams(RenderParams that, int limit, short style, short weight) {
    this.font = that.font;
    this.wrap = that.wrap;
    this.baseX = that.baseX;
    this.baseY = that.baseY;
    this.padding = that.padding;
    this.limit = limit;
    this.style = style;
    this.weight = weight;
    this.color = that.color;
  }

  public final TextFont getFont() {
    return this.font;
  }

  public final boolean isWrap() {
    return this.wrap;
  }

  public final int getLineHeight() {
    return this.font.lineHeight();
  }

  /**
   * Padding moves space from below the baseline to above it without changing the sum of the two.
   * For example, baseline 10, descent 3 and padding 2 give ascent 12 and descent 1.
   */
  public final int getAscent() {
    return this.font.baseline() + this.padding;
  }

  public final int getDescent() {
    return this.font.descent() - this.padding;
  }

  public final int getBaseX() {
    return this.baseX;
  }

  public final int getBaseY() {
    return this.baseY;
  }

  public final int getPadding() {
    return this.padding;
  }

  /**
   * Returns half the value, capped at limit: with limit 10, 30 gives 10 and 14 gives 7. The
   * halving is an arithmetic shift, so odd values round down.
   */
  public final int clampToLimit(int value) {
    return (value >> 1) > this.limit ? this.limit : value >> 1;
  }

  public final short getStyle() {
    return this.style;
  }

  public final short getWeight() {
    return this.weight;
  }

  public final int getColor() {
    return this.color;
  }
}
