/*
 * Binder interface through which the service reports a logon outcome to the client: success, an
 * update required, a bad password, an error message, or a second logon with a message. Stub is the
 * receiving side. asInterface returns the local object when the binder lives in the same process
 * and otherwise wraps it in Proxy, while onTransact maps each transaction code to one method.
 * Proxy is the sending side: every call is one-way, writes the interface token and any string
 * argument, and does not wait for a reply. A process-wide default implementation can be set once,
 * and Proxy calls it when transact returns false.
 */
package am.rocket.driver.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CxServiceLogonCallback extends IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	abstract class Stub extends Binder implements CxServiceLogonCallback {
		/**
		 * Proxy writes this string as the interface token and onTransact checks it with
		 * enforceInterface, so both sides must use the same string.
		 */
		private static final String DESCRIPTOR = "am.rocket.driver.common.service.CxServiceLogonCallback";
		/**
		 * Construct the stub and attach it to the interface.
		 */
		public Stub() {
			// Registers this object under the descriptor, which lets asInterface find it through
			// queryLocalInterface in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an am.rocket.driver.common.service.CxServiceLogonCallback interface,
		 * generating a proxy if needed.
		 */
		public static CxServiceLogonCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// In the same process the binder is the stub itself, so calls go straight to it with
			// no parceling. Otherwise a Proxy is built around the binder.
			if (((iin != null) && (iin instanceof CxServiceLogonCallback))) {
				return ((CxServiceLogonCallback) iin);
			}
			return new CxServiceLogonCallback.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					// Answers the descriptor query with the interface name.
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_processOK: {
					// Each case checks the token before reading any arguments. None writes to
					// reply, because every call is sent one-way.
					data.enforceInterface(DESCRIPTOR);
					this.processOK();
					return true;
				}
				case TRANSACTION_processUpdateRequired: {
					data.enforceInterface(DESCRIPTOR);
					this.processUpdateRequired();
					return true;
				}
				case TRANSACTION_processInvalidPassword: {
					data.enforceInterface(DESCRIPTOR);
					this.processInvalidPassword();
					return true;
				}
				case TRANSACTION_processError: {
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					// Reads the single string in the order Proxy wrote it, right after the token.
					_arg0 = data.readString();
					this.processError(_arg0);
					return true;
				}
				case TRANSACTION_processSecondLogon: {
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					_arg0 = data.readString();
					this.processSecondLogon(_arg0);
					return true;
				}
			}
			// Codes not listed above go to the Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements CxServiceLogonCallback {
			/**
			* Cache implementation of getDefaultImpl().
			*/
			public static CxServiceLogonCallback sDefaultImpl;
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
			public void processOK() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// With FLAG_ONEWAY, transact returns without waiting, and no reply parcel is
					// passed. A false status falls back to the default implementation if one was
					// set.
					boolean _status = mRemote.transact(Stub.TRANSACTION_processOK, _data, null, android.os.IBinder.FLAG_ONEWAY);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().processOK();
						return;
					}
				}
				finally {
					// The parcel goes back to the pool on every path, the early return included.
					_data.recycle();
				}
			}

			@Override
			public void processUpdateRequired() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(Stub.TRANSACTION_processUpdateRequired, _data, null, android.os.IBinder.FLAG_ONEWAY);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().processUpdateRequired();
						return;
					}
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void processInvalidPassword() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(Stub.TRANSACTION_processInvalidPassword, _data, null, android.os.IBinder.FLAG_ONEWAY);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().processInvalidPassword();
						return;
					}
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void processError(String errorMessage) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(errorMessage);
					boolean _status = mRemote.transact(Stub.TRANSACTION_processError, _data, null, android.os.IBinder.FLAG_ONEWAY);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().processError(errorMessage);
						return;
					}
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void processSecondLogon(String message) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(message);
					// The message is written after the token, matching the read in onTransact.
					boolean _status = mRemote.transact(Stub.TRANSACTION_processSecondLogon, _data, null, android.os.IBinder.FLAG_ONEWAY);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().processSecondLogon(message);
						return;
					}
				}
				finally {
					_data.recycle();
				}
			}
		}

		/**
		 * Codes are consecutive from FIRST_CALL_TRANSACTION: processOK is +0 and
		 * processSecondLogon is +4. Sender and receiver must agree on this order.
		 */
		static final int TRANSACTION_processOK = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_processUpdateRequired = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_processInvalidPassword = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_processError = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_processSecondLogon = (IBinder.FIRST_CALL_TRANSACTION + 4);

		/**
		 * Sets the default implementation of am.rocket.driver.common.service.CxServiceLogonCallback.
		 */
		public static boolean setDefaultImpl(CxServiceLogonCallback impl) {
			// Only one user of this interface can use this function
			// at a time. This is a heuristic to detect if two different
			// users in the same process use this function.
			if ((Stub.Proxy.sDefaultImpl != null)) {
				// Once a non-null implementation is stored, any later call throws, even with the
				// same object. A null implementation stores nothing and returns false.
				throw new IllegalStateException("setDefaultImpl() called twice");
			}
			if ((impl != null)) {
				Stub.Proxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}

		/**
		 * Get the default implementation of am.rocket.driver.common.service.CxServiceLogonCallback.
		 */
		public static CxServiceLogonCallback getDefaultImpl() {
			return Stub.Proxy.sDefaultImpl;
		}
	}

	void processOK() throws RemoteException;

	void processUpdateRequired() throws RemoteException;

	void processInvalidPassword() throws RemoteException;

	void processError(String errorMessage) throws RemoteException;

	void processSecondLogon(String message) throws RemoteException;

	/**
	 * Implements every method as a no-op and returns a null binder.
	 */
	class Default implements CxServiceLogonCallback
	{
		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public void processOK() throws RemoteException {}

		@Override
		public void processUpdateRequired() throws RemoteException {}

		@Override
		public void processInvalidPassword() throws RemoteException {}

		@Override
		public void processError(String errorMessage) throws RemoteException {}

		@Override
		public void processSecondLogon(String message) throws RemoteException {}
	}
}
