package com.ralvavex.j2me.library;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import unnamed.ChecksumCodec;
import unnamed.DeviceIdProvider;
import unnamed.DictionaryInfo;
import unnamed.DictionarySearch;
import unnamed.FileStorage;
import unnamed.LocaleStrings;
import unnamed.ParameterStore;
import unnamed.PropertyStore;

/**
 * Task to prepare library.
 */
public final class LaunchTask implements Runnable{
	
	/**
	 * event handler
	 */
	private LibraryCanvas listener;
	/** 
	 * this application's midlet
	 */
	private MainMidlet midlet;
	/**
	 * 
	 * @param theMidlet
	 */
	public LaunchTask( final MainMidlet theMidlet ) {
		midlet = theMidlet;		
	}
	/**
	 * prepare the library
	 */
	public final void run() {
		String basePath = null;
		String rootName = null;
		
		basePath = System.getProperty("fileconn.dir.memorycard");
		if (basePath != null) {
			// keep only the root part of the URL
			int pos = basePath.indexOf("/", 8);
			midlet.getStore().setTitle(basePath);
			basePath = basePath.substring(0, pos + 1);
		} else {

			// Get the list of all the roots (memory card / internal flash)
			Enumeration roots = FileSystemRegistry.listRoots();

			// The first root is skipped and the second one is used; with fewer than two roots
			// basePath stays null and the root error below is shown.
			if (roots != null && roots.hasMoreElements()) {
				// skip the first root, use the second one
				roots.nextElement();
				if (roots.hasMoreElements()) {
					rootName = (String) roots.nextElement();
					basePath = "file:///" + rootName;
				}
			}
		}
		// Every step after the path is found runs inside a catch of Throwable, so any failure ends
		// in an error alert rather than an uncaught exception.
		if (basePath != null)
			try {
				basePath = basePath + "eBooks/";
				midlet.getStore().setPath(basePath);
				String basePaths[] = { basePath };
				FileStorage.setRoots(basePaths, true);
				FileStorage.setBasePath(basePath);
				FileStorage.setLabel(basePath + "RalvavexCache.mbp");
				// use the file storage as library
				FileStorage library = FileStorage.getInstance();
				// get application config as hashtable
				PropertyStore config = midlet.getStore().getConfig();
				// load parameter store
				ParameterStore.getInstance().load(FileStorage.getInstance(),
						FileStorage.getBasePath() + "ralvavex.par", config);
				//Save the library
				midlet.getStore().setLibrary( library );
				// create the session based on the library
				DictionarySearch session = new DictionarySearch( library );
				
				String platform = System.getProperty("microedition.platform");
				// Only the part before the first "/" is kept, e.g. "Nokia6230i/2.0" becomes
				// "Nokia6230i". With no slash, or one at position 0, the whole string stays.
				int pos = platform.indexOf("/");
				DeviceIdProvider deviceId = new DeviceIdProvider( midlet );
				String deviceInfo = ChecksumCodec.appendChecksum(deviceId.readId());
				
				if (pos > 0)
				{
					platform = platform.substring(0, pos);
				}
				
				// update device record
				String devicePidName = basePath + "devices.pid";
				FileStorage.updateDeviceRecord(devicePidName, platform, "java phone", deviceInfo, 6, 0 ,77);
				
			
				DictionaryInfo[] dictionaries = session.getEnabledEntries();
				// The session is stored before the listener receives the enabled entries.
				midlet.getStore().setSession(session);
				this.listener.loadItems(dictionaries);
			} catch (Throwable e) {
				Alert alert = new Alert(LocaleStrings.getString(15),	"error at the launch",null,  AlertType.ERROR);
				// The alert stays until the user dismisses it.
				alert.setTimeout(Alert.FOREVER);
				// setListener must have been called before run, because every path ends by calling
				// the listener.
				listener.showAlert(alert);
			}
		else {// show a message error " root not set
			Alert alert = new Alert(LocaleStrings.getString(15),
			 LocaleStrings.getString(236),
					null, AlertType.ERROR);
	alert.setTimeout(Alert.FOREVER);
	listener.showAlert(alert);
	}
	}
	
	/**
	 * event handler
	 * @param listener
	 */
	public final void setListener(LibraryCanvas listener) {
		this.listener = listener;
	}
}
