/*
 * Builds call and SMS event observers according to the service configuration, opens them on a
 * background thread, and stores their settings in private shared preferences. The preferences file
 * is named by the callback from getManageNewEvent. onCreate must run before onStart, because open
 * only opens the observers that onCreate created. onDestroy calls close, which stops them. open
 * and close are both synchronized on this instance and share the mbClosed and mbStarted flags. The
 * static helpers find, touch and insert rows in the event content provider.
 */
package com.dalvato.service.event;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * BEventsManager main class.
 */
public class BEventsManager extends BAbstractServiceComponent {
    /**
     * Tag for logging.
     */
    private static final String TAG = "BEventsManager - ";

    /**
     * SMS events.
     */
    protected BEventSms mEventSms;
    /**
     * Call events.
     */
    protected BEventCalls mEventCalls;
    /**
     * Manage events if service started.
     */
    private boolean mbStarted = false;
    /**
     * Set by close() so that an open() still pending afterwards does nothing.
     */
    private boolean mbClosed = false;

    /**
     * Context field.
     */
    protected Context mContext = null;

    /**
     * Action to refresh birthdays.
     */
    public static final String ACTION_REFRESH_BIRTHDAYS = "com.dalvato.sync.client.phonebackup.refreshbirthdays";

    /**
     * Callbacks for new event handling.
     */
    public static interface INewEvent {
        void onProgress(int progressValue);
        public void updateUI();
        public void manageIncomingProcess(ContactHandle contactHandle,String msisdn);
        public String getPreferredName();
        public void onImportStart(int messagesCount);
        public void onImportSent(int totalDone);
        public void onImportInbox(int totalDone);
        public void onImportStep();
        public void increaseNumberofConversation(ContactHandle contactHandle);
    }
    
    /**
     * Called at creation <ul> <li>Read and evaluate the call configurations
     * <li>Creates call observer <li>Creates SMS observer </ul>
     * {@inheritDoc} {@hide}
     */
    @Override
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams, Map shareObjects) {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "onCreate");

        mContext = (Context) serviceManager.getContext();
        // Clearing mbClosed here lets a later onStart open the observers again after an earlier
        // close.
        synchronized (this) {
            mbClosed = false;
        }

        // Boolean.parseBoolean returns false for a missing or non-"true" value, so an absent
        // ManageCall, ManageSMS or SyncAfterImport entry disables that feature.
        boolean manageCall = Boolean.parseBoolean(configParams.get("ManageCall"));
        boolean manageSms = Boolean.parseBoolean(configParams.get("ManageSMS"));
        boolean syncAfterImport = Boolean.parseBoolean(configParams.get("SyncAfterImport"));
        boolean bNormalizedMsisdnOnly = false;
        String param = configParams.get("NormalizedMsisdnOnly");
        if (param != null) {
            bNormalizedMsisdnOnly = Boolean.parseBoolean(param);
        }

        boolean bCheckItemDeleted = false;
        param = configParams.get("CheckItemDeleted");
        if (param != null) {
            bCheckItemDeleted = Boolean.parseBoolean(param);
        }

        if (manageCall) {
            // Each observer receives whatever getManageNewEvent returns at creation time, which is
            // null unless a subclass overrides that hook.
            mEventCalls = new BEventCalls(mContext, getManageNewEvent(), true, bNormalizedMsisdnOnly);
        } else {
            if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "onCreate call observer disabled");
        }

        if (manageSms) {
            mEventSms = new BEventSms(mContext, getManageNewEvent(), true, bNormalizedMsisdnOnly, syncAfterImport,
                                                bCheckItemDeleted, configParams.get("SMSOriginatorFilter"));
        } else {
            if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "onCreate sms observer disabled");
        }
    }
    /**
     * Hook for the new-event callback; returning null makes open and saveSettings log an error and
     * skip all preference work.
     */
    public INewEvent getManageNewEvent(){
    	return null;
    }

    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
    }

    @Override
    public void onDestroy() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "onDestroy");

        close();
    }

    @Override
    public void onStart(Object a_BundleParams) {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "onStart");
        // open runs on a new thread so onStart returns at once. If close has already run, open
        // sees mbClosed set and returns without starting anything.
        Thread t = new Thread() {
            @Override
            public void run() {
                open();
            }
        };
        t.start();
    }

    @Override
    public boolean isStarted() {
        // mbStarted becomes true as soon as open passes the mbClosed check, even when no callback
        // is available and nothing is opened.
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "isStarted mbStarted " + mbStarted);

        return mbStarted;
    }

    /**
     * Close node observer.
     */
    protected synchronized void close() {
        // The flags are set before the observers are released, and both references are nulled
        // afterwards. Later calls to open or saveSettings then skip the observers because of their
        // null checks.
        mbStarted = false;
        mbClosed = true;

        if (mEventCalls != null) {
            mEventCalls.close();
            mEventCalls = null;
        }

        if (mEventSms != null) {
            mEventSms.close();
            mEventSms = null;
        }
    }

    /**
     * Open node observer.
     */
    protected synchronized void open() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "loadSettings");
        if (mbClosed) {
            return;
        }

        // open and close share this object's lock, so an open running on the background thread
        // cannot interleave with close.
        mbStarted = true;
        if(getManageNewEvent() != null) {        	
	        String strPreferedName = getManageNewEvent().getPreferredName();
	        SharedPreferences settings = mContext.getSharedPreferences(strPreferedName, Context.MODE_PRIVATE);
	        // test database version
	        if (AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "loadSettings check ForceReloadEventDone settings");
	        int version = settings.getInt("version", -1);
	        // A forced reset happens only when the stored version is below PROVIDER_VERSION and
	        // the provider holds no events. For example, on first run the missing key reads as -1
	        // with zero events, so the reset is taken. The new version and the observers' current
	        // settings are committed before the observers read them.
	        if (version < EventProvider.PROVIDER_VERSION && TEvent.getEventCount(mContext) == 0) {
	            if (AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV", TAG + "loadSettings ForceReloadEventDone");
	
	            SharedPreferences.Editor editor = settings.edit();
	            editor.putInt("version", EventProvider.PROVIDER_VERSION);
	            if (mEventCalls != null) mEventCalls.saveSettings(editor);
	            if (mEventSms != null) mEventSms.saveSettings(editor);
	            editor.commit();
	        }
	        // Both observers open from the same SharedPreferences instance read above, so they see
	        // any reset just committed.
	        if (mEventCalls != null) mEventCalls.open(settings);
	        if (mEventSms != null) mEventSms.open(settings);
	
	        // Persists the observers' state again after they have opened, through a separate
	        // preferences lookup.
	        saveSettings();
        }else{
        	Log.e("PHONEBACKUP_SRV", TAG + "end open getManageNewEvent NULL");
        }
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "end open ");
    }

    /**
     * Save settings.
     */
    public void saveSettings() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "saveSettings");
        if(getManageNewEvent() != null) {
	
	        // The preferences file name must match the one used in open, since both come from
	        // getPreferredName.
	        SharedPreferences settings = mContext.getSharedPreferences(getManageNewEvent().getPreferredName(), Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	
	        if (mEventCalls != null) mEventCalls.saveSettings(editor);
	        if (mEventSms != null) mEventSms.saveSettings(editor);
	
	        // commit writes synchronously on the calling thread.
	        editor.commit();
        }else{
        	Log.e("PHONEBACKUP_SRV", TAG + "saveSettings getManageNewEvent NULL");
        }
    }
   
    /**
     * Provide persistent storage subcomponents.
     *
     * @return List list containing <b>ONLY</b> EventProvider
     */
    @Override
    public List<IDatabaseComponent> getDatabaseComponents() {
        // The list is sized for its single EventProvider entry.
        List<IDatabaseComponent> lDatabaseComponent = new ArrayList<IDatabaseComponent>(1);
        lDatabaseComponent.add(new EventProvider());
        return lDatabaseComponent;
    }

    /**
     * Get an event id.
     *
     * @param a_EventType type event
     * @param a_Status event current status
     * @param a_Uri xmpp uri
     * @return return event id
     */
    public static long getEvent(Context a_Context, int a_EventType, int a_Status, String a_Uri) {
        long id = 0;
        // The row must match the xmpp id, type and status together, and only the first row's id is
        // used. A return of 0 means no match or a null cursor.
        Cursor cur = a_Context.getContentResolver().query(
                Event.CONTENT_URI,
                new String[] {
                    "_id"
                },
                "_xmppid=? AND _type=? AND _status=?",
                new String[] {
                        a_Uri, String.valueOf(a_EventType), String.valueOf(a_Status)
                },
                null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                id = cur.getLong(0);
            }
            cur.close();
        }
        return id;
    }

    /**
     * Update an event, mainly date modified.
     *
     * @param a_Context application context
     * @param a_Id row id
     */
    static public void updateEvent(Context a_Context, long a_Id) {
        ContentValues values = new ContentValues(1);
        // Only the modification time changes; every other column of the row keeps its value.
        values.put("_modified", System.currentTimeMillis());
        a_Context.getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, a_Id), values, null, null);
    }

    /**
     * Store an event.
     *
     * @param a_Context application context
     * @param a_EventType type event
     * @param a_Service service type
     * @param a_DisplayName display name
     * @param a_Uri xmpp uri
     * @param a_Msisdn msisdn
     * @param a_ContactHandle contact handle
     */
    static public void newEvent(Context a_Context, int a_EventType, int a_Service, String a_DisplayName, String a_Uri, String a_Msisdn,
            ContactHandle a_ContactHandle) {

        ContentValues values = new ContentValues(15);
        long modified = System.currentTimeMillis();

        // A null handle is replaced by an empty one, so the contact field reads below never
        // dereference null.
        if (a_ContactHandle == null) {
            a_ContactHandle = ContactAccessFactory.createEmpty();
        }

        values.put("_type", a_EventType);
        // Every event inserted here starts with the same fixed status and priority and is marked
        // unread.
        values.put("_status", 6);
        values.put("_read", 0);
        values.put("_priority", 3);
        values.put("_contactid", a_ContactHandle.ContactId);
        values.put("_contactlookupkey", a_ContactHandle.LookupKey);
        values.put("_rawcontactid", a_ContactHandle.RawContactId);
        values.put("_msisdn", a_Msisdn);
        values.put("_modified", modified);
        // A single timestamp is used for modified, begin and created, so the three columns are
        // equal on insert.
        values.put("_begin", modified);
        values.put("_created", modified);
        values.put("_xmppid", a_Uri);
        values.put("_service", a_Service);
        values.put("_display_name", a_DisplayName);
        // The merge id is derived by TEvent from the contact id and the msisdn.
        values.put("_mergeid", TEvent.createMergeId(a_ContactHandle.ContactId, a_Msisdn));

        // The insert URI is passed through EventProvider.appendNotification with true, and the
        // provider interprets that flag.
        a_Context.getContentResolver().insert(EventProvider.appendNotification(Event.CONTENT_URI, true), values);
    }
}
