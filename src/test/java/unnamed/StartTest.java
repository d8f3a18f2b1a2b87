package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The MIDlet starts in MicroEmulator and shows the books of the memory card. */
public class StartTest {
	@Test
	public void shelfListsTheBooksOfTheCard() throws Exception {
		Phone.clearCard();
		TestBooks.Mobi alpha = new TestBooks.Mobi();
		alpha.title = "Alpha Story";
		alpha.author = "Ann Writer";
		TestBooks.write(Phone.BOOKS, "alpha.mobi", alpha.build());
		TestBooks.write(Phone.BOOKS, "gamma.pdb", TestBooks.palmDoc("Gamma Doc", "Plain text.\n"));

		Displayable shelf = Phone.start();
		Object[] items = (Object[]) Phone.field(shelf, "items");
		assertEquals(2, items.length);
		String titles = "";
		for (int i = 0; i < items.length; i++) {
			titles += Phone.call(Phone.call(items[i], "getBook", new Object[0]), "getTitle", new Object[0]) + ";";
		}
		assertTrue(titles, titles.indexOf("Alpha Story;") >= 0 && titles.indexOf("Gamma Doc;") >= 0);
		assertTrue(new File(Phone.BOOKS, "devices.pid").exists());
		assertTrue(new File(Phone.BOOKS, "RalvavexCache.mbp").exists());
	}

	/** Without the memory card property the second root is the card; with one root alone the start says so. */
	@Test
	public void withNoCardPropertyAndOneRootTheStartShowsTheRootError() throws Exception {
		Phone.clearCard();
		System.setProperty("user.home", Phone.HOME.getPath());
		System.clearProperty("fileconn.dir.memorycard");
		Headless.main(new String[] {"--appclasspath", new File("target/classes").getAbsolutePath(), "--impl",
				"org.microemu.cldc.file.FileSystem", "com.ralvavex.j2me.library.MainMidlet"});
		Object shelf = Phone.field(Phone.field(Phone.field(MIDletBridge.getCurrentMIDlet(), "mainController"), "screens"), "loader");
		for (int i = 0; i < 100 && !Boolean.TRUE.equals(Phone.field(shelf, "showingAlert")); i++) {
			Thread.sleep(100);
		}
		assertEquals("an alert shown", Boolean.TRUE, Phone.field(shelf, "showingAlert"));
		Phone.settle();
		// MicroEmulator shows an alert at once but queues the splash shown before it, which then may come last
		if (Phone.current() instanceof Alert) {
			assertEquals(Phone.string(236), ((Alert) Phone.current()).getString());
		}
	}
}
