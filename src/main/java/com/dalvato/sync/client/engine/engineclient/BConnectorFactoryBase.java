/*
 * Maps between local sync database path names and integer database codes, creates data connectors
 * by reflection from a class name, and builds connector parameter objects for a database code.
 * Each code constant has exactly one bit set, and the two lookup methods use these codes as the
 * shared key between names and connector parameters. The two lookups are not exact inverses: some
 * codes share a path name, so turning a name into a code and back can give a different code than
 * the one started from. Reflection and lookup failures surface as null or -1 rather than
 * exceptions, so callers must check results.
 */
package com.dalvato.sync.client.engine.engineclient;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.connector.pim.TPimConnectorParameters;

import java.util.Map;

/**
 * The objects are factory created when the engine needs to interact with the
 * device database. It interacts with engine by this interface.
 */
public abstract class BConnectorFactoryBase implements IConnectorFactory {
	/**
	 * Prefix put in front of every debug log message from this class, which logs under the tag
	 * "PHONEBACKUP".
	 */
	protected static final String TAG = "BConnectorFactory - ";

	/**
	 * Each code below is a distinct power of two, from 2 up to 0x100000 (1048576), so no two codes
	 * share a bit.
	 */
	public static final int CONTACT = 2;

	public static final int FILE = 4;

	public static final int ALBUM = 8;

	public static final int LIST = 16;
	
	public static final int SN = 32;
		
	public static final int SMS = 64;
	
	public static final int APPS = 128;
	
	public static final int MESSAGE = 256;

	public static final int PROFILE = 512;
	
	public static final int FEED = 1024;
	
	public static final int EVENT = 0x800;
		
	public static final int PHOTO = 0x1000;

	public static final int VIDEO = 0x2000;		

	public static final int PHOTO_THUMBNAIL = 0x4000;

	public static final int VIDEO_THUMBNAIL = 0x8000;
	
	public static final int CONVERSATION_BROWSING = 0x10000;
	
	public static final int SMS_BROWSING = 0x20000;
	
	public static final int SETTINGS = 0x40000;
	
	public static final int MUSIC = 0x80000;
	
	public static final int MUSIC_THUMBNAIL = 0x100000;
	
	// Local sync general database names
	private static final String CONTACT_SYNC_DB_NAME = "./Address";

	private static final String FILE_SYNC_DB_NAME = "./Files";

	private static final String ALBUM_SYNC_DB_NAME = "./Albums";	

	private static final String SN_SYNC_DB_NAME = "./Account";
	
	private static final String SMS_SYNC_DB_NAME = "./Sms";
	
	private static final String APPS_SYNC_DB_NAME = "./App";
	
	private static final String MESSAGE_SYNC_DB_NAME = "./Messages";

	private static final String PROFILE_SYNC_DB_NAME = "./Profile";
	
	private static final String FEED_SYNC_DB_NAME = "./Feeds";
	
	private static final String EVENT_SYNC_DB_NAME = "./Event";
	
	/** Photo data (image) */
	private static final String PHOTO_SYNC_DB_NAME = "./Photo";
	
	/** Photo Thumbnail data (image) */
	private static final String PHOTO_THUMBNAIL_SYNC_DB_NAME = "./PhotoThumbnail";
	
	/** Video data */
	private static final String VIDEO_SYNC_DB_NAME = "./Video";	

	/** Video Thumbnail data (image) */
	private static final String VIDEO_THUMBNAIL_SYNC_DB_NAME = "./VideoThumbnail";
	
	/** Conversation Browsing */
	private static final String CONVERSATION_BROWSING_SYNC_DB_NAME = "./Conversation";
	
	/** Sms Browsing */
	private static final String SMS_BROWSING_SYNC_DB_NAME = "./Sms";
	
	/** Settings */
	private static final String SETTINGS_SYNC_DB_NAME = "./Settings";
	
	/** Music */
	private static final String MUSIC_SYNC_DB_NAME = "./Music";
	
	/** Music Thumbnail */
	private static final String MUSIC_THUMBNAIL_SYNC_DB_NAME = "./MusicLabel";
	
	/**
	 * Returns the Vox code for the specified DB name.
	 * 
	 * @param a_DbName general name of the data base
	 * @return VOX code for the specified DB name
	 */
	protected static int getVoxDefaultDataBaseId(String a_DbName) {

		// Case-insensitive chain where the first match wins. Because SMS and SMS_BROWSING both use
		// "./Sms" and SMS is tested first, "./sms" returns 64 and SMS_BROWSING (0x20000) is never
		// returned. An unknown name returns -1. A null name throws NullPointerException, since
		// equalsIgnoreCase is called on it.
		return a_DbName.equalsIgnoreCase(CONTACT_SYNC_DB_NAME) ? CONTACT
				: a_DbName.equalsIgnoreCase(FILE_SYNC_DB_NAME) ? FILE
						: a_DbName.equalsIgnoreCase(ALBUM_SYNC_DB_NAME) ? ALBUM
								: a_DbName.equalsIgnoreCase(SN_SYNC_DB_NAME) ? SN
										:a_DbName.equalsIgnoreCase(SMS_SYNC_DB_NAME)? SMS
												: a_DbName.equalsIgnoreCase(APPS_SYNC_DB_NAME)? APPS
														: a_DbName.equalsIgnoreCase(MESSAGE_SYNC_DB_NAME) ? MESSAGE  
																:a_DbName.equalsIgnoreCase(PROFILE_SYNC_DB_NAME) ? PROFILE
																		:a_DbName.equalsIgnoreCase(FEED_SYNC_DB_NAME) ? FEED         
		 																		: a_DbName.equalsIgnoreCase(EVENT_SYNC_DB_NAME) ? EVENT
		 																				: a_DbName.equalsIgnoreCase(PHOTO_SYNC_DB_NAME) ? PHOTO		
		 																						: a_DbName.equalsIgnoreCase(VIDEO_SYNC_DB_NAME) ? VIDEO
		 																								: a_DbName.equalsIgnoreCase(PHOTO_THUMBNAIL_SYNC_DB_NAME) ? PHOTO_THUMBNAIL
		 																										: a_DbName.equalsIgnoreCase(VIDEO_THUMBNAIL_SYNC_DB_NAME) ? VIDEO_THUMBNAIL
		 																												: a_DbName.equalsIgnoreCase(CONVERSATION_BROWSING_SYNC_DB_NAME) ? CONVERSATION_BROWSING
		 																														: a_DbName.equalsIgnoreCase(SMS_BROWSING_SYNC_DB_NAME) ? SMS_BROWSING
		 																																: a_DbName.equalsIgnoreCase(SETTINGS_SYNC_DB_NAME) ? SETTINGS	
		 																																: a_DbName.equalsIgnoreCase(MUSIC_SYNC_DB_NAME) ? MUSIC
		 																																: a_DbName.equalsIgnoreCase(MUSIC_THUMBNAIL_SYNC_DB_NAME) ?  MUSIC_THUMBNAIL : -1;
	}

	/**
	 * Returns local general name of a data base according to its VOX code.
	 * 
	 * @param a_DbId VOX code of the data base
	 * @return Name of the database
	 */
	public static String getVoxDefaultDataBaseName(int a_DbId) {
		
		// Exact-match chain returning null for an unknown code. LIST (16) gives "./Files", the
		// same name as FILE, and SMS_BROWSING gives "./Sms", the same name as SMS. So passing LIST
		// back through getVoxDefaultDataBaseId yields FILE (4), and passing SMS_BROWSING back
		// yields SMS (64).
		return a_DbId == CONTACT ? CONTACT_SYNC_DB_NAME
				: a_DbId == FILE ? FILE_SYNC_DB_NAME
						: a_DbId == ALBUM ? ALBUM_SYNC_DB_NAME
								: a_DbId == LIST ? FILE_SYNC_DB_NAME
										: a_DbId == SN ? SN_SYNC_DB_NAME
												: a_DbId == SMS ? SMS_SYNC_DB_NAME
														: a_DbId == APPS? APPS_SYNC_DB_NAME
																: a_DbId == MESSAGE ? MESSAGE_SYNC_DB_NAME 
																		: a_DbId == PROFILE ? PROFILE_SYNC_DB_NAME
																				: a_DbId == FEED ? FEED_SYNC_DB_NAME
																						: a_DbId == EVENT ? EVENT_SYNC_DB_NAME 	
																								: a_DbId == PHOTO ? PHOTO_SYNC_DB_NAME 	
																										: a_DbId == VIDEO ? VIDEO_SYNC_DB_NAME
																												: a_DbId == PHOTO_THUMBNAIL ? PHOTO_THUMBNAIL_SYNC_DB_NAME
																														: a_DbId == VIDEO_THUMBNAIL ? VIDEO_THUMBNAIL_SYNC_DB_NAME
																																: a_DbId == CONVERSATION_BROWSING ? CONVERSATION_BROWSING_SYNC_DB_NAME
																																		: a_DbId == SMS_BROWSING? SMS_BROWSING_SYNC_DB_NAME 	
																																		: a_DbId == SETTINGS? SETTINGS_SYNC_DB_NAME 	
																																		: a_DbId == MUSIC? MUSIC_SYNC_DB_NAME 	
																																		: a_DbId == MUSIC_THUMBNAIL? MUSIC_THUMBNAIL_SYNC_DB_NAME : null;
		
	}

	/**
	 * Connector factory method.
	 * 
	 * @param a_Class Connector to instantiate (the connector class must
	 * implement the IDataConnector interface)
	 * @return The newly created connector
	 */
	public static IDataConnector newConnector(String a_Class) {

		// Stays null when any of the three caught reflection exceptions occurs, so the caller
		// receives null instead of an exception.
		IDataConnector iConnector = null;

		try {
			Class cClass = Class.forName(a_Class);
			// newInstance needs an accessible no-argument constructor. If the class loads but does
			// not implement IDataConnector, the cast throws ClassCastException, which is not
			// caught here and reaches the caller.
			iConnector = (IDataConnector) cClass.newInstance();
		} catch (IllegalAccessException iae) {
				// Each failure is only logged, and only when AppConfig.DEBUG is set; in other
				// builds it is silent.
				if(AppConfig.DEBUG){
					Log.v("PHONEBACKUP", TAG + "IllegalAccessException : ",
							iae);
				}
		} catch (InstantiationException iae) {
			if(AppConfig.DEBUG){
				Log.v("PHONEBACKUP", TAG + "InstantiationException : ",
						iae);
			}
		} catch (ClassNotFoundException cnfe) {
			if(AppConfig.DEBUG){
				Log.v("PHONEBACKUP", TAG + "ClassNotFoundException : ",
						cnfe);
			}
		}

		return iConnector;
	}

	public static TConnectorParameters newConnectorParameter(int a_DbId,
			Object context, String applicationName, boolean ascendant, Map a_strParams) {
		TConnectorParameters iParameters = null;

		switch (a_DbId) {

		// Contacts and events ignore the caller's ascendant flag and take the sort order from the
		// device instead. context must be an Android Context here, otherwise the cast throws
		// ClassCastException.
		case CONTACT:
		case EVENT:
			boolean tmpAscendant = AndroidDeviceFactory
					.createDevice((Context) context).reverseFormattedName();
			// The device's reverseFormattedName result is negated. For example, a device that
			// reports true builds parameters with ascendant false.
			iParameters = new TPimConnectorParameters(context,
					applicationName, !tmpAscendant, a_strParams);

			break;
		// These codes pass the caller's ascendant flag through unchanged and need no Context cast.
		case SN:
		case SMS:
		case APPS:
		case MESSAGE:
		case PROFILE:
		case FEED:
			iParameters = new TConnectorParameters(context, ascendant, a_strParams);
			break;
		// Every other code, including FILE, ALBUM, LIST, PHOTO, VIDEO and MUSIC, and any unknown
		// value, gets null, so callers must handle a missing parameter object.
		default:
			iParameters = null;

		}
		return iParameters;
	}
}
