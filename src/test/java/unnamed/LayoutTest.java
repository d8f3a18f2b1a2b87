/*
 * Each test wraps an HTML body in a Mobi book, opens it in a DocumentController sized to a 176x208
 * screen, and checks the first page's ItemLayout rows. Some tests read the rows' text, positions
 * and bottom edge; others paint the page into an image and count the pixels that differ from the
 * background. The history is sized before open is called, and the assertions read dc.pageLayout as
 * soon as open returns. The text, bottom, paint and ink helpers are shared by all the tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The layout rules, on small books opened through DocumentController as ReaderCanvas joins it, with
 * MicroEmulator's fonts: SessionCodec feeds the widgets to LineBreaker, which lays out ItemLayout's
 * rows, and ViewController paints them through GraphicsWrapper.
 */
public class LayoutTest {
	/**
	 * paint and ink index the pixel array as y * W + x, so both depend on these sizes.
	 */
	static final int W = 176, H = 208;
	static final String PARAGRAPH = "The quick brown fox jumps over the lazy dog and runs far away into the hills.";

	@BeforeClass
	public static void host() throws Exception {
		Phone.clearCard();
		Phone.host();
	}

	static DocumentController open(String name, String body) throws Exception {
		TestBooks.Mobi book = new TestBooks.Mobi();
		book.html = "<html><body>" + body + "</body></html>";
		TestBooks.write(Phone.BOOKS, name, book.build());
		DocumentController dc = new DocumentController(FileStorage.getInstance(), new FontFactory(), new ImageDecoder(), null, null, null);
		// The size has to be set before open, which lays out the first page.
		dc.history.updateSize(W, H);
		dc.open(new DictionaryInfo("file:///SDCard/eBooks/" + name, FileStorage.getInstance()), true);
		return dc;
	}

	/** The words of the page's text rows, in row order. */
	static String text(ItemLayout page) {
		String s = "";
		for (int i = 0; i < page.rows.size(); i++) {
			// Only TextChain rows add words; rows of any other kind are skipped.
			if (page.rows.elementAt(i) instanceof TextChain) {
				s += (s.length() > 0 ? " " : "") + new String(((TextChain) page.rows.elementAt(i)).text);
			}
		}
		return s;
	}

	/** Lowest bottom edge of the page's rows. */
	static int bottom(ItemLayout page) {
		int bottom = 0;
		for (int i = 0; i < page.rows.size(); i++) {
			Widget w = (Widget) page.rows.elementAt(i);
			// An empty page gives 0.
			bottom = Math.max(bottom, w.getYPos() + w.getHeight());
		}
		return bottom;
	}

	@Test
	public void paragraphsWrapWithinThePageWidth() throws Exception {
		DocumentController dc = open("wrap.mobi", "<p>" + PARAGRAPH + "</p><p>" + PARAGRAPH + "</p>");
		ItemLayout page = dc.pageLayout;
		assertEquals(PARAGRAPH + " " + PARAGRAPH, text(page));
		// The right margin mirrors the left one: right = W - left.
		int left = DocumentController.getOffsetX(dc), right = W - left, lines = 0, lastY = -1;
		for (int i = 0; i < page.rows.size(); i++) {
			Widget w = (Widget) page.rows.elementAt(i);
			if (w instanceof TextChain) {
				assertTrue(new String(((TextChain) w).text), w.getXPos() >= left && w.getXPos() + w.getWidth() <= right);
				// Rows come in order, so a larger y marks the start of a new line.
				if (w.getYPos() > lastY) {
					lines++;
					lastY = w.getYPos();
				}
			}
		}
		// each paragraph takes several lines, and the first line is indented by the tab width
		assertTrue("lines " + lines, lines >= 4);
		// Row 2 is taken as the first word, and it should start one tab width past the left
		// margin.
		TextChain first = (TextChain) page.rows.elementAt(2);
		assertEquals(left + DocumentController.getPool(dc).tabWidth, first.getXPos());
	}

	@Test
	public void rightAlignedLinesEndAtTheRightEdge() throws Exception {
		DocumentController dc = open("right.mobi", "<p align=\"right\">" + PARAGRAPH + "</p><p align=\"right\">One<br>two</p>");
		ItemLayout page = dc.pageLayout;
		int right = W - DocumentController.getOffsetX(dc), lines = 0;
		TextChain last = null;
		// the last word of each line, whether the line wraps or ends with the paragraph or a <br>
		for (int i = 0; i <= page.rows.size(); i++) {
			// One extra pass with a null row closes the last line, so its final word is checked
			// too.
			Object w = i < page.rows.size() ? page.rows.elementAt(i) : null;
			if (w == null || w instanceof TextChain) {
				// A line ends when the next word's y changes or the rows run out, and the word
				// before must then end exactly at the right margin.
				if (last != null && (w == null || ((TextChain) w).getYPos() != last.getYPos())) {
					assertEquals(new String(last.text), right, last.getXPos() + last.getWidth());
					lines++;
				}
				last = (TextChain) w;
			}
		}
		// The paragraph wraps onto several lines, and "One" and "two" add one line each.
		assertTrue("lines " + lines, lines >= 5);
	}

	@Test
	public void addItemSaysWhenThePageIsFull() throws Exception {
		String body = "";
		for (int i = 0; i < 8; i++) {
			body += "<p>" + PARAGRAPH + "</p>";
		}
		DocumentController dc = open("full.mobi", body);
		ItemLayout page = dc.pageLayout;
		// The bottom limit mirrors the top margin: end = H - offsetY.
		int end = H - DocumentController.getOffsetY(dc);
		int lineHeight = ((Widget) page.rows.elementAt(2)).getHeight();
		// the page is filled to its end, and no further
		assertFalse(page.isDirty());
		assertTrue(text(page), text(page).length() < 8 * PARAGRAPH.length());
		// Not all eight paragraphs fit, yet the last row ends within two line heights of the
		// limit.
		assertTrue("bottom " + bottom(page), bottom(page) <= end && bottom(page) > end - 2 * lineHeight);
		// and the pool refuses what comes next
		LineBreaker pool = DocumentController.getPool(dc);
		// Once the page is full, addItem returns false for a further run.
		assertFalse(pool.addItem(new TextRun("more".toCharArray(), DocumentController.getContext(dc).getFrame(), 0)));
	}

	@Test
	public void pageBreakEndsThePage() throws Exception {
		DocumentController dc = open("break.mobi", "<p>Before the break.</p><mbp:pagebreak/><p>After the break.</p>");
		ItemLayout page = dc.pageLayout;
		assertEquals("Before the break.", text(page));
		Widget last = (Widget) page.rows.lastElement();
		// The page ends on the break's element, well above the middle, and dc.batch.next lays out
		// the following page.
		assertEquals(4, ((SizedElement) last).type);
		assertTrue(bottom(page) < H / 2);
		assertFalse(page.isDirty());
		dc.batch.next();
		assertEquals("After the break.", text(dc.pageLayout));
	}

	@Test
	public void twoCellTableLaysOutSideBySide() throws Exception {
		// an empty link ends the left cell: its start and end, both after the last word, are applied
		DocumentController dc = open("table.mobi", "<table><tr><td>Left<a href=\"http://example.com/\"></a></td><td>Right</td></tr></table>");
		ContentPane pane = null;
		for (int i = 0; i < dc.pageLayout.rows.size(); i++) {
			if (dc.pageLayout.rows.elementAt(i) instanceof ContentPane) {
				pane = (ContentPane) dc.pageLayout.rows.elementAt(i);
			}
		}
		// The pane's inner layout is read by reflection; its first row holds both cells.
		ItemList row = (ItemList) ((Vector) Phone.field(Phone.field(pane, "layout"), "rows")).elementAt(0);
		assertEquals(2, row.size());
		FlowBox a = row.itemAt(0), b = row.itemAt(1);
		// An equal offsetY, with b starting past a's right edge, means the cells sit side by side.
		assertEquals(a.offsetY, b.offsetY);
		assertTrue(a.width > 0 && b.offsetX >= a.offsetX + a.width);
		ItemLayout left = ((LayoutNode) Phone.field(a, "state")).model;
		assertEquals("Left", text(left));
		assertTrue(left.columns.isEmpty() && !(left.rows.lastElement() instanceof DocumentCursor));
		assertTrue(pane.getXPos() + pane.getWidth() <= W - DocumentController.getOffsetX(dc));
		// each cell paints its own word inside its own box
		int[] rgb = paint(dc);
		// Cell offsets are relative to the pane, so the pane's position is added before the box is
		// counted.
		assertTrue(ink(rgb, pane.getXPos() + a.offsetX, pane.getYPos() + a.offsetY, a.width, a.height) > 0);
		assertTrue(ink(rgb, pane.getXPos() + b.offsetX, pane.getYPos() + b.offsetY, b.width, b.height) > 0);
	}

	@Test
	public void tableWithoutCellsTakesNoRoom() throws Exception {
		DocumentController dc = open("empty.mobi", "<p>Before</p><table width=\"100\"></table><p>After</p>");
		// The empty table adds no text row, so the words join directly as "Before After".
		assertEquals("Before After", text(dc.pageLayout));
	}

	@Test
	public void paintedPageDrawsItsTextThroughGraphicsWrapper() throws Exception {
		DocumentController dc = open("paint.mobi", "<p>" + PARAGRAPH + "</p>");
		int[] rgb = paint(dc);
		ItemLayout page = dc.pageLayout;
		for (int i = 0; i < page.rows.size(); i++) {
			Widget w = (Widget) page.rows.elementAt(i);
			if (w instanceof TextChain) {
				assertTrue(new String(((TextChain) w).text), ink(rgb, w.getXPos(), w.getYPos(), w.getWidth(), w.getHeight()) > 0);
			}
		}
		// Nothing is painted below the last row.
		assertEquals(0, ink(rgb, 0, bottom(page), W, H - bottom(page)));
	}

	@Test
	public void struckWordsAreCrossedWholeInTheirOwnColour() throws Exception {
		DocumentController dc = open("strike.mobi", "<p><s>Struck</s> and <s>more</s> plain text</p>");
		int[] rgb = paint(dc);
		ItemLayout page = dc.pageLayout;
		int struck = 0;
		for (int i = 0; i < page.rows.size(); i++) {
			Widget w = (Widget) page.rows.elementAt(i);
			// Two words are struck, and only their rows should pass this test.
			if ((w.isLocked() || w.isEditable()) && w.getOwner().isWrap()) {
				struck++;
				// The line is checked at mid-height: (h + 1) >> 1, so a 13-pixel row gives y + 7.
				int y = w.getYPos() + (w.getHeight() + 1 >> 1);
				for (int x = w.getXPos(); x < w.getXPos() + w.getWidth(); x++) {
					// Every pixel across the word's width on that line must carry the owner's
					// getBaseX colour.
					assertEquals(w.getOwner().getBaseX() & 0xffffff, rgb[y * W + x] & 0xffffff);
				}
			}
		}
		assertEquals(2, struck);
	}

	/** Paints the page as ReaderCanvas.paint does, into a mutable image. */
	static int[] paint(DocumentController dc) {
		Image image = Image.createImage(W, H);
		// The painter takes the history's state and draws into the mutable image's graphics.
		GraphicsWrapper painter = new GraphicsWrapper(dc.history.getState());
		painter.setGraphics(image.getGraphics());
		dc.history.draw(painter);
		int[] rgb = new int[W * H];
		image.getRGB(rgb, 0, W, 0, 0, W, H);
		return rgb;
	}

	/** Pixels in the box that are not the page's background. */
	static int ink(int[] rgb, int x, int y, int w, int h) {
		int n = 0;
		// The bounds stop at the image edges, so a box that runs past them is clipped.
		for (int j = y; j < y + h && j < H; j++) {
			for (int i = x; i < x + w && i < W; i++) {
				// The top-left pixel is taken as the background colour for the whole page.
				if (rgb[j * W + i] != rgb[0]) {
					n++;
				}
			}
		}
		return n;
	}
}
