/*
 * Skeleton for a callback whose two data operations take no input and return everything through
 * holders, plus a Deactivate operation. _invoke chooses the case by operation name and, for the
 * data operations, creates empty holders, calls the subclass and writes the boolean result
 * followed by each holder's value. CxServerException from either data operation becomes an
 * exception reply.
 */
package VellaLin.DbUtilsModule;

import java.util.Hashtable;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

public abstract class GetFieldsValuesCallbackPOA extends Servant implements GetFieldsValuesCallbackOperations, org.omg.CORBA.portable.InvokeHandler {
	private static Hashtable _methods = new Hashtable();
	static {
		// Three operations are registered; their indices 0 to 2 must match the case labels below.
		_methods.put("GetBinaryData", new java.lang.Integer(0));
		_methods.put("GetArrayData", new java.lang.Integer(1));
		_methods.put("Deactivate", new java.lang.Integer(2));
	}
	private static String[] __ids = { "IDL:VellaLin/DbUtilsModule/GetFieldsValuesCallback:1.0", "IDL:CxInterface:1.0" };

	public OutputStream _invoke(String opName, InputStream _in, ResponseHandler rh) {
		OutputStream _out = null;
		java.lang.Integer __method = (java.lang.Integer)_methods.get(opName);
		if (__method == null) {
			throw new org.omg.CORBA.BAD_OPERATION(0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
		}

		switch (__method.intValue()) {
		case 0: // DbUtilsModule/GetFieldsValuesCallback/GetBinaryData
		{
			try {
				// Each buffer has its own size holder; the reply writes buffer1, blobSize1,
				// buffer2, blobSize2, buffer3, blobSize3, and the client must read them in that
				// interleaved order after the boolean.
				org.omg.CORBA.OctetSeqHolder buffer1 = new org.omg.CORBA.OctetSeqHolder();
				org.omg.CORBA.IntHolder blobSize1 = new org.omg.CORBA.IntHolder();
				org.omg.CORBA.OctetSeqHolder buffer2 = new org.omg.CORBA.OctetSeqHolder();
				org.omg.CORBA.IntHolder blobSize2 = new org.omg.CORBA.IntHolder();
				org.omg.CORBA.OctetSeqHolder buffer3 = new org.omg.CORBA.OctetSeqHolder();
				org.omg.CORBA.IntHolder blobSize3 = new org.omg.CORBA.IntHolder();

				// All six holders are written whatever the boolean result, so the implementation
				// must set every value before returning.
				boolean _result = GetBinaryData(buffer1, blobSize1, buffer2, blobSize2, buffer3, blobSize3);
				_out = rh.createReply();
				_out.write_boolean(_result);
				org.omg.CORBA.OctetSeqHelper.write(_out, buffer1.value);
				// Sizes go out as unsigned longs from Java ints, so a negative int is received as
				// a large unsigned value, e.g. -1 as 4294967295.
				_out.write_ulong(blobSize1.value);
				org.omg.CORBA.OctetSeqHelper.write(_out, buffer2.value);
				_out.write_ulong(blobSize2.value);
				org.omg.CORBA.OctetSeqHelper.write(_out, buffer3.value);
				_out.write_ulong(blobSize3.value);
			} catch (CxServerException ex) {
				_out = rh.createExceptionReply();
				CxServerExceptionHelper.write(_out, ex);
			}
			break;
		}

		case 1: // DbUtilsModule/GetFieldsValuesCallback/GetArrayData
		{
			try {
				org.omg.CORBA.AnySeqHolder buffer = new org.omg.CORBA.AnySeqHolder();
				// The state is sent as an ItemState_t code right after the sequence of Any values.
				ItemState_tHolder bufferStatus = new ItemState_tHolder();

				boolean _result = GetArrayData(buffer, bufferStatus);
				_out = rh.createReply();
				_out.write_boolean(_result);
				org.omg.CORBA.AnySeqHelper.write(_out, buffer.value);
				ItemState_tHelper.write(_out, bufferStatus.value);
			} catch (CxServerException ex) {
				_out = rh.createExceptionReply();
				CxServerExceptionHelper.write(_out, ex);
			}
			break;
		}

		case 2: // DbUtilsModule/GetFieldsValuesCallback/Deactivate
		{

			// Deactivate has no catch, so its exceptions reach the ORB directly.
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

	public GetFieldsValuesCallback _this() {
		return GetFieldsValuesCallbackHelper.narrow(_this_object());
	}

	public GetFieldsValuesCallback _this(ORB orb) {
		return GetFieldsValuesCallbackHelper.narrow(_this_object(orb));
	}

} // class GetFieldsValuesCallbackPOA
