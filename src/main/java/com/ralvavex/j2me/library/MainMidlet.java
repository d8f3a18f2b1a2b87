package com.ralvavex.j2me.library;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.LocaleStrings;
import unnamed.Navigator;
import unnamed.ParameterStore;

public class MainMidlet extends MIDlet {

	/**
	 * The display
	 */
	private Display display;

	/**
	 * The controller
	 */
	private Navigator mainController = null;

	/**
	 * global application state
	 */

	private AppState store = null;

	/**
	 * Guards the one-time setup in startApp, which the platform calls again each time the MIDlet
	 * resumes from pause.
	 */
	private boolean started = false;

	/**
	 * The constructor
	 */
	public MainMidlet() {
		try {
			// A failure to load the strings is only logged, so construction still goes on.
			LocaleStrings.loadStrings();
		} catch (Exception e) {
			System.out.println("error on initStringResources");
		}
		display = Display.getDisplay(this);
		mainController = new Navigator(this, display);
		/**
		 * state of the application
		 */
		store = new AppState();
	}

	public void startApp() {
		if (!started) {
			mainController.showAlert(null);
			// The display colours are read once, on the first start, into these static fields.
			AppState.foregroundColor = display.getColor(Display.COLOR_FOREGROUND);
			AppState.backgroundColor = display.getColor(Display.COLOR_BACKGROUND);
			this.started=true;
		}
	}

	public void pauseApp() {
	}

	private void flushCache() {
		try {
			// Parameters are saved only once LaunchTask has loaded them and set the library; otherwise nothing is written.
			if (store.getLibrary() != null)
				ParameterStore.getInstance().save();
		} catch (IOException e) {
			// saving the parameters is best effort
		}
	}

	public final void shutdown() {
		flushCache();
		if (mainController.getReaderCanvas() != null)
			mainController.getReaderCanvas().close();
	}

	public void destroyApp(boolean unconditional) {
		shutdown();
	}

	public final void openUrl(String url) throws ConnectionNotFoundException {
		// A true result means the MIDlet has to exit before the platform can handle the request,
		// so it releases the screen, saves, shuts down and tells the platform it is destroyed.
		if (this.platformRequest(url)) {
			mainController.releaseCurrent();
			flushCache();
			destroyApp(true);
			notifyDestroyed();
		}

	}

	/**
	 * 
	 * @return controller
	 */
	public final Navigator getController() {
		return mainController;
	}

	/**
	 * 
	 * @return the application state
	 */
	public final AppState getStore() {
		return store;
	}
}
