package ru.cylevel.cx.crossplatform.utils;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * Arrays on a level: a nullable count (null for a null array), then each item on the same level.
 */
public final class ArraySerializer {

	private ArraySerializer() {
	}

	public static void write(BinarySerializable[] items, DataWriterLevel data) throws IOException {
		if (items == null) {
			data.putFlagNull();
			return;
		}
		data.putInt(items.length);
		for (int i = 0; i < items.length; i++)
			items[i].write(data);
	}

	public static void write(int[] items, DataWriterLevel data) throws IOException {
		if (items == null) {
			data.putFlagNull();
			return;
		}
		data.putInt(items.length);
		for (int i = 0; i < items.length; i++)
			data.putInt(items[i]);
	}

	public static void write(long[] items, DataWriterLevel data) throws IOException {
		if (items == null) {
			data.putFlagNull();
			return;
		}
		data.putInt(items.length);
		for (int i = 0; i < items.length; i++)
			data.putLong(items[i]);
	}

	public static void write(double[] items, DataWriterLevel data) throws IOException {
		if (items == null) {
			data.putFlagNull();
			return;
		}
		data.putInt(items.length);
		for (int i = 0; i < items.length; i++)
			data.putDouble(items[i]);
	}

	public static int[] readInt(DataReaderLevel data) throws IOException {
		Integer count = readCount(data);
		if (count == null)
			return null;
		int[] result = new int[count];
		for (int i = 0; i < result.length; i++)
			result[i] = data.readInt();
		return result;
	}

	public static long[] readLong(DataReaderLevel data) throws IOException {
		Integer count = readCount(data);
		if (count == null)
			return null;
		long[] result = new long[count];
		for (int i = 0; i < result.length; i++)
			result[i] = data.readLong();
		return result;
	}

	public static double[] readDouble(DataReaderLevel data) throws IOException {
		Integer count = readCount(data);
		if (count == null)
			return null;
		double[] result = new double[count];
		for (int i = 0; i < result.length; i++)
			result[i] = data.readDouble();
		return result;
	}

	/**
	 * Each value with the type code of its position (CommonTypeCodes). With writeCount, the count
	 * goes first; read, which takes the count from the types, reads values written without it.
	 */
	public static void write(Object[] values, int[] types, DataWriterLevel data, boolean writeCount) throws IOException {
		if (writeCount)
			data.putInt(types.length);
		for (int i = 0; i < types.length; i++)
			data.putValue(values[i], types[i]);
	}

	public static Object[] read(DataReaderLevel data, int[] types) throws IOException {
		Object[] result = new Object[types.length];
		for (int i = 0; i < types.length; i++)
			result[i] = data.readValue(types[i]);
		return result;
	}

	/**
	 * For each position a changed flag, then the value when it is changed. The count is written
	 * only with writeCount, as in write.
	 */
	public static void writeFlagsAndValues(DataWriterLevel data, int[] types, Object[] values, boolean[] isChanged, boolean writeCount) throws IOException {
		if (writeCount)
			data.putInt(types.length);
		for (int i = 0; i < types.length; i++) {
			data.putBool(isChanged[i]);
			if (isChanged[i])
				data.putValue(values[i], types[i]);
		}
	}

	/**
	 * Fills isChanged and values; returns how many values were changed.
	 */
	public static int readFlagsAndValues(DataReaderLevel data, int[] types, boolean[] isChanged, Object[] values) throws IOException {
		int count = 0;
		for (int i = 0; i < types.length; i++) {
			isChanged[i] = data.readBool();
			if (isChanged[i]) {
				values[i] = data.readValue(types[i]);
				count++;
			}
		}
		return count;
	}

	private static Integer readCount(DataReaderLevel data) throws IOException {
		Integer count = data.readNInt();
		if (count != null && count < 0)
			throw new IOException("Invalid item count: " + count);
		return count;
	}
}
