package com.dalvato.sync.client.engine.parser;

/**
 * Content type and version (Rx, Tx, Filter-Rx).
 */
public class TEncodingInf {
	public String ContentType;
	public String Version;
}
