package com.dalvato.sync.client.engine.pim.api;

/**
 * Error of a PIM list or item operation, with its reason: 1 general error, 12 empty item.
 */
public class PIMException extends Exception {

	private static final long serialVersionUID = 1L;

	public PIMException(String a_Message, int a_Reason) {
		super(a_Message + " (" + a_Reason + ")");
	}
}
