/*
 * Writes and reads a Vector of Long in the array layout: a null flag for a null vector, otherwise
 * the count followed by each long, so ArraySerializer.readLong can read what writeLong wrote.
 */
package ru.cylevel.cx.crossplatform.utils;

import java.io.IOException;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * Vectors in the layout of ArraySerializer.
 */
public final class VectorSerializer {

	private VectorSerializer() {
	}

	public static void writeLong(Vector<Long> items, DataWriterLevel data) throws IOException {
		if (items == null) {
			data.putFlagNull();
			return;
		}
		data.putInt(items.size());
		// Each element is unboxed as it is written, so a null element throws NullPointerException.
		for (int i = 0; i < items.size(); i++)
			data.putLong(items.elementAt(i));
	}

	public static Vector<Long> readLong(DataReaderLevel data) throws IOException {
		// Reading goes through the array reader, which also rejects a negative count.
		long[] items = ArraySerializer.readLong(data);
		if (items == null)
			return null;
		Vector<Long> result = new Vector<Long>(items.length);
		for (int i = 0; i < items.length; i++)
			result.addElement(items[i]);
		return result;
	}
}
