package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens writing levels. A writer made with new writes its top level to the stream set with
 * setStream; the writer of a level (DataWriterLevel.getWriter) opens levels nested in that one.
 */
public class DataWriter {

	private final DataWriterLevel _parent;
	private OutputStream _stream;

	public DataWriter() {
		_parent = null;
	}

	DataWriter(DataWriterLevel parent) {
		_parent = parent;
	}

	public void setStream(OutputStream stream) {
		_stream = stream;
	}

	/**
	 * A new level. Its release writes what was put into it: a top level to the stream, a nested
	 * level into its parent.
	 */
	public DataWriterLevel get() {
		return new DataWriterLevel(this);
	}

	public void reset() {
		_stream = null;
	}

	void flush(DataWriterLevel level, byte[] data) throws IOException {
		if (_parent != null)
			_parent.putLevel(data);
		else {
			if (_stream == null)
				throw new IOException("DataWriter: stream is not set");
			_stream.write(data);
			_stream.flush();
		}
	}
}
