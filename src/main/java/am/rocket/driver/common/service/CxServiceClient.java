/*
 * Defines the calls that go back from the background service to the attached UI and carries them
 * over Binder. Stub.asInterface gives the caller either the UI's own stub or a Proxy that wraps a
 * remote binder. The Proxy writes the token and the arguments and sends them under a transaction
 * code, and Stub.onTransact reads them in the same order and calls the UI's implementation. No
 * reply is written for any of the five calls, so no result, status or exception from the UI
 * reaches the caller. A process-wide default implementation can take over a call whose code is not
 * handled.
 */
package am.rocket.driver.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import am.rocket.driver.common.data.ParameterValuesParcelable;

/**
 * Binder interface through which the service calls the attached UI. The proxy sends every method
 * with FLAG_ONEWAY and no reply parcel, so the service never waits for the UI.
 */
public interface CxServiceClient extends IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	abstract class Stub extends Binder implements CxServiceClient {
		/**
		 * Token checked by enforceInterface on each call; it differs from CxService's token, so a
		 * request meant for that interface is refused here.
		 */
		private static final String DESCRIPTOR = "am.rocket.driver.common.service.CxServiceClient";
		/**
		 * Construct the stub and attach it to the interface.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an am.rocket.driver.common.service.CxServiceClient interface,
		 * generating a proxy if needed.
		 */
		public static CxServiceClient asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// When service and UI share a process this returns the UI's own stub, and calls then
			// run directly and synchronously on the caller's thread, without the one-way behaviour
			// of the Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof CxServiceClient))) {
				return ((CxServiceClient) iin);
			}
			return new CxServiceClient.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_refreshUI: {
					data.enforceInterface(DESCRIPTOR);
					boolean _arg0;
					// Booleans travel as ints, 1 for true and 0 for false, read in the order the
					// proxy wrote wholeUI and local.
					_arg0 = (0 != data.readInt());
					boolean _arg1;
					_arg1 = (0 != data.readInt());
					this.refreshUI(_arg0, _arg1);
					// No writeNoException here: a one-way call has no reply parcel, and returning
					// true only tells Binder the code was handled.
					return true;
				}
				case TRANSACTION_dataChanged: {
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					_arg0 = data.readString();
					this.dataChanged(_arg0);
					return true;
				}
				case TRANSACTION_notify: {
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					_arg0 = data.readString();
					java.lang.String _arg1;
					_arg1 = data.readString();
					this.notify(_arg0, _arg1);
					return true;
				}
				case TRANSACTION_processCallResult: {
					data.enforceInterface(DESCRIPTOR);
					CxServiceTask _arg0;
					// The task and the parameter values each come behind a 1 or 0 flag and may be
					// null; the raw bytes follow and may also be null.
					if ((0 != data.readInt())) {
						_arg0 = CxServiceTask.CREATOR.createFromParcel(data);
					}
					else {
						_arg0 = null;
					}
					ParameterValuesParcelable _arg1;
					if ((0 != data.readInt())) {
						_arg1 = ParameterValuesParcelable.CREATOR.createFromParcel(data);
					}
					else {
						_arg1 = null;
					}
					byte[] _arg2;
					_arg2 = data.createByteArray();
					this.processCallResult(_arg0, _arg1, _arg2);
					return true;
				}
				case TRANSACTION_processLoadDataResponse: {
					data.enforceInterface(DESCRIPTOR);
					CxServiceTask _arg0;
					if ((0 != data.readInt())) {
						_arg0 = CxServiceTask.CREATOR.createFromParcel(data);
					}
					else {
						_arg0 = null;
					}
					this.processLoadDataResponse(_arg0);
					return true;
				}
			}
			// Unknown codes go to Binder.onTransact, which returns false for them.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements CxServiceClient {
			/**
			* Cache implementation of getDefaultImpl().
			*/
			public static CxServiceClient sDefaultImpl;
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void refreshUI(boolean wholeUI, boolean local) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((wholeUI) ? (1) : (0)));
					_data.writeInt(((local) ? (1) : (0)));
					// FLAG_ONEWAY with a null reply makes transact return once the request is
					// queued; one-way calls to the same binder are delivered one at a time in the
					// order sent.
					boolean _status = mRemote.transact(Stub.TRANSACTION_refreshUI, _data, null, android.os.IBinder.FLAG_ONEWAY);
					// A false status hands the call to the default implementation, which then runs
					// synchronously in this process.
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().refreshUI(wholeUI, local);
						return;
					}
				}
				finally {
					// Only a request parcel exists for one-way calls, so only it is recycled.
					_data.recycle();
				}
			}

			@Override
			public void dataChanged(String proxyID) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(proxyID);
					boolean _status = mRemote.transact(Stub.TRANSACTION_dataChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().dataChanged(proxyID);
						return;
					}
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void notify(String icon, String message) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(icon);
					_data.writeString(message);
					boolean _status = mRemote.transact(Stub.TRANSACTION_notify, _data, null, android.os.IBinder.FLAG_ONEWAY);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().notify(icon, message);
						return;
					}
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void processCallResult(CxServiceTask task, ParameterValuesParcelable values, byte[] rawData) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((task != null)) {
						_data.writeInt(1);
						task.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					if ((values != null)) {
						_data.writeInt(1);
						values.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					// The byte array goes last, after both flagged objects, matching the order in
					// which onTransact reads them.
					_data.writeByteArray(rawData);
					boolean _status = mRemote.transact(Stub.TRANSACTION_processCallResult, _data, null, android.os.IBinder.FLAG_ONEWAY);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().processCallResult(task, values, rawData);
						return;
					}
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void processLoadDataResponse(CxServiceTask task) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((task != null)) {
						_data.writeInt(1);
						task.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					boolean _status = mRemote.transact(Stub.TRANSACTION_processLoadDataResponse, _data, null, android.os.IBinder.FLAG_ONEWAY);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().processLoadDataResponse(task);
						return;
					}
				}
				finally {
					_data.recycle();
				}
			}
		}

		/**
		 * Codes are numbered by position, and the proxy and stub ends must use the same numbering;
		 * moving a method changes the code of every method after it.
		 */
		static final int TRANSACTION_refreshUI = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_dataChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_notify = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_processCallResult = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_processLoadDataResponse = (IBinder.FIRST_CALL_TRANSACTION + 4);

		/**
		 * Sets the default implementation of am.rocket.driver.common.service.CxServiceClient.
		 */
		public static boolean setDefaultImpl(CxServiceClient impl) {
			// Only one user of this interface can use this function
			// at a time. This is a heuristic to detect if two different
			// users in the same process use this function.
			if ((Stub.Proxy.sDefaultImpl != null)) {
				// A second call throws even with the same object, so the default can be set only
				// once per process.
				throw new IllegalStateException("setDefaultImpl() called twice");
			}
			if ((impl != null)) {
				Stub.Proxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}

		/**
		 * Get the default implementation of am.rocket.driver.common.service.CxServiceClient.
		 */
		public static CxServiceClient getDefaultImpl() {
			// Shared by every Proxy of this interface in the process; null until setDefaultImpl
			// succeeds.
			return Stub.Proxy.sDefaultImpl;
		}
	}

	void refreshUI(boolean wholeUI, boolean local) throws RemoteException;

	void dataChanged(String proxyID) throws RemoteException;

	void notify(String icon, String message) throws RemoteException;

	/**
	 * rawData travels next to the parameter values, so the UI gets both in a single call.
	 */
	void processCallResult(CxServiceTask task, ParameterValuesParcelable values, byte[] rawData) throws RemoteException;

	void processLoadDataResponse(CxServiceTask task) throws RemoteException;

	/**
	 * No-op implementation: every call does nothing and asBinder is null.
	 */
	class Default implements CxServiceClient
	{
		/**
		 * With no binder, a Default can only be a local fallback through setDefaultImpl and cannot
		 * be sent to another process.
		 */
		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public void refreshUI(boolean wholeUI, boolean local) throws RemoteException {}

		@Override
		public void dataChanged(String proxyID) throws RemoteException {}

		@Override
		public void notify(String icon, String message) throws RemoteException {}

		@Override
		public void processCallResult(CxServiceTask task, ParameterValuesParcelable values, byte[] rawData) throws RemoteException {}

		@Override
		public void processLoadDataResponse(CxServiceTask task) throws RemoteException {}
	}
}
