package com.dalvato.service.devices;

/**
 * Defines a device running an Android operating system. Any information or
 * functionality that may not operate directly the same on all Android devices
 * should be exposed here, implemented in {@link BAndroidDevice}, and created by
 * {@link AndroidDeviceFactory}.
 * 
 */
public interface IAndroidDevice {

	/**
	 * Create parses a date format representing the birthday for this device and
	 * convert it to an epoch unit.
	 * 
	 * @param a_Birthday
	 *            The date to parse.
	 * @return The number of milliseconds since January 1, 1970, 00:00:00 GMT.
	 *         {@link java.util.Date#getTime()}
	 */
	long birthdayFromDeviceFormat(String a_Birthday);

	/**
	 * Create formats a date and time to the date format of this Android device.
	 * <p>
	 * Example: yyyy-MM-dd
	 * </p>
	 * 
	 * @param a_Time
	 *            The number of milliseconds since January 1, 1970, 00:00:00
	 *            GMT.
	 * @return The formatted date.
	 */
	String birthdayToDeviceFormat(long a_Time);

	/**
	 * Retrieve the number of cameras this device has.
	 * 
	 * @return the number of cameras.
	 */
	int getNumberOfCameras();

	/**
	 * Verify that a using a specific contact account type will prevent from
	 * editing contact.
	 * 
	 * @param a_ContactAccountType
	 *            The account.
	 * @return True if editing the specified account is prevented.
	 */
	boolean isContactAccountTypeReadOnly(String a_ContactAccountType);

	/**
	 * Verify if the last name should be inserted before the first name.
	 * 
	 * @return True if the last name should be inserted before the first name.
	 */
	boolean reverseFormattedName();

	/**
	 * Verify that this device supports camera display orientation update.
	 * 
	 * @return True if the device support display orientation update.
	 */
	boolean supportCameraDisplayOrientation();

	/**
	 * Check if a specific Google contact field is supported.
	 * 
	 * @param a_Field
	 *            The field key.
	 * @return True if the field is supported.
	 */
	boolean supportField(int a_Field);

}
