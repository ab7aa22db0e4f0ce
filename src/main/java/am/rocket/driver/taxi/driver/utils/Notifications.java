package am.rocket.driver.taxi.driver.utils;

import am.rocket.driver.common.service.CxMainService;
import am.rocket.driver.common.utils.CxLog;

/**
 * Tells the driver about the session's events, each as its NOTIFICATION_ setting says: a sound
 * (its SOUND_ setting names a ringtone, else the app's own sound plays) and a splash, the event's
 * text shown by the attached UI.
 */
public final class Notifications {

	private static Params _params;
	private static CxMainService _owner;

	private Notifications() {
	}

	public static void setEnvironment(Params params, CxMainService owner) {
		_params = params;
		_owner = owner;
	}

	public static void onConnectionEstablished() {
		notify("NOTIFICATION_CONNECTION_ESTABLISHED", "SOUND_CONNECTION_ESTABLISHED", Sounds.ID_connection_established, "Связь с сервером восстановлена");
	}

	public static void onConnectionLost() {
		notify("NOTIFICATION_CONNECTION_LOST", "SOUND_CONNECTION_LOST", Sounds.ID_connection_lost, "Связь с сервером потеряна");
	}

	public static void onOrderNew() {
		notify("NOTIFICATION_ORDER_NEW", "SOUND_ORDER_NEW", Sounds.ID_order_new, "Новый заказ");
	}

	private static void notify(String typeName, String soundName, int soundID, String text) {
		Params params = _params;
		if (params == null) {
			CxLog.w("Notifications: no environment for {0}", typeName);
			return;
		}
		Object type = params.getValue(typeName);
		UINotificationType notificationType = UINotificationType.fromInt(type instanceof Integer ? (Integer) type : null, UINotificationType.SoundAndSplash);
		if (notificationType == UINotificationType.Sound || notificationType == UINotificationType.SoundAndSplash)
			Sounds.play(soundID, (String) params.getValue(soundName));
		CxMainService owner = _owner;
		if (owner != null && (notificationType == UINotificationType.Splash || notificationType == UINotificationType.SoundAndSplash))
			owner.notifyUI(typeName, text);
	}
}
