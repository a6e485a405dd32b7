package com.dalvato.service.devices;

import android.content.Context;

import com.dalvato.tools.Utils;

/**
 * Factory of device
 * 
 * 
 */
public class AndroidDeviceFactory {

    /** The nexus one model. */
    public static final String NEXUSONE_KEY = "nexus one";

    /** The samsung manufacturer. */
    public static final String SAMSUNG_KEY = "samsung";

    /** The sony ericsson manufacturer. */
    public static final String SONYERICSSON_KEY = "semc";

    public static final String HTCSENSE_KEY = "htcsense";

    /**
     * Generate the {@link BAndroidDevice} for this application running
     * 
     * @param a_Context
     *            The application context
     * @return The {@link BAndroidDevice}. A default device if no specific
     *         device matches
     */
    public static IAndroidDevice createDevice(final Context a_Context) {

        // Both values come back lower case, which the lower-case keys below rely on when matched
        // with contains().
        String deviceManufacturer = BAndroidDevice.getDeviceManufacturer();
        String deviceModel = BAndroidDevice.getDeviceModel();

        // Priorities to HTC Sense name property
        if (Utils.isHtcSensePhone(a_Context)) {
            // Checked before the manufacturer and model tests, so an HTC Sense phone gets this
            // class even if it would also match Samsung or Nexus One.
            return new BHtcSenseDevice();
        }

        // Samsung device
        if (deviceManufacturer.equalsIgnoreCase(SAMSUNG_KEY)
                || deviceManufacturer.contains(SAMSUNG_KEY)) {
            return new BSamsungDevice();
        }

        // Nexus
        if (deviceModel.equalsIgnoreCase(NEXUSONE_KEY)
                || deviceModel.contains(NEXUSONE_KEY)) {
            return new BNexusOneDevice();
        }

        // SE
        if (deviceManufacturer.contains(SONYERICSSON_KEY)) {
            return new BSonyEricssonDevice();
        }

        // The order decides overlaps: Samsung manufacturer beats the Nexus One model, which beats
        // "semc".
        return new BDefaultDevice();
    }
}
