package am.rocket.driver.taxi.driver.utils;

/**
 * How each event is presented by default (UINotificationType codes), until the driver sets it.
 */
public final class NotificationTypes {

	public static final int DEFAULT_VALUE_ORDER_ASSIGNED = UINotificationType.toInt(UINotificationType.SoundAndSplash);
	public static final int DEFAULT_VALUE_ORDER_CLOSED = UINotificationType.toInt(UINotificationType.Sound);
	public static final int DEFAULT_VALUE_ORDER_PLANNED = UINotificationType.toInt(UINotificationType.SoundAndSplash);
	public static final int DEFAULT_VALUE_ORDER_NEW = UINotificationType.toInt(UINotificationType.Sound);
	public static final int DEFAULT_VALUE_ORDER_FOR_RESERVE = UINotificationType.toInt(UINotificationType.Sound);
	public static final int DEFAULT_VALUE_ORDER_HOT = UINotificationType.toInt(UINotificationType.SoundAndSplash);
	public static final int DEFAULT_VALUE_ORDER_CHANGED = UINotificationType.toInt(UINotificationType.SoundAndSplash);
	public static final int DEFAULT_VALUE_NEW_MESSAGE = UINotificationType.toInt(UINotificationType.SoundAndSplash);
	public static final int DEFAULT_VALUE_INTERNAL_MESSAGE = UINotificationType.toInt(UINotificationType.Splash);
	public static final int DEFAULT_VALUE_CONNECTION_LOST = UINotificationType.toInt(UINotificationType.SoundAndSplash);
	public static final int DEFAULT_VALUE_CONNECTION_ESTABLISHED = UINotificationType.toInt(UINotificationType.Sound);

	private NotificationTypes() {
	}
}
