/*
 * Tests run in name order against one app that App.start launches once, moving through the screens
 * only by pressing commands and choosing list entries, and finding each screen by its kind and
 * title. The home menu indices checked in the first test are the ones later tests pass to select.
 * Several tests redirect the proxy port for one step and must restore it, since every later test
 * shares the same server.
 */
package main;

import static java.util.Arrays.asList;
import static main.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * The jobs of ../shared/JOBS.md, one app for the whole class: each test starts and ends on the home
 * menu, and the last one ends the app.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppTest {
	/**
	 * App.start returns at once if the app is already running, so this class and HomeBackTest can
	 * share one JVM.
	 */
	@BeforeClass
	public static void startApp() throws Exception {
		start();
	}

	/**
	 * The status screen has the same title as the home menu, but it is a Form rather than a List,
	 * so waitFor's kind check tells them apart.
	 */
	static Form status() throws InterruptedException {
		return waitFor(Form.class, "Image Search");
	}

	/** Leaves the results with command, to the status screen, then Back to the home menu. */
	static void leaveResults(String command) throws InterruptedException {
		press(command);
		status();
		press("Back");
		home();
	}

	/**
	 * A non-StringItem at index fails the test with a ClassCastException.
	 */
	static void assertText(Form form, int index, String label, String text) {
		StringItem item = (StringItem) form.get(index);
		assertEquals(label, item.getLabel());
		assertEquals(text, item.getText());
	}

	@Test
	public void a_startShowsTheHomeMenu() throws Exception {
		List menu = home();
		String[] entries = {"Search", "Explore", "Check Update", "Help", "About", "More Free Apps", "Exit"};
		assertEquals(entries.length, menu.size());
		for (int i = 0; i < entries.length; i++) {
			assertEquals(entries[i], menu.getString(i));
			assertNotNull(menu.getImage(i));
		}
	}

	@Test
	public void b_searchShowsTheImagesOfTheKeyword() throws Exception {
		search("apple");
		// apple-1..4 come back by file name with widths 1..4; with four images to a page, apple-5
		// goes to page 2.
		assertEquals(asList(1, 2, 3, 4), results("apple | 1"));
		leaveResults("Back to search");
		// The server splits the query on & before decoding it, so an unescaped & would search for
		// "sea" alone and give [6, 9].
		search("sea&sun");
		assertEquals(asList(6), results("sea&sun | 1"));
		leaveResults("Back to search");
	}

	@Test
	public void c_nextAndBackPageThroughTheResults() throws Exception {
		search("apple");
		results("apple | 1");
		press("Next");
		assertEquals(asList(5), results("apple | 2"));
		press("Back");
		assertEquals(asList(1, 2, 3, 4), results("apple | 1"));
		// Back before page 2 has come: page 2, when it comes, must not replace page 1.
		Socket page2 = hold(() -> press("Next"));
		press("Back");
		results("apple | 1");
		// The empty answer arrives after Back; the pause gives the app time to handle it before
		// page 1 is checked again.
		answer(page2, "[]");
		Thread.sleep(1000);
		assertEquals(asList(1, 2, 3, 4), results("apple | 1"));
		leaveResults("Back to search");
	}

	@Test
	public void d_leavingTheResultsReturnsToTheStatusScreen() throws Exception {
		search("apple");
		results("apple | 1");
		press("Back");
		Form status = status();
		assertText(status, 0, "Keyword: \"apple\"", "Searching...");
		press("Back");
		home();
		search("apple");
		results("apple | 1");
		press("Next");
		results("apple | 2");
		press("Back to search");
		// The same Form object must come back, not a new status screen.
		assertSame(status, status());
		press("Back");
		home();
	}

	@Test
	public void e_exploreShowsTheNewestImages() throws Exception {
		select(1);
		waitFor(List.class, "Explore");
		select(0);
		// Newest first: sea (now), then apple-5, 4 and 3 at 5, 6 and 7 s old. Page 2 has apple-2,
		// apple-1, broken-a (20 s old) and broken-b, which is not an image and so shows as text
		// (-1).
		assertEquals(asList(9, 5, 4, 3), results("Recent Photos | 1"));
		press("Next");
		assertEquals(asList(2, 1, 7, -1), results("Recent Photos | 2"));
		press("Back");
		results("Recent Photos | 1");
		press("Back");
		assertText(status(), 0, "Explore recent photos", "Please wait...");
		press("Back");
		home();
		select(1);
		waitFor(List.class, "Explore");
		press("Back");
		home();
	}

	@Test
	public void f_checkUpdateShowsTheAlertOverTheUpdateScreen() throws Exception {
		select(2);
		Alert alert = waitFor(Alert.class, "Checking update...");
		assertEquals("Wait a moment", alert.getString());
		// The Update form only becomes current once the alert is dismissed.
		press("STOP");
		assertText(waitFor(Form.class, "Update"), 0, "YOU HAVE LATEST VERSION", "1.0.0");
		press("Back");
		home();
	}

	@Test
	public void g_helpAndAboutShowTheirTexts() throws Exception {
		select(3);
		Form help = waitFor(Form.class, "Help");
		assertText(help, 0, "IMAGE SEARCH", "Image Search help you search images keywords, explore new images,...");
		assertText(help, 1, "CHECK UPDATE", "You should update Image Search to get latest version.");
		press("Back");
		home();
		select(4);
		Form about = waitFor(Form.class, "About");
		assertText(about, 0, "Image Search", "1.0.0");
		assertText(about, 1, "Copyright \u00A9 2015", "Acme Apps");
		assertText(about, 2, "Email Support:", "support@acme.example");
		press("Back");
		home();
	}

	@Test
	public void h_moreFreeAppsHandsTheCatalogueToTheHost() throws Exception {
		final StringBuffer shown = new StringBuffer();
		// The listener stays registered for the rest of the JVM and collects the text of every
		// message shown.
		Message.addListener((level, title, text, error) -> shown.append(text));
		select(5);
		for (int i = 0; i < 100 && shown.length() == 0; i++) {
			Thread.sleep(50);
		}
		assertTrue(shown.toString(), shown.toString().endsWith("/catalog.php?vendor_id=YOUR_VENDOR_ID"));
		home();
	}

	@Test
	public void i_anImageThatIsNoImageShowsAnErrorInItsPlace() throws Exception {
		search("broken");
		// broken-a decodes as a 7 px image; broken-b shows as a StringItem holding the exception
		// text.
		assertEquals(asList(7, -1), results("broken | 1"));
		Form page = (Form) current();
		assertTrue(((StringItem) page.get(1)).getText().startsWith("java.lang.IllegalArgumentException"));
		leaveResults("Back");
	}

	@Test
	public void j_aServiceThatDoesNotAnswerShowsAnErrorOverTheStatusScreen() throws Exception {
		String port = System.getProperty("http.proxyPort");
		// Nothing listens on port 1, so the request fails at once; finally restores the port for
		// the later tests.
		System.setProperty("http.proxyPort", "1");
		try {
			search("apple");
			assertEquals("The results could not be loaded.", waitFor(Alert.class, "Error").getString());
			press("OK");
			assertText(status(), 0, "Keyword: \"apple\"", "Searching...");
			press("Back");
			home();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void z_exitEndsTheApp() throws Exception {
		// Entry 6 is Exit.
		assertEnds(() -> select(6));
	}
}
