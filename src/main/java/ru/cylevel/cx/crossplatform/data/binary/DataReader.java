package ru.cylevel.cx.crossplatform.data.binary;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.cylevel.cx.crossplatform.exception.CxException;
import ru.cylevel.cx.crossplatform.exception.CxInvalidOperationException;

/**
 * Opens reading levels. A reader made with new reads its top level from the stream set with
 * setStream; the reader of a level (DataReaderLevel.getReader) opens the levels nested in that one.
 */
public class DataReader {

	private final DataReaderLevel _parent;
	private InputStream _stream;

	public DataReader() {
		_parent = null;
	}

	DataReader(DataReaderLevel parent) {
		_parent = parent;
	}

	public void setStream(InputStream stream) {
		_stream = stream;
	}

	/**
	 * The next level: the top level of the stream, or the next nested level of the parent, which is
	 * null when a null (or empty) level was written there. A failed read is thrown as
	 * CxException.
	 */
	public DataReaderLevel get() {
		if (_parent != null) {
			try {
				return _parent.readLevel();
			} catch (IOException e) {
				throw new CxException(e, "Unable to read a nested level");
			}
		}
		if (_stream == null)
			throw new CxInvalidOperationException("DataReader: stream is not set");
		return new DataReaderLevel(new DataInputStream(_stream));
	}

	public void reset() {
		_stream = null;
	}
}
