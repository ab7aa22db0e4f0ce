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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Stands in for the Rocket REST server that the app calls through
 * am.rocket.driver.taxi.driver.service.rocket.Endpoint: an HTTP server on loopback, at the port
 * of the address it is given (the app's string resource rocket_endpoint_url). It answers each
 * call from its in-memory state, which starts as stubs/data/rocket.json, and JSON both ways.
 * The calls about one driver (bonuses, favourite clients) carry the header Token
 * (<IDDriver>_<BCrypt of login + password>), checked against the drivers of the taxi server's data
 * file (stubs/data/taxi-server.json); a wrong one is answered 401, a refused request 400. The
 * payment status of an order (GET orders/<id>/payment) is its text in "payments", "" while there is
 * none.
 */
public class RocketServer {

	public static final String DATA = "stubs/data/rocket.json";

	public static final String DRIVERS = "stubs/data/taxi-server.json";

	private static final ObjectMapper _mapper = new ObjectMapper();

	private final ObjectNode _state;

	// driver id -> login + password
	private final Map<String, String> _secrets = new HashMap<>();

	private final String _basePath;

	private final HttpServer _server;

	private final SecureRandom _random = new SecureRandom();

	public RocketServer(String url) throws IOException, InterruptedException {
		_state = (ObjectNode) _mapper.readTree(new File(DATA));
		for (JsonNode driver : _mapper.readTree(new File(DRIVERS)).get("drivers"))
			_secrets.put(driver.get("id").asText(), driver.get("login").asText() + driver.get("password").asText());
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
	static HttpServer bind(int port) throws IOException, InterruptedException {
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
		} catch (SecurityException e) {
			code = 401;
			out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			code = 400;
			out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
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
			case "GET bonuses/active":
				return activeBonuses(driver(exchange));
			case "GET bonuses/history":
				return _mapper.createObjectNode().set("history", driver(exchange).withArray("history"));
			case "POST bonuses/code":
				return code(driver(exchange));
			case "POST bonuses/apply":
				return apply(driver(exchange), body.path("code").asText());
			case "GET clients/favourite":
				return driver(exchange).withArray("clients");
			default:
				if (call.startsWith("PUT clients/favourite/")) {
					ObjectNode client = client(driver(exchange), call, false);
					return client == null ? null : client.put("manualClientName", body.path("manualClientName").asText());
				}
				if (call.startsWith("DELETE clients/favourite/"))
					return client(driver(exchange), call, true);
				if (call.matches("GET orders/\\d+/payment"))
					return _state.get("payments").path(call.split("/")[1]).isMissingNode() ? _mapper.getNodeFactory().textNode("")
							: _state.get("payments").get(call.split("/")[1]);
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
	 * to "registeredDrivers" and the registration closed.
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
		ObjectNode driver = ((ArrayNode) _state.get("registeredDrivers")).addObject().put("PhoneNumber", registration.get("PhoneNumber").asText());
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

	/**
	 * The state of the driver whose token the request carries.
	 */
	private ObjectNode driver(HttpExchange exchange) {
		String token = String.valueOf(exchange.getRequestHeaders().getFirst("Token"));
		int split = token.indexOf('_');
		String id = split < 0 ? "" : token.substring(0, split);
		String secret = _secrets.get(id);
		try {
			if (secret == null || !BCrypt.checkpw(secret, token.substring(split + 1)))
				throw new SecurityException("Wrong token");
		} catch (IllegalArgumentException e) {
			throw new SecurityException("Wrong token");
		}
		ObjectNode drivers = (ObjectNode) _state.get("drivers");
		if (!drivers.has(id))
			drivers.putObject(id);
		return (ObjectNode) drivers.get(id);
	}

	/**
	 * Each bonus with its collectors, each paired with the driver's counter on it.
	 */
	private ArrayNode activeBonuses(ObjectNode driver) {
		ArrayNode result = _mapper.createArrayNode();
		for (JsonNode bonus : _state.get("bonuses")) {
			ObjectNode item = result.addObject();
			item.put("id", bonus.get("id").asLong()).put("translation", bonus.get("translation").asText());
			ArrayNode collectors = item.putArray("collectors");
			for (JsonNode collector : bonus.get("collectors")) {
				ObjectNode tuple = collectors.addObject();
				tuple.set("collector", collector);
				tuple.putObject("active").put("counter", driver.path("counters").path(collector.get("id").asText()).asLong());
			}
		}
		return result;
	}

	/**
	 * The driver's promo code, made on the first request.
	 */
	private JsonNode code(ObjectNode driver) {
		if (!driver.hasNonNull("code")) {
			String code;
			do {
				code = "R" + (1000 + _random.nextInt(9000));
			} while (owner(code) != null);
			driver.put("code", code);
		}
		return driver.get("code");
	}

	private ObjectNode owner(String code) {
		for (JsonNode driver : _state.get("drivers"))
			if (code.equalsIgnoreCase(driver.path("code").asText()))
				return (ObjectNode) driver;
		return null;
	}

	/**
	 * Another driver's code, once per driver: both get the promo code's bonus in their history.
	 */
	private JsonNode apply(ObjectNode driver, String code) {
		ObjectNode owner = owner(code);
		if (owner == null || owner == driver)
			throw new IllegalArgumentException("No such code: " + code);
		if (driver.hasNonNull("applied"))
			throw new IllegalArgumentException("A code is applied already");
		driver.put("applied", code);
		ObjectNode bonus = ((ObjectNode) _state.get("promoCode")).deepCopy().put("receivedAt", System.currentTimeMillis());
		owner.withArray("history").insert(0, bonus.deepCopy());
		driver.withArray("history").insert(0, bonus);
		return bonus;
	}

	/**
	 * The driver's client of the id that ends the call, taken out of the list if remove.
	 */
	private ObjectNode client(ObjectNode driver, String call, boolean remove) {
		String id = call.substring(call.lastIndexOf('/') + 1);
		for (Iterator<JsonNode> it = driver.withArray("clients").iterator(); it.hasNext(); ) {
			JsonNode client = it.next();
			if (client.get("id").asText().equals(id)) {
				if (remove)
					it.remove();
				return (ObjectNode) client;
			}
		}
		return null;
	}
}
