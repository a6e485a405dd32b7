package com.dalvato.sync.client.engine.parser;

/**
 * Item of a SyncML command.
 */
public class TItem {
	/**
	 * Meta of an item: content type, EMI and size, as sent in the message.
	 */
	public static class TMeta {
		public String Type;
		public String EMI;
		public String Size;
	}

	public TSourceTarget Target;
	public TSourceTarget Source;
	public TSourceTarget TargetParent;
	public TSourceTarget SourceParent;
	public TMeta Meta;
	public byte[] Data;
	/**
	 * True when the item carries MoreData: more chunks of it follow.
	 */
	public boolean Truncated;
}
