/*
 * write opens a DataWriter on a byte stream, takes one level, lets the item write into it and
 * releases the level before taking the bytes. reader opens a DataReader on those bytes and returns
 * its first level. BinarySerializable is used as a lambda here, so most tests write raw values
 * with put* calls and read them back in the same order with read* calls. The cases cover login
 * data that does not show its strings in the bytes, nested levels and arrays, nulls and flags,
 * typed values, and reads of the wrong type failing. One case checks a MarkupsSet whose delta
 * listeners remove themselves.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import am.rocket.driver.taxi.driver.data.MarkupsSet;
import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;
import ru.cylevel.cx.crossplatform.data.communication.LoginRequestData;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;
import ru.cylevel.cx.crossplatform.taxi.data.TariffsPlanInfo;

/**
 * J23: the model classes written and read back through DataWriter and DataReader; a proxy's
 * server deltas.
 */
public class SerializationTest {

	private static byte[] write(BinarySerializable item) throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataWriter writer = new DataWriter();
		writer.setStream(stream);
		DataWriterLevel level = writer.get();
		item.write(level);
		// The level is released before the bytes are taken, the order both helpers in this
		// document keep.
		level.release();
		return stream.toByteArray();
	}

	private static DataReaderLevel reader(byte[] data) throws IOException {
		DataReader reader = new DataReader();
		reader.setStream(new ByteArrayInputStream(data));
		return reader.get();
	}

	private static boolean contains(byte[] data, String text) {
		// ISO-8859-1 maps each byte to one char, so ASCII text written as plain bytes would show
		// up as a substring.
		return new String(data, StandardCharsets.ISO_8859_1).contains(text);
	}

	@Test
	public void loginRequestComesBackThroughTheXor() throws IOException {
		LoginRequestData request = new LoginRequestData();
		request.applicationVersion = 7;
		request.platformVersion = 35;
		request.login = "driver17";
		request.password = "secret-word";
		request.role = 3;
		request.requestExtraData = true;

		byte[] data = write(request);
		// Neither the login nor the password appears as plain bytes, yet both read back below.
		assertFalse(contains(data, "driver17"));
		assertFalse(contains(data, "secret-word"));

		LoginRequestData read = new LoginRequestData();
		assertTrue(read.read(reader(data)));
		assertEquals("driver17", read.login);
		assertEquals("secret-word", read.password);
		assertEquals(7, read.applicationVersion);
		assertEquals(3, read.role);
		// The timestamp is set by LoginRequestData itself and must survive the round trip
		// unchanged.
		assertEquals(request.timestamp, read.timestamp);
		assertNull(read.extraData);
		assertTrue(read.requestExtraData);
	}

	@Test
	public void modelWithNestedLevelAndArraysRoundTrips() throws IOException {
		TariffsPlanInfo info = new TariffsPlanInfo();
		info.ActivetedPlan = new NamedItem(5, "Эконом");
		info.TariffPlanList = new NamedItem[] { new NamedItem(5, "Эконом"), new NamedItem(6, "Комфорт") };
		// An empty array must come back as empty, unlike the null arrays of the next test.
		info.PurchasedPlanList = new NamedItem[0];

		TariffsPlanInfo read = new TariffsPlanInfo(reader(write(info)));

		assertEquals(5, read.ActivetedPlan.ID);
		assertEquals("Эконом", read.ActivetedPlan.Name);
		assertEquals(2, read.TariffPlanList.length);
		assertEquals(6, read.TariffPlanList[1].ID);
		assertEquals("Комфорт", read.TariffPlanList[1].Name);
		assertEquals(0, read.PurchasedPlanList.length);
	}

	@Test
	public void emptyNestedLevelAndNullArrayReadBackAsNull() throws IOException {
		// A default instance leaves every field null, and each reads back as null.
		TariffsPlanInfo read = new TariffsPlanInfo(reader(write(new TariffsPlanInfo())));

		assertNull(read.ActivetedPlan);
		assertNull(read.TariffPlanList);
		assertNull(read.PurchasedPlanList);
	}

	@Test
	public void listenersRemovingThemselvesOnADeltaLeaveTheOthersCalled() throws IOException {
		MarkupsSet markups = new MarkupsSet();
		Markup markup = new Markup();
		markup.ID = 4;
		// Writes a count of 1 and then one markup with ID 4, so the set starts with one item.
		markups.readData(reader(write(data -> {
			data.putInt(1);
			return markup.write(data);
		})));
		List<OnReceiveDeltaListener> called = new ArrayList<>();
		// Each listener records itself and removes itself from the proxy inside the delete
		// callback.
		class Once implements OnReceiveDeltaListener {
			public void onDeltaInsert(DataProxy proxy, DataItem item) {
			}

			public void onDeltaUpdate(DataProxy proxy, DataItem item) {
			}

			public void onDeltaDelete(DataProxy proxy, DataItem item) {
				called.add(this);
				proxy.removeOnReceiveDelta(this);
			}
		}
		// Two listeners: both must be called even though the first removes itself during the
		// dispatch.
		markups.addOnReceiveDelta(new Once());
		markups.addOnReceiveDelta(new Once());
		DeltaRow row = new DeltaRow();
		row.isDelete = true;
		// The key 4 matches the markup's ID, so the delete empties the set.
		row.keyValues = new long[] { 4 };

		markups.processDelta(row, null);

		assertEquals(2, called.size());
		assertEquals(0, markups.size());
	}

	@Test
	public void nullableValuesAndFlags() throws IOException {
		DataReaderLevel level = reader(write(data -> {
			data.putNInt(null);
			data.putNInt(42);
			data.putFlagZero();
			data.putFlagZero();
			data.putNLong(null);
			data.putString(null);
			data.putFlagNull();
			data.putInt(9);
			return true;
		}));

		// Read order matches the writes: a flag zero read as a nullable int gives null, but read
		// as a plain int gives 0.
		assertNull(level.readNInt());
		assertEquals(Integer.valueOf(42), level.readNInt());
		assertNull(level.readNInt());
		assertEquals(0, level.readInt());
		assertNull(level.readNLong());
		assertNull(level.readString());
		// A null flag reads back as a null byte array, and the int 9 is accepted by readLong.
		assertNull(level.readByteArray());
		assertEquals(9L, level.readLong());
	}

	@Test
	public void dateTimeKeepsMillisecondsAndValuesKeepTheirTypes() throws IOException {
		// A timestamp with 567 ms, to show that milliseconds are kept.
		Date date = new Date(1765871234567L);
		UUID uuid = UUID.randomUUID();
		DataReaderLevel level = reader(write(data -> {
			data.putDateTime(date);
			data.putUUID(uuid);
			data.putValue(3.5, CommonTypeCodes.DOUBLE);
			data.putWithSize(new byte[] { 1, 2, 3 });
			data.putBoolAsInt(true);
			return true;
		}));

		assertEquals(1765871234567L, level.readDateTime().getTime());
		assertEquals(uuid, level.readUUID());
		// A value written with a type code reads back under the same code as a Double.
		assertEquals(3.5, level.readValue(CommonTypeCodes.DOUBLE));
		assertArrayEquals(new byte[] { 1, 2, 3 }, level.readByteArray());
		// A boolean written as an int is read back through the nullable-int reader.
		assertTrue(level.readBoolFromNInt());
	}

	@Test
	public void readingNullOrAnotherTypeAsAPlainValueFails() throws IOException {
		byte[] data = write(level -> {
			level.putNInt(null);
			return true;
		});
		try {
			// A null written as nullable cannot be read as a plain int and raises IOException.
			reader(data).readInt();
			fail("null read as int");
		} catch (IOException expected) {
		}

		data = write(level -> {
			level.putString("7");
			return true;
		});
		try {
			// A string cannot be read as an int either, even though its text is a number.
			reader(data).readInt();
			fail("string read as int");
		} catch (IOException expected) {
		}
	}
}
