/*
 * Tests the bonuses and favourite clients pages of driver17's main tabs, with a RocketServer and a
 * TaxiServer running inside the test. setUp logs in through the bound service, stores the login's
 * ConnectionInfo, then builds MainTabs. Each test opens its page from the home menu and checks the
 * views it shows. It also checks the RocketServer's copy of driver 17, read through driver17.
 * Waiting uses ParkingsTariffPagesTest.waitFor, which advances the main looper while it polls.
 */
package am.rocket.driver.taxi.driver.ui;

import static am.rocket.driver.taxi.driver.ui.ParkingsTariffPagesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.rocket.driver.R;
import am.rocket.driver.RocketDriverApp;
import am.rocket.driver.common.service.CxMainService;
import am.rocket.driver.common.service.CxMainServiceTest;
import am.rocket.driver.common.ui.CxStaticTabsAdapter;
import am.rocket.driver.common.ui.CxViewPage;
import am.rocket.driver.common.ui.MainTabs;
import am.rocket.driver.common.ui.ServiceHelper;
import am.rocket.driver.taxi.driver.service.rocket.Credentials;
import am.rocket.driver.taxi.login.ConnectionInfo;
import am.rocket.stubs.RocketServer;
import am.rocket.stubs.TaxiServer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.ViewPagerItemAdapter;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.cylevel.cx.crossplatform.taxi.data.ChatMessage;

/**
 * J15, J16: the bonuses and favourite clients pages, opened from the home menu of the main tabs
 * of driver 17's session, against the stand-ins of the taxi and Rocket REST servers.
 */
@RunWith(RobolectricTestRunner.class)
public class RocketPagesTest {

	private RocketServer _rocket;
	private TaxiServer _taxi;
	private MainTabs _main;

	@Before
	public void setUp() throws Exception {
		RocketDriverApp app = RocketDriverApp.i();
		// Built with the same endpoint string resource the app reads, so the app's requests go to
		// this server.
		_rocket = new RocketServer(app.getString(R.string.rocket_endpoint_url));
		_taxi = new TaxiServer(0, new File("stubs/data/taxi-server.json"));
		_taxi.start();
		CxMainService service = Robolectric.setupService(CxMainService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CxMainService.class), service.onBind(null));
		ServiceHelper.createServiceConnection(app, false, null);
		waitFor(ServiceHelper::hasServiceConnection);
		assertEquals("OK", CxMainServiceTest.connect(ServiceHelper.getService(), "http://127.0.0.1:" + _taxi.getPort(), "driver17", "secret"));
		// as Login keeps the connection it logged in with
		ConnectionInfo info = new ConnectionInfo();
		info.Login = "driver17";
		info.Password = "secret";
		// Written before MainTabs is built, so the pages can read the stored login and password.
		Credentials.writeConnectionInfo(info);
		_main = Robolectric.buildActivity(MainTabs.class).setup().get();
	}

	@After
	public void tearDown() {
		ServiceHelper.closeServiceConnection(RocketDriverApp.i());
		_rocket.stop();
		_taxi.stop();
	}

	/** The page, opened through the home page's menu. */
	CxViewPage open(String title) throws InterruptedException {
		ListView home = (ListView) _main.findViewById(R.id.listView);
		for (int i = 0; i < home.getAdapter().getCount(); i++) {
			View item = row(home, i);
			if (title.equals(text(item, R.id.cx_list_item_text)))
				item.performClick();
		}
		CxStaticTabsAdapter tabs = (CxStaticTabsAdapter) ((ViewPager) _main.findViewById(R.id.main_pager)).getAdapter();
		waitFor(() -> tabs.getCurrentPage() != null && title.equals(String.valueOf(tabs.getCurrentPage().getTabLabel())));
		return tabs.getCurrentPage();
	}

	/**
	 * Builds a fresh view from the adapter on each call, so calling it again after a reload reads
	 * the new data.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Copies driver 17 deeply under the server's lock. Assertions then read a snapshot that the
	 * server thread can't change while it is being read.
	 */
	JsonNode driver17() {
		synchronized (_rocket) {
			return _rocket.state().get("drivers").get("17").deepCopy();
		}
	}

	@Test
	public void bonusesActiveCodeAndHistory() throws Exception {
		View page = open("Бонусы").getView();
		SmartTabLayout tabs = page.findViewById(R.id.viewpagertab);
		ViewPagerItemAdapter adapter = (ViewPagerItemAdapter) ((ViewPager) page.findViewById(R.id.viewpager)).getAdapter();

		ListView actives = adapter.getPage(0).findViewById(R.id.listView);
		waitFor(() -> actives.getAdapter() != null && actives.getAdapter().getCount() == 2 && adapter.getPage(0).getVisibility() == View.VISIBLE);
		assertEquals("Бонус за поездки недели", text(row(actives, 0), R.id.title));
		BonusView month = row(actives, 1).findViewById(R.id.bonus);
		assertEquals("120 из 300", month.getModelList().get(0).getText());
		assertEquals("12k из 50k", month.getModelList().get(1).getText());

		tabs.getTabAt(1).performClick();
		View codeTab = adapter.getPage(1);
		waitFor(() -> codeTab.getVisibility() == View.VISIBLE);
		assertEquals(driver17().get("code").asText(), text(codeTab, R.id.code));
		EditText input = codeTab.findViewById(R.id.input);
		input.setText("R0000");
		codeTab.findViewById(R.id.send).performClick();
		// Checked right after the click, before any wait, so the progress bar has to show as the
		// request starts.
		assertTrue(_main.isProgressBarVisible());
		waitFor(() -> !_main.isProgressBarVisible());
		assertEquals("R0000", input.getText().toString());
		assertEquals("Не удалось применить промокод", ShadowToast.getTextOfLatestToast());
		assertFalse(driver17().has("applied"));
		input.setText("R1818");
		codeTab.findViewById(R.id.send).performClick();
		waitFor(() -> input.getText().length() == 0 && !_main.isProgressBarVisible());
		assertEquals("R1818", driver17().get("applied").asText());

		tabs.getTabAt(2).performClick();
		ListView history = adapter.getPage(2).findViewById(R.id.listView);
		waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() == 2 && adapter.getPage(2).getVisibility() == View.VISIBLE);
		assertEquals("100 бонусов за промокод", ((ChatMessage) history.getAdapter().getItem(0)).Name);
		assertEquals("50 бонусов за поездки недели", ((ChatMessage) history.getAdapter().getItem(1)).Name);
	}

	@Test
	public void favouriteClientsListedRenamedAndDeleted() throws Exception {
		ListView list = open("Избранные клиенты").getView().findViewById(R.id.listView);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Анна", text(row(list, 0), R.id.clientName));
		assertEquals("+79******567", text(row(list, 0), R.id.clientPhoneNumber));
		// the second has no manual data yet
		assertEquals("", text(row(list, 1), R.id.clientName));

		row(list, 1).findViewById(R.id.clientNameHolder).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Борис");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Имя клиента обновлена.".equals(ShadowToast.getTextOfLatestToast()) && !_main.isProgressBarVisible());
		waitFor(() -> "Борис".equals(text(row(list, 1), R.id.clientName)));
		// The server keeps the manual name as a text containing an "inserted" field, so the check
		// looks inside that text.
		assertTrue(driver17().get("clients").get(1).get("manualClientName").asText().contains("\"inserted\":\"Борис\""));

		row(list, 0).findViewById(R.id.removeClient).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The removal is confirmed in the dialog first; the server's client list is checked only
		// after that.
		waitFor(() -> driver17().get("clients").size() == 1);
		assertEquals(2, driver17().get("clients").get(0).get("id").asInt());
	}
}
