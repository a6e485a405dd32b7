package com.dalvato.sync.client.engine.parser;

/**
 * Source or Target element of a SyncML command or item.
 */
public class TSourceTarget {
	public String LocUri;
	public TFilter Filter;
}
