package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A decoded image with its size. scaled tells that the source was larger than the requested box
 * and was shrunk to fit it.
 */
public final class BitmapHolder {
	final Image image;
	private final int width;
	private final int height;
	private final boolean scaled;

	public BitmapHolder(Image image, int width, int height, boolean scaled) {
		this.image = image;
		this.width = width;
		this.height = height;
		this.scaled = scaled;
	}

	public final Image getImage() {
		return this.image;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	/**
	 * True when the image was shrunk, so the full-size image is worth showing on its own.
	 */
	public final boolean isScaled() {
		return this.scaled;
	}
}
