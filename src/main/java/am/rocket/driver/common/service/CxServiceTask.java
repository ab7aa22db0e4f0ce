/*
 * Carries a UI task's ID, state and outcome between processes as a Parcel. The public constructor
 * makes a new random ID with state 0, which is none of the three constants. createDone and
 * createFail rebuild a task for a known ID with its outcome already set. writeToParcel and CREATOR
 * must keep the same field order.
 */
package am.rocket.driver.common.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * A task the service takes from the UI: its ID, its state (1 accepted, 2 done, 3 failed) and its
 * result (the ID of a loaded view, or the error message), and whether the UI must exit.
 */
public class CxServiceTask implements Parcelable {

	public static final int STATE_ACCEPTED = 1;
	public static final int STATE_DONE = 2;
	public static final int STATE_FAILED = 3;

	private UUID _id;
	private int _state;
	private String _resultResourceID;
	private String _errorMessage;
	private boolean _uiExit;

	public CxServiceTask() {
		this(UUID.randomUUID());
	}

	private CxServiceTask(UUID id) {
		_id = id;
	}

	public static CxServiceTask createDone(UUID id) {
		// A done task with no result view ID.
		return createDone(id, null);
	}

	public static CxServiceTask createDone(UUID id, String resultResourceID) {
		CxServiceTask task = new CxServiceTask(id);
		task._state = STATE_DONE;
		task._resultResourceID = resultResourceID;
		return task;
	}

	/**
	 * The exit flag and the error message have no setters, so outside the parcel they are set only
	 * here.
	 */
	public static CxServiceTask createFail(UUID id, boolean uiExit, String errorMessage) {
		CxServiceTask task = new CxServiceTask(id);
		task._state = STATE_FAILED;
		task._uiExit = uiExit;
		task._errorMessage = errorMessage;
		return task;
	}

	public UUID getID() {
		return _id;
	}

	public int getState() {
		return _state;
	}

	public void setState(int state) {
		_state = state;
	}

	public String getResultResourceID() {
		return _resultResourceID;
	}

	public void setResultResourceID(String resultResourceID) {
		_resultResourceID = resultResourceID;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}

	public boolean isUIExit() {
		return _uiExit;
	}

	@Override
	public String toString() {
		return "CxServiceTask{ID=" + _id + ", State=" + _state + ", Result=" + _resultResourceID + ", Error=" + _errorMessage + "}";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// _id must not be null here. Its text form is read back by UUID.fromString. Fields go in
		// the order CREATOR reads them: ID, state, result, error, exit flag.
		dest.writeString(_id.toString());
		dest.writeInt(_state);
		dest.writeString(_resultResourceID);
		dest.writeString(_errorMessage);
		// The flag travels as an int, 1 for true and 0 for false; any nonzero value reads back as
		// true.
		dest.writeInt(_uiExit ? 1 : 0);
	}

	public static final Parcelable.Creator<CxServiceTask> CREATOR = new Parcelable.Creator<CxServiceTask>() {
		@Override
		public CxServiceTask createFromParcel(Parcel source) {
			// Reads in the exact order writeToParcel writes, since a changed order would shift
			// every later field.
			CxServiceTask task = new CxServiceTask(UUID.fromString(source.readString()));
			task._state = source.readInt();
			task._resultResourceID = source.readString();
			task._errorMessage = source.readString();
			task._uiExit = source.readInt() != 0;
			return task;
		}

		@Override
		public CxServiceTask[] newArray(int size) {
			return new CxServiceTask[size];
		}
	};
}
