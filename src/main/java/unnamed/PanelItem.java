/*
 * A one-line CustomItem for SearchForm that paints localized string 66 on the application
 * background. When focus moves down past it, it asks the form for its next page. Its width follows
 * the form and its height follows the form's item font.
 */
package unnamed;

import com.ralvavex.j2me.library.AppState;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

final class PanelItem extends CustomItem {

  private final SearchForm form;

  private PanelItem(SearchForm form, byte b) {
    super( "" );
    this.form = form;
  }

  protected final int getMinContentWidth() {
    return this.form.getWidth();
  }

  protected final int getMinContentHeight() {
    return SearchForm.itemFont().getHeight();
  }

  protected final int getPrefContentWidth(int height) {
    return this.form.getWidth();
  }

  protected final int getPrefContentHeight(int width) {
    return this.getMinContentHeight();
  }

  /**
   * Anchor 20 is Graphics.TOP | Graphics.LEFT; the caller's colour is restored after painting.
   */
  protected final void paint(Graphics g, int width, int height) {
    int color = g.getColor();
    g.setColor( AppState.backgroundColor );
    g.fillRect( 0, 0, width, height );
    g.setColor( AppState.foregroundColor );
    g.setFont( SearchForm.itemFont() );
    g.drawString( LocaleStrings.getString( 66 ), 0, 0, 20 );
    g.setColor( color );
  }

  protected final boolean traverse(int direction, int viewportWidth, int viewportHeight, int[] visibleRect) {
    // Returning false lets focus leave the item.
    if (direction == Canvas.DOWN) {
      SearchForm.advancePage( this.form );
    }
    return false;
  }

  PanelItem(SearchForm form) {
    this(form, (byte) 0);
  }
}
