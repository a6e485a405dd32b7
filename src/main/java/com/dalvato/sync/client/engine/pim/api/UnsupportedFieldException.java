package com.dalvato.sync.client.engine.pim.api;

/**
 * Thrown when a field is not supported by the item's list.
 */
public class UnsupportedFieldException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnsupportedFieldException(String a_Message) {
		super(a_Message);
	}
}
