/*
 * Stand-in for the app's server (iap-server.example), which can't be had here: a JDK HttpServer
 * on 127.0.0.1. upload.php checks the sign and keeps the device's record; validate.php answers
 * exist 1 only for a kept record (unpaid until an upload); review.php answers review 1 for a
 * "package/version" given at start. The app's URLs stay: start() points the JVM's proxy setting
 * here.
 */
package iapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IapServer {
	/** The device records kept by upload.php: device_id///package_id to iap_extra. */
	public final Map<String, String> records = new ConcurrentHashMap<String, String>();
	/** The path of each request, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final List<String> review;
	private HttpServer server;

	public IapServer(String... review) {
		this.review = Arrays.asList(review);
	}

	public static IapServer start(String... review) throws IOException {
		IapServer stand = new IapServer(review);
		stand.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		stand.server.createContext("/", stand::handle);
		stand.server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stand.server.getAddress().getPort()));
		return stand;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(path);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String key = form.get("device_id") + "///" + form.get("package_id");
		String answer;
		if (path.endsWith("/upload.php")) {
			boolean signed = md5(key).equals(form.get("sign"));
			if (signed) {
				records.put(key, String.valueOf(form.get("iap_extra")));
			}
			answer = "{\"succ\":" + (signed ? 1 : 0) + "}";
		} else if (path.endsWith("/validate.php")) {
			answer = "{\"exist\":" + (records.containsKey(key) ? 1 : 0) + "}";
		} else if (path.endsWith("/review.php")) {
			answer = "{\"review\":" + (review.contains(form.get("package_id") + "/" + form.get("version")) ? 1 : 0) + "}";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
