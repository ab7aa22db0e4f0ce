/*
 * Skeleton for a database utility service with four operations chosen by name in _invoke.
 * In-arguments are read from the request and fresh holders stand in for out-arguments. The reply
 * carries the return value first and then each out-value in declaration order. CxServerException
 * from any operation other than Deactivate becomes an exception reply instead.
 */
package VellaLin.DbUtilsModule;

import java.util.Hashtable;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

public abstract class DbUtilsPOA extends Servant implements DbUtilsOperations, org.omg.CORBA.portable.InvokeHandler {
	private static Hashtable _methods = new Hashtable();
	static {
		_methods.put("GetDbProvider", new java.lang.Integer(0));
		_methods.put("GenID", new java.lang.Integer(1));
		_methods.put("GetDbProviderDescription", new java.lang.Integer(2));
		_methods.put("Deactivate", new java.lang.Integer(3));
	}
	private static String[] __ids = { "IDL:VellaLin/DbUtilsModule/DbUtils:1.0", "IDL:CxInterface:1.0" };

	public OutputStream _invoke(String opName, InputStream _in, ResponseHandler rh) {
		OutputStream _out = null;
		java.lang.Integer __method = (java.lang.Integer)_methods.get(opName);
		if (__method == null) {
			throw new org.omg.CORBA.BAD_OPERATION(0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
		}

		switch (__method.intValue()) {
		case 0: // DbUtilsModule/DbUtils/GetDbProvider
		{
			try {
				org.omg.CORBA.Any providerProps = _in.read_any();
				// The holder starts empty; GetDbProvider has to set its value, which is written
				// straight into the reply after the int result.
				org.omg.CORBA.AnyHolder dbProviderObj = new org.omg.CORBA.AnyHolder();

				int _result = GetDbProvider(providerProps, dbProviderObj);
				_out = rh.createReply();
				_out.write_long(_result);
				_out.write_any(dbProviderObj.value);
			} catch (CxServerException ex) {
				// The reply switches to exception form only after the call fails, so no partial
				// result fields come before the exception.
				_out = rh.createExceptionReply();
				CxServerExceptionHelper.write(_out, ex);
			}
			break;
		}

		case 1: // DbUtilsModule/DbUtils/GenID
		{
			try {
				// An IDL unsigned long arrives in a Java int, so values above 2147483647 read as
				// negative: 4294967295 becomes -1.
				int vFactor = _in.read_ulong();

				long _result = GenID(vFactor);
				_out = rh.createReply();
				// The 64-bit identifier is the whole reply body, and the client reads it as a
				// longlong.
				_out.write_longlong(_result);
			} catch (CxServerException ex) {
				_out = rh.createExceptionReply();
				CxServerExceptionHelper.write(_out, ex);
			}
			break;
		}

		case 2: // DbUtilsModule/DbUtils/GetDbProviderDescription
		{
			try {
				String providerName = _in.read_wstring();
				org.omg.CORBA.AnyHolder description = new org.omg.CORBA.AnyHolder();

				// The reply layout is the boolean first, then the description Any, and the client
				// reads them in that same order.
				boolean _result = GetDbProviderDescription(providerName, description);
				_out = rh.createReply();
				_out.write_boolean(_result);
				_out.write_any(description.value);
			} catch (CxServerException ex) {
				_out = rh.createExceptionReply();
				CxServerExceptionHelper.write(_out, ex);
			}
			break;
		}

		case 3: // DbUtilsModule/DbUtils/Deactivate
		{

			// Not wrapped in a catch, so any exception from Deactivate goes to the ORB as a
			// system-level failure.
			Deactivate();
			_out = rh.createReply();
			break;
		}

		default:
			throw new org.omg.CORBA.BAD_OPERATION(0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
		}

		return _out;
	}

	// Type-specific CORBA::Object operations
	public String[] _all_interfaces(POA poa, byte[] objectId) {
		return (String[])__ids.clone();
	}

	public DbUtils _this() {
		return DbUtilsHelper.narrow(_this_object());
	}

	public DbUtils _this(ORB orb) {
		return DbUtilsHelper.narrow(_this_object(orb));
	}

} // class DbUtilsPOA
