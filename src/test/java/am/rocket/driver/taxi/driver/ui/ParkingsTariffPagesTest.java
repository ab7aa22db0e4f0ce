/*
 * Tests the parkings and tariff pages of driver17's main tabs. start serves the given JSON data
 * from a TaxiServer, binds CxMainService, logs in and builds MainTabs. Each test calls it first,
 * so tearDown checks for null. open clicks the home menu item with the title, waits until the
 * pager's current page carries that label, and returns the list inside it. rows flattens that list
 * into one string, so each assertion compares a whole layout of groups and children.
 */
package am.rocket.driver.taxi.driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.rocket.driver.R;
import am.rocket.driver.RocketDriverApp;
import am.rocket.driver.common.service.CxMainService;
import am.rocket.driver.common.service.CxMainServiceTest;
import am.rocket.driver.common.ui.CxStaticTabsAdapter;
import am.rocket.driver.common.ui.MainTabs;
import am.rocket.driver.common.ui.ServiceHelper;
import am.rocket.driver.common.ui.listex.GroupedItemsExListAdapter;
import am.rocket.stubs.TaxiServer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J13, J14: the parkings and driver tariff pages, opened from the home menu of the main tabs of
 * driver 17's session against the taxi server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingsTariffPagesTest {

	private TaxiServer _taxi;
	private CxMainService _service;
	private MainTabs _main;

	/**
	 * Runs inside each test because the flat-parkings test first writes its own copy of the data
	 * file.
	 */
	private void start(File data) throws Exception {
		_taxi = new TaxiServer(0, data);
		_taxi.start();
		RocketDriverApp app = RocketDriverApp.i();
		_service = Robolectric.setupService(CxMainService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CxMainService.class), _service.onBind(null));
		// No callback is given; the connection is awaited through hasServiceConnection instead.
		ServiceHelper.createServiceConnection(app, false, null);
		waitFor(ServiceHelper::hasServiceConnection);
		assertEquals("OK", CxMainServiceTest.connect(ServiceHelper.getService(), "http://127.0.0.1:" + _taxi.getPort(), "driver17", "secret"));
		_main = Robolectric.buildActivity(MainTabs.class).setup().get();
	}

	@After
	public void tearDown() {
		// the session ends, as logging out ends it (its GPS service with it)
		if (_service != null)
			_service.disconnect();
		ServiceHelper.closeServiceConnection(RocketDriverApp.i());
		if (_taxi != null)
			_taxi.stop();
	}

	/**
	 * Gives the condition up to 500 rounds. Each round advances the main looper by 10 ms and
	 * sleeps 10 ms, so work on the main thread and on server threads can both progress. It then
	 * asserts the condition once more, failing if it never held.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The page's list, the page opened through the home page's menu. */
	ExpandableListView open(String title, int listID) throws InterruptedException {
		ListView home = (ListView) _main.findViewById(R.id.listView);
		for (int i = 0; i < home.getAdapter().getCount(); i++) {
			View item = home.getAdapter().getView(i, null, home);
			if (title.equals(((TextView) item.findViewById(R.id.cx_list_item_text)).getText().toString()))
				item.performClick();
		}
		CxStaticTabsAdapter tabs = (CxStaticTabsAdapter) ((ViewPager) _main.findViewById(R.id.main_pager)).getAdapter();
		waitFor(() -> tabs.getCurrentPage() != null && title.equals(String.valueOf(tabs.getCurrentPage().getTabLabel())));
		return (ExpandableListView) tabs.getCurrentPage().getView().findViewById(listID);
	}

	/** The texts of the rows, a group's children after it in brackets. */
	static String rows(ExpandableListView list) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			String row = text(adapter.getGroupView(g, false, null, list));
			List<String> children = new ArrayList<String>();
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				children.add(text(adapter.getChildView(g, c, false, null, list)));
			rows.add(children.isEmpty() ? row : row + " " + children);
		}
		return String.join("; ", rows);
	}

	/**
	 * Every row must carry cx_list_item_text, or this throws.
	 */
	static String text(View row) {
		return ((TextView) row.findViewById(R.id.cx_list_item_text)).getText().toString();
	}

	static void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void parkingsGroupedOneSetAsCurrent() throws Exception {
		start(new File("stubs/data/taxi-server.json"));
		ExpandableListView list = open("Стоянки", R.id.parkings_exlist);
		waitFor(() -> list.getExpandableListAdapter() instanceof GroupedItemsExListAdapter && list.getExpandableListAdapter().getGroupCount() == 2);
		assertEquals("Центр [Вокзал (№:1 Маш:1 Зак:2), Центральный рынок (№:2 Маш:1 Зак:0)]; Пригород [Аэропорт (№:3 Маш:0 Зак:1)]", rows(list));
		GroupedItemsExListAdapter<?> adapter = (GroupedItemsExListAdapter<?>) list.getExpandableListAdapter();
		assertEquals("Вокзал (№:1 Маш:1 Зак:2)", adapter.getSelectedItem().Name);
		assertTrue(list.isGroupExpanded(0));

		// the driver opens the suburbs and stands at the airport
		list.expandGroup(1);
		// The flat position of child 0 of group 1 is found only after that group is expanded, and
		// 3 is passed as the item id.
		int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
		list.performItemClick(adapter.getChildView(1, 0, true, null, list), position, 3);
		waitFor(() -> rows(list).endsWith("Аэропорт (№:3 Маш:1 Зак:1)]"));
		assertEquals("Центр [Вокзал (№:1 Маш:0 Зак:2), Центральный рынок (№:2 Маш:1 Зак:0)]; Пригород [Аэропорт (№:3 Маш:1 Зак:1)]", rows(list));
		assertEquals(3L, adapter.getSelectedItem().ID);
		// the reload keeps the groups the driver opened
		assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
	}

	@Test
	public void parkingsWithoutGroupsListedFlat() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode data = mapper.readTree(new File("stubs/data/taxi-server.json"));
		for (JsonNode parking : data.get("parkings"))
			((ObjectNode) parking).remove("GroupCaption");
		File file = File.createTempFile("taxi-server", ".json");
		file.deleteOnExit();
		mapper.writeValue(file, data);
		start(file);
		ExpandableListView list = open("Стоянки", R.id.parkings_exlist);
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 3);
		assertEquals("Вокзал (№:1 Маш:1 Зак:2); Центральный рынок (№:2 Маш:1 Зак:0); Аэропорт (№:3 Маш:0 Зак:1)", rows(list));

		// Clicking a flat row chooses that parking, just as a child click does in the grouped
		// list.
		list.getExpandableListAdapter().getGroupView(2, false, null, list).performClick();
		waitFor(() -> rows(list).endsWith("Аэропорт (№:3 Маш:1 Зак:1)"));
		// Only the chosen parking, at index 2, shows the enabled flag; the other rows show the
		// disabled one.
		for (int g = 0; g < 3; g++) {
			ImageView flag = (ImageView) list.getExpandableListAdapter().getGroupView(g, false, null, list).findViewById(R.id.cx_list_item_image);
			assertEquals(g == 2 ? R.drawable.art_655_flag1 : R.drawable.art_655_flag1_disabled, shadowOf(flag.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void tariffPlansBoughtAndMadeActive() throws Exception {
		start(new File("stubs/data/taxi-server.json"));
		ExpandableListView list = open("Тарифы", R.id.exListView);
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0);
		assertEquals("Активный тариф; Смена 12 часов; Приобретенные тарифы; Сутки; Доступные тарифы; Неделя", rows(list));

		list.getExpandableListAdapter().getGroupView(5, false, null, list).performClick();
		yes();
		waitFor(() -> rows(list).endsWith("Сутки; Неделя; Доступные тарифы"));

		list.getExpandableListAdapter().getGroupView(3, false, null, list).performClick();
		yes();
		waitFor(() -> rows(list).startsWith("Активный тариф; Сутки;"));
		assertEquals("Активный тариф; Сутки; Приобретенные тарифы; Смена 12 часов; Неделя; Доступные тарифы", rows(list));
	}
}
