/*
 * Holds sync client settings as public fields with no logic of its own. The two static fields are
 * shared by every instance, while the instance fields stay null, false or 0 until a caller assigns
 * them.
 */
package com.dalvato.sync.client.config;

public class AppSyncConfig {
	/**
	 * The array reference is final, but its elements can still be reassigned by any caller.
	 */
	public static final int[] SYNC_SUPPORTED_MODES   = { 1, 2, 7 };
	/**
	 * Not final, so any caller can overwrite it; it stays 0 until one does.
	 */
	public static int		  SYNC_MAX_GUIDSIZE      = 0;           // Max size of Guids stored

    public   String           PRODUCT_NAME;
	public   String           LANGUAGE;                             // Language
    public   String           VERSION;                              // Client version
    public   boolean          KEEP_ALIVE;                           // HTTP keep alive
    public   boolean          AUTH_MD5;
    public   boolean          NO_DEVINF;                            // No use of SYNCML_DEVINF
    public   boolean          SYNCML_LIGHT;
    public   boolean          ADD_MSG_ID_PARAMETER;
    public   boolean			  BACKUP_MODE;
    public   long             MAX_FILE_SIZE;                        // Maximum size of files synchronized
    public   int              ADAPTATIVE_DELAY;                     // Adaptative delay
	public   int              ADAPTATIVE_MAX_MSG_SIZE;              // Adaptative maximal message size

	public   int              DBS;
	public   String           DBS_AUTO_SYNCED;
	public   int              DBS_SYNCED;

    public   String           MSISDN;

	public   int              CONNECTION_TIME_OUT;
    public   int              JSESSIONID_VALIDITY;
    
    public   String[]         EXT_PHOTO;
    public   String[]         EXT_MUSIC;
    public   String[]         EXT_VIDEO;
}
