package com.dalvato.sync.client.engine.engineclient;

/**
 * Listener of the sync progress; states are CLIENTENUM.SyncState values.
 */
public interface ISyncEvent {
	/**
	 * @return false to veto the step the state announces
	 */
	public boolean event(int a_nSyncState, int a_nDbId, TSyncInf a_EventInf);
}
