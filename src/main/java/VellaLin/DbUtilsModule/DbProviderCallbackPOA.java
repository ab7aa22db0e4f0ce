/*
 * Skeleton that dispatches five callback operations by name to abstract methods that a subclass
 * implements. _invoke maps the name to an index, reads the single argument where there is one,
 * runs the operation and builds a normal reply. Four operations may raise CxServerException, which
 * is sent back as an exception reply carrying that exception. No operation returns data, so normal
 * replies are empty.
 */
package VellaLin.DbUtilsModule;

import java.util.Hashtable;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

public abstract class DbProviderCallbackPOA extends Servant implements DbProviderCallbackOperations, org.omg.CORBA.portable.InvokeHandler {
	/**
	 * Name-to-case table shared across instances; an index with no matching case falls to default
	 * and is rejected.
	 */
	private static Hashtable _methods = new Hashtable();
	static {
		_methods.put("ProcessRelation", new java.lang.Integer(0));
		_methods.put("OnDisableRelations", new java.lang.Integer(1));
		_methods.put("OnEnableRelations", new java.lang.Integer(2));
		_methods.put("OnResync", new java.lang.Integer(3));
		_methods.put("Deactivate", new java.lang.Integer(4));
	}
	private static String[] __ids = { "IDL:VellaLin/DbUtilsModule/DbProviderCallback:1.0", "IDL:CxInterface:1.0" };

	public OutputStream _invoke(String opName, InputStream _in, ResponseHandler rh) {
		OutputStream _out = null;
		java.lang.Integer __method = (java.lang.Integer)_methods.get(opName);
		if (__method == null) {
			throw new org.omg.CORBA.BAD_OPERATION(0, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
		}

		switch (__method.intValue()) {
		case 0: // DbUtilsModule/DbProviderCallback/ProcessRelation
		{
			try {
				// The whole DeltaInfo_t structure is read before ProcessRelation runs, so the
				// operation only ever sees a fully read value.
				DeltaInfo_t delta = DeltaInfo_tHelper.read(_in);

				ProcessRelation(delta);
				_out = rh.createReply();
			} catch (CxServerException ex) {
				_out = rh.createExceptionReply();
				CxServerExceptionHelper.write(_out, ex);
			}
			break;
		}

		case 1: // DbUtilsModule/DbProviderCallback/OnDisableRelations
		{
			try {
				OnDisableRelations();
				_out = rh.createReply();
			} catch (CxServerException ex) {
				_out = rh.createExceptionReply();
				CxServerExceptionHelper.write(_out, ex);
			}
			break;
		}

		case 2: // DbUtilsModule/DbProviderCallback/OnEnableRelations
		{
			try {
				OnEnableRelations();
				_out = rh.createReply();
			} catch (CxServerException ex) {
				_out = rh.createExceptionReply();
				CxServerExceptionHelper.write(_out, ex);
			}
			break;
		}

		case 3: // DbUtilsModule/DbProviderCallback/OnResync
		{
			try {
				// The only argument of OnResync is a single boolean, read before the call.
				boolean doInvoke = _in.read_boolean();

				OnResync(doInvoke);
				_out = rh.createReply();
			} catch (CxServerException ex) {
				_out = rh.createExceptionReply();
				CxServerExceptionHelper.write(_out, ex);
			}
			break;
		}

		case 4: // DbUtilsModule/DbProviderCallback/Deactivate
		{

			// Deactivate is not wrapped, so anything it throws reaches the ORB unchanged rather
			// than as a CxServerException reply.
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

	public DbProviderCallback _this() {
		return DbProviderCallbackHelper.narrow(_this_object());
	}

	public DbProviderCallback _this(ORB orb) {
		return DbProviderCallbackHelper.narrow(_this_object(orb));
	}

} // class DbProviderCallbackPOA
