package ru.cylevel.cx.corba;

import java.util.Arrays;

import org.omg.CORBA.ORB;

import VellaLin.DbUtilsModule.DbUtilsServer;
import ru.cylevel.cx.data.dataset.DataRow;
import ru.cylevel.cx.data.dataset.DataSet;

/**
 * The README's example: starts the DbUtils stand-in on loopback, opens its provider "Drivers",
 * prints the records fetched into a data set, changes one row and applies it.
 */
public class DataProviderCorbaExample {
	public static void main(String[] args) throws Exception {
		DbUtilsServer server = new DbUtilsServer(100);
		DbUtilsServer.Table table = DbUtilsServer.drivers();
		server.addTable("Drivers", table);
		ORB orb = ORB.init(args, null);
		DBUtilsControllerCorba controller = new DBUtilsControllerCorba(orb, server.getReference());
		try {
			DataProviderCorba provider = controller.openProvider("Drivers");
			DataSet data = new DataSet();
			provider.getRecords(data, 0);
			for (int i = 0; i < data.getRowsCount(); i++) {
				DataRow row = data.getRow(i);
				System.out.println(row.get("id") + " " + row.get("name") + " " + row.get("balance"));
			}
			data.findRow(2).set("balance", 150.0);
			System.out.println("Applied changes: " + provider.applyUpdates(data));
			System.out.println("Server's row: " + Arrays.toString(table._rows.get(1)));
		}
		finally {
			controller.close();
			orb.destroy();
			server.stop();
		}
	}
}
