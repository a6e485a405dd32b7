package com.dalvato.service.devices;

import com.dalvato.account.ContactAccount;

/**
 * A device declared in the devices list, with the class which drives it.
 */
public class Device
{
	private String mDeviceModel;
	private String mDeviceManufacturer;
	private String mDeviceClass;
	private boolean mEmbedded;
	private ContactAccount mContactAccount;

	public String getDeviceModel()
	{
		return mDeviceModel;
	}

	public void setDeviceModel(String a_DeviceModel)
	{
		mDeviceModel = a_DeviceModel;
	}

	public String getDeviceManufacturer()
	{
		return mDeviceManufacturer;
	}

	public void setDeviceManufacturer(String a_DeviceManufacturer)
	{
		mDeviceManufacturer = a_DeviceManufacturer;
	}

	public String getDeviceClass()
	{
		return mDeviceClass;
	}

	public void setDeviceClass(String a_DeviceClass)
	{
		mDeviceClass = a_DeviceClass;
	}

	public void setEmbedded(boolean a_Embedded)
	{
		mEmbedded = a_Embedded;
	}

	public ContactAccount getContactAccount()
	{
		return mContactAccount;
	}

	public void setContactAccount(ContactAccount a_ContactAccount)
	{
		mContactAccount = a_ContactAccount;
	}
}
