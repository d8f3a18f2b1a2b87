/*
 * Applies view settings to a DocumentController through its static accessors. updateSize and
 * refresh share one pattern: when a context, a renderer and a non-empty history exist, they
 * release the batch lock, resize the layout or rebuild the render context, then replay the top
 * history entry through SessionCodec and restart the batch. draw paints the buffer and, when the
 * layout is focused or bookmark flag 0 or 2 is set, fills the margins with the background color.
 */
package unnamed;

import java.util.Vector;

public final class ViewController
{
	private final DocumentController state;
	/**
	 * Set true on construction and passed to buffer.paint on each draw.
	 */
	private boolean dirty;

	private ViewController(DocumentController controller, byte b)
	{
		state = controller;
		dirty = true;
	}

	/**
	 * Returns true with no work when the size is unchanged; otherwise it returns whether the
	 * history was replayed.
	 */
	public final boolean updateSize(int width, int height)
	{
		if ((DocumentController.getViewWidth(state) == width) && (DocumentController.getViewHeight(state) == height))
		{
			return true;
		}
		boolean batched;
		// A batch is opened only when context and renderer exist and the history is not empty. The
		// same test decides the later replay and restart, so releaseLock and restart stay paired.
		if (batched = (DocumentController.getContext(state) != null) && (DocumentController.getRenderer(state) != null) && (DocumentController
			.getHistoryStack(state).getSize() > 0))
		{
			state.batch.releaseLock();
		}
		DocumentController.setViewWidth(state, width);
		DocumentController.setViewHeight(state, height);
		// The page layout is reset to the new size only when one exists.
		if (state.pageLayout != null)
		{
			state.pageLayout.reset(DocumentController.getImageDecoder(state), DocumentController.getViewWidth(state), DocumentController
				.getViewHeight(state));
		}
		if (batched)
		{
			// Passes the history's top page number, entry and position to SessionCodec.replayFor,
			// so the view is laid out again at that entry.
			SessionCodec.replayFor(state.navigator, DocumentController.getHistoryStack(state).peekPageNumber(), DocumentController
				.getHistoryStack(state).peek(), DocumentController.getHistoryStack(state).peekPosition(), true);
			state.batch.restart();
			return batched;
		}
		return batched;
	}

	public final Settings getState()
	{
		return DocumentController.getConfig(state);
	}

	final void applyLayout()
	{
		FontInfo[] props = (state.dataSource.getItems());
		buildItems(state.pageLayout, props);
	}

	/**
	 * Only entries of depth 4 whose color is not -1 become Rgb items of their width, height and
	 * color, which are then handed to applySelection.
	 */
	private void buildItems(ItemLayout il, FontInfo[] baseProps)
	{
		Rgb.blend(DocumentController.getConfig(state).getBackgroundColor(),
			DocumentController.getConfig(state).getTextColor());
		Vector renderableColors = new Vector();
		for (int i = 0; i < baseProps.length; i++)
		{
			// 0xFFFFFFFF is -1 as an int, so the test below drops entries that are not depth 4.
			int col = 0xFFFFFFFF;
			if (baseProps[i].getDepth() == 4)
			{
				col = baseProps[i].getColor();
			}
			else
			{
				DocumentController controller = state;
			}
			if (col != -1)
			{
				renderableColors.addElement(new Rgb(baseProps[i].getWidth(),
					baseProps[i].getHeight(), col));
			}
		}
		il.applySelection(renderableColors);
	}

	public final void refresh()
	{
		boolean bChange;
		// Unlike updateSize, this also requires the history itself to be non-null.
		if (bChange = ((DocumentController.getHistoryStack(state) != null) &&
		(DocumentController.getContext(state) != null) && (DocumentController
		.getRenderer(state) != null) && (DocumentController.getHistoryStack(state)
		.getSize() > 0)))
		{
			state.batch.releaseLock();
		}
		rebuild();
		if (bChange)
		{
			SessionCodec.replayFor(state.navigator, DocumentController.getHistoryStack(state)
				.peekPageNumber(), DocumentController.getHistoryStack(state).peek(),
				DocumentController.getHistoryStack(state).peekPosition(), true);
			state.batch.restart();
		}
	}

	/**
	 * Creates a new OpcodeSimulator from the configured font, text color and locale, using type 4
	 * when justify is set and 1 otherwise. It copies indent, margin, spacing and colors into
	 * state, and sets static OpcodeSimulator fields that are shared by all instances.
	 */
	private void rebuild()
	{
		int type = DocumentController.getConfig(state).isJustify() ? 4 : 1;
		TextFont font = DocumentController.getFileAccess(state).createFont(
			DocumentController.getConfig(state).getFontFace(),
			DocumentController.getConfig(state).getFontSize(),
			DocumentController.getConfig(state).isBold(),
			false, false);
		DocumentController.setContext(state, new OpcodeSimulator(
			DocumentController.getFileAccess(state), new RenderParams(font, false,
			DocumentController.getConfig(state).getTextColor(), 16777215, 0, 0, state.document
			.header.locale), (short) type));
		DocumentController.setOffsetX(state, DocumentController.getConfig(state)
			.getIndent());
		DocumentController.setOffsetY(state, DocumentController.getConfig(state)
			.getMargin());
		DocumentController.setDefaultSpacing(state, DocumentController.getConfig(state)
			.getDefaultSpacing());
		DocumentController.setBackgroundColor(state, DocumentController.getConfig(state)
			.getBackgroundColor());
		DocumentController.setHighlightColor(state, DocumentController.getConfig(state)
			.getHighlightColor());
		DocumentController.getPool(state).measurer.setContentLength(DocumentController
			.getConfig(state).getImageScale());
		DocumentController.getPool(state).initStyle(DocumentController.getContext(state));
		OpcodeSimulator.forceUnderline = DocumentController.getConfig(state).isUnderlineLinks();
		OpcodeSimulator.defaultMode = DocumentController.getConfig(state).getLinkColor();
	}

	public final void draw(GraphicsWrapper g)
	{
		if (state.buffer != null)
		{
			state.buffer.paint(g, DocumentController.getViewWidth(state), DocumentController
				.getViewHeight(state), DocumentController.getBackgroundColor(state), dirty);
		}
		// Top and bottom strips are offsetY high, left and right strips offsetX wide. For example,
		// 320x480 with offsets 10 and 20 fills the right strip at x 310.
		if (state.pageLayout.isFocused() || state.bookmarks.isFlagSet(2) || state.bookmarks
		.isFlagSet(0))
		{
			g.setColor(DocumentController.getBackgroundColor(state));
			g.fillRect(0, 0, DocumentController.getViewWidth(state),
				DocumentController.getOffsetY(state));
			g.fillRect(0, DocumentController.getViewHeight(state) -
				DocumentController.getOffsetY(state), DocumentController.getViewWidth(state),
				DocumentController.getOffsetY(state));
			g.fillRect(0, 0, DocumentController.getOffsetX(state),
				DocumentController.getViewHeight(state));
			g.fillRect(DocumentController.getViewWidth(state) -
				DocumentController.getOffsetX(state), 0, DocumentController
				.getOffsetX(state), DocumentController.getViewHeight(state));
		}
	}

	/**
	 * Reads the font of the context that rebuild creates, so rebuild must have run first.
	 */
	public final TextFont getFont()
	{
		return (DocumentController.getContext(state).getType());
	}

	ViewController(DocumentController controller)
	{
		this(controller, (byte) 0);
	}

	/**
	 * Static bridges that let other code call the private buildItems and rebuild.
	 */
	static void buildItems(ViewController vc, ItemLayout itemLayout, FontInfo[]
			fontInfos)
	{
		vc.buildItems(itemLayout, fontInfos);
	}

	static void rebuild(ViewController vc) { vc.rebuild(); }
}
