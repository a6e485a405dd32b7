package com.dalvato.sync.client.engine.engineclient;

/**
 * System information of the device (IDevice.getSystemInfo).
 */
public class TDeviceInfo {
	public String TEL_DEVICE_ID;
	/**
	 * "a/b" form
	 */
	public String TEL_SOFTWARE_VERSION;
	public String VERSION_RELEASE;
	public String VERSION_SDK;
	public String VERSION_INCREMENTAL;
	public String ID;
	public String DEVICE;
	public String BOARD;
	public String MANUFACTURER;
	public String FINGERPRINT;
	public String MODEL;
	public String PRODUCT;
	public String HOST;
	public String MSISDN;
}
