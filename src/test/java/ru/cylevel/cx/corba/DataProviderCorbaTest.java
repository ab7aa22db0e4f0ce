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
import ru.cylevel.cx.data.dataset.DataSet;
import ru.cylevel.cx.exception.CxException;

/**
 * J25: providers opened on the DbUtils stand-in over loopback fetch records into data sets, apply
 * their changes and receive the changes of the other provider.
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
		assertEquals(3, data.getRowsCount());
		assertEquals("Петров", data.findRow(2).get("name"));
		assertEquals(null, data.findRow(2).get("balance"));
		assertEquals(-2.25, data.findRow(3).get("balance"));

		CountDownLatch pushed = new CountDownLatch(1);
		other.registerChangedListener(dataSet -> pushed.countDown());
		data.findRow(2).set("balance", 99.5);
		data.deleteRow(data.findRow(3));
		assertEquals(2, first.applyUpdates(data));
		assertArrayEquals(new Object[] { 2, "Петров", 99.5 }, _table._rows.get(1));
		assertEquals(2, _table._rows.size());

		assertTrue(pushed.await(10, TimeUnit.SECONDS));
		assertEquals(99.5, other.findRow(2).get("balance"));
		assertEquals(null, other.findRow(3));
	}

	@Test
	public void refusedUpdateIsReportedAndCancelled() {
		DataProviderCorba provider = _controller.openProvider("Drivers");
		DataSet data = fetch(provider);
		data.findRow(1).set("name", null);
		data.findRow(2).set("name", "Петров-Водкин");
		try {
			provider.applyUpdates(data);
			fail("the server refuses a null name");
		}
		catch (CxException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("null value in column \"name\""));
		}
		assertEquals("Иванов", data.findRow(1).get("name"));
		assertEquals("Иванов", _table._rows.get(0)[1]);
		assertEquals("Петров-Водкин", _table._rows.get(1)[1]);
	}
}
