package com.dalvato.sync.client.connector.conversationsmsbrowsing.conversation;

import android.content.Context;

/**
 * Parameters of the conversation browsing connector: which page of conversations to fetch.
 */
public class TConversationConnectorParameters {
	public Context context;
	public int page;
	public int nbItemPerPage;
	public boolean filterFavorite;
}
