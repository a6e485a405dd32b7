package com.dalvato.sync.client.engine.engineclient;

/**
 * Server and client ids of one item.
 */
public class TUids {
	public String ServerUid;
	public String ClientUid;
}
