package com.dalvato.sync.client.engine.engineclient;

/**
 * Result of one item: its id, the SyncML status and the CLIENTENUM.ResultType.
 */
public class TSyncResult {
	public String Id;
	public int nError;
	public int Type;
}
