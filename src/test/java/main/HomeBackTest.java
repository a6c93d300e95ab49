package main;

import org.junit.Test;

/** Back on the home menu ends the app, as Exit does (AppTest); it needs an app of its own. */
public class HomeBackTest {
	@Test
	public void backOnTheHomeMenuEndsTheApp() throws Exception {
		App.start();
		App.assertEnds(() -> App.press("Back"));
	}
}
