/*
 * Walks RegisterActivity through its steps against a local RocketServer whose state records each
 * SMS sent and each driver registered. The steps are phone number, SMS code, then driver and car
 * details. Each step is driven by the first button in the content view and counts as left once
 * that step's view is gone. A refusal shows as the button enabled again, with a toast. Server
 * state is read and changed while holding the server's lock, and list fields are set through their
 * dialogs by choose.
 */
package am.rocket.driver.taxi.register;

import static am.rocket.driver.taxi.login.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.rocket.driver.R;
import am.rocket.driver.RocketDriverApp;
import am.rocket.driver.common.service.CxMainService;
import am.rocket.driver.common.ui.ServiceHelper;
import am.rocket.driver.taxi.login.Login;
import am.rocket.stubs.RocketServer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J6: the registration row of Login opens RegisterActivity, which registers a driver on the
 * stand-in of the Rocket REST server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	private RocketDriverApp _app;
	private RocketServer _rocket;

	@Before
	public void setUp() throws Exception {
		_app = RocketDriverApp.i();
		_rocket = new RocketServer(_app.getString(R.string.rocket_endpoint_url));
		// No TaxiServer is started here; CxMainService is still bound in process for Login.
		CxMainService service = Robolectric.setupService(CxMainService.class);
		shadowOf(_app).setComponentNameAndServiceForBindService(new ComponentName(_app, CxMainService.class), service.onBind(null));
	}

	@After
	public void tearDown() {
		ServiceHelper.closeServiceConnection(_app);
		_rocket.stop();
	}

	/**
	 * Depth-first search returning the first Button in the tree, or null when there is none; next
	 * presses whatever button comes first.
	 */
	private static Button button(View view) {
		if (view instanceof Button)
			return (Button) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button button = button(((ViewGroup) view).getChildAt(i));
			if (button != null)
				return button;
		}
		return null;
	}

	/** The step's button pressed; true when the step was left, false when it was refused. */
	private static boolean next(Activity activity, int stepView) throws InterruptedException {
		// Waits until the step view has left the layout or the button is enabled again, and
		// waitFor fails the test if neither happens; only the first case counts as leaving the
		// step.
		Button button = button(activity.findViewById(android.R.id.content));
		button.performClick();
		waitFor(() -> activity.findViewById(stepView) == null || button.isEnabled());
		return activity.findViewById(stepView) == null;
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/**
	 * The spinner's dialog opened, its list narrowed by filter (unless null), the shown entries at
	 * positions checked, then closed with OK.
	 */
	private static void choose(Activity activity, int id, String filter, int... positions) throws InterruptedException {
		activity.findViewById(id).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		if (filter != null) {
			// The filter field is the first child of the list's parent. The wait needs the filter
			// to remove at least one entry, or waitFor fails.
			int count = list.getAdapter().getCount();
			((TextView) ((ViewGroup) list.getParent()).getChildAt(0)).setText(filter);
			waitFor(() -> list.getAdapter().getCount() < count);
		}
		// Each position is clicked on a fresh view from the adapter, with its id equal to the
		// position.
		for (int position : positions)
			list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the OK click posted before the next field is filled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void driverRegisteredFromLogin() throws Exception {
		JsonNode sms, drivers;
		synchronized (_rocket) {
			// a colour without a name is not shown, and the positions of the shown ones still hold
			((ArrayNode) _rocket.state().get("registration").get("Colors")).insertObject(0).put("ID", 9).put("Name", " ");
			// The sms and registeredDrivers nodes are kept and read again later under the lock;
			// the checks expect the server to add to these same nodes.
			sms = _rocket.state().get("sms");
			drivers = _rocket.state().get("registeredDrivers");
		}
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		ListView rows = (ListView) login.findViewById(R.id.listView1);
		waitFor(() -> rows.getAdapter().getCount() > 1);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Регистрация водителя", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
		row.findViewById(R.id.button_item).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());

		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		TextView prefix = (TextView) activity.findViewById(R.id.activity_register_t_phone_number_visible);
		// The +374 prefix appears once the registration settings arrive, so the phone step is
		// ready.
		waitFor(() -> "+374".equals(prefix.getText().toString()));
		type(activity, R.id.activity_register_et_phone_number, "1234567");
		// Seven digits are refused with a toast; eight digits pass, and the SMS goes to the prefix
		// plus the number, +37491234567.
		assertFalse(next(activity, R.id.activity_register_t_phone_number_visible));
		assertEquals("Не удалось отправить код", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.activity_register_et_phone_number, "91234567");
		assertTrue(next(activity, R.id.activity_register_t_phone_number_visible));

		String code;
		synchronized (_rocket) {
			assertEquals(1, sms.size());
			assertEquals("+37491234567", sms.get(0).get("PhoneNumber").asText());
			// The code is the SMS text with every non-digit removed.
			code = sms.get(0).get("Text").asText().replaceAll("\\D", "");
		}
		// The wrong code is picked to differ from the real one: 0000, or 1111 when the code is
		// 0000. The code step reuses the phone-number field id, and leaving it is seen by that
		// field vanishing.
		type(activity, R.id.activity_register_et_phone_number, code.equals("0000") ? "1111" : "0000");
		assertFalse(next(activity, R.id.activity_register_et_phone_number));
		assertEquals("Не удалось подтвердить код", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.activity_register_et_phone_number, code);
		assertTrue(next(activity, R.id.activity_register_et_phone_number));

		// The details step is reached, its car-number hint being the sample plate.
		assertEquals("12AB345", ((TextView) activity.findViewById(R.id.activity_register_et_carnumber)).getHint().toString());
		type(activity, R.id.activity_register_et_name, "Арам");
		type(activity, R.id.activity_register_et_sirname, "Петросян");
		type(activity, R.id.activity_register_et_license, "AB123456");
		type(activity, R.id.activity_register_et_licensevalidto, "01/06/2030");
		type(activity, R.id.activity_register_et_carnumber, "35OK777");
		choose(activity, R.id.activity_register_et_carclassids, null, 0, 2);
		// a model picked through the filter, then the dialog opened again on the whole list
		choose(activity, R.id.activity_register_et_carmodel, "kia", 0);
		choose(activity, R.id.activity_register_et_carmodel, null, 1);
		choose(activity, R.id.activity_register_et_carcolor, null, 0);
		// Sending the details registers one driver. With the blank-named colour not shown, colour
		// position 0 still gives id 1.
		assertTrue(next(activity, R.id.activity_register_et_name));

		synchronized (_rocket) {
			assertEquals(1, drivers.size());
			JsonNode driver = drivers.get(0);
			assertEquals("+37491234567", driver.get("PhoneNumber").asText());
			assertEquals("Петросян", driver.get("Sirname").asText());
			assertEquals("1,2,4", driver.get("CarClassIds").asText());
			assertEquals("2", driver.get("CarModelId").asText());
			assertEquals("1", driver.get("CarColorId").asText());
			assertEquals(0, _rocket.state().get("registrations").size());
		}
		// The last screen's button closes the activity.
		button(activity.findViewById(android.R.id.content)).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstStepTappedBeforeTheStartReturnsAndAfterItFailed() throws Exception {
		RegisterActivity waiting;
		Button send;
		// While the lock is held the server answers nothing, so the activity is created and its
		// button pressed before any answer can arrive.
		synchronized (_rocket) {
			// the stand-in answers nothing while its lock is held: the number sent before the start returns
			waiting = Robolectric.buildActivity(RegisterActivity.class).setup().get();
			type(waiting, R.id.activity_register_et_phone_number, "91234567");
			send = button(waiting.findViewById(android.R.id.content));
			send.performClick();
		}
		// Once the lock is released the send completes, and the SMS to the number is recorded.
		waitFor(() -> waiting.findViewById(R.id.activity_register_t_phone_number_visible) == null || send.isEnabled());
		synchronized (_rocket) {
			assertEquals("+37491234567", _rocket.state().get("sms").path(0).path("PhoneNumber").asText());
		}

		synchronized (_rocket) {
			// With no registration entry in the server state, a fresh activity's send is refused
			// with the same toast.
			_rocket.state().remove("registration");
		}
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(activity, R.id.activity_register_et_phone_number, "91234567");
		assertFalse(next(activity, R.id.activity_register_t_phone_number_visible));
		assertEquals("Не удалось отправить код", ShadowToast.getTextOfLatestToast());
	}
}
