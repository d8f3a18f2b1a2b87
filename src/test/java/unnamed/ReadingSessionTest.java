package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reading session as ReaderCanvas builds and drives it: DocumentController with its page
 * layout, paging, jumps and the reading position kept in the book's .mbp file.
 */
public class ReadingSessionTest {
	private static String html;

	@BeforeClass
	public static void card() throws Exception {
		Phone.clearCard();
		StringBuffer text = new StringBuffer("<html><body>");
		for (int i = 0; i < 40; i++) {
			text.append("<p>Paragraph " + i + " holds words enough to fill a line or two of the page.</p>");
		}
		html = text.append("</body></html>").toString();
		Phone.host();
	}

	/** A session as ReaderCanvas makes it, sized as for a 176x208 screen less the status bar. */
	private static DocumentController session() {
		DocumentController dc = new DocumentController(FileStorage.getInstance(), new FontFactory(), new ImageDecoder(),
				new DeviceIdProvider(null), new Notifier(null), null);
		dc.history.updateSize(176, 208 - 11);
		return dc;
	}

	private static DictionaryInfo book(String name) throws Exception {
		TestBooks.Mobi mobi = new TestBooks.Mobi();
		mobi.title = name;
		mobi.html = html;
		TestBooks.write(Phone.BOOKS, name + ".mobi", mobi.build());
		return new DictionaryInfo("file:///SDCard/eBooks/" + name + ".mobi", FileStorage.getInstance());
	}

	private static int start(DocumentController dc) {
		return dc.scroll.getPagePosition();
	}

	/** The words laid out on the page, which must be those of the book between its two positions. */
	private static String shown(DocumentController dc) {
		String words = "";
		for (int i = 0; i < dc.pageLayout.rows.size(); i++) {
			Object o = dc.pageLayout.rows.elementAt(i);
			if (o instanceof TextChain) {
				words += new String(((TextChain) o).text) + " ";
			}
		}
		String source = html.substring(start(dc), Math.min(html.length(), dc.pageLayout.getAnchorIndex()));
		assertEquals(source.replaceAll("<[^>]*>", " ").trim().replaceAll("\\s+", " "), words.trim());
		return words;
	}

	@Test
	public void pagesJumpsAndReopensAtTheSavedPosition() throws Exception {
		DictionaryInfo entry = book("pages");
		DocumentController dc = session();
		assertFalse(dc.open(entry, true));
		assertEquals(1, dc.scroll.getCurrentPage());
		assertEquals("<html><body>".length(), start(dc));
		String first = shown(dc);
		assertTrue(first, first.startsWith("Paragraph 0 holds"));
		int end = dc.pageLayout.getAnchorIndex();

		dc.batch.next();
		assertEquals(2, dc.scroll.getCurrentPage());
		assertEquals(end, start(dc));
		shown(dc);
		dc.batch.previous();
		assertEquals(1, dc.scroll.getCurrentPage());
		assertEquals(first, shown(dc));

		// a text offset, as a search or dictionary hit goes to it (DocumentController.gotoResult)
		dc.navigator.seekTo(2000, false, true);
		dc.batch.restart();
		assertEquals(2000, start(dc));
		String page = shown(dc);
		int number = dc.scroll.getCurrentPage();
		assertTrue("page " + number, number > 2);

		// back to the shelf (ReaderCanvas.refresh) and the book opened again
		dc.close();
		assertTrue(new File(Phone.BOOKS, "pages.mbp").exists());
		assertTrue(dc.open(entry, true));
		assertEquals(number, dc.scroll.getCurrentPage());
		assertEquals(2000, start(dc));
		assertEquals(page, shown(dc));
		end = dc.pageLayout.getAnchorIndex();
		dc.batch.next();
		assertEquals(number + 1, dc.scroll.getCurrentPage());
		assertEquals(end, start(dc));
		shown(dc);
	}

	/** Another book opened in the session: the open one is closed with its position kept, as by the shelf. */
	@Test
	public void openingAnotherBookKeepsThePositionOfTheFirst() throws Exception {
		DictionaryInfo entry = book("first");
		DocumentController dc = session();
		dc.open(entry, true);
		dc.navigator.seekTo(2000, false, true);
		dc.batch.restart();
		String page = shown(dc);
		assertFalse(dc.open(book("second"), true));
		assertEquals(1, dc.scroll.getCurrentPage());
		DocumentController again = session();
		assertTrue(again.open(entry, true));
		assertEquals(2000, start(again));
		assertEquals(page, shown(again));
	}

	/** Back after a jump: UndoHistory restores the session that DocumentController.save wrote. */
	@Test
	public void backReturnsToThePageBeforeTheJump() throws Exception {
		DocumentController dc = session();
		dc.open(book("back"), true);
		dc.batch.next();
		String before = shown(dc);
		int start = start(dc);
		dc.navigator.seekTo(2000, false, true);
		dc.batch.restart();
		assertTrue(dc.batch.canGoBack());
		assertTrue(dc.batch.goBack());
		assertEquals(2, dc.scroll.getCurrentPage());
		assertEquals(start, start(dc));
		assertEquals(before, shown(dc));
	}
}
