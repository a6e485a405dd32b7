package com.dalvato.sync.client.engine.parser;

/**
 * FilterCap of a DataStore.
 */
public class TFilterCapabilities {
	public String Type;
	public String Version;
	public String[] KeyWords;
	public String[] PropNames;
}
