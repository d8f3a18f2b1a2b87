/*
 * Writes a three-word dictionary and a one-line story to the card, starts the app, and opens the
 * story from the shelf. Inside the reader, the Select command and the arrow keys move a word
 * selection, read back through the session layout's getName. The test looks up a word the
 * dictionary lacks and then one it holds, leaves the results with Back, selects again, and opens
 * the single result. Each step waits for the named screen before the next command, because the
 * commands act on whatever is showing at the time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import org.junit.Test;

/**
 * A word selected in a book [10] is looked up [54] in the dictionary books of the library; the
 * results list opens the entry, Back [43] returns to the reader out of selection, and a word the
 * dictionary lacks shows [61].
 */
public class DictionaryLookupTest {
	@Test
	public void selectedWordIsLookedUpAndItsEntryOpened() throws Exception {
		Phone.clearCard();
		TestBooks.Mobi dictionary = new TestBooks.Mobi();
		dictionary.title = "Fruit Dictionary";
		dictionary.index = new String[] {"apple", "banana", "cherry"};
		dictionary.indexTargets = new int[3];
		String html = "<html><body>";
		for (int i = 0; i < 3; i++) {
			// Each target is the html length before its entry's paragraph, which is the char
			// offset where the entry starts; the last assertion compares it with the reader's page
			// position.
			dictionary.indexTargets[i] = html.length();
			html += "<p><b>" + dictionary.index[i] + "</b> a kind of fruit.</p><mbp:pagebreak/>";
		}
		dictionary.html = html + "</body></html>";
		dictionary.inLanguage = 9; // English to English, as the reader's book
		dictionary.outLanguage = 9;
		TestBooks.write(Phone.BOOKS, "dictionary.mobi", dictionary.build());
		TestBooks.Mobi story = new TestBooks.Mobi();
		story.title = "A Story";
		story.html = "<html><body><p>cherry pie and plums.</p></body></html>";
		TestBooks.write(Phone.BOOKS, "story.mobi", story.build());

		Displayable shelf = Phone.start();
		Object[] books = (Object[]) Phone.field(shelf, "items");
		Object first = Phone.call(Phone.call(books[0], "getBook", new Object[0]), "getTitle", new Object[0]);
		// FIRE below opens the shelf's first item, so the story has to be that item.
		assertEquals("A Story", first);
		Phone.key(Canvas.FIRE);
		Displayable reader = Phone.waitFor("ReaderCanvas", 10000);
		Object selection = Phone.field(Phone.field(reader, "session"), "layout");
		Phone.command(10); // Select: the first word
		// RIGHT moves the selection from "cherry" to "pie", which the dictionary lacks.
		Phone.key(Canvas.RIGHT);
		assertEquals("pie", Phone.call(selection, "getName", new Object[0]));
		String noEntry = Phone.string(61);
		Phone.command(54);
		Displayable alert = Phone.waitFor("Alert", 2000);
		assertEquals(noEntry, ((Alert) alert).getString());
		// The alert is dismissed through the display, and the sleep gives the reader time to show
		// again.
		Phone.display().commandAction(Alert.DISMISS_COMMAND, alert);
		Thread.sleep(300);

		Phone.key(Canvas.LEFT);
		assertEquals("cherry", Phone.call(selection, "getName", new Object[0]));
		Phone.command(54);
		Phone.waitFor("EntryListForm", 2000);
		Phone.command(43); // Back: the reader, out of selection, with its reading commands
		assertEquals(reader, Phone.waitFor("ReaderCanvas", 5000));
		// After Back, with no selection, the lookup command is no longer on the reader.
		assertNull(Phone.find(54));
		Phone.command(10);
		assertEquals("cherry", Phone.call(selection, "getName", new Object[0]));
		Phone.command(54);
		Form results = (Form) Phone.waitFor("EntryListForm", 2000);
		// Only "cherry" matches, so the list has one item.
		assertEquals(1, results.size());
		Item entry = results.get(0);
		((ItemCommandListener) results).commandAction((Command) Phone.field(entry, "defaultCommand"), entry);
		Object session = Phone.field(Phone.waitFor("ReaderCanvas", 5000), "session");
		Object book = Phone.call(Phone.call(session, "getCurrentEntry", new Object[0]), "getTitle", new Object[0]);
		assertEquals("Fruit Dictionary", book);
		Object position = Phone.call(Phone.field(session, "scroll"), "getPagePosition", new Object[0]);
		// Opening the entry moves the reader to the dictionary, positioned at that entry's target.
		assertEquals(new Integer(dictionary.indexTargets[2]), position);
	}
}
