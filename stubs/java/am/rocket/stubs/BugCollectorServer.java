package am.rocket.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the bug collector that am.rocket.driver.taxi.login.LogSender sends the log files
 * to: an HTTP server on loopback at the address it is given (runs point the app's setting
 * TraceInfo.URL at it). Each POST to that path is one file, named with its query ("name", "server",
 * "login", "app", "device"); the server keeps them in memory, in the order they came.
 */
public class BugCollectorServer {

	/** One file received: its query parameters and its content. */
	public static class Report {
		public final Map<String, String> query;
		public final byte[] content;

		Report(Map<String, String> query, byte[] content) {
			this.query = query;
			this.content = content;
		}
	}

	private final String _path;

	private final HttpServer _server;

	private final List<Report> _reports = new ArrayList<Report>();

	public BugCollectorServer(String url) throws IOException, InterruptedException {
		URI uri = URI.create(url);
		_path = uri.getPath();
		_server = RocketServer.bind(uri.getPort());
		_server.createContext("/", this::handle);
		_server.start();
	}

	public synchronized List<Report> reports() {
		return new ArrayList<Report>(_reports);
	}

	public void stop() {
		_server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] content;
		try (InputStream in = exchange.getRequestBody()) {
			content = in.readAllBytes();
		}
		Map<String, String> query = new LinkedHashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		int code;
		if (!"POST".equals(exchange.getRequestMethod()) || !_path.equals(exchange.getRequestURI().getPath()))
			code = 404;
		else if (query.get("name") == null || query.get("name").isEmpty())
			code = 400;
		else {
			synchronized (this) {
				_reports.add(new Report(query, content));
			}
			code = 200;
		}
		byte[] out = (code == 200 ? "OK" : "Error " + code).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, out.length);
		try (OutputStream stream = exchange.getResponseBody()) {
			stream.write(out);
		}
	}
}
