package com.dalvato.service.event;

import android.content.Context;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactHandle;

/**
 * The hooks of a feed connector (BFeedConnector.getIEventConnector) between the synced events and the contacts.
 */
public interface IEventConnector
{
	/**
	 * @return the contact of a contact GUID sent by the server.
	 */
	ContactHandle getContactHandle(Context a_Context, long a_ContactGUID, ContactAccess a_ContactAccess);

	/**
	 * @return the contact GUID sent to the server for a raw contact.
	 */
	long getContactGUID(Context a_Context, long a_RawContactId);

	void onInsertEntry(Context a_Context, TEvent a_Event);

	void onUpdateEntry(Context a_Context, TEvent a_Event);
}
