package com.dalvato.sync.client.connector.conversationsmsbrowsing.conversation;

/**
 * A conversation as the server sends it: its last message and its count.
 */
public class TConversationMessage {
	public long conversationId;
	public String msisdn;
	public int itemCount;
	public String body;
	public boolean isFavorite;
	public long sentDate;
	public boolean isSent;
}
