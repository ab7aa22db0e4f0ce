/*
 * Holds constants only: one UINotificationType per event kind, covering orders, messages and the
 * server connection.
 */
package am.rocket.driver.taxi.driver.utils;

/**
 * How each event is presented by default, until the driver sets it.
 */
public final class NotificationTypes {

	/**
	 * SoundAndSplash: with this type, Notifications.notify both plays the event's sound and passes
	 * its text to the attached UI.
	 */
	public static final UINotificationType DEFAULT_VALUE_ORDER_ASSIGNED = UINotificationType.SoundAndSplash;
	/**
	 * Sound: notify plays the sound but sends no text to the UI.
	 */
	public static final UINotificationType DEFAULT_VALUE_ORDER_CLOSED = UINotificationType.Sound;
	public static final UINotificationType DEFAULT_VALUE_ORDER_PLANNED = UINotificationType.SoundAndSplash;
	public static final UINotificationType DEFAULT_VALUE_ORDER_NEW = UINotificationType.Sound;
	public static final UINotificationType DEFAULT_VALUE_ORDER_FOR_RESERVE = UINotificationType.Sound;
	public static final UINotificationType DEFAULT_VALUE_ORDER_HOT = UINotificationType.SoundAndSplash;
	public static final UINotificationType DEFAULT_VALUE_ORDER_CHANGED = UINotificationType.SoundAndSplash;
	public static final UINotificationType DEFAULT_VALUE_NEW_MESSAGE = UINotificationType.SoundAndSplash;
	/**
	 * Splash, the only one of its kind here: the text is shown with no sound.
	 */
	public static final UINotificationType DEFAULT_VALUE_INTERNAL_MESSAGE = UINotificationType.Splash;
	public static final UINotificationType DEFAULT_VALUE_CONNECTION_LOST = UINotificationType.SoundAndSplash;
	public static final UINotificationType DEFAULT_VALUE_CONNECTION_ESTABLISHED = UINotificationType.Sound;

	private NotificationTypes() {
	}
}
