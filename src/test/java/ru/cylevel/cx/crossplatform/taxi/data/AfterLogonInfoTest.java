/*
 * read takes the leading int version and passes it, with the rest of the level, to the
 * AfterLogonInfo constructor. Tests build the stream value by value in field order, read it, then
 * write the object again with BinaryRWHelper.write and read that. Reading and writing must
 * therefore agree field for field. check asserts every value set in the first test and runs on
 * both the parsed and the re-read object.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.UUID;

import org.junit.Test;

import am.rocket.driver.common.data.BinaryRWHelper;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItem;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ZoneInfo;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;

/**
 * J5/J23: the after-logon data as the server sends it (version first, then what
 * AfterLogonInfo.write writes) read, written again and read back.
 */
public class AfterLogonInfoTest {

	private static AfterLogonInfo read(byte[] data) throws IOException {
		// The version comes first, so whatever BinaryRWHelper.write(info) produces must also start
		// with it for the second read.
		return BinaryRWHelper.read(data, (BinaryRWHelper.ReadAction<AfterLogonInfo>) level -> new AfterLogonInfo(level.readInt(), level));
	}

	private static void check(AfterLogonInfo info) {
		assertEquals(6, info.Version);
		assertEquals(17, info.IDDriver);
		assertEquals(2, info.CurrentState);
		assertNull(info.CurrentOrder);
		assertEquals(3, info.getTerminalParams().FeaturesIndex);
		assertEquals("Kia Rio", info.Cars[0].Name);
		assertTrue(info.Cars[0].IsDefault);
		assertEquals("5 минут", info.ArrivalTimes[0].Name);
		assertEquals("1 час", info.RunTimes[0].Name);
		assertArrayEquals(new double[] { 1, 1, 2 }, info.ZonesInfoList[0].Lat, 0);
		assertEquals(Integer.valueOf(11), info.ZonesInfoCRC);
		assertEquals("Вокзал", info.Parkings[0].Name);
		assertEquals(Integer.valueOf(12), info.ParkingsCRC);
		assertEquals("Анна", info.Dispatchers[0].Name);
		assertEquals("Эконом", info.Services[0].Name);
	}

	@Test
	public void afterLogonInfoReadsBackWhatItWrites() throws IOException {
		TerminalParams params = new TerminalParams();
		params.FeaturesIndex = 3;
		NamedDefaultItem car = new NamedDefaultItem((UUID) null);
		car.ID = 5;
		car.Name = "Kia Rio";
		car.IsDefault = true;
		ZoneInfo zone = new ZoneInfo();
		zone.Lat = new double[] { 1, 1, 2 };
		zone.Lon = new double[] { 1, 2, 2 };
		Parking parking = new Parking();
		parking.Name = "Вокзал";
		// Order: version 6, driver 17 as a long, state 2, two null longs and a null UUID, then
		// terminal params in a nested level. Cars, arrival times and run times follow. Zones come
		// in a nested level with CRC 11, and parkings in a nested level with CRC 12. Dispatchers
		// and services come last.
		byte[] sent = BinaryRWHelper.write(data -> {
			data.putInt(6);
			data.putLong(17);
			data.putInt(2);
			data.putNLong(null);
			data.putNLong(null);
			data.putUUID(null);
			// A nested level is taken from the writer and released once its contents are written.
			DataWriterLevel level = data.getWriter().get();
			params.write(level);
			level.release();
			ArraySerializer.write(new NamedDefaultItem[] { car }, data);
			ArraySerializer.write(new NamedItem[] { new NamedItem(5, "5 минут") }, data);
			ArraySerializer.write(new NamedItem[] { new NamedItem(60, "1 час") }, data);
			level = data.getWriter().get();
			ArraySerializer.write(new ZoneInfo[] { zone }, level);
			level.release();
			data.putInt(11);
			level = data.getWriter().get();
			ArraySerializer.write(new Parking[] { parking }, level);
			level.release();
			data.putInt(12);
			ArraySerializer.write(new NamedItem[] { new NamedItem(1, "Анна") }, data);
			ArraySerializer.write(new NamedItem[] { new NamedItem(1, "Эконом") }, data);
			return true;
		});
		// The stream is parsed once and checked, and then the object written back out is parsed
		// and checked again.
		AfterLogonInfo info = read(sent);
		check(info);
		check(read(BinaryRWHelper.write(info)));
	}

	@Test
	public void afterLogonInfoWithoutTerminalParamsWrittenAgain() throws IOException {
		byte[] sent = BinaryRWHelper.write(data -> {
			// Version 4: nothing follows the parkings CRC in this stream.
			data.putInt(4);
			data.putLong(17);
			data.putInt(2);
			data.putNLong(null);
			data.putNLong(null);
			data.putUUID(null);
			// no terminal params: an empty level; no cars, arrival times, run times, zones, parkings
			data.getWriter().get().release();
			data.putFlagNull();
			data.putFlagNull();
			data.putFlagNull();
			data.getWriter().get().release();
			data.putNInt(null);
			data.getWriter().get().release();
			data.putNInt(null);
			return true;
		});
		// Read, written and read again, so an absent terminal params object must be written in a
		// form that reads back as null.
		AfterLogonInfo info = read(BinaryRWHelper.write(read(sent)));
		assertEquals(17, info.IDDriver);
		// Both the current and the 1.0 terminal params stay null.
		assertNull(info.getTerminalParams());
		assertNull(info.getTerminalParams_1_0());
	}
}
