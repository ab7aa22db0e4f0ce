/*
 * Starts a server ORB on localhost, activates the root POA and exports one Repository servant as a
 * stringified IOR, which a second ORB turns back into the AdministrationExt stub _admin. Each test
 * call goes through that stub. The tests then read the servant's maps directly to see what
 * arrived. Both tests share the one static servant and its maps, so entries added by one test stay
 * visible to the other whatever order JUnit runs them in.
 */
package org.syrimex.tao_imr.ImplementationRepository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * J26: requests of a client ORB reach a servant through AdministrationExtPOA over loopback IIOP.
 */
public class AdministrationExtPOATest {
	/**
	 * Two distinct ORB instances, one serving and one calling; stop() destroys both.
	 */
	private static ORB _serverOrb, _clientOrb;
	/**
	 * Stub narrowed in the client ORB; every operation the tests invoke is dispatched through it
	 * to _repository.
	 */
	private static AdministrationExt _admin;

	/** An implementation repository that keeps its servers in a map. */
	static class Repository extends AdministrationExtPOA {
		/**
		 * Server entries by name; a repeated add replaces the entry, and kill, force-remove and
		 * remove delete it.
		 */
		final HashMap<String, ServerInformation> _servers = new HashMap<>();
		/**
		 * Linked names stored as passed under the master's name; only the master is checked to
		 * exist.
		 */
		final HashMap<String, String[]> _links = new HashMap<>();

		/**
		 * Shared lookup that turns an unknown name into NotFound, which reaches the remote caller
		 * as a user exception; several operations call it only for that check.
		 */
		private ServerInformation get(String server) throws NotFound {
			ServerInformation result = _servers.get(server);
			if (result == null)
				throw new NotFound();
			return result;
		}

		public void add_or_update_server(String server, StartupOptions options) {
			// Always stores a fresh ServerInformation, so an update drops any partial_ior set
			// earlier by server_is_running.
			_servers.put(server, new ServerInformation(server, options, ""));
		}

		public void find(String server, ServerInformationHolder info) {
			// Out parameter: for an unknown name the holder's value is set to null.
			info.value = _servers.get(server);
		}

		public void link_servers(String master_name, String[] linked_servers) throws NotFound {
			get(master_name);
			_links.put(master_name, linked_servers);
		}

		public void kill_server(String server, short signal) throws NotFound, CannotComplete {
			// Only MANUAL servers may be killed; the lookup comes first, so a missing name gives
			// NotFound, and otherwise signal 15 gives the reason "signal 15 refused".
			if (get(server).startup.activation != ActivationMode.MANUAL)
				throw new CannotComplete("signal " + signal + " refused");
			_servers.remove(server);
		}

		public void force_remove_server(String server, short patience) throws NotFound {
			_servers.remove(get(server).server);
		}

		public void activate_server(String server) throws NotFound {
			get(server);
		}

		public void remove_server(String server) throws NotFound {
			_servers.remove(get(server).server);
		}

		public void shutdown_server(String server) throws NotFound {
			get(server);
		}

		public void server_is_running(String server, String key, ServerObject srvobj) throws NotFound {
			get(server).partial_ior = key;
		}

		public void server_is_shutting_down(String server) throws NotFound {
			get(server);
		}

		public void list(int how_many, boolean restart_onguard_too, ServerInformationListHolder server_list, ServerInformationIteratorHolder server_iterator) {
			// Returns every stored server, in HashMap order, whatever how_many asks for.
			server_list.value = _servers.values().toArray(new ServerInformation[0]);
		}

		public void shutdown(boolean wait_for_completion, boolean startup_manager_too) {
		}
	}

	/**
	 * Single servant shared by both tests and read directly by their assertions.
	 */
	static final Repository _repository = new Repository();

	@BeforeClass
	public static void start() throws Exception {
		Properties props = new Properties();
		// Makes the server ORB publish localhost in the IOR, so the client connects over loopback.
		props.setProperty("com.sun.corba.ee.ORBServerHost", "localhost");
		_serverOrb = ORB.init(new String[0], props);
		POA poa = POAHelper.narrow(_serverOrb.resolve_initial_references("RootPOA"));
		// A POA manager starts out holding requests, so it must be activated before the client's
		// first call.
		poa.the_POAManager().activate();
		// servant_to_reference on the root POA activates the servant implicitly and returns a
		// reference whose string form is handed to the client ORB.
		String ior = _serverOrb.object_to_string(poa.servant_to_reference(_repository));
		_clientOrb = ORB.init(new String[0], new Properties());
		_admin = AdministrationExtHelper.narrow(_clientOrb.string_to_object(ior));
	}

	@AfterClass
	public static void stop() {
		_clientOrb.destroy();
		_serverOrb.destroy();
	}

	private static StartupOptions options(ActivationMode mode) {
		return new StartupOptions("taxi -ORBEndpoint iiop://", new EnvironmentVariable[] { new EnvironmentVariable("LANG", "ru_RU") }, "/", mode, "", 1);
	}

	@Test
	public void operationsAreDispatchedWithArgumentsAndOutParameters() throws Exception {
		// Added as MANUAL so that kill_server below is allowed.
		_admin.add_or_update_server("Taxi", options(ActivationMode.MANUAL));
		// Succeeds only because "Taxi" was just added; the linked names need not exist.
		_admin.link_servers("Taxi", new String[] { "Taxi2", "Taxi3" });
		assertArrayEquals(new String[] { "Taxi2", "Taxi3" }, _repository._links.get("Taxi"));

		ServerInformationHolder info = new ServerInformationHolder();
		// The result comes back through the holder, including the nested environment array and the
		// enum.
		_admin.find("Taxi", info);
		assertEquals("ru_RU", info.value.startup.environment[0].value);
		assertEquals(ActivationMode.MANUAL, info.value.startup.activation);

		// A MANUAL server is removed, which the servant's map then shows.
		_admin.kill_server("Taxi", (short)9);
		assertFalse(_repository._servers.containsKey("Taxi"));
	}

	@Test
	public void userExceptionsComeBackToTheCaller() throws Exception {
		try {
			// No entry exists, so the lookup throws NotFound before the activation mode is
			// checked.
			_admin.kill_server("Missing", (short)9);
			fail("NotFound expected");
		}
		catch (NotFound e) {
		}
		// AUTO_START makes kill_server refuse, and the reason text carries the signal number back.
		_admin.add_or_update_server("Auto", options(ActivationMode.AUTO_START));
		try {
			_admin.kill_server("Auto", (short)15);
			fail("CannotComplete expected");
		}
		catch (CannotComplete e) {
			assertEquals("signal 15 refused", e.why);
		}
		try {
			// A dynamic request for an operation the skeleton does not know is answered with the
			// BAD_OPERATION system exception.
			_admin._request("no_such_operation").invoke();
			fail("BAD_OPERATION expected");
		}
		catch (BAD_OPERATION e) {
		}
	}
}
