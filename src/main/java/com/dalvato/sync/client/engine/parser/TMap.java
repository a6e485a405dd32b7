package com.dalvato.sync.client.engine.parser;

/**
 * Map command: the client ids given to the items the server added.
 */
public class TMap {
	public int CmdId;
	public TSourceTarget Source;
	public TSourceTarget Target;
	public TMapItem[] Items;
}
