package com.dalvato.sync.client.engine.parser;

/**
 * CTCap of a DataStore.
 */
public class TSyncCapabilities {
	public String ContentType;
	public String Version;
	public boolean FieldLevel;
	public TProperty[] Properties;
}
