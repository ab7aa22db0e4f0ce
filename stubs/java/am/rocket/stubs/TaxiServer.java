package am.rocket.stubs;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.common.data.GetDataRequestParamsEx;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataContract;
import ru.cylevel.cx.crossplatform.data.binary.DataContractBinary;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataRemove;
import ru.cylevel.cx.crossplatform.data.binary.DataTransaction;
import ru.cylevel.cx.crossplatform.data.binary.DataWriter;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItem;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.communication.CallbackRequestData;
import ru.cylevel.cx.crossplatform.data.communication.CallbackResponseData;
import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;
import ru.cylevel.cx.crossplatform.data.communication.LoginRequestData;
import ru.cylevel.cx.crossplatform.data.communication.LoginResponseData;
import ru.cylevel.cx.crossplatform.data.communication.RemoteCall;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;
import ru.cylevel.cx.crossplatform.taxi.data.ActiveMarkup;
import ru.cylevel.cx.crossplatform.taxi.data.ChatMessage;
import ru.cylevel.cx.crossplatform.taxi.data.Order;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaxCondition;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaxCounter;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxConditionV2;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxConditionV3;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxCounterV2;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxCounterV3;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxTariffV2;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxTariffV3;
import ru.cylevel.cx.crossplatform.taxi.v1_0.data.AcceptedOrderInfo;
import ru.cylevel.cx.crossplatform.taxi.data.Parking;
import ru.cylevel.cx.crossplatform.taxi.data.TariffsPlanInfo;
import ru.cylevel.cx.crossplatform.taxi.data.TerminalParams;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ZoneInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.ParkingInfo;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;

/**
 * Stand-in for the taxi server (the app's binary HTTP protocol), for tests and the start command.
 * It listens on loopback, keeps its state in memory (set up from stubs/data/taxi-server.json) and
 * answers each request from that state with the project's own message classes: /Login, /GetData,
 * /RequestCB (long poll), /ApplyUpdates, /RemoteCall, /Logout. The orders of the view
 * Taxi.Terminal.Orders go through their states by the order calls (take from distribution, state,
 * fix, cost, close); a driver's current order is the one of the view in a state a driver works on.
 */
public class TaxiServer {

	/**
	 * A server data set: its rows and the fields an update may change, by index. A view with a
	 * param gives a client the rows whose value of that request parameter is the client's.
	 */
	static class View {
		final Class<?> itemClass;
		final String[] fields;
		final String param;
		final List<DataItem> rows = new ArrayList<DataItem>();
		final Map<DataItem, Object> rowParams = new HashMap<DataItem, Object>();

		View(Class<?> itemClass, String[] fields, String param) {
			this.itemClass = itemClass;
			this.fields = fields;
			this.param = param;
		}

		boolean shows(DataItem row, Object paramValue) {
			return param == null || Objects.equals(rowParams.get(row), paramValue);
		}
	}

	/** A logged-in client: its open proxies (ID to view name) and the changes it has not fetched. */
	static class Session {
		final long idDriver;
		final Map<String, String> proxies = new HashMap<String, String>();
		/** The value of its view's param that each open proxy was asked with. */
		final Map<String, Object> proxyParams = new HashMap<String, Object>();
		final List<CallbackResponseData.Change> changes = new ArrayList<CallbackResponseData.Change>();
		/** The values of the last callback extra data (GPS: id car, lat, lon, speed). */
		Object[] lastExtraData;
		/** The raw data of the remote call being answered, when its method gives one. */
		byte[] rawData;

		Session(long idDriver) {
			this.idDriver = idDriver;
		}
	}

	/** A server method called by /RemoteCall: takes the call's parameters, returns its results. */
	interface Method {
		ParamValue[] call(Session session, ParamValue[] params) throws Exception;
	}

	private final HttpServer _server;
	private final JsonNode _data;
	private final ObjectMapper _mapper;
	private final Map<String, View> _views = new LinkedHashMap<String, View>();
	private final Map<String, Session> _sessions = new HashMap<String, Session>();
	private final Map<String, Method> _methods = new HashMap<String, Method>();
	private long _callbackWaitMsec = 20000;
	private long _nextID = 1000;

	public TaxiServer(int port, File dataFile) throws Exception {
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		_data = mapper.readTree(dataFile);
		_mapper = mapper;
		for (Iterator<Map.Entry<String, JsonNode>> i = _data.get("views").fields(); i.hasNext();) {
			Map.Entry<String, JsonNode> entry = i.next();
			JsonNode node = entry.getValue();
			View view = new View(Class.forName(node.get("class").asText()), mapper.convertValue(node.get("fields"), String[].class),
					node.path("param").asText(null));
			for (JsonNode row : node.get("rows")) {
				DataItem item = (DataItem) mapper.convertValue(row, view.itemClass);
				view.rows.add(item);
				if (view.param != null)
					view.rowParams.put(item, row.get(view.param).asLong());
			}
			_views.put(entry.getKey(), view);
		}
		_methods.put("Taxi.AddChatMessage", this::addChatMessage);
		_methods.put("Taxi.GetAfterLogonInfo", this::getAfterLogonInfo);
		_methods.put("Taxi.GetDefaultGroupID", this::getDefaultGroupID);
		_methods.put("Taxi.GetOrderFromDistribution", this::getOrderFromDistribution);
		_methods.put("Taxi.GetAcceptedOrderInfo", this::getAcceptedOrderInfo);
		_methods.put("Taxi.SetOrderState", this::setOrderState);
		_methods.put("Taxi.FixOrder", this::fixOrder);
		_methods.put("Taxi.SetOrderCost", this::setOrderCost);
		_methods.put("Taxi.CloseOrder", this::closeOrder);
		_methods.put("Taxi.GetParkings", this::getParkings);
		_methods.put("Taxi.SetParking", this::setParking);
		_methods.put("Taxi.GetTariffs", this::getTariffs);
		_methods.put("Taxi.BuyTariffPlan", this::buyTariffPlan);
		_methods.put("Taxi.SetActivePlan", this::setActivePlan);
		_methods.put("Taxi.AddMarkup", this::addMarkup);
		_methods.put("Taxi.RemoveMarkup", this::removeMarkup);

		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.setExecutor(Executors.newCachedThreadPool());
		_server.createContext("/Login", this::login);
		_server.createContext("/GetData", exchange -> handle(exchange, this::getData));
		_server.createContext("/RequestCB", exchange -> handle(exchange, this::requestCallback));
		_server.createContext("/ApplyUpdates", exchange -> handle(exchange, this::applyUpdates));
		_server.createContext("/RemoteCall", exchange -> handle(exchange, this::remoteCall));
		_server.createContext("/Logout", exchange -> handle(exchange, this::logout));
	}

	public static void main(String[] args) throws Exception {
		TaxiServer server = new TaxiServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/data/taxi-server.json"));
		server.start();
		System.out.println("Taxi server stand-in on http://127.0.0.1:" + server.getPort());
	}

	public void start() {
		_server.start();
	}

	public void stop() {
		_server.stop(0);
		synchronized (this) {
			notifyAll();
		}
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	/** How long a callback request waits for changes before it is answered with none. */
	public synchronized void setCallbackWait(long msec) {
		_callbackWaitMsec = msec;
	}

	/** Opens a session for a driver's login and password; null when they don't match. */
	public synchronized String openSession(String login, String password) {
		for (JsonNode driver : _data.get("drivers"))
			if (driver.get("login").asText().equals(login) && driver.get("password").asText().equals(password)) {
				String sessionID = UUID.randomUUID().toString();
				_sessions.put(sessionID, new Session(driver.get("id").asLong()));
				return sessionID;
			}
		return null;
	}

	/** The rows of a view, as the server holds them now. */
	public synchronized List<DataItem> getRows(String viewName) {
		return new ArrayList<DataItem>(_views.get(viewName).rows);
	}

	/** Adds a row, of the given value of the view's param, and sends it to the clients it is for. */
	public synchronized void insertRow(String viewName, DataItem row, Object paramValue) throws IOException {
		_views.get(viewName).rowParams.put(row, paramValue);
		insertRow(viewName, row);
	}

	/** Removes a row of a view and sends the removal to the clients that have it. */
	public synchronized void removeRow(String viewName, DataItem row) throws IOException {
		_views.get(viewName).rows.remove(row);
		broadcast(viewName, DeltaRow.UPDATE_KIND_DELETE, row);
		_views.get(viewName).rowParams.remove(row);
	}

	/** Adds a row to a view and sends it to every client that has the view open. */
	public synchronized void insertRow(String viewName, DataItem row) throws IOException {
		if (row.ID == 0)
			row.ID = _nextID++;
		_views.get(viewName).rows.add(row);
		broadcast(viewName, DeltaRow.UPDATE_KIND_INSERT, row);
	}

	/**
	 * /Login (no session yet; ?psid=<session> on a reconnect, which keeps that session when it is
	 * still open): 10 with a session and, when asked for, the after-logon data; 20 unknown login or
	 * wrong password; 30 the driver already has a session; 40 the application's version is below
	 * minAppVersion (the driver's or the file's); 50 another protocol; 100 the driver's "error" or
	 * any failure.
	 */
	private void login(HttpExchange exchange) throws IOException {
		try {
			LoginResponseData response = new LoginResponseData(new Date());
			try {
				LoginRequestData request = new LoginRequestData();
				String query = exchange.getRequestURI().getQuery();
				String psid = query != null && query.startsWith("psid=") ? query.substring("psid=".length()) : null;
				boolean known = BinaryRWHelper.read(exchange.getRequestBody().readAllBytes(), (BinaryRWHelper.ReadAction<Boolean>) request::read);
				synchronized (this) {
					JsonNode driver;
					if (!known)
						response.resultCode = LoginResponseData.LR_UnknownProtocolVersion;
					else if ((driver = findDriver(request.login)) == null || !driver.get("password").asText().equals(request.password))
						response.resultCode = LoginResponseData.LR_Invalid;
					else if (driver.has("error")) {
						response.resultCode = LoginResponseData.LR_Failed;
						response.errorMessage = driver.get("error").asText();
					} else if (request.applicationVersion < driver.path("minAppVersion").asInt(_data.path("minAppVersion").asInt(0)))
						response.resultCode = LoginResponseData.LR_OldProtocolVersion;
					else {
						long idDriver = driver.get("id").asLong();
						Session previous = psid == null ? null : _sessions.get(psid);
						boolean opened = false;
						for (Session session : _sessions.values())
							opened |= session.idDriver == idDriver;
						if (psid == null && opened)
							response.resultCode = LoginResponseData.LR_SecondLogon;
						else {
							response.resultCode = LoginResponseData.LR_Ok;
							response.sessionID = previous != null && previous.idDriver == idDriver ? psid : openSession(request.login, request.password);
							response.IDUser = idDriver;
							if (request.requestExtraData)
								response.extraData = getAfterLogonData(driver);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				response.resultCode = LoginResponseData.LR_Failed;
				response.errorMessage = "Ошибка сервера: " + e;
			}
			byte[] answer = BinaryRWHelper.write(response);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		} finally {
			exchange.close();
		}
	}

	private JsonNode findDriver(String login) {
		for (JsonNode driver : _data.get("drivers"))
			if (driver.get("login").asText().equals(login))
				return driver;
		return null;
	}

	private JsonNode findDriver(long id) {
		for (JsonNode driver : _data.get("drivers"))
			if (driver.get("id").asLong() == id)
				return driver;
		return null;
	}

	/**
	 * The after-logon data as taxi.data.AfterLogonInfo (Version 6) writes it: the version, driver,
	 * state, current car (none) and order, terminal params in a level, cars, arrival and run times,
	 * zones in a level and their CRC, parkings in a level and their CRC, dispatchers, services.
	 */
	private byte[] getAfterLogonData(JsonNode driver) throws IOException {
		JsonNode carsNode = driver.get("cars");
		NamedDefaultItem[] cars = new NamedDefaultItem[carsNode.size()];
		for (int i = 0; i < cars.length; i++) {
			cars[i] = new NamedDefaultItem((UUID) null);
			cars[i].ID = carsNode.get(i).get("id").asLong();
			cars[i].Name = carsNode.get(i).get("name").asText();
			cars[i].IsDefault = carsNode.get(i).path("default").asBoolean();
		}
		TerminalParams params = _mapper.convertValue(_data.get("terminalParams"), TerminalParams.class);
		ZoneInfo[] zones = _mapper.convertValue(_data.get("zones"), ZoneInfo[].class);
		Parking[] parkings = _mapper.convertValue(_data.get("parkings"), Parking[].class);
		return BinaryRWHelper.write(new BinarySerializable() {
			@Override
			public boolean write(DataWriterLevel data) throws IOException {
				data.putInt(6);
				data.putLong(driver.get("id").asLong());
				data.putInt(driver.path("state").asInt());
				data.putNLong(null);
				Order current = findCurrentOrder(driver.get("id").asLong());
				data.putNLong(current == null ? null : current.ID);
				data.putUUID(null);
				DataWriterLevel level = data.getWriter().get();
				params.write(level);
				level.release();
				ArraySerializer.write(cars, data);
				ArraySerializer.write(getNamedItems("arrivalTimes"), data);
				ArraySerializer.write(getNamedItems("runTimes"), data);
				level = data.getWriter().get();
				ArraySerializer.write(zones, level);
				level.release();
				data.putInt(getCRC(zones));
				level = data.getWriter().get();
				ArraySerializer.write(parkings, level);
				level.release();
				data.putInt(getCRC(parkings));
				ArraySerializer.write(getNamedItems("dispatchers"), data);
				ArraySerializer.write(getNamedItems("services"), data);
				return true;
			}
		});
	}

	private NamedItem[] getNamedItems(String name) {
		return _mapper.convertValue(_data.get(name), NamedItem[].class);
	}

	/** The CRC32 of the items as they are written: the client caches the list under it. */
	private static int getCRC(BinarySerializable[] items) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(BinaryRWHelper.write(level -> {
			ArraySerializer.write(items, level);
			return true;
		}));
		return (int) crc.getValue();
	}

	interface Handler {
		void handle(Session session, DataReaderLevel request, DataWriterLevel answer) throws Exception;
	}

	private void handle(HttpExchange exchange, Handler handler) throws IOException {
		try {
			Session session;
			synchronized (this) {
				session = _sessions.get(getSessionID(exchange));
			}
			if (session == null) {
				exchange.sendResponseHeaders(403, -1);
				return;
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			DataReaderLevel request = null;
			if (body.length > 0) {
				DataReader reader = new DataReader();
				reader.setStream(new ByteArrayInputStream(body));
				request = reader.get();
			}
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			DataWriter writer = new DataWriter();
			writer.setStream(answer);
			DataWriterLevel level = writer.get();
			handler.handle(session, request, level);
			level.release();
			exchange.sendResponseHeaders(200, answer.size());
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer.toByteArray());
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private static String getSessionID(HttpExchange exchange) {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		return cookie != null && cookie.startsWith("JSESSIONID=") ? cookie.substring("JSESSIONID=".length()) : null;
	}

	/** For each request: 1 and the new proxy's ID and data, or an error code and message. */
	private void getData(Session session, DataReaderLevel request, DataWriterLevel answer) throws IOException {
		int count = request.readInt();
		for (int i = 0; i < count; i++) {
			GetDataRequestParamsEx item = GetDataRequestParamsEx.read(request);
			synchronized (this) {
				View view = _views.get(item.viewName);
				if (view == null) {
					answer.putInt(2);
					answer.putString("Неизвестное представление " + item.viewName);
					continue;
				}
				Object paramValue = null;
				for (ParamValue value : item.getParams().getValues())
					if (value.getName().equals(view.param))
						paramValue = value.getValue();
				answer.putInt(1);
				if (item.instanceID == null) {
					String proxyID = UUID.randomUUID().toString();
					session.proxies.put(proxyID, item.viewName);
					session.proxyParams.put(proxyID, paramValue);
					answer.putString(proxyID);
				}
				List<DataItem> rows = new ArrayList<DataItem>();
				for (DataItem row : view.rows)
					if (view.shows(row, paramValue))
						rows.add(row);
				DataWriterLevel level = answer.getWriter().get();
				level.putInt(rows.size());
				for (DataItem row : rows)
					row.write(level);
				level.release();
			}
		}
	}

	/** Waits for changes of the client's proxies, then answers with all of them (or none). */
	private void requestCallback(Session session, DataReaderLevel request, DataWriterLevel answer) throws Exception {
		CallbackRequestData data = new CallbackRequestData();
		data.read(request);
		CallbackResponseData response = new CallbackResponseData();
		synchronized (this) {
			if (data.extraData != null)
				session.lastExtraData = readArgs(data.extraData);
			if (data.closedViews != null)
				for (String proxyID : data.closedViews)
					session.proxies.remove(proxyID);
			long end = System.currentTimeMillis() + _callbackWaitMsec;
			while (session.changes.isEmpty() && System.currentTimeMillis() < end && _sessions.containsValue(session))
				wait(Math.max(1, end - System.currentTimeMillis()));
			response.changes = session.changes.toArray(new CallbackResponseData.Change[0]);
			session.changes.clear();
		}
		response.write(answer);
	}

	/** Values as BinarySerializableArgs writes them: the count, then each one's type code and value. */
	private static Object[] readArgs(byte[] data) throws IOException {
		return BinaryRWHelper.read(data, (BinaryRWHelper.ReadAction<Object[]>) level -> {
			Object[] args = new Object[level.readInt()];
			for (int i = 0; i < args.length; i++)
				args[i] = level.readValue(level.readInt());
			return args;
		});
	}

	/** The values of the last callback extra data a driver's session sent, or null. */
	public synchronized Object[] getLastExtraData(long idDriver) {
		for (Session session : _sessions.values())
			if (session.idDriver == idDriver && session.lastExtraData != null)
				return session.lastExtraData;
		return null;
	}

	/** Applies each change of the transaction and sends it to the clients that have the view open. */
	private void applyUpdates(Session session, DataReaderLevel request, DataWriterLevel answer) throws Exception {
		DataContractBinary[] operations = DataTransaction.read(request);
		RequestResult result = new RequestResult();
		synchronized (this) {
			for (DataContractBinary operation : operations) {
				String viewName = session.proxies.get(operation.getDataProxyID());
				View view = viewName == null ? null : _views.get(viewName);
				for (DataContract.UpdateItem update : view == null ? new DataContract.UpdateItem[0] : operation.getUpdates()) {
					DataItem row = findRow(view, (Long) update.getKeyValues()[0]);
					if (row == null) {
						result.resultCode = 1;
						result.errorMessage = "Запись " + update.getKeyValues()[0] + " не найдена";
						continue;
					}
					if (operation instanceof DataRemove) {
						view.rows.remove(row);
						broadcast(viewName, DeltaRow.UPDATE_KIND_DELETE, row);
						continue;
					}
					for (int f = 0; f < update.getIsChanged().length; f++)
						if (update.getIsChanged()[f]) {
							Field field = view.itemClass.getField(view.fields[f]);
							field.set(row, update.getNewValues()[f]);
						}
					broadcast(viewName, DeltaRow.UPDATE_KIND_UPDATE, row);
				}
				if (view == null) {
					result.resultCode = 1;
					result.errorMessage = "Представление " + operation.getDataProxyID() + " не открыто";
				}
			}
		}
		result.write(answer);
	}

	/** Calls each method by its name; an unknown one answers with an error. */
	private void remoteCall(Session session, DataReaderLevel request, DataWriterLevel answer) throws Exception {
		int count = request.readInt();
		for (int i = 0; i < count; i++) {
			request.readUUID();
			String methodName = request.readString();
			ParamValue[] params = RemoteCall.readValues(request);
			Method method = _methods.get(methodName);
			if (method == null) {
				RemoteCall.writeResult(answer, 1, "Метод " + methodName + " не поддерживается", null, null);
				continue;
			}
			ParamValue[] results;
			byte[] rawData;
			try {
				synchronized (this) {
					session.rawData = null;
					results = method.call(session, params);
					rawData = session.rawData;
				}
			} catch (IllegalArgumentException | IllegalStateException e) {
				RemoteCall.writeResult(answer, 1, e.getMessage(), null, null);
				continue;
			}
			RemoteCall.writeResult(answer, 0, null, results, rawData);
		}
	}

	private void logout(Session session, DataReaderLevel request, DataWriterLevel answer) {
		synchronized (this) {
			_sessions.values().remove(session);
			notifyAll();
		}
	}

	private ParamValue[] addChatMessage(Session session, ParamValue[] params) throws IOException {
		ChatMessage message = new ChatMessage();
		message.Name = (String) params[0].getValue();
		message.Date = new Date();
		message.IsIncoming = false;
		message.MessageType = ChatMessage.Type.Message;
		insertRow("Taxi.Terminal.Chat", message);
		return new ParamValue[] { new ParamValue("Result", message.ID) };
	}

	private JsonNode getDriver(Session session) {
		for (JsonNode driver : _data.get("drivers"))
			if (driver.get("id").asLong() == session.idDriver)
				return driver;
		throw new IllegalStateException("No driver " + session.idDriver);
	}

	private static ParamValue[] result(Object value) {
		return new ParamValue[] { new ParamValue("Result", value) };
	}

	/** Applies a markup (IDMarkup) to the driver's current order, removable by him. */
	private ParamValue[] addMarkup(Session session, ParamValue[] params) throws IOException {
		Order order = findCurrentOrder(session.idDriver);
		long idMarkup = ((Number) params[0].getValue()).longValue();
		if (order == null || findRow(_views.get("Taxi.Markups"), idMarkup) == null)
			throw new IllegalArgumentException("No order or no markup " + idMarkup);
		ActiveMarkup markup = new ActiveMarkup();
		markup.IDMarkup = idMarkup;
		markup.ViewOnTerminal = true;
		markup.CanDelete = true;
		insertRow("Taxi.Markups.Active", markup, order.ID);
		return result(markup.ID);
	}

	/** Removes a markup of an order (IDMarkup: the ID of its row in Taxi.Markups.Active). */
	private ParamValue[] removeMarkup(Session session, ParamValue[] params) throws IOException {
		DataItem row = findRow(_views.get("Taxi.Markups.Active"), ((Number) params[0].getValue()).longValue());
		if (row != null)
			removeRow("Taxi.Markups.Active", row);
		return result(row != null);
	}

	/** The after-logon data of the session's driver, for a reconnect (its /Login asks for none). */
	private ParamValue[] getAfterLogonInfo(Session session, ParamValue[] params) throws IOException {
		return result(getAfterLogonData(getDriver(session)));
	}

	private static final String ORDERS = "Taxi.Terminal.Orders";

	private Order findCurrentOrder(long idDriver) {
		for (DataItem row : _views.get(ORDERS).rows) {
			Order order = (Order) row;
			if (order.IDDriver != null && order.IDDriver == idDriver && Order.States.isActive(order.State))
				return order;
		}
		return null;
	}

	/** The session driver's current order; a call without one is refused. */
	private Order currentOrder(Session session) {
		Order order = findCurrentOrder(session.idDriver);
		if (order == null)
			throw new IllegalStateException("У водителя нет текущего заказа");
		return order;
	}

	/** The order's data in the data file: what the view's rows don't hold (phone, tariff). */
	private JsonNode getOrderData(long id) {
		for (JsonNode row : _data.get("views").get(ORDERS).get("rows"))
			if (row.get("ID").asLong() == id)
				return row;
		return null;
	}

	/** The value of the parameter with the name, or null. */
	private static Object param(ParamValue[] params, String name) {
		for (ParamValue param : params)
			if (param.getName().equals(name))
				return param.getValue();
		return null;
	}

	/** The order in its new state, sent to the clients. */
	private void setState(Order order, int state) throws IOException {
		order.State = state;
		order.StateChangeTime = new Date();
		broadcast(ORDERS, DeltaRow.UPDATE_KIND_UPDATE, order);
	}

	/** The group the driver belongs to, or none. */
	private ParamValue[] getDefaultGroupID(Session session, ParamValue[] params) {
		for (JsonNode group : _data.get("groups"))
			for (JsonNode driver : group.get("drivers"))
				if (driver.asLong() == session.idDriver)
					return new ParamValue[] { new ParamValue("Result", group.get("ID").asLong()) };
		return new ParamValue[] { new ParamValue("Result", null) };
	}

	/**
	 * IDOrder, IDArrivalTime (minutes till delivery, or none): an order in distribution becomes the
	 * current order of a driver who has none.
	 */
	private ParamValue[] getOrderFromDistribution(Session session, ParamValue[] params) throws IOException {
		Order order = (Order) findRow(_views.get(ORDERS), (Long) param(params, "IDOrder"));
		if (order == null || order.State != Order.States.InDistribution || order.IDDriver != null)
			throw new IllegalStateException("Заказ уже недоступен");
		if (findCurrentOrder(session.idDriver) != null)
			throw new IllegalStateException("У водителя уже есть текущий заказ");
		Long minutes = (Long) param(params, "IDArrivalTime");
		order.IDDriver = session.idDriver;
		order.DeliveryTime = minutes == null ? order.DeliveryTime : new Date(System.currentTimeMillis() + minutes * 60000);
		setState(order, Order.States.MovingTo);
		return new ParamValue[] { new ParamValue("Result", true) };
	}

	/**
	 * IDOrder: the driver's current order's tariff (an AcceptedOrderInfo in Data, its version), the
	 * client's phone and the driver's rights on it (orderRights of the data file).
	 */
	private ParamValue[] getAcceptedOrderInfo(Session session, ParamValue[] params) throws IOException {
		Order order = currentOrder(session);
		if (order.ID != (Long) param(params, "IDOrder"))
			throw new IllegalStateException("Заказ не является текущим");
		JsonNode data = getOrderData(order.ID);
		List<ParamValue> results = new ArrayList<ParamValue>();
		for (JsonNode tariff : _data.get("tariffs"))
			if (data != null && tariff.get("ID").asLong() == data.path("IDTariff").asLong()) {
				results.add(new ParamValue("TariffVersion", tariff.get("Version").asInt()));
				results.add(new ParamValue("Data", BinaryRWHelper.write(new AcceptedOrderInfo(order.ID, createTariff(tariff)))));
			}
		results.add(new ParamValue("ClientPhone", data == null ? null : data.path("ClientPhone").asText(null)));
		for (Iterator<Map.Entry<String, JsonNode>> i = _data.get("orderRights").fields(); i.hasNext();) {
			Map.Entry<String, JsonNode> right = i.next();
			results.add(new ParamValue(right.getKey(), right.getValue().asBoolean()));
		}
		return results.toArray(new ParamValue[0]);
	}

	/**
	 * A tariff of the data file: its waiting, minimum and rounding, and an area condition for each of
	 * its areas, counting kilometres after the first KmMin and minutes.
	 */
	private static TaxTariffV2 createTariff(JsonNode data) {
		TaxTariffV2 tariff = data.get("Version").asInt() == 3 ? new TaxTariffV3() : new TaxTariffV2(true);
		tariff.ID = data.get("ID").asLong();
		tariff.Name = data.get("Name").asText();
		tariff.MinSum = data.path("MinSum").asDouble();
		tariff.WaitMin = data.path("WaitMin").asInt();
		tariff.WaitInterval = data.path("WaitInterval").asInt(1);
		tariff.WaitCost = data.path("WaitCost").asDouble();
		tariff.WaitMethod = data.path("WaitMethod").asInt();
		tariff.RoundMethod = data.path("RoundMethod").asInt();
		tariff.PrecisionType = data.path("PrecisionType").asInt();
		TaxConditionV2 root = tariff instanceof TaxTariffV3 ? new TaxConditionV3() : new TaxConditionV2();
		List<ITaxCondition> areas = new ArrayList<ITaxCondition>();
		for (JsonNode areaData : data.get("areas")) {
			TaxConditionV2 area = root instanceof TaxConditionV3 ? new TaxConditionV3((TaxConditionV3) root) : new TaxConditionV2(root);
			area.ConditionType = TaxConditionV2.TaxConditionTypes.Area;
			area.ID = areaData.get("ID").asLong();
			area.Name = areaData.get("Name").asText();
			TaxCounterV2 km = tariff instanceof TaxTariffV3 ? new TaxCounterV3() : new TaxCounterV2();
			km.Name = "Км";
			km.Cost = areaData.get("KmCost").asDouble();
			km.Min = areaData.path("KmMin").asDouble();
			TaxCounterV2 minutes = tariff instanceof TaxTariffV3 ? new TaxCounterV3() : new TaxCounterV2();
			minutes.Name = "Время";
			minutes.IsTime = true;
			minutes.Cost = areaData.get("MinuteCost").asDouble();
			area.Counters = new ITaxCounter[] { km, minutes };
			area.Children = new ITaxCondition[0];
			areas.add(area);
		}
		root.Children = areas.toArray(new ITaxCondition[0]);
		tariff.RootCondition = root;
		return tariff;
	}

	/**
	 * State (4 waiting: the client is notified; 5 running, with IDArrivalTime, minutes of the trip,
	 * and IDParking, where it ends; 6 standby; 9 refused) of the driver's current order.
	 */
	private ParamValue[] setOrderState(Session session, ParamValue[] params) throws IOException {
		Order order = currentOrder(session);
		int state = (Integer) param(params, "State");
		switch (state) {
			case Order.States.Waiting:
				if (order.State != Order.States.MovingTo)
					throw new IllegalStateException("Недопустимая смена состояния заказа");
				order.NotifyResult = 1;
				break;
			case Order.States.Running:
				if (order.State != Order.States.MovingTo && order.State != Order.States.Waiting && order.State != Order.States.Standby)
					throw new IllegalStateException("Недопустимая смена состояния заказа");
				Long minutes = (Long) param(params, "IDArrivalTime");
				if (minutes != null)
					order.FinishTime = new Date(System.currentTimeMillis() + minutes * 60000);
				if (param(params, "IDParking") != null)
					order.IDParking = (Long) param(params, "IDParking");
				break;
			case Order.States.Standby:
				if (order.State != Order.States.Running)
					throw new IllegalStateException("Недопустимая смена состояния заказа");
				break;
			case Order.States.Refused:
				if (order.State != Order.States.MovingTo && order.State != Order.States.Waiting)
					throw new IllegalStateException("Недопустимая смена состояния заказа");
				break;
			default:
				throw new IllegalStateException("Недопустимая смена состояния заказа");
		}
		setState(order, state);
		return new ParamValue[] { new ParamValue("Result", true) };
	}

	/** Cost (the taximeter's fare; none for an order of a fixed cost): the trip is over, to be paid. */
	private ParamValue[] fixOrder(Session session, ParamValue[] params) throws IOException {
		Order order = currentOrder(session);
		if (order.State != Order.States.Running && order.State != Order.States.Standby)
			throw new IllegalStateException("Заказ не выполняется");
		if (param(params, "Cost") != null)
			order.Cost = (Double) param(params, "Cost");
		setState(order, Order.States.Payment);
		return new ParamValue[] { new ParamValue("Result", order.Cost) };
	}

	/** Cost: the new cost of the fixed order. */
	private ParamValue[] setOrderCost(Session session, ParamValue[] params) throws IOException {
		Order order = currentOrder(session);
		if (order.State != Order.States.Payment)
			throw new IllegalStateException("Стоимость заказа ещё не определена");
		order.Cost = (Double) param(params, "Cost");
		broadcast(ORDERS, DeltaRow.UPDATE_KIND_UPDATE, order);
		return new ParamValue[] { new ParamValue("Result", true) };
	}

	/** IsPaid: the order closes as paid or not; the driver is free. */
	private ParamValue[] closeOrder(Session session, ParamValue[] params) throws IOException {
		Order order = currentOrder(session);
		if (order.State != Order.States.Payment && order.State != Order.States.Running)
			throw new IllegalStateException("Заказ не может быть закрыт");
		setState(order, Boolean.TRUE.equals(param(params, "IsPaid")) ? Order.States.ClosedPaid : Order.States.ClosedUnpaid);
		return new ParamValue[] { new ParamValue("Result", true) };
	}

	/**
	 * The parkings, each with its cars (the drivers whose current parking it is), as raw data; the
	 * session driver's current parking as IDCurrentParking.
	 */
	private ParamValue[] getParkings(Session session, ParamValue[] params) throws IOException {
		JsonNode parkings = _data.get("parkings");
		ParkingInfo[] items = new ParkingInfo[parkings.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = _mapper.convertValue(parkings.get(i), ParkingInfo.class);
			items[i].CarCount = 0;
			for (JsonNode driver : _data.get("drivers"))
				if (driver.has("parking") && driver.get("parking").asLong() == items[i].ID)
					items[i].CarCount++;
		}
		session.rawData = BinaryRWHelper.write(level -> {
			ArraySerializer.write(items, level);
			return true;
		});
		JsonNode driver = findDriver(session.idDriver);
		return driver.has("parking") ? new ParamValue[] { new ParamValue("IDCurrentParking", driver.get("parking").asLong()) } : new ParamValue[0];
	}

	/** ID, Name: the driver stands at the parking. */
	private ParamValue[] setParking(Session session, ParamValue[] params) {
		((ObjectNode) findDriver(session.idDriver)).put("parking", (Long) params[0].getValue());
		return new ParamValue[0];
	}

	/**
	 * The driver's plans as raw data: the active one, the purchased ones (but the active) and the
	 * others of tariffPlans, available.
	 */
	private ParamValue[] getTariffs(Session session, ParamValue[] params) throws IOException {
		JsonNode driver = findDriver(session.idDriver);
		TariffsPlanInfo info = new TariffsPlanInfo();
		List<NamedItem> purchased = new ArrayList<NamedItem>();
		List<NamedItem> available = new ArrayList<NamedItem>();
		for (NamedItem plan : getNamedItems("tariffPlans"))
			if (driver.has("activePlan") && driver.get("activePlan").asLong() == plan.ID)
				info.ActivetedPlan = plan;
			else if (indexOf(getPurchasedPlans(driver), plan.ID) >= 0)
				purchased.add(plan);
			else
				available.add(plan);
		info.PurchasedPlanList = purchased.toArray(new NamedItem[0]);
		info.TariffPlanList = available.toArray(new NamedItem[0]);
		session.rawData = BinaryRWHelper.write(info);
		return new ParamValue[0];
	}

	/** IDTariff: the plan is added to the purchased ones (the active one stays). */
	private ParamValue[] buyTariffPlan(Session session, ParamValue[] params) throws IOException {
		JsonNode driver = findDriver(session.idDriver);
		long id = (Long) params[0].getValue();
		if (indexOf(getPurchasedPlans(driver), id) < 0 && driver.path("activePlan").asLong(-1) != id)
			getPurchasedPlans(driver).add(id);
		return getTariffs(session, params);
	}

	/** IDTariff: a purchased plan becomes the active one; the one active before goes back to the purchased. */
	private ParamValue[] setActivePlan(Session session, ParamValue[] params) throws IOException {
		ObjectNode driver = (ObjectNode) findDriver(session.idDriver);
		ArrayNode purchased = getPurchasedPlans(driver);
		int index = indexOf(purchased, (Long) params[0].getValue());
		if (index >= 0) {
			purchased.remove(index);
			if (driver.has("activePlan"))
				purchased.add(driver.get("activePlan").asLong());
			driver.put("activePlan", (Long) params[0].getValue());
		}
		return getTariffs(session, params);
	}

	private static ArrayNode getPurchasedPlans(JsonNode driver) {
		return driver.has("purchasedPlans") ? (ArrayNode) driver.get("purchasedPlans") : ((ObjectNode) driver).putArray("purchasedPlans");
	}

	private static int indexOf(ArrayNode ids, long id) {
		for (int i = 0; i < ids.size(); i++)
			if (ids.get(i).asLong() == id)
				return i;
		return -1;
	}

	private static DataItem findRow(View view, long id) {
		for (DataItem row : view.rows)
			if (row.ID == id)
				return row;
		return null;
	}

	/** Queues the change for each session that has the view open, and wakes the waiting callbacks. */
	private void broadcast(String viewName, int kind, DataItem row) throws IOException {
		View view = _views.get(viewName);
		for (Session session : _sessions.values())
			for (Map.Entry<String, String> proxy : session.proxies.entrySet())
				if (proxy.getValue().equals(viewName) && view.shows(row, session.proxyParams.get(proxy.getKey()))) {
					CallbackResponseData.Change change = new CallbackResponseData.Change();
					change.proxyID = proxy.getKey();
					change.row = new DeltaRow() {
						@Override
						protected void putInsert(DataWriterLevel data) throws IOException {
							row.write(data);
						}

						@Override
						protected void putUpdate(DataWriterLevel data) throws IOException {
							data.putBool(false);
							row.write(data);
						}
					};
					change.row.keyValues = new long[] { row.ID };
					change.row.isInsert = kind == DeltaRow.UPDATE_KIND_INSERT;
					change.row.isUpdate = kind == DeltaRow.UPDATE_KIND_UPDATE;
					change.row.isDelete = kind == DeltaRow.UPDATE_KIND_DELETE;
					session.changes.add(change);
				}
		notifyAll();
	}
}
