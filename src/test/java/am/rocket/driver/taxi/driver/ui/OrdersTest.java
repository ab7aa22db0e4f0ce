/*
 * Drives the driver app's main tabs through the orders, current-order and payment flows, with a
 * TaxiServer and a RocketServer running inside the test. Each test logs a driver in through the
 * bound CxMainService, opens a page from the home menu, and clicks rows and dialogs. It then
 * checks two things: the rows the page shows, and the Order rows the TaxiServer holds after the
 * app's requests. setUp starts both servers, binds the service, grants location access and pins
 * InternalClock to _now. tearDown releases the clock, disconnects any session, closes the
 * connection and stops both servers. The fare test moves _now forward and feeds GPS fixes through
 * move, so the taximeter has waiting time, trip time and distance to price.
 */
package am.rocket.driver.taxi.driver.ui;

import static am.rocket.driver.taxi.login.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.rocket.driver.R;
import am.rocket.driver.RocketDriverApp;
import am.rocket.driver.common.service.CxMainService;
import am.rocket.driver.common.service.CxService;
import am.rocket.driver.common.service.CxServiceLogonCallback;
import am.rocket.driver.common.ui.MainTabs;
import am.rocket.driver.common.ui.ServiceHelper;
import am.rocket.driver.taxi.driver.service.common.ServiceContentGpsTest;
import am.rocket.stubs.RocketServer;
import am.rocket.stubs.TaxiServer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.taxi.data.Order;
import ru.cylevel.cx.crossplatform.utils.InternalClock;

/**
 * J8-J10 through MainTabs against the stand-ins: the active orders grouped and one taken (then
 * refused); the current order driven to paid, the taximeter's fare shown and the cost changed.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	private RocketDriverApp _app;
	private RocketServer _rocket;
	private TaxiServer _taxi;
	private MainTabs _main;
	/**
	 * The time InternalClock reports during a test; the fare test reassigns it and calls setNow
	 * again, so each later step counts from the advanced value.
	 */
	private Date _now = new Date(1767261600000L);

	@Before
	public void setUp() throws Exception {
		_app = RocketDriverApp.i();
		_rocket = new RocketServer(_app.getString(R.string.rocket_endpoint_url));
		// Built on port 0 and read back through getPort when connecting, so the login URL always
		// points at the port actually in use.
		_taxi = new TaxiServer(0, new File("stubs/data/taxi-server.json"));
		_taxi.setCallbackWait(300);
		_taxi.start();
		CxMainService service = Robolectric.setupService(CxMainService.class);
		// Makes bindService for CxMainService hand out this service's binder, which is what
		// ServiceHelper connects to in open.
		shadowOf(_app).setComponentNameAndServiceForBindService(new ComponentName(_app, CxMainService.class), service.onBind(null));
		// Location permissions and an enabled GPS provider are in place before any session starts,
		// so code that checks them finds them granted and on.
		shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) _app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		InternalClock.setNow(_now);
	}

	@After
	public void tearDown() throws Exception {
		// Releases the time pinned in setUp before anything else, so later steps and tests read
		// the time setUp sets again.
		InternalClock.setNow(null);
		// A test can fail before open binds the service, so disconnect only runs when a service is
		// actually there.
		if (ServiceHelper.tryGetService() != null)
			ServiceHelper.getService().disconnect();
		// Runs the main-thread work posted by the disconnect before the connection it depends on
		// is closed.
		shadowOf(Looper.getMainLooper()).idle();
		ServiceHelper.closeServiceConnection(_app);
		_rocket.stop();
		_taxi.stop();
	}

	/** Fixes of the GPS provider, as the host gives them: from one latitude to another. */
	public static void move(double... latitudes) {
		LocationManager locationManager = (LocationManager) RocketDriverApp.i().getSystemService(Context.LOCATION_SERVICE);
		for (double latitude : latitudes)
			shadowOf(locationManager).simulateLocation(ServiceContentGpsTest.fix(latitude, 44.5126, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in as the driver, opens MainTabs and, from the home menu, the page. */
	private ExpandableListView open(String login, String page, int listID) throws Exception {
		AtomicReference<CxService> service = new AtomicReference<CxService>();
		ServiceHelper.createServiceConnection(_app, false, new ru.cylevel.cx.utils.ActionCallback<CxService, ru.cylevel.cx.exception.CxException>() {
			@Override public void onSuccess(CxService result) { service.set(result); }
			// A failed bind is ignored here; the reference stays null and the wait below is what
			// fails.
			@Override public void onError(ru.cylevel.cx.exception.CxException error) { }
		});
		waitFor(() -> service.get() != null);
		AtomicReference<String> result = new AtomicReference<String>();
		// Each callback stores a distinct result: fixed words for OK, update and password, or the
		// server's message otherwise. The assertion below then shows which outcome arrived.
		service.get().connect("http://127.0.0.1:" + _taxi.getPort(), null, login, "secret", new CxServiceLogonCallback.Stub() {
			@Override public void processOK() { result.set("OK"); }
			@Override public void processUpdateRequired() { result.set("UPDATE"); }
			@Override public void processInvalidPassword() { result.set("PASSWORD"); }
			@Override public void processError(String message) { result.set(message); }
			@Override public void processSecondLogon(String message) { result.set(message); }
		});
		waitFor(() -> result.get() != null);
		assertEquals("OK", result.get());
		_main = Robolectric.buildActivity(MainTabs.class).setup().get();
		ListView home = (ListView) _main.findViewById(R.id.listView);
		// The loop does not stop at the first match, so every home row whose text equals page is
		// clicked.
		for (int i = 0; i < home.getAdapter().getCount(); i++) {
			View row = home.getAdapter().getView(i, null, home);
			if (page.equals(((TextView) row.findViewById(R.id.cx_list_item_text)).getText().toString()))
				row.performClick();
		}
		return (ExpandableListView) _main.findViewById(listID);
	}

	/**
	 * Returns null instead of failing when the view has no such child, which lets rows fall back
	 * to another text view.
	 */
	private static String text(View view, int id) {
		TextView text = (TextView) view.findViewById(id);
		return text == null ? null : text.getText().toString();
	}

	/** The texts of the list's rows. */
	static List<String> rows(ExpandableListView list) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			View row = adapter.getGroupView(i, false, null, list);
			rows.add(row.findViewById(R.id.text_order_from) != null ? text(row, R.id.text_order_from) : text(row, R.id.cx_list_item_text));
		}
		return rows;
	}

	/**
	 * The text is the assertion's message, so a missing row names itself. The returned view is
	 * freshly built by the adapter, and clicks on it go through the adapter's own listeners.
	 */
	private static View row(ExpandableListView list, String text) {
		int index = rows(list).indexOf(text);
		assertTrue(text, index >= 0);
		return list.getExpandableListAdapter().getGroupView(index, false, null, list);
	}

	/**
	 * Presses the positive button of the latest dialog, then idles so the button's handler and
	 * what it posts have run before the test goes on.
	 */
	private static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** In the latest single-choice dialog of grouped rows, the item at the row and place, then OK. */
	private static void choose(int row, int placeID) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.listView);
		list.getAdapter().getView(row, null, list).findViewById(placeID).performClick();
		dialog.findViewById(R.id.button_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Looks up an order by ID in the TaxiServer's "Taxi.Terminal.Orders" rows, returning null if
	 * none matches. Callers read its fields after waiting, so they see what the app's requests
	 * changed.
	 */
	private Order order(long id) {
		for (DataItem row : _taxi.getRows("Taxi.Terminal.Orders"))
			if (row.ID == id)
				return (Order) row;
		return null;
	}

	@Test
	public void activeOrdersGroupedAndOneTakenThenRefused() throws Exception {
		ExpandableListView list = open("driver17", "Заказы", R.id.list_ex_orders);
		waitFor(() -> rows(list).equals(Arrays.asList("Заказы группы", "Вокзал, главный вход", "Заказы вне группы", "Аэропорт Звартноц, прилёт",
				"Центральный рынок")));

		row(list, "Вокзал, главный вход").findViewById(R.id.button_take).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		choose(0, R.id.text2); // 10 минут
		// IDDriver becoming set is the sign that the server has accepted the take, so the state
		// and time checks below only run after it.
		waitFor(() -> order(502).IDDriver != null);
		assertEquals(Order.States.MovingTo, order(502).State);
		// The 30000 ms added before integer division by 60000 rounds to the nearest minute. For
		// example, 9 min 45 s left gives (585000 + 30000) / 60000 = 10.
		assertEquals(10, (order(502).DeliveryTime.getTime() - System.currentTimeMillis() + 30000) / 60000);

		// The current order list is on the same activity and is read from it directly, without
		// opening its page from the menu.
		ExpandableListView current = (ExpandableListView) _main.findViewById(R.id.list_ex_order);
		waitFor(() -> rows(current).contains("Отказ от заказа"));
		row(current, "Отказ от заказа").performClick();
		yes();
		waitFor(() -> order(502).State == Order.States.Refused);
		waitFor(() -> rows(current).isEmpty());
	}

	@Test
	public void currentOrderDrivenToPaidWithTheTaximeterFare() throws Exception {
		ExpandableListView list = open("driver21", "Текущий заказ", R.id.list_ex_order);
		waitFor(() -> rows(list).contains("Ожидание клиента") && rows(list).contains("Аэропорт Звартноц, терминал"));
		row(list, "Ожидание клиента").performClick();
		waitFor(() -> rows(list).contains("Клиент отказался"));
		// The first group row's extra text shows that the client was notified once the waiting row
		// was clicked.
		assertEquals("Клиент оповещён", text(list.getExpandableListAdapter().getGroupView(0, false, null, list), R.id.cx_list_item_extra_text));

		// 8 minutes of waiting (3 paid), then the trip of 40 minutes to "Центральный рынок" in the area "Город"
		InternalClock.setNow(_now = new Date(_now.getTime() + 8 * 60000));
		row(list, "Выполнение").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		choose(0, R.id.text2);
		// The item at flat position 3 of the parkings list is the one whose ID, 2, the order must
		// carry afterwards.
		ExpandableListView parkings = (ExpandableListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewEx);
		parkings.performItemClick(null, 3, 0);
		shadowOf(Looper.getMainLooper()).idle();
		choose(0, R.id.text);
		waitFor(() -> order(503).State == Order.States.Running && rows(list).contains("Завершить заказ"));
		assertEquals(Long.valueOf(2), order(503).IDParking);
		assertTrue(rows(list).contains("Город"));

		// 7 km (7000.4 m north) and 10 minutes: 30 + (7 - 2) * 20 + 10 * 5
		move(40.1776, 40.240645);
		// The ten minutes pass after the two fixes, so the fare counts both the distance and the
		// time.
		InternalClock.setNow(_now = new Date(_now.getTime() + 10 * 60000));
		// Advances the main looper by one second, so tasks due within it run before the first row,
		// the fare, is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The fare is shown with a comma as the decimal separator and two decimals.
		assertEquals("180,00", rows(list).get(0));
		row(list, "Завершить заказ").performClick();
		yes();
		waitFor(() -> order(503).State == Order.States.Payment && rows(list).contains("Изменить стоимость"));
		// The cost the app sends on finishing is the taximeter fare shown above, not a number
		// typed in.
		assertEquals(Double.valueOf(180), order(503).Cost);

		row(list, "Изменить стоимость").performClick();
		AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(input).getView()).setText("200");
		yes();
		waitFor(() -> "200,00".equals(rows(list).get(0)));

		// The server's state is shared with its own thread, so it is changed under the same lock.
		// Mapping "503" to "OK" makes the payment result for order 503 a success.
		synchronized (_rocket) {
			((ObjectNode) _rocket.state().get("payments")).put("503", "OK");
		}
		row(list, "Оплачен").performClick();
		yes();
		// The success dialog is reached only after the payment result has been fetched. Dismissing
		// it then leaves the order ClosedPaid and the page empty.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "Оплата успешно произведена.".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
		yes();
		assertEquals(Order.States.ClosedPaid, order(503).State);
		waitFor(() -> rows(list).isEmpty());
	}

	/** The running order of driver20 finished, up to its payment. */
	private void close(ExpandableListView list) throws InterruptedException {
		waitFor(() -> rows(list).contains("Завершить заказ"));
		row(list, "Завершить заказ").performClick();
		yes();
		waitFor(() -> order(501).State == Order.States.Payment && rows(list).contains("Оплачен"));
	}

	private static String message() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void orderWithoutPayerOrTipsHidesOnlyTheirRowsAndPaymentErrorIsNotCalledSuccess() throws Exception {
		order(501).Info = null;
		ExpandableListView list = open("driver20", "Текущий заказ", R.id.list_ex_order);
		waitFor(() -> rows(list).contains("Завершить заказ"));
		// The row list is taken again after expanding, because the expanded address group is what
		// brings the hidden rows in.
		int address = rows(list).indexOf("ул. Абовяна, 12");
		list.expandGroup(address);
		List<String> rows = rows(list);
		assertTrue(list.isGroupExpanded(address));
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// The row with empty text and the tips row with no amount both have views set to GONE.
		assertEquals(View.GONE, adapter.getGroupView(rows.indexOf(""), false, null, list).getVisibility());
		View tips = adapter.getGroupView(rows.indexOf("ЧАЕВЫЕ: "), false, null, list);
		assertEquals(View.GONE, tips.getVisibility());
		// the hidden row's view, recycled for another row
		assertEquals(View.VISIBLE, adapter.getGroupView(rows.indexOf("Нет информации о заказе"), false, tips, list).getVisibility());

		close(list);
		synchronized (_rocket) {
			((ObjectNode) _rocket.state().get("payments")).put("501", "{\"R\": \"Ошибка\", \"Y\": \"Оплата картой\", \"N\": \"Карта отклонена\"}");
		}
		row(list, "Оплачен").performClick();
		yes();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && "Карта отклонена".equals(message()));
		yes();
		// After the error dialog is dismissed, the latest dialog is still that same error, so no
		// success dialog followed.
		assertEquals("Карта отклонена", message());
		waitFor(() -> rows(list).isEmpty());
	}

	@Test
	public void paymentPollingWithoutTheServerUnfreezesThePage() throws Exception {
		order(501).Info = null;
		ExpandableListView list = open("driver20", "Текущий заказ", R.id.list_ex_order);
		close(list);
		_rocket.stop();
		row(list, "Оплачен").performClick();
		yes();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && "Не удалось получить результат оплаты".equals(message()));
		yes();
		waitFor(() -> rows(list).isEmpty());
	}
}
