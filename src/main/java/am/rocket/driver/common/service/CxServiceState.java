/*
 * Connection state sent across the binder as one int: Initialized is 1, Connected 2 and Offline 3.
 * writeToParcel writes that int and CREATOR maps it back, throwing on any other value, so both
 * processes must use the same numbering.
 */
package am.rocket.driver.common.service;

import android.os.Parcel;
import android.os.Parcelable;

import ru.cylevel.cx.exception.CxInvalidOperationException;

public enum CxServiceState implements Parcelable {
	Initialized(1),
	Connected(2),
	Offline(3);

	public static final Creator<CxServiceState> CREATOR = new Creator<CxServiceState>() {
		@Override
		public CxServiceState createFromParcel(Parcel in) {
			final int value = in.readInt();
			switch (value) {
				case 1:
					return Initialized;
				case 2:
					return Connected;
				case 3:
					return Offline;
			}
			throw new CxInvalidOperationException("Invalid ServiceState value: "+value);
		}

		@Override
		public CxServiceState[] newArray(int size) {
			return new CxServiceState[size];
		}
	};

	private int _value;

	private CxServiceState(final int value) {
		this._value = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(_value);
	}
}
