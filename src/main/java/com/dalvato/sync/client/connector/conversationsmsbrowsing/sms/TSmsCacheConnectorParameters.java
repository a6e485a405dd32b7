package com.dalvato.sync.client.connector.conversationsmsbrowsing.sms;

import android.content.Context;

/**
 * Parameters of the SMS cache connector: which page of messages of which conversations.
 */
public class TSmsCacheConnectorParameters {
	public Context context;
	public int page;
	public int nbItemPerPage;
	/**
	 * Ids of the conversations
	 */
	public String filterConversationIds;
}
