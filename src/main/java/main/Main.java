/*
 * Runs a MIDP image search app. constructorMainApp builds the Navigator, the commands and every
 * screen, and commandAction turns each command into a screen change or a fetch. A search or the
 * Explore entry sets keyword and encodedKeyword, and loadPage starts a PageFetcher on a new thread
 * and records that thread in loaderThread. The fetcher calls back into showResults, which fills
 * the results form with one item per URL and shows the form only if its thread is still the latest
 * loaderThread. Next and Back on the results screen move page by one and fetch again.
 */
package main;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.json.JSONArray;
import org.json.JSONException;

public class Main extends MIDlet implements CommandListener {
	// Khai bao bien va thuoc tinh
	// ===========================================================
	private Displayable
			homeScreen, searchScreen, imageSearchScreen,
			resultsScreen, itemScreen, exploreScreen,
			updateScreen, aboutScreen, helpScreen;
	/**
	 * Home list. commandAction maps selected indexes 0 to 6 to Search, Explore, Check Update,
	 * Help, About, More Free Apps and Exit, in the order constructorMainApp appends them.
	 */
	private List menuList;
	private Form searchForm;
	private Form itemForm;
	private TextField queryField;
	/**
	 * Label and text on the waiting screen. loadPage rewrites them for a search, and the Explore
	 * branch rewrites them for recent photos.
	 */
	private StringItem statusItem;
	private PageFetcher loader;
	/**
	 * Thread of the latest fetch. showResults ignores or stops a fetch running on any other
	 * thread, and Back on the waiting screen sets this to null to drop the current fetch.
	 */
	private Thread loaderThread;
	private Command 
			backCommand, backToSearchCommand, 
			searchCommand, playCommand, nextCommand;
	private JSONArray results;
	private Form resultsForm;
	private List exploreList;

	private String title, imageUrl;
	private Item currentItem;
	/**
	 * One-based page number sent to the server. Search and Explore reset it to 1, Next adds one,
	 * and Back on the results screen takes one away while it is above 1.
	 */
	private int page;
	private String keyword;
	/**
	 * The keyword percent-encoded as UTF-8, with spaces and newlines as %20, placed as-is into the
	 * request URL.
	 * Null selects the recent photos feed instead of a search.
	 */
	private String encodedKeyword;

	/**
	 * Public so that PageFetcher can show alerts and the home screen from its own thread.
	 */
	public Navigator navigator;
	
	static Hashtable configHashTable;
	static MIDlet vservMidlet;
	/**
	 * Makes startApp build the start configuration and call showAtStart only once, even when
	 * startApp is called again.
	 */
	static boolean isStartInstanceRunning;
	/**
	 * Makes the exit sequence, shared by Back on home and the Exit entry, reach showAtEnd only
	 * once.
	 */
	static boolean isEndInstanceRunning;
	
	
	// Ham xu ly chung
	// ===========================================================
	private static Image loadImage(String url) throws IOException {
		// The whole response is read into memory before it is decoded into an image.
		ContentConnection content = null;
		DataInputStream dis = null;
		Image image = null;
		ByteArrayOutputStream bar = null;
		try {
			content = (ContentConnection) Connector.open(url);
			dis = content.openDataInputStream();
			// getLength gives -1 when the length is unknown, and the int cast keeps that -1. In
			// that case the stream is read byte by byte to its end instead of into an array of
			// known size.
			int length = (int) content.getLength();
			byte[] data = null;
			if (length == -1) {
				bar = new ByteArrayOutputStream();
				int ch;
				while ((ch = dis.read()) != -1) {
					bar.write(ch);
				}
				data = bar.toByteArray();
				System.out.println(data);
				bar.close();
			} else {
				data = new byte[length];
				// readFully blocks until length bytes arrive and throws EOFException, an
				// IOException, if the stream ends sooner.
				dis.readFully(data);
			}
			// createImage throws IllegalArgumentException for undecodable data; showResults puts
			// an error item in the image's place, as for an IOException.
			image = Image.createImage(data, 0, data.length);
		} finally {
			// Runs on success and on failure, so the stream and connection are closed even when
			// decoding throws.
			if (dis != null) {
				dis.close();
			}
			if (content != null) {
				content.close();
			}
			if (bar != null) {
				bar.close();
			}
		}
		return image;
	}
	
	/**
	 * Replaces every occurrence of word in resp with alt, searching again from the start after
	 * each change. Callers must pass an alt that does not contain word, or the loop never ends.
	 * For example, with word " " and alt "%20", "a b c" becomes "a%20b%20c" after two passes.
	 */
	private String replaceAll(String word, String alt, String resp) {
		int ind = resp.indexOf(word);
		while (true) {
			if (ind == 0) {
				resp = (alt + resp.substring(word.length()));
			} else if (ind > 0) {
				resp = (resp.substring(0, ind) + alt + resp.substring(ind + word.length()));
			} else {
				break;
			}
			ind = resp.indexOf(word);
		}
		return resp;
	}

	/**
	 * Percent-encodes the UTF-8 bytes of text for a URL query, all but letters, digits, "-_.~",
	 * spaces and newlines; replaceAll turns the last two into %20.
	 */
	private String encode(String text) {
		StringBuffer buf = new StringBuffer();
		try {
			byte[] bytes = text.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				// The mask turns negative bytes into 128 to 255. For example, é is UTF-8 C3 A9,
				// and b >> 4 and b & 0xF pick hex digits that give %C3%A9.
				int b = bytes[i] & 0xFF;
				if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
						|| "-_.~ \n".indexOf(b) >= 0) {
					buf.append((char) b);
				} else {
					buf.append('%').append("0123456789ABCDEF".charAt(b >> 4))
							.append("0123456789ABCDEF".charAt(b & 0xF));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run. If it
			// did, the method would return whatever had been appended so far.
			e.printStackTrace();
		}
		return buf.toString();
	}

	/**
	 * Starts a new fetch for encodedKeyword and page, and its thread becomes loaderThread, so
	 * results from any older fetch are discarded. When isLoadMore is set or page is above 1, only
	 * the results title changes, to a loading message. Otherwise the waiting screen is shown with
	 * the keyword. For example, Next on page 1 sets page to 2 and calls loadPage(false), which
	 * still takes the first branch because page is 2.
	 */
	private void loadPage(boolean isLoadMore) {
		System.out.println(encodedKeyword + "__" + page);
		// PageFetcher does not store the third argument. A null encodedKeyword makes it request
		// the recent photos feed.
		loader = new PageFetcher(this, encodedKeyword, 0, page);
		loaderThread = new Thread(loader);
		// loaderThread is assigned before the thread starts, so the new fetch already counts as
		// current when it reaches showResults.
		loaderThread.start();
		if (page > 1 || isLoadMore){
			title = "Loading page " + page +"..." ;
			resultsForm.setTitle(title);
		}else{
			statusItem.setLabel("Keyword: " + "\"" + keyword + "\"");
			statusItem.setText("Searching...");
			navigator.showScreen(imageSearchScreen);
			title = keyword + " | "+ page;
			resultsForm.setTitle(title);
		}
		
		System.out.println("---------" + keyword + "----------");
	}

	/**
	 * Runs on the fetch thread, one fetch at a time. Clears the form, then loads each element's
	 * string form as an image URL, one after another. The results screen is shown only after every
	 * image has been tried, and only by the fetch that loadPage started last, unless Back on the
	 * status screen dropped it.
	 */
	public final synchronized void showResults(JSONArray results) throws JSONException {
		// Drops a fetch that is no longer current before it touches the form.
		if (Thread.currentThread() != loaderThread) {
			return;
		}
		this.results = results;
		int count = this.results.length();
		// Clears the previous page first, so each page shows only its own items.
		resultsForm.deleteAll();
		for (int i=0; i<count;i++){
			Object value = this.results.opt(i);
			// opt gives null only past the end, as a JSON null comes as JSONObject.NULL. The throw
			// aborts the rest of the page, and the results screen is not shown.
			if (value == null) {
				throw new JSONException("JSONArray[" + i + "] not found.");
			}
			// A non-string element, such as a number, is used as a URL through its toString.
			imageUrl = value.toString();
			try {
                // Images download one after another on this fetch thread, so a page of n URLs
                // makes n connections in sequence.
                Image image = loadImage(imageUrl);
                currentItem = new ImageItem(null, image, Item.LAYOUT_DEFAULT, null);
            } catch (IOException e) {
                // The error text takes the image's place, which keeps the form's items in the same
                // order as the array.
                currentItem = new StringItem(null, e.toString());                                        
            } catch (IllegalArgumentException e) {
                currentItem = new StringItem(null, e.toString());
            }
			resultsForm.append(currentItem);
		}
		// A fetch replaced while its images loaded leaves the form to the one that replaced it.
		if (Thread.currentThread() != loaderThread) {
			return;
		}
		title = keyword + " | "+page;
		resultsForm.setTitle(title);
		navigator.showScreen(resultsScreen);
	}

	/**
	 * Builds the Navigator, the commands and every screen. It must run before startMainApp or
	 * commandAction, which use these fields. Image.createImage throws IOException if a menu icon
	 * resource cannot be loaded, and the screens after it are then not built.
	 */
	public void constructorMainApp() throws IOException {
		page = 1;

		statusItem = new StringItem("Keyword: ", "Searching..."); 
		navigator = new Navigator(Display.getDisplay(this));
		// LClick command
		backCommand = new Command("Back",Command.BACK, 1);
		searchCommand = new Command("Search", Command.SCREEN, 1);
		playCommand = new Command("Play", Command.SCREEN, 1);
		nextCommand = new Command("Next", Command.SCREEN, 1);
		backToSearchCommand = new Command("Back to search", Command.SCREEN, 2);

		// Home screen
		menuList = new List("Image Search", Choice.IMPLICIT);
		menuList.append("Search", Image.createImage("/check.png"));
		menuList.append("Explore", Image.createImage("/category.png"));
		menuList.append("Check Update", Image.createImage("/update.png"));
		menuList.append("Help", Image.createImage("/help.png"));
		menuList.append("About", Image.createImage("/about.png"));
		menuList.append("More Free Apps", Image.createImage("/more.png"));
		menuList.append("Exit", Image.createImage("/exit.png"));

		homeScreen = menuList;
		// Back on the home screen leads to the exit sequence in commandAction.
		homeScreen.setCommandListener(this);
		homeScreen.addCommand(backCommand);

		// Search screen
		searchForm = new Form("Search");
		// Accepts up to 200 characters of any kind.
		queryField = new TextField("", "", 200, TextField.ANY);

		searchForm.append(queryField);
		searchScreen = searchForm;
		searchScreen.setCommandListener(this);
		searchScreen.addCommand(backCommand);
		searchScreen.addCommand(searchCommand);

		// Image search screen
		imageSearchScreen = new Form("Image Search");
		((Form) imageSearchScreen).append(statusItem);
		imageSearchScreen.setCommandListener(this);
		imageSearchScreen.addCommand(backCommand);

		// Results screen
		resultsForm = new Form("Results");
		resultsScreen = resultsForm;
		resultsScreen.setCommandListener(this);
		resultsScreen.addCommand(backCommand);
		resultsScreen.addCommand(backToSearchCommand);
		resultsScreen.addCommand(nextCommand);

		// Item screen
		itemForm = new Form("Item");
		itemScreen = itemForm;
		itemScreen.setCommandListener(this);
		itemScreen.addCommand(backCommand);
		itemScreen.addCommand(playCommand);

		// Explore screen
		exploreList = new List("Explore", Choice.IMPLICIT);
		// This is the only explore entry, and selecting it starts the recent photos feed.
		exploreList.append("Recent Photos", null);

		exploreScreen = exploreList;
		exploreScreen.setCommandListener(this);
		exploreScreen.addCommand(backCommand);

		// Update screen
		Form updateForm = new Form("Update");
		updateForm.append(new StringItem("YOU HAVE LATEST VERSION", "1.0.0"));

		updateScreen = updateForm;
		updateScreen.setCommandListener(this);
		updateScreen.addCommand(backCommand);

		// About screen
		Form aboutForm = new Form("About");
		aboutForm.append(new StringItem("Image Search", "1.0.0"));
		aboutForm.append(new StringItem("Copyright " + "\u00A9"
				+ " 2015", "Acme Apps"));
		aboutForm.append(new StringItem("Email Support:","support@acme.example"));

		aboutScreen = aboutForm;
		aboutScreen.setCommandListener(this);
		aboutScreen.addCommand(backCommand);

		// Help screen
		Form helpForm = new Form("Help");
		helpForm.append(new StringItem("IMAGE SEARCH","Image Search"+ " help you search images keywords, explore new images,..."));
		helpForm.append(new StringItem("CHECK UPDATE","You should update "+ "Image Search" + " to get latest version."));

		helpScreen = helpForm;
		helpScreen.setCommandListener(this);
		helpScreen.addCommand(backCommand);

	}

	protected void startApp() {
		// Once VservManager.startMainApp is set, startApp goes straight to the home screen. Before
		// that, only the first call builds the configuration and calls showAtStart.
		if (VservManager.startMainApp) {
			startMainApp();
			return;
		}
		if (isStartInstanceRunning) {
			return;
		}
		isStartInstanceRunning = true;
		configHashTable = new Hashtable();
		configHashTable.put("cache", "YOUR_VSERV_ZONE_ID");
		configHashTable.put("staticAdOnlyOnFailure", "false");
		configHashTable.put("zoneId", "YOUR_VSERV_ZONE_ID");
		configHashTable.put("viewMandatory", "true");
		configHashTable.put("staticAdPosition", "0");
		configHashTable.put("showAt", "both");
		configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("showAds", "true");
		VservManager vservManager = new VservManager(this, configHashTable);
		vservManager.showAtStart();
	}

	protected void pauseApp() {
		// Forwards to pauseMainApp only after the main app has started.
		if (VservManager.startMainApp) {
			pauseMainApp();
			return;
		}
	}

	protected void destroyApp(boolean unconditional) {
	}

	protected void startMainApp() {
		navigator.showScreen(homeScreen);
	}

	protected void pauseMainApp() {
	}

	/**
	 * Commands are checked one after another, and only some branches return, so a command can pass
	 * through several blocks. For example, Back to search calls goBack and then matches nothing
	 * else. Search starts a fetch and then skips the Back and Select blocks because of the else.
	 */
	public void commandAction(Command cmd, Displayable scr) {
		// Act on Item CANCEL/Back commands
		if (cmd == backToSearchCommand) {
			navigator.goBack();
		}
		if (cmd == nextCommand) {
			System.out.println(page);
			// Next always asks for page + 1, and loadPage shows a loading title because page is
			// now above 1.
			page = page + 1;
			loadPage(false);
			return;
		} 
		if (cmd == searchCommand) {
			// The keyword and its encoding are kept together so that Next and Back reuse the same
			// query. For example, "red car" first encodes to "red car" and then to "red%20car".
			keyword = queryField.getString();
			encodedKeyword = encode(keyword);
			encodedKeyword = replaceAll(" ", "%20", encodedKeyword);
			encodedKeyword = replaceAll("\n", "%20", encodedKeyword);
			page = 1; 
			loadPage(false);
		} else {
			if (cmd == playCommand) {
				try {
					this.platformRequest(null);
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		// Act on command in other screen
		if (cmd == backCommand) {
			if (scr == homeScreen) {
				String appId = "YOUR_VSERV_ZONE_ID";
				vservMidlet = this;
				if (isEndInstanceRunning) {
					return;
				}
				// Set before VservManager is built, so a second Back on home returns at the check
				// above.
				isEndInstanceRunning = true;
				configHashTable = new Hashtable();
				configHashTable.put("cache", appId);
				configHashTable.put("staticAdOnlyOnFailure", "false");
				configHashTable.put("viewMandatory", "true");
				configHashTable.put("zoneId", "YOUR_VSERV_ZONE_ID");
				configHashTable.put("showAt", "both"); 
				configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");
				configHashTable.put("staticAdPosition", "0");
				configHashTable.put("showAds", "true");
				VservManager vservManager = new VservManager(vservMidlet, configHashTable);
				vservManager.showAtEnd();
				return;
			} else {
				if (scr == searchScreen) {
					navigator.showHome();
				} else {
					if (scr == imageSearchScreen) {
						// The running fetch is dropped, so its results do not replace a later screen.
						loaderThread = null;
						navigator.showHome();
					} else {
						if (scr == resultsScreen) {
							// On page 1, Back leaves the results. Above page 1, it loads the
							// previous page: for example, page 3 becomes 2, and loadPage(true)
							// keeps the results form in view with a loading title.
							if (page <= 1) {
								navigator.goBack();
							} else {
								page = page - 1;
								loadPage(true);
							}
						} else {
							if (scr == itemScreen) {
								navigator.showHome();
							} else {
								if (scr == exploreScreen) {
									navigator.showHome();
								} else {
									if (scr == updateScreen) {
										navigator.showHome();
									} else {
										if (scr == helpScreen) {
											navigator.showHome();
										} else {
											if (scr == aboutScreen) {
												navigator.showHome();
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} else {
			// SELECT_COMMAND comes from the implicit selection on the home and explore lists.
			if (cmd == List.SELECT_COMMAND) {
				// Act on mouse click commands

				if ((scr == homeScreen)) {

					// Click on Search command
					if (menuList.getSelectedIndex() == 0) {
						navigator.showScreen(searchScreen);
						return;
					}
					// Click on Category command
					if (menuList.getSelectedIndex() == 1) {
						navigator.showScreen(exploreScreen);
						return;
					}

					// Click on Update command
					if (menuList.getSelectedIndex() == 2) {
						navigator.showScreen(updateScreen);
						navigator.showAlert("Checking update...","Wait a moment", "STOP");
						return;
					}

					// Click on Help command
					if (menuList.getSelectedIndex() == 3) {
						navigator.showScreen(helpScreen);
						return;
					}

					// Click on About command
					if (menuList.getSelectedIndex() == 4) {
						navigator.showScreen(aboutScreen);
						return;
					}
					// Click on More Free Apps command
					if (menuList.getSelectedIndex() == 5) {
						try {
							this.platformRequest("http://java.apps.opera.com/en_us/catalog.php?vendor_id=YOUR_VENDOR_ID");
						} catch (ConnectionNotFoundException e) {
							e.printStackTrace();
						}
						return;
					}
					// Click on Exit command
					if (menuList.getSelectedIndex() == 6) {
						// Same exit sequence as Back on the home screen, with the same once-only
						// guard.
						String appId = "YOUR_VSERV_ZONE_ID";
						vservMidlet = this;
						if (isEndInstanceRunning) {
							return;
						}
						isEndInstanceRunning = true;
						configHashTable = new Hashtable();
						configHashTable.put("cache", appId);
						configHashTable.put("staticAdOnlyOnFailure", "false");
						configHashTable.put("viewMandatory", "true");
						configHashTable.put("zoneId", "YOUR_VSERV_ZONE_ID");
						configHashTable.put("showAt", "both"); 
						configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");
						configHashTable.put("staticAdPosition", "0");
						configHashTable.put("showAds", "true");
						VservManager vservManager = new VservManager(vservMidlet, configHashTable);
						vservManager.showAtEnd();
						return;
					}
				} else {
					if (scr == exploreScreen) {
						// loadPage runs first with the keyword "Recent Photos". The status text
						// and the title are then overwritten for the explore feed, until
						// showResults sets the title to keyword and page.
						page = 1;
						keyword = "Recent Photos";
						encodedKeyword = null;
						loadPage(false);
						statusItem.setLabel("Explore recent photos");
						statusItem.setText("Please wait...");
						navigator.showScreen(imageSearchScreen);
						title = "Recent Photo";
						resultsForm.setTitle(title);
					}
				}

			}
		}
	}
}
