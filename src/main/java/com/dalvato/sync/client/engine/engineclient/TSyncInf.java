package com.dalvato.sync.client.engine.engineclient;

/**
 * Progress information sent with the sync events.
 */
public class TSyncInf {
	public int ItemCount;
	public int SendedItem;
	public long Size;
	public long SendedSize;
	public String Display;
	public String ItemId;

	public void clear() {
		ItemCount = 0;
		SendedItem = 0;
		Size = 0;
		SendedSize = 0;
		Display = null;
		ItemId = null;
	}
}
