/*
 * Puts two encrypted MOBI books (encryption 2, drmFlags 0 and 1) and a plain PalmDOC book on a
 * fresh card, then starts the MIDlet once for all the tests. The tests pick books by title on the
 * shelf, check the alert each refusal shows, and read the PID both from devices.pid on the card
 * and from the MIDlet's own alert. The last test exits and restarts the MIDlet and checks that the
 * PID is unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In the MIDlet, a book whose voucher is for no device and a password-protected one are
 * refused; the PID the user is shown is one value and outlives a restart.
 */
public class ProtectedBookTest {
	@BeforeClass
	public static void card() throws Exception {
		// Books are written before start, so the shelf lists all three.
		Phone.clearCard();
		book("locked.mobi", "Locked Book", 0);
		book("secret.mobi", "Secret Book", 1);
		TestBooks.write(Phone.BOOKS, "open.pdb", TestBooks.palmDoc("Open Doc", "Plain text.\n"));
		Phone.start();
	}

	static void book(String file, String title, int drmFlags) throws Exception {
		TestBooks.Mobi book = new TestBooks.Mobi();
		book.title = title;
		book.encryption = 2;
		book.drmFlags = drmFlags;
		TestBooks.write(Phone.BOOKS, file, book.build());
	}

	/** Selects the book with this title on the shelf and opens it with FIRE. */
	static void open(String title) throws Exception {
		Displayable shelf = Phone.waitFor("LibraryCanvas", 5000);
		// Three LEFT presses move the selection back to the first of the three books; then up to
		// three RIGHT presses step through them.
		for (int i = 0; i < 3; i++) {
			Phone.key(Canvas.LEFT);
		}
		for (int i = 0; i < 3; i++) {
			Object[] items = (Object[]) Phone.field(shelf, "items");
			int[] visible = (int[]) Phone.field(shelf, "visibleIndices");
			int selected = ((Integer) Phone.field(shelf, "selected")).intValue();
			// The selection indexes visibleIndices, which gives the index into items.
			Object book = Phone.call(items[visible[selected]], "getBook", new Object[0]);
			if (title.equals(Phone.call(book, "getTitle", new Object[0]))) {
				Phone.key(Canvas.FIRE);
				return;
			}
			Phone.key(Canvas.RIGHT);
		}
		throw new AssertionError("no book " + title);
	}

	/** The alert's text; the alert is dismissed. */
	static String dismiss(Displayable d) throws Exception {
		assertTrue("no alert but " + d, d instanceof Alert);
		Phone.display().commandAction(Alert.DISMISS_COMMAND, d);
		// Waits for the dismissal to take effect; the text is still read from the Alert object
		// afterwards.
		Thread.sleep(300);
		return ((Alert) d).getString();
	}

	/** The PID of devices.pid, where the start writes it. */
	static String devicesPid() throws Exception {
		FileInputStream in = new FileInputStream(new File(Phone.BOOKS, "devices.pid"));
		byte[] b = new byte[in.available()];
		in.read(b);
		in.close();
		String xml = new String(b, "UTF-8");
		// The first and last <pid> are at the same index only when the tag occurs at most once.
		assertEquals(xml, xml.indexOf("<pid>"), xml.lastIndexOf("<pid>"));
		return xml.substring(xml.indexOf("<pid>") + 5, xml.indexOf("</pid>"));
	}

	@Test
	public void bookForAnotherDeviceIsRefusedWithThePid() throws Exception {
		String pid = devicesPid();
		// A valid PID is its first eight chars with ChecksumCodec's checksum appended.
		assertEquals(ChecksumCodec.appendChecksum(pid.substring(0, 8)), pid);
		open("Locked Book");
		// The refusal text is string 30 with %0 replaced by the PID.
		assertEquals(Phone.string(30).replace("%0", pid), dismiss(Phone.waitFor("Alert", 10000)));

		// After the refusal a plain book still opens, and command 44 leads back to the shelf.
		open("Open Doc");
		Phone.waitFor("ReaderCanvas", 10000);
		Phone.command(44);
		Phone.waitFor("LibraryCanvas", 5000);
	}

	@Test
	public void passwordIsAskedAndAWrongOneRefused() throws Exception {
		open("Secret Book");
		Form prompt = (Form) Phone.waitFor("Form", 10000);
		assertEquals("Password protected:", prompt.getTitle());
		((TextField) prompt.get(0)).setString("wrong");
		Phone.command(8);
		assertEquals(Phone.string(28), dismiss(Phone.waitFor("Alert", 10000)));

		open("Secret Book");
		Phone.waitFor("Form", 10000);
		// Leaving the prompt through the other command gives the same string-28 refusal and
		// returns to the shelf.
		Phone.command(1);
		assertEquals(Phone.string(28), dismiss(Phone.waitFor("Alert", 10000)));
		Phone.waitFor("LibraryCanvas", 1000);
	}

	@Test
	public void pidIsOneValueAndKeptAcrossARestart() throws Exception {
		String pid = devicesPid();
		Phone.waitFor("LibraryCanvas", 5000);
		Phone.command(0);
		assertTrue(dismiss(Phone.current()).endsWith("PID = " + pid));

		Phone.command(11);
		List menu = (List) Phone.waitFor("SettingsMenu", 5000);
		// Item 4 of the settings menu leads to DeviceInfoForm.
		menu.setSelectedIndex(4, true);
		Phone.command(9);
		Form info = (Form) Phone.waitFor("DeviceInfoForm", 5000);
		assertEquals("    without", ((StringItem) info.get(2)).getText()); // the id made and kept in rms_for_pid
		// Two Backs close the form and then the menu, back to the shelf.
		Phone.command(43);
		Phone.command(43);

		// Restarts on the same card, so the PID read anew must equal the one read before.
		Phone.exit();
		Phone.start();
		assertEquals(pid, devicesPid());
		Phone.command(0);
		assertTrue(dismiss(Phone.current()).endsWith("PID = " + pid));
	}
}
