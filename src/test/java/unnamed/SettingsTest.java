/*
 * Drives the five settings pages through the emulated phone and reads the results back from the
 * running MIDlet by reflection. page opens the menu and one of its pages, pick makes a choice the
 * way a user does so the form's listeners run, and setting and preference read the reader's
 * Settings and the UserPrefs. Most page tests change values, check that leaving without Save
 * applies nothing and that Save applies them, then restart and check the rebuilt form shows the
 * saved entries. One test does this from inside an open book and checks the reader keeps its
 * place.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * Settings [11] and its five pages, from the shelf and from the reader. Save applies a page,
 * Back leaves it, and what was saved is in ralvavex.par after Exit and in force after a restart.
 */
public class SettingsTest {
	/** Opens the settings menu from the current screen, then its page at this index. */
	static Form page(int index) throws Exception {
		// Command 11 is issued only when no List is showing, so a call made while the menu is up
		// picks from it directly.
		if (!(Phone.current() instanceof List)) {
			Phone.command(11);
		}
		List menu = (List) Phone.current();
		// A menu of any other size fails here before an entry is chosen.
		assertEquals(5, menu.size());
		// The second argument selects, as a user's choice does; command 9 must then leave the
		// entry's Form current.
		menu.setSelectedIndex(index, true);
		Phone.command(9);
		return (Form) Phone.current();
	}

	static ChoiceGroup choice(Form form, int index) {
		return (ChoiceGroup) form.get(index);
	}

	/** The user picks entry i of a choice (on or off in a multiple choice). */
	static void pick(ChoiceGroup choice, int i, boolean on) {
		// setSelectedIndex alone changes the state without telling the form; notifyStateChanged
		// passes it to the form's ItemStateListener, as a user's change would.
		choice.setSelectedIndex(i, on);
		choice.notifyStateChanged();
	}

	/** A value of the reader's settings (Settings), read by its getter. */
	static Object setting(String getter) throws Exception {
		// Looked up by name on whatever MIDlet the emulator runs now, so after a restart it reads
		// the new instance.
		Object navigator = Phone.call(MIDletBridge.getCurrentMIDlet(), "getController", new Object[0]);
		return Phone.call(Phone.call(navigator, "getSettings", new Object[0]), getter, new Object[0]);
	}

	/** A value of the program's UserPrefs, read by its getter. */
	static Object preference(String getter) throws Exception {
		Object store = Phone.call(MIDletBridge.getCurrentMIDlet(), "getStore", new Object[0]);
		return Phone.call(Phone.call(store, "getUserPrefs", new Object[0]), getter, new Object[0]);
	}

	/** Leaves the settings menu by Back, exits and starts again. */
	static Displayable restart() throws Exception {
		// Exit writes the settings and the new start reads them again.
		Phone.command(43);
		Phone.exit();
		return Phone.start();
	}

	@Test
	public void generalSetsTheFilterAndOpeningTheLastBookAtStart() throws Exception {
		ShelfTest.threeBooks();
		Displayable shelf = Phone.start();
		Form general = page(0);
		assertFalse(choice(general, 0).isSelected(0));
		assertEquals(0, choice(general, 1).getSelectedIndex());
		// Entry 2 is news only, as the count of 1 later shows; command 1 stores nothing, since the
		// preference still reads 0 and the shelf still shows all three books.
		pick(choice(general, 1), 2, true);
		Phone.command(1);
		assertEquals(new Integer(0), preference("getShelfFilter"));
		Phone.command(43);
		assertEquals(shelf, Phone.current());
		assertEquals(3, ShelfTest.visible(shelf));

		general = page(0);
		assertEquals(0, choice(general, 1).getSelectedIndex());
		// Entry 0 of the first choice turns on opening the last book at start; this time command
		// 85 saves it together with the filter.
		pick(choice(general, 0), 0, true);
		pick(choice(general, 1), 2, true);
		Phone.command(85);
		Phone.command(43);
		assertEquals(shelf, Phone.current());
		assertEquals("news only", 1, ShelfTest.visible(shelf));
		Phone.exit();
		// Launched with no shelf step, the program opens the reader on Daily News, the only book
		// the saved filter shows.
		Phone.launch();
		Displayable reader = Phone.waitFor("ReaderCanvas", 10000);
		assertEquals("ReaderCanvas", reader.getClass().getSimpleName());
		Object entry = Phone.call(Phone.field(reader, "session"), "getCurrentEntry", new Object[0]);
		assertEquals("Daily News", Phone.call(entry, "getTitle", new Object[0]));
	}

	@Test
	public void formatSetsScreenModeJustifyIndentAndImageSize() throws Exception {
		ShelfTest.threeBooks();
		Phone.start();
		Form format = page(1);
		// Defaults: screen mode 0, justify on, entry 2 of the third choice and entry 1 of the
		// fourth.
		assertEquals(0, choice(format, 0).getSelectedIndex());
		assertTrue(choice(format, 1).isSelected(0));
		assertEquals(2, choice(format, 2).getSelectedIndex());
		assertEquals(1, choice(format, 3).getSelectedIndex());
		// Justify is turned off but not saved, so the reader's value stays true.
		pick(choice(format, 1), 0, false);
		Phone.command(43);
		assertEquals(Boolean.TRUE, setting("isJustify"));

		format = page(1);
		// Screen mode 1, justify off and entry 4 of the third and fourth choices; after Save the
		// reader has indent 16, margin 10 and image scale 8, and the UserPrefs full-screen mode 1.
		pick(choice(format, 0), 1, true);
		pick(choice(format, 1), 0, false);
		pick(choice(format, 2), 4, true);
		pick(choice(format, 3), 4, true);
		Phone.command(85);
		assertEquals(Boolean.FALSE, setting("isJustify"));
		assertEquals(new Integer(16), setting("getIndent"));
		assertEquals(new Integer(10), setting("getMargin"));
		assertEquals(new Integer(8), setting("getImageScale"));
		assertEquals(new Integer(1), preference("getFullScreen"));

		// The form built after the restart shows the saved entries, so they were written at Exit
		// and read at start.
		restart();
		format = page(1);
		assertEquals(1, choice(format, 0).getSelectedIndex());
		assertFalse(choice(format, 1).isSelected(0));
		assertEquals(4, choice(format, 2).getSelectedIndex());
		assertEquals(4, choice(format, 3).getSelectedIndex());
	}

	@Test
	public void displaySetsFontAndLinkUnderlineAndThePreviewFollows() throws Exception {
		ShelfTest.threeBooks();
		Phone.start();
		Form display = page(2);
		// The fifth item is the preview, showing string 116.
		StringItem preview = (StringItem) display.get(4);
		assertEquals(Phone.string(116), preview.getText());
		// MicroEmulator's StringItem ignores setFont: what can be seen is that the preview is laid
		// out again after each change, as the last item
		pick(choice(display, 1), 2, true);
		pick(choice(display, 2), 0, true);
		pick(choice(display, 0), 2, true);
		assertEquals(5, display.size());
		assertEquals(preview, display.get(4));
		Phone.command(43);
		// Back without Save leaves the font size at 8, that of entry 0.
		assertEquals(new Integer(8), setting("getFontSize"));

		display = page(2);
		assertEquals(0, choice(display, 1).getSelectedIndex());
		// Face entry 2, size entry 2, bold on and link underline off become FACE_SYSTEM, 16, true
		// and false once saved.
		pick(choice(display, 0), 2, true);
		pick(choice(display, 1), 2, true);
		pick(choice(display, 2), 0, true);
		pick(choice(display, 3), 0, false);
		Phone.command(85);
		assertEquals("FACE_SYSTEM", setting("getFontFace"));
		assertEquals(new Integer(16), setting("getFontSize"));
		assertEquals(Boolean.TRUE, setting("isBold"));
		assertEquals(Boolean.FALSE, setting("isUnderlineLinks"));

		restart();
		display = page(2);
		assertEquals(2, choice(display, 0).getSelectedIndex());
		assertEquals(2, choice(display, 1).getSelectedIndex());
		assertTrue(choice(display, 2).isSelected(0));
		assertFalse(choice(display, 3).isSelected(0));

		// Entry 1, named Medium in the message, is saved and survives a second restart too.
		pick(choice(display, 1), 1, true);
		Phone.command(85);
		restart();
		assertEquals("Medium kept", 1, choice(page(2), 1).getSelectedIndex());
	}

	static int color(Form form, int index) throws Exception {
		return ((Integer) Phone.call(form.get(index), "getColor", new Object[0])).intValue();
	}

	/** FIRE on a focused item of a form, as MicroEmulator's Form does it: the item's default command. */
	static void fire(Item item) throws Exception {
		// select is called by name on the item; the pause lets the command it fires be handled
		// before the caller reads the current screen.
		Phone.call(item, "select", new Object[0]);
		Thread.sleep(300);
	}

	@Test
	public void coloursSetTheSchemeAndEachColourThroughTheGrid() throws Exception {
		ShelfTest.threeBooks();
		Phone.start();
		Form colours = page(3);
		// Picking scheme entry 2 recolours item 1 white at once, before any Save; Back then leaves
		// the reader's text colour at 0.
		assertEquals("black on white", 1, choice(colours, 0).getSelectedIndex());
		pick(choice(colours, 0), 2, true);
		assertEquals("white text", 0xffffff, color(colours, 1));
		Phone.command(43);
		assertEquals(new Integer(0), setting("getTextColor"));

		colours = page(3);
		pick(choice(colours, 0), 2, true);
		// Firing item 2 opens the colour grid, titled with string 125.
		fire(colours.get(2));
		Form grid = (Form) Phone.current();
		assertEquals(Phone.string(125), grid.getTitle());
		// MicroEmulator never calls a CustomItem's traverse: the moves of the arrow keys are made here
		for (int i = 0; i < 2; i++) {
			Phone.call(grid.get(0), "traverse", new Object[] {new Integer(Canvas.RIGHT), new Integer(grid.getWidth()),
					new Integer(grid.getHeight()), new int[4]});
		}
		// Two steps right and FIRE give item 2 the colour 0x7dff00, which Save later turns into
		// the link colour.
		fire(grid.get(0));
		assertEquals(0x7dff00, color(colours, 2));
		// MicroEmulator's Display.setCurrentItem does nothing, so the grid stays until Back
		Phone.command(43);
		assertEquals(colours, Phone.current());
		// Editing one colour switches the scheme choice to entry 0.
		assertEquals("custom", 0, choice(colours, 0).getSelectedIndex());
		// Save keeps scheme 2's white text and the picked link colour, with background 0 and
		// highlight 0x0000ff.
		Phone.command(85);
		assertEquals(new Integer(0xffffff), setting("getTextColor"));
		assertEquals(new Integer(0x7dff00), setting("getLinkColor"));
		assertEquals(new Integer(0), setting("getBackgroundColor"));
		assertEquals(new Integer(0x0000ff), setting("getHighlightColor"));

		restart();
		colours = page(3);
		// After the restart the custom scheme and its link colour come back, and item 3 reads 0.
		assertEquals(0, choice(colours, 0).getSelectedIndex());
		assertEquals(0x7dff00, color(colours, 2));
		assertEquals(0, color(colours, 3));
	}

	/** The reader's page count and the text position where its page starts. */
	static int[] where(Displayable reader) throws Exception {
		// Index 0 is getPageTotal and index 1 getProgress of the session's scroll, both read by
		// name.
		Object scroll = Phone.field(Phone.field(reader, "session"), "scroll");
		return new int[] {((Integer) Phone.call(scroll, "getPageTotal", new Object[0])).intValue(),
				((Integer) Phone.call(scroll, "getProgress", new Object[0])).intValue()};
	}

	@Test
	public void fromTheReaderTheBookStaysOpenAtItsPageInTheNewSettings() throws Exception {
		Phone.clearCard();
		StringBuffer html = new StringBuffer("<html><body>");
		for (int i = 0; i < 60; i++) {
			html.append("<p>Paragraph " + i + " of a story long enough for several pages.</p>");
		}
		TestBooks.Mobi book = new TestBooks.Mobi();
		book.html = html.append("</body></html>").toString();
		TestBooks.write(Phone.BOOKS, "long.mobi", book.build());
		Phone.start();
		Phone.key(Canvas.FIRE);
		Displayable reader = Phone.waitFor("ReaderCanvas", 10000);
		Thread.sleep(500);
		Phone.key(Canvas.RIGHT);
		Phone.key(Canvas.RIGHT);
		int[] before = where(reader);
		// A start above 0 shows two pages were turned, so an equal start later means the place was
		// kept, not reset.
		assertTrue("a page further on", before[1] > 0);
		// Size entry 2 and screen mode 1 are each saved on their own page; Back from the menu then
		// returns straight to the reader.
		Form display = page(2);
		pick(choice(display, 1), 2, true);
		Phone.command(85);
		Form format = page(1);
		pick(choice(format, 0), 1, true);
		Phone.command(85);
		Phone.command(43);
		assertEquals(reader, Phone.current());
		int[] after = where(reader);
		assertEquals("the page starts where it did", before[1], after[1]);
		// The larger font needs more pages while the page still begins at the same text position,
		// and the reader takes screen mode 1.
		assertTrue("more pages in the large font", after[0] > before[0]);
		assertEquals("full screen", new Integer(1), Phone.field(reader, "screenMode"));
	}

	@Test
	public void deviceInfoShowsTheCardTheLibraryTheIdAndTheRoots() throws Exception {
		ShelfTest.threeBooks();
		Phone.start();
		Form info = page(4);
		// Items 0 to 2 are indented by four spaces; the third reads without here.
		assertEquals("    file:///SDCard/", ((StringItem) info.get(0)).getText());
		assertEquals("    file:///SDCard/eBooks/", ((StringItem) info.get(1)).getText());
		assertEquals("    without", ((StringItem) info.get(2)).getText());
		// Command 231 appends a fourth item with the root SDCard/.
		Phone.command(231);
		assertEquals(4, info.size());
		assertEquals("    SDCard/", ((StringItem) info.get(3)).getText());
		Phone.command(43);
		assertEquals("SettingsMenu", Phone.current().getClass().getSimpleName());
	}
}
