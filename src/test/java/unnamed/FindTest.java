package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Find text in the book, in MicroEmulator, with the find form, Find next/previous and Cancel. */
public class FindTest {
	private Displayable reader;
	private Object session;

	@Test
	public void findsWordsAndShowsThemHighlighted() throws Exception {
		Phone.clearCard();
		StringBuffer html = new StringBuffer("<html><body><p>Zebra at the start.</p>");
		for (int i = 0; i < 60; i++) {
			html.append("<p>Paragraph " + i + " tells of apples and pears in the garden.</p>");
			html.append(i == 20 ? "<p>A zebras herd.</p>" : i == 40 ? "<p>The Zebra ran zebras away.</p>" : "");
		}
		html.append("<p>And");
		while (html.length() < 4086) {
			html.append(" and");
		}
		int edge = html.append("    ".substring(0, 4090 - html.length())).length(); // its "." ends the first record
		html.append("Zebra.</p>");
		for (int i = 0; i < 60000; i++) {
			html.append("<p>More of the garden, and more.</p>"); // long enough for Cancel to stop a search
		}
		String text = html.append("<p>A giraffe.</p></body></html>").toString();
		int herd = text.indexOf("zebras"), big = text.indexOf("Zebra r"), ran = text.indexOf("zebras a");
		TestBooks.Mobi book = new TestBooks.Mobi();
		book.html = text;
		TestBooks.write(Phone.BOOKS, "zoo.mobi", book.build());

		Phone.start();
		Phone.key(Canvas.FIRE);
		reader = Phone.waitFor("ReaderCanvas", 10000);
		session = Phone.field(reader, "session");
		Phone.key(Canvas.RIGHT);
		Phone.settle();

		find("zebra", 1, true, false); // forward from here, match case
		assertHit(herd);
		assertTrue(page() > 2);
		int highlight = ((Integer) Phone.call(Phone.call(Phone.field(session, "history"), "getState", new Object[0]),
				"getHighlightColor", new Object[0])).intValue() & 0xffffff;
		int[] screen = Phone.screen();
		int painted = 0;
		for (int i = 0; i < screen.length; i++) {
			painted += (screen[i] & 0xffffff) == highlight ? 1 : 0;
		}
		assertTrue("hit painted in the highlight colour", painted > 20);

		Phone.command(168); // Find next, still matching case: not "Zebra"
		waitForSearch();
		assertHit(ran);
		int later = page();

		find("zebra", 3, false, true); // backward from the end, whole word
		assertHit(edge);
		Phone.command(169); // Find previous
		waitForSearch();
		assertHit(big);
		assertEquals(later, page());
		Phone.command(169); // Find previous: the word at the very start
		waitForSearch();
		assertHit(15);
		assertEquals(1, page());

		find("zebra", 0, true, true); // from the beginning: no lower-case whole word
		assertEquals("String not found", ((Alert) Phone.current()).getString());
		Phone.command(8);
		assertEquals(reader, Phone.current());

		find("giraffe", 1, false, false);
		assertTrue(Phone.current() instanceof Alert); // not found: Cancel stopped the search before the end
		Phone.command(8);
		assertEquals(reader, Phone.current());
		assertEquals(1, page());
	}

	@Test
	public void wholeWordsAtTheEdgesOfThePlainText() throws Exception {
		Phone.clearCard();
		String text = "Zebra first.\nThen a zebras herd.\nLast zebra";
		TestBooks.write(Phone.BOOKS, "plain.pdb", TestBooks.palmDoc("Plain", text));
		Phone.start();
		Phone.key(Canvas.FIRE);
		reader = Phone.waitFor("ReaderCanvas", 10000);
		session = Phone.field(reader, "session");
		find("zebra", 0, false, true); // from the beginning: the book's first word
		assertHit(0);
		Phone.command(168); // Find next: not "zebras" but the book's last word
		waitForSearch();
		assertHit(text.lastIndexOf("zebra"));
		find("zebra", 3, false, true); // backward from the end: the last word again
		assertHit(text.lastIndexOf("zebra"));
	}

	/** Fills in the find form [53] and runs it; the giraffe is cancelled once the progress form shows. */
	private void find(String word, int direction, boolean matchCase, boolean wholeWord) throws Exception {
		Phone.command(53);
		Form form = (Form) Phone.waitFor("SettingsForm", 2000);
		((TextField) form.get(0)).setString(word);
		((ChoiceGroup) form.get(1)).setSelectedIndex(direction, true);
		((ChoiceGroup) form.get(2)).setSelectedFlags(new boolean[] {matchCase, wholeWord});
		Phone.display().commandAction((Command) Phone.field(form, "findCommand"), form);
		if (word.equals("giraffe")) {
			Phone.waitFor("SearchProgressForm", 2000);
			Phone.command(1);
		}
		waitForSearch();
	}

	/** Waits for the search thread to end, then for the screens it set to be shown. */
	private void waitForSearch() throws Exception {
		for (Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext();) {
			Thread t = (Thread) i.next();
			if (t.getClass().getName().endsWith("SearchThread")) {
				t.join(20000);
			}
		}
		Phone.settle();
		assertTrue("left on " + Phone.current(), Phone.current() == reader || Phone.current() instanceof Alert);
	}

	private void assertHit(int at) throws Exception {
		assertEquals(reader, Phone.current());
		Vector hits = (Vector) Phone.field(Phone.field(session, "buffer"), "children");
		assertEquals(1, hits.size());
		assertEquals(at, ((Integer) Phone.field(hits.elementAt(0), "red")).intValue());
		assertEquals(at + 5, ((Integer) Phone.field(hits.elementAt(0), "green")).intValue());
	}

	private int page() throws Exception {
		return ((Integer) Phone.call(Phone.field(session, "scroll"), "getCurrentPage", new Object[0])).intValue();
	}
}
