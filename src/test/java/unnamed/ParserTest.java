package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The book text as the reader gets it: the parser DocumentController picks for a book (TagParser for
 * markup, StreamParser for plain PalmDOC text) and the search the Find form starts.
 */
public class ParserTest {
	static final String BOOKS = "file:///SDCard/eBooks/";
	static final String HTML = "<html><body><p>One &amp; caf&#233; <b>bold</b> <i>it</i> <a filepos=0000000042>link</a>"
			+ "<img recindex=\"00001\"></p><table><tr><td>cell</td></tr></table><ul><li>item</li></ul><hr/>"
			+ "<mbp:pagebreak/><p>Word word WORD</p><p>x caf&eacute;s <b>wo</b>rd.</p></body></html>";
	static final String UNCLOSED = "<html><body><p>Shown <span class=\"no-ncx-support\">hidden</p></body></html>";
	/** A UTF-8 text whose first record ends inside the 3 bytes of a char. */
	static String utf8;

	/** The search modes as ReaderCanvas.startSearch makes them from the Find form. */
	static final int FROM_START = 0, FORWARD = 1, BACKWARD = 2, FROM_END = 3, MATCH_CASE = 8, WHOLE_WORD = 16;

	@BeforeClass
	public static void books() throws Exception {
		Phone.clearCard();
		Phone.host();
		TestBooks.Mobi book = new TestBooks.Mobi();
		book.html = HTML;
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		book.images = new byte[][] {png.toByteArray()};
		TestBooks.write(Phone.BOOKS, "tags.mobi", book.build());

		String head = "<html><body><p>Gr\u00fc\u00dfe caf\u00e9 \u65e5\u672c \u20ac</p><p>";
		StringBuffer text = new StringBuffer(head);
		for (int i = head.getBytes("UTF-8").length; i < TestBooks.RECORD_SIZE - 1; i++) {
			text.append('x');
		}
		utf8 = text.append("\u65e5\u00e9a Stra\u00dfe</p></body></html>").toString();
		book.html = utf8;
		book.codePage = 65001;
		book.images = new byte[0][];
		TestBooks.write(Phone.BOOKS, "utf8.mobi", book.build());

		book.html = UNCLOSED;
		book.codePage = 1252;
		TestBooks.write(Phone.BOOKS, "unclosed.mobi", book.build());

		TestBooks.write(Phone.BOOKS, "plain.pdb", TestBooks.palmDoc("Plain", "First line\nA\tB\tC\r\n\tIndented  two\n\nLast\nAB\t\t C\tD"));
	}

	/**
	 * The events of the parser that DocumentController picks for the book: <id attr=value style> for an
	 * open tag (B bold, I italic, L list kind), </id> for a close, <id/> for an empty tag, the text, _ for
	 * a space, and @ the offset at the end.
	 */
	static String events(String name) throws Exception {
		DictionaryReader book = new DictionaryReader(BOOKS + name, FileStorage.getInstance(), null);
		AbstractParser parser = TagParser.parseAll(book) ? (AbstractParser) new TagParser(book) : new StreamParser(book);
		FontFactory fonts = new FontFactory();
		TextFont font = fonts.createFont(fonts.getDefaultFace(), Font.SIZE_MEDIUM, false, false, false);
		parser.readAt(0, false, new OpcodeSimulator(fonts, new RenderParams(font, false, 0, 0xffffff, 0, 0, 0), (short) 1));
		StringBuffer s = new StringBuffer();
		for (int kind; (kind = parser.nextEvent()) != 0;) {
			if (kind == 2) {
				boolean[] close = {false}, empty = {false};
				short tag = parser.nextToken(close, empty);
				s.append(close[0] ? "</" : "<").append(tag).append(empty[0] ? "/" : "");
				TagStack attributes = parser.getStack();
				for (int i = 0; !close[0] && i < attributes.size(); i++) {
					s.append(' ').append(attributes.getIdAt(i)).append('=').append(attributes.textOfId(attributes.getIdAt(i)));
				}
				RenderParams style = (RenderParams) Phone.field(parser.getStyle(), "state");
				if (!close[0] && !empty[0]) {
					s.append(style.getFont().isBold() ? " B" : "").append(style.getFont().isItalic() ? " I" : "");
					s.append(style.getStyle() != 0 ? " L" + style.getStyle() : "");
				}
				s.append('>');
			} else if (kind == 3) {
				s.append('_');
			} else if (kind != 4) {
				s.append(parser.getChars());
			}
		}
		return s.append('@').append(parser.getLength()).toString();
	}

	@Test
	public void markupGivesTagsAttributesTextAndStyles() throws Exception {
		assertEquals("<1><2><31>One_&_caf\u00e9_<12 B>bold</12>_<14 I>it</14>_<48 59=0000000042>link</48><50/ 58=00001>"
				+ "</31><44><45><46>cell</46></45></44><28 L1><40 L1>item</40></28><33/><34/>"
				+ "<31>Word_word_WORD</31><31>x_caf\u00e9s_<12 B>wo</12>rd.</31></2></1>@" + HTML.length(), events("tags.mobi"));
	}

	@Test
	public void plainTextGivesLinesAndTabStops() throws Exception {
		// a tab pads to the next multiple of 8 columns, the next tab of a run to the stop after; the
		// last blank is the breakable space
		assertEquals("<1><2>First_line<32/>A      _B      _C<32/>       _Indented _two<32/><32/>Last<32/>AB              _C     _D</2></1>@47",
				events("plain.pdb"));
	}

	@Test(timeout = 20000)
	public void skippedSpanWithoutItsCloseEndsTheText() throws Exception {
		// a span of class no-ncx-support is left out up to its close; with none, up to the end
		assertEquals("<1><2><31>Shown_@" + UNCLOSED.length(), events("unclosed.mobi"));
	}

	@Test
	public void utf8TextIsDecodedAcrossRecords() throws Exception {
		String text = utf8.substring(utf8.indexOf("Gr"), utf8.indexOf("</p>")) + "</31><31>"
				+ utf8.substring(utf8.indexOf("xx"), utf8.lastIndexOf("</p>"));
		assertEquals("<1><2><31>" + text.replace(' ', '_') + "</31></2></1>@" + utf8.getBytes("UTF-8").length,
				events("utf8.mobi"));
	}

	@Test
	public void searchFindsWordsBothWaysWithCaseAndWholeWords() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				// The search ends on the progress form, which has no reader screen to return to here.
				if (!e.getStackTrace()[0].getClassName().equals(SearchProgressForm.class.getName())) {
					e.printStackTrace();
				}
			}
		});
		DocumentController reader = new DocumentController(FileStorage.getInstance(), new FontFactory(), new ImageDecoder(), null, null, null);
		reader.history.updateSize(240, 300);
		reader.open(new DictionaryInfo(BOOKS + "tags.mobi", FileStorage.getInstance()), true);
		int first = HTML.indexOf("Word"), second = first + 5, third = first + 10, last = HTML.indexOf("wo</b>rd");
		assertEquals(first + "-" + (first + 4), find(reader, "word", FROM_START));
		assertEquals(second + "-" + (second + 4), find(reader, "word", FORWARD | MATCH_CASE));
		assertEquals(last + "-" + (last + 8), find(reader, "word", FROM_END));
		// back from the last hit, passing "WORD" by
		assertEquals(second + "-" + (second + 4), find(reader, "word", BACKWARD | MATCH_CASE));
		// a whole word: between a space and a tag, or with an entity in it
		assertEquals(third + "-" + (third + 4), find(reader, "WORD", FROM_START | WHOLE_WORD | MATCH_CASE));
		int cafes = HTML.indexOf("caf&eacute;s ");
		assertEquals(cafes + "-" + (cafes + 12), find(reader, "caf\u00e9s", FROM_START | WHOLE_WORD));

		// a hit's offsets count the bytes of the chars before and in it
		reader.open(new DictionaryInfo(BOOKS + "utf8.mobi", FileStorage.getInstance()), true);
		int strasse = new String(utf8.getBytes("UTF-8"), "ISO-8859-1").indexOf("Stra");
		assertEquals(strasse + "-" + (strasse + 7), find(reader, "stra\u00dfe", FROM_START));
	}

	/** Runs the search as the Find form starts it and returns the range of the hit it highlights. */
	static String find(DocumentController reader, String text, int mode) throws Exception {
		reader.buffer.children.removeAllElements();
		reader.pager.startSearch(new SearchProgressForm(null, null), text, mode).join(10000);
		if (reader.buffer.children.isEmpty()) {
			return "not found";
		}
		Rgb hit = (Rgb) reader.buffer.children.lastElement();
		return hit.getRed() + "-" + hit.getGreen();
	}
}
