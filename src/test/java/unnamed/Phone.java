package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet started in MicroEmulator as the README starts it (its MIDlet class loader, JSR-75 on), in
 * this JVM and without a window, with a memory card of its own. The MIDlet's classes are not the
 * test's: what the tests read of them they read by name.
 */
final class Phone {
	static final File HOME = new File("target/phone").getAbsoluteFile();
	static final File CARD = new File(HOME, ".microemulator/filesystem/SDCard");
	static final File BOOKS = new File(CARD, "eBooks");

	/** A new card with an empty eBooks/ folder; a MIDlet an earlier test left running ends first. */
	static void clearCard() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() != null) {
			MIDletBridge.getMIDletAccess().destroyApp(true);
			MIDletBridge.notifyDestroyed();
		}
		delete(HOME);
		BOOKS.mkdirs();
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	/** Starts the MIDlet and waits for the bookshelf with its books loaded, or an alert. */
	static Displayable start() throws Exception {
		launch();
		Displayable shelf = waitFor("LibraryCanvas", 20000);
		for (int i = 0; i < 200 && current() == shelf && !(shelf instanceof Alert) && field(shelf, "items") == null; i++) {
			Thread.sleep(100);
		}
		return current();
	}

	/** Starts the MIDlet and returns at once, for a start that may go past the shelf. */
	static void launch() throws Exception {
		System.setProperty("user.home", HOME.getPath());
		System.setProperty("fileconn.dir.memorycard", "file:///SDCard/");
		Headless.main(new String[] {"--appclasspath", new File("target/classes").getAbsolutePath(), "--impl",
				"org.microemu.cldc.file.FileSystem", "--rms", "file", "com.ralvavex.j2me.library.MainMidlet"});
	}

	/**
	 * For the tests of the engine's classes: MicroEmulator with a MIDlet that does nothing, sharing the
	 * test's classes, and the library on the card as LaunchTask sets it.
	 */
	static void host() throws Exception {
		System.setProperty("user.home", HOME.getPath());
		Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
				Host.class.getName()});
		String books = "file:///SDCard/eBooks/";
		FileStorage.setRoots(new String[] {books}, true);
		FileStorage.setBasePath(books);
		FileStorage.setLabel(books + "RalvavexCache.mbp");
	}

	public static class Host extends javax.microedition.midlet.MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	/** Ends the MIDlet as its Exit command does. */
	static void exit() throws Exception {
		command(128);
		Thread.sleep(500);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Waits until the current screen's class name ends with the name given, or an alert shows. */
	static Displayable waitFor(String className, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			if (d != null && (d.getClass().getName().endsWith(className) || d instanceof Alert)) {
				return d;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + className + " but " + current());
	}

	/** Presses and releases a key: a game action of Canvas, or a character such as '1', '*', '#'. */
	static void key(int gameActionOrChar) throws Exception {
		int code = gameActionOrChar;
		if (gameActionOrChar < '#') {
			code = ((Canvas) current()).getKeyCode(gameActionOrChar);
		}
		display().keyPressed(code);
		display().keyReleased(code);
		Thread.sleep(300); // for what a key starts on a thread of the MIDlet's, as '1' saving the position
		settle();
	}

	/** Waits until the MIDlet's event thread has handled every key, paint and screen change queued so far. */
	static void settle() throws Exception {
		final Object done = new Object();
		synchronized (done) {
			javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						done.notify();
					}
				}
			});
			done.wait(20000);
		}
	}

	/** Runs the command of the current screen whose label is the string of this LocaleStrings index. */
	static void command(int label) throws Exception {
		Command c = find(label);
		if (c == null) {
			throw new AssertionError("no command " + string(label) + " on " + current());
		}
		display().commandAction(c, current());
		Thread.sleep(500);
	}

	/** The command of the current screen whose label is the string of this LocaleStrings index, or null. */
	static Command find(int label) throws Exception {
		Vector all = commands();
		for (int i = 0; i < all.size(); i++) {
			if (string(label).equals(((Command) all.elementAt(i)).getLabel())) {
				return (Command) all.elementAt(i);
			}
		}
		return null;
	}

	/** The commands the current screen offers. */
	static Vector commands() throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		return (Vector) commands.invoke(current());
	}

	/** A string of the MIDlet's language file. */
	static String string(int index) throws Exception {
		return (String) call(midletClass("unnamed.LocaleStrings"), "getString", new Object[] {new Integer(index)});
	}

	static Class midletClass(String name) throws Exception {
		return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	/** Reads a field by name, the class's own or an inherited one; a static one when o is a Class. */
	static Object field(Object o, String name) throws Exception {
		for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new AssertionError("no field " + name + " in " + o);
	}

	/** Calls a method by name and argument count; a static one when o is a Class. */
	static Object call(Object o, String name, Object[] args) throws Exception {
		for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
					methods[i].setAccessible(true);
					return methods[i].invoke(o instanceof Class ? null : o, args);
				}
			}
		}
		throw new AssertionError("no method " + name + " in " + o);
	}

	/** Paints the current screen and returns its pixels. */
	static int[] screen() {
		Displayable d = current();
		int w = d.getWidth(), h = d.getHeight();
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		display().paint(g);
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		return rgb;
	}
}
