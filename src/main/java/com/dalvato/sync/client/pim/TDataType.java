package com.dalvato.sync.client.pim;

/**
 * One contact data value: its kind, type, label and the data columns of its row.
 */
public class TDataType {

	/** Kind of the value (ContactAccess.KIND_*) */
	public int Kind;

	/** IM protocol */
	public int Protocol;

	/** Custom label */
	public String Label;

	/** Type within the kind */
	public int Type;

	/** Data columns */
	public String Data1;
	public String Data2;
	public String Data3;
	public String Data4;
	public String Data5;
	public String Data6;
	public String Data7;
	public String Data8;
	public String Data9;

	/** Row identifier */
	public long Id;

	/** Primary value of its kind */
	public boolean IsPrimary;

	/** Binary value (photo) */
	public byte[] Blob;

	/** Set once the value is matched or saved */
	public boolean Used;

	public TDataType() {
	}
}
