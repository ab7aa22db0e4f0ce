/*
 * Checks that each event's notification setting decides whether it plays a sound, shows a splash,
 * or both, and that the settings are written to storage. The test binds CxMainService in process
 * and connects it to a local TaxiServer. It attaches a UI client that records every splash message
 * and reads played sounds from the SoundPool's Robolectric shadow. Settings go through the
 * Common.SetParam and Common.GetParam service calls, events come from Taxi.NotifyNewOrder and from
 * the content's connectionLost, and a fresh Params read at the end shows what was saved.
 */
package am.rocket.driver.taxi.driver.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.rocket.driver.R;
import am.rocket.driver.common.data.ParameterValuesParcelable;
import am.rocket.driver.common.service.CxMainService;
import am.rocket.driver.common.service.CxMainServiceTest;
import am.rocket.driver.common.service.CxService;
import am.rocket.driver.common.service.CxServiceClient;
import am.rocket.stubs.TaxiServer;

import android.content.Intent;
import android.media.SoundPool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ru.cylevel.cx.crossplatform.data.binary.ParamValue;

/**
 * J17: the session's events raise the sound and the splash their settings (Params) give, the
 * settings being set and read through Common.SetParam / Common.GetParam and kept in the file.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	/**
	 * Sends one service call and unwraps the answer: the value of the first returned parameter, or
	 * null when the call returns none.
	 */
	private static Object call(CxService binder, String method, ParamValue... params) throws Exception {
		ParameterValuesParcelable result = binder.serviceCall(method, new ParameterValuesParcelable(params));
		return result.getValues().isEmpty() ? null : result.getValues().get(0).getValue();
	}

	@Test
	public void eventsFollowTheirSettings() throws Exception {
		TaxiServer server = new TaxiServer(0, new File("stubs/data/taxi-server.json"));
		server.setCallbackWait(300);
		server.start();
		CxMainService service = Robolectric.buildService(CxMainService.class).create().get();
		try {
			CxService binder = CxService.Stub.asInterface(service.onBind(new Intent()));
			assertEquals("OK", CxMainServiceTest.connect(binder, "http://127.0.0.1:" + server.getPort(), "driver17", "secret"));
			final List<String> splashes = new ArrayList<String>();
			binder.attachUI(new CxServiceClient.Default() {
				@Override
				public void notify(String icon, String message) {
					splashes.add(message);
				}
			});
			// Sounds keeps its SoundPool in a static field, read here by reflection; clearing the
			// shadow's play record first means only sounds played from here on count below.
			SoundPool sounds = ReflectionHelpers.getStaticField(Sounds.class, "soundPool");
			shadowOf(sounds).clearPlayed();

			// a new order: sound only by default, sound and splash once set so
			assertEquals(UINotificationType.toInt(UINotificationType.Sound), call(binder, "Common.GetParam", new ParamValue("NAME", "NOTIFICATION_ORDER_NEW")));
			call(binder, "Common.SetParam", new ParamValue("NAME", "NOTIFICATION_ORDER_NEW"), new ParamValue("VALUE", UINotificationType.toInt(UINotificationType.SoundAndSplash)));
			// After SoundAndSplash is stored, the setting reads back as 0, so 0 is the int form of
			// SoundAndSplash.
			assertEquals(0, call(binder, "Common.GetParam", new ParamValue("NAME", "NOTIFICATION_ORDER_NEW")));
			call(binder, "Taxi.NotifyNewOrder");
			assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.order_new_xylophone));
			// One message in the list means the new-order event splashed exactly once, alongside
			// the sound checked above.
			assertEquals(List.of("Новый заказ"), splashes);

			// a lost connection set to a splash only
			call(binder, "Common.SetParam", new ParamValue("VALUE", UINotificationType.toInt(UINotificationType.Splash)), new ParamValue("NAME", "NOTIFICATION_CONNECTION_LOST"));
			// Raised directly on the service content, not through a service call; with Splash
			// only, no sound may play while a second splash is appended.
			service.getContent().connectionLost();
			assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.connection_lost));
			assertEquals(List.of("Новый заказ", "Связь с сервером потеряна"), splashes);

			// the settings are kept for the next session
			Params saved = new Params(service);
			// A new Params over the service, read from storage, shows the values the SetParam
			// calls saved.
			saved.readParameters();
			assertEquals(0, saved.getValue("NOTIFICATION_ORDER_NEW"));
			// 2 is the int form of Splash as stored above; that SetParam passed VALUE before NAME,
			// so its parameters are matched by name.
			assertEquals(2, saved.getValue("NOTIFICATION_CONNECTION_LOST"));
		} finally {
			// Runs even after a failed assertion, so the service is disconnected and the server
			// stopped.
			service.disconnect();
			server.stop();
		}
	}
}
