package com.dalvato.sync.client.engine.pim.api;

/**
 * A list of contacts.
 */
public interface ContactList extends PIMList {

	/** @return true if the list tells which contacts changed since the last sync */
	boolean supportDetectionModifications();
}
