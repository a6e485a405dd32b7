package com.dalvato.sync.client.engine.parser;

/**
 * Get command.
 */
public class TGet {
	public int CmdId;
	public String EMI;
	public TItem[] Items;
}
