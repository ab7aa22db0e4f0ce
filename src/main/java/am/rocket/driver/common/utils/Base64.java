package am.rocket.driver.common.utils;

/**
 * Base64 text that may be broken into lines.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Null for text that is not Base64.
	 */
	public static byte[] decodeLines(String text) {
		try {
			return java.util.Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
