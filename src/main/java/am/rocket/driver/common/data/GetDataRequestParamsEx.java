package am.rocket.driver.common.data;

import am.rocket.driver.common.utils.CxLog;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.utils.CxComparer;

/**
 * A request to load one view (/GetData): the proxy type, the view's name, its parameters and,
 * for a view already open on the server, its instance ID. After the load it holds the proxy the
 * data went into, or the error; requests equal to it that came meanwhile ride along as clones.
 */
public class GetDataRequestParamsEx implements Parcelable, BinarySerializable {

	public static final ParameterValuesParcelable EMPTY_PARAMS = new ParameterValuesParcelable();

	/**
	 * Hears the end of a load started for the UI, under the ID of the UI's task.
	 */
	public interface InternalResultHandler {
		void onSuccess(UUID taskID, DataProxy result);

		void onError(UUID taskID, String errorMessage);
	}

	public String viewName;
	public String instanceID;
	public boolean isPublic;
	private final String _proxyType;
	private final ParameterValuesParcelable _params;

	private DataProxy _destination;
	private List<GetDataRequestParamsEx> _clones;
	private int _resultCode = 1;
	private String _errorMessage;
	private UUID _taskID;
	private InternalResultHandler _handler;

	public GetDataRequestParamsEx(String proxyType, String viewName, String instanceID, boolean isPublic, ParameterValuesParcelable params) {
		_proxyType = proxyType;
		this.viewName = viewName;
		this.instanceID = instanceID;
		this.isPublic = isPublic;
		_params = params == null ? EMPTY_PARAMS : params;
	}

	public String getProxyType() {
		return _proxyType;
	}

	public ParameterValuesParcelable getParams() {
		return _params;
	}

	public DataProxy getDestination() {
		return _destination;
	}

	public void setDestination(DataProxy destination) {
		_destination = destination;
	}

	public void setInternalResultHandlerOptions(UUID taskID, InternalResultHandler handler) {
		_taskID = taskID;
		_handler = handler;
	}

	public void attachClone(GetDataRequestParamsEx clone) {
		if (_clones == null)
			_clones = new ArrayList<GetDataRequestParamsEx>();
		_clones.add(clone);
	}

	public GetDataRequestParamsEx[] getClones() {
		return _clones == null ? null : _clones.toArray(new GetDataRequestParamsEx[_clones.size()]);
	}

	public void setError(int resultCode, String errorMessage) {
		_resultCode = resultCode;
		_errorMessage = errorMessage;
	}

	public boolean isOk() {
		return _resultCode == 1;
	}

	public int getResultCode() {
		return _resultCode;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}

	/**
	 * The same view with the same parameters; a request for an open instance is equal to nothing
	 * else.
	 */
	public boolean isEqualRequest(GetDataRequestParamsEx other) {
		return instanceID == null && other.instanceID == null && CxComparer.isEqual(viewName, other.viewName)
				&& CxComparer.isEqual(_proxyType, other._proxyType) && isPublic == other.isPublic && _params.equals(other._params);
	}

	public void processDone(DataProxy proxy) {
		if (_handler != null)
			_handler.onSuccess(_taskID, proxy);
		else
			CxLog.d(30, "GetDataRequestParamsEx: loaded with no handler: {0}", this);
	}

	public void processError(int resultCode, String errorMessage) {
		if (_handler != null)
			_handler.onError(_taskID, errorMessage);
		else
			CxLog.w("GetDataRequestParamsEx: error with no handler (Code: {0}, Message: {1}, Request: {2})", resultCode, errorMessage, this);
	}

	/**
	 * The request's body: view name, instance ID, whether the view is public, and the parameters.
	 */
	@Override
	public boolean write(DataWriterLevel data) throws IOException {
		data.putString(viewName);
		data.putString(instanceID);
		data.putBool(isPublic);
		_params.write(data);
		return true;
	}

	public static GetDataRequestParamsEx read(DataReaderLevel data) throws IOException {
		String viewName = data.readString();
		String instanceID = data.readString();
		boolean isPublic = data.readBool();
		return new GetDataRequestParamsEx(null, viewName, instanceID, isPublic, ParameterValuesParcelable.read(data));
	}

	@Override
	public String toString() {
		return "GetDataRequestParams{ProxyType=" + _proxyType + ", ViewName=" + viewName + ", InstanceID=" + instanceID
				+ ", IsPublic=" + isPublic + ", Params=" + _params + "}";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_proxyType);
		dest.writeString(viewName);
		dest.writeString(instanceID);
		dest.writeInt(isPublic ? 1 : 0);
		dest.writeParcelable(_params, flags);
	}

	public static final Parcelable.Creator<GetDataRequestParamsEx> CREATOR = new Parcelable.Creator<GetDataRequestParamsEx>() {
		@Override
		public GetDataRequestParamsEx createFromParcel(Parcel source) {
			return new GetDataRequestParamsEx(source.readString(), source.readString(), source.readString(), source.readInt() != 0,
					source.<ParameterValuesParcelable>readParcelable(ParameterValuesParcelable.class.getClassLoader()));
		}

		@Override
		public GetDataRequestParamsEx[] newArray(int size) {
			return new GetDataRequestParamsEx[size];
		}
	};
}
