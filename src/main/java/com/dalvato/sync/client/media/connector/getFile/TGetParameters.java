package com.dalvato.sync.client.media.connector.getFile;

/**
 * Parameters of the get connector: which files (or thumbnails) to fetch from the server.
 */
public class TGetParameters {
	public Object Context;
	public String[] Extensions;
	public String FolderGuid;
	public String ItemLuid;
	public int Start;
	public int Number;
	public int Width;
	public int Height;
	/**
	 * Query appended to the database name
	 */
	public String DbParameters;
	public long SizeMax;
	/**
	 * Only the files' information, no body
	 */
	public boolean NoBody;
}
