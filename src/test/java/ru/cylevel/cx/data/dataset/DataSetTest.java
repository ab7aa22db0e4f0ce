/*
 * Tests DataSet rows keyed on one or two columns. The rows are loaded from a binary packet or
 * through append and put, and then found with findRow. The tests check how edits, key changes,
 * adds and deletes change each row's state and what findRow returns, both before and after
 * cancelChanges and acceptChanges. The first two tests declare columns and load rows between
 * beginLoading and endLoading. The third adds a row through newRow and addRow without loading.
 */
package ru.cylevel.cx.data.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import ru.cylevel.cx.data.FieldType;
import ru.cylevel.cx.data.packer.BinaryDataReader;
import ru.cylevel.cx.data.packer.BinaryDataReaderTest;
import ru.cylevel.cx.exception.CxException;

/**
 * J24: a packet read into a data set with a composite key, its rows added, edited, re-keyed,
 * deleted, accepted and cancelled.
 */
public class DataSetTest {

	@Test
	public void packetIntoCompositeKeyDataSetThenEditsAcceptedAndCancelled() {
		DataSet dataSet = new DataSet();
		dataSet.beginLoading();
		// Region and Id get true as the third argument, and every findRow call below passes a
		// Region value and then an Id value.
		dataSet.addColumn("Region", FieldType.String, true);
		dataSet.addColumn("Id", FieldType.Int32, true);
		dataSet.addColumn("Name", FieldType.String, false);
		ByteBuffer data = ByteBuffer.allocate(100);
		for (Object[] record : new Object[][] { { "msk", 1, "Иван" }, { "msk", 2, "Мария" } }) {
			// Region is written in short form: one length byte (3, the UTF-8 length of "msk") and
			// then its bytes. Id follows as a 4-byte int in the buffer's default big-endian order,
			// and Name as a 4-byte length and then its UTF-8 bytes.
			data.put((byte) 3).put(((String) record[0]).getBytes(StandardCharsets.UTF_8)).putInt((Integer) record[1]);
			byte[] name = ((String) record[2]).getBytes(StandardCharsets.UTF_8);
			data.putInt(name.length).put(name);
		}
		// Per row the flags are S, D, D: a short Region, then a full Id and a full Name, matching
		// the bytes written above.
		int s = BinaryDataReader.FLAG_SHORT, d = BinaryDataReader.FLAG_DATA;
		// Format 3 reads big-endian UTF-8, as written above. The six flags pack into two bytes,
		// and the last argument gives the row count, 2.
		new BinaryDataReaderTest.ArrayReader(dataSet, FieldType.String, FieldType.Int32, FieldType.String).read(3, BinaryDataReaderTest.flags(s, d, d, s, d, d), data.array(), 2);
		dataSet.endLoading();

		DataRow row = dataSet.findRow("msk", 1);
		DataRow other = dataSet.findRow("msk", 2);
		// The column was declared as "Name", but this looks it up as "name", and the test expects
		// the lookup to find it.
		assertEquals("Иван", row.get("name"));
		assertEquals(DataRowState.Original, row.state());

		// The two key columns change one at a time, and afterwards the row must be found only
		// under its new key (spb, 5).
		row.set("Name", "Пётр");
		row.set("Id", 5);
		row.set("Region", "spb");
		assertEquals(DataRowState.Modified, row.state());
		assertNull(dataSet.findRow("msk", 1));
		assertSame(row, dataSet.findRow("spb", 5));

		// The new row takes the key (msk, 1), which the edited row gave up.
		DataRow added = dataSet.newRow();
		added.setKey("msk", 1);
		added.set("Name", "Анна");
		dataSet.addRow(added);
		assertSame(added, dataSet.findRow("msk", 1));
		dataSet.deleteRow(other);
		assertNull(dataSet.findRow("msk", 2));

		// Cancelling must dispose of the added row, restore the deleted one and return the edited
		// row to its old key, name and Original state.
		dataSet.cancelChanges();
		assertEquals(DataRowState.Disposed, added.state());
		assertEquals(2, dataSet.getRowsCount());
		assertSame(row, dataSet.findRow("msk", 1));
		assertSame(other, dataSet.findRow("msk", 2));
		assertNull(dataSet.findRow("spb", 5));
		assertEquals("Иван", row.get("Name"));
		assertEquals(DataRowState.Original, row.state());

		// These changes are accepted first, so the cancelChanges that follows has nothing to undo:
		// the deleted row stays disposed and the count stays at 1.
		row.set("Id", 7);
		row.set("Name", "Олег");
		dataSet.deleteRow(other);
		dataSet.acceptChanges();
		dataSet.cancelChanges();
		assertEquals(1, dataSet.getRowsCount());
		assertEquals(DataRowState.Disposed, other.state());
		assertSame(row, dataSet.findRow("msk", 7));
		assertEquals("Олег", row.get("Name"));
		assertEquals(DataRowState.Original, row.state());
	}

	@Test
	public void duplicateKeyRefusedAndTheRowKeepsItsKey() {
		DataSet dataSet = new DataSet();
		dataSet.beginLoading();
		dataSet.addColumn("Id", FieldType.Int64, true);
		for (long id = 1; id <= 2; id++) {
			// Rows are loaded here by column index (put(0, id)) instead of from a packet, with Id
			// values 1 and 2.
			dataSet.append();
			dataSet.put(0, id);
		}
		dataSet.endLoading();
		DataRow first = dataSet.findRow(1);
		DataRow second = dataSet.findRow(2);

		try {
			// Id 2 already belongs to second, so the test expects a CxException.
			first.set("Id", 2L);
			fail();
		} catch (CxException e) {
		}
		DataRow added = dataSet.newRow();
		// Setting the value by index 0 gives the new row the taken key 2, so addRow must refuse it
		// and leave the row in the Created state.
		added.set(0, 2L);
		try {
			dataSet.addRow(added);
			fail();
		} catch (CxException e) {
		}
		assertEquals(DataRowState.Created, added.state());

		// After the refusals, a free key still works: first moves from 1 to 3, and second is still
		// found under 2.
		first.set("Id", 3L);
		assertNull(dataSet.findRow(1));
		assertSame(first, dataSet.findRow(3));
		assertSame(second, dataSet.findRow(2));
	}

	@Test
	public void acceptedRowWithoutEditsStaysReadable() {
		// No loading phase is used here. The only column is not a key, and the row is added with
		// no value, so after acceptChanges it must read back null.
		DataSet dataSet = new DataSet();
		dataSet.addColumn("Name", FieldType.String, false);
		DataRow row = dataSet.newRow();
		dataSet.addRow(row);
		dataSet.acceptChanges();
		assertEquals(DataRowState.Original, row.state());
		assertNull(row.get(0));
	}
}
