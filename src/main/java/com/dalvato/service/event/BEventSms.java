/*
 * Imports SMS messages from the device inbox and sent folders into the app's event store as TEvent
 * records, and keeps that import current. open reads the last refresh dates, purges events whose
 * source message is gone, imports inbox rows and then sent rows, and can register content
 * observers that close later unregisters. The two refresh methods share the date cursors
 * mLastInboxRefreshDate and mLastSentRefreshDate. Only the incremental path, with start date -1,
 * moves those cursors forward, and saveSettings persists them. ChangeObserver folds bursts of SMS
 * notifications into one delayed background refresh, and the manager callbacks report counts,
 * progress and when the UI should update.
 */
package com.dalvato.service.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.tools.SmsTools;

import java.util.ArrayList;

public class BEventSms
{
	private final static String LOG_TAG = "PHONEBACKUP_SRV";
	private final static String TAG = "BEventSms - ";
	
	protected Context mContext;
	protected BEventsManager.INewEvent mIManager;
	
	private ContactAccess mContactAccess;
	private boolean mNormalizedMsisdnOnly;
	private boolean mSyncAfterImport;
	private boolean mCheckItemDeleted;
	private ChangeObserver mSmsObserver;
	
	private boolean mSmsObserverRegistered = false;
	/**
	 * Stays null when no filter string is given, and filterItem then lets every number through.
	 */
	private ArrayList<String> mArrayListOriginatorFilter = null;
	private CheckDeletedItemObserver mCheckDeletedItemObserver;
	
	public static final String SETTINGS_INBOX_LAST_REFRESH = "LastInboxRefreshDate";
	public static final String SETTINGS_SENT_LAST_REFRESH = "LastSentRefreshDate";

	
	protected long mLastInboxRefreshDate;
	protected long mLastSentRefreshDate;
	
    private static final long REFRESH_DELAY_AFTER_NOTIFICATION = 5000;

	/**
	 * Builds an instance with no manager, no observers, no filter and every flag false, so
	 * saveSettings() on it only logs an error.
	 */
	public BEventSms(Context a_Context)
	{
		mContext = a_Context;
		mContactAccess = ContactAccessFactory.create(a_Context);
	}
	
	public BEventSms(Context a_Context, BEventsManager.INewEvent a_Manager, boolean a_bObserver, 
			boolean bNormalizedMsisdnOnly, boolean a_SyncAfterImport, boolean a_CheckItemDeleted,
			  String a_ArrayListOriginatorFilter)
	{
		mContext = a_Context;
		mIManager = a_Manager;
		mNormalizedMsisdnOnly = bNormalizedMsisdnOnly;
		mSyncAfterImport = a_SyncAfterImport;
		mCheckItemDeleted = a_CheckItemDeleted;
		
		// Splits the filter on ';'. For example "SHOP;BANK" becomes ["SHOP","BANK"] and "a;;b"
		// becomes ["a","","b"]. String.split drops trailing empty entries, and filterItem skips
		// any empty entry left in the middle.
		if(!TextUtils.isEmpty(a_ArrayListOriginatorFilter)){
			String[] SmsOriginator = a_ArrayListOriginatorFilter.split(";");
	        
			if(SmsOriginator != null && SmsOriginator.length > 0){
				mArrayListOriginatorFilter = new ArrayList<String>(SmsOriginator.length);
				for(int i=0; i<SmsOriginator.length; i++){
					mArrayListOriginatorFilter.add(SmsOriginator[i]);
				}
			}
		}
		// The observers are only created here, so open can register them. The Handler inside each
		// one binds to the calling thread's Looper, so with a_bObserver true this constructor must
		// run on a thread that has one.
		if (a_bObserver)
		{
			// listen to SMS changes
			mSmsObserver = new ChangeObserver();
			if (mCheckItemDeleted)
			{
				mCheckDeletedItemObserver = new CheckDeletedItemObserver();
			}
		}
		mContactAccess = ContactAccessFactory.create(a_Context);
	}

	/**
	 * A missing key reads as 0, so the first open passes 0 as the start date to both searches.
	 * Both refresh calls below use the -1 path, which advances the stored dates.
	 */
	public void open(SharedPreferences a_Settings)
	{
		// next sync start from source table and take all messages after.
		// restore all the values
		mLastInboxRefreshDate = a_Settings.getLong(SETTINGS_INBOX_LAST_REFRESH, 0);
		mLastSentRefreshDate = a_Settings.getLong(SETTINGS_SENT_LAST_REFRESH, 0);
		if (AppConfig.DEBUG)
			Log.d(LOG_TAG,  TAG + "open, " + mLastInboxRefreshDate + "/" + mLastSentRefreshDate);
		
		// check all item to be deleted
		checkDeletedItems();
		
		int iEventCount = refreshInboxSms(mContext);

        if (mIManager != null) {
            mIManager.onImportStep();
        }
        
		iEventCount += refreshSentSms(mContext);
		
		// Registration comes after the initial import, so only changes made after that import
		// trigger the observers. The deletion observer watches the conversation URI and the change
		// observer watches the SMS URI, both including descendants.
		if (mSmsObserver != null)
		{
			if (mCheckDeletedItemObserver != null)
			{
				mContext.getContentResolver().registerContentObserver(SmsTools.SMS_CONVERSATION_URI, true, mCheckDeletedItemObserver);
			}
			
	        mContext.getContentResolver().registerContentObserver(SmsTools.SMS_URI, true, mSmsObserver);
	        mSmsObserverRegistered = true;
		}

		// if sync after import is finished is set
		if (mSyncAfterImport && iEventCount > 0 && mIManager != null)
		{
			if (AppConfig.DEBUG)
				Log.d(LOG_TAG,  TAG + "import finished, launching sync if enabled");
			mIManager.updateUI();
		}
	}

	/**
	 * Imports from a caller-given date in the direction set by a_Older. No observers are
	 * registered and the stored refresh dates stay unchanged, unless a_StartDate is -1, which the
	 * refresh methods treat as the incremental case.
	 */
	public void open(long a_StartDate, boolean a_Older)
	{
		if (AppConfig.DEBUG)
			Log.d(LOG_TAG,  TAG + "open, a_StartDate " + a_StartDate + " a_Older " + a_Older);
		
		// check all item to be deleted
		checkDeletedItems();
		
		int iEventCount = refreshInboxSms(mContext, a_StartDate, a_Older);

        if (mIManager != null) {
            mIManager.onImportStep();
        }
        
		iEventCount += refreshSentSms(mContext, a_StartDate, a_Older);
		
		// if sync after import is finished is set
		if (mSyncAfterImport && iEventCount > 0 && mIManager != null)
		{
			if (AppConfig.DEBUG)
				Log.d(LOG_TAG, TAG + "import finished, launching sync if enabled");
			
			mIManager.updateUI();
		}
	}
	
	/**
	 * Observers are only unregistered if open registered them. Both fields are then nulled, so a
	 * later open(SharedPreferences) on this instance skips registration.
	 */
	public void close()
	{
		if (mSmsObserver != null)
		{
			if (mSmsObserverRegistered)
			{
				mContext.getContentResolver().unregisterContentObserver(mSmsObserver);
				if (mCheckDeletedItemObserver != null)
				{
					mContext.getContentResolver().unregisterContentObserver(mCheckDeletedItemObserver);
				}
				mSmsObserverRegistered = false;
			}
			mSmsObserver = null;
			mCheckDeletedItemObserver = null;
		}
	}
	
	/**
	 * Writes to the preferences file named by the manager in mode 0 and commits synchronously.
	 * Without a manager, nothing is written.
	 */
	public void saveSettings()
	{
		if (AppConfig.DEBUG)
			Log.d(LOG_TAG,  TAG + "saveSettings");
		
		if (mIManager != null)
		{
			// save the last refresh dates.
			SharedPreferences pref = mContext.getSharedPreferences(mIManager.getPreferredName(), 0);
			SharedPreferences.Editor editor = pref.edit();
			saveSettings(editor);
			editor.commit();
		}
		else
		{
			Log.e(LOG_TAG,  TAG + "saveSettings getManageNewEvent NULL");
		}		
	}
	
	public void saveSettings(SharedPreferences.Editor a_Editor)
	{
		// save the refresh date to get only new sync.
		a_Editor.putLong(SETTINGS_INBOX_LAST_REFRESH, mLastInboxRefreshDate);
		a_Editor.putLong(SETTINGS_SENT_LAST_REFRESH, mLastSentRefreshDate);
	}

	// columns used: 0 Id, 2 Msisdn, 3 date, 6 body
    private int refreshSentSms(Context a_Context)
    {
    	return refreshSentSms(a_Context, -1, false);
    }
    
    /**
     * A start date of -1 means resume after mLastSentRefreshDate. Any other value is a one-off
     * range query that leaves the cursor date alone. Returns the number of events inserted, which
     * can be lower than the cursor count because filtered rows are skipped.
     */
    private int refreshSentSms(Context a_Context, long a_StartDate, boolean a_Older)
    {
    	String sMsisdn;
    	
		int ItemCount = 0;
    	long lRefreshDate = 0;
		boolean bNotify = false;

		if (AppConfig.DEBUG)
			Log.d(LOG_TAG, TAG + "refreshSentSms");
		
    	Cursor oCursor = null;
    	
    	if (a_StartDate == -1)
    		oCursor = SmsTools.searchSentByDate(a_Context, mLastSentRefreshDate);
    	else
    		oCursor = SmsTools.searchSentByDate(a_Context, a_StartDate, a_Older);
    		
    	if (oCursor != null)
    	{
    		if (mIManager != null)
    		{
    			mIManager.onImportSent(oCursor.getCount());
    		}

    		while (oCursor.moveToNext())
    		{
    			sMsisdn = oCursor.getString(2);
    			// The date is read before filtering, so filtered rows also move lRefreshDate.
    			// After the loop it holds the last row's date.
    			lRefreshDate = oCursor.getLong(3);
    			
    			if (!filterItem(sMsisdn))
    			{
	    			ContactHandle oContactHandle = mContactAccess.getContactHandleWithPhoneNumber(sMsisdn);
	
	    			TEvent oEvent = new TEvent();
	    			oEvent.Type = 101;
	    			oEvent.Read = 0;
	    			oEvent.Status = 2;
	    			oEvent.Priority = 3;
	    			
	    			oEvent.ContactId = oContactHandle.ContactId;
	    			oEvent.RawContactId = oContactHandle.RawContactId;
	    			oEvent.ContactLookupKey = oContactHandle.LookupKey;
	
	    			oEvent.Msisdn = sMsisdn;
	    			oEvent.Begin = lRefreshDate;
	    			oEvent.Data = oCursor.getString(6);
	    			oEvent.Modified = lRefreshDate;
	    			oEvent.Created = lRefreshDate;
	    			oEvent.sMergeId = TEvent.createMergeId(oContactHandle.ContactId, sMsisdn);
	    			oEvent.ExId = oCursor.getLong(0);
	    			
	    			// set notification if we are over the last item, notify contentresolver.
	    			if (oCursor.isLast())
	    			{
						bNotify = true;
						if (AppConfig.DEBUG)
							Log.d(LOG_TAG, TAG + "refreshSentSms set the notification");
					}
	    			oEvent.insertInDatabase(mContext, bNotify);
	    			ItemCount++;
	    			
	    			if (mIManager != null)
	    			{
	    				mIManager.onProgress(1);
		    			
		    			// Only numbers that resolve to a known contact (ContactId above 0) add to
		    			// the conversation count.
		    			if (oContactHandle.ContactId > 0)
		    			{
		    				mIManager.increaseNumberofConversation(oContactHandle);
		    			}
	    			}
    			}
    		}
    		
    		oCursor.close();
    		
    		// save the last sync
    		if (a_StartDate == -1 && lRefreshDate > mLastSentRefreshDate)
    			mLastSentRefreshDate = lRefreshDate;
    	}
    	else
    	{
    		if (AppConfig.DEBUG)
    			Log.d(LOG_TAG, TAG + "refreshSentSms cursor is null");
    		ItemCount = 0;
    	}
    	
    	return ItemCount;
    }
    
    // columns used: 0 Id, 2 Msisdn, 3 date, 4 read, 6 body
    private int refreshInboxSms(Context a_Context)
    {
    	return refreshInboxSms(a_Context, -1, false);
    }
    
    /**
     * Mirrors refreshSentSms, with the inbox date cursor and the read column, and the same -1
     * convention for the start date.
     */
    private int refreshInboxSms(Context a_Context, long a_StartDate, boolean a_Older)
    {
    	String sMsisdn;
    	
		int ItemCount = 0;
    	long lRefreshDate = 0;
		boolean bNotify = false;

		if (AppConfig.DEBUG)
			Log.d(LOG_TAG, TAG + "refreshInboxSms");
			
    	Cursor oCursor = null;
    	
    	if (a_StartDate == -1)
    		oCursor = SmsTools.searchInboxByDate(a_Context, mLastInboxRefreshDate);
    	else
    		oCursor = SmsTools.searchInboxByDate(a_Context, a_StartDate, a_Older);
    		
    	if (oCursor != null)
    	{
    		if (mIManager != null)
    		{
    			mIManager.onImportInbox(oCursor.getCount());
    		}
    		
    		while (oCursor.moveToNext())
    		{
    			sMsisdn = oCursor.getString(2);
    			lRefreshDate = oCursor.getLong(3);
    			
    			// in fillter list 
    			if (!filterItem(sMsisdn))
    			{
	    			ContactHandle oContactHandle = mContactAccess.getContactHandleWithPhoneNumber(sMsisdn);
	
	    			TEvent oEvent = new TEvent();
	    			oEvent.Type = 101;
	    			int iRead = oCursor.getInt(4);
	    			// Maps the provider's read column: a value above 0 stores Read = 0, and 0
	    			// stores Read = 1.
	    			oEvent.Read = iRead > 0 ? 0 : 1;
	    			oEvent.Status = 1;
	    			oEvent.Priority = 3;
	    			
	    			oEvent.ContactId = oContactHandle.ContactId;
	    			oEvent.RawContactId = oContactHandle.RawContactId;
	    			oEvent.ContactLookupKey = oContactHandle.LookupKey;
	
	    			oEvent.Msisdn = sMsisdn;
	    			oEvent.Begin = lRefreshDate;
	    			oEvent.Data = oCursor.getString(6);
	    			oEvent.Modified = lRefreshDate;
	    			oEvent.Created = lRefreshDate;
	    			oEvent.sMergeId = TEvent.createMergeId(oContactHandle.ContactId, sMsisdn);
	    			oEvent.ExId = oCursor.getLong(0);
	    			
	    			// set notification if we are over the last item, notify contentresolver.
	    			if (oCursor.isLast())
	    			{
						bNotify = true;
						if (AppConfig.DEBUG)
							Log.d(LOG_TAG, TAG + "refreshInboxSms set the notification");
					}
	    			oEvent.insertInDatabase(mContext, bNotify);
	    			ItemCount++;

    				if (mIManager != null)
    				{
		    			mIManager.onProgress(1);

		    			if (oContactHandle.ContactId > 0)
		    			{
		    				mIManager.increaseNumberofConversation(oContactHandle);
		    			}
    				}
    			}
    		}
    		
    		oCursor.close();
    		
    		// save the last sync date
    		if (a_StartDate == -1 && lRefreshDate > mLastInboxRefreshDate)
    			mLastInboxRefreshDate = lRefreshDate;
    	}
    	else
    	{
    		if (AppConfig.DEBUG)
    			Log.d(LOG_TAG, TAG + "refreshInboxSms cursor is null");
    		ItemCount = 0;
    	}
    	
    	return ItemCount;
    }
    
    /**
     * Debounces SMS change notifications. The first one starts a low-priority thread, later ones
     * may extend its wait, and the thread then runs one full purge and refresh.
     */
    private class ChangeObserver extends ContentObserver implements Runnable
    {
		private boolean mCancelEvent;
		private int mCptEvent;
		/**
		 * Time of the notification that started the current wait. It is not updated by later
		 * notifications.
		 */
		private long mLastEvent;
		private boolean mWaiting;
		
		public ChangeObserver()
		{
			super(new Handler());
		}
		
		public boolean deliverSelfNotifications()
		{
			return false;
		}
		
		public void onChange(boolean selfChange)
		{
			if (AppConfig.DEBUG)
				Log.v(LOG_TAG, TAG + "onChange");
			
			launchWithDelay();
		}
		
		/**
		 * The first notification records the time, sets the counter to 1 and starts the thread.
		 * While waiting, a notification more than 2500 ms after that start adds one more 5000 ms
		 * sleep, and an earlier one is absorbed. Example: notifications at 0, 1000 and 3000 ms
		 * give a counter of 2, so the refresh runs after about 10 s.
		 */
		private void launchWithDelay()
		{
			// we delay the event because of the notification.
			mCancelEvent = false;
			if (mWaiting)
			{
				long now = System.currentTimeMillis(); 
				if (now - mLastEvent > (REFRESH_DELAY_AFTER_NOTIFICATION / 2))
				{
					mCptEvent++;
					if (AppConfig.DEBUG)
						Log.v(LOG_TAG, TAG + "launchWithDelay, add a delay");
				}
				else
				{
					if (AppConfig.DEBUG)
						Log.v(LOG_TAG, TAG + "launchWithDelay, we wait for a sync");
				}
			}
			else
			{
				mLastEvent = System.currentTimeMillis();
				mCptEvent = 1;
				mWaiting = true;
				Thread oThread = new Thread(this, "refresh SMS");
				oThread.setPriority(Thread.MIN_PRIORITY);
				oThread.start();
			}
		}

		public void run()
		{
			int iEventCount = 0;
			
			if (AppConfig.DEBUG)
				Log.v(LOG_TAG, TAG + "launchWithDelay.run, cptEvent = " + mCptEvent);
			
			// Each pass sleeps 5000 ms and then decrements. Notifications arriving during a sleep
			// raise mCptEvent, so the loop runs again.
			while (!mCancelEvent && mCptEvent > 0)
			{
				try
				{
					Thread.sleep(REFRESH_DELAY_AFTER_NOTIFICATION);
				}
				catch (Exception a_Exception)
				{
					Log.e(LOG_TAG, TAG + "launchWithDelay.run, exception = " + a_Exception);
				}
				
				mCptEvent--;
				if (AppConfig.DEBUG)
					Log.v(LOG_TAG, TAG + "launchWithDelay.run, cptEvent = " + mCptEvent);
			}
			
			// check all item to be deleted
			checkDeletedItems();
			
			iEventCount = refreshInboxSms(mContext);
			iEventCount += refreshSentSms(mContext);

			// save the refresh date to get only new sync.
			saveSettings();
			
			// Clearing mWaiting last lets the next notification start a new thread.
			mCancelEvent = false;
			mCptEvent = 0;
			mLastEvent = 0;
			mWaiting = false;
			
			if (AppConfig.DEBUG)
				Log.v(LOG_TAG, TAG + "refresh events, count = " + iEventCount);
			
			if (iEventCount > 0 && mIManager != null)
			{
				mIManager.updateUI();
			}
		}
    }
    
    /**
     * Runs the deleted-item purge on a new low-priority thread for every conversation change, with
     * no delay or batching.
     */
    private class CheckDeletedItemObserver extends ContentObserver implements Runnable
    {
		public CheckDeletedItemObserver()
		{
			super(new Handler());
		}
		
		public boolean deliverSelfNotifications()
		{
			return false;
		}
		
		public void onChange(boolean selfChange)
		{
			if (AppConfig.DEBUG)
				Log.v(LOG_TAG, TAG + " CheckDeletedItemObserver onChange");
			
			Thread oThread = new Thread(this, "CheckDeletedItem SMS");
			oThread.setPriority(Thread.MIN_PRIORITY);
			oThread.start();
		}

		public void run()
		{
			if (AppConfig.DEBUG)
				Log.v(LOG_TAG, TAG + "CheckDeletedItemObserver.run, cptEvent");
			
			// check all item to be deleted
			checkDeletedItems();
		}
    }
    
    /**
	 * Removes the SMS events whose source item was deleted, if enabled.
	 */
	protected void checkDeletedItems( )
	{
		if (mCheckItemDeleted)
		{
			if (AppConfig.DEBUG)
				Log.d(LOG_TAG, TAG + "checkDeletedItems");

			TEvent.removeEventDeleted(mContext, 101);
		}
	}
	
	/**
	 * Returns true to skip a number when any non-empty filter entry is a substring of it. Example:
	 * with filter "BANK", "MYBANK" is skipped. Empty or null numbers, and an absent or empty
	 * filter, are never skipped.
	 */
	protected boolean filterItem(String a_Msisdn)
	{
		boolean bFilter = false;
		
		if(!TextUtils.isEmpty(a_Msisdn) && mArrayListOriginatorFilter != null && !mArrayListOriginatorFilter.isEmpty())
		{
			if (AppConfig.DEBUG)
				Log.d(LOG_TAG, TAG + "filterItem a_Msisdn" + a_Msisdn);
			for(int i= 0; i< mArrayListOriginatorFilter.size(); i++)
			{
				String strTemp = mArrayListOriginatorFilter.get(i);
				if (AppConfig.DEBUG)
					Log.d(LOG_TAG, TAG + "filterItem compare with " + strTemp);
				
				if(!TextUtils.isEmpty(strTemp) && a_Msisdn.contains(strTemp))
				{
					bFilter = true;
					if (AppConfig.DEBUG)
						Log.d(LOG_TAG, TAG + "filterItem TRUE");
					break;
				}
			}
		}
		
		return bFilter;
	}
	
	/**
	 * Only moves the sent cursor forward, and saves right away through saveSettings(). An older or
	 * equal date is ignored without saving.
	 */
	public void setLastSentRefreshDate(long a_RefreshDate)
	{
		if (a_RefreshDate > mLastSentRefreshDate)
		{
			// save the refresh date to get only new sync.
			mLastSentRefreshDate = a_RefreshDate;
			saveSettings();
		}
	}

}
