package com.dalvato.sync.client.engine.engineclient;

import android.content.Context;

import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.utils.ITransportParams;

import java.io.IOException;

/**
 * Device definition
 * 
 */

public interface IDevice {

	/** Android platform id */
	static final int		PLATFORM_ANDROID	= 40;

	/**
	 * Initialize the device
	 * 
	 * @param arg
	 * @param platformName
	 * @param force_ContactVisible
	 */
	public void init( Context arg, String platformName, boolean force_ContactVisible );

	/**
	 * Add device parameters to the url
	 * 
	 * @param url
	 * @param params
	 * @return
	 */
	public String addUrlParameters( String url, ITransportParams params );

	/**
	 * Return device system information
	 * 
	 * @return
	 */
	public TDeviceInfo getSystemInfo();

	/**
	 * Gets devises defined fields
	 */
	public void getFields( PIMList list, BFields fields, int serverID );

	/** Return device key */
	public String getDeviceKey();

	/**
	 * OEM identifier
	 */
	public String getOEM();

	/**
	 * Return the manufacturer
	 * 
	 * @return
	 */
	public String getManufacturer();

	/**
	 * Return model of device
	 * 
	 * @return
	 */
	public String getModel();

	/**
	 * Return full model name for device
	 * 
	 * @return
	 */
	public String getFullModelName();

	/**
	 * Return device identifier
	 * 
	 * @return
	 */
	public String getDeviceId() throws IOException;

	/**
	 * Return flag if emulator
	 * 
	 * @return
	 */
	public boolean isEmulator();

	/**
	 * Return platform name
	 * 
	 * @return
	 */
	public String getPlateformName();

	/**
	 * Return supported platform
	 * 
	 * @return
	 */
	public int getPlatform();

	/**
	 * Return software version
	 * 
	 * @return
	 */
	public String getSoftwareVersion();

	/**
	 * Return software manufacturer
	 * 
	 * @return
	 */
	public String getSoftwareManufacturer();

	/**
	 * Does device support only local time
	 * 
	 * @return
	 */
	public boolean supportsOnlyLocalTime();

	/**
	 * Does device support only GMT time
	 * 
	 * @return
	 */
	public boolean supportsOnlyGmtTime();

	/**
	 * Does device use the old encoding
	 * 
	 * @return
	 */
	public boolean oldEncoding();
	
	/**
	 * Counterpart of the force_ContactVisible argument given to init. The interface itself does
	 * not bind the two, so how the flag is kept is up to each implementation.
	 */
	public boolean forceContactAsVisible();

}
