/*
 * Defines the calls the UI makes on the background service and carries them between processes over
 * Binder. A caller turns an IBinder into a CxService with Stub.asInterface and gets either the
 * service's own stub or a Proxy. The Proxy writes the interface token and the arguments into a
 * Parcel and sends them under the method's transaction code. On the service side, Stub.onTransact
 * reads the same fields in the same order, calls the implementation and writes the status and
 * result into the reply. When the receiving side does not handle a code, the proxy can hand the
 * call to a process-wide default implementation, and Default offers a no-op one.
 */
package am.rocket.driver.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.os.RemoteException;

import am.rocket.driver.common.data.GetDataRequestParamsEx;
import am.rocket.driver.common.data.ParameterValuesParcelable;

/**
 * Binder interface of the background service that the UI binds to. Every call is two-way: the
 * proxy waits for the reply parcel, rethrows an exception the service wrote to it, and reads the
 * result.
 */
public interface CxService extends IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	abstract class Stub extends Binder implements CxService {
		/**
		 * Interface token that each proxy call writes first and each stub case checks with
		 * enforceInterface, and also the key under which attachInterface registers the stub; the
		 * proxy and the stub must agree on it or every call is refused.
		 */
		private static final String DESCRIPTOR = "am.rocket.driver.common.service.CxService";
		/**
		 * Construct the stub and attach it to the interface.
		 */
		public Stub() {
			// Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface
			// returns it directly when the caller is in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an am.rocket.driver.common.service.CxService interface,
		 * generating a proxy if needed.
		 */
		public static CxService asInterface(IBinder obj) {
			// A null binder gives a null interface rather than a proxy, so callers must check the
			// result before using it.
			if ((obj == null)) {
				return null;
			}
			// In the service's own process this finds the stub itself, and calls then run as plain
			// method calls with no parceling; for a binder from another process it is null and a
			// Proxy wraps the binder instead.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof CxService))) {
				return ((CxService) iin);
			}
			return new CxService.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Each case reads the arguments in exactly the order the matching Proxy method wrote
			// them, calls the implementation, and writes writeNoException before any result,
			// because the proxy calls readException first and reads the result after it.
			switch (code) {
				// Answers a query for the interface name without checking any token, so a remote
				// caller can learn which interface this binder serves.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_cancelConnecting: {
					// enforceInterface throws if the parcel's token is not DESCRIPTOR, so a
					// request written for another interface never reaches the implementation.
					data.enforceInterface(DESCRIPTOR);
					this.cancelConnecting();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_connect: {
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					_arg0 = data.readString();
					java.lang.String _arg1;
					_arg1 = data.readString();
					java.lang.String _arg2;
					_arg2 = data.readString();
					java.lang.String _arg3;
					_arg3 = data.readString();
					CxServiceLogonCallback _arg4;
					// The callback arrives as a binder; asInterface turns it into a local object
					// or a Proxy, and a null binder gives a null callback.
					_arg4 = CxServiceLogonCallback.Stub.asInterface(data.readStrongBinder());
					this.connect(_arg0, _arg1, _arg2, _arg3, _arg4);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_disconnect: {
					data.enforceInterface(DESCRIPTOR);
					this.disconnect();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_attachUI: {
					data.enforceInterface(DESCRIPTOR);
					CxServiceClient _arg0;
					_arg0 = CxServiceClient.Stub.asInterface(data.readStrongBinder());
					this.attachUI(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_detachUI: {
					data.enforceInterface(DESCRIPTOR);
					this.detachUI();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getRemoteAddress: {
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _result = this.getRemoteAddress();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_getState: {
					data.enforceInterface(DESCRIPTOR);
					CxServiceState _result = this.getState();
					reply.writeNoException();
					// The 1 or 0 flag comes before the object so the proxy knows whether to read a
					// CxServiceState at all; a null state is sent as just the 0.
					if ((_result != null)) {
						reply.writeInt(1);
						_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					}
					else {
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_getData: {
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					_arg0 = data.readString();
					byte[] _result = this.getData(_arg0);
					reply.writeNoException();
					// writeByteArray also encodes a null array, which createByteArray on the proxy
					// side reads back as null.
					reply.writeByteArray(_result);
					return true;
				}
				case TRANSACTION_load: {
					data.enforceInterface(DESCRIPTOR);
					GetDataRequestParamsEx[] _arg0;
					// createTypedArray rebuilds the GetDataRequestParamsEx array from the length
					// and per-element flags that writeTypedArray wrote in the proxy.
					_arg0 = data.createTypedArray(GetDataRequestParamsEx.CREATOR);
					CxServiceTask[] _result = this.load(_arg0);
					reply.writeNoException();
					reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					return true;
				}
				case TRANSACTION_closeData: {
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					_arg0 = data.readString();
					this.closeData(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_startCall: {
					data.enforceInterface(DESCRIPTOR);
					ParcelUuid _arg0;
					// Each nullable parcelable argument is preceded by a 1 or 0 flag; a 0 gives
					// null without reading object data, so a null task ID or parameter set reaches
					// startCall as null.
					if ((0 != data.readInt())) {
						_arg0 = ParcelUuid.CREATOR.createFromParcel(data);
					}
					else {
						_arg0 = null;
					}
					java.lang.String _arg1;
					_arg1 = data.readString();
					ParameterValuesParcelable _arg2;
					if ((0 != data.readInt())) {
						_arg2 = ParameterValuesParcelable.CREATOR.createFromParcel(data);
					}
					else {
						_arg2 = null;
					}
					this.startCall(_arg0, _arg1, _arg2);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_serviceCall: {
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					_arg0 = data.readString();
					ParameterValuesParcelable _arg1;
					if ((0 != data.readInt())) {
						_arg1 = ParameterValuesParcelable.CREATOR.createFromParcel(data);
					}
					else {
						_arg1 = null;
					}
					// Unlike startCall, whose reply carries only the status, serviceCall returns
					// its output values in this same reply, behind the same 1 or 0 flag.
					ParameterValuesParcelable _result = this.serviceCall(_arg0, _arg1);
					reply.writeNoException();
					if ((_result != null)) {
						reply.writeInt(1);
						_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					}
					else {
						reply.writeInt(0);
					}
					return true;
				}
			}
			// Codes not listed here go to Binder.onTransact, which handles the framework's
			// standard codes and returns false for an unknown one.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements CxService {
			/**
			* Cache implementation of getDefaultImpl().
			*/
			public static CxService sDefaultImpl;
			/**
			 * The remote binder that every transaction goes to; asBinder returns it so the proxy
			 * can be passed on in a parcel.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Answers from the local constant without a round trip to the remote side.
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void cancelConnecting() throws RemoteException {
				// Both parcels come from a pool and go back to it through recycle in finally, even
				// when transact throws; any result is read before that, since a recycled parcel
				// must not be used.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 make a blocking two-way call: transact returns only after the
					// service side has written the reply, and its result is false when that side
					// did not handle the code.
					boolean _status = mRemote.transact(Stub.TRANSACTION_cancelConnecting, _data, _reply, 0);
					// If the code was not handled and setDefaultImpl installed an implementation,
					// the call goes to it and the reply is not read.
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().cancelConnecting();
						return;
					}
					// readException rethrows an exception that the service side wrote into the
					// reply, and returns normally after writeNoException.
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void connect(String address1, String address2, String login, String password, CxServiceLogonCallback callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(address1);
					_data.writeString(address2);
					_data.writeString(login);
					_data.writeString(password);
					// The callback travels as a binder object so the service can call back into
					// this process; a null callback is sent as a null binder.
					_data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
					boolean _status = mRemote.transact(Stub.TRANSACTION_connect, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().connect(address1, address2, login, password, callback);
						return;
					}
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void disconnect() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(Stub.TRANSACTION_disconnect, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().disconnect();
						return;
					}
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void attachUI(CxServiceClient client) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The UI's CxServiceClient travels as a binder, which gives the service a
					// handle it can use to call the UI.
					_data.writeStrongBinder((((client != null)) ? (client.asBinder()) : (null)));
					boolean _status = mRemote.transact(Stub.TRANSACTION_attachUI, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().attachUI(client);
						return;
					}
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void detachUI() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(Stub.TRANSACTION_detachUI, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().detachUI();
						return;
					}
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public String getRemoteAddress() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				java.lang.String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(Stub.TRANSACTION_getRemoteAddress, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						return getDefaultImpl().getRemoteAddress();
					}
					_reply.readException();
					// The result is read only after readException, in the order the stub wrote it.
					_result = _reply.readString();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public CxServiceState getState() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				CxServiceState _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(Stub.TRANSACTION_getState, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						return getDefaultImpl().getState();
					}
					_reply.readException();
					// A 0 flag from the stub means the service returned null, and no
					// CxServiceState is read.
					if ((0 != _reply.readInt())) {
						_result = CxServiceState.CREATOR.createFromParcel(_reply);
					}
					else {
						_result = null;
					}
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public byte[] getData(String instanceID) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				byte[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(instanceID);
					boolean _status = mRemote.transact(Stub.TRANSACTION_getData, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						return getDefaultImpl().getData(instanceID);
					}
					_reply.readException();
					_result = _reply.createByteArray();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public CxServiceTask[] load(GetDataRequestParamsEx[] requestParams) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				CxServiceTask[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// writeTypedArray writes the length, or -1 for a null array, then each element
					// behind its own 1 or 0 flag; flags 0 mark these as arguments rather than
					// return values.
					_data.writeTypedArray(requestParams, 0);
					boolean _status = mRemote.transact(Stub.TRANSACTION_load, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						return getDefaultImpl().load(requestParams);
					}
					_reply.readException();
					// createTypedArray restores null elements and a null array from the markers
					// the stub wrote.
					_result = _reply.createTypedArray(CxServiceTask.CREATOR);
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void closeData(String instanceID) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(instanceID);
					boolean _status = mRemote.transact(Stub.TRANSACTION_closeData, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().closeData(instanceID);
						return;
					}
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void startCall(ParcelUuid taskId, String actionName, ParameterValuesParcelable inParameterValues) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The task ID travels as a ParcelUuid behind the same 1 or 0 flag, so it may
					// be null.
					if ((taskId != null)) {
						_data.writeInt(1);
						taskId.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					_data.writeString(actionName);
					if ((inParameterValues != null)) {
						_data.writeInt(1);
						inParameterValues.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					// The reply carries only the status, so startCall returns once the service's
					// startCall has returned, with no value for the action.
					boolean _status = mRemote.transact(Stub.TRANSACTION_startCall, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().startCall(taskId, actionName, inParameterValues);
						return;
					}
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public ParameterValuesParcelable serviceCall(String methodName, ParameterValuesParcelable inParameterValues) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ParameterValuesParcelable _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(methodName);
					if ((inParameterValues != null)) {
						_data.writeInt(1);
						inParameterValues.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					boolean _status = mRemote.transact(Stub.TRANSACTION_serviceCall, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						return getDefaultImpl().serviceCall(methodName, inParameterValues);
					}
					_reply.readException();
					if ((0 != _reply.readInt())) {
						_result = ParameterValuesParcelable.CREATOR.createFromParcel(_reply);
					}
					else {
						_result = null;
					}
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * Codes are numbered by position from FIRST_CALL_TRANSACTION, and the proxy and stub ends
		 * must use the same numbering; inserting or moving a method changes the code of every
		 * method after it.
		 */
		static final int TRANSACTION_cancelConnecting = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_connect = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_disconnect = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_attachUI = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_detachUI = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getRemoteAddress = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_getData = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_load = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_closeData = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_startCall = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_serviceCall = (IBinder.FIRST_CALL_TRANSACTION + 11);

		/**
		 * Sets the default implementation of am.rocket.driver.common.service.CxService.
		 */
		public static boolean setDefaultImpl(CxService impl) {
			// Only one user of this interface can use this function
			// at a time. This is a heuristic to detect if two different
			// users in the same process use this function.
			if ((Stub.Proxy.sDefaultImpl != null)) {
				// A second call throws even with the same object, so the default can be set only
				// once per process.
				throw new IllegalStateException("setDefaultImpl() called twice");
			}
			// A null implementation leaves no default in place and returns false.
			if ((impl != null)) {
				Stub.Proxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}

		/**
		 * Get the default implementation of am.rocket.driver.common.service.CxService.
		 */
		public static CxService getDefaultImpl() {
			// Read by every Proxy method when transact reports the code was not handled; null
			// until setDefaultImpl succeeds.
			return Stub.Proxy.sDefaultImpl;
		}
	}

	void cancelConnecting() throws RemoteException;

	/**
	 * connect returns nothing, so the outcome of the logon can reach the caller only through
	 * callback.
	 */
	void connect(String address1, String address2, String login, String password, CxServiceLogonCallback callback) throws RemoteException;

	void disconnect() throws RemoteException;

	void attachUI(CxServiceClient client) throws RemoteException;

	void detachUI() throws RemoteException;

	String getRemoteAddress() throws RemoteException;

	CxServiceState getState() throws RemoteException;

	byte[] getData(String instanceID) throws RemoteException;

	/**
	 * Sends a batch of request parameters and gets an array of CxServiceTask back in one round
	 * trip.
	 */
	CxServiceTask[] load(GetDataRequestParamsEx[] requestParams) throws RemoteException;

	void closeData(String instanceID) throws RemoteException;

	/**
	 * The caller supplies the task ID, so the ID is known on the UI side before the call is sent.
	 */
	void startCall(ParcelUuid taskId, String actionName, ParameterValuesParcelable inParameterValues) throws RemoteException;

	/**
	 * Blocks until the service returns the output parameter values or an exception.
	 */
	ParameterValuesParcelable serviceCall(String methodName, ParameterValuesParcelable inParameterValues) throws RemoteException;

	/**
	 * No-op implementation: every call does nothing, returns null, and asBinder is null.
	 */
	class Default implements CxService
	{
		/**
		 * With no binder behind it, a Default can serve as the fallback installed by
		 * setDefaultImpl, but it cannot be sent to another process.
		 */
		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public void cancelConnecting() throws RemoteException {}

		@Override
		public void connect(String address1, String address2, String login, String password, CxServiceLogonCallback callback) throws RemoteException {}

		@Override
		public void disconnect() throws RemoteException {}

		@Override
		public void attachUI(CxServiceClient client) throws RemoteException {}

		@Override
		public void detachUI() throws RemoteException {}

		@Override
		public String getRemoteAddress() throws RemoteException {
			return null;
		}

		@Override
		public CxServiceState getState() throws RemoteException {
			return null;
		}

		@Override
		public byte[] getData(String instanceID) throws RemoteException {
			return null;
		}

		@Override
		public CxServiceTask[] load(GetDataRequestParamsEx[] requestParams) throws RemoteException {
			return null;
		}

		@Override
		public void closeData(String instanceID) throws RemoteException {}

		@Override
		public void startCall(ParcelUuid taskId, String actionName, ParameterValuesParcelable inParameterValues) throws RemoteException {}

		@Override
		public ParameterValuesParcelable serviceCall(String methodName, ParameterValuesParcelable inParameterValues) throws RemoteException {
			return null;
		}
	}
}
