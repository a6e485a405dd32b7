package com.dalvato.sync.client.engine.parser;

/**
 * DataStore of the device information.
 */
public class TDataStore {
	public String SourceRef;
	public String DisplayName;
	public int MaxGuidSize;
	/**
	 * Rx-Pref
	 */
	public TEncodingInf DecodingPref;
	/**
	 * Tx-Pref
	 */
	public TEncodingInf EncodingPref;
	public TEncodingInf FilterRx;
	public TFilterCapabilities FilterCapabilities;
	/**
	 * DSMem; no connector gives one.
	 */
	public Object Memory;
	/**
	 * Supported sync modes, as alert codes (200, 205...).
	 */
	public int[] SyncModes;
	public TSyncCapabilities[] SyncCapabilities;
	public boolean SupportHierarchicalSync;
}
