/*
 * Stand-in for the update server, which can't be had here. It serves the files of a folder and
 * answers the checkVersion POST with the newest content zip (clickeggs_<version>.zip) and
 * container APK (<name>_<version>.apk) that it finds in that folder, as URLs on itself.
 * Run: java stubs/UpdateServer.java PORT DIR
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {
	public static final String CHECK_VERSION_PATH = "/containerApp/checkVersion";

	public static HttpServer start(int port, File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(dir, path);
			if (CHECK_VERSION_PATH.equals(path)) {
				exchange.getRequestBody().readAllBytes();
				String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
				String reply = "{\"data\":{\"content\":" + newest(dir, "clickeggs_", ".zip", base)
						+ ",\"container\":" + newest(dir, "", ".apk", base) + "}}";
				send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
			} else if (file.isFile()) {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, new byte[0]);
			}
		});
		server.start();
		return server;
	}

	/** {"version":V,"urls":[URL]} of the file PREFIX..._V.SUFFIX with the highest V, or no url. */
	static String newest(File dir, String prefix, String suffix, String base) {
		String best = null;
		String bestVersion = "";
		for (String name : dir.list()) {
			if (name.startsWith(prefix) && name.endsWith(suffix) && name.contains("_")) {
				String version = name.substring(name.lastIndexOf('_') + 1, name.length() - suffix.length());
				if (best == null || compareVersions(version, bestVersion) > 0) {
					best = name;
					bestVersion = version;
				}
			}
		}
		return "{\"version\":\"" + bestVersion + "\",\"urls\":[" + (best == null ? "" : "\"" + base + best + "\"") + "]}";
	}

	/** Compares dotted versions part by part as numbers: 0.0.10 is newer than 0.0.9. */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int cmp = Long.compare(part(x, i), part(y, i));
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	private static long part(String[] parts, int i) {
		try {
			return i < parts.length ? Long.parseLong(parts[i]) : 0;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("update server on http://127.0.0.1:" + args[0] + CHECK_VERSION_PATH + " serving " + args[1]);
	}
}
