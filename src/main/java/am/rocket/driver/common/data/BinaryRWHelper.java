/*
 * Wraps DataReader and DataWriter so callers deal with a single top level. The stream-based read
 * and write get a level from a new reader or writer bound to the stream, run the caller's action
 * on it, release the level, and reset the reader or writer in a finally block. Every byte-array
 * and item overload funnels into those two methods.
 */
package am.rocket.driver.common.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriter;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * Reads and writes one top level of binary data from and to streams and byte arrays.
 */
public final class BinaryRWHelper {

	public interface ReadAction<T> {
		T read(DataReaderLevel level) throws IOException;
	}

	public interface WriteAction {
		void write(DataWriterLevel level) throws IOException;
	}

	private BinaryRWHelper() {
	}

	public static <T> T read(InputStream stream, ReadAction<T> action) throws IOException {
		DataReader reader = new DataReader();
		reader.setStream(stream);
		try {
			DataReaderLevel level = reader.get();
			// release is reached only when the action returns normally. If the action throws, the
			// finally block still resets the reader and the exception propagates to the caller.
			T result = action.read(level);
			level.release();
			return result;
		} finally {
			reader.reset();
		}
	}

	public static <T> T read(byte[] data, ReadAction<T> action) throws IOException {
		return read(new ByteArrayInputStream(data), action);
	}

	public static void read(byte[] data, final BinaryDeserializable item) throws IOException {
		read(data, new ReadAction<Object>() {
			@Override
			public Object read(DataReaderLevel level) throws IOException {
				item.read(level);
				return item;
			}
		});
	}

	/**
	 * A count, then the items: into a new list, or appended to the given one.
	 */
	public static <T> List<T> readCollection(byte[] data, ReadAction<T> itemAction) throws IOException {
		return readCollection(data, new ArrayList<T>(), itemAction);
	}

	public static <T> List<T> readCollection(byte[] data, final List<T> items, final ReadAction<T> itemAction) throws IOException {
		return read(data, new ReadAction<List<T>>() {
			@Override
			public List<T> read(DataReaderLevel level) throws IOException {
				// The count may be null, and then no items are read and the list comes back
				// unchanged. A count of 3 calls itemAction three times on the same level, reading
				// the items one after another.
				Integer count = level.readNInt();
				for (int i = 0; count != null && i < count; i++)
					items.add(itemAction.read(level));
				return items;
			}
		});
	}

	public static void write(OutputStream stream, WriteAction action) throws IOException {
		DataWriter writer = new DataWriter();
		writer.setStream(stream);
		try {
			DataWriterLevel level = writer.get();
			action.write(level);
			// As in read, a throwing action skips release but still reaches reset.
			level.release();
		} finally {
			writer.reset();
		}
	}

	public static void write(OutputStream stream, final BinarySerializable item) throws IOException {
		write(stream, new WriteAction() {
			@Override
			public void write(DataWriterLevel level) throws IOException {
				item.write(level);
			}
		});
	}

	public static byte[] write(BinarySerializable item) throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		write(stream, item);
		// write has returned by this point, so the byte array holds everything the item wrote.
		return stream.toByteArray();
	}
}
