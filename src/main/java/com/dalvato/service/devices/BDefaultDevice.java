package com.dalvato.service.devices;

import android.os.Build;

import java.util.Locale;

/**
 * Default Android device.
 * 
 */
public class BDefaultDevice extends BAndroidDevice implements IAndroidDevice {

	/**
	 * Debug tag.
	 */
	private static final String TAG = "BDefaultDevice - ";

	/**
	 * Default constructor.
	 * 
	 */
	public BDefaultDevice() {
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
		// Only Locale.FRANCE (fr_FR) and Locale.FRENCH (fr with no country) keep the name order.
		// Other French locales such as fr_CA or fr_BE still reverse.
		return !Locale.getDefault().equals(Locale.FRANCE)
				&& !Locale.getDefault().equals(Locale.FRENCH);
	}


    @Override
    public boolean supportCameraDisplayOrientation() {
        return Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO;
    }

	/**
	 * Every field is reported as supported, whatever the key.
	 */
	public boolean supportField(final int a_Field) {
		return true;
	}
}
