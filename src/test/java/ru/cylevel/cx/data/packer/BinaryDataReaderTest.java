/*
 * Provides ArrayReader, a BinaryDataReader that reads from in-memory flag and data arrays, and
 * flags(), which packs 2-bit flags into bytes; DataSetTest also uses both. Each value in a packet
 * has one flag, taken row by row, that chooses whether it is read in full, in short form, as zero
 * or as null. The data array holds only the bytes that the data and short flags need. The test
 * reads three big-endian UTF-8 rows, then reuses the same reader for a little-endian UTF-16
 * packet.
 */
package ru.cylevel.cx.data.packer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import ru.cylevel.cx.crossplatform.utils.DataUtils;
import ru.cylevel.cx.data.DataStorage;
import ru.cylevel.cx.data.FieldType;
import ru.cylevel.cx.data.dataset.DataRow;
import ru.cylevel.cx.data.dataset.DataSet;

public class BinaryDataReaderTest {

	/**
	 * A reader over one flags array and one data array.
	 */
	public static class ArrayReader extends BinaryDataReader {
		/**
		 * One type for each column, in column order; initializeColumns builds one converter from
		 * each.
		 */
		private final FieldType[] _types;
		/**
		 * The position of the next byte in _dataFlags.
		 */
		private int _flagsIndex;

		public ArrayReader(DataStorage destination, FieldType... types) {
			super(destination);
			_types = types;
		}

		@Override
		protected void initializeColumns() {
			// The converters come from the types passed to the constructor, one for each column.
			_columnsReaders = new TypeConverter[_types.length];
			for (int i = 0; i < _types.length; i++)
				_columnsReaders[i] = createTypeConverter(_types[i]);
		}

		@Override
		protected byte readNextFlagByte() {
			return _dataFlags[_flagsIndex++];
		}

		@Override
		public byte getNext() {
			return _data[_dataArrayIndex++];
		}

		@Override
		protected void resetFlagsAndArraysIndexes() {
			// The base indexes are reset by super. Zeroing _flagsIndex as well makes a reused
			// reader start the next packet at its first flag byte, not where the last packet
			// ended.
			super.resetFlagsAndArraysIndexes();
			_flagsIndex = 0;
		}
	}

	/**
	 * Four 2-bit flags a byte, lowest bits first.
	 */
	public static byte[] flags(int... flags) {
		// The byte count rounds up: 21 flags need (21+3)/4 = 6 bytes, and 7 flags need 2. Flag i
		// sits in byte i/4, shifted left by 2*(i%4); for example, flag 5 goes into byte 1 at bits
		// 2 and 3.
		byte[] result = new byte[(flags.length + 3) / 4];
		for (int i = 0; i < flags.length; i++)
			result[i / 4] |= flags[i] << (2 * (i % 4));
		return result;
	}

	/**
	 * Short names so that the flag lists below read one letter per value.
	 */
	private static final int D = BinaryDataReader.FLAG_DATA, N = BinaryDataReader.FLAG_NULL, Z = BinaryDataReader.FLAG_ZERO, S = BinaryDataReader.FLAG_SHORT;

	@Test
	public void dataNullZeroAndShortFlagsInBothByteOrdersAndAReusedReader() {
		// There are seven columns, so each row uses seven flags: row 0 uses flags 0 to 6, row 1
		// uses 7 to 13 and row 2 uses 14 to 20.
		FieldType[] types = { FieldType.Int32, FieldType.Int64, FieldType.Double, FieldType.String, FieldType.Boolean, FieldType.DateTime, FieldType.Blob };
		DataSet dataSet = new DataSet();
		for (int i = 0; i < types.length; i++)
			dataSet.addColumn("c" + i, types[i], false);
		ArrayReader reader = new ArrayReader(dataSet, types);

		byte[] text = "Привет".getBytes(StandardCharsets.UTF_8);
		// Big-endian, to match format 3 in the first read.
		ByteBuffer data = ByteBuffer.allocate(200).order(ByteOrder.BIG_ENDIAN);
		// row 0: every value in full
		data.putInt(-100000).putLong(1L << 40).putDouble(2.5).putInt(text.length).put(text).put((byte) 1).putLong(20240229133005123L).putInt(2).put(new byte[] { 7, 8 });
		// row 1: short forms
		data.putShort((short) -2).putInt(70000).putFloat(0.5f).put((byte) 2).put("ok".getBytes(StandardCharsets.UTF_8)).putInt(20231231).put((byte) 1).put((byte) 9);
		// stringFormat 3: big-endian, UTF-8; row 2: zeros and nulls
		reader.read(3, flags(D, D, D, D, D, D, D, S, S, S, S, S, S, S, Z, N, Z, Z, N, Z, Z), java.util.Arrays.copyOf(data.array(), data.position()), 3);
		dataSet.endLoading();

		// The last argument of read asked for three rows.
		assertEquals(3, dataSet.getRowsCount());
		DataRow row = dataSet.getRow(0);
		assertEquals(-100000, row.get(0));
		assertEquals(1L << 40, row.get(1));
		assertEquals(2.5, row.get(2));
		assertEquals("Привет", row.get(3));
		assertEquals(true, row.get(4));
		assertEquals(DataUtils.getDateTimeFromLong(20240229133005123L), row.get(5));
		assertArrayEquals(new byte[] { 7, 8 }, (byte[]) row.get(6));
		// Row 1 was written in short form: Int32 as a 2-byte short, Int64 as an int, Double as a
		// float, String and Blob with a single length byte, and Boolean still as one byte.
		// DateTime comes from the 4-byte value 20231231 and is expected as the same digits
		// followed by nine zeros.
		row = dataSet.getRow(1);
		assertEquals(-2, row.get(0));
		assertEquals(70000L, row.get(1));
		assertEquals(0.5, row.get(2));
		assertEquals("ok", row.get(3));
		assertEquals(true, row.get(4));
		assertEquals(DataUtils.getDateTimeFromLong(20231231000000000L), row.get(5));
		assertArrayEquals(new byte[] { 9 }, (byte[]) row.get(6));
		// Row 2 has no data bytes. A zero flag gives the type's zero (0, 0.0, "", an empty blob,
		// and for DateTime the value of 19700101000000000L), while a null flag gives null.
		row = dataSet.getRow(2);
		assertEquals(0, row.get(0));
		assertNull(row.get(1));
		assertEquals(0.0, row.get(2));
		assertEquals("", row.get(3));
		assertNull(row.get(4));
		assertEquals(DataUtils.getDateTimeFromLong(19700101000000000L), row.get(5));
		assertArrayEquals(new byte[0], (byte[]) row.get(6));

		// the same reader on the next packet, stringFormat 0: little-endian, UTF-16
		data = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
		// The length prefix here is 2, the character count, while in row 0 it was the UTF-8 byte
		// count (12 for six Cyrillic letters).
		data.putInt(7).putInt(2).put("да".getBytes(StandardCharsets.UTF_16LE));
		reader.read(0, flags(D, Z, N, D, Z, N, N), java.util.Arrays.copyOf(data.array(), data.position()), 1);
		dataSet.endLoading();

		// Only the new packet's row is expected, so the second read replaces the earlier rows
		// rather than appending to them.
		assertEquals(1, dataSet.getRowsCount());
		row = dataSet.getRow(0);
		assertEquals(7, row.get(0));
		assertEquals(0L, row.get(1));
		assertNull(row.get(2));
		assertEquals("да", row.get(3));
		// A zero flag on Boolean gives false, while a null flag on the same column gave null in
		// row 2.
		assertEquals(false, row.get(4));
	}
}
