/*
 * Each test gets a fresh DbUtilsServer that sends two rows a packet and holds the "Drivers"
 * fixture, plus a new ORB and a DBUtilsControllerCorba bound to the server's reference. stop()
 * tears these down in reverse order. fetch makes a DataSet the delta receiver of its provider
 * before fetching into it. Changes applied through one provider therefore show up later in the
 * data set of a second provider on the same table. Tests apply changes through the first provider
 * and check the server's rows directly in its Table. They then wait on a latch for the push into
 * the second data set, which arrives on another thread.
 */
package ru.cylevel.cx.corba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.ORB;

import VellaLin.DbUtilsModule.DbUtilsServer;
import VellaLin.DbUtilsModule.FieldInfo_t;
import VellaLin.DbUtilsModule.FieldType_t;
import ru.cylevel.cx.data.dataset.DataRow;
import ru.cylevel.cx.data.dataset.DataSet;
import ru.cylevel.cx.exception.CxException;

/**
 * J25: providers opened on the DbUtils stand-in over loopback fetch records into data sets, across
 * packets, apply their changes and receive the changes of the other provider.
 */
public class DataProviderCorbaTest {
	private DbUtilsServer _server;
	private DbUtilsServer.Table _table;
	private ORB _orb;
	private DBUtilsControllerCorba _controller;

	@Before
	public void start() throws Exception {
		// two rows a packet: the third row comes through GetFieldsValuesCallback
		_server = new DbUtilsServer(2);
		_table = DbUtilsServer.drivers();
		_server.addTable("Drivers", _table);
		_orb = ORB.init(new String[0], new Properties());
		// The controller talks to the server's object reference through this client ORB; stop()
		// closes it before destroying the ORB.
		_controller = new DBUtilsControllerCorba(_orb, _server.getReference());
	}

	@After
	public void stop() {
		_controller.close();
		_orb.destroy();
		_server.stop();
	}

	private DataSet fetch(DataProviderCorba provider) {
		DataSet result = new DataSet();
		// The same data set receives both the fetched rows and the deltas pushed later for this
		// provider.
		provider.setDeltaReceiver(result);
		provider.getRecords(result, 0);
		return result;
	}

	@Test
	public void recordsAreFetchedChangedAppliedAndPushed() throws Exception {
		DataProviderCorba first = _controller.openProvider("Drivers");
		DataProviderCorba second = _controller.openProvider("Drivers");
		DataSet data = fetch(first);
		DataSet other = fetch(second);
		// Three rows at two a packet, so the last row arrives in a second packet.
		assertEquals(3, data.getRowsCount());
		assertEquals("Петров", data.findRow(2).get("name"));
		// Row 2's balance is null in the fixture, so a null value comes through the fetch as null.
		assertEquals(null, data.findRow(2).get("balance"));
		assertEquals(-2.25, data.findRow(3).get("balance"));

		CountDownLatch pushed = new CountDownLatch(1);
		// The first change notification of the second data set releases the latch.
		other.registerChangedListener(dataSet -> pushed.countDown());
		data.findRow(2).set("balance", 99.5);
		data.deleteRow(data.findRow(3));
		// One update and one delete, so two applied changes.
		assertEquals(2, first.applyUpdates(data));
		// Index 1 of the server's rows holds id 2.
		assertArrayEquals(new Object[] { 2, "Петров", 99.5 }, _table._rows.get(1));
		assertEquals(2, _table._rows.size());

		// The push is asynchronous; wait up to 10 s for it before checking the second data set.
		assertTrue(pushed.await(10, TimeUnit.SECONDS));
		assertEquals(99.5, other.findRow(2).get("balance"));
		assertEquals(null, other.findRow(3));
	}

	@Test
	public void fiveFieldsFetchedAcrossPacketsAndCompositeKeyInsertPushed() throws Exception {
		// driver and day are the key; 5 fields at 2 rows a packet: the flags of a packet end inside a byte
		DbUtilsServer.Table shifts = new DbUtilsServer.Table(new FieldInfo_t[] {
				new FieldInfo_t("driver", FieldType_t.ftInt32, 23, true),
				new FieldInfo_t("day", FieldType_t.ftInt32, 23, true),
				new FieldInfo_t("car", FieldType_t.ftString, 1043, false),
				new FieldInfo_t("hours", FieldType_t.ftDouble, 701, false),
				new FieldInfo_t("closed", FieldType_t.ftBoolean, 16, false) });
		// Driver 17 on days 1 to 5: car null on even days, hours day * 1.5, closed only on days 1
		// and 2.
		for (int day = 1; day <= 5; day++)
			shifts._rows.add(new Object[] { 17, day, day % 2 == 0 ? null : "А123ВС", day * 1.5, day < 3 });
		_server.addTable("Shifts", shifts);
		DataProviderCorba first = _controller.openProvider("Shifts");
		DataProviderCorba second = _controller.openProvider("Shifts");
		DataSet data = fetch(first);
		DataSet other = fetch(second);
		// Five rows at two a packet arrive as packets of 2, 2 and 1.
		assertEquals(5, data.getRowsCount());
		for (int day = 1; day <= 5; day++) {
			// The composite key is looked up with both values, in key order.
			DataRow row = data.findRow(17, day);
			assertEquals(day % 2 == 0 ? null : "А123ВС", row.get("car"));
			assertEquals(day * 1.5, row.get("hours"));
			assertEquals(day < 3, row.get("closed"));
		}

		CountDownLatch pushed = new CountDownLatch(1);
		other.registerChangedListener(dataSet -> pushed.countDown());
		// hours and closed stay unset on the inserted row.
		DataRow row = data.newRow();
		row.set("driver", 18);
		row.set("day", 1);
		row.set("car", "К456МН");
		data.addRow(row);
		// One insert, so one applied change.
		assertEquals(1, first.applyUpdates(data));
		assertTrue(pushed.await(10, TimeUnit.SECONDS));
		// The pushed row is found in the other data set by its composite key.
		assertEquals("К456МН", other.findRow(18, 1).get("car"));
	}

	@Test
	public void refusedUpdateIsReportedAndCancelled() {
		DataProviderCorba provider = _controller.openProvider("Drivers");
		DataSet data = fetch(provider);
		// The server refuses a null name, while the change on row 2 is valid.
		data.findRow(1).set("name", null);
		data.findRow(2).set("name", "Петров-Водкин");
		try {
			provider.applyUpdates(data);
			fail("the server refuses a null name");
		}
		catch (CxException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("null value in column \"name\""));
		}
		// The refused change is cancelled in the data set, and the server keeps the old name.
		assertEquals("Иванов", data.findRow(1).get("name"));
		assertEquals("Иванов", _table._rows.get(0)[1]);
		// The valid change on row 2 still reaches the server despite the exception.
		assertEquals("Петров-Водкин", _table._rows.get(1)[1]);
	}
}
