package com.dalvato.service.devices;

import java.util.Locale;

/**
 * Samsung Android device.
 * 
 */
public class BSamsungDevice extends BAndroidDevice implements IAndroidDevice {

	/**
	 * Debug tag.
	 */
	private static final String TAG = "BSamsungDevice - ";

	/**
	 * Default constructor.
	 * 
	 */
	public BSamsungDevice() {
	}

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

		int r_number;

		// The model is lower case, so this literal matches, including any longer model name that
		// contains it. Every other Samsung model reports 2 cameras.
		if (getDeviceModel().contains("gt-s5830")) { // Galaxy Ace
			r_number = 1;
		} else {
			r_number = 2;
		}

		return r_number;
	}

	@Override
    public boolean isContactAccountTypeReadOnly(final String a_ContactAccountType) {
		// All accounts are editable.
		return false;
	}

	@Override
    public boolean reverseFormattedName() {

		// Same locale rule as the default device: false only for fr_FR and bare fr.
		boolean r_reverse = false;

		if (!Locale.getDefault().equals(Locale.FRANCE)
				&& !Locale.getDefault().equals(Locale.FRENCH)) {
			r_reverse = true;
		}

		return r_reverse;
	}

	public boolean supportField(final int a_Field) {
		return true;
	}
}
