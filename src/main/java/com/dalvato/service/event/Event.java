package com.dalvato.service.event;

import android.net.Uri;

import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * The uris of the event table served by {@link EventProvider}.
 */
public final class Event
{
	private static Uri uri(String a_Path)
	{
		return BAbstractDatabaseComponent.getContentUri(EventProvider.PROVIDER_ID, a_Path);
	}

	public static final Uri CONTENT_URI = uri("event");
	public static final Uri CONTENT_DISTINCT_URI = uri("event/distinct");
	public static final Uri CONTENT_SYNC_URI = uri("event/feed_sync");
	public static final Uri CONTENT_FILTER_FEED_URI = uri("event/feed");
	public static final Uri CONTENT_FILTER_FEED_DISTINCT_URI = uri("event/feed_distinct");
	public static final Uri CONTENT_FILTER_FEED_AND_LINK_URI = uri("event/feedandlink");
	public static final Uri CONTENT_FILTER_LINK_URI = uri("event/link");
	public static final Uri CONTENT_FILTER_LINK_DISTINCT_URI = uri("event/link_distinct");
	public static final Uri CONTENT_FILTER_CONVERSATION_URI = uri("event/conversation");
	public static final Uri CONTENT_FILTER_CONVERSATION_DISTINCT_URI = uri("event/conversation_distinct");
	public static final Uri CONTENT_FILTER_CONVERSATON_AND_FEED_URI = uri("event/conversationandfeed");
	public static final Uri CONTENT_FILTER_CONVERSATION_AND_LINK_URI = uri("event/conversationandlink");
	public static final Uri CONTENT_FILTER_CONVERSATION_AND_LINK_DISTINCT_URI = uri("event/conversationandlink_distinct");
	public static final Uri CONTENT_FILTER_MESSAGE_URI = uri("event/message");
	public static final Uri CONTENT_FILTER_MESSAGE_DISTINCT_URI = uri("event/message_distinct");
}
