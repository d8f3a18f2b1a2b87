package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Annotations: bookmarks, notes and a highlight made in the reader, then opened, renamed and
 * deleted in the Annotations list, and still there when the book is opened again after a restart.
 */
public class AnnotationsTest {
	private String text;
	private Object session;

	@Test
	public void annotationsAreMadeListedAndKeptInTheBooksMbp() throws Exception {
		Phone.clearCard();
		StringBuffer html = new StringBuffer("<html><body>");
		for (int i = 0; i < 60; i++) {
			html.append("<p>Paragraph " + i + " tells of apples and pears in the garden.</p>");
		}
		text = html.append("</body></html>").toString();
		TestBooks.Mobi book = new TestBooks.Mobi();
		book.html = text;
		TestBooks.write(Phone.BOOKS, "notes.mobi", book.build());
		open();
		key(Canvas.RIGHT);

		key('*');
		assertEquals("1", annotations());
		key('*');
		assertEquals("", annotations());
		Phone.command(46);
		Phone.command(47);
		assertEquals("", annotations());
		Phone.command(46);
		int page = page();
		assertEquals("1", annotations());

		key(Canvas.RIGHT);
		note("my note");
		key(Canvas.RIGHT);
		note("");
		assertEquals("1 2:my note 2:", annotations());
		Phone.command(50);
		assertEquals("1 2:my note", annotations());

		key(Canvas.RIGHT);
		Phone.display().pointerPressed(40, 30); // a long press: selection, at the page's first word
		Thread.sleep(700);
		Phone.display().pointerReleased(40, 30);
		Phone.settle();
		key(Canvas.RIGHT);
		Phone.command(49); // locks the selection
		key(Canvas.RIGHT);
		key(Canvas.RIGHT);
		Phone.command(49); // keeps it as a highlight
		assertEquals("1 2:my note 4", annotations());
		assertTrue(highlightPainted());

		key('2');
		Form list = (Form) Phone.waitFor("AnnotationsForm", 2000);
		assertEquals(3, list.size());
		item(list, 0, "openCommand");
		assertEquals(page, page());
		key('2');
		list = (Form) Phone.waitFor("AnnotationsForm", 2000);
		item(list, 1, "editCommand");
		((TextField) ((Form) Phone.current()).get(0)).setString("renamed");
		Phone.command(8);
		item(list, 0, "deleteCommand");
		assertEquals(2, list.size());
		Phone.command(3);

		key('1');
		Phone.exit();
		open();
		assertEquals("2:renamed 4", annotations());
		key('2');
		item((Form) Phone.waitFor("AnnotationsForm", 2000), 1, "openCommand");
		assertTrue(highlightPainted());
	}

	/** Highlights of one colour that overlap are merged, of another the old one is cut back; a range finds all it meets. */
	@Test
	public void highlightsMergeOrCutBackAndARangeFindsAllItMeets() throws Exception {
		Phone.clearCard();
		TestBooks.Mobi book = new TestBooks.Mobi();
		book.html = "<html><body><p>Apples and pears in the garden, and more of them in the orchard.</p></body></html>";
		TestBooks.write(Phone.BOOKS, "notes.mobi", book.build());
		open();
		Object index = Phone.field(session, "pageSource");
		highlight(index, 5, 20, 0xffff00);
		highlight(index, 10, 30, 0xffff00);
		highlight(index, 40, 60, 0x00ffff);
		highlight(index, 50, 70, 0xff00ff);
		Object[] found = (Object[]) Phone.call(index, "findRecords", new Object[] {new Integer(25), new Integer(55)});
		String ranges = "";
		for (int i = 0; i < found.length; i++) {
			ranges += " " + Phone.call(found[i], "getWidth", new Object[0]) + "-" + Phone.call(found[i], "getHeight", new Object[0]);
		}
		assertEquals(" 5-30 40-50 50-70", ranges);
	}

	/** Keeps [start, end) as a highlight of the colour, as the reader's Highlight does. */
	private void highlight(Object index, int start, int end, int colour) throws Exception {
		Object data = Phone.call(Phone.field(session, "dataSource"), "readBytes", new Object[0]);
		Phone.call(index, "mergeAndAdd", new Object[] {new Integer(start), new Integer(end), new Integer(start),
				new Integer(1), "words", data, new Integer(colour)});
	}

	private static void key(int key) throws Exception {
		Phone.key(key);
		Phone.settle();
	}

	private void open() throws Exception {
		Phone.start();
		key(Canvas.FIRE);
		session = Phone.field(Phone.waitFor("ReaderCanvas", 10000), "session");
	}

	private void note(String name) throws Exception {
		Phone.command(48);
		Phone.settle();
		((TextField) ((Form) Phone.current()).get(0)).setString(name);
		Phone.command(8);
	}

	/** Runs an item command of the Annotations list on its row. */
	private void item(Form list, int row, String command) throws Exception {
		((ItemCommandListener) list).commandAction((Command) Phone.field(list, command), list.get(row));
		Thread.sleep(500);
	}

	/** The book's annotations in order: the type, a note's name; a highlight's words are checked against the text. */
	private String annotations() throws Exception {
		Object[] all = (Object[]) Phone.call(Phone.field(session, "dataSource"), "getItems", new Object[0]);
		String s = "";
		for (int i = 0; i < all.length; i++) {
			int depth = ((Integer) Phone.call(all[i], "getDepth", new Object[0])).intValue();
			String name = (String) Phone.call(all[i], "getDisplayName", new Object[0]);
			s += (i > 0 ? " " : "") + depth + (depth == 2 ? ":" + name : "");
			if (depth == 4) { // the words selected, where they are in the text
				int start = ((Integer) Phone.call(all[i], "getWidth", new Object[0])).intValue();
				assertEquals(text.substring(start, ((Integer) Phone.call(all[i], "getHeight", new Object[0])).intValue()), name);
				assertEquals(2, name.length() - name.replace(" ", "").length());
			}
		}
		return s;
	}

	private int page() throws Exception {
		return ((Integer) Phone.call(Phone.field(session, "scroll"), "getCurrentPage", new Object[0])).intValue();
	}

	private boolean highlightPainted() throws Exception {
		Displayable reader = Phone.current();
		assertTrue(reader.getClass().getName().endsWith("ReaderCanvas"));
		int colour = ((Integer) Phone.call(Phone.call(Phone.field(session, "history"), "getState", new Object[0]),
				"getHighlightColor", new Object[0])).intValue() & 0xffffff;
		int[] screen = Phone.screen();
		int painted = 0;
		for (int i = 0; i < screen.length; i++) {
			painted += (screen[i] & 0xffffff) == colour ? 1 : 0;
		}
		return painted > 20;
	}
}
