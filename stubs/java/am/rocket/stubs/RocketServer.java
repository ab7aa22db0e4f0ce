package am.rocket.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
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
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Stands in for the Rocket REST server that the app calls through
 * am.rocket.driver.taxi.driver.service.rocket.Endpoint: an HTTP server on loopback, at the port
 * of the address it is given (the app's string resource rocket_endpoint_url). It answers each
 * call from its in-memory state, which starts as stubs/data/rocket.json, and JSON both ways. The
 * payment status of an order (GET orders/<id>/payment) is its text in "payments", "" while there is
 * none.
 */
public class RocketServer {

	public static final String DATA = "stubs/data/rocket.json";

	private static final ObjectMapper _mapper = new ObjectMapper();

	private final ObjectNode _state;

	private final String _basePath;

	private final HttpServer _server;

	private final SecureRandom _random = new SecureRandom();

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
	private JsonNode answer(String call, HttpExchange exchange, JsonNode body) throws IOException {
		if (call.matches("GET orders/\\d+/payment"))
			return _state.get("payments").path(call.split("/")[1]).isMissingNode() ? _mapper.getNodeFactory().textNode("")
					: _state.get("payments").get(call.split("/")[1]);
		switch (call) {
			case "GET settings":
				return _state.get("settings");
			case "GET versions":
				return _state.get("versions");
			case "POST registration/start":
				return registrationStart();
			case "POST registration/sms/send":
				return registrationSmsSend(body);
			case "POST registration/sms/validate":
				return registrationSmsValidate(body);
			case "POST registration/finish":
				return registrationFinish(body);
			default:
				return null;
		}
	}

	/**
	 * A registration opened under a new token: the patterns of the phone and car numbers, and the
	 * services (as JSON text), car models and colours the driver chooses from.
	 */
	private JsonNode registrationStart() throws IOException {
		String token = UUID.randomUUID().toString();
		((ObjectNode) _state.get("registrations")).putObject(token);
		ObjectNode answer = _state.get("registration").deepCopy();
		answer.put("Services", _mapper.writeValueAsString(answer.get("Services")));
		return result("OK").put("Token", token).setAll(answer);
	}

	/**
	 * The number is the shown prefix followed by a part matching the pattern; the code sent is
	 * kept in the outbox "sms".
	 */
	private JsonNode registrationSmsSend(JsonNode body) {
		ObjectNode registration = registration(body);
		if (registration == null)
			return result("TOKEN_UNKNOWN");
		JsonNode settings = _state.get("registration");
		String phone = body.path("PhoneNumber").asText();
		String visible = settings.get("VisiblePhoneNumber").asText();
		if (!phone.startsWith(visible) || !Pattern.compile(settings.get("PatternPhoneNumber").asText()).matcher(phone.substring(visible.length())).find())
			return result("PHONE_NUMBER_INVALID");
		String code = String.format("%04d", _random.nextInt(10000));
		registration.put("PhoneNumber", phone).put("Code", code).put("Verified", false);
		((ArrayNode) _state.get("sms")).addObject().put("PhoneNumber", phone).put("Text", "Код регистрации: " + code);
		return result("OK");
	}

	private JsonNode registrationSmsValidate(JsonNode body) {
		ObjectNode registration = registration(body);
		if (registration == null || !registration.has("Code"))
			return result("TOKEN_UNKNOWN");
		if (!registration.get("Code").asText().equals(body.path("Code").asText()))
			return result("CODE_INVALID");
		registration.put("Verified", true);
		return result("OK");
	}

	/**
	 * The driver of a verified phone, with a car of the known classes, model and colour, is added
	 * to "drivers" and the registration closed.
	 */
	private JsonNode registrationFinish(JsonNode body) {
		ObjectNode registration = registration(body);
		if (registration == null || !registration.path("Verified").asBoolean())
			return result("PHONE_NOT_VERIFIED");
		JsonNode settings = _state.get("registration");
		for (String field : new String[] { "Name", "Sirname", "License", "LicenseValidTo", "CarClassIds", "CarNumber", "CarModelId", "CarColorId" })
			if (body.path(field).asText().trim().isEmpty())
				return result("FIELD_EMPTY " + field);
		if (!Pattern.compile(settings.get("PatternCarNumber").asText()).matcher(body.get("CarNumber").asText()).find())
			return result("CAR_NUMBER_INVALID");
		for (String id : body.get("CarClassIds").asText().split(","))
			if (settings.get("Services").findValues("Id").stream().noneMatch(v -> v.asText().equals(id)))
				return result("CAR_CLASS_UNKNOWN " + id);
		if (!hasId(settings.get("CarModels"), body.get("CarModelId").asText()) || !hasId(settings.get("Colors"), body.get("CarColorId").asText()))
			return result("CAR_UNKNOWN");
		ObjectNode driver = ((ArrayNode) _state.get("drivers")).addObject().put("PhoneNumber", registration.get("PhoneNumber").asText());
		for (String field : Arrays.asList("Name", "Sirname", "License", "LicenseValidTo", "PromoCode", "CarClassIds", "CarNumber", "CarModelId", "CarColorId"))
			driver.put(field, body.path(field).asText());
		((ObjectNode) _state.get("registrations")).remove(body.get("Token").asText());
		return result("OK");
	}

	private ObjectNode registration(JsonNode body) {
		JsonNode registration = _state.get("registrations").get(body.path("Token").asText());
		return registration instanceof ObjectNode ? (ObjectNode) registration : null;
	}

	private static boolean hasId(JsonNode list, String id) {
		for (JsonNode item : list)
			if (item.get("ID").asText().equals(id))
				return true;
		return false;
	}

	private ObjectNode result(String result) {
		return _mapper.createObjectNode().put("Result", result);
	}
}
