package ru.cylevel.cx.crossplatform.utils;

/**
 * The log of the cross-platform classes: the parts of a message are joined as they are.
 */
public final class InternalLog {

	/**
	 * Where the messages go instead of the standard output.
	 */
	public interface Writer {
		void write(String message, Throwable e);
	}

	private static Writer _writer;

	private InternalLog() {
	}

	public static void setWriter(Writer writer) {
		_writer = writer;
	}

	public static void log(Object... parts) {
		log(null, parts);
	}

	public static void log(Throwable e, Object... parts) {
		StringBuilder message = new StringBuilder();
		for (Object part : parts)
			message.append(part);
		Writer writer = _writer;
		if (writer != null) {
			writer.write(message.toString(), e);
			return;
		}
		System.out.println(message);
		if (e != null)
			e.printStackTrace(System.out);
	}
}
