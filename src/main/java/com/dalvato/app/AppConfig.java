package com.dalvato.app;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.vallevel.phonebackup.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>Parameters Related to the application, not to the API.</p>
 * <h3>flexible configuration</h3>
 * <p>This class read its values from a xml file<br>
 * the xml file has the following format :</p>
 * 
 * <pre>
 * <?xml version="1.0" encoding="utf-8"?>
 * <resources>
 * 	<Main>
 * 		<Debug value="true" />
 * 		<Service value="" />
 * 	</Main>
 * </resources>
 * </pre>
 * 
 * <p>There is one xml file for each custom build of the application</p>
 */
public class AppConfig {
	/*********************************************************************************************
	 * Configuration.
	 ********************************************************************************************/
	/**
	 * Activate debug logs.
	 */
	public static boolean DEBUG = true;
	/**
	 * Activate Verbose logs.
	 */
	public static boolean VERBOSE = false;

	public static final int MASK_TYPE = 0;

	/**
	 * Tag in the LogCat.
	 */
	public final static String TAG_APP = "PHONEBACKUP";
	public final static String TAG_SRV = "PHONEBACKUP_SRV";

	/**
	 * PhoneBackup product name.
	 * Without blank, lowercase.
	 */
	public final static String PRODUCT_NAME = "phonebackup";

	/**
	 * PhoneBackup product Line. 
	 */
	public final static String PRODUCT_LINE_BACKUP = "backup";
	public final static String PRODUCT_LINE_SYNC   = "sync";

	/**
	 * AppConfig product language.
	 */
	public final static String PRODUCT_LANGUAGE = "en";

	public static final boolean FONT_ENABLED = false;

	/**
	 * Default Screen Wake Lock Flags for debug
	 * WakeLock = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE =
	 *            PowerManager.SCREEN_BRIGHT_WAKE_LOCK=0x0000000A
	 *          + PowerManager.ON_AFTER_RELEASE=0x20000000
	 *          + PowerManager.ACQUIRE_CAUSES_WAKEUP= 0x10000000
	 */
	public static final int SCREEN_WAKE_LOCK = (0x0000000A | 0x20000000 | 0x10000000);

	/*********************************************************************************************
	 * APP_CONSTANTES.
	 ********************************************************************************************/
	/**
	 * Return status of login activity
	 */
	public static final int RESULT_QUIT_APP = 10;
	public static final int RESULT_DECLINE_TC  = 11;
	public static final int RESULT_DECLINE_RESUME = 12;

	/*
	 * Timeout during which the app will wait for a service status
	 */
	public static final int    SERVICE_STATUS_TIMEOUT = 15  * 1000;
	
	/*********************************************************************************************
	 * Activity and debug mode activation. 
	 ********************************************************************************************/
	public final static String DEBUG_ACTIVITY_NAME = "com.dalvato.phonebackup.PhoneBackupActivity";
	public final static boolean DEBUG_ACTIVITY = false;
	public final static boolean DEBUG_APP_STATUS = false;
	public final static byte[] DEBUG_APP_STATUS_DATA = { 0, 0, 0, 1, 2, 0, 0, 0, 1, 0x61 };
	public static int DEBUG_APP_STATUS_VALUE = 1;

	public final static boolean DEBUG_FIRST_USE     = false;
	public final static boolean DEBUG_NO_FIRST_USE  = false;
	public final static boolean DEBUG_FIRST_USE_STIMULATION  = false;
	public final static boolean DEBUG_SIM_MCC = false;

	public final static boolean DEBUG_REMINDER = false;
	public static final boolean DEBUG_NO_NETWORK = false;

	public static boolean TERMS_VALIDATION = true;
	public static boolean TERMS_VALIDATION_FR_SIMCARD = true;

	public final static boolean SYNC_ADAPTER_LOGIN_ACTIVITY = false;

	public final static boolean UNGROUPED_VISIBLE = true;

	public static boolean LAUNCH_FIRST_SYNC = false;
	public static boolean LAUNCH_SIM_IMPORT = true;

	/*
	 * Number of changes before suggesting user to sync 
	 */
	public static int     AFTER_N_CHANGES = 0;

	public final static boolean DEBUG_ENABLE_FILES_3G = true;
	
	public static boolean EDIT_SYNC_URL = false;
	public static boolean EDIT_SYNC_URL_WIFI = false;

	public static boolean ENABLE_SETTING_OPTION_MENU = false;
	public static boolean ENABLE_COMPLETE_POPUP_NETWORK_ISSUE = false;

	public static boolean DISPLAY_MULTIPLE_HISTORY = false;
	public static boolean DISPLAY_COMPLETE_HISTORY = false;
	public static boolean DISPLAY_HISTORY_IN_TABS = false;

	public static boolean FIRST_SCHEDULE_N_1 = false;

	public static String APP_STATUS_URL = "";
	public static boolean SELECT_DBS_FOR_AUTO_SYNC = false;
	public static boolean CHECK_WIFI_AUTH_AT_LAUNCH = false; 
    public static boolean FIRSTUSE_ENABLE_WIFI = false;
    
    /**
     * 50 * 1024 * 1024 = 52,428,800. An int caps an override from the XML at 2,147,483,647.
     */
    public static int ALERT_FILE_BACKUP_SIZE = 50 * 1024 * 1024;
    public static int ALERT_PHOTO_RESTORE_COUNT = 15;
    public static int ALERT_VIDEO_RESTORE_COUNT = 5; 
    public static int THUMB_PAGE_SIZE  = 12;
	public static int THUMB_PAGE_COUNT = 2;
    
    public static boolean ENABLE_BUTTON_WIFI_SETTINGS = false;
    public static boolean ENABLE_RM_FEATURE = false;
    
    public static boolean ENABLE_RESTORE_SMS = false;
    public static boolean ENABLE_DETAIL_TAB = false;
    public static boolean ENABLE_REQUEST_FOR_SYNC_POPUP = false;
    public static final boolean ENABLE_CUSTOM_DEFAULT_CONTACT_ACCOUNT = false;
    
    /**
     * 10*60*60*1000 = 36,000,000 ms. As an int, an override can reach only about 24.8 days.
     */
    public static int RECEIVED_SMS_SCAN_DURATION = 10*60*60*1000; // Milli Seconds. 10 Hours by default 
    
    public static String SYNC_ACCOUNT_NAME = AppConfig.PRODUCT_NAME;
    /**
     * With the defaults this is "com.dalvato.phonebackup.voxsyncadapter". It is built once at
     * class load, so an override must give the full string.
     */
    public static String SYNC_ACCOUNT_TYPE = "com.dalvato." + AppConfig.PRODUCT_NAME + ".voxsyncadapter";
   
    public static boolean SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN = true;
    
    
    public static int ALERT_MUSIC_RESTORE_COUNT = 5;
    
    public static boolean MCC_SPECIFIC_BEHAVIOUR = false;
    public static String APPLICATION_LANGUAGE = "default";
	
    /*********************************************************************************************
	 * XML PARSING
	 ********************************************************************************************/
	   
	public AppConfig () {
	}

	 /**
	 * Parse R.xml.servicefactory and call overridable "parameter" method for each key value pair
	 * 
	 * @param a_Ressources the Resources object returned by getContext().getResources()
	 */
	 public AppConfig ( Resources a_Ressources )

	 {
		 // parameter() is overridable and runs here, inside the constructor, so a subclass
		 // override executes before that subclass's own field initializers have run. Every value
		 // lands in a static field, so the last parsed instance wins for the whole process.
		 parse( a_Ressources, R.xml.servicefactory );
	 }

	 /**
	 * Parse the xml file and call overridable "parameter" method for each key value pair
	 * 
	 * @param a_Resources the Resources object returned by getContext().getResources()
	 * @param a_Id the Id of the resource file (for example R.xml.servicefactory)
	 */
	protected void parse( Resources a_Resources, int a_Id ) {
		XmlResourceParser xml = a_Resources.getXml( a_Id ) ;
		boolean found  = false ;
		int eventType  = -1 ;

		try {
			// Find Main tag
			while( (eventType = xml.getEventType()) != XmlResourceParser.END_DOCUMENT ) {
				if( (eventType == XmlResourceParser.START_DOCUMENT) || (eventType == XmlResourceParser.END_DOCUMENT) ) {
					// do nothing
				}
				else if( eventType == XmlResourceParser.START_TAG ) {
					// Tags count only while inside a Main element, and any tag name other than
					// Main becomes a key. Tags outside Main are ignored.
					if( xml.getName().equalsIgnoreCase( "Main" ) )
						found = true ;
					else if( (xml.getAttributeCount() > 0) && (found == true) ) {
						// Only the first attribute is read, and its name must be exactly "value"
						// (case-sensitive), unlike the tag names, which are compared ignoring
						// case. A tag whose value comes second, or one with no attributes, is
						// skipped.
						if( xml.getAttributeName( 0 ).equals( "value" ) )
							parameter( xml.getName(), xml.getAttributeValue( 0 ) ) ;
					}
				}
				else if( eventType == XmlResourceParser.END_TAG ) {
					// Closing Main stops collection. A later Main element in the same file turns
					// it back on.
					if( xml.getName().equalsIgnoreCase( "Main" ) )
						found = false ;
				}

				// The loop re-reads getEventType() on each pass, so this advance is what moves it
				// forward; without it the same event repeats forever.
				xml.next() ;
			}

		} catch ( IOException IOE ) {
			// Only XML and I/O errors are caught here, and fields set before the error keep their
			// new values. If an earlier tag in this same file set Debug to false, the failure is
			// not logged. A NumberFormatException from an integer key is not caught and leaves the
			// constructor.
			if( DEBUG )
				Log.e( TAG_APP, "AppConfig ", IOE ) ;
		} catch ( XmlPullParserException XPPE ) {
			if( DEBUG )
				Log.e( TAG_APP, "AppConfig ", XPPE ) ;
		}
	}
	 
	 /**
	 * Receive a key value pair and set the matching static variable; can be overridden
	 * 
	 * @param a_Name key
	 * @param a_Value value
	 */
	public void parameter( String a_Name, String a_Value ) {
		// Keys are compared ignoring case, and unknown keys are ignored. A duplicate key
		// overwrites the earlier value. Boolean.parseBoolean gives true only for "true" in any
		// case, so an empty or misspelled value gives false. Integer.parseInt throws on empty
		// text, non-digits or anything beyond the int range.
		if ( a_Name.equalsIgnoreCase( "Debug" ) )
			DEBUG = Boolean.parseBoolean( a_Value ) ;
		
		else if ( a_Name.equalsIgnoreCase( "Verbose" ) )
			VERBOSE = Boolean.parseBoolean( a_Value ) ;
		
		else if ( a_Name.equalsIgnoreCase ( "TermsValidation") )
		{
			TERMS_VALIDATION = Boolean.parseBoolean( a_Value );
			
		}
		
		else if ( a_Name.equalsIgnoreCase ( "TermsValidationForFRSim") )
		{
			TERMS_VALIDATION_FR_SIMCARD = Boolean.parseBoolean( a_Value );
			
		}
		else if ( a_Name.equalsIgnoreCase( "LaunchFirstSync" ) )
			LAUNCH_FIRST_SYNC = Boolean.parseBoolean( a_Value ) ;
		else if ( a_Name.equalsIgnoreCase( "LaunchSimImport" ) )
			LAUNCH_SIM_IMPORT = Boolean.parseBoolean( a_Value ) ;
		else if ( a_Name.equalsIgnoreCase( "MccSpecificBehaviour" ) )
			MCC_SPECIFIC_BEHAVIOUR = Boolean.parseBoolean( a_Value ) ;
		
		else if ( a_Name.equalsIgnoreCase( "AfterNChanges" ) )
			AFTER_N_CHANGES =  Integer.parseInt( a_Value );
		
		else if ( a_Name.equalsIgnoreCase( "EditSyncUrl" ) )
			EDIT_SYNC_URL =  Boolean.parseBoolean(a_Value);
		
		else if ( a_Name.equalsIgnoreCase( "EditSyncUrlWifi" ) )
			EDIT_SYNC_URL_WIFI =  Boolean.parseBoolean(a_Value);
		
		else if ( a_Name.equalsIgnoreCase( "EnableSettingsOptionMenu" ) )
			ENABLE_SETTING_OPTION_MENU = Boolean.parseBoolean( a_Value ) ;
		
		else if ( a_Name.equalsIgnoreCase( "EnableCompletePopupNetworkIssue" ) )
			ENABLE_COMPLETE_POPUP_NETWORK_ISSUE = Boolean.parseBoolean( a_Value );

		else if ( a_Name.equalsIgnoreCase( "EnableButtonWifiSettings" ) )
			ENABLE_BUTTON_WIFI_SETTINGS = Boolean.parseBoolean( a_Value );
		else if ( a_Name.equalsIgnoreCase( "DisplayMultipleHistory" ) )
			DISPLAY_MULTIPLE_HISTORY = Boolean.parseBoolean( a_Value );
		else if ( a_Name.equalsIgnoreCase( "DisplayCompleteHistory" ) )
			DISPLAY_COMPLETE_HISTORY = Boolean.parseBoolean( a_Value );
		else if ( a_Name.equalsIgnoreCase( "DisplayHistoryInTabs" ) )
			DISPLAY_HISTORY_IN_TABS = Boolean.parseBoolean( a_Value );
		
		else if ( a_Name.equalsIgnoreCase( "DelayFirstScheduleN1" ) )
			FIRST_SCHEDULE_N_1 = Boolean.parseBoolean( a_Value );
	
		
		
		else if ( a_Name.equalsIgnoreCase( "SyncAccountName" ) )
			SYNC_ACCOUNT_NAME   = a_Value;
		else if ( a_Name.equalsIgnoreCase( "SyncAccountType" ) )
			SYNC_ACCOUNT_TYPE   = a_Value;

		else if ( a_Name.equalsIgnoreCase( "SelectDbsForAutoSync" ) )
			SELECT_DBS_FOR_AUTO_SYNC   = Boolean.parseBoolean( a_Value );
		
		else if ( a_Name.equalsIgnoreCase( "CheckWifiAuthAtLaunch" ) )
			CHECK_WIFI_AUTH_AT_LAUNCH   = Boolean.parseBoolean( a_Value );
		
		else if ( a_Name.equalsIgnoreCase( "FirstUseEnableWifi" ) )
		FIRSTUSE_ENABLE_WIFI   = Boolean.parseBoolean( a_Value );
		
		else if ( a_Name.equalsIgnoreCase( "AlertFileBackupSize" ) )
			ALERT_FILE_BACKUP_SIZE    = Integer.parseInt( a_Value );
		else if ( a_Name.equalsIgnoreCase( "AlertPhotoRestoreCount" ) )
			ALERT_PHOTO_RESTORE_COUNT = Integer.parseInt( a_Value );
		else if ( a_Name.equalsIgnoreCase( "AlertVideoRestoreCount" ) )
		    ALERT_VIDEO_RESTORE_COUNT = Integer.parseInt( a_Value );
		
		else if ( a_Name.equalsIgnoreCase( "ThumbPageSize" ) )
		THUMB_PAGE_SIZE    = Integer.parseInt( a_Value );
		else if ( a_Name.equalsIgnoreCase( "ThumbPageCount" ) )
			THUMB_PAGE_COUNT    = Integer.parseInt( a_Value );

		else if ( a_Name.equalsIgnoreCase( "EnableRmFeature" ) )
		ENABLE_RM_FEATURE    = Boolean.parseBoolean( a_Value );
		
		else if ( a_Name.equalsIgnoreCase( "EnableRestoreSms" ) )
			ENABLE_RESTORE_SMS    = Boolean.parseBoolean( a_Value );
		else if ( a_Name.equalsIgnoreCase( "EnableDetailTab" ) )
		ENABLE_DETAIL_TAB    = Boolean.parseBoolean( a_Value );
		else if ( a_Name.equalsIgnoreCase( "EnableRequestForSyncPopup" ) )
		ENABLE_REQUEST_FOR_SYNC_POPUP    = Boolean.parseBoolean( a_Value );
		
		else if (a_Name.equalsIgnoreCase("RecivedSmsScanDuration"))
			RECEIVED_SMS_SCAN_DURATION = Integer.parseInt(a_Value);
		
		else if (a_Name.equalsIgnoreCase("ApplicationLanguage"))
			APPLICATION_LANGUAGE = a_Value;
	}

}
