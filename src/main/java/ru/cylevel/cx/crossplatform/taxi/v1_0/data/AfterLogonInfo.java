/*
 * Holds a driver's state after logon and moves it to and from the binary layer. The constructor
 * stores the version and then reads at once, so an instance is filled in as it is built. Fields
 * follow a fixed order: driver, state, nullable car and order IDs, the order UUID, a nested level
 * with terminal parameters, the cars, the arrival times, then a hook. Subclasses extend the format
 * through the protected hooks and by overriding readTermimalParams and getPropertiesText.
 */
package ru.cylevel.cx.crossplatform.taxi.v1_0.data;

import java.io.IOException;
import java.util.UUID;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItem;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;
import ru.cylevel.cx.crossplatform.utils.CxArrays;

public class AfterLogonInfo implements BinarySerializable,
		BinaryDeserializable {

	/**
	 * Version is assigned before read() because read() does not take it from the stream, although
	 * write() puts it first.
	 */
	public AfterLogonInfo(int version, DataReaderLevel dataReader)
			throws IOException {
		this.Version = version;
		read(dataReader);
	}

	public int Version;
	public long IDDriver;
	public int CurrentState;
	public Long CurrentCar;
	public Long CurrentOrder;
	public UUID CurrentOrderUUID;
	public NamedDefaultItem[] Cars;
	public NamedItem[] ArrivalTimes;
	public NamedItem[] Services;
	public NamedItem[] RunTimes;
	public NamedItem[] Dispatchers;
	private TerminalParams _terminalParams_1_0;

	public TerminalParams getTerminalParams_1_0() {
		return _terminalParams_1_0;
	}

	@Override
	public boolean write(DataWriterLevel dataWriter) throws IOException {
		dataWriter.putInt(Version);

		dataWriter.putLong(IDDriver);

		dataWriter.putInt(CurrentState);
		dataWriter.putNLong(CurrentCar);
		dataWriter.putNLong(CurrentOrder);
		dataWriter.putUUID(CurrentOrderUUID);

		DataWriterLevel childWriter = dataWriter.getWriter().get();

		writeTerminalParams(childWriter);

		childWriter.release();

		ArraySerializer.write(Cars, dataWriter);

		ArraySerializer.write(ArrivalTimes, dataWriter);

		this.afterWriteAriivalTimes(dataWriter);

		return true;
	}

	@Override
	public boolean read(DataReaderLevel dataReader) throws IOException {
		this.IDDriver = dataReader.readLong();
		this.CurrentState = dataReader.readInt();
		this.CurrentCar = dataReader.readNLong();
		this.CurrentOrder = dataReader.readNLong();
		this.CurrentOrderUUID = dataReader.readUUID();

		// Cleared first so that a missing nested level leaves null rather than a value from an
		// earlier read.
		_terminalParams_1_0 = null;
		DataReaderLevel terminalLevel = dataReader.getReader().get();

		if (terminalLevel != null) {

			_terminalParams_1_0 = readTermimalParams(terminalLevel);

			terminalLevel.release();
		}

		Integer count = dataReader.readNInt();
		// A null count means the array itself was null and stays null, zero gives an empty array,
		// and a negative count is rejected as corrupt input.
		if (count == null) {
			this.Cars = null;
		} else {
			int carCount = count.intValue();
			if (carCount < 0) {
				throw new IOException("Invalid item count: " + carCount);
			}
			Vector cars = new Vector();
			for (int i = 0; i < carCount; i++) {
				// The cast picks the UUID overload of the constructor; the car's contents then
				// come from read().
				NamedDefaultItem car = new NamedDefaultItem((UUID) null);
				car.read(dataReader);
				cars.addElement(car);
			}
			this.Cars = new NamedDefaultItem[cars.size()];
			cars.copyInto(this.Cars);
		}

		this.ArrivalTimes = readNamedItems(dataReader);

		// Runs after the arrival times so that a subclass can read more fields at this point in
		// the stream; here it does nothing.
		afterReadArrivalTimes(dataReader);

		return true;
	}

	/**
	 * Uses the same nullable-count layout as the cars: for count 3 it builds three NamedItem
	 * objects, each reading its own fields from the same level in turn.
	 */
	protected NamedItem[] readNamedItems(DataReaderLevel dataReader)
			throws IOException {
		Integer count = dataReader.readNInt();
		NamedItem[] result;
		if (count == null) {
			result = null;
		} else {
			int itemCount = count;
			if (itemCount < 0) {
				throw new IOException("Invalid item count: " + itemCount);
			}
			Vector items = new Vector();

			for (int i = 0; i < itemCount; i++) {
				items.addElement(new NamedItem(dataReader));
			}
			result = new NamedItem[items.size()];
			items.copyInto(result);
		}
		return result;
	}

	protected void writeTerminalParams(DataWriterLevel dataWriter)
			throws IOException {
		// No terminal params leave the level empty, which read() takes back as null.
		if (_terminalParams_1_0 != null)
			_terminalParams_1_0.write(dataWriter);
	}

	protected void afterReadArrivalTimes(DataReaderLevel dataReader)
			throws IOException {
	}

	protected void afterWriteAriivalTimes(DataWriterLevel dataWriter)
			throws IOException {
	}

	/**
	 * Also stores the result in the field; an override can return a subclass of TerminalParams,
	 * which read() then keeps as the 1.0 parameters.
	 */
	protected TerminalParams readTermimalParams(DataReaderLevel dataReader)
			throws IOException {
		_terminalParams_1_0 = new TerminalParams();

		_terminalParams_1_0.read(dataReader);

		return _terminalParams_1_0;

	}

	@Override
	public String toString() {
		return "AfterLogonInfo{" + getPropertiesText() + "}";
	}

	protected String getPropertiesText() {
		return "Version=" + this.Version + ", IDDriver=" + this.IDDriver
				+ ", CurrentState=" + this.CurrentState + ", CurrentCar="
				+ this.CurrentCar + ", CurrentOrder=" + this.CurrentOrder
				+ ", CurrentOrderUUID=" + this.CurrentOrderUUID
				+ ", TerminalParam=" + _terminalParams_1_0 + ", Cars="
				+ CxArrays.toString(this.Cars) + ", ArrivalTimes="
				+ CxArrays.toString(ArrivalTimes) + ", RunTimes="
				+ CxArrays.toString(RunTimes);
	}
}
