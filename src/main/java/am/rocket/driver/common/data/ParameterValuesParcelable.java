/*
 * Keeps an ordered list of ParamValue and gives it two encodings. Requests get RemoteCall's value
 * format inside a binary level. A Parcel gets those same binary bytes stored as one byte array.
 * The Parcel path goes through BinaryRWHelper in both directions, so writeToParcel and CREATOR
 * must stay the mirror of write and read.
 */
package am.rocket.driver.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.communication.RemoteCall;
import ru.cylevel.cx.crossplatform.exception.CxException;

/**
 * Parameter values passed between the UI and the service. Two lists of equal values are equal,
 * so a list is a key of the loaded views.
 */
public class ParameterValuesParcelable implements Parcelable {

	/**
	 * getValues hands out this list itself, and hashCode follows it. It must not change while the
	 * object serves as a map key, or later lookups won't find it.
	 */
	private final List<ParamValue> _values = new ArrayList<ParamValue>();

	public ParameterValuesParcelable(ParamValue... values) {
		// A null array, as from passing (ParamValue[]) null, gives an empty list instead of
		// throwing.
		if (values != null)
			_values.addAll(Arrays.asList(values));
	}

	public List<ParamValue> getValues() {
		return _values;
	}

	public ParamValue[] createValuesArray() {
		return _values.toArray(new ParamValue[_values.size()]);
	}

	public void write(DataWriterLevel data) throws IOException {
		RemoteCall.writeValues(data, createValuesArray());
	}

	public static ParameterValuesParcelable read(DataReaderLevel data) throws IOException {
		return new ParameterValuesParcelable(RemoteCall.readValues(data));
	}

	@Override
	public boolean equals(Object other) {
		// The comparison is by position. [a, b] and [b, a] are unequal, and ParamValue's own
		// equals decides each pair.
		return other instanceof ParameterValuesParcelable && _values.equals(((ParameterValuesParcelable) other)._values);
	}

	@Override
	public int hashCode() {
		return _values.hashCode();
	}

	@Override
	public String toString() {
		return _values.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The write goes through a byte stream first because the Parcel takes the whole
			// encoding as one byte array.
			BinaryRWHelper.write(stream, this::write);
			dest.writeByteArray(stream.toByteArray());
		} catch (IOException e) {
			// The IOException is rethrown unchecked because writeToParcel can't declare it.
			throw new CxException(e, "Unable to write ParameterValuesParcelable");
		}
	}

	public static final Parcelable.Creator<ParameterValuesParcelable> CREATOR = new Parcelable.Creator<ParameterValuesParcelable>() {
		@Override
		public ParameterValuesParcelable createFromParcel(Parcel source) {
			try {
				// This reads back the byte array that writeToParcel stored, with the same
				// one-level binary format.
				return BinaryRWHelper.read(source.createByteArray(), new BinaryRWHelper.ReadAction<ParameterValuesParcelable>() {
					@Override
					public ParameterValuesParcelable read(DataReaderLevel level) throws IOException {
						return ParameterValuesParcelable.read(level);
					}
				});
			} catch (IOException e) {
				throw new CxException(e, "Unable to read ParameterValuesParcelable");
			}
		}

		@Override
		public ParameterValuesParcelable[] newArray(int size) {
			return new ParameterValuesParcelable[size];
		}
	};
}
