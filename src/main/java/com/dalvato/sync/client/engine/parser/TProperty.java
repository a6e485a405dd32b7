package com.dalvato.sync.client.engine.parser;

/**
 * Property of a CTCap or of a field filter.
 */
public class TProperty {
	public String Name;
	public TPropParam[] PropParams;
}
