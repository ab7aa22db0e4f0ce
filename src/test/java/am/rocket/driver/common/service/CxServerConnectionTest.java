/*
 * Runs a CxMainService's server connection against a local TaxiServer that is started from a JSON
 * data file. Each test gets a fresh server and a service whose session is opened directly on that
 * server, so no logon exchange takes place. Loads go through the connection's data proxy
 * repository, updates through the loaded set's owner, and remote calls through startRemoteCall.
 * Results arrive on callbacks, so tests store them in AtomicReferences or a synchronized list and
 * poll with waitFor. Two helpers post raw requests through RequestHelper to see HTTP error codes,
 * read timeouts and the repeat switch.
 */
package am.rocket.driver.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.rocket.driver.common.data.DataActionCallback;
import am.rocket.driver.common.http.CxBinaryHttpRequest;
import am.rocket.driver.common.http.CxRequestResult;
import am.rocket.driver.common.http.RequestHelper;
import am.rocket.driver.taxi.driver.data.ChatMessagesSet;
import am.rocket.stubs.TaxiServer;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.cylevel.cx.crossplatform.data.binary.CommonTypeCodes;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyFactory;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataTransaction;
import ru.cylevel.cx.crossplatform.data.binary.DataTransactionAction;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.binary.SimpleDataContract;
import ru.cylevel.cx.crossplatform.data.communication.CallbackRequestData;
import ru.cylevel.cx.crossplatform.data.communication.RemoteCall;
import ru.cylevel.cx.crossplatform.taxi.data.ChatMessage;

/**
 * The client data path against the taxi server stand-in: /GetData, /RequestCB, /ApplyUpdates,
 * /RemoteCall, and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class CxServerConnectionTest {

	/** The chat data set, its one changeable field being the text. */
	public static class ChatSet extends ChatMessagesSet {
		/**
		 * The single entry makes field index 0, the one every SimpleDataContract below writes, a
		 * string.
		 */
		@Override public int[] getFieldsTypes() { return new int[] { CommonTypeCodes.STRING }; }
	}

	/**
	 * The factory ignores the requested type, so every set these tests load, the markups included,
	 * is built as a ChatSet. Callback requests carry no extra data.
	 */
	private static final ApplicationServiceContent CONTENT = new ApplicationServiceContent() {
		@Override public DataProxyFactory getFactory() { return type -> new ChatSet(); }
		@Override public byte[] getCallbackRequestExtraData() { return null; }
		@Override public CallbackRequestData create() { return new CallbackRequestData(); }
	};

	/**
	 * Both fields are replaced in setUp before each test and released in tearDown.
	 */
	private TaxiServer _server;
	private CxMainService _service;

	@Before
	public void setUp() throws Exception {
		// Port 0 is passed and the port actually used is read back with getPort wherever a URL is
		// built.
		_server = new TaxiServer(0, new File("stubs/data/taxi-server.json"));
		// A short callback wait keeps held /RequestCB answers quick; the timeout test raises it
		// above its own request timeout.
		_server.setCallbackWait(300);
		_server.start();
		_service = Robolectric.setupService(CxMainService.class);
		// The session comes straight from openSession, and the address is a bare host:port with no
		// scheme.
		_service.setup(_server.openSession("driver17", "secret"), "127.0.0.1:" + _server.getPort(), new Date(), "driver17", "secret", 0, CONTENT);
	}

	@After
	public void tearDown() throws IOException {
		_service.getConnection().close();
		_server.stop();
	}

	/**
	 * Polls up to 500 times with 20 ms sleeps, about 10 s, idling the main looper each round so
	 * that callbacks posted to it run. The final assertion fails the test if the condition never
	 * held. It is public because other test classes import it.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Returns the set handed to onSuccess. The set stays live, so rows the server inserts later
	 * show up in it without another load.
	 */
	private ChatSet loadChat() throws InterruptedException {
		AtomicReference<ChatSet> loaded = new AtomicReference<ChatSet>();
		_service.getConnection().getDataProxyRepository().load("Taxi.ChatMessage", "Taxi.Terminal.Chat", false, null,
				new DataActionCallback<ChatSet>() {
					@Override public void onSuccess(ChatSet result) { loaded.set(result); }
				});
		waitFor(() -> loaded.get() != null);
		return loaded.get();
	}

	/**
	 * Each call gets a random UUID. A result keeps only its first value, and an error keeps
	 * "message|isConnectionError", so one string comparison checks both, e.g. "…не
	 * поддерживается|false".
	 */
	private RemoteCall call(String method, AtomicReference<Object> answer, ParamValue... params) {
		return new RemoteCall(UUID.randomUUID(), method, params) {
			@Override public void processResult(ParamValue[] values, byte[] rawData) { answer.set(values[0].getValue()); }
			@Override public void processError(String message, boolean isConnectionError) { answer.set(message + "|" + isConnectionError); }
		};
	}

	@Test
	public void loadsReceivesChangesAppliesUpdatesAndCalls() throws Exception {
		ChatSet chat = loadChat();
		// The data file holds a single chat row, with ID 1.
		assertEquals(1, chat.size());
		assertEquals("Добрый день! Заказы у вокзала.", ((ChatMessage) chat.getDataItemByID(1)).Name);

		ChatMessage message = new ChatMessage();
		message.Name = "Пробка на мосту";
		message.Date = new Date();
		// insertRow gives the message the ID read back below, and the row reaches the loaded set
		// with no reload.
		_server.insertRow("Taxi.Terminal.Chat", message);
		waitFor(() -> chat.size() == 2);
		assertEquals("Пробка на мосту", ((ChatMessage) chat.getDataItemByID(message.ID)).Name);

		DataTransaction transaction = new DataTransaction();
		// Sets field 0 of row 1 to the new text.
		transaction.addOperation(new SimpleDataContract(chat, chat.getDataItemByID(1), 0, "Заказы у аэропорта"));
		AtomicReference<Object> applied = new AtomicReference<Object>();
		chat.getOwner().applyUpdates(transaction, new DataTransactionAction() {
			@Override public void onSuccess(DataTransaction t) { applied.set(true); }
			@Override public void onError(DataTransaction t, String text, boolean isConnectionError) { applied.set(text); }
		});
		waitFor(() -> applied.get() != null);
		assertEquals(true, applied.get());
		// The server's row changes as soon as the success callback has run, while the local set
		// catches up asynchronously, hence the wait that follows.
		assertEquals("Заказы у аэропорта", ((ChatMessage) _server.getRows("Taxi.Terminal.Chat").get(0)).Name);
		waitFor(() -> "Заказы у аэропорта".equals(((ChatMessage) chat.getDataItemByID(1)).Name));

		AtomicReference<Object> answer = new AtomicReference<Object>();
		_service.getConnection().startRemoteCall(_service, call("Taxi.AddChatMessage", answer, new ParamValue("TEXT", "Еду")));
		// The call's result is the new row's ID as a Long, and that row also arrives in the set,
		// taking it to 3.
		waitFor(() -> answer.get() != null && chat.size() == 3);
		assertEquals("Еду", ((ChatMessage) chat.getDataItemByID((Long) answer.get())).Name);

		// Cleared so that the wait sees only the next call's answer.
		answer.set(null);
		_service.getConnection().startRemoteCall(_service, call("Taxi.NoSuchMethod", answer));
		waitFor(() -> answer.get() != null);
		assertEquals("Метод Taxi.NoSuchMethod не поддерживается|false", answer.get());
	}

	@Test
	public void updateOfAMissingRowIsRefused() throws Exception {
		ChatSet chat = loadChat();
		ChatMessage gone = new ChatMessage();
		// No row with this ID exists on the server, so the update is answered with an error rather
		// than a connection failure.
		gone.ID = 999;
		DataTransaction transaction = new DataTransaction();
		transaction.addOperation(new SimpleDataContract(chat, gone, 0, "?"));
		AtomicReference<Object> applied = new AtomicReference<Object>();
		chat.getOwner().applyUpdates(transaction, new DataTransactionAction() {
			@Override public void onSuccess(DataTransaction t) { applied.set(true); }
			@Override public void onError(DataTransaction t, String text, boolean isConnectionError) { applied.set(text + "|" + isConnectionError); }
		});
		waitFor(() -> applied.get() != null);
		assertEquals("Запись 999 не найдена|false", applied.get());
	}

	/** A request that asks for an answer, as the service's tasks send them. */
	private CxRequestResult<Object> post(String path, String sessionID, int timeout) {
		AtomicReference<String> handled = new AtomicReference<String>();
		// processPost returns the finished result directly. Each outcome maps to a distinct
		// string: success "ok", an HTTP error "error <code>", a read timeout "timeout".
		CxRequestResult<Object> result = RequestHelper.processPost(_service, new CxBinaryHttpRequest<Object>(() -> sessionID) {
			@Override public String getUrl() { return "http://127.0.0.1:" + _server.getPort() + path; }
			@Override public int getRequestTimeout() { return timeout; }
			@Override protected void writeParamsData(DataWriterLevel writer) throws IOException { new CallbackRequestData().write(writer); }
			@Override protected Object handleResponseSuccess(DataReaderLevel reader) { return "ok"; }
			@Override public Object handleErrorResponse(int code) { return "error " + code; }
			@Override public Object handleReadTimeout(Throwable e) { return "timeout"; }
		});
		return result;
	}

	@Test
	public void answerWithoutDataIsSentOnceWhenRepeatsAreOn() throws Exception {
		// A second session of its own, so logging it out leaves the service's session open.
		String session = _server.openSession("driver17", "secret");
		// The repeat switch is static, so the finally block turns it off again for later tests.
		RequestHelper.setCanRepeatRequest(true);
		try {
			CxRequestResult<Object> logout = RequestHelper.processPost(_service, new CxBinaryHttpRequest<Object>(() -> session) {
				@Override public String getUrl() { return "http://127.0.0.1:" + _server.getPort() + "/Logout"; }
				@Override public int getAttemptsCount() { return 3; }
				// With no parameters and no result data, the success answer has an empty body;
				// even with 3 attempts allowed it must be sent once.
				@Override public boolean hasParametersData() { return false; }
				@Override public boolean hasResultData() { return false; }
				@Override protected void writeParamsData(DataWriterLevel writer) { }
				@Override protected Object handleResponseSuccess(DataReaderLevel reader) { return "ok"; }
				@Override public Object handleErrorResponse(int code) { return "error " + code; }
			});
			// a second send would find the session closed
			assertEquals("ok", logout.getContent());
		} finally {
			RequestHelper.setCanRepeatRequest(false);
		}
	}

	/** Three loads: the first one's GetData runs, the second waits in the queue, the third is its clone. */
	private List<Object> loadThrice(String first, String then, Runnable meanwhile) throws InterruptedException {
		// Synchronized so that callbacks adding from other threads do not race.
		List<Object> heard = Collections.synchronizedList(new ArrayList<Object>());
		DataActionCallback<ChatSet> callback = new DataActionCallback<ChatSet>() {
			// Success records the set's size and an error records its message, so the expected
			// lists mix numbers and strings.
			@Override public void onSuccess(ChatSet result) { heard.add(result.size()); }
			@Override public void onError(boolean isNetworkError, String message) { heard.add(message); }
		};
		DataProxyRepositoryHttp repository = _service.getConnection().getDataProxyRepository();
		repository.load("Taxi.ChatMessage", first, false, null, callback);
		repository.load("Taxi.ChatMessage", then, false, null, callback);
		repository.load("Taxi.ChatMessage", then, false, null, callback);
		// Runs after all three loads are queued but before any result is awaited.
		meanwhile.run();
		waitFor(() -> heard.size() == 3);
		return heard;
	}

	@Test
	public void queuedLoadAndItsCloneMetByTheFinishedLoad() throws Exception {
		// All three callbacks see the one row the first GetData returned.
		assertEquals(Arrays.asList(1, 1, 1), loadThrice("Taxi.Terminal.Chat", "Taxi.Terminal.Chat", () -> { }));
	}

	@Test
	public void queuedLoadAndItsCloneFailWithTheGetData() throws Exception {
		// With the server already down, the first GetData fails and both waiting loads get its
		// error.
		_server.stop();
		assertEquals(Collections.nCopies(3, "Ошибка подключения"), loadThrice("Taxi.Terminal.Chat", "Taxi.Terminal.Chat", () -> { }));
	}

	@Test
	public void queuedLoadAndItsCloneRefusedOffline() throws Exception {
		String refused = "Отсутствует подключение к серверу";
		// The first load uses the chat source and goes through. The other two ask for Taxi.Markups
		// and are still queued when connectionLost runs, so both are refused.
		assertEquals(Arrays.asList(1, refused, refused), loadThrice("Taxi.Terminal.Chat", "Taxi.Markups", () -> _service.getConnection().connectionLost()));
	}

	@Test
	public void httpErrorTimeoutAndLostConnection() throws Exception {
		// An unknown session is answered with 403, which handleErrorResponse turns into the
		// content, with result code 2.
		CxRequestResult<Object> refused = post("/RequestCB", "unknown-session", 5000);
		assertEquals(2, refused.getResult());
		assertEquals(403, refused.getResponseCode());
		assertEquals("error 403", refused.getContent());

		// The server holds the callback for 3000 ms while the request gives up after 200 ms, so
		// handleReadTimeout supplies the content and the result code is 3.
		_server.setCallbackWait(3000);
		CxRequestResult<Object> late = post("/RequestCB", _server.openSession("driver17", "secret"), 200);
		assertEquals(3, late.getResult());
		assertEquals("timeout", late.getContent());

		CxServerConnection connection = _service.getConnection();
		// The connection notices the stopped server by itself, and its repository reports offline
		// as well.
		_server.stop();
		waitFor(() -> !connection.isOnline());
		assertFalse(connection.getDataProxyRepository().isOnline());

		AtomicReference<Object> answer = new AtomicReference<Object>();
		// Offline, startRemoteCall returns false and calls processError before returning, with
		// isConnectionError true, so no wait is needed.
		assertFalse(connection.startRemoteCall(_service, call("Taxi.AddChatMessage", answer, new ParamValue("TEXT", "?"))));
		assertEquals("Отсутствует подключение к серверу|true", answer.get());
	}
}
