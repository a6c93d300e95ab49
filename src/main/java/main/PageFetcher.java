/*
 * Runs one page request off the UI thread. run builds a search URL from the already encoded
 * keyword, or a recent feed URL when keyword is null, downloads the body, parses it as a JSON
 * array and hands it to Main.showResults. The midlet passed in must be a Main, because both
 * methods cast it to reach showResults and navigator.
 */
package main;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

import org.json.JSONArray;
import org.json.JSONException;

final class PageFetcher implements Runnable {
	private MIDlet midlet;
	private String keyword;
	private int page;

	/**
	 * currentPageIndex is accepted but not stored.
	 */
	PageFetcher(MIDlet midlet, String keyword, int currentPageIndex, int page) {
		this.midlet = midlet;
		this.keyword = keyword;
		this.page = page;
	}

	private String url;

	public final void run() {
		try {
			if(keyword != null){
				// keyword goes into the URL as given, so it must already be percent-encoded, which
				// encodedKeyword is. For example, red%20car and page 2 give the query
				// text=red%20car&page=2.
				url = "http://images.example/image-search?" + "text=" +keyword + "&page=" + page;
			}else{
				url = "http://images.example/image-recent?"+"page="+page;
			}
			// download returns an empty string on any failure. A JSONException from parsing or
			// showResults is printed and told in an alert over the current screen.
			String content = download(url);
			System.out.println(content);
			JSONArray jsonArray = new JSONArray(content);
			((Main) midlet).showResults(jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
			((Main) midlet).navigator.showAlert("Error", "The results could not be loaded.", "OK");
		}
	}

	private String download(String urlStr) {
		System.out.println(urlStr);
		HttpConnection http = null;
		InputStream in = null;
		String content = "";
		int responseCode;
		try {
			// Connector.open throws SecurityException when network access is denied. The catch
			// below then sends the display home, and the body stays empty.
			http = (HttpConnection) Connector.open(urlStr);
			http.setRequestMethod("GET");
			http.setRequestProperty("User-Agent","Profile/MIDP-1.0 Confirguration/CLDC-1.0");
			http.setRequestProperty("Accept-Language", "en-US");
			http.setRequestProperty("Content-Language", "en-US");
			http.setRequestProperty("Accept", "text/plain");
			http.setRequestProperty("Content-Type", "text/plain");
			http.setRequestProperty("charset", "utf-8");
			http.setRequestProperty("Connection", "close");
			responseCode = http.getResponseCode();
			// Only a 200 response is read. Any other code leaves content empty, and run then fails
			// to parse it.
			if (responseCode == HttpConnection.HTTP_OK) {
				in = http.openDataInputStream();
				// The body is decoded as UTF-8, whatever charset the server declares, and read in
				// chunks of up to 1024 characters.
				Reader reader = new InputStreamReader(in, "UTF-8");
				StringBuffer buf = new StringBuffer(1024);
				int read = 0;
				char[] xs = new char[1024];
				while ((read = reader.read(xs, 0, 1024)) != -1) {
					buf.append(xs, 0, read);
				}
				content = buf.toString();
			} else {
				System.out.println("Error in opening HTTP Connection. Error#"+ responseCode);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException ex) {
			((Main) midlet).navigator.showHome();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (http != null) {
				try {
					http.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return content;
	}
}
