package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Books open from the shelf, show their own text and are read page by page. */
public class ReadBookTest {
	/** Each kind of book opens, and its text, read page by page to its end, is its own, decoded. */
	@Test
	public void eachKindOfBookReadsToItsEnd() throws Exception {
		Phone.clearCard();
		StringBuffer html = new StringBuffer("<html><body>"), text = new StringBuffer(), words = new StringBuffer();
		for (int i = 0; i < 200; i++) { // more than one text record: characters cut at record ends are read too
			html.append("<p>P" + i + " d\u00e9j\u00e0 &amp; &eacute;t&#233; \u20ac</p>");
			text.append("P" + i + " d\u00e9j\u00e0 & \u00e9t\u00e9 \u20ac\n");
			words.append("P" + i + " d\u00e9j\u00e0 & \u00e9t\u00e9 \u20ac ");
		}
		int[][] kinds = {{1252, 2}, {65001, 2}, {1252, 1}, {1252, 0x4448}};
		for (int k = 0; k < kinds.length; k++) {
			TestBooks.Mobi book = new TestBooks.Mobi();
			book.title = "Book " + k;
			book.html = html + "</body></html>";
			book.codePage = kinds[k][0];
			book.compression = kinds[k][1];
			TestBooks.write(Phone.BOOKS, "book" + k + ".mobi", book.build());
		}
		TestBooks.write(Phone.BOOKS, "book4.pdb", TestBooks.palmDoc("Book 4", text.toString()));

		Phone.start();
		for (int k = 0; k <= kinds.length; k++) {
			if (k == 0) {
				Phone.command(9);
			} else {
				Phone.key(Canvas.FIRE);
			}
			Displayable reader = Phone.waitFor("ReaderCanvas", 10000);
			StringBuffer read = new StringBuffer(words(reader));
			for (int page = 1; !endOfBook(reader); page++) {
				assertTrue(page < 100);
				Phone.key(Canvas.RIGHT);
				read.append(words(reader));
			}
			assertEquals("book " + k, words.toString(), read.toString());
			Phone.key('1');
			Phone.key(Canvas.RIGHT);
		}
	}

	/**
	 * The markup is laid out and never shown; the status bar shows the page number; RIGHT, a swipe and
	 * LEFT turn the pages, back to the cover; Go to page jumps, and refuses a page out of range; key 3 shows
	 * the cover.
	 */
	@Test
	public void laysOutPagesAndTurnsThem() throws Exception {
		Phone.clearCard();
		TestBooks.Mobi book = new TestBooks.Mobi();
		book.html = "<html><body><p>Plain <b>Bold</b> <i>Italic</i></p><p width=\"3em\">Indented</p>"
				+ "<ul><li>One</li></ul><hr/><table><tr><td>Cell</td></tr></table><p>Before</p><mbp:pagebreak/>"
				+ "<p>After <img recindex=\"00001\"/></p>";
		String filler = "After ";
		for (int i = 0; i < 30; i++) {
			String line = "Line " + i + " of the filler text that runs over several pages.";
			book.html += "<p>" + line + "</p>";
			filler += line + " ";
		}
		book.html += "</body></html>";
		book.images = new byte[][] {gif(64, 48)};
		book.cover = 0;
		TestBooks.write(Phone.BOOKS, "rich.mobi", book.build());

		Phone.start();
		Phone.key(Canvas.FIRE);
		Phone.waitFor("ImageCanvas", 10000); // the cover first
		Phone.key(Canvas.RIGHT);
		Displayable reader = Phone.waitFor("ReaderCanvas", 5000);
		assertEquals("Plain Bold Italic Indented One Cell Before ", words(reader));
		Vector rows = rows(reader);
		Object plain = row(rows, "Plain"), bold = row(rows, "Bold"), italic = row(rows, "Italic");
		assertEquals("falsefalse", "" + font(plain, "isBold") + font(plain, "isItalic"));
		assertEquals("truefalse", "" + font(bold, "isBold") + font(bold, "isItalic"));
		assertEquals("falsetrue", "" + font(italic, "isBold") + font(italic, "isItalic"));
		assertTrue(x(row(rows, "Indented")) > x(plain));
		int one = rows.indexOf(row(rows, "One"));
		assertEquals("ListMarker 2", name(rows.elementAt(one - 1)) + " " + Phone.field(rows.elementAt(one - 1), "kind"));
		String markers = "";
		for (int i = one; i < rows.size(); i++) {
			if (name(rows.elementAt(i)).equals("ListMarker")) {
				markers += Phone.field(rows.elementAt(i), "kind");
			}
		}
		assertEquals("a rule after the list", "1", markers);
		assertStatusBarShows(1);

		Phone.key(Canvas.RIGHT); // the page break: the rest of page 1 stays empty
		assertTrue(words(reader).startsWith("After Line 0 "));
		assertTrue(contains(rows(reader), "ElementView"));
		assertStatusBarShows(2);
		String page2 = words(reader);

		Phone.display().pointerPressed(120, 60); // a swipe to the left
		Phone.display().pointerReleased(40, 60);
		Phone.settle();
		assertEquals(3, page(reader));
		// page 3 goes on from page 2, whatever the font (spaces aside: a word split at a line's end reads as two)
		assertTrue(filler.replace(" ", "").startsWith((page2 + words(reader)).replace(" ", "")));
		Phone.key(Canvas.LEFT);
		assertEquals(page2, words(reader));
		Phone.key(Canvas.LEFT);
		assertTrue(words(reader).startsWith("Plain "));
		Phone.key(Canvas.LEFT);
		Phone.waitFor("ImageCanvas", 5000);
		Phone.key(Canvas.RIGHT);
		Phone.waitFor("ReaderCanvas", 5000);

		goToPage("3");
		assertEquals(3, page(reader));
		assertTrue(words(reader).indexOf("Line ") >= 0);
		String jumped = words(reader);
		goToPage("99");
		Alert error = (Alert) Phone.current();
		assertEquals(Phone.string(59), error.getString());
		dismiss(error);
		assertEquals(reader, Phone.current());
		assertEquals(jumped, words(reader));
		Phone.key('3');
		Phone.waitFor("ImageCanvas", 5000);
	}

	/** A book in a format the reader does not know is refused with its message, and the shelf goes on. */
	@Test
	public void unknownFormatIsRefused() throws Exception {
		Phone.clearCard();
		TestBooks.Mobi book = new TestBooks.Mobi();
		book.title = "A odd";
		book.compression = 17;
		TestBooks.write(Phone.BOOKS, "odd.mobi", book.build());
		TestBooks.write(Phone.BOOKS, "plain.pdb", TestBooks.palmDoc("B plain", "Plain text\n"));

		Displayable shelf = Phone.start();
		Phone.key(Canvas.FIRE);
		Alert error = (Alert) Phone.waitFor("Alert", 10000);
		assertEquals(Phone.string(27), error.getString());
		dismiss(error);
		assertEquals(shelf, Phone.current());
		Phone.key(Canvas.RIGHT);
		Phone.key(Canvas.FIRE);
		assertEquals("Plain text ", words(Phone.waitFor("ReaderCanvas", 10000)));
	}

	/** The rows of the page the reader has laid out. */
	static Vector rows(Object reader) throws Exception {
		return (Vector) Phone.field(Phone.field(Phone.field(reader, "session"), "pageLayout"), "rows");
	}

	/** The words of the page the reader has laid out, those of its tables too, each followed by a space. */
	static String words(Object reader) throws Exception {
		StringBuffer b = new StringBuffer();
		words(rows(reader), b);
		return b.toString();
	}

	private static void words(Vector rows, StringBuffer b) throws Exception {
		for (int i = 0; i < rows.size(); i++) {
			Object row = rows.elementAt(i);
			if (name(row).equals("TextChain")) {
				b.append(row).append(' ');
			} else if (name(row).equals("ContentPane")) {
				Vector tableRows = (Vector) Phone.field(Phone.field(row, "layout"), "rows");
				for (int j = 0; j < tableRows.size(); j++) {
					Vector cells = (Vector) Phone.field(tableRows.elementAt(j), "items");
					for (int k = 0; k < cells.size(); k++) {
						words((Vector) Phone.field(Phone.field(Phone.field(cells.elementAt(k), "state"), "model"), "rows"), b);
					}
				}
			}
		}
	}

	static int page(Object reader) throws Exception {
		return ((Integer) Phone.call(Phone.field(Phone.field(reader, "session"), "scroll"), "getCurrentPage", new Object[0])).intValue();
	}

	static boolean endOfBook(Object reader) throws Exception {
		return ((Boolean) Phone.call(Phone.field(Phone.field(reader, "session"), "pageLayout"), "isDirty", new Object[0])).booleanValue();
	}

	static void dismiss(Alert alert) throws Exception {
		Phone.display().commandAction(Alert.DISMISS_COMMAND, alert);
		Phone.settle();
	}

	static void goToPage(String number) throws Exception {
		Phone.command(52);
		((TextField) ((Form) Phone.current()).get(0)).setString(number);
		Phone.command(8);
	}

	/** The page number drawn at the right of the status bar, in its font and colours, is this one. */
	static void assertStatusBarShows(int page) throws Exception {
		Displayable reader = Phone.current();
		int w = reader.getWidth(), h = reader.getHeight();
		int[] screen = Phone.screen();
		Image expected = Image.createImage(w, h);
		Graphics g = expected.getGraphics();
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		g.setColor(0);
		g.drawString("" + page, w - 1, h - Math.max(11, font.getBaselinePosition()) - 1, Graphics.TOP | Graphics.RIGHT);
		int[] rgb = new int[w * h];
		expected.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int y = h - 11; y < h; y++) {
			for (int x = w - 9; x < w; x++) {
				assertEquals("pixel " + x + "," + y, rgb[y * w + x] & 0xffffff, screen[y * w + x] & 0xffffff);
			}
		}
	}

	static Object row(Vector rows, String text) {
		for (int i = 0; i < rows.size(); i++) {
			if (text.equals("" + rows.elementAt(i))) {
				return rows.elementAt(i);
			}
		}
		throw new AssertionError("no " + text + " on the page");
	}

	static boolean contains(Vector rows, String className) {
		for (int i = 0; i < rows.size(); i++) {
			if (name(rows.elementAt(i)).equals(className)) {
				return true;
			}
		}
		return false;
	}

	static String name(Object o) {
		String n = o.getClass().getName();
		return n.substring(n.lastIndexOf('.') + 1);
	}

	static Object font(Object row, String property) throws Exception {
		return Phone.call(Phone.call(Phone.call(row, "getOwner", new Object[0]), "getFont", new Object[0]), property, new Object[0]);
	}

	static int x(Object row) throws Exception {
		return ((Integer) Phone.call(row, "getXPos", new Object[0])).intValue();
	}

	static byte[] gif(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "gif", out);
		return out.toByteArray();
	}
}
