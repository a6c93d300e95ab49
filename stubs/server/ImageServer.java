/*
 * Stand-in for the image search service at http://images.example/, which can't be had. It serves
 * the images of one folder on 127.0.0.1; the app reaches it as its HTTP proxy.
 *
 *   java stubs/server/ImageServer.java <folder of images> <port>
 *
 * GET /image-search?text=...&page=n  the images whose file name holds every word of text, by name
 * GET /image-recent?page=n           all the images, newest file first
 * GET /images/<file name>            the image itself
 * Both lists answer a JSON array of image URLs, PAGE_SIZE to a page; page n is 1-based.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ImageServer {
	static final int PAGE_SIZE = 4;

	public static void main(String[] args) throws IOException {
		File folder = new File(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/image-search", exchange -> {
			String[] words = param(exchange, "text").toLowerCase().trim().split("\\s+");
			List<File> found = new ArrayList<>();
			for (File file : images(folder)) {
				String name = file.getName().toLowerCase();
				if (Arrays.stream(words).allMatch(name::contains)) {
					found.add(file);
				}
			}
			found.sort(Comparator.comparing(File::getName));
			sendPage(exchange, found);
		});
		server.createContext("/image-recent", exchange -> {
			List<File> all = images(folder);
			all.sort(Comparator.comparingLong(File::lastModified).reversed().thenComparing(File::getName));
			sendPage(exchange, all);
		});
		server.createContext("/images/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/images/".length());
			for (File file : images(folder)) {
				if (file.getName().equals(name)) {
					String type = Files.probeContentType(file.toPath());
					send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
					return;
				}
			}
			send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
		});
		server.start();
		System.out.println("Image server on 127.0.0.1:" + server.getAddress().getPort() + " serving " + folder);
	}

	static List<File> images(File folder) {
		List<File> files = new ArrayList<>();
		File[] listed = folder.listFiles(File::isFile);
		if (listed != null) {
			files.addAll(Arrays.asList(listed));
		}
		return files;
	}

	static String param(HttpExchange exchange, String name) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].equals(name) && kv.length == 2) {
				return URLDecoder.decode(kv[1], "UTF-8");
			}
		}
		return "";
	}

	static void sendPage(HttpExchange exchange, List<File> files) throws IOException {
		String page = param(exchange, "page");
		int from = (page.isEmpty() ? 0 : Integer.parseInt(page) - 1) * PAGE_SIZE;
		String host = exchange.getRequestHeaders().getFirst("Host");
		StringBuilder json = new StringBuilder("[");
		for (int i = Math.max(from, 0); i < Math.min(from + PAGE_SIZE, files.size()); i++) {
			json.append(json.length() > 1 ? "," : "").append("\"http://").append(host).append("/images/")
					.append(files.get(i).getName().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		send(exchange, 200, "application/json", json.append(']').toString().getBytes("UTF-8"));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
