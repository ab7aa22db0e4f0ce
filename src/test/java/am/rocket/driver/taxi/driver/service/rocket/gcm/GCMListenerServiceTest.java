/*
 * Delivers push messages by starting GCMListenerService with a RECEIVE intent that carries title
 * and content extras, then inspects the shadow NotificationManager. Title and content are JSON
 * objects keyed by language, and the notification shows the "ru" values.
 */
package am.rocket.driver.taxi.driver.service.rocket.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import am.rocket.driver.common.ui.MainTabs;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J20: a push message is shown as a notification that opens MainTabs; one whose texts don't parse
 * is not shown.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMListenerServiceTest {

	private static void deliver(String title, String content) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234")
				.putExtra("title", title).putExtra("content", content);
		// startCommand runs the service's start handling synchronously, so its effects can be
		// asserted straight after.
		Robolectric.buildService(GCMListenerService.class, message).create().startCommand(0, 1);
	}

	@Test
	public void pushMessageOpensMainTabs() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// The title is not JSON, so nothing is posted even though the content parses.
		deliver("не JSON", "{\"ru\": \"Текст\"}");
		assertEquals(0, shadowOf(manager).size());

		deliver("{\"ru\": \"Бонус\", \"en\": \"Bonus\"}", "{\"ru\": \"Начислено 100 бонусов\"}");
		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The channel named by the notification must already have been created.
		assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
		assertEquals("Бонус", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Начислено 100 бонусов", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Firing the content intent records MainTabs as the next activity started.
		notification.contentIntent.send();
		assertEquals(MainTabs.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
