package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The reader's display keys lay the page out again, from the same place in the text. */
public class ReadKeysTest {
	@Test
	public void displayKeysRelayTheSamePage() throws Exception {
		Phone.clearCard();
		// The paragraphs start with "Word" and "Words" in turn, then the same words: the first lines of
		// the two kinds can't both fill the width exactly, whatever the font, so justify moves a line.
		StringBuffer html = new StringBuffer("<html><body>");
		for (int i = 0; i < 40; i++) {
			html.append(i % 2 == 0 ? "<p>Word" : "<p>Words");
			for (int j = 0; j < 15; j++) {
				html.append(" word");
			}
			html.append("</p>");
		}
		TestBooks.Mobi book = new TestBooks.Mobi();
		book.html = html + "</body></html>";
		TestBooks.write(Phone.BOOKS, "long.mobi", book.build());
		Phone.start();
		Phone.key(Canvas.FIRE);
		Canvas reader = (Canvas) Phone.waitFor("ReaderCanvas", 10000);
		Phone.key(Canvas.RIGHT);
		Phone.key(Canvas.RIGHT);
		Object session = Phone.field(reader, "session");
		Object position = position(session);
		String first = ReadBookTest.words(reader).substring(0, 10);
		Object settings = Phone.call(Phone.call(Phone.field(reader, "midlet"), "getStore", new Object[0]), "getUserPrefs", new Object[0]);
		Class controller = Phone.midletClass("unnamed.DocumentController");

		String keys = "###0456";
		for (int i = 0; i < keys.length(); i++) {
			char key = keys.charAt(i);
			String before = geometry(reader), font = font(reader);
			Object row = ReadBookTest.rows(reader).elementAt(0);
			int background = Phone.screen()[0];
			Phone.key(key);
			assertEquals("position after " + key, position, position(session));
			assertEquals(first, ReadBookTest.words(reader).substring(0, 10));
			assertNotSame("laid out again after " + key, row, ReadBookTest.rows(reader).elementAt(0));
			if (key == '0') {
				assertFalse(background == Phone.screen()[0]);
			} else if (key == '4') {
				assertFalse("justify switched", before.equals(geometry(reader)));
			} else if (key != '#') {
				assertFalse("font changed after " + key, font.equals(font(reader)));
			}
			if (key == '#') {
				int mode = ((Integer) Phone.call(settings, "getFullScreen", new Object[0])).intValue();
				assertEquals((i + 1) % 3, mode);
				int w = reader.getWidth(), h = reader.getHeight();
				String view = Phone.call(controller, "getViewWidth", new Object[] {session}) + "x"
						+ Phone.call(controller, "getViewHeight", new Object[] {session});
				assertEquals(mode == 2 ? h + "x" + w : w + "x" + (mode == 0 ? h - 11 : h), view);
			}
		}
	}

	/** Where in the text the page starts. */
	static Object position(Object session) throws Exception {
		return Phone.call(Phone.field(session, "scroll"), "getPagePosition", new Object[0]);
	}

	/** The face and size of the page's text. */
	static String font(Object reader) throws Exception {
		Object row = ReadBookTest.row(ReadBookTest.rows(reader), "word");
		return ReadBookTest.font(row, "familyName") + " " + ReadBookTest.font(row, "fontSize");
	}

	/** Where each row of the page lies, and how wide it is. */
	static String geometry(Object reader) throws Exception {
		Vector rows = ReadBookTest.rows(reader);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < rows.size(); i++) {
			Object row = rows.elementAt(i);
			b.append(Phone.call(row, "getXPos", new Object[0])).append(',').append(Phone.call(row, "getYPos", new Object[0]))
					.append(',').append(Phone.call(row, "getWidth", new Object[0])).append(' ');
		}
		return b.toString();
	}
}
