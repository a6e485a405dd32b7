package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Persistent object which keep all the resume datas provided by the engine
 */
 
public class BSuspendInfos extends BPersistentObject {

	private static String OBJECT_ID = "suspend";
	
	/** The resume data to keep */
	private Vector _byteArrays;

	/**
	 * Constructor with the given context
	 */
	public BSuspendInfos(Object a_Parameter) {
		// The vector starts empty unless a load has already read data, since add and
		// writeInfosToOutputStream need it to be non-null.
		super(a_Parameter);
		if (_byteArrays == null) {
			_byteArrays = new Vector();
		}
	}

	/**
	 * Constructor with the given context and vector size
	 */
	public BSuspendInfos(Object a_Parameter, int a_Size) {
		super(a_Parameter);
		// a_Size is only the initial capacity; the vector starts empty.
		_byteArrays = new Vector(a_Size);
	}
		
	/**
	 * Method called during load to read the object's info from the input stream.
	 * @throws IOException if any error occurs reading the object's info
	 */
	@Override
	public void readInfosFromInputStream(DataInputStream a_DataInputStream) throws IOException {
		
		byte[] t_CurByteArray;
		
		// Format is an int count, then for each element an int length followed by that many bytes.
		int t_NbElements = a_DataInputStream.readInt();
		_byteArrays = new Vector(t_NbElements);
		
		// The count only sizes the vector; elements are read until the stream reports no bytes
		// available.
		while(a_DataInputStream.available() > 0) {
			int t_Size = a_DataInputStream.readInt();
			t_CurByteArray = new byte[t_Size];
			a_DataInputStream.read(t_CurByteArray);
			_byteArrays.addElement(t_CurByteArray);
			if (AppConfig.DEBUG)
			{
				BSyncDBLogger.debug("SuspendInfos: reading byte array of size " + t_CurByteArray.length);
			}
		}

		if (AppConfig.DEBUG)
		{
			BSyncDBLogger.debug("Settings Suspend&Resume loaded");
		}
	}

	/**
	 * Method called during save to write the object's info to the output stream.
	 * @throws IOException if any error occurs writing the object's info
	 */
	@Override
	public void writeInfosToOutputStream(DataOutputStream a_DataOutputStream) throws IOException {
		Enumeration t_DbIdEnum;
		byte[] t_CurByteArray;
		
		// Writes the count first, then the length-prefixed arrays, matching
		// readInfosFromInputStream.
		a_DataOutputStream.writeInt(_byteArrays.size());
		t_DbIdEnum = _byteArrays.elements();
		while (t_DbIdEnum.hasMoreElements()) {
			t_CurByteArray = (byte[]) t_DbIdEnum.nextElement();
			if (AppConfig.DEBUG)
			{
				BSyncDBLogger.debug("SuspendInfos: writing byte array of size " + t_CurByteArray.length);
			}
			a_DataOutputStream.writeInt(t_CurByteArray.length);
			a_DataOutputStream.write(t_CurByteArray);
		}

	}

	/**
	 * No default values to give
	 */
	@Override
	public void setDefaultValues() {

	}

	/**
	 * Add a record to the vector
	 * @param a_datas the byte array to add
	 */
	public void add(byte[] a_datas) {
		_byteArrays.addElement(a_datas);
		// Only raises the base class dirty flag; nothing is written here.
		_hasChanged = true;
	}
	/**
	 * Returns the unique id associated to this object.
	 */
	@Override
	public String getObjectId() {
		return OBJECT_ID;
	}

	/**
	 * Clean the persisted data of this object.
	 */
	@Override
	public void clean() {
		if (AppConfig.DEBUG)
		{
			BSyncDBLogger.debug("BSuspendAndResumeInfos - clean");
		}
        // Removes only the persisted data; the in-memory vector is left as it is.
        _persistenceManager.clean(this);
	}

	
    /**
     * @return true 
     * if the datas are already in persistent memory.
     */
    public boolean alreadyExist() {
    	return _persistenceManager.alreadyExist(this);
    }
    
	/**
	 * @return the resume data vector
	 */
	public Vector getByteArrays() {
		// The internal vector is returned, so changes made by the caller alter what is saved.
		return _byteArrays;
	}
}
