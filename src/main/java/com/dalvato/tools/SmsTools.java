package com.dalvato.tools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.gsm.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.event.TEvent;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** 
 * Tool class to make SMS management easier.
 *  
 */
public class SmsTools
{
	/**
	 * Tag used with logs
	 */
	private static final String TAG = "SMSTools ";
	
	// ----- SMS URIs
	public static final Uri SMS_INBOX_URI = Uri.parse( "content://sms/inbox" );
	public static final Uri SMS_URI = Uri.parse( "content://sms" );
	public static final Uri SMS_CONVERSATION_URI = Uri.parse( "content://mms-sms/conversations" );
	public static final Uri SMS_SENT_URI = Uri.parse( "content://sms/sent" );
	public static final Uri MMS_SMS_BY_PHONE_URI = Uri.parse( "content://mms-sms/messages/byphone/" );
	public static final Uri MMS_SMS_URI = Uri.parse( "content://mms-sms" );

	// ----- SMS DB fields

	public static final String ADDRESS = "address";
	public static final String PERSON_ID = "person";
	public static final String BODY = "body";
	public static final String SUBJECT = "subject";
	public static final String DATE = "date";
	public static final String READ = "read";
	public static final String THREAD_ID = "thread_id";

	public static final String[] PROJECTIONS = new String[]
	{
			"_id", PERSON_ID, ADDRESS, DATE, READ, SUBJECT, BODY
	};
	private static final String[] PERSON_PROJECTIONS = new String[]
	{
			"_id", PERSON_ID
	};
	private static final String[] MIN_PROJECTIONS = new String[]
	{
		"_id"
	};
	protected static final String[] THREAD_PROJECTIONS = new String[]
	 {
		  "thread_id"
	 };
	
	// ----- Position of columns (PROJECTIONS)

	public static final int ID_COLUMN_INDEX = 0;
	public static final int PERSON_COLUMN_INDEX = 1;
	public static final int PHONE_COLUMN_INDEX = 2;
	public static final int DATE_COLUMN_INDEX = 3;
	public static final int READ_COLUMN_INDEX = 4;
	public static final int SUBJECT_COLUMN_INDEX = 5;
	public static final int BODY_COLUMN_INDEX = 6;
	
	// ----- READ column
	public static final int SMS_UNREAD = 0;
	public static final int SMS_READ = 1;
	
	public static final int SMS_INBOX = 0;
	public static final int SMS_SENT =1;
	
	// ----- Members
	private static final String SENT = "SMS_SENT";
	private static final String DELIVERED = "SMS_DELIVERED";
	
	// ----- Members
	private static final String SENT_LAST = "SMS_SENT_LAST";
	private static final String DELIVERED_LAST = "SMS_DELIVERED_LAST";
	private static final AtomicInteger SEND_COUNTER = new AtomicInteger();

	/**
	 * Retrieve a message with a specific phone number.
	 * @param a_Context
	 *            a_Context of the caller
	 * @param a_Number
	 *            Phone number to look for.
	 * @return Cursor on SMS DB or null if an error occurred.
	 */
	public static Cursor search(Context a_Context,String a_Number)
	{
		return a_Context.getContentResolver().query( SMS_INBOX_URI, null,
				ADDRESS + "=?", new String[] {a_Number}, null);
	}

	/**
	 * Retrieve all inbox messages.
	 * @param a_Context
	 *            a_Context of the caller
	 * @return Cursor on SMS DB or null if an error occurred.
	 */
	public static Cursor inbox(Context a_Context)
	{
		return a_Context.getContentResolver().query( SMS_INBOX_URI, PROJECTIONS, null, null,
				DATE + " DESC" );
	}
	
	/**
    	 * Returns all incoming sms of a contact, ordered by descending date.
	 * @param a_Context
	 *            a_Context of the caller
	 * @param a_PersonId Id of the contact
	 * @return Cursor on SMS DB or null if an error occurred.
	 */
		public static Cursor searchInboxByContactId(Context a_Context,long a_PersonId)
		{
			return a_Context.getContentResolver()
					.query( SMS_INBOX_URI, PROJECTIONS,
							PERSON_ID+"=?" ,
							new String[]{Long.toString( a_PersonId )}, DATE + " DESC" );
		}
	
		/**
	 * Returns all incoming sms from the list of phones, ordered by descending date.
	 * @param a_Context a_Context of the caller
	 * @param a_Numbers
	 * @return Cursor on SMS DB or null if an error occurred.
	 */
		public static Cursor searchInboxByPhones(Context a_Context,String[] a_Numbers)
		{
			// The number array supplies both the placeholder count and the argument values, so the
			// two always line up.
			return a_Context.getContentResolver().query( SMS_INBOX_URI, PROJECTIONS,
					createWhere(ADDRESS, a_Numbers,false),a_Numbers, DATE + " DESC" );
		}

	/**
	 * Returns the list of contacts who have sent an unread SMS after a
	 * specified date
	 * 
	 * @param a_Context a_Context of the caller
	 * @param a_Date  Date limit of incoming messages to search for
	 * @return
	 */
	public static Cursor searchInboxUnreadByDate(Context a_Context, long a_Date)
	{
		// The literal 0 is the SMS_UNREAD value. Only the person column is returned, one row per
		// matching message.
		return a_Context.getContentResolver().query( SMS_INBOX_URI, PERSON_PROJECTIONS, READ + "=0 and " + DATE
				+ ">?", new String[] {Long.toString( a_Date )}, null );
	}
	
	/**
	 * Returns the number of sms received from a contact and unread.
	 * 
	 * @param context	The app context.
	 * @param contactId	The id of the contact.
	 * @return The number of sms unread from the contact.
	 */
	public static int countInboxUnreadByContactId(Context context, long contactId)
	{
		int count = 0;
		
		// Only _id is fetched because only the row count is used. A null cursor gives 0.
		Cursor cursor = context.getContentResolver().query(SmsTools.SMS_INBOX_URI, MIN_PROJECTIONS,
				READ + "=0 and " + PERSON_ID + "=?",  new String[] { Long.toString(contactId) }, null);
		
		if(cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		
		return count;
	}
	
	/**
	 * Returns the number of sms received from contact.
	 * 
	 * @param a_Context	The app context.
	 * @param a_ContactId	The id of the contact.
	 * @return The number of sms from the contact.
	 */
	public static int countInboxByContactId(Context a_Context, long a_ContactId)
	{
		int lRet = 0;
		
		Cursor lCursor = a_Context.getContentResolver().query(SmsTools.SMS_INBOX_URI, MIN_PROJECTIONS,
				PERSON_ID + "=?",  new String[] { Long.toString( a_ContactId ) }, null);
		
		if(lCursor != null) {
			lRet = lCursor.getCount();
			lCursor.close();
		}
		
		return lRet;
	}

	
	/**
	 * Returns all sent messages of specified phone contacts.
	 * 
	 * @param a_Context a_Context of the caller
	 * @param a_Numbers 
	 * @return Cursor on SMS DB or null if an error occurred.
	 */
	public static Cursor searchSentByPhones(Context a_Context, String[] a_Numbers)
	{
		return a_Context.getContentResolver().query( SMS_SENT_URI ,PROJECTIONS,
							createWhere(ADDRESS, a_Numbers,false),a_Numbers, null);
	}
	
	/**
	 * Retrieve sent messages.
	 * @param a_Context
	 *            a_Context of the caller
	 * @return Cursor on SMS DB or null if an error occurred.
	 */
	public static Cursor sent(Context a_Context)
	{
		return a_Context.getContentResolver().query( SMS_SENT_URI ,PROJECTIONS,null, null,
				null);
	}
	
	/**
	 * Returns the number of sent messages to specified phone contacts.
	 *  
	 * @param context The app context. 
	 * @param numbers List of SMS numbers. 
	 * @return Number of sent messages to specified phone contacts.
	 */
	public static int countSentByPhones(Context context, String[] numbers) {
		int count = 0;
		Cursor cursor = context.getContentResolver().query(SMS_SENT_URI, MIN_PROJECTIONS, createWhere(ADDRESS, numbers, false), numbers, null);
		
		if(cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		
		return count;
	}
	
	/**
	 * The number becomes a path segment of the by-phone URI. Returns -1 when the cursor is null or
	 * has no row.
	 */
	public static long getThreadId(Context context, String number)
	{
		 
		long lThreadId = -1;
		Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(MMS_SMS_BY_PHONE_URI, number), THREAD_PROJECTIONS, null, null, null);
		if(cursor != null)		
		{
			if(cursor.moveToFirst())
			{
			 	lThreadId = cursor.getLong(0);	
			}
			
			cursor.close();
			
		}
		return lThreadId;
	}
	
	/**
	 * Returns the _id of the first inbox row the provider gives for the thread, or -1 if there is
	 * none. No sort order is set.
	 */
	public static long getExId(Context context, long aThreadId)
	{
		Long exId = -1l;
		Cursor cursor = context.getContentResolver().query(SMS_INBOX_URI, MIN_PROJECTIONS, THREAD_ID +" = " +  aThreadId, null, null);
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				exId = cursor.getLong(0);
			}
			cursor.close();
		}
		return exId;
	}
	
	/**
	 * Set an SMS as read.
	 * @param a_Context
	 */
	public static int setAsRead( Context a_Context, long a_Message_id )
	{
		int lRet = 0;
		
		// Ids of 0 or below, or a null context, skip the update and return 0. Otherwise it returns
		// the number of rows updated.
		if ( a_Message_id > 0 &&  a_Context != null ) {
			ContentValues values = new ContentValues( 1 );
			values.put( READ, Integer.valueOf( SMS_READ ) );
			Uri messageUri = Uri.withAppendedPath( SMS_INBOX_URI, String.valueOf( a_Message_id ) );
			try{
				lRet = a_Context.getContentResolver().update( messageUri, values, null, null );
			}catch(Exception e){
				// update failures are ignored, 0 is returned
			}
		}

		return lRet;
	}

	/**
	 * Set an SMS as Unread.
	 * @param a_Context
	 */
	public static int setAsUnRead( Context a_Context, long a_Message_id )
	{
		int lRet = 0;

		if ( a_Message_id > 0 &&  a_Context != null ) {
			ContentValues values = new ContentValues( 1 );
			values.put( READ, Integer.valueOf( SMS_UNREAD ) );
			Uri messageUri = Uri.withAppendedPath( SMS_INBOX_URI, String.valueOf( a_Message_id ) );
			try {
				lRet = a_Context.getContentResolver().update( messageUri, values, null, null );
			} catch( Exception e ) {
				// update failures are ignored, 0 is returned
			}
		}

		return lRet;
	}

	/**
	 * @param a_Context
	 * @param a_Date
	 * @return
	 */
	public static Cursor searchInboxByDate( Context a_Context, long a_Date )
	{
		String query = DATE + ">?";

		return a_Context.getContentResolver().query( SMS_INBOX_URI, PROJECTIONS, query,
				new String[] {Long.toString( a_Date )}, DATE+" ASC" );
	}

	/**
	 * The boundary date falls in the older set when a_Older is true (<=). Otherwise only strictly
	 * later messages are returned. Results are always oldest first.
	 */
	public static Cursor searchInboxByDate( Context a_Context, long a_Date, boolean a_Older )
	{
		String query;
		if( a_Older == false ) {
			query = DATE + ">?";
		}
		else {
			query = DATE + "<=?";
		}

		return a_Context.getContentResolver().query( SMS_INBOX_URI, PROJECTIONS, query,
				new String[] {Long.toString( a_Date )}, DATE+" ASC" );

	}

	/**
	 * @param a_Context
	 * @param a_Date
	 * @param a_Order suffix appended to the date column, e.g. " ASC" or " DESC"
	 * @return
	 */
	public static Cursor searchInboxByDate( Context a_Context, long a_Date, String a_Order )
	{
		String query = DATE + ">?";

		return a_Context.getContentResolver().query( SMS_INBOX_URI, PROJECTIONS, query,
				new String[] {Long.toString( a_Date )}, DATE+a_Order );
	}

	/**
	 * @param a_Context
	 * @param a_Date
	 * @return
	 */
	public static Cursor searchSentByDate( Context a_Context, long a_Date )
	{
		String query = DATE + ">?";

		return a_Context.getContentResolver().query( SMS_SENT_URI, PROJECTIONS, query,
				new String[] {Long.toString( a_Date )}, DATE+" ASC" );
	}

	public static Cursor searchSentByDate( Context a_Context, long a_Date, boolean a_Older )
	{
		String query;
		if( a_Older == false ) {
			query = DATE + ">?";
		}
		else {
			query = DATE + "<=?";
		}

		return a_Context.getContentResolver().query( SMS_SENT_URI, PROJECTIONS, query,
				new String[] {Long.toString( a_Date )}, DATE+" ASC" );
	}

    /**
	 * Allow to put on Sent location the SMS sent
	 *
	 * @param address
	 * @param body
	 * @return
	 */
	public static Uri putSMSIntoSent(  Context a_Context, String address, String body)
	{
		// The capacity of 4 matches the four values put below. The date is the insertion time.
		ContentValues values = new ContentValues( 4 );
		values.put( ADDRESS, address );
		values.put( DATE, System.currentTimeMillis() );
		values.put( READ, "1");   
		values.put( BODY, body );
		System.out.println( values.size() );

		return a_Context.getContentResolver().insert( SMS_SENT_URI, values );
	}

	/**
	 * Only type "1", the inbox, or "2", sent, is inserted. Any other type, or null, inserts
	 * nothing and returns null. Restored messages are always stored unread.
	 */
	public static Uri restoreSMS(Context a_Context, String address, String date, String type, String body)
	{
		ContentValues values = new ContentValues(5);
		values.put(ADDRESS, address);
		values.put(DATE, date);
		values.put(READ, Integer.valueOf(SMS_UNREAD));
		values.put(BODY, body);
		values.put("type", type);
		System.out.println(values.size());
		if(type != null) {
			if(type.equals("1")) {
				//incoming
				return a_Context.getContentResolver().insert(SMS_INBOX_URI, values);
			} else {
				if(type.equals("2")) {
					//outgoing
					return a_Context.getContentResolver().insert(SMS_SENT_URI, values);
				}
			}
		}
		
		return null;
	}
		
	
	
	/**
	 * Creates where clause literal to restore/backup sms struct
	 * @param a_ColumnName
	 * @param a_Phones
	 * @param a_Like
	 * @return
	 */
	public static String createWhere(String a_ColumnName,String[] a_Phones,boolean a_Like)
	{
		final String OR=" or ";
		final String EQUAL="=";
		final String LIKE=" LIKE ";
		
		String lRet = null;
		
		if(a_Phones != null) {

			int lSize =0;
			
			for(int i=0;i<a_Phones.length;i++) {
				if(i>0) {
					lSize+=OR.length();
				}
				
				if(a_Like) {
					// The extra 1 is the '?' placeholder.
					lSize+=a_ColumnName.length() + LIKE.length() + 1;
				}
				else {
					lSize+=a_ColumnName.length() + EQUAL.length() + 1;
				}
			}
			
			final StringBuilder temp = new StringBuilder(lSize);

			for(int i=0;i<a_Phones.length;i++) {
				if(i>0) {
					temp.append(OR);
				}
				
				temp.append(a_ColumnName);
				
				if(a_Like) {
					temp.append(LIKE);
				}
				else {
					temp.append(EQUAL);				
				}
				
				temp.append('?');
			}
			
			lRet = temp.toString();

		}
		
		return lRet;
	}
	
    public static void setAsMessageSent(long a_MessageId, Context a_Context) {
    	
    	if(AppConfig.DEBUG) Log.d("PHONEBACKUP", "SMSTools setAsMessageSent a_MessageId" + a_MessageId);
    	TEvent.setAsSent(a_Context, a_MessageId);

    }
    
    public static void setAsMessageUnSent(long a_MessageId, Context a_Context, int a_Reason) {

    	if(AppConfig.DEBUG) Log.d("PHONEBACKUP", "SMSTools setAsMessageUnSent a_MessageId" + a_MessageId);
    	TEvent.setAsUnSent(a_Context, a_MessageId,a_Reason);

    }
	
	public static class SentMessageReceiver extends BroadcastReceiver {
		
		private long mMessageId;
		private boolean mIsRegistered;
		private boolean mEnableStatusToastMessage;
		
		private DeliveredMessageReceiver mDeliveredReceiver;
		
		public SentMessageReceiver(long a_MessageId, boolean enableStatusToastMessage) {
			mMessageId = a_MessageId;
			mEnableStatusToastMessage = enableStatusToastMessage;
		}
		
		public void setRegistered(boolean isRegistered) {
			mIsRegistered = isRegistered;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			switch (getResultCode())
            {
				case Activity.RESULT_OK:
					// A successful intermediate part does nothing. Only the last part marks the
					// message sent, and only when the id is not -1.
					if(intent.getAction().startsWith(SmsTools.SENT_LAST)) {
						
						// A success is ignored when the id is -1. The failure branches still pass
						// -1 on.
						if(mMessageId != -1) {
							if(AppConfig.DEBUG) Log.d("PHONEBACKUP", "SMSTools sendSMS onReceive SMS has been sent" + mMessageId);
							if(mEnableStatusToastMessage) {
								Toast
								.makeText(
										context,
										context.getResources()
												.getString(
														R.string.message_sent),
										Toast.LENGTH_SHORT).show();
							}
							SmsTools.setAsMessageSent(mMessageId, context);
						}
					}
					
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
        			
                	if(AppConfig.DEBUG) Log.d("PHONEBACKUP", "SMSTools RESULT_ERROR_GENERIC_FAILURE " + mMessageId);
                    SmsTools.setAsMessageUnSent(mMessageId, context, 0);
                	
					if(mEnableStatusToastMessage) {
						Toast
								.makeText(
										context,
										context.getResources()
												.getString(
														R.string.message_unsent),
										Toast.LENGTH_SHORT).show();
					}
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
        			
                	if(AppConfig.DEBUG) Log.d("PHONEBACKUP", "SMSTools RESULT_ERROR_NO_SERVICE " + mMessageId);
                	// No service is reported with reason 7. The other send errors here use 0.
                	SmsTools.setAsMessageUnSent(mMessageId, context, 7);
                				
					if(mEnableStatusToastMessage) {
						Toast
								.makeText(
										context,
										context.getResources()
												.getString(
														R.string.message_unsent),
										Toast.LENGTH_SHORT).show();
					}
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:

                	if(AppConfig.DEBUG) Log.d("PHONEBACKUP", "SMSTools RESULT_ERROR_NULL_PDU " + mMessageId);
                	SmsTools.setAsMessageUnSent(mMessageId, context, 0);
                	
					if(mEnableStatusToastMessage) {
						Toast
								.makeText(
										context,
										context.getResources()
												.getString(
														R.string.message_unsent),
										Toast.LENGTH_SHORT).show();
					}
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
        			
                	if(AppConfig.DEBUG) Log.d("PHONEBACKUP", "SMSTools RESULT_ERROR_RADIO_OFF " + mMessageId);
                	SmsTools.setAsMessageUnSent(mMessageId, context, 0);
                	
					if(mEnableStatusToastMessage) {
						Toast
								.makeText(
										context,
										context.getResources()
												.getString(
														R.string.message_unsent),
										Toast.LENGTH_SHORT).show();
					}
                    break;
            }
			
			// Unregisters only on the last part's broadcast, whatever its result code. Earlier
			// parts leave the receiver registered. The flag keeps unregisterReceiver from being
			// called twice.
			if(intent.getAction().startsWith(SmsTools.SENT_LAST)) {
				if(mIsRegistered) {
					Context dest = context;
					dest.unregisterReceiver(this);
					mIsRegistered = false;
				}
				if(getResultCode() != Activity.RESULT_OK && mDeliveredReceiver != null && mDeliveredReceiver.mIsRegistered) {
					context.unregisterReceiver(mDeliveredReceiver);
					mDeliveredReceiver.mIsRegistered = false;
				}
			}
			
		}
		
	};
	
	public static class DeliveredMessageReceiver extends BroadcastReceiver {
		
		private long mMessageId;
		private boolean mIsRegistered;
		private boolean mEnableStatusToastMessage;
		
		public DeliveredMessageReceiver(long a_MessageId, boolean enableStatusToastMessage) {
			mMessageId = a_MessageId;
			mEnableStatusToastMessage = enableStatusToastMessage; 
		}
		
		public void setRegistered(boolean isRegistered) {
			mIsRegistered = isRegistered;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				if(intent.getAction().startsWith(SmsTools.DELIVERED_LAST)) {
					if(mMessageId != -1) {
						if(AppConfig.DEBUG) Log.d("PHONEBACKUP", "SMSTools sendSMS onReceive SMS has been delivered" + mMessageId);
                    	
						if(mEnableStatusToastMessage) {
							Toast
							.makeText(
									context,
									context.getResources().getString(R.string.message_delivered),
									Toast.LENGTH_SHORT).show();
						}
                    	
						TEvent.setStatus(context, mMessageId, 9);
					}
				}
				
				break;
			// A canceled delivery report, for any part, marks the message unsent with reason 0.
			case Activity.RESULT_CANCELED:
				if(AppConfig.DEBUG) Log.d("PHONEBACKUP", "SMSTools sendSMS onReceive SMS has NOT been delivered" + mMessageId);
				SmsTools.setAsMessageUnSent(mMessageId, context, 0);
				
				if(mEnableStatusToastMessage) {
					Toast
							.makeText(
									context,
									context.getResources().getString(R.string.message_unsent),
									Toast.LENGTH_SHORT).show();
				}
				
				break;
			}
			
			// As in SentMessageReceiver, only the last part's delivery report unregisters.
			if(intent.getAction().startsWith(SmsTools.DELIVERED_LAST)) {
				if(mIsRegistered) {
					Context dest = context;
					dest.unregisterReceiver(this);
					mIsRegistered = false;
				}
			}
		}
		
	};
	
    /**
     * Sends one message and reports the outcome through the two receivers below. An empty number
     * marks the message unsent at once, with reason 0, and registers nothing.
     */
    public static void sendSMS( String phoneNumber, String message, long a_MessageId, Context a_Context, boolean enableStatusToastMessage, SmsManager a_SMSManager ) {

		if( TextUtils.isEmpty( phoneNumber ) ) {
			SmsTools.setAsMessageUnSent( a_MessageId, a_Context, 0 );
		}
		else {
		      // sms piece and last part sent
		    final String suffix = "_" + SEND_COUNTER.incrementAndGet();
		    PendingIntent sentPI = PendingIntent.getBroadcast( a_Context, 0, new Intent( SENT + suffix ), 0 );
		    // All four use request code 0. They stay separate PendingIntents only because their
		    // actions differ, so each action must stay unique.
		    PendingIntent sentLastPI = PendingIntent.getBroadcast( a_Context, 0, new Intent( SENT_LAST + suffix ), 0 );

		    // sms piece and last part delivered
		    PendingIntent deliveredPI = PendingIntent.getBroadcast( a_Context, 0, new Intent( DELIVERED + suffix ), 0 );
		    PendingIntent deliveredLastPI = PendingIntent.getBroadcast( a_Context, 0, new Intent( DELIVERED_LAST + suffix ), 0);

			// ---when the SMS has been sent---
		    final SentMessageReceiver sentBR = new SentMessageReceiver(a_MessageId, enableStatusToastMessage);
		    final IntentFilter sentIntentFilter = new IntentFilter(SENT + suffix);
		    sentIntentFilter.addAction(SENT_LAST + suffix);
		    final Context sentContext = a_Context; 
		    Utils.registerReceiverNotExported(sentContext, sentBR, sentIntentFilter);
		    sentBR.setRegistered(true);
            
	        // ---when the SMS has been delivered---
		    final DeliveredMessageReceiver deliveredBR = new DeliveredMessageReceiver(a_MessageId, enableStatusToastMessage);
		    final IntentFilter deliveredIntentFilter = new IntentFilter(DELIVERED + suffix);
		    deliveredIntentFilter.addAction(DELIVERED_LAST + suffix);
		    final Context deliveredContext = a_Context;
		    Utils.registerReceiverNotExported(deliveredContext, deliveredBR, deliveredIntentFilter);
		    deliveredBR.setRegistered(true);
		    sentBR.mDeliveredReceiver = deliveredBR;
		    
		    // With three parts, the sent list is [SENT, SENT, SENT_LAST]. Only the last part's
		    // broadcast can mark the message sent and unregister the receivers. A failure on any
		    // part still calls setAsMessageUnSent.
		    try {
		    ArrayList<String> messageList = a_SMSManager.divideMessage( message );
		    int smsCount = messageList.size();

		    if( smsCount > 1 ) {
		    	ArrayList<PendingIntent> sentPIList = new ArrayList<PendingIntent>();
		    	ArrayList<PendingIntent> deliveredPIList = new ArrayList<PendingIntent>();
		    
		    	for( int i = 0; i < (smsCount - 1); i++ ) {
		    		sentPIList.add( sentPI );
		    		deliveredPIList.add( deliveredPI );
		    	}
		    	sentPIList.add( sentLastPI );
		    	deliveredPIList.add( deliveredLastPI );
		    	a_SMSManager.sendMultipartTextMessage( phoneNumber, null, messageList, sentPIList, deliveredPIList );
		    }
		    else {
		    	// A single-part message uses the LAST intents directly, so its one result both
		    	// updates the status and unregisters.
		    	a_SMSManager.sendTextMessage( phoneNumber, null, message, sentLastPI, deliveredLastPI );
		    }
		    } catch( RuntimeException e ) {
		    	if( sentBR.mIsRegistered ) {
		    		sentContext.unregisterReceiver( sentBR );
		    		sentBR.setRegistered( false );
		    	}
		    	if( deliveredBR.mIsRegistered ) {
		    		deliveredContext.unregisterReceiver( deliveredBR );
		    		deliveredBR.setRegistered( false );
		    	}
		    	throw e;
		    }
		}
    }

	public static boolean exist( Context a_Context, long a_Message_id ) {
		boolean bRet = false;

		if ( AppConfig.DEBUG ) Log.d( "PHONEBACKUP", "SMSTools exist a_Message_id=" + a_Message_id );
		
		// Unlike setAsRead, id 0 is still queried here. It is true only if the inbox row exists.
		if ( a_Message_id >= 0 &&  a_Context != null ) {
			Uri messageUri = Uri.withAppendedPath( SMS_INBOX_URI, String.valueOf( a_Message_id ) );
			
			Cursor result = a_Context.getContentResolver().query( messageUri,PERSON_PROJECTIONS, null, null, null );
			if( result != null ) {
				if( result.moveToFirst() == true ) {
					if ( AppConfig.DEBUG ) Log.d( "PHONEBACKUP", "SMSTools exist a_Message_id is present" );
					bRet = true;
				}
				result.close();
			}
		}

		if ( AppConfig.DEBUG ) Log.d( "PHONEBACKUP", "SMSTools exist return value bRet " + bRet );
		
		return bRet;
	}
}
