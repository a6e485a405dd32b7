/*
 * Decodes a binary sync notification into public fields: an optional WSP header is skipped, a
 * 16-byte digest is copied out, and the remaining body gives the version, UI mode, initiator,
 * session id, server identifier and a list of sync records. parse resets Error and NumSync on each
 * call and signals problems only through Error, often returning early with fields half filled.
 * Other fields keep whatever an earlier call left in them. When the body lists no syncs, one
 * default entry is built, with a server URI from the given SyncManager share object, or from
 * BConnectorFactory when that is null.
 */
package com.dalvato.service.impl;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.MD5;

import java.io.UnsupportedEncodingException;

public class BSanParser {
	private static final String TAG = "BSanParser - ";
	
	
	// Sms Interactions
	public static final int UI_MODE_NOT_SPECIFIED = 0;
	public static final int UI_MODE_BACKGROUND = 1;
	public static final int UI_MODE_INFORMATIVE = 2;
	public static final int UI_MODE_USER_INTERACTION = 3;
	
	// Sms positions
	public static final int USER = 0;
	public static final int SERVER = 1;
	
	
	// Sms errors
	public static final int SMS_ERR_NONE = 0;
	public static final int SMS_ERR_BAD_SIZE = 1;
	public static final int SMS_ERR_EXTRACTING = 2;
	public static final int SMS_ERR_BAD_SAN_VERSION = 3;
	
	public int UiMode;
    public int Initiator;
    public int SessionId;
    public byte[] Notification;
    public byte[] DigestData;
    
	public int Error;
	public int NumSync;
	public int Version;
	public String ServerIdentifier;
	
	public byte[] NotificationDigest;
	public byte[] Digest;
	
	/**
	 * One entry per sync request, filled by parse; after a successful parse its length equals
	 * NumSync.
	 */
	public TSyncParam[] SyncParams;
	
    public class TSyncParam
    {
    	public String ContentType;
    	public String ServerUri;
    	public int SyncMode;
    }
    
    private SyncManager.SyncShareObject mSyncManager;
    
    /*
     * Parse The content of a San
     * @param a_SyncManager The synchro manager
     * @param a_Data The data of the San
     */
	public void parse(SyncManager.SyncShareObject a_SyncManager, byte[] a_Data)
	{
		// Only these two fields are reset; a failing parse leaves every other field as a previous
		// message set it.
		Error = SMS_ERR_NONE;
		NumSync = 0;
		
		mSyncManager = a_SyncManager;
		
		if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "data length = " + a_Data.length);
		// Messages under 25 bytes are rejected; the else branch is then skipped, so only Error and
		// NumSync change.
		if (a_Data.length < 25)
		{
			if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "Invalid SAN 1.2 length " + a_Data.length);
			Error = SMS_ERR_BAD_SIZE;
		}
		else
		{					
			//Analyse the WSP Header
			Byte Pdu_Type = new Byte("6") ;
			Byte Wsp_code = new Byte("1");
			int PostionWsp = 0;
			int PostionMd5 = 0;
			int PositionNotification = 0;
			int WspLength = 0 ;
			
			byte [] Raw_data = a_Data;
			// The header is recognised only when the first two bytes are 1 and 6; its length byte
			// plus the three header bytes gives the digest offset, e.g. a length byte of 5 gives
			// 8. Any other start means no header and an offset of 0.
			if ((Wsp_code.compareTo(Raw_data[PostionWsp]) == 0) &&
				(Pdu_Type.compareTo(Raw_data[1]) == 0))
			{
				WspLength = new java.lang.Byte(Raw_data[2]).intValue();
				WspLength += 3; // we add the length of the wsp header
			}
			if (AppConfig.DEBUG)
			{
				Log.v("PHONEBACKUP_SRV", TAG + "wsp length = " + WspLength);
			}
			// A negative length byte is rejected, and at least 8 body bytes must follow the
			// 16-byte digest; with 40 bytes and an offset of 8 the body is 40 - 16 - 8 = 16 bytes.
			if (WspLength < 0 || a_Data.length - 16 - WspLength < 8)
			{
				if (AppConfig.DEBUG)
				{
					Log.v("PHONEBACKUP_SRV", TAG + "Invalid SAN wsp length " + WspLength);
				}
				Error = SMS_ERR_BAD_SIZE;
				return;
			}
			PostionMd5 += WspLength;
			PositionNotification = PostionMd5+16;

			Digest = new byte[16];
			System.arraycopy( Raw_data, PostionMd5 , Digest , 0 , 16);
			// The body runs from the byte after the digest to the end of the data.
			Notification = new byte[ a_Data.length - 16 - WspLength];
			System.arraycopy(Raw_data ,PositionNotification , Notification , 0 , Notification.length  );

			NotificationDigest = new byte[a_Data.length - 16 - WspLength];
			System.arraycopy(Raw_data ,PositionNotification , NotificationDigest , 0 , Notification.length  ); 
			new MD5(NotificationDigest);
			  
			//Analyse the Version
			this.Version = (Notification[0]<<2)|(Notification[1] & 0xc0);
			if (AppConfig.DEBUG)
			{
				Log.v("PHONEBACKUP_SRV", TAG + "Version = " + this.Version);
			}
			// The version combines the first body byte shifted left by two with the top two bits
			// of the second byte, so bytes 3 and 0x00 give 12 and pass this test.
			if (this.Version!=0xc)
			{
				if (AppConfig.DEBUG)
				{
					Log.v("PHONEBACKUP_SRV", TAG + "Invalid SAN version not equals 1.2");
				}
				Error = SMS_ERR_BAD_SAN_VERSION;
			}
			else
			{
				//Analyse the User interaction
				this.UiMode = (Notification[1]>>4)&0x3;
				// UiMode takes bits 4 and 5 of the second body byte, so 0x30 gives 3, while
				// Initiator keeps only bit 7 of that byte and so is 8 or 0.
				if (AppConfig.DEBUG)
				{
					Log.v("PHONEBACKUP_SRV", TAG + "Ui mode = " + this.UiMode);
				}

				//Analyse the initiate server
				this.Initiator = (Notification[1] >> 4)&0x8;
				if (AppConfig.DEBUG)
				{
					Log.v("PHONEBACKUP_SRV", TAG + "Initiator = " + this.Initiator);
				}

				//Analyse the Session Id
				this.SessionId = ((Notification[5]&0xFF)<<8)|(Notification[6]&0xFF);
				// The session id is body bytes 5 and 6 read big-endian and unsigned, so 0x12 and
				// 0x34 give 4660.
				if (AppConfig.DEBUG)
				{
					Log.v("PHONEBACKUP_SRV", TAG + "SessionId = " + this.SessionId);
				}

				int ServerIdentifierLength = Notification[7];
				if (AppConfig.DEBUG)
				{
					Log.v("PHONEBACKUP_SRV", TAG + "Server identifier length = " + ServerIdentifierLength);
				}

				// The identifier length must not be negative and must leave room for one more
				// byte, since the sync count is read at body offset 8 plus that length.
				if (ServerIdentifierLength < 0 || 8 + ServerIdentifierLength >= Notification.length)
				{
					if (AppConfig.DEBUG)
					{
						Log.v("PHONEBACKUP_SRV", TAG + "Invalid SAN server identifier length " + ServerIdentifierLength);
					}
					Error = SMS_ERR_BAD_SIZE;
					return;
				}

				try
				{
					this.ServerIdentifier = new String(Notification,8,ServerIdentifierLength,"US-ASCII");
					if (AppConfig.DEBUG)
					{
						Log.v("PHONEBACKUP_SRV", TAG + "Server identifier = " + this.ServerIdentifier);
					}
					
					
					//Analyse the Number of synchronizations
					this.NumSync = (Notification[8+ServerIdentifierLength]>>4)&0xf;
					// The sync count is the high nibble of the byte after the identifier, so 0x20
					// gives 2 records.
					if (AppConfig.DEBUG)
					{
						Log.v("PHONEBACKUP_SRV", TAG + "Num sync = " + this.NumSync);
					}
	
					if (this.NumSync == 0)
					{
						if (AppConfig.DEBUG)
						{
							Log.v("PHONEBACKUP_SRV", TAG + "NumSyncs is 0 we start a TWO_WAY_SYNC");
						}
						// A zero count becomes one entry whose SyncMode is 200 and whose
						// ContentType stays null.
						this.NumSync = 1;
						
						this.SyncParams = new TSyncParam[1];
						this.SyncParams[0] = new TSyncParam();
						this.SyncParams[0].SyncMode = 200;

						if (mSyncManager != null)
						{
							this.SyncParams[0].ServerUri = mSyncManager.getDBNameEx(2);
						}
						else
						{
							if (AppConfig.DEBUG)
							{
								Log.e("PHONEBACKUP_SRV", TAG + "Num sync = mSyncManager NULL");
							}
							this.SyncParams[0].ServerUri = BConnectorFactory.getVoxDefaultDataBaseName(2);
						}
	
					}
					else
					{
		                this.SyncParams = new TSyncParam[this.NumSync];
	
						//Analyse Each synchronization
						int SyncLength = 0 ;
						// SyncLength adds up the bytes of earlier records, so each record starts
						// right after the previous URI: with an identifier of length 4, the first
						// record has its mode at body offset 13, content type at 14 to 16, URI
						// length at 17 and URI from 18.
						for(int i =0;i<this.NumSync;i++)
						{
							this.SyncParams[i] = new TSyncParam();

							// This bound ensures the mode, content type and length bytes exist
							// before they are read; on failure NumSync drops to 0 while entries
							// already built stay in SyncParams.
							if (8+ServerIdentifierLength+SyncLength+6 > Notification.length)
							{
								if (AppConfig.DEBUG)
								{
									Log.v("PHONEBACKUP_SRV", TAG + "Invalid SAN sync length");
								}
								this.NumSync = 0;
								this.Error = SMS_ERR_BAD_SIZE;
								return;
							}
		
							//Analyse the type of synchronization
							this.SyncParams[i].SyncMode = ((Notification[8+ServerIdentifierLength+SyncLength+1]>>4)&0xf)+200;
							// The SyncMode just read is the high nibble of the record's first byte
							// plus 200, e.g. 0x60 gives 206.
							if (AppConfig.DEBUG)
							{
								Log.v("PHONEBACKUP_SRV", TAG + "Sync type = " + this.SyncParams[i].SyncMode);
							}
		
							//Analyse the content Type
							this.SyncParams[i].ContentType = new String(Notification,8+ServerIdentifierLength+SyncLength+2, 3,"US-ASCII");
							if (AppConfig.DEBUG)
							{
								Log.v("PHONEBACKUP_SRV", TAG + "Content type = " + this.SyncParams[i].ContentType);
							}
		
							//Analyse the Server Uri
							int ServerUriLength = Notification[8+ServerIdentifierLength+SyncLength+5];
							if (AppConfig.DEBUG)
							{
								Log.v("PHONEBACKUP_SRV", TAG + "Server uri length = " + ServerUriLength);
							}
							// The URI must fit entirely inside the body; a negative length byte,
							// meaning any value from 0x80 up, is rejected as well.
							if (ServerUriLength < 0 || 8+ServerIdentifierLength+SyncLength+6+ServerUriLength > Notification.length)
							{
								if (AppConfig.DEBUG)
								{
									Log.v("PHONEBACKUP_SRV", TAG + "Invalid SAN server uri length " + ServerUriLength);
								}
								this.NumSync = 0;
								this.Error = SMS_ERR_BAD_SIZE;
								return;
							}
							this.SyncParams[i].ServerUri = new String(Notification,8+ServerIdentifierLength+SyncLength+6,ServerUriLength,"US-ASCII");
							if (AppConfig.DEBUG)
							{
								Log.v("PHONEBACKUP_SRV", TAG + "Server uri = " + this.SyncParams[i].ServerUri);
							}
	
							// A record spans its mode byte, three content-type bytes, the length
							// byte and the URI, hence 5 plus the URI length; a 10-byte URI moves
							// the next record's base from 12 to 27.
							SyncLength+=5+ServerUriLength;
						}
					}
				} catch (UnsupportedEncodingException e)
				{
					if (AppConfig.DEBUG)
					{
						BSyncDBLogger.error(TAG + "UnsupportedEncodingException ", e);
					}
					// Only a charset failure in a String constructor lands here, and it is
					// reported as an extraction error.
					this.Error = SMS_ERR_EXTRACTING;
				}
			}
		}
	}
}
