/*
 * Server-side skeleton for the extended administration interface. _invoke takes an operation name
 * and request stream, looks the name up in a static table, reads the arguments in order, calls the
 * abstract operation a concrete subclass implements, and writes either the results or a declared
 * user exception into the reply. _this narrows the activated reference back to the typed interface
 * through AdministrationExtHelper, and _all_interfaces reports the repository ids this servant
 * supports.
 */
package org.syrimex.tao_imr.ImplementationRepository;

import java.util.HashMap;

import org.syrimex.tao_imr.ImplementationRepository.AdministrationExtPackage.StringSeqHelper;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

public abstract class AdministrationExtPOA extends Servant
        implements InvokeHandler, AdministrationExtOperations
{
    /**
     * Maps each operation name as it arrives on the wire to the case number used by the switch in
     * _invoke; it is filled once in the static block and only read afterwards.
     */
    private static final HashMap<String, Integer> m_opsHash = new HashMap<>();

    static
    {
        // Indices 0 to 8 are the inherited base operations and 9 to 11 the extension; a new
        // operation needs an entry here and a matching case in _invoke, or calls to it end in
        // BAD_OPERATION.
        m_opsHash.put("shutdown_server", Integer.valueOf(0));
        m_opsHash.put("activate_server", Integer.valueOf(1));
        m_opsHash.put("server_is_running", Integer.valueOf(2));
        m_opsHash.put("find", Integer.valueOf(3));
        m_opsHash.put("add_or_update_server", Integer.valueOf(4));
        m_opsHash.put("remove_server", Integer.valueOf(5));
        m_opsHash.put("list", Integer.valueOf(6));
        m_opsHash.put("server_is_shutting_down", Integer.valueOf(7));
        m_opsHash.put("shutdown", Integer.valueOf(8));
        m_opsHash.put("force_remove_server", Integer.valueOf(9));
        m_opsHash.put("kill_server", Integer.valueOf(10));
        m_opsHash.put("link_servers", Integer.valueOf(11));
    }

    /**
     * Repository ids this servant answers to, most derived first, then the base interface it
     * extends.
     */
    private String[] ids =
            {"IDL:ImplementationRepository/AdministrationExt:1.0",
             "IDL:ImplementationRepository/Administration:1.0"};

    /**
     * Gets the object reference for this servant and narrows it; narrow returns it directly if it
     * already implements AdministrationExt, otherwise wraps its delegate in a stub.
     */
    public AdministrationExt _this()
    {
        return AdministrationExtHelper.narrow(_this_object());
    }

    /**
     * Same as _this(), but obtains the reference through the given ORB.
     */
    public AdministrationExt _this(ORB orb)
    {
        return AdministrationExtHelper.narrow(_this_object(orb));
    }

    public OutputStream _invoke(String method, InputStream _input,
                                ResponseHandler handler)
            throws SystemException
    {
        OutputStream _out = null;
        // Look up the operation index for the method name.
        Integer opsId = m_opsHash.get(method);
        // An unknown name must be rejected before the switch, because unboxing a null Integer
        // there would throw NullPointerException instead of BAD_OPERATION.
        if (opsId == null)
        {
            throw new BAD_OPERATION(method + " not found");
        }

        switch (opsId) {
            case 0:
            {   // ImplementationRepository/Administration/shutdown_server
                try
                {
                    // Arguments are read in the order the client wrote them; the normal reply is
                    // created before the call so that, if NotFound is thrown, the catch can swap
                    // in an exception reply and write the exception into it.
                    String server = _input.read_string();
                    _out = handler.createReply();
                    this.shutdown_server(server);
                }
                catch (NotFound ex)
                {
                    _out = handler.createExceptionReply();
                    NotFoundHelper.write(_out, ex);
                }
                break;
            }

            case 1:
            {   // ImplementationRepository/Administration/activate_server
                try
                {
                    // activate_server has two catches so each user exception is written by its own
                    // helper and keeps its own type on the wire.
                    String server = _input.read_string();
                    _out = handler.createReply();
                    this.activate_server(server);
                }
                catch (NotFound ex)
                {
                    _out = handler.createExceptionReply();
                    NotFoundHelper.write(_out, ex);
                }
                catch (CannotActivate ex)
                {
                    _out = handler.createExceptionReply();
                    CannotActivateHelper.write(_out, ex);
                }
                break;
            }

            case 2:
            {   // ImplementationRepository/Administration/server_is_running
                try
                {
                    String server = _input.read_string();
                    String key = _input.read_string();
                    // For example, server_is_running reads two strings and then a ServerObject
                    // reference, in exactly that order; reading out of order would misread the
                    // stream.
                    ServerObject srvobj = ServerObjectHelper.read(_input);
                    _out = handler.createReply();
                    this.server_is_running(server, key, srvobj);
                }
                catch (NotFound ex)
                {
                    _out = handler.createExceptionReply();
                    NotFoundHelper.write(_out, ex);
                }
                break;
            }

            case 3:
            {   // ImplementationRepository/Administration/find
                // find, list and shutdown have no try block because they declare no user
                // exceptions; a system exception from the implementation propagates out of _invoke
                // to the ORB.
                String server = _input.read_string();
                // info is an out parameter: an empty holder goes in, the implementation fills
                // info.value, and that value is written to the reply after the call returns.
                ServerInformationHolder info = new ServerInformationHolder();
                _out = handler.createReply();
                this.find(server, info);
                ServerInformationHelper.write(_out, info.value);
                break;
            }

            case 4:
            {   // ImplementationRepository/Administration/add_or_update_server
                try
                {
                    String server = _input.read_string();
                    StartupOptions opts = StartupOptionsHelper.read(_input);
                    _out = handler.createReply();
                    this.add_or_update_server(server, opts);
                }
                catch (NotFound ex)
                {
                    _out = handler.createExceptionReply();
                    NotFoundHelper.write(_out, ex);
                }
                break;
            }

            case 5:
            {   // ImplementationRepository/Administration/remove_server
                try
                {
                    String server = _input.read_string();
                    _out = handler.createReply();
                    this.remove_server(server);
                }
                catch (NotFound ex)
                {
                    _out = handler.createExceptionReply();
                    NotFoundHelper.write(_out, ex);
                }
                break;
            }

            case 6:
            {   // ImplementationRepository/Administration/list
                // read_ulong delivers the unsigned 32-bit value in a Java int, so a count above
                // 2147483647 arrives here as a negative number.
                int how_many = _input.read_ulong();
                boolean restart_onguard_too = _input.read_boolean();
                // Both holders start empty and are filled by the implementation as out parameters.
                ServerInformationListHolder server_list = new ServerInformationListHolder();
                ServerInformationIteratorHolder server_iterator = new ServerInformationIteratorHolder();
                _out = handler.createReply();
                this.list(how_many, restart_onguard_too, server_list, server_iterator);
                // The list is written before the iterator reference, matching the order of the out
                // parameters the client reads back.
                ServerInformationListHelper.write(_out, server_list.value);
                ServerInformationIteratorHelper.write(_out, server_iterator.value);
                break;
            }

            case 7:
            {   // ImplementationRepository/Administration/server_is_shutting_down
                try
                {
                    String server = _input.read_string();
                    _out = handler.createReply();
                    this.server_is_shutting_down(server);
                }
                catch (NotFound ex)
                {
                    _out = handler.createExceptionReply();
                    NotFoundHelper.write(_out, ex);
                }
                break;
            }

            case 8:
            {   // ImplementationRepository/Administration/shutdown
                // The two flags arrive in declaration order, wait_for_completion first.
                boolean wait_for_completion = _input.read_boolean();
                boolean startup_manager_too = _input.read_boolean();
                _out = handler.createReply();
                this.shutdown(wait_for_completion, startup_manager_too);
                break;
            }

            case 9:
            {   // ImplementationRepository/AdministrationExt/force_remove_server
                // force_remove_server, kill_server and link_servers may each raise NotFound or
                // CannotComplete, each caught separately so the matching helper writes the right
                // exception type.
                try
                {
                    String server = _input.read_string();
                    // patience is read as a 16-bit short, matching the short parameter in the
                    // operations interface.
                    short patience = _input.read_short();
                    _out = handler.createReply();
                    this.force_remove_server(server, patience);
                }
                catch (NotFound ex)
                {
                    _out = handler.createExceptionReply();
                    NotFoundHelper.write(_out, ex);
                }
                catch (CannotComplete ex)
                {
                    _out = handler.createExceptionReply();
                    CannotCompleteHelper.write(_out, ex);
                }
                break;
            }

            case 10:
            {   // ImplementationRepository/AdministrationExt/kill_server
                try
                {
                    String server = _input.read_string();
                    // signal is likewise a 16-bit short read after the server name.
                    short signal = _input.read_short();
                    _out = handler.createReply();
                    this.kill_server(server, signal);
                }
                catch (NotFound ex)
                {
                    _out = handler.createExceptionReply();
                    NotFoundHelper.write(_out, ex);
                }
                catch (CannotComplete ex)
                {
                    _out = handler.createExceptionReply();
                    CannotCompleteHelper.write(_out, ex);
                }
                break;
            }

            case 11:
            {   // ImplementationRepository/AdministrationExt/link_servers
                try
                {
                    String master_name = _input.read_string();
                    // The linked server names follow the master name as a sequence of strings,
                    // read in full by StringSeqHelper before the call.
                    String[] linked_servers = StringSeqHelper.read(_input);
                    _out = handler.createReply();
                    this.link_servers(master_name, linked_servers);
                }
                catch (NotFound ex)
                {
                    _out = handler.createExceptionReply();
                    NotFoundHelper.write(_out, ex);
                }
                catch (CannotComplete ex)
                {
                    _out = handler.createExceptionReply();
                    CannotCompleteHelper.write(_out, ex);
                }
                break;
            }
        }
        // Handed back to the ORB, which sends it as the response; every known operation sets it to
        // a normal or exception reply before reaching here.
        return _out;
    } // _invoke

    // (non-Javadoc)
    // @see org.omg.PortableServer.Servant#_all_interfaces(org.omg.PortableServer.POA, byte[])
    public String[] _all_interfaces(POA poa, byte[] objectId)
    {
        // Ignores poa and objectId and returns the same ids array for every object, not a copy.
        return ids;
    } // _all_interfaces

} // class AdministrationExtPOA
