package com.dalvato.sync.client.engine.parser;

/**
 * PropParam: name, data type and values.
 */
public class TPropParam {
	public String Name;
	public String Type;
	public String[] ValEnums;
}
