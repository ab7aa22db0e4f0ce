/*
 * A servant for the server's callbacks on one DataProviderCorba. ProcessRelation adds each pushed
 * delta to the provider's queue; the other callbacks only trace the call together with the
 * provider's name.
 */
package ru.cylevel.cx.corba;

import VellaLin.DbUtilsModule.DbProviderCallbackPOA;
import VellaLin.DbUtilsModule.DeltaInfo_t;

import ru.cylevel.cx.utils.CxLog;

/**
 * Callback of a DataProviderCorba on its server: the changes the server pushes go into the
 * provider's delta queue.
 */
public class DbProviderCallbackImpl extends DbProviderCallbackPOA {
	private final DataProviderCorba _provider;
	
	public DbProviderCallbackImpl(DBUtilsControllerCorba owner, DataProviderCorba provider) {
		_provider = provider;
	}
	
	@Override
	public void ProcessRelation(DeltaInfo_t delta) {
		_provider.appendDeltaQueue(delta);
	}
	
	@Override
	public void OnDisableRelations() {
		CxLog.trace(CxLog.TraceLevel.Communications, "OnDisableRelations {0}", _provider.getProviderName());
	}
	
	@Override
	public void OnEnableRelations() {
		CxLog.trace(CxLog.TraceLevel.Communications, "OnEnableRelations {0}", _provider.getProviderName());
	}
	
	@Override
	public void OnResync(boolean doInvoke) {
		// doInvoke is only logged; nothing here acts on it.
		CxLog.trace(CxLog.TraceLevel.Communications, "OnResync {0} {1}", _provider.getProviderName(), doInvoke);
	}
	
	@Override
	public void Deactivate() {
		CxLog.trace(CxLog.TraceLevel.Communications, "Deactivate {0}", _provider.getProviderName());
	}
}
