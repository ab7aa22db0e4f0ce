/*
 * Starts the login launcher against local servers and saves what two screens show, for a person to
 * look at rather than to assert. It binds CxMainService in process, grants location, saves one
 * connection to the local TaxiServer, then builds Login and waits for its rows. It clicks the
 * saved connection and builds MainTabs from the intent Login starts. waitFor here only polls and
 * never fails, and show writes each screen's visible texts and a PNG of its window under target.
 */
package am.rocket.driver.taxi.login;

import static org.robolectric.Shadows.shadowOf;

import am.rocket.driver.R;
import am.rocket.driver.RocketDriverApp;
import am.rocket.driver.common.service.CxMainService;
import am.rocket.driver.common.ui.MainTabs;
import am.rocket.stubs.RocketServer;
import am.rocket.stubs.TaxiServer;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test: the normal test run leaves it out by its name). Starts
 * the stand-ins of the taxi server and the Rocket REST server on loopback, gives the app a
 * connection to the local taxi server, and runs the launcher Login under Robolectric; then logs in
 * as driver17. What each screen shows goes under target/: its texts (login.txt, main-tabs.txt) and
 * its picture (login.png, main-tabs.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class LoginLauncher {

	/**
	 * Native graphics mode and the fixed w360dp-h640dp-hdpi qualifiers make the drawn pictures
	 * real pixels at a steady size.
	 */
	@Test
	public void start() throws Exception {
		RocketDriverApp app = RocketDriverApp.i();
		RocketServer rocket = new RocketServer(app.getString(R.string.rocket_endpoint_url));
		TaxiServer taxi = new TaxiServer(0, new File("stubs/data/taxi-server.json"));
		taxi.start();
		try {
			CxMainService service = Robolectric.setupService(CxMainService.class);
			// Any bind to CxMainService on the app now gets this service's binder, so Login's
			// binding reaches it in the same process.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CxMainService.class), service.onBind(null));
			// Location permissions and an enabled GPS provider are in place before Login starts,
			// so its location checks find them.
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

			// Written before Login is built, so the launcher lists this connection when it starts.
			LoginTest.save(LoginTest.connection("Стенд", "127.0.0.1:" + taxi.getPort(), "driver17", "secret", null));

			Login login = Robolectric.buildActivity(Login.class).setup().get();
			// With the default server settings the four rows are the registration row, the
			// new-connection row, Rocket, then the saved connection.
			waitFor(() -> ((ViewGroup) login.findViewById(R.id.listView1)).getChildCount() == 4);
			show(login, "login");

			((ViewGroup) login.findViewById(R.id.listView1)).getChildAt(3).performClick();
			// The click on row index 3, the saved connection, logs in; MainTabs is started for
			// result, and its intent is taken from the shadow to build it.
			waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
			MainTabs main = Robolectric.buildActivity(MainTabs.class, shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
			waitFor(() -> ((ViewGroup) main.findViewById(R.id.listView)).getChildCount() > 0);
			show(main, "main-tabs");
		} finally {
			rocket.stop();
			taxi.stop();
		}
	}

	/**
	 * Polls up to 500 times, running pending main-looper work and sleeping 10 ms between checks,
	 * about 5 s of sleep; it does not assert, so a screen is still saved when the wait runs out.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Writes the texts the screen shows, and its picture. */
	private static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The target directory must exist, or opening the file throws FileNotFoundException; the
		// title is written first, then the texts in view-tree order.
		try (PrintWriter out = new PrintWriter(new File("target", name + ".txt"), "UTF-8")) {
			out.println(activity.getTitle());
			texts(root, out);
		}
		// The decor view must already be laid out, since createBitmap rejects a zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen " + name + ": target/" + name + ".txt, target/" + name + ".png");
	}

	/**
	 * Walks the tree depth first. An invisible or gone view is skipped together with all its
	 * children, and every non-empty TextView, buttons and edit fields included, prints one line.
	 */
	private static void texts(View view, PrintWriter out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
