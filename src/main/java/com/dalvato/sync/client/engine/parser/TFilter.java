package com.dalvato.sync.client.engine.parser;

/**
 * Filter of a target: a record (Meta Type syncml:filtertype-cgi) and field properties
 * (Meta Type FieldType, a DevInf property list).
 */
public class TFilter {
	public String Record;
	public String FilterType;
	public String FieldType;
	public TProperty[] FieldProperties;
}
