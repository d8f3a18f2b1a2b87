/*
 * Builds a MOBI book whose first paragraph holds an internal filepos link, a web link, a span with
 * a title, a dial link and a large image, then reads it in the MIDlet. Each DOWN moves the focus
 * to the next of these, and FIRE or a tap acts on it: a jump and Back, a platform request, an info
 * alert, a dial request and the image viewer with zoom and pan. Platform requests reach the test
 * only as MicroEmulator messages. The listener stores each one in requests, and request() drains
 * that vector.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The links of a page, followed with FIRE or a tap; Back; the image viewer. */
public class LinksTest {
	/** What the MIDlet handed to platformRequest: MicroEmulator reports each request as a message. */
	private final Vector requests = new Vector();

	@Test
	public void linksJumpGoBackAndOpenTheWebTheInfoTheDialAndTheImage() throws Exception {
		Phone.clearCard();
		TestBooks.Mobi book = new TestBooks.Mobi();
		String html = "<html><body><p>Start <a filepos=0000000000>jump</a> and <a href=\"http://example.com/\">web</a>"
				+ " and <span title=\"Info text\">info</span> <a onclick=\"dial('5551234')\">call</a></p>"
				+ "<img recindex=\"00001\">";
		// Sixty filler paragraphs push the target off the first page, so a jump and its return
		// show different positions.
		for (int i = 0; i < 60; i++) {
			html += "<p>Filler paragraph number " + i + " with some words to fill the page.</p>";
		}
		// The html is ASCII here, so its char length is also the byte offset at which the target
		// paragraph starts.
		int target = html.length();
		html += "<p>Target of the jump.</p></body></html>";
		// Zero-padded to ten digits: a target of 4321 gives "0000000004321", whose last ten chars
		// "0000004321" replace the placeholder.
		String pos = "000000000" + target;
		book.html = html.replaceFirst("0000000000", pos.substring(pos.length() - 10));
		book.images = new byte[][] {gif(400, 300)}; // larger than the screen: shrunk, so an image link
		TestBooks.write(Phone.BOOKS, "links.mobi", book.build());
		// Registered before start so that no request is missed; it keeps only the last word of the
		// message text, the URL.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				requests.addElement(text.substring(text.lastIndexOf(' ') + 1));
			}
		});

		Phone.start();
		Phone.key(Canvas.FIRE);
		Phone.waitFor("ImageCanvas", 10000); // the book's image is its cover
		Phone.key(Canvas.RIGHT);
		Displayable reader = Phone.waitFor("ReaderCanvas", 5000);
		// The MIDlet's classes are not the test's, so its objects are reached by field name;
		// focus's state is read fresh at each assert.
		Object session = Phone.field(reader, "session");
		Object focus = Phone.field(session, "events");

		Phone.key(Canvas.DOWN);
		// One DOWN focuses the first link, index 0.
		assertEquals(new Integer(0), Phone.field(focus, "state"));
		Phone.key(Canvas.FIRE); // the internal link
		assertTrue(position(session) >= target);
		// After a jump, Library must be offered exactly once beside Back.
		int library = 0;
		for (int i = 0; i < Phone.commands().size(); i++) {
			if (Phone.string(44).equals(((Command) Phone.commands().elementAt(i)).getLabel())) {
				library++;
			}
		}
		assertEquals("Library once beside Back", 1, library);
		Phone.command(43); // Back
		assertEquals(reader, Phone.current());
		assertTrue(position(session) < target);

		// The tap also moves the focus to the web link, so the next DOWN lands on the info span,
		// index 2.
		tap(secondLinkOnFirstLine(session)); // "web", which now has the focus
		assertEquals("http://example.com/", request());

		Phone.key(Canvas.DOWN);
		assertEquals(new Integer(2), Phone.field(focus, "state"));
		Phone.key(Canvas.FIRE);
		Displayable info = Phone.waitFor("Alert", 2000);
		assertEquals("Info text", ((Alert) info).getString());
		Phone.display().commandAction(Alert.DISMISS_COMMAND, info);
		// Gives the reader time to become current again before the next key.
		Thread.sleep(300);

		Phone.key(Canvas.DOWN);
		Phone.key(Canvas.FIRE);
		assertEquals("tel:5551234", request());

		Phone.key(Canvas.DOWN);
		Phone.key(Canvas.FIRE);
		Displayable map = Phone.waitFor("MapCanvas", 2000);
		Phone.key('*'); // zoom out: the image at half size
		Phone.screen();
		assertEquals(new Integer(2), Phone.field(map, "zoomLevel"));
		Phone.key('#');
		Phone.key(Canvas.RIGHT);
		Phone.screen();
		assertEquals(new Integer(1), Phone.field(map, "zoomLevel"));
		assertEquals(new Integer(-25), Phone.field(map, "offsetX"));
		// A drag to the left; the offset must move on from -25 to -50.
		Phone.display().pointerPressed(100, 50);
		Phone.display().pointerDragged(70, 50);
		Thread.sleep(300);
		Phone.screen();
		assertEquals(new Integer(-50), Phone.field(map, "offsetX"));
		Phone.command(3); // Back
		assertEquals(reader, Phone.current());
		assertTrue(position(session) < target);
	}

	/**
	 * Encodes a w×h GIF, its left half red and its right half blue.
	 */
	private static byte[] gif(int w, int h) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				image.setRGB(x, y, x < w / 2 ? 0xff0000 : 0x0000ff);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "gif", out);
		return out.toByteArray();
	}

	/** The text offset the reader shows. */
	private static int position(Object session) throws Exception {
		// Asks the session's scroll object for its page position through reflection.
		return ((Integer) Phone.call(Phone.field(session, "scroll"), "getPagePosition", new Object[0])).intValue();
	}

	/** The middle of the second run of link-coloured pixels on the first row that has any. */
	private static int[] secondLinkOnFirstLine(Object session) throws Exception {
		// The link colour comes from the settings the history object returns, masked to RGB like
		// the screen pixels.
		Object settings = Phone.call(Phone.field(session, "history"), "getState", new Object[0]);
		int link = ((Integer) Phone.call(settings, "getLinkColor", new Object[0])).intValue() & 0xffffff;
		int[] rgb = Phone.screen();
		int w = Phone.current().getWidth();
		for (int y = 0; y * w < rgb.length; y++) {
			int runs = 0;
			// Starting at -10 lets a link pixel at x = 0 open a run.
			int start = -10;
			for (int x = 0; x < w; x++) {
				if ((rgb[y * w + x] & 0xffffff) == link) {
					// A link pixel more than 5 pixels past the last one opens a new run: with link
					// pixels at 10–30 and 45–60, the second run starts at 45 and the tap goes to
					// (48, y). A row with fewer than two runs is passed over.
					if (x > start + 5 && ++runs == 2) {
						return new int[] {x + 3, y};
					}
					start = x;
				}
			}
		}
		throw new AssertionError("no second link");
	}

	private static void tap(int[] at) throws Exception {
		Phone.display().pointerPressed(at[0], at[1]);
		Phone.display().pointerReleased(at[0], at[1]);
		// Lets the MIDlet handle the tap before the caller asserts.
		Thread.sleep(300);
	}

	/** The next URL the MIDlet asked the platform to handle. */
	private String request() throws Exception {
		// Polls for up to 20 × 100 ms; returns the first request or null, and clears the vector so
		// the next call sees only new ones.
		for (int i = 0; i < 20 && requests.isEmpty(); i++) {
			Thread.sleep(100);
		}
		String url = requests.isEmpty() ? null : (String) requests.elementAt(0);
		requests.removeAllElements();
		return url;
	}
}
