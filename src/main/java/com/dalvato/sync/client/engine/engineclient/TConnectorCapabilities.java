package com.dalvato.sync.client.engine.engineclient;

/**
 * What a connector supports; BDataManager reads it to drive the sync.
 */
public class TConnectorCapabilities {
	public boolean UseHashCode;
	public boolean UseMapping;
	public boolean UseSoftDelete;
	public boolean IsHierarchical;
	public boolean SupportTruncatedItem;
	public boolean OneItemPerPackage;
	public boolean SendMapping;
	public boolean ClearMappingIfNeeded;
	public String ContentType;
	public String FolderContentType;
}
