package com.dalvato.sync.client.engine.pim.api;

/**
 * An item of a contact list.
 */
public interface Contact extends PIMItem {
}
