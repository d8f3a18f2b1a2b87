/*
 * Declares one method that supplies a GraphicsWrapper bitmap.
 */
package unnamed;

public interface BitmapSource {

	GraphicsWrapper getBitmap();

}
