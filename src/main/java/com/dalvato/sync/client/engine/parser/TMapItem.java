package com.dalvato.sync.client.engine.parser;

/**
 * MapItem: Source is the client id, Target the server id.
 */
public class TMapItem {
	public TSourceTarget Source;
	public TSourceTarget Target;
}
