package am.rocket.driver.common.utils;

/**
 * Base64 text that may be broken into lines.
 */
public final class Base64 {

	private Base64() {
	}

	public static byte[] decodeLines(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
