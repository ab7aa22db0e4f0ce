package ru.cylevel.cx.crossplatform.utils;

/**
 * The log of the cross-platform classes: the parts of a message are joined as they are.
 */
public final class InternalLog {

	private InternalLog() {
	}

	public static void log(Object... parts) {
		log(null, parts);
	}

	public static void log(Throwable e, Object... parts) {
		StringBuilder message = new StringBuilder();
		for (Object part : parts)
			message.append(part);
		System.out.println(message);
		if (e != null)
			e.printStackTrace(System.out);
	}
}
