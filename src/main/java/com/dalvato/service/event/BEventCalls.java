/*
 * Mirrors the device call log into the app's event store as call events and keeps a stored date so
 * that each pass reads only calls newer than the last one stored. open(SharedPreferences) loads
 * that date, runs an initial import and then, if an observer was requested, listens for call-log
 * changes. Each change notification goes through ChangeObserver, which waits on a background
 * thread so that bursts of notifications lead to a single refreshCall. refreshCall turns each
 * cursor row into a TEvent, reports progress and contact activity to the manager, and advances the
 * stored date. saveSettings writes that date back to the manager's preferences.
 */
package com.dalvato.service.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.tools.Utils;

public class BEventCalls 
{
	// Misc.
	private static final String TAG = "BEventCalls - ";

	// Settings
	public static final String SETTINGS_CALL_LAST_REFRESH = "LastCallRefreshDate";

	private static final String[] CALL_LOGS_PROJECTION = new String[] 
			{ 
		android.provider.CallLog.Calls._ID, 
		android.provider.CallLog.Calls.DATE, 
		android.provider.CallLog.Calls.NUMBER, 
		android.provider.CallLog.Calls.TYPE,
		android.provider.CallLog.Calls.DURATION,
		android.provider.CallLog.Calls.NEW };

	/**
	 * These indexes must match the positions in CALL_LOGS_PROJECTION; _ID sits at 0 and is read by
	 * no index here.
	 */
	private static final int DATE_COLUMN_INDEX     = 1;
	private static final int NUMBER_COLUMN_INDEX   = 2;
	private static final int TYPE_COLUMN_INDEX     = 3;
	private static final int DURATION_COLUMN_INDEX = 4;
	private static final int NEW_COLUMN_INDEX      = 5;

	private static final long REFRESH_DELAY_AFTER_NOTIFICATION = 
		5 * DateUtils.SECOND_IN_MILLIS;

	public static final String  MSISDN_UNKNOWN    = "-1";
	public static final String  MSISDN_HIDDEN     = "-2";

	/**
	 * Context
	 */
	protected Context              mContext;
	/**
	 * When null, as with the one-argument constructor, no progress, UI or incoming-call callbacks
	 * are made, and saveSettings() only logs an error.
	 */
	protected BEventsManager.INewEvent mIManager;

	/**
	 * Observers
	 */
	private ChangeObserver	       mCallObserver;
	/**
	 * Tracked separately so that close() unregisters only an observer that open() actually
	 * registered.
	 */
	private boolean                mCallObserverRegistered = false;
	private ContactAccess          mContactAccess;

	/**
	 * Execution
	 */
	protected long                     mLastCallRefreshDate;

	/**
	 * When true, refreshCall skips rows whose number Utils.isEmailAdr accepts.
	 */
	private boolean mNormalizedMsisdnOnly = false;

	/**
	 * Observer
	 */
	private class ChangeObserver extends ContentObserver implements Runnable
	{
		/**
		 * mLastEvent is set only when a wait starts, so the 2.5 s test in launchWithDelay measures
		 * time since the first notification of a burst, not since the latest one.
		 */
		private long    mLastEvent;
		private int     mCptEvent;
		private boolean mWaiting;
		private boolean mCancelEvent;

		public ChangeObserver() 
		{
			// A Handler built with no arguments uses the constructing thread's looper, so onChange
			// runs on that thread.
			super(new Handler());
		}

		@Override
		public boolean deliverSelfNotifications() 
		{
			return false;
		}

		@Override
		public void onChange(boolean selfChange) 
		{
			if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "onChange");
			launchWithDelay();
		}

		// *****************************************************************************************************************
		// Delay the real recovery so that close notifications are grouped in a single refresh
		private void launchWithDelay()
		{
			mCancelEvent = false;
			// Example: a first notification at 0 s starts the thread with a count of 1. One at 1 s
			// only logs. One at 3 s raises the count to 2, so the thread sleeps until 10 s instead
			// of 5 s before refreshing.
			if (mWaiting)
			{
				long now = System.currentTimeMillis();
				if (now - mLastEvent > DateUtils.SECOND_IN_MILLIS * 2.5)
				{
					mCptEvent++;
					if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "launchWithDelay, add a delay");
				}
				else
					if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "launchWithDelay, we wait for a sync");
			}
			else
			{
				mLastEvent = System.currentTimeMillis();
				mCptEvent  = 1;
				mWaiting   = true;

				Thread oThread = new Thread(this, "refresh calls");
				oThread.setPriority(Thread.MIN_PRIORITY);
				oThread.start();
			}
		}

		/**
		 * Sleeps 5 s per pending count, then runs a non-initial refresh. Missed calls found here
		 * are marked read and may trigger manageIncomingProcess.
		 */
		public void run()
		{
			if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "launchWithDelay.run, cptEvent = " + mCptEvent);
			while(!mCancelEvent && mCptEvent > 0)
			{
				try
				{
					Thread.sleep(DateUtils.SECOND_IN_MILLIS * 5);
				}
				catch (Exception ex)
				{
					Log.e("PHONEBACKUP_SRV", TAG + "launchWithDelay.run, exception = " + ex);
				}

				mCptEvent--;
				if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "launchWithDelay.run, cptEvent = " + mCptEvent);
			}

			int count = refreshCall(mContext, false);
			// Persists the advanced refresh date right away, so a restart does not re-import these
			// calls.
			saveSettings();
			mCancelEvent = false;
			// Clearing mWaiting last lets the next notification start a new thread.
			mCptEvent    = 0;
			mLastEvent   = 0;
			mWaiting     = false;

			if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "refresh events, count = " + count);
			// The UI is refreshed only when at least one row was stored.
			if (count > 0 && mIManager != null)
				mIManager.updateUI();

		}
	}

	public BEventCalls(Context a_Context)
	{
		mContext = a_Context;
		mContactAccess = ContactAccessFactory.create(a_Context);
	}

	/**
	 * Passing false for a_bObserver leaves mCallObserver null, so open() never registers for
	 * call-log changes.
	 */
	public BEventCalls(Context a_Context, BEventsManager.INewEvent a_Manager, boolean a_bObserver, boolean bNormalizedMsisdnOnly)
	{
		mContext =  a_Context;
		mIManager = a_Manager;
		mNormalizedMsisdnOnly = bNormalizedMsisdnOnly;
		if (a_bObserver)
			mCallObserver = new ChangeObserver();

		mContactAccess = ContactAccessFactory.create(a_Context);
	}

	// *********************************************************************************************************************
	// Open
	public void open(SharedPreferences a_Settings)
	{
		mLastCallRefreshDate = a_Settings.getLong(SETTINGS_CALL_LAST_REFRESH, 0);
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "open, " + mLastCallRefreshDate);

		// The initial pass runs before registration, so calls already in the log are imported as
		// initial, with missed calls unread and no incoming-call handling.
		refreshCall(mContext, true);
		if (mCallObserver != null) 
		{
			// Passing true for notifyForDescendants also reports changes to individual call rows
			// under the URI.
			mContext.getContentResolver().registerContentObserver(android.provider.CallLog.Calls.CONTENT_URI, true, mCallObserver);
			mCallObserverRegistered = true;
		}
	}

	public void open(long a_StartDate, boolean a_Older)
	{
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "open, a_StartDate " + a_StartDate + " a_Older " + a_Older);

		// Because a start date other than -1 is passed, this range import never changes
		// mLastCallRefreshDate.
		refreshCall(mContext, true, a_StartDate, a_Older);
	}

	// *********************************************************************************************************************
	// Close
	public void close()
	{
		if (mCallObserver != null)
		{
			if (mCallObserverRegistered)
			{
				mContext.getContentResolver().unregisterContentObserver(mCallObserver);
				mCallObserverRegistered = false;
			}
			// Dropping the observer means a later open(SharedPreferences) will not register one
			// again.
			mCallObserver = null;
		}
	}

	// *********************************************************************************************************************
	// SaveSettings 
	public void saveSettings()
	{
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "saveSettings");
		if (mIManager != null)
		{
			SharedPreferences oSettings = mContext.getSharedPreferences(mIManager.getPreferredName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor oEditor = oSettings.edit();
			saveSettings(oEditor);
			// commit() writes synchronously on the calling thread, which here is either the
			// refresh thread or the caller.
			oEditor.commit();
		}
		else
			Log.e("PHONEBACKUP_SRV", TAG + "saveSettings getManageNewEvent NULL");
	}

	public void saveSettings(SharedPreferences.Editor a_Editor)
	{
		// Only stages the value; the caller must commit or apply the editor.
		a_Editor.putLong(SETTINGS_CALL_LAST_REFRESH, mLastCallRefreshDate);
	}

	// *********************************************************************************************************************
	// RefreshCall

	private int refreshCall(Context a_Context, boolean bInitialProcess)
	{
		return refreshCall(a_Context, bInitialProcess, -1, false);
	}

	private int refreshCall(Context a_Context, boolean bInitialProcess, long a_StartDate, boolean a_Older)
	{
		// When no row is stored (no cursor, no match, or every row skipped), lDate stays 0 and the
		// stored date is kept: a call in progress is written later with its earlier start date.
		long		  lDate = 0;
		boolean		  bNotify = false;

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "refreshCall");

		//Get all call since the last refresh date
		String         selection;
		String[]       selectionArgs;
		int            recordCount = 0;

		// Default refreshes take calls strictly after the date, so a row whose date equals the
		// stored date is not imported twice. Older imports take calls at or before the given date.
		if (!a_Older)
			selection = android.provider.CallLog.Calls.DATE + ">?";
		else
			selection = android.provider.CallLog.Calls.DATE + "<=?";

		// -1 acts as the marker for "use the stored refresh date".
		if(a_StartDate == -1)
			selectionArgs = new String[] { Long.toString(mLastCallRefreshDate) };
		else
			selectionArgs = new String[] { Long.toString(a_StartDate) };

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "refreshCall selection = "  + selection + " selectionArgs = " + selectionArgs.toString());

		Cursor c = a_Context.getContentResolver().query(
				android.provider.CallLog.Calls.CONTENT_URI, CALL_LOGS_PROJECTION,
				selection,
				selectionArgs,
				android.provider.CallLog.Calls.DATE + " ASC");
		
		if (c != null)
		{
			// The count includes rows that are later skipped, so progress may end below this
			// total.
			if (mIManager != null)
				mIManager.onImportStart(c.getCount());
			
			// Ascending date order makes the last stored row the newest, and lDate relies on that.
			while (c.moveToNext())
			{
				String  msisdn = c.getString(NUMBER_COLUMN_INDEX);

				// if the msisdn is not normalized and sync of emial is disabled then the message is skipped
				if (mNormalizedMsisdnOnly && Utils.isEmailAdr(msisdn))
				{
					Log.e("PHONEBACKUP_SRV", TAG + "refreshCall skip this item due to msisdn = " + msisdn);
					continue;
				}				
				//Get the call date
				lDate = c.getLong(DATE_COLUMN_INDEX);

				// Value used several times
				int iType = c.getInt(TYPE_COLUMN_INDEX);
				//type : Incoming, Outgoing ou missing
				long lDuration = c.getLong(DURATION_COLUMN_INDEX);

				//Get the ContactId
				ContactHandle contactHandle = mContactAccess.getContactHandleWithPhoneNumber(msisdn);

				TEvent  oEvent = new TEvent();
				// Call event type
				oEvent.Type      = 100;

				// Read flag taken from the "new" column of the call log
				int iNew = c.getInt(NEW_COLUMN_INDEX);
				oEvent.Read      = iNew > 0 ? 1 : 0;

				//*************************************
				//Setting for the event status
				if (iType == android.provider.CallLog.Calls.MISSED_TYPE)
				{
					// Status is 3 for missed, 1 for incoming and 4 for any other type, outgoing
					// included.
					oEvent.Status    = 3;
					if(bInitialProcess)
					{
						oEvent.Read      = 0;
					}
					else
					{
						//If it's not the initial process, the call is already read
						oEvent.Read              = 1; 
					}
				}
				else if (iType == android.provider.CallLog.Calls.INCOMING_TYPE)
				{
					oEvent.Status    = 1;
					oEvent.Read             = 0;
				}
				else
				{
					oEvent.Status    = 4;                                
					oEvent.Read             = 0;
				}
				//*************************************
				
				oEvent.Priority	         = 3;
				oEvent.ContactId         = contactHandle.ContactId;
				oEvent.RawContactId      = contactHandle.RawContactId;
				oEvent.ContactLookupKey  = contactHandle.LookupKey;
				oEvent.Msisdn            = msisdn;
				oEvent.Modified          = lDate;
				oEvent.Begin             = lDate;
				oEvent.Created           = lDate;
				oEvent.LParam            = lDuration;
				// The merge id is built from both the contact id and the number.
				oEvent.sMergeId          = TEvent.createMergeId(contactHandle.ContactId, msisdn);

				/* Show notification for the last event */
				 if ( c.isLast() ) {
                     bNotify = true;
                     if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "refreshCall set the notification");
				 }
				
				// add parameter for notification
				oEvent.insertInDatabase(mContext, bNotify);

				/*
				 * Just for missing call
				 * To know if the call is consulted 
				 */
				
				if (iType == android.provider.CallLog.Calls.MISSED_TYPE) {
					// Incoming handling is triggered only for a call that is still flagged new,
					// belongs to a known contact and arrives after the initial pass.
					if (contactHandle.ContactId > 0 && iNew > 0) {
						if(bInitialProcess == false && mIManager != null) {
							mIManager.manageIncomingProcess(contactHandle, msisdn);
						}
					}
				}
				
				/*
				 * Just for incoming call without duration
				 * To know if the call is consulted
				 */
				if (iType == android.provider.CallLog.Calls.INCOMING_TYPE) {
					// An incoming call counts here only with zero duration; an answered call with
					// a duration is excluded.
					if(lDuration == 0 && contactHandle.ContactId > 0 && iNew > 0) {
						if(bInitialProcess == false && mIManager != null){
							mIManager.manageIncomingProcess(contactHandle, msisdn);
						}
					}
				}
				
				 if(mIManager != null){
					 mIManager.onProgress(1);
                     // The conversation count is raised only when a raw contact was resolved.
                     if (contactHandle.RawContactId > 0)
					    mIManager.increaseNumberofConversation(contactHandle);
				}

				recordCount++;
			}
			c.close();
		}

		if (a_StartDate == -1)
		{
			// The date only moves forward. Example: stored 1000 and rows dated 1200 and 1500 give
			// 1500, so the next default query asks for DATE > 1500.
			if (lDate > mLastCallRefreshDate)
				mLastCallRefreshDate = lDate;
		}
		
		return recordCount;
	}

	/**
	 * Callbacks for import progress: the row total at start, increments while rows are processed,
	 * and an end signal.
	 */
	public interface ICallImportObserver{

		public void onImportStart(int count);
		
		public void onProgress(int count);
		
		public void onImportEnd();
		
	}
}
