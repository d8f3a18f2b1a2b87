package unnamed;

/**
 * Widget showing a bitmap decoded from the source block for itemId. Its width and height come from
 * the bitmap.
 */
final class ElementView extends Widget {

	/**
	 * Decoder that turns the raw data into a bitmap.
	 */
	private final ImageDecoder decoder;

	/**
	 * Source from which the image data is read.
	 */
	private final DictionaryReader source;

	/**
	 * Identifier of the image resource.
	 */
	private final int itemId;

	/**
	 * Alignment hint used during layout.
	 */
	private final int alignment;

	private final int margin;

	/**
	 * The decoded bitmap backing this image view.
	 */
	private BitmapHolder content;

	/**
	 * Creates a new image view.
	 *
	 * @param decoder    decoder for the image data
	 * @param params    render parameters
	 * @param source    source for the image data
	 * @param itemId    identifier of the image resource
	 * @param paddingHint  alignment hint
	 * @param linkId    stored value, not used by this class
	 * @param point    target size passed to the decoder
	 * @param depth    index of the component
	 */
	public ElementView(ImageDecoder decoder, RenderParams params, DictionaryReader source, int itemId, int paddingHint,
			int linkId, IntSize point, int depth) {
		this.decoder = decoder;
		setOwner(params);
		this.source = source;
		this.itemId = itemId;
		this.alignment = paddingHint;
		this.margin = linkId;
		setIndex(depth);
		// Layout runs only after a successful decode.
		if (loadContent(point)) {
			layoutItem();
		}
	}

	/**
	 * Loads and decodes the image content.
	 *
	 * @param point target size passed to the decoder
	 * @return {@code true} if the image was successfully decoded, {@code false} otherwise
	 */
	private boolean loadContent(IntSize point) {
		byte[] bs;
		// A missing block leaves the view without content.
		if ((bs = source.readRawBlock(itemId)) == null) {
			this.content = null;
			return false;
		}
		try {
			this.content = decoder.decode(bs, point);
			if (content == null) {
				return false;
			}
			setWidth(content.getWidth());
			setHeight(content.getHeight());
			return true;
		} catch (Exception e) {
			this.content = null;
			return false;
		} catch (OutOfMemoryError e) {
			this.content = null;
			return false;
		}
	}

	/**
	 * Returns {@code true} if the image has been successfully decoded.
	 */
	final boolean hasContent() {
		if (content != null) {
			return true;
		}
		return false;
	}

	/**
	 * Adjusts the component's geometry based on its alignment and the font.
	 */
	private void layoutItem() {
		switch (alignment) {
		case 23:
		case 27:
		case 28:
			return;
		// In every positioned case, descent = height - ascent, so the two always sum to the
		// image height.
		case 24:
			setAscent((getHeight() >> 1)
					+ (getOwner().getFont().baseline() - (getOwner().getFont().lineHeight() >> 1)));
			setDescent(getHeight() - getAscent());
			return;
		case 29:
			setAscent(getOwner().getFont().baseline());
			setDescent(getHeight() - getAscent());
			return;
		// By default the whole height lies above the baseline, so descent becomes 0.
		default:
			setAscent(getHeight());
			setDescent(getHeight() - getAscent());
			return;
		}
	}

	/**
	 * Returns the alignment constant.
	 */
	public final int getPadding() {
		return alignment;
	}

	/**
	 * Decodes the image again for the given space according to its alignment.
	 *
	 * @param x     first extent
	 * @param y     second extent
	 * @param extent usable space for the alignments 23, 27 and 28
	 */
	public final void placeAt(int x, int y, int extent) {
		// Decodes again on each call, keeping the current width and choosing the second extent by
		// alignment.
		IntSize point;
		switch (alignment) {
		case 23:
		case 27:
		case 28:
			point = new IntSize(getWidth(), extent);
			break;
		// Takes the smaller of the two font-relative extents. For example, x 30, y 20, center
		// 5 and size 10 give min(60, 40) = 40.
		case 24: {
			int left = (x - getOwner().getFont().baseline() << 1) + getOwner().getFont().lineHeight();
			int right = (y + getOwner().getFont().baseline() << 1) - getOwner().getFont().lineHeight();
			int clamped = left > right ? right : left;
			point = new IntSize(getWidth(), clamped);
			break;
		}
		case 29:
			point = new IntSize(getWidth(), getOwner().getFont().baseline() + y);
			break;
		default:
			point = new IntSize(getWidth(), x);
			break;
		}
		loadContent(point);
		layoutItem();
	}

	/**
	 * Moves the component vertically according to its alignment.
	 * 
	 * @param width  offset used by the default alignment
	 * @param height line height used by the alignments 27 and 28
	 */
	public final void scroll(int width, int height) {
		int currentY = getYPos();
		switch (alignment) {
		case 23:
			return;
		// 27 centres in the line and 28 aligns to its bottom. For example, line 30 and image 20
		// move down 5 and 10.
		case 27:
			setYPos(currentY + (height - getHeight() >> 1));
			return;
		case 28:
			setYPos(currentY + height - getHeight());
			return;
		default:
			setYPos(currentY + width - getAscent());
			return;
		}
	}

	/**
	 * Draws the bitmap at the component's position shifted by the given offsets.
	 * 
	 * @param xOffset horizontal offset added to getXPos()
	 * @param yOffset vertical offset added to getYPos()
	 */
	public final void paint(GraphicsWrapper graphics, int xOffset, int yOffset) {
		graphics.drawBitmap(content, xOffset + getXPos(), yOffset + getYPos());
	}

	/**
	 * Returns associated item identification number.
	 */
	public final int getItemId() {
		return itemId;
	}

	/**
	 * Determines if the content is ready to be displayed.
	 * 
	 * @return true if the content is loaded and ready; false otherwise.
	 */
	public final boolean isLoaded() {
		// Requires decoded content; check hasContent() first, since a failed decode leaves content
		// null.
		return content.isScaled();
	}

	/**
	 * Always visible.
	 */
	public final boolean isVisible() {
		return true;
	}
}
