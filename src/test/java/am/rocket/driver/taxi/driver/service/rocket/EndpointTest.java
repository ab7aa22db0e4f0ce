/*
 * Checks the settings fetch and the version check against a local settings server that setUp
 * creates at the app's configured endpoint URL and tearDown stops. Both checks answer on
 * callbacks, so the tests poll with waitFor while idling the main looper.
 */
package am.rocket.driver.taxi.driver.service.rocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import am.rocket.driver.R;
import am.rocket.driver.RocketDriverApp;
import am.rocket.driver.taxi.driver.service.rocket.model.Settings;
import am.rocket.stubs.RocketServer;

/**
 * J1, J5: the Rocket settings and the version check, through Endpoint and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class EndpointTest {

	private RocketServer _server;

	@Before
	public void setUp() throws Exception {
		// The server listens on the URL from the string resource, so the code under test reaches
		// it without any change.
		_server = new RocketServer(RocketDriverApp.i().getString(R.string.rocket_endpoint_url));
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	/**
	 * Up to 1000 rounds of 10 ms with no assertion of its own; a timeout shows up as a null or
	 * unchanged result in the caller's checks.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void settingsAreFetchedSavedAndReadBack() throws Exception {
		// nothing saved yet: the fallback settings
		assertEquals(Settings.JAVA_OLD, Settings.readSettings().getConnecto());
		assertFalse(Endpoint.isReactive());

		Settings[] fetched = new Settings[1];
		// The fetch also saves what it got, which is then read back from storage.
		Endpoint.observeSettings().subscribe(settings -> fetched[0] = settings);
		waitFor(() -> fetched[0] != null);
		assertTrue(fetched[0].isRegistration());

		Settings saved = Settings.readSettings();
		assertEquals(Settings.C_SHARP, saved.getConnecto());
		assertEquals("127.0.0.1", saved.getReactiveHost());
		assertEquals(Integer.valueOf(18096), saved.getReactivePort());
		assertEquals("Бонусы", saved.getBonusesTitle());
		assertTrue(Endpoint.isReactive());
	}

	/**
	 * Constructing CheckerVersion starts the check, and the result is null if the callback never
	 * comes.
	 */
	private static Boolean check(Activity activity) throws InterruptedException {
		Boolean[] allow = new Boolean[1];
		new CheckerVersion(activity, a -> allow[0] = a);
		waitFor(() -> allow[0] != null);
		return allow[0];
	}

	@Test
	public void versionCheckAllowsListedVersionOnly() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(Boolean.TRUE, check(activity));

		synchronized (_server) {
			// putArray replaces any existing list with a new one that holds only "0.9", so the
			// running version is not listed.
			_server.state().putArray("versions").add("0.9");
		}
		assertEquals(Boolean.FALSE, check(activity));

		// no list from the server: the driver is let in
		synchronized (_server) {
			// With the field gone the server sends no list at all.
			_server.state().remove("versions");
		}
		assertEquals(Boolean.TRUE, check(activity));
	}
}
