package com.dalvato.service.devices;

import java.util.Locale;

/**
 * Android device manufactured as a Google Nexus One.
 * 
 */
public class BNexusOneDevice extends BAndroidDevice implements IAndroidDevice {

	/**
	 * Debug tag.
	 */
	private static final String TAG = "BNexusOneDevice - ";

	/**
	 * Default constructor.
	 * 
	 */
	public BNexusOneDevice() {
	}

	/**
	 * Birthdays use the shared yyyy-MM-dd helpers of BAndroidDevice.
	 */
	@Override
    public long birthdayFromDeviceFormat(final String a_Birthday) {
	    return birthdayFromDateTimeFormat(a_Birthday);
    }

	@Override
    public String birthdayToDeviceFormat(final long a_Time) {
	    return birthdayToDateFormat(a_Time);
    }

	@Override
    public int getNumberOfCameras() {
		// this is not a device specific configuration.
		return 1;
	}

	@Override
    public boolean isContactAccountTypeReadOnly(final String a_ContactAccountType) {
		// All accounts are editable.
		return false;
	}

	@Override
    public boolean reverseFormattedName() {
		// Same rule as the default device: only fr_FR and bare fr keep the order, and other French
		// variants reverse.
		return !Locale.getDefault().equals(Locale.FRANCE)
				&& !Locale.getDefault().equals(Locale.FRENCH);
	}

	/**
	 * Every field is reported as supported.
	 */
	public boolean supportField(final int a_Field) {
		return true;
	}
}
