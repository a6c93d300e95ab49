package main;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the image server stand-in over a folder of test images, then Main in the headless
 * emulator with the server as its HTTP proxy, and drives it as soft-key presses would.
 */
class App {
	static File images;

	/** Starts the app once per JVM; the folder holds apple-1..5 (width 1..5 px), sea, broken-a, broken-b and sea&sun. */
	static void start() throws Exception {
		if (images != null) {
			return;
		}
		images = Files.createTempDirectory("images").toFile();
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 5; i++) {
			png("apple-" + i + ".png", i, now - 1000 * (10 - i));
		}
		png("sea.png", 9, now);
		png("broken-a.png", 7, now - 20000);
		File broken = new File(images, "broken-b.png");
		Files.write(broken.toPath(), "not an image".getBytes());
		broken.setLastModified(now - 30000);
		png("sea&sun.png", 6, now - 40000);
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Class.forName("ImageServer").getMethod("main", String[].class)
				.invoke(null, (Object) new String[] {images.getPath(), "" + port});
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "main.Main"});
		home();
	}

	static void png(String name, int width, long modified) throws Exception {
		File file = new File(images, name);
		ImageIO.write(new BufferedImage(width, 3, BufferedImage.TYPE_INT_RGB), "png", file);
		file.setLastModified(modified);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Waits up to 10 s for a screen of this kind and title, and returns it. */
	static <T extends Displayable> T waitFor(Class<T> kind, String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Displayable d = current();
			if (kind.isInstance(d) && title.equals(d.getTitle())) {
				return kind.cast(d);
			}
			Thread.sleep(50);
		}
		fail("no " + kind.getSimpleName() + " titled " + title + "; the screen is " + current().getTitle());
		return null;
	}

	static List home() throws InterruptedException {
		return waitFor(List.class, "Image Search");
	}

	/** From the home menu, searches for keyword. */
	static void search(String keyword) throws InterruptedException {
		select(0);
		((TextField) waitFor(Form.class, "Search").get(0)).setString(keyword);
		press("Search");
	}

	/** Waits for the results page with this title; gives each item's image width, or -1 for a text item. */
	static java.util.List<Integer> results(String title) throws InterruptedException {
		Form form = waitFor(Form.class, title);
		java.util.List<Integer> widths = new ArrayList<>();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			widths.add(item instanceof ImageItem ? ((ImageItem) item).getImage().getWidth() : -1);
		}
		return widths;
	}

	/** Presses the command with this label on the current screen. */
	static void press(String label) {
		Vector commands = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command command = ((CommandUI) commands.elementAt(i)).getCommand();
			if (command.getLabel().equals(label)) {
				display().commandAction(command, current());
				return;
			}
		}
		fail("no command " + label + " on " + current().getTitle());
	}

	/** Runs action with the app's next HTTP request held unanswered, and gives that request once it has come. */
	static Socket hold(Runnable action) throws Exception {
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket held = new ServerSocket(0)) {
			held.setSoTimeout(10000);
			System.setProperty("http.proxyPort", "" + held.getLocalPort());
			action.run();
			return held.accept();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	/** Answers a held request with this JSON text. */
	static void answer(Socket request, String json) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream()));
		while (!in.readLine().isEmpty()) {
		}
		request.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + json.length() + "\r\n\r\n" + json).getBytes());
		request.close();
	}

	/** Runs action on the home menu, which must end the app. */
	static void assertEnds(Runnable action) throws InterruptedException {
		home();
		Object app = MIDletBridge.getCurrentMIDlet();
		action.run();
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == app; i++) {
			Thread.sleep(50);
		}
		assertNotSame(app, MIDletBridge.getCurrentMIDlet());
	}

	/** Chooses the entry at index of the current list. */
	static void select(int index) {
		List list = (List) current();
		list.setSelectedIndex(index, true);
		display().commandAction(List.SELECT_COMMAND, list);
	}
}
