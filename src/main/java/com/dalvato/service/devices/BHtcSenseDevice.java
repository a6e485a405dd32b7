package com.dalvato.service.devices;

/**
 * Devices running the HTC Sense user interface.
 * 
 */
public class BHtcSenseDevice extends BAndroidDevice implements IAndroidDevice {

	/**
	 * Debug tag.
	 */
	private static final String TAG = "BHtcDevice - ";

	/**
	 * Exact, case-sensitive account type names treated as read-only on Sense devices.
	 */
	private static String[] READ_ONLY_ACCOUNTS = { "com.htc.android.Stock",
			"com.htc.newsreader", "com.htc.sync.provider.weather" };

	/**
	 * Default constructor.
	 * 
	 */
	public BHtcSenseDevice() {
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
		// devices running Sense are considered to have 1 camera.
		return 1;
	}

	@Override
	public boolean isContactAccountTypeReadOnly(
			final String a_ContactAccountType) {

		boolean r_isAccountTypeRO = false;

		for (final String accountRO : READ_ONLY_ACCOUNTS) {
			// equals is called on the constant, so a null account type returns false instead of
			// throwing.
			if (accountRO.equals(a_ContactAccountType)) {
				r_isAccountTypeRO = true;
				break;
			}
		}

		return r_isAccountTypeRO;
	}

	/**
	 * Unlike the default device, this ignores the locale: names are reversed even for French.
	 */
	@Override
	public boolean reverseFormattedName() {

		// on HTC Sense a formatted name usually consists in a first name
		// followed by a family name
		return true;
	}

	/**
	 * Every field is reported as supported, whatever the key.
	 */
	public boolean supportField(final int a_Field) {
		return true;
	}
}
