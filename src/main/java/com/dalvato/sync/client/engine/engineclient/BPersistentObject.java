package com.dalvato.sync.client.engine.engineclient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An engine object kept between syncs: its infos are written to and read from the store under
 * its object id.
 */
public abstract class BPersistentObject {

	/** Raised by the setters; save() writes only when it is set */
	protected boolean _hasChanged;

	/** The store the object is saved to */
	protected BPersistenceManager _persistenceManager;

	/**
	 * @param a_Parameter the platform object the store needs (the Context)
	 */
	public BPersistentObject(Object a_Parameter) {
		_persistenceManager = new BPersistenceManager(a_Parameter);
	}

	/**
	 * Read the stored infos, or give the default values when none are stored.
	 */
	public void load() {
		if (!_persistenceManager.load(this)) {
			setDefaultValues();
		}
		_hasChanged = false;
	}

	/**
	 * Write the infos if they changed since the last load or save.
	 */
	public void save() {
		if (_hasChanged && _persistenceManager.save(this)) {
			_hasChanged = false;
		}
	}

	/**
	 * Remove the stored infos and give the default values.
	 */
	public void clean() {
		_persistenceManager.clean(this);
		setDefaultValues();
	}

	public abstract void readInfosFromInputStream(DataInputStream a_DataInputStream) throws IOException;

	public abstract void writeInfosToOutputStream(DataOutputStream a_DataOutputStream) throws IOException;

	public abstract void setDefaultValues();

	/**
	 * @return the name the infos are stored under
	 */
	public abstract String getObjectId();
}
