package com.dalvato.sync.client.media.connector.file;

/**
 * A file of the media store: its id and its file type (TFileParams.TYPE_*).
 */
public class TFileId {
	public long id;
	public int type;

	public TFileId(long a_Id, int a_Type) {
		id = a_Id;
		type = a_Type;
	}
}
