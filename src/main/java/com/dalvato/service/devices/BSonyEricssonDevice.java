package com.dalvato.service.devices;

/**
 * Android device manufactured as a Sony Ericsson.
 * 
 * 
 */
public class BSonyEricssonDevice extends BAndroidDevice implements IAndroidDevice {

	/**
	 * Default constructor.
	 * 
	 */
	public BSonyEricssonDevice() {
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
		return 1;
	}

	@Override
    public boolean isContactAccountTypeReadOnly(final String a_ContactAccountType) {
		// No account type is read-only, null included.
		final boolean r_isReadOnly = false;

		return r_isReadOnly;
	}

	@Override
    public boolean reverseFormattedName() {
		// Reversed whatever the locale, French included.
		boolean r_reverse = true;

		return r_reverse;
	}

	public boolean supportField(final int a_Field) {
		return true;
	}
}
