/*
 * Opens a long MOBI book from the shelf, turns two pages, and checks it comes back at page 3 with
 * the same words three times: after key '1' and FIRE, after a restart, and when the program opens
 * it at launch. The place is kept in long.mbp beside the book, and the shelf keeps its selection
 * across a restart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** The reading position is kept in the book's .mbp file, and the last book is remembered. */
public class ReadPositionTest {
	@Test
	public void reopeningReturnsToThePage() throws Exception {
		Phone.clearCard();
		TestBooks.write(Phone.BOOKS, "first.pdb", TestBooks.palmDoc("A first", "Other text\n"));
		StringBuffer html = new StringBuffer("<html><body>");
		for (int i = 0; i < 40; i++) {
			html.append("<p>Line " + i + " of the text that runs over several pages.</p>");
		}
		TestBooks.Mobi book = new TestBooks.Mobi();
		book.title = "B long";
		book.html = html + "</body></html>";
		TestBooks.write(Phone.BOOKS, "long.mobi", book.build());

		Displayable shelf = Phone.start();
		// The PalmDOC book comes first on the shelf, so one step right selects the long one.
		Phone.key(Canvas.RIGHT);
		Phone.key(Canvas.FIRE);
		Displayable reader = Phone.waitFor("ReaderCanvas", 10000);
		Phone.key(Canvas.RIGHT);
		Phone.key(Canvas.RIGHT);
		String page3 = ReadBookTest.words(reader);
		Phone.key('1');
		assertEquals(shelf, Phone.current());
		Phone.key(Canvas.FIRE);
		// The same canvas object is shown again rather than a new reader.
		assertEquals(reader, Phone.waitFor("ReaderCanvas", 10000));
		assertEquals(3, ReadBookTest.page(reader));
		assertEquals(page3, ReadBookTest.words(reader));
		Phone.command(44);
		assertEquals(shelf, Phone.current());
		assertTrue(new File(Phone.BOOKS, "long.mbp").exists());
		Phone.exit();

		shelf = Phone.start();
		// Index 1 is the long book, the one open at exit.
		assertEquals(1, ((Integer) Phone.field(shelf, "selected")).intValue());
		Object settings = Phone.call(Phone.call(Phone.field(shelf, "midlet"), "getStore", new Object[0]), "getUserPrefs", new Object[0]);
		Phone.call(settings, "setOpenLastBook", new Object[] {Boolean.TRUE}); // as the General settings form sets it
		Phone.exit();

		Phone.launch();
		reader = Phone.waitFor("ReaderCanvas", 20000); // opened at start
		assertEquals(3, ReadBookTest.page(reader));
		assertEquals(page3, ReadBookTest.words(reader));
	}
}
