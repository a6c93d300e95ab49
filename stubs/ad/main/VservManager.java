package main;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the Vserv ad SDK, which can't be had: it shows no ad. showAtStart starts the app
 * and showAtEnd ends it, as the SDK does once its ad is done.
 */
public class VservManager {
	/** False until showAtStart has started the app. */
	public static boolean startMainApp;

	private MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		Main main = (Main) midlet;
		try {
			main.constructorMainApp();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		startMainApp = true;
		main.startMainApp();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
