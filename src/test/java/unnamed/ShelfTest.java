/*
 * Writes small books to the emulated card with TestBooks, starts the program and works the shelf
 * by keys, pointer events and command ids, reading its state back by reflection from fields such
 * as items, visibleIndices, selected and visibleCount. threeBooks makes the usual three-book shelf
 * with gif drawing its cover, while selected, visible and centre report what the shelf shows. The
 * tests run from start-up and the book cache through browsing, filtering, details, deletion, title
 * layout, about, help and exit to an empty folder, restarting where they check what was kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Jobs 1-5 as a user meets them: the bookshelf with a covered book, one without a cover and a news
 * periodical (MOBI type 257, DictionaryInfo.isNews); browse, details, delete, about, help, exit.
 */
public class ShelfTest {
	/**
	 * Alpha Story's cover colour, compared with the pixel that centre reads.
	 */
	static final int RED = 0xff0000;

	/** Alpha Story (red cover, by Ann Writer), Beta Tale (no cover), Daily News (news). */
	static void threeBooks() throws Exception {
		Phone.clearCard();
		TestBooks.Mobi alpha = new TestBooks.Mobi();
		alpha.title = "Alpha Story";
		alpha.author = "Ann Writer";
		// One 60x80 red image set as cover 0 gives Alpha Story its thumbnail; Beta Tale gets no
		// image and so no cover.
		alpha.images = new byte[][] {gif(60, 80, RED)};
		alpha.cover = 0;
		TestBooks.write(Phone.BOOKS, "alpha.mobi", alpha.build());
		TestBooks.Mobi beta = new TestBooks.Mobi();
		beta.title = "Beta Tale";
		beta.author = "Bob Penn";
		TestBooks.write(Phone.BOOKS, "beta.prc", beta.build());
		TestBooks.Mobi news = new TestBooks.Mobi();
		news.title = "Daily News";
		// MOBI type 257 marks the periodical that the news filter and the Format row tell apart.
		news.mobiType = 257;
		TestBooks.write(Phone.BOOKS, "news.mobi", news.build());
	}

	/**
	 * Sets every pixel of a w by h image to rgb and encodes it as GIF with ImageIO.
	 */
	static byte[] gif(int w, int h, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "gif", out);
		return out.toByteArray();
	}

	static Object book(Object item) throws Exception {
		return Phone.call(item, "getBook", new Object[0]);
	}

	static String text(Object book, String method) throws Exception {
		// joinValues takes a separator, here "&", and gives the authors; every other getter takes
		// no argument.
		return (String) Phone.call(book, method, method.equals("joinValues") ? new Object[] {"&"} : new Object[0]);
	}

	/** The title of the book in the centre of the shelf. */
	static String selected(Displayable shelf) throws Exception {
		// selected is a position among the books the filter shows, and visibleIndices maps it into
		// items: if visibleIndices is {6, 7}, selected 1 names items[7].
		Object[] items = (Object[]) Phone.field(shelf, "items");
		int[] visible = (int[]) Phone.field(shelf, "visibleIndices");
		int i = ((Integer) Phone.field(shelf, "selected")).intValue();
		return text(book(items[visible[i]]), "getTitle");
	}

	/** Presses the pointer at x, drags it to x2 and releases it there, at the height y. */
	static void swipe(int x, int x2, int y) throws Exception {
		// The pauses let the shelf handle the drag and the release before the next event or check.
		Phone.display().pointerPressed(x, y);
		Phone.display().pointerDragged(x2, y);
		Thread.sleep(200);
		Phone.display().pointerReleased(x2, y);
		Thread.sleep(200);
	}

	static void dismiss() throws Exception {
		// Sends the Alert's dismiss command through the display, then waits for the screen behind
		// it.
		Phone.display().commandAction(Alert.DISMISS_COMMAND, Phone.current());
		Thread.sleep(500);
	}

	static int visible(Displayable shelf) throws Exception {
		return ((Integer) Phone.field(shelf, "visibleCount")).intValue();
	}

	/** The colour in the middle of the centre cover. */
	static int centre() {
		Displayable d = Phone.current();
		// The pixel a third of the way down, in the middle column, with & 0xffffff dropping the
		// alpha byte; on a 176x208 screen that is 208 / 3 = 69 rows of 176 plus 88, index 12232.
		return Phone.screen()[d.getHeight() / 3 * d.getWidth() + d.getWidth() / 2] & 0xffffff;
	}

	@Test
	public void startShowsSplashThenShelfWithCoversAndReadsTheCacheNextTime() throws Exception {
		threeBooks();
		Displayable shelf = Phone.start();
		Object splash = Phone.field(Phone.field(Phone.field(Phone.field(shelf, "midlet"), "mainController"),
				"screens"), "splash");
		assertEquals("SplashCanvas", splash.getClass().getSimpleName());
		// The splash has reached 80 by the time the shelf shows.
		assertEquals(80, ((Integer) Phone.field(splash, "progress")).intValue());
		Object[] items = (Object[]) Phone.field(shelf, "items");
		assertEquals(3, items.length);
		assertEquals("Alpha Story", text(book(items[0]), "getTitle"));
		assertEquals("Ann Writer", text(book(items[0]), "joinValues"));
		assertEquals("Beta Tale", text(book(items[1]), "getTitle"));
		assertEquals("Bob Penn", text(book(items[1]), "joinValues"));
		assertEquals("Daily News", text(book(items[2]), "getTitle"));
		assertNotNull(Phone.call(items[0], "getThumbnail", new Object[0]));
		assertNull(Phone.call(items[1], "getThumbnail", new Object[0]));
		assertEquals("Alpha Story", selected(shelf));
		// The red cover is in the centre; one step right puts Beta Tale there and the same pixel
		// is white.
		assertEquals(RED, centre());
		Phone.key(Canvas.RIGHT);
		assertEquals(0xffffff, centre());
		Phone.exit();

		// the book is rewritten under another title with the old time: the cached entry stands
		File beta = new File(Phone.BOOKS, "beta.prc");
		// beta.prc is replaced by a book titled Renamed but given back its old time, and the shelf
		// still shows Beta Tale, the book selected at exit.
		long time = beta.lastModified();
		TestBooks.Mobi renamed = new TestBooks.Mobi();
		renamed.title = "Renamed";
		TestBooks.write(Phone.BOOKS, "beta.prc", renamed.build());
		beta.setLastModified(time);
		File pid = new File(Phone.BOOKS, "devices.pid");
		// devices.pid is set back to 1000 ms, so a rewrite at start shows as a later time.
		pid.setLastModified(1000);
		shelf = Phone.start();
		assertEquals("Beta Tale", selected(shelf));
		assertTrue("devices.pid is written again", pid.lastModified() > 1000);
	}

	@Test
	public void browseMovesJumpsSwipesAndKeepsTheFilterAcrossARestart() throws Exception {
		Phone.clearCard();
		for (int i = 1; i <= 6; i++) {
			// Eight entries: Book 1 to 6, then News 1 and 2.
			TestBooks.write(Phone.BOOKS, "book" + i + ".pdb", TestBooks.palmDoc("Book " + i, "Text " + i + ".\n"));
		}
		for (int i = 1; i <= 2; i++) {
			TestBooks.Mobi news = new TestBooks.Mobi();
			news.title = "News " + i;
			news.mobiType = 257;
			TestBooks.write(Phone.BOOKS, "news" + i + ".mobi", news.build());
		}
		Displayable shelf = Phone.start();
		assertEquals("Book 1", selected(shelf));
		Phone.key(Canvas.RIGHT);
		assertEquals("Book 2", selected(shelf));
		Phone.key(Canvas.LEFT);
		// Key '3' moves five ahead and '1' five back: Book 1 goes to Book 6, Book 6 to News 2
		// because five ahead passes the last of eight, and News 2 back to Book 3.
		Phone.key('3');
		assertEquals("Book 6", selected(shelf));
		Phone.key('3');
		assertEquals("News 2", selected(shelf));
		Phone.key('1');
		assertEquals("Book 3", selected(shelf));

		int w = shelf.getWidth(), h = shelf.getHeight();
		// A 30-pixel drag left selects the next book and one right the previous, at a third of the
		// height over the covers.
		swipe(w / 2, w / 2 - 30, h / 3);
		assertEquals("swipe left", "Book 4", selected(shelf));
		swipe(w / 2, w / 2 + 30, h / 3);
		assertEquals("swipe right", "Book 3", selected(shelf));
		// A drag along the bottom edge, released just past the middle, selects Book 5 and leaves
		// the shelf current.
		swipe(0, w / 2 + 1, h - 2);
		assertEquals("scrollbar", "Book 5", selected(shelf));
		assertEquals(Phone.current(), shelf);

		// DOWN steps the filter from all to books only, news only and back to all; the selection
		// stays on Book 5 while it is shown and goes to News 2 when books are hidden.
		Phone.key(Canvas.DOWN);
		assertEquals("books only", 6, visible(shelf));
		assertEquals("Book 5", selected(shelf));
		Phone.key(Canvas.DOWN);
		assertEquals("news only", 2, visible(shelf));
		assertEquals("News 2", selected(shelf));
		Phone.key(Canvas.DOWN);
		assertEquals("all", 8, visible(shelf));
		Phone.key(Canvas.DOWN);
		// Two more steps reach news only, which the next start restores; one step to all is kept
		// after another exit.
		Phone.key(Canvas.DOWN);
		Phone.exit();
		shelf = Phone.start();
		assertEquals("news kept", 2, visible(shelf));
		Phone.key(Canvas.DOWN);
		Phone.exit();
		shelf = Phone.start();
		assertEquals("all kept after a second exit", 8, visible(shelf));
	}

	@Test
	public void withNoBookShownByTheFilterNothingOpensAndTheSelectionStaysOnTheShelf() throws Exception {
		Phone.clearCard();
		TestBooks.Mobi news = new TestBooks.Mobi();
		news.title = "Daily News";
		news.mobiType = 257;
		TestBooks.write(Phone.BOOKS, "news.mobi", news.build());
		Displayable shelf = Phone.start();
		Phone.key(Canvas.DOWN);
		assertEquals("books only", 0, visible(shelf));
		// FIRE, command 9 and a tap on the centre all leave the shelf current, so no hidden book
		// opens.
		Phone.key(Canvas.FIRE);
		Thread.sleep(1000);
		assertEquals("fire opens no hidden news", shelf, Phone.current());
		Phone.command(9);
		Phone.display().pointerPressed(shelf.getWidth() / 2, shelf.getHeight() / 3);
		Phone.display().pointerReleased(shelf.getWidth() / 2, shelf.getHeight() / 3);
		Thread.sleep(1000);
		assertEquals("read and a tap open none", shelf, Phone.current());
		// With '3' pressed on the empty view and the filter moved to news only, Daily News is
		// visible and selected.
		Phone.key('3');
		Phone.key(Canvas.DOWN);
		assertEquals("news only", 1, visible(shelf));
		assertEquals("Daily News", selected(shelf));
	}

	@Test
	public void detailsShowTheBookAndBackReturnsToTheShelf() throws Exception {
		threeBooks();
		Displayable shelf = Phone.start();
		// Command 206 opens the details; item 0 is the cover scaled from 60 to 30 pixels wide.
		Phone.command(206);
		Form info = (Form) Phone.waitFor("InfoForm", 2000);
		assertEquals(30, ((ImageItem) info.get(0)).getImage().getWidth());
		String all = "";
		// Labels and texts from item 1 on are joined with '|' so the whole form is compared at
		// once.
		for (int i = 1; i < info.size(); i++) {
			all += info.get(i).getLabel() + ((StringItem) info.get(i)).getText() + "|";
		}
		assertEquals("Title\n    Alpha Story|Author \n    Ann Writer|Reading time\n    1 seconds|Size\n    0kb|"
				+ "Format\n    Book|File\nfile:///SDCard/eBooks/alpha.mobi|", all);
		Phone.command(43);
		assertEquals(shelf, Phone.current());
		Phone.key(Canvas.RIGHT);
		Phone.key(Canvas.RIGHT);
		Phone.command(206);
		info = (Form) Phone.waitFor("InfoForm", 2000);
		// Two steps right reach Daily News, whose sixth item reads Format News.
		assertEquals("Format\n    News", info.get(5).getLabel() + ((StringItem) info.get(5)).getText());
	}

	@Test
	public void deleteAsksThenRemovesTheBookAndItsMbp() throws Exception {
		threeBooks();
		Displayable shelf = Phone.start();
		Phone.key(Canvas.RIGHT);
		// An .mbp file beside beta.prc shows whether deletion takes it too.
		File mbp = TestBooks.write(Phone.BOOKS, "beta.mbp", new byte[] {1});
		// Command 4 asks first, with string 158 and the title; command 7 leaves the book, its .mbp
		// and all three books in place.
		Phone.command(4);
		assertEquals(Phone.string(158) + "Beta Tale", ((StringItem) ((Form) Phone.current()).get(0)).getText());
		Phone.command(7);
		assertEquals(shelf, Phone.current());
		assertEquals(3, visible(shelf));
		assertTrue(mbp.exists());
		Phone.command(4);
		// Command 13 deletes beta.prc and beta.mbp; two books remain and the selection moves on to
		// Daily News.
		Phone.command(13);
		assertEquals(shelf, Phone.current());
		assertEquals(2, visible(shelf));
		assertEquals("Daily News", selected(shelf));
		assertFalse(mbp.exists());
		assertFalse(new File(Phone.BOOKS, "beta.prc").exists());

		Phone.command(4); // the last book, with the shelf shown again before Yes deletes, as in the window
		Displayable confirm = Phone.current();
		Command yes = Phone.find(13);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(shelf);
		Thread.sleep(500);
		((CommandListener) Phone.field(confirm, "listener")).commandAction(yes, confirm);
		// After the confirmation's own listener deletes Daily News, Alpha Story is selected.
		assertEquals("Alpha Story", selected(shelf));
		Phone.screen();
	}

	@Test
	public void aLongTitleIsSplitAtTheLastSpaceThatFitsOrCutInAWordKeepingEveryLetter() throws Exception {
		Phone.clearCard();
		// One title has a space that fits, the other is one long word with none.
		String[] titles = {"Introduction to Electroencephalography", "Supercalifragilisticexpialidocious Tales"};
		for (int i = 0; i < titles.length; i++) {
			TestBooks.Mobi book = new TestBooks.Mobi();
			book.title = titles[i];
			TestBooks.write(Phone.BOOKS, "long" + i + ".mobi", book.build());
		}
		Displayable shelf = Phone.start();
		for (int i = 0; i < titles.length; i++) {
			String title = selected(shelf);
			final Vector lines = new Vector(); // the info box's first two strings are the title's lines
			J2SEMutableImage image = new J2SEMutableImage(shelf.getWidth(), shelf.getHeight());
			// A Graphics whose drawString only records its strings gives the text the shelf
			// paints.
			Phone.call(shelf, "paint", new Object[] {new J2SEDisplayGraphics((Graphics2D) image.getImage().getGraphics(), image) {
				public void drawString(String s, int x, int y, int anchor) {
					lines.addElement(s);
				}
			}});
			// With the ellipsis removed, the two lines must begin the title, joined by a space for
			// the first title and directly for the one-word title, so no letter is lost; more than
			// four letters on the first line rules out a very early break.
			String first = (String) lines.elementAt(0), second = ((String) lines.elementAt(1)).replace("...", "");
			String space = title.startsWith("Introduction") ? " " : "";
			assertTrue(first + "|" + second, first.length() > 4 && title.startsWith(first + space + second));
			Phone.key(Canvas.RIGHT);
		}
	}

	@Test
	public void aboutShowsThePidHelpItsTextAndExitWritesTheParameters() throws Exception {
		threeBooks();
		Displayable shelf = Phone.start();
		// The about Alert ends with the PID after "PID = ", which must appear in devices.pid after
		// its first byte.
		Phone.command(0);
		Alert about = (Alert) Phone.current();
		String pid = about.getString().substring(about.getString().indexOf("PID = ") + 6);
		assertTrue(pid, pid.length() > 4);
		assertTrue(read(new File(Phone.BOOKS, "devices.pid")).indexOf(pid) > 0);
		dismiss();
		assertEquals(shelf, Phone.current());
		Phone.command(12);
		assertEquals(Phone.string(159), ((Alert) Phone.current()).getString());
		dismiss();
		File par = new File(Phone.BOOKS, "ralvavex.par");
		// ralvavex.par does not exist until exit, then holds more than 78 bytes.
		assertFalse(par.exists());
		Phone.exit();
		assertTrue(par.length() > 78);
	}

	static String read(File f) throws Exception {
		byte[] b = new byte[(int) f.length()];
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(f));
		in.readFully(b);
		in.close();
		// ISO-8859-1 turns each byte into one char, so indexOf can search a binary file.
		return new String(b, "ISO-8859-1");
	}

	@Test
	public void anEmptyFolderIsSaidAndTheProgramStaysUsable() throws Exception {
		Phone.clearCard();
		// With no books, start shows an Alert with string 157; dismissing it leaves the shelf.
		Alert alert = (Alert) Phone.start();
		assertEquals(Phone.string(157), alert.getString());
		dismiss();
		assertEquals("LibraryCanvas", Phone.current().getClass().getSimpleName());
		Phone.command(11);
		// The settings menu has one entry here, and after Back the shelf returns and exit still
		// writes ralvavex.par.
		assertEquals(1, ((javax.microedition.lcdui.List) Phone.current()).size());
		Phone.command(43);
		assertEquals("LibraryCanvas", Phone.current().getClass().getSimpleName());
		Phone.exit();
		assertTrue(new File(Phone.BOOKS, "ralvavex.par").exists());
	}
}
