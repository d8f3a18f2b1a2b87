package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The book's index [41] in SearchForm; typing narrows it, "more..." pages on, Open jumps.
 * MicroEmulator 2.0.4 never gives a CustomItem the focus, so the rows' Open and the "more..." row's
 * traversal are called as a phone calls them.
 */
public class BookIndexTest {
	@Test
	public void indexListsNarrowsPagesOnAndOpensTheEntry() throws Exception {
		Phone.clearCard();
		TestBooks.Mobi book = new TestBooks.Mobi();
		String html = "<html><body>";
		book.index = new String[20];
		book.indexTargets = new int[20];
		for (int i = 0; i < 20; i++) {
			book.index[i] = "topic" + (i < 10 ? "0" : "") + i;
			book.indexTargets[i] = html.length();
			html += "<p>Chapter on " + book.index[i] + ".</p><mbp:pagebreak/>";
		}
		book.html = html + "</body></html>";
		TestBooks.write(Phone.BOOKS, "indexed.mobi", book.build());

		Form form = openIndex();
		assertEquals("topic00", row(form, 1));
		int rows = form.size() - 2; // the query field, a page of rows, "more..."

		String from = book.index[19 - rows]; // a page from there leaves the last entry alone unshown
		type(from);
		assertEquals(from, row(form, 1));
		assertEquals("topic18", row(form, rows));

		Phone.call(form.get(form.size() - 1), "traverse",
				new Object[] {new Integer(Canvas.DOWN), new Integer(100), new Integer(100), new int[4]});
		assertEquals("topic19", row(form, 1)); // the next page goes on from the last row shown
		Item last = form.get(form.size() - 1);
		((ItemCommandListener) form).commandAction((Command) Phone.field(last, "defaultCommand"), last);
		Object session = Phone.field(Phone.waitFor("ReaderCanvas", 5000), "session");
		Object position = Phone.call(Phone.field(session, "scroll"), "getPagePosition", new Object[0]);
		assertEquals(new Integer(book.indexTargets[19]), position);

		Phone.command(41);
		form = (Form) Phone.waitFor("SearchForm", 2000);
		type("zzz");
		assertEquals(1, form.size()); // nothing from there on
		((TextField) form.get(0)).setString("");
		Phone.call(form, "fireItemStateListener", new Object[] {form.get(0)});
		assertEquals("topic00", row(form, 1)); // an empty query lists from the first entry
		assertTrue(form.size() > 2);
	}

	/**
	 * With one or two entries too, a query past the last lists nothing. An entry whose control byte
	 * leaves its target out is listed with the others.
	 */
	@Test
	public void aQueryPastTheLastOfTwoEntriesListsNothing() throws Exception {
		Phone.clearCard();
		TestBooks.Mobi book = new TestBooks.Mobi();
		book.html = "<html><body><p>Apple.</p><p>Banana.</p></body></html>";
		book.index = new String[] {"apple", "banana"};
		book.indexTargets = new int[] {12, -1};
		TestBooks.write(Phone.BOOKS, "fruit.mobi", book.build());
		Form form = openIndex();
		assertEquals("banana", row(form, 2));
		type("zzz");
		assertEquals(1, form.size());
	}

	/** Opens the book on the shelf, then its index. */
	private static Form openIndex() throws Exception {
		Phone.start();
		Phone.key(Canvas.FIRE);
		Phone.waitFor("ReaderCanvas", 10000);
		Phone.command(41);
		return (Form) Phone.waitFor("SearchForm", 2000);
	}

	/** Types into the query field as MicroEmulator's window pastes. */
	private static void type(String text) throws Exception {
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).clipboardPaste(text);
		Thread.sleep(300);
	}

	private static String row(Form form, int i) throws Exception {
		return (String) Phone.call(Phone.field(form.get(i), "record"), "getTitle", new Object[0]);
	}
}
