/*
 * Lists four notification modes (sound with splash, sound only, splash only, none) and converts
 * them to and from the integer codes 0 to 3.
 */
package am.rocket.driver.taxi.driver.utils;

public enum UINotificationType {
    SoundAndSplash,
    Sound,
    Splash,
    No;

    /**
     * A null or unknown code returns defValue, so fromInt(7, Sound) gives Sound.
     */
    public static UINotificationType fromInt(Integer value, UINotificationType defValue) {
        if (value == null)
            return defValue;
        switch (value) {
            case 0:
                return UINotificationType.SoundAndSplash;
            case 1:
                return UINotificationType.Sound;
            case 2:
                return UINotificationType.Splash;
            case 3:
                return UINotificationType.No;
        }
        return defValue;
    }

    public static Integer toInt(UINotificationType value) {
        // Null maps to -1, which fromInt treats as unknown and answers with the default.
        if (value == null)
            return -1;
        switch (value) {
            case SoundAndSplash:
                return 0;
            case Sound:
                return 1;
            case Splash:
                return 2;
            case No:
                return 3;
        }
        return -1;
    }
}
