/*
 * Builds the connection manager for the sync engine, returning a BHttpConnection built from the
 * same sync infos, reply buffer, event listener and transport params.
 */
package com.dalvato.sync.client.connection;

import com.dalvato.sync.client.connection.android.BHttpConnection;
import com.dalvato.sync.client.engine.engineclient.BConnectionManager;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.ISyncEvent;
import com.dalvato.utils.ITransportParams;

public class BConnectionFactory {
	/**
	 * The buffer becomes the initial reply buffer; send may swap it for a new array.
	 */
	public static final BConnectionManager createConnectionManager(BSyncInfos a_SyncInfos, byte[] a_Buffer, ISyncEvent a_SyncEvent, ITransportParams a_HttpParams) {
		return new BHttpConnection(a_SyncInfos, a_Buffer, a_SyncEvent, a_HttpParams);
	}
}
