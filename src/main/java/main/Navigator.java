package main;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Shows the screens on the MIDlet's display and keeps the history of screens that goBack and
 * showHome walk. The first screen shown is the home screen.
 */
public class Navigator {
	private Display display;
	private Vector history = new Vector();

	public Navigator(Display display) {
		this.display = display;
	}

	/**
	 * Shows d and puts it on top of the history. A screen already on top is not added again.
	 */
	public void showScreen(Displayable d) {
		if (history.isEmpty() || history.lastElement() != d) {
			history.addElement(d);
		}
		display.setCurrent(d);
	}

	/**
	 * Drops the current screen from the history and shows the one before it.
	 */
	public void goBack() {
		if (history.size() > 1) {
			history.removeElementAt(history.size() - 1);
		}
		display.setCurrent((Displayable) history.lastElement());
	}

	/**
	 * Clears the history down to the home screen and shows it.
	 */
	public void showHome() {
		history.setSize(1);
		display.setCurrent((Displayable) history.firstElement());
	}

	/**
	 * Shows an alert over the current screen. Its one command dismisses it back to that screen;
	 * the alert is not put in the history.
	 */
	public void showAlert(String title, String text, String command) {
		Alert alert = new Alert(title, text, null, AlertType.INFO);
		alert.addCommand(new Command(command, Command.STOP, 1));
		display.setCurrent(alert);
	}
}
