package com.dalvato.sync.client.engine.engineclient;

/**
 * Id of a local item with what the mapping keeps of it: the server-side sync id, a hash or the
 * modification date, the state of the current sync, the status of the last command and the date
 * of its last sync.
 */
public class TSyncId {
	/**
	 * Read directly by BDataManager.
	 */
	String _id;

	public String mSyncId;

	/**
	 * 0 unchanged, 1 new, 2 updated, 3 deleted
	 */
	private int _state;

	private long _hashcode;

	private long _modificationDate;

	private boolean _folder;

	private boolean _inFilter = true;

	private long _syncDate;

	/**
	 * 0, or 1 when the last command on the item failed
	 */
	private int _status;

	private Object _parameters;

	public TSyncId(String a_Id, Object a_Parameters) {
		_id = a_Id;
		_parameters = a_Parameters;
	}

	public TSyncId(String a_Id, int a_State, Object a_Parameters) {
		this(a_Id, a_Parameters);
		_state = a_State;
	}

	public TSyncId(String a_Id, long a_ModificationDate, Object a_Parameters) {
		this(a_Id, a_Parameters);
		_modificationDate = a_ModificationDate;
	}

	public TSyncId(String a_Id, long a_ModificationDate, long a_Hashcode) {
		this(a_Id, a_ModificationDate, null);
		_hashcode = a_Hashcode;
	}

	/**
	 * a_ParentId: the folder of the item; nothing reads it (the connectors are not hierarchical)
	 */
	public TSyncId(String a_Id, String a_ParentId, long a_Hashcode, boolean a_Folder,
			boolean a_InFilter) {
		this(a_Id, a_ParentId, a_Hashcode, a_Folder, a_InFilter, null);
	}

	public TSyncId(String a_Id, String a_ParentId, long a_Hashcode, boolean a_Folder,
			boolean a_InFilter, Object a_Parameters) {
		this(a_Id, a_Parameters);
		_hashcode = a_Hashcode;
		_folder = a_Folder;
		_inFilter = a_InFilter;
	}

	public String getId() {
		return _id;
	}

	public int getState() {
		return _state;
	}

	public void setState(int a_State) {
		_state = a_State;
	}

	public long getHashcode() {
		return _hashcode;
	}

	public long getModificationDate() {
		return _modificationDate;
	}

	public boolean isFolder() {
		return _folder;
	}

	/**
	 * @return false when the item is outside the connector's filter: it is kept in the mapping
	 *         but not sent
	 */
	public boolean isInFilter() {
		return _inFilter;
	}

	public long getSyncDate() {
		return _syncDate;
	}

	public void setSyncDate(long a_SyncDate) {
		_syncDate = a_SyncDate;
	}

	public int getStatus() {
		return _status;
	}

	public void setStatus(int a_Status) {
		_status = a_Status;
	}

	public Object getParameters() {
		return _parameters;
	}
}
