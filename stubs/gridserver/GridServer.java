/*
 * Small working replacement for the app's own grid server, which cannot be had here. It answers
 * the requests of ../shared/protocol.md over HTTPS on localhost with the self-signed key
 * localhost.p12 beside this file, keeping its state in memory, seeded from seed.json. On a second,
 * plain HTTP port (as the app fetches images with Apache's HttpClient) it serves the placeholder
 * photos, icons and static maps whose addresses it hands out, and plain pages.
 *
 * Run on its own:  mvn -q compile exec:java -Dport=PORT
 * (HTTPS on PORT, HTTP on PORT + 1)
 */
package gridserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridServer {
	public static final String HOME = "stubs/gridserver/";
	private static final String KEY_PASSWORD = "evvirel";

	private final HttpsServer server;
	private final HttpServer media;
	private final World world;

	private GridServer(int port) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(HOME + "localhost.p12")) {
			keys.load(in, KEY_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEY_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		media = HttpServer.create(new InetSocketAddress("127.0.0.1", port == 0 ? 0 : port + 1), 0);
		world = new World(new JSONObject(new String(Files.readAllBytes(Paths.get(HOME + "seed.json")), StandardCharsets.UTF_8)),
				"http://localhost:" + media.getAddress().getPort());
		for (HttpServer listener : new HttpServer[] { server, media }) {
			listener.createContext("/", this::handle);
			listener.setExecutor(Executors.newCachedThreadPool());
			listener.start();
		}
	}

	/** Starts a server on the port (media on the next one), or on free ones when port is 0. */
	public static GridServer start(int port) throws Exception {
		return new GridServer(port);
	}

	public static void main(String[] args) throws Exception {
		GridServer server = start(Integer.parseInt(args[0]));
		System.out.println("grid server at " + server.url() + ", images and pages at " + server.mediaUrl());
	}

	/** The base address that the app's gridEndPoint takes. */
	public String url() {
		return "https://localhost:" + server.getAddress().getPort();
	}

	/** The base address of the images and pages. */
	public String mediaUrl() {
		return world.url;
	}

	public World world() {
		return world;
	}

	public void stop() {
		server.stop(0);
		media.stop(0);
	}

	private void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getRawPath();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			JSONObject body = null;
			if ("POST".equals(exchange.getRequestMethod())) {
				String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
				body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
			}
			Reply reply = world.answer(path, query, body);
			byte[] bytes = reply.body;
			exchange.getResponseHeaders().set("Content-Type", reply.type);
			exchange.sendResponseHeaders(reply.code, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				exchange.sendResponseHeaders(400, -1);
			} catch (Exception ignored) {
			}
		} finally {
			exchange.close();
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static Map<String, String> query(String raw) throws Exception {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	/** What a request is answered with. */
	static class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		static Reply json(Object json) {
			return new Reply(200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Reply list(JSONObject object) {
			return json(new JSONArray().put(object));
		}

		static Reply html(String html) {
			return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}

		static Reply png(byte[] png) {
			return new Reply(200, "image/png", png);
		}

		static Reply notFound() {
			return new Reply(404, "text/plain", new byte[0]);
		}
	}
}
