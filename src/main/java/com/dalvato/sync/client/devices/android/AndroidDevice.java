package com.dalvato.sync.client.devices.android;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.engineclient.IDevice;
import com.dalvato.sync.client.engine.engineclient.TDeviceInfo;
import com.dalvato.sync.client.engine.pim.api.ContactList;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.utils.ITransportParams;

import java.io.IOException;

/**
 * The phone the sync runs on, from Build and the TelephonyManager, and the vCard fields it
 * writes for the contacts.
 */
public class AndroidDevice implements IDevice {

	private Context mContext;

	private String mPlatformName;

	private boolean mForceContactVisible;

	public AndroidDevice() {
	}

	public void init(Context a_Context, String a_PlatformName, boolean a_ForceContactVisible) {
		mContext = a_Context;
		mPlatformName = a_PlatformName;
		mForceContactVisible = a_ForceContactVisible;
	}

	public String addUrlParameters(String a_Url, ITransportParams a_Params) {
		return a_Url;
	}

	public TDeviceInfo getSystemInfo() {
		TDeviceInfo info = new TDeviceInfo();
		TelephonyManager telephony = getTelephony();
		if (telephony != null) {
			try {
				info.TEL_DEVICE_ID = telephony.getDeviceId();
				info.TEL_SOFTWARE_VERSION = telephony.getDeviceSoftwareVersion();
				info.MSISDN = telephony.getLine1Number();
			} catch (SecurityException ex) {
				// the phone state may not be read
			}
		}
		info.VERSION_RELEASE = Build.VERSION.RELEASE;
		info.VERSION_SDK = Integer.toString(Build.VERSION.SDK_INT);
		info.VERSION_INCREMENTAL = Build.VERSION.INCREMENTAL;
		info.ID = Build.ID;
		info.DEVICE = Build.DEVICE;
		info.BOARD = Build.BOARD;
		info.MANUFACTURER = Build.MANUFACTURER;
		info.FINGERPRINT = Build.FINGERPRINT;
		info.MODEL = Build.MODEL;
		info.PRODUCT = Build.PRODUCT;
		info.HOST = Build.HOST;
		return info;
	}

	/**
	 * Adds the vCard 2.1 fields of the contact list's supported fields, and the names of their
	 * attribute bits.
	 */
	public void getFields(PIMList a_List, BFields a_Fields, int a_ServerId) {
		if (!(a_List instanceof ContactList)) {
			return;
		}
		for (int field : a_List.getSupportedFields()) {
			if (!a_List.isSupportedField(field)) {
				continue;
			}
			switch (field) {
			case 100:
				a_Fields.addField(field, "ADR");
				addAttributes(a_Fields, field, 8, "HOME", 32, "POSTAL", 0x80, "PREF", 512, "WORK", 131072, "X-CUSTOM");
				break;
			case 101:
				a_Fields.addField(field, "BDAY");
				break;
			case 103:
				a_Fields.addField(field, "EMAIL");
				addAttributes(a_Fields, field, 8, "HOME", 16, "CELL", 32, "INTERNET", 0x80, "PREF", 512, "WORK",
						131072, "X-CUSTOM");
				break;
			case 106:
				a_Fields.addField(field, "N");
				break;
			case 107:
				a_Fields.addField(field, "NICKNAME");
				break;
			case 108:
				a_Fields.addField(field, "NOTE");
				break;
			case 109:
				a_Fields.addField(field, "ORG");
				break;
			case 110:
				a_Fields.addField(field, "PHOTO");
				addAttributes(a_Fields, field, 1, "JPEG", 2, "PNG");
				break;
			case 115:
				a_Fields.addField(field, "TEL");
				addAttributes(a_Fields, field, 1, "X-ASSISTANT", 2, "CAR", 4, "FAX", 8, "HOME", 16, "CELL", 32, "VOICE",
						64, "PAGER", 0x80, "PREF", 512, "WORK", 1024, "ISDN", 2048, "X-CALLBACK", 4096, "X-MAIN",
						8192, "X-RADIO", 16384, "X-TELEX", 32768, "X-TTY", 65536, "X-MMS", 131072, "X-CUSTOM");
				break;
			case 116:
				a_Fields.addField(field, "TITLE");
				break;
			case 117:
				a_Fields.addField(field, "UID");
				break;
			case 118:
				a_Fields.addField(field, "URL");
				addAttributes(a_Fields, field, 1, "X-HOMEPAGE", 2, "X-BLOG", 4, "X-PROFILE", 8, "HOME", 16, "X-FTP",
						32, "X-OTHER", 0x80, "PREF", 512, "WORK");
				break;
			case 119:
				a_Fields.addField(field, "X-ANNIVERSARY");
				break;
			case 1100:
				a_Fields.addField(field, "X-IM");
				addAttributes(a_Fields, field, 8, "HOME", 32, "X-OTHER", 0x80, "PREF", 512, "WORK", 0x10000, "X-AIM",
						0x20000, "X-ICQ", 0x40000, "X-JABBER", 0x80000, "X-MSN", 0x400000, "X-YAHOO",
						0x1000000, "X-GTALK", 0x2000000, "X-QQ", 0x4000000, "X-SKYPE", 0x8000000, "X-NETMEETING");
				break;
			case 1315:
				a_Fields.addField(field, "X-STARRED");
				break;
			default:
				break;
			}
		}
	}

	/** Names the attribute bits given as bit, name pairs. */
	private static void addAttributes(BFields a_Fields, int a_FieldId, Object... a_Names) {
		for (int i = 0; i < a_Names.length; i += 2) {
			a_Fields.addAttribute(a_FieldId, (Integer) a_Names[i], (String) a_Names[i + 1]);
		}
	}

	public String getDeviceKey() {
		return Build.MANUFACTURER + "_" + Build.MODEL;
	}

	public String getOEM() {
		return Build.MANUFACTURER;
	}

	public String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getFullModelName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * @return the IMEI, or the Android id when the phone gives none
	 */
	public String getDeviceId() throws IOException {
		String id = getSystemInfo().TEL_DEVICE_ID;
		if (id == null || id.length() == 0) {
			id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (id == null || id.length() == 0) {
			throw new IOException("No device id");
		}
		return id;
	}

	public boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic");
	}

	public String getPlateformName() {
		return mPlatformName;
	}

	public int getPlatform() {
		return PLATFORM_ANDROID;
	}

	public String getSoftwareVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getSoftwareManufacturer() {
		return "Android";
	}

	public boolean supportsOnlyLocalTime() {
		return false;
	}

	public boolean supportsOnlyGmtTime() {
		return false;
	}

	public boolean oldEncoding() {
		return false;
	}

	public boolean forceContactAsVisible() {
		return mForceContactVisible;
	}

	private TelephonyManager getTelephony() {
		return mContext != null ? (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE) : null;
	}
}
