/*
 * Connects to a DbUtils server through a CORBA ORB and opens the server's named data providers as
 * DataProviderCorba objects. The constructor activates the root POA manager and resolves the
 * server reference. openProvider asks the server for a provider's description, records its
 * database driver, then fetches the provider object and adds the result to a shared list.
 * Providers leave that list through providerClosed, and close closes whichever are still in it.
 */
package ru.cylevel.cx.corba;

import VellaLin.DbUtilsModule.CxServerException;
import VellaLin.DbUtilsModule.DbProviderDescription_t;
import VellaLin.DbUtilsModule.DbProviderDescription_tHelper;
import VellaLin.DbUtilsModule.DbProviderHelper;
import VellaLin.DbUtilsModule.DbUtils;
import VellaLin.DbUtilsModule.DbUtilsHelper;

import java.util.ArrayList;

import org.omg.CORBA.Any;
import org.omg.CORBA.AnyHolder;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import ru.cylevel.cx.corba.BinaryDataReaderCorba.DBDriver;
import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.exception.CxInvalidArgumentException;
import ru.cylevel.cx.exception.CxNullArgumentException;
import ru.cylevel.cx.utils.CxLog;

/**
 * Client of a DbUtils server: opens its data providers as DataProviderCorba. The providers'
 * callbacks are served by the ORB's root POA, which is activated here.
 */
public class DBUtilsControllerCorba {
	private final ORB _orb;
	private final POA _poa;
	private final DbUtils _dbUtils;
	/**
	 * This is volatile because openProvider writes it and getDBDriver may read it on another
	 * thread. It holds one value for the whole controller: the driver named by the latest
	 * description.
	 */
	private volatile DBDriver _dbDriver = DBDriver.Unknown;
	private final ArrayList<DataProviderCorba> _providers = new ArrayList<>();
	
	/**
	 * dbUtilsRef: the server's object reference (IOR:..., corbaloc:...).
	 */
	public DBUtilsControllerCorba(ORB orb, String dbUtilsRef) {
		if (orb == null)
			throw new CxNullArgumentException("orb_");
		_orb = orb;
		try {
			_poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
			// The manager is activated so that the POA dispatches calls to callback servants; in
			// its holding state, requests would only be queued.
			_poa.the_POAManager().activate();
			_dbUtils = DbUtilsHelper.narrow(orb.string_to_object(dbUtilsRef));
		}
		catch (Exception e) {
			// A failure in any of the three setup steps is wrapped the same way.
			throw new CxException(e, "Unable to connect to DbUtils server");
		}
	}
	
	/**
	 * The database driver of the server, as the last provider description gave it.
	 */
	public DBDriver getDBDriver() {
		return _dbDriver;
	}
	
	public DataProviderCorba openProvider(String providerName) {
		AnyHolder description = new AnyHolder();
		AnyHolder dbProviderObj = new AnyHolder();
		Any providerProps = _orb.create_any();
		providerProps.insert_wstring(providerName);
		DbProviderDescription_t info;
		try {
			// On success, the description comes back through the AnyHolder out-parameter.
			if (!_dbUtils.GetDbProviderDescription(providerName, description))
				throw new CxInvalidArgumentException("providerName_", "Provider {0} not found", providerName);
			info = DbProviderDescription_tHelper.extract(description.value);
			// The driver is set before the provider is fetched. A driver name that is not listed
			// gives Unknown.
			_dbDriver = DBDriver.getByName(info.DBDriver);
			int id = _dbUtils.GetDbProvider(providerProps, dbProviderObj);
			CxLog.trace(CxLog.TraceLevel.Communications, "Provider {0} opened, id {1}", providerName, id);
		}
		catch (CxServerException e) {
			// Only server exceptions are wrapped here, so the not-found exception above passes
			// through unchanged.
			throw new CxException(e, "Unable to open provider {0}, server message:\n{1}", providerName, e.Message);
		}
		
		DataProviderCorba result = new DataProviderCorba(this, providerName, _orb, _poa, DbProviderHelper.extract(dbProviderObj.value), info.ParamsInfo, info.FieldsInfo);
		synchronized (_providers) {
			_providers.add(result);
		}
		return result;
	}
	
	void providerClosed(DataProviderCorba provider) {
		synchronized (_providers) {
			_providers.remove(provider);
		}
	}
	
	/**
	 * Closes the providers still open.
	 */
	public void close() {
		DataProviderCorba[] providers;
		synchronized (_providers) {
			// Closing runs on a snapshot taken under the lock, so the list may change while
			// providers close without disturbing this loop.
			providers = _providers.toArray(new DataProviderCorba[_providers.size()]);
		}
		for (DataProviderCorba provider : providers)
			provider.close();
	}
}
