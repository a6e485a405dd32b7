package com.dalvato.sync.client.engine.encoder.pim;

/**
 * One line of a vObject: its name, parameters and values.
 */
public class TVObjectField {
	public String Name;
	public String Type;
	public String Charset;
	public String Encoding;
	public String[] Value;

	public TVObjectField() {
	}
}
