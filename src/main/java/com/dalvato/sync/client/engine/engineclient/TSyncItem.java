package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.engine.parser.IEncoderWriter;
import com.dalvato.sync.client.engine.parser.TOutputStream;

/**
 * An item exchanged with the server: its ids, its data (Data, or Writer that encodes it) and the
 * chunking state.
 */
public class TSyncItem {
	public String ClientId;
	public String ServerId;
	public String ClientParentId;
	public String ServerParentId;
	/**
	 * The id kept for the item in the mapping.
	 */
	public String SyncId;
	public String EncodingType;
	/**
	 * Name shown in the progress.
	 */
	public String Display;
	public byte[] Data;
	public IEncoderWriter Writer;
	/**
	 * Where the opaque data of a received item is written.
	 */
	public TOutputStream Output;
	/**
	 * 1 add, 2 replace, 4 next chunk of an item.
	 */
	public int State;
	/**
	 * True while more chunks of the item follow.
	 */
	public boolean Truncated;
	public boolean Folder;
	public boolean FieldLevel;
	/**
	 * Offset of this chunk in the item's data.
	 */
	public long Offset;
	/**
	 * Total size of the item's data.
	 */
	public long Size;
}
