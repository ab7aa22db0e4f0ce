/*
 * Fills the {n} placeholders of a message pattern; the logger and every exception subclass shown
 * build their text through format.
 */
package ru.cylevel.cx.exception;

/**
 * Base of the data framework's exceptions. Unchecked. The message is a pattern whose {0}, {1}, ...
 * are replaced by the arguments.
 */
public class CxException extends RuntimeException {

	public CxException(String format, Object... args) {
		super(format(format, args));
	}

	public CxException(Throwable cause, String format, Object... args) {
		super(format(format, args), cause);
	}

	public static String format(String format, Object... args) {
		// With no arguments the pattern is returned untouched, so its braces stay as written.
		if (format == null || args == null || args.length == 0)
			return format;
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (pos < format.length()) {
			int open = format.indexOf('{', pos);
			int close = open < 0 ? -1 : format.indexOf('}', open);
			// When no further complete {...} exists, the rest of the pattern is copied literally
			// and the scan ends.
			if (close < 0) {
				sb.append(format, pos, format.length());
				break;
			}
			sb.append(format, pos, open);
			String key = format.substring(open + 1, close);
			// Only one to three digits count as an index. {x}, {}, {1234} and an index past the
			// arguments are copied back unchanged, so "Row {0} of {2}" with the single argument 5
			// gives "Row 5 of {2}".
			int index = key.length() > 0 && key.length() < 4 && key.chars().allMatch(Character::isDigit) ? Integer.parseInt(key) : -1;
			if (index >= 0 && index < args.length)
				sb.append(args[index]);
			else
				sb.append(format, open, close + 1);
			pos = close + 1;
		}
		return sb.toString();
	}
}
