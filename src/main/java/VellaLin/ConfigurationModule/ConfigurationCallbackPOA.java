/*
 * Skeleton that turns incoming requests for the configuration callback interface into calls on
 * abstract operations that a subclass implements. _invoke looks the operation name up in a static
 * table, reads the arguments in wire order, calls the operation and returns an empty normal reply.
 * _this narrows the servant's object reference to the callback type.
 */
package VellaLin.ConfigurationModule;

import java.util.Hashtable;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

public abstract class ConfigurationCallbackPOA extends Servant implements ConfigurationCallbackOperations, org.omg.CORBA.portable.InvokeHandler {
	/**
	 * Shared by every instance; each index here must match a case label in _invoke, so adding an
	 * operation means adding both.
	 */
	private static Hashtable _methods = new Hashtable();
	static {
		_methods.put("OnParameterChanged", new java.lang.Integer(0));
		_methods.put("Deactivate", new java.lang.Integer(1));
	}
	private static String[] __ids = { "IDL:VellaLin/ConfigurationModule/ConfigurationCallback:1.0", "IDL:CxInterface:1.0" };

	public OutputStream _invoke(String opName, InputStream _in, ResponseHandler rh) {
		OutputStream _out = null;
		// An unknown name yields null and is rejected as BAD_OPERATION before any argument is
		// read.
		java.lang.Integer __method = (java.lang.Integer)_methods.get(opName);
		if (__method == null) {
			throw new org.omg.CORBA.BAD_OPERATION(0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
		}

		switch (__method.intValue()) {
		case 0: // ConfigurationModule/ConfigurationCallback/OnParameterChanged
		{
			// Reads must follow the sender's argument order: two 64-bit values first, then the
			// Any.
			long paramId = _in.read_longlong();
			long parChangedMask = _in.read_longlong();
			org.omg.CORBA.Any newValue = _in.read_any();

			OnParameterChanged(paramId, parChangedMask, newValue);
			_out = rh.createReply();
			break;
		}

		case 1: // ConfigurationModule/ConfigurationCallback/Deactivate
		{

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

	public ConfigurationCallback _this() {
		return ConfigurationCallbackHelper.narrow(_this_object());
	}

	public ConfigurationCallback _this(ORB orb) {
		return ConfigurationCallbackHelper.narrow(_this_object(orb));
	}

} // class ConfigurationCallbackPOA
