package am.rocket.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the Rocket REST server that the app calls through
 * am.rocket.driver.taxi.driver.service.rocket.Endpoint: an HTTP server on loopback, at the port
 * of the address it is given (the app's string resource rocket_endpoint_url). It answers each
 * call from its in-memory state, which starts as stubs/data/rocket.json, and JSON both ways.
 */
public class RocketServer {

	public static final String DATA = "stubs/data/rocket.json";

	private static final ObjectMapper _mapper = new ObjectMapper();

	private final ObjectNode _state;

	private final String _basePath;

	private final HttpServer _server;

	public RocketServer(String url) throws IOException, InterruptedException {
		_state = (ObjectNode) _mapper.readTree(new File(DATA));
		URI uri = URI.create(url);
		_basePath = uri.getPath();
		_server = bind(uri.getPort());
		_server.createContext("/", this::handle);
		_server.start();
	}

	/**
	 * The state the answers come from; change it while holding this server's lock.
	 */
	public ObjectNode state() {
		return _state;
	}

	public void stop() {
		_server.stop(0);
	}

	// the port may still be held for a moment by another run of the tests on this machine
	private static HttpServer bind(int port) throws IOException, InterruptedException {
		for (int i = 0; ; i++) {
			try {
				return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			} catch (BindException e) {
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code;
		byte[] out;
		try {
			String path = exchange.getRequestURI().getPath();
			JsonNode body;
			try (InputStream in = exchange.getRequestBody()) {
				byte[] data = in.readAllBytes();
				body = data.length == 0 ? null : _mapper.readTree(data);
			}
			synchronized (this) {
				JsonNode answer = path.startsWith(_basePath) ? answer(exchange.getRequestMethod() + " " + path.substring(_basePath.length()), exchange, body) : null;
				code = answer == null ? 404 : 200;
				out = answer == null ? ("No call " + path).getBytes(StandardCharsets.UTF_8) : _mapper.writeValueAsBytes(answer);
			}
		} catch (Exception e) {
			code = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(code, out.length);
		try (OutputStream stream = exchange.getResponseBody()) {
			stream.write(out);
		}
	}

	/**
	 * One case per call ("METHOD path" under the base address); null for an unknown call.
	 */
	private JsonNode answer(String call, HttpExchange exchange, JsonNode body) {
		switch (call) {
			case "GET settings":
				return _state.get("settings");
			case "GET versions":
				return _state.get("versions");
			default:
				return null;
		}
	}
}
