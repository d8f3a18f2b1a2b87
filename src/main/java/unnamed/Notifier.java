package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Callbacks for the reader canvas: navigation, platform requests and alerts.
 */
public final class Notifier {
	private final ReaderCanvas app;

	public Notifier(final ReaderCanvas that) {
		app = that;
	}

	public final void goBack() {
		ReaderCanvas.refreshFor(app);
	}

	public final void openItem(Template item) {
		ReaderCanvas.getMidlet(app).getController().showDetail(item);
	}

	/** Hands the target to the platform, showing an error alert on failure. */
	public final void openUrl(String target) {
		try {
			// platformRequest throws ConnectionNotFoundException when the platform can't handle
			// the target. The alert then stays until dismissed.
			ReaderCanvas.getMidlet(app).openUrl(target);
		} catch (ConnectionNotFoundException eh) {
			final Alert a;
			a = new Alert(LocaleStrings.getString(15)+":",
						LocaleStrings.getString(142)+"\n"+eh.getMessage(),
								null, AlertType.ERROR);
			a.setTimeout(Alert.FOREVER);
			ReaderCanvas.getMidlet(app).getController().showScreen(a, null);
		}
	}

	/** Calls a phone number through the platform. */
	public final void callNumber(String value) {
		try {
			// The value is passed without a "tel:" prefix, which is added here.
			ReaderCanvas.getMidlet(app).openUrl("tel:"+value);
		} catch (ConnectionNotFoundException eh) {
			final Alert a;
			a = new Alert(LocaleStrings.getString(15)+":",
						LocaleStrings.getFormatted(230, new String [] { value })+"\n"+
								eh.getMessage(), null, AlertType.ERROR);
			a.setTimeout(Alert.FOREVER);
			ReaderCanvas.getMidlet(app).getController().showScreen(a, null);
		}
	}

	/** Shows the given data on a map canvas. */
	public final void showBytes(byte[] l) {
		final MapCanvas m;
		final Navigator n;
		n = ReaderCanvas.getMidlet(app).getController();
		// A new map canvas is created on every call.
		m = new MapCanvas(ReaderCanvas.getMidlet(app), l, app);
		n.showScreen(m, null);
	}

	/** Show an informational alert */
	public final void showInfo(final String msg) {
		final Alert a;
		a = new Alert("", msg, null, AlertType.INFO);
		a.setTimeout(Alert.FOREVER);
		ReaderCanvas.getMidlet(app).getController().showScreen(a, null);
	}
}
