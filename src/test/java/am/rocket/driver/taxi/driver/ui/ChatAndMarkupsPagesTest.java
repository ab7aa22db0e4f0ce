/*
 * Drives pages of MainTabs against a local taxi server. setUp starts the server, routes the app's
 * bind to a CxMainService and waits until ServiceHelper holds the connection. Each test logs in
 * through open, which builds MainTabs, clicks a home menu item and returns that page's view. Lists
 * are read by rendering each adapter position, and fare switches to the current order page and
 * back. InternalClock fixes the time for time-based fares and is reset in tearDown.
 */
package am.rocket.driver.taxi.driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.rocket.driver.R;
import am.rocket.driver.common.data.ParameterValuesParcelable;
import am.rocket.driver.RocketDriverApp;
import am.rocket.driver.common.service.CxMainService;
import am.rocket.driver.common.service.CxServerConnection;
import am.rocket.driver.common.service.CxService;
import am.rocket.driver.common.service.CxServiceLogonCallback;
import am.rocket.driver.common.ui.CxStaticTabsAdapter;
import am.rocket.driver.common.ui.CxViewPage;
import am.rocket.driver.common.ui.MainTabs;
import am.rocket.driver.common.ui.ServiceHelper;
import am.rocket.stubs.TaxiServer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.ChatMessage;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.utils.ActionCallback;

/**
 * J11 chat and J12 markups: the pages opened from the home menu of MainTabs, their data loaded
 * through the service from the taxi server stand-in, the server's changes shown as they come, also
 * after leaving a page and coming straight back; the current order's markups in its fare (J10).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatAndMarkupsPagesTest {

	private RocketDriverApp _app;
	private TaxiServer _taxi;
	private CxMainService _service;
	/**
	 * Set by open and used afterwards by page and fare.
	 */
	private CxStaticTabsAdapter _tabs;

	@Before
	public void setUp() throws Exception {
		_app = RocketDriverApp.i();
		_taxi = new TaxiServer(0, new File("stubs/data/taxi-server.json"));
		_taxi.setCallbackWait(300);
		_taxi.start();
		_service = Robolectric.setupService(CxMainService.class);
		// The shadow hands this service's binder to any bind for CxMainService, so ServiceHelper
		// connects to it.
		shadowOf(_app).setComponentNameAndServiceForBindService(new ComponentName(_app, CxMainService.class), _service.onBind(null));
		// Both callbacks are empty, and readiness is checked through hasServiceConnection instead.
		ServiceHelper.createServiceConnection(_app, false, new ActionCallback<CxService, CxException>() {
			@Override public void onSuccess(CxService result) {}
			@Override public void onError(CxException error) {}
		});
		waitFor(ServiceHelper::hasServiceConnection);
	}

	@After
	public void tearDown() throws Exception {
		// The clock is reset first, so a failure in the steps below cannot leave it fixed for
		// later tests.
		InternalClock.setNow(null);
		// the session ends (and its GPS with it) on the service's thread
		ServiceHelper.getService().disconnect();
		shadowOf(Looper.getMainLooper()).idle();
		ServiceHelper.closeServiceConnection(_app);
		_taxi.stop();
	}

	/**
	 * Up to 1500 rounds of 10 ms, about 15 s, then it asserts.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The driver logged in through the service, the tabs opened on the page of the home menu's item. */
	View open(String login, String menuItem) throws Exception {
		String[] result = new String[1];
		ServiceHelper.getService().connect("http://127.0.0.1:" + _taxi.getPort(), null, login, "secret", new CxServiceLogonCallback.Stub() {
			@Override public void processOK() { result[0] = "OK"; }
			@Override public void processUpdateRequired() { result[0] = "UPDATE"; }
			@Override public void processInvalidPassword() { result[0] = "PASSWORD"; }
			@Override public void processError(String message) { result[0] = message; }
			@Override public void processSecondLogon(String message) { result[0] = message; }
		});
		// Only "OK" ends the wait; any other outcome makes the assertion time out.
		waitFor(() -> "OK".equals(result[0]));
		MainTabs main = Robolectric.buildActivity(MainTabs.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The content and its tabs adapter are private and are read by reflection.
		UIContent content = ReflectionHelpers.getField(main, "_content");
		ListView menu = (ListView) content.getPageHome().getView().findViewById(R.id.listView);
		// Every menu row is rendered and the one whose text matches is clicked. With no match the
		// shown page stays, and the tab label check below fails.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View item = menu.getAdapter().getView(i, null, menu);
			if (menuItem.equals(text(item, R.id.cx_list_item_text)))
				item.performClick();
		}
		_tabs = ReflectionHelpers.getField(content, "_tabsAdapter");
		CxViewPage page = _tabs.getCurrentPage();
		assertEquals(menuItem, page.getTabLabel().toString());
		return page.getView();
	}

	@Test
	public void chatShowsMessagesSendsOneAndFillsATemplate() throws Exception {
		// the stand-in's own callback wait: the released set is still to be closed on the server
		_taxi.setCallbackWait(20000);
		View page = open("driver17", "Сообщения");
		ListView list = (ListView) page.findViewById(R.id.chat_messages_list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Добрый день! Заказы у вокзала.", rows(list, R.id.message_text).get(0));
		CxServerConnection connection = _service.getConnection();

		// to the orders and straight back
		CxViewPage chat = _tabs.getCurrentPage();
		// Leaving for the orders page and coming back must still show the message.
		_tabs.setCurrentPage(page("Заказы"));
		shadowOf(Looper.getMainLooper()).idle();
		_tabs.setCurrentPage(chat);
		waitFor(() -> list.getAdapter().getCount() == 1);

		EditText edit = (EditText) page.findViewById(R.id.chat_message_text);
		edit.setText("Еду на вокзал");
		page.findViewById(R.id.chat_btn_send).performClick();
		// Sending clears the field at once, before the message is back from the server.
		assertEquals("", edit.getText().toString());
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Еду на вокзал", rows(list, R.id.message_text).get(1));
		ChatMessage message = new ChatMessage();
		message.Name = "Вокзал, заказ у главного входа";
		message.IsIncoming = true;
		message.MessageType = ChatMessage.Type.Message;
		_taxi.insertRow("Taxi.Terminal.Chat", message);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("Вокзал, заказ у главного входа", rows(list, R.id.message_text).get(2));
		// Leaving the page and returning kept the same connection, and it is still online.
		assertTrue(_service.getConnection() == connection && connection.isOnline());

		page.findViewById(R.id.chat_btn_templates).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Стою в пробке", edit.getText().toString());
	}

	/**
	 * Throws with the missing label so a failure names it.
	 */
	CxViewPage page(String label) {
		for (CxViewPage page : _tabs.getPages())
			if (label.equals(page.getTabLabel().toString()))
				return page;
		throw new AssertionError(label);
	}

	/** The fare that the current order page shows, then back to the page that was shown. */
	String fare() {
		CxViewPage shown = _tabs.getCurrentPage();
		_tabs.setCurrentPage(page("Текущий заказ"));
		// One simulated second lets the order page refresh before its first row, the fare, is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String fare = OrdersTest.rows((ExpandableListView) _tabs.getCurrentPage().getView().findViewById(R.id.list_ex_order)).get(0);
		_tabs.setCurrentPage(shown);
		shadowOf(Looper.getMainLooper()).idle();
		return fare;
	}

	@Test
	public void markupsListedOneAddedOneRemoved() throws Exception {
		Date start = new Date(1767261600000L);
		InternalClock.setNow(start);
		View page = open("driver20", "Наценки");
		ListView list = (ListView) page.findViewById(R.id.listView);
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("Текущие наценки", "Багаж", "Встреча с табличкой", "Доступные наценки", "Багаж", "Ночной тариф",
				"Перевозка животных"), rows(list, R.id.cx_list_item_text));
		// order 501 running for 30 minutes in the area "Город": 30 * 5 + 50 + 150, 10 % off, up to tens
		ServiceHelper.getService().serviceCall("Taxi.SetCurrentArea", new ParameterValuesParcelable(new ParamValue("ID", 1L)));
		// Thirty minutes later: 30 * 5 + 50 + 150 = 350, minus 10 % gives 315, rounded up to tens
		// gives 320.
		InternalClock.setNow(new Date(start.getTime() + 30 * 60000));
		waitFor(() -> "320,00".equals(fare()));

		// Position 5 is the night tariff in the available section, under the header at 3.
		list.getAdapter().getView(5, null, list).performClick();
		yes();
		waitFor(() -> list.getAdapter().getCount() == 8);
		assertEquals(Arrays.asList("Текущие наценки", "Багаж", "Встреча с табличкой", "Ночной тариф"), rows(list, R.id.cx_list_item_text).subList(0, 4));
		// and 20 % of 150
		waitFor(() -> "350,00".equals(fare()));
		// fare switched pages, so the list is waited for again.
		waitFor(() -> list.getAdapter().getCount() == 8);

		// the operator's markup is not the driver's to remove
		assertTrue(!list.getAdapter().isEnabled(2));
		// Removing the luggage markup (50): 150 + 150 + 30 = 330, minus 10 % gives 297, rounded up
		// gives 300.
		list.getAdapter().getView(1, null, list).performClick();
		yes();
		waitFor(() -> list.getAdapter().getCount() == 7);
		assertEquals(Arrays.asList("Текущие наценки", "Встреча с табличкой", "Ночной тариф"), rows(list, R.id.cx_list_item_text).subList(0, 3));
		waitFor(() -> "300,00".equals(fare()));
	}

	@Test
	public void markupsReadOnlyWithoutAnOrder() throws Exception {
		View page = open("driver17", "Наценки");
		ListView list = (ListView) page.findViewById(R.id.listView);
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("Текущие наценки", "Нет активных наценок"), rows(list, R.id.cx_list_item_text));
	}

	/**
	 * Confirms the most recent dialog, then idles so the confirmation's work runs.
	 */
	static void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Renders each position with no recycled view and reads the given text view, section headers
	 * included.
	 */
	static List<String> rows(ListView list, int id) {
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(text(adapter.getView(i, null, list), id));
		return rows;
	}
}
