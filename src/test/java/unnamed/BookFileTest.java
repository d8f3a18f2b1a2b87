/*
 * Builds small Mobi books with TestBooks, writes them to the emulated card, and reads them back
 * through the engine classes with no screens shown. DictionaryInfo reads the header and cover,
 * DictionaryReader returns text records, WordSearcher with RecordDecoder looks up the index,
 * RecordIndex keeps annotations in a sidecar .mbp file, and ImageDecoder scales pictures down. The
 * card is emptied and hosted once for the whole class, so the tests share that state and each adds
 * its own files beside the others. The text helper passes every char through
 * SearchThread.decodeChar, so each assertion compares the book's source with what the search would
 * see.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The book file engine on books the test makes: headers, text records in each form, the .mbp store. */
public class BookFileTest {
	/**
	 * write stores each book in Phone.BOOKS and returns its name under this URL, which is the form
	 * the engine classes open.
	 */
	static final String DIR = "file:///SDCard/eBooks/";

	@BeforeClass
	public static void card() throws Exception {
		// Runs once before any test, so books written by one test are still on the card for the
		// later ones.
		Phone.clearCard();
		Phone.host();
	}

	/** The text of the record holding this offset, unmasked the way the search reads it. */
	static String text(DictionaryReader reader, int offset) {
		// readEntry returns the whole record that holds the offset, so with 4096-char records both
		// 0 and 4095 give the first record and 4100 gives the second.
		LayoutPosition entry = reader.readEntry(offset);
		TextBuffer buffer = new TextBuffer(entry.data, 0, entry.data.length);
		char[] chars = new char[buffer.length];
		for (int i = 0; i < chars.length; i++) {
			// Each char is unmasked one index at a time, with a null third argument, just as the
			// search reads it.
			chars[i] = SearchThread.decodeChar(buffer, i, null);
		}
		return new String(chars);
	}

	static String write(String name, TestBooks.Mobi book) throws Exception {
		TestBooks.write(Phone.BOOKS, name, book.build());
		return DIR + name;
	}

	static byte[] gif(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An empty indexed image is enough here, since only the GIF's width and height matter to
		// the cover check.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED), "gif", out);
		return out.toByteArray();
	}

	@Test
	public void readsHeaderAndText() throws Exception {
		TestBooks.Mobi book = new TestBooks.Mobi();
		book.title = "Engine Book";
		book.author = "Ann Writer";
		StringBuffer html = new StringBuffer("<html><body>");
		while (html.length() < 5000) {
			html.append("<p>Line of text ").append(html.length()).append("</p>");
		}
		book.html = html.append("</body></html>").toString();
		book.images = new byte[][] {gif(120, 80)};
		// Index 0 makes the one GIF above the cover.
		book.cover = 0;
		String path = write("engine.mobi", book);

		DictionaryInfo info = new DictionaryInfo(path, FileStorage.getInstance());
		assertEquals("Engine Book", info.getTitle());
		assertEquals("Ann Writer", info.joinValues(", "));
		// A 120x80 cover fitted into a 60x60 box keeps its shape: the scale is 60/120 = 0.5, which
		// gives 60x40.
		BitmapHolder cover = info.getPage(new ImageDecoder(), new IntSize(60, 60));
		assertEquals(60, cover.getWidth());
		assertEquals(40, cover.getHeight());

		DictionaryReader reader = new DictionaryReader(path, FileStorage.getInstance(), null);
		// The html is longer than 5000 chars, so the text splits into 0..4095 and 4096..end, and
		// offset 4100 falls in the second record.
		assertEquals(book.html.substring(0, 4096), text(reader, 0));
		assertEquals(book.html.substring(4096), text(reader, 4100));
		reader.close();
	}

	@Test
	public void readsHuffCdicAndUtf8() throws Exception {
		TestBooks.Mobi huff = new TestBooks.Mobi();
		// The decoded text of this compression form must come back identical to the source.
		huff.compression = 0x4448;
		huff.html = "<html><body><p>Huffman coded text</p></body></html>";
		DictionaryReader reader = new DictionaryReader(write("huff.mobi", huff), FileStorage.getInstance(), null);
		assertEquals(huff.html, text(reader, 0));
		reader.close();

		// three text records, each sized in a DATP section of its own
		StringBuffer long3 = new StringBuffer("<html><body>");
		// More than 8192 chars gives three records: 0..4095, 4096..8191 and 8192..end; offset 8192
		// is the exact first char of the third.
		while (long3.length() < 8300) {
			long3.append("<p>Line ").append(long3.length()).append("</p>");
		}
		huff.html = long3.append("</body></html>").toString();
		huff.datpSections = 3;
		reader = new DictionaryReader(write("huff3.mobi", huff), FileStorage.getInstance(), null);
		assertEquals(huff.html.substring(4096, 8192), text(reader, 4100));
		assertEquals(huff.html.substring(8192), text(reader, 8192));
		reader.close();

		TestBooks.Mobi utf = new TestBooks.Mobi();
		// 65001 is the Windows code page number for UTF-8.
		utf.codePage = 65001;
		StringBuffer html = new StringBuffer("<p>");
		// The "<p>" plus x's make exactly 4095 single-byte chars, so the three UTF-8 bytes of the
		// first CJK char straddle the 4096-byte record end.
		while (html.length() < 4095) {
			html.append('x');
		}
		utf.html = html.append("\u4e2d\u6587 \u00e9t\u00e9</p>").toString(); // the first char is cut by the record end
		// Each pass rewrites utf.mobi with the next compression value; joining the two records
		// must give the whole text back, with the split char intact.
		for (utf.compression = 1; utf.compression <= 2; utf.compression++) {
			reader = new DictionaryReader(write("utf.mobi", utf), FileStorage.getInstance(), null);
			assertEquals(utf.html, text(reader, 0) + text(reader, 4096));
			reader.close();
		}
	}

	/** A word with several index entries gives the first one's target, though a later one has none. */
	@Test
	public void aWordOfSeveralIndexEntriesFindsTheFirstTarget() throws Exception {
		TestBooks.Mobi book = new TestBooks.Mobi();
		book.index = new String[] {"apple", "apple", "banana"};
		// The second "apple" has -1 as its target, so findExact must stop at the first entry and
		// return 12.
		book.indexTargets = new int[] {12, -1, 25};
		PdbReader reader = FileStorage.getInstance().openBook(write("words.mobi", book));
		MobiHeader header = new MobiHeader(reader.getHeader(), reader.getRecord(0));
		assertEquals(12, new RecordDecoder(new WordSearcher(reader, header.dictionaryIndex)).findExact("apple"));
		reader.close();
	}

	@Test
	public void annotationsStayInTheMbp() throws Exception {
		String path = write("notes.mobi", new TestBooks.Mobi());
		RecordIndex store = new RecordIndex(FileStorage.getInstance(), path, "Test Book", 0x12345678);
		store.addRecord(120, 7, "Mark", new byte[] {1});
		store.addPair(200, 240, 3, "key", "A note", new byte[] {2});
		store.updateHeader(50, 9, new byte[] {3});

		// Reopening the store with the same path, title and number proves the three calls above
		// reached the .mbp file.
		store = new RecordIndex(FileStorage.getInstance(), path, "Test Book", 0x12345678);
		FontInfo[] items = store.getItems();
		assertEquals(2, items.length);
		// The record's first argument (120) reads back as width, its byte data (1) as depth, and
		// the pair's second position (240) as height.
		assertEquals(120, items[0].getWidth());
		assertEquals("Mark", items[0].getDisplayName());
		assertEquals(1, items[0].getDepth());
		assertEquals(240, items[1].getHeight());
		assertEquals("A note", items[1].getDisplayName());
		assertEquals(2, store.getRecordData(items[1])[0]);
		assertEquals(50, store.getLow());
		assertEquals(9, store.getHigh());
		// updateHeader's first value (50) is also what DictionaryInfo reports as the page count.
		assertEquals(50, new DictionaryInfo(path, FileStorage.getInstance()).getPageCount());

		// damaged texts: the store starts again, and the bookmark being added is kept
		File mbp = new File(Phone.BOOKS, "notes.mbp");
		String bytes = new String(Files.readAllBytes(mbp.toPath()), "ISO-8859-1");
		// ISO-8859-1 maps every byte to one char and back, so only the "DATA" bytes change and the
		// file keeps its length.
		Files.write(mbp.toPath(), bytes.replaceAll("DATA", "data").getBytes("ISO-8859-1"));
		store = new RecordIndex(FileStorage.getInstance(), path, "Test Book", 0x12345678);
		store.addRecord(120, 7, "Again", new byte[] {4});
		items = store.getItems();
		assertEquals(1, items.length);
		assertEquals("Again", items[0].getDisplayName());
	}

	@Test
	public void shrinksRunLengthBmp() throws Exception {
		// 90 rows, row y in palette colour y: a 30-pixel box takes every third row
		byte[] r = new byte[256], g = new byte[256], b = new byte[256];
		for (int i = 0; i < 256; i++) {
			r[i] = (byte) i;
			g[i] = (byte) (255 - i);
		}
		BufferedImage image = new BufferedImage(90, 90, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 256, r, g, b));
		for (int y = 0; y < 90; y++) {
			for (int x = 0; x < 90; x++) {
				image.getRaster().setSample(x, y, 0, y);
			}
		}
		ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("bmp").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// BI_RLE8 makes the decoder take its run-length path instead of plain rows.
		param.setCompressionType("BI_RLE8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageOutputStream stream = ImageIO.createImageOutputStream(out);
		writer.setOutput(stream);
		writer.write(null, new IIOImage(image, null, null), param);
		stream.close();

		BitmapHolder shrunk = new ImageDecoder().decode(out.toByteArray(), new IntSize(30, 30));
		assertEquals(30, shrunk.getHeight());
		int[] pixel = new int[1];
		for (int y = 0; y < 30; y++) {
			shrunk.getImage().getRGB(pixel, 0, 1, 0, y, 1, 1);
			// Shift binds more loosely than + and *, so this reads (3y)<<16 | (255-3y)<<8; for y =
			// 10, source row 30 gives 0x1EE100.
			assertEquals("row " + y, 3 * y << 16 | 255 - 3 * y << 8, pixel[0] & 0xffffff);
		}
	}
}
