/*
 * Reacts to incoming SMS messages whose text starts with a hexadecimal signature, and turns them
 * into sync broadcasts, a stimulation activity launch, or stored account and schedule settings.
 * The component registers itself with the SMS observer share object in onCreate. Each message then
 * reaches handleSms or handleAccountSms, which builds a fresh BVoxSmsParser, lets it fill its
 * public fields, and dispatches on the detected type to launchSync, launchStimulation,
 * saveAccountSettings and saveScheduleSettings. The parser reads the alert format directly from
 * hex characters. It reads the stimulation format from bytes converted from hex and the settings
 * format from a Base64 payload, both through the big-endian Tokenizer. The nested static classes
 * hold the field widths and codes of these formats.
 */
package com.dalvato.service.sync;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.BSmsObserver;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.utils.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 *
 * This class represents the service handling the Vox SMS messages
 * (alerts, settings and stimulations)
 *
 */
public class BVoxSmsManager extends
        BAbstractServiceComponent implements
        BSmsObserver.ISmsEventListener{

    /**
     * Prefix put in front of every log message of the outer class; the parser declares its own
     * TAG.
     */
    private static final String TAG = "BVoxSmsManager - ";

    /**
     * Assigned in onCreate from the service manager and used by every action method for resources,
     * preferences, broadcasts and the activity start, so no handler may run before onCreate.
     */
    private Context mContext;

    /**
     * Sync share object looked up under "SyncShareObject"; read only when saveAccountSettings has
     * to create a default account, for the server URLs and the database name.
     */
    private SyncManager.SyncShareObject mSyncManager;
    /**
     * Kept so that onDestroy unregisters the same listener object that onCreate registered.
     */
    private BSmsObserver.SmsObserverShareObject mSmsObserverShareObject;

    /**
     * Action of the broadcast sent by saveAccountSettings before any account field is changed; the
     * intent carries no extras.
     */
    public static final String ACTION_SMS_CONFIG_RECEIVED = "com.dalvato.service.sync.smsconfigreceived";

    /**
     * Action of the activity intent started by launchStimulation, which carries the two PARAM_
     * extras declared below.
     */
    public static final String ACTION_SMS_STIMULATION_RECEIVED = "com.dalvato.phonebackup.intent.action.SMS_STIMULATION_RECEIVED";

    /**
     * Extra holding the database bitmask built in launchStimulation, where 2 stands for the
     * contact bit and 4 for the photo or video bit of the SMS.
     */
    public static final String PARAM_STIMULATION_DBIDS = "stimulationdbids";
    public static final String PARAM_STIMULATION_TYPE = "stimulationtype";

    /**
     * Public constructor
     */
    public BVoxSmsManager() {

    }

    /**
     * Returns null because this component publishes nothing to other components; it only consumes
     * the sync and SMS observer share objects.
     */
    @Override
    public ShareObject getShareObject() {
        return null;
    }

    /**
     * Expects a_ShareObjects to hold entries under "SyncShareObject" and "SmsObserverShareObject",
     * and the casts require exactly those types.
     */
    @Override
    public void onCreate(IServiceManager a_ServiceManager,
            ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {
        if(AppConfig.VERBOSE) Log.d("PHONEBACKUP_SRV",TAG + "onCreate");

        mContext = (Context) a_ServiceManager.getContext();

        mSyncManager = (SyncManager.SyncShareObject)a_ShareObjects.get("SyncShareObject");

        // Observe the SMS
        mSmsObserverShareObject = (BSmsObserver.SmsObserverShareObject)a_ShareObjects.get("SmsObserverShareObject");
        // Registration comes last, so mContext and mSyncManager are already assigned when the
        // first SMS callback arrives.
        mSmsObserverShareObject.registerSmsEventListener(this);
    }

    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
    }

    @Override
    public void onStart(Object a_Params) {
    }

    /**
     * Always reports started, since onStart does nothing and the component keeps no start state.
     */
    @Override
    public boolean isStarted() {
        return true;
    }

    /**
     * Mirrors the registration in onCreate and so requires onCreate to have run first.
     */
    @Override
    public void onDestroy() {
        mSmsObserverShareObject.unregisterSmsEventListener(this);
    }

    @Override
    public Object onBind(Object a_Intent) {
        return null;
    }

    @Override
    public List getDatabaseComponents() {
        return null;
    }

    /******************************************************************************
     *
     *  ISmsEventListener
     *
     ******************************************************************************/

    @Override
    public boolean handleSms(SmsMessage a_SmsMessage) {
        // Parses the body with a new parser for each message, so no field from an earlier SMS
        // carries into this one, then dispatches on the parsed type. Returns true for every
        // message the parser marked as Vox, even when the type-specific step does nothing, such as
        // an alert whose end check failed and so left zero connectors.
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV",TAG + "handleSms");

        boolean smsWasForUs = false;

        String messageBody = a_SmsMessage.getMessageBody();

        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV",TAG + "handleSms - messageBody received");

        // A null body skips parsing entirely and the method returns false.
        if (messageBody != null) {

            // parse the smsMessage
            BVoxSmsParser smsParser = new BVoxSmsParser();
            // The type parsers catch most of their own errors, so whatever fields were set before
            // a failure stay set, and mIsVoxSms below decides whether they are used.
            try {
                smsParser.parse(messageBody);
            } catch (StringIndexOutOfBoundsException e) {
                if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV",TAG + "parse exception " + e);
            }

            // The parsers set this only after their signature and version checks pass. A FORMAT
            // message is recognised by its signature but never parsed, so it is reported as not
            // handled.
            if (smsParser.mIsVoxSms) {

                if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV",TAG + "handleSms - the message received is a Vox SMS");

                switch (smsParser.mMessageType) {
                case BVoxSmsParser.TYPE_SMS_STIMULATION:
                    launchStimulation(smsParser.mStimulationType, smsParser.mDbIds);
                    break;
                case BVoxSmsParser.TYPE_SMS_ALERT:
                    // mConnectorSyncSize stays 0 when an alert's last two characters do not parse
                    // as 0, so such an alert is consumed without starting a sync.
                    if (smsParser.mConnectorSyncSize > 0) {
                        launchSync(smsParser.mConnectorSync);
                    }
                    break;
                case BVoxSmsParser.TYPE_SMS_SETTINGS:
                    // The parser fields start at null or NOT_SET, so this test tells whether the
                    // settings SMS carried any account value; saveAccountSettings then applies
                    // only the values present.
                    if (smsParser.mLogin != null ||
                            smsParser.mPassword != null ||
                            smsParser.mUrl != null ||
                            smsParser.mRoaming != SmsSettingsRaomingModes.NOT_SET) {
                        saveAccountSettings(smsParser.mLogin, smsParser.mPassword, smsParser.mUrl, smsParser.mRoaming);
                    }

                    // Both day values start at -1 and the schedule type at NOT_SET, so an SMS with
                    // only account fields leaves the schedule preferences and the schedule reset
                    // untouched.
                    if (smsParser.mScheduleType != SmsSettingsSchedulingModes.NOT_SET ||
                            smsParser.mScheduleDayOfWeek != -1 ||
                            smsParser.mScheduleDayOfMonth != -1) {
                        saveScheduleSettings(smsParser.mScheduleType, smsParser.mScheduleDayOfWeek, smsParser.mScheduleDayOfMonth);
                    }

                    // The parser creates these arrays only when it read at least one auto-sync
                    // entry for them, so null means no change.
                    if (smsParser.mAutoSyncAddDbs != null || smsParser.mAutoSyncRemoveDbs != null) {
                        saveAutoSyncDBs(smsParser.mAutoSyncAddDbs, smsParser.mAutoSyncRemoveDbs);
                    }
                    break;
                default:
                    break;
                }

                // remove this sms from the sms box
                smsWasForUs = true;
            }
        }
        return smsWasForUs;
    }

    /**
     * This method send a broadcast to start a synchronisation
     * with the right sync mode
     *
     * @param a_ConnectorSync the connectors to synchronize
     */
    protected void launchSync(BConnectorSync[] a_ConnectorSync) {
        // Builds two parallel lists holding, at each index, a database to sync and its numeric
        // sync mode. A contact connector can add several entries, and ALL adds three.
        ArrayList dbToSync = new ArrayList(a_ConnectorSync.length);
        ArrayList modeToSync = new ArrayList(a_ConnectorSync.length);
        //databases to be synchronized
        int database;
        //sync mode to use
        int syncMode = 0;

        // For each connector, the SMS sync mode is first turned into a numeric mode, mapping 1 to
        // 6 onto 200 to 205, and then the connector id picks the databases. Example: a FAST_SYNC
        // alert with one EVENT connector yields mode 200 and database 2048.
        for (int i = 0; i < a_ConnectorSync.length; i++) {

            switch (a_ConnectorSync[i].syncMode) {
            case SmsAlertSyncModes.TWO_WAY_SYNC:
                if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV",TAG + "launchSync 2 way sync");
                syncMode = 200;
                break;
            case SmsAlertSyncModes.SLOW_SYNC:
                if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV",TAG + "launchSync slow sync");
                syncMode = 201;
                break;
            case SmsAlertSyncModes.ONE_WAY_CLIENT:
                if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV",TAG + "launchSync client 1 way");
                syncMode = 202;
                break;
            case SmsAlertSyncModes.REFRESH_CLIENT:
                if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV",TAG + "launchSync refresh client");
                syncMode = 203;
                break;
            case SmsAlertSyncModes.ONE_WAY_SERVER:
                if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV",TAG + "launchSync 1 way server");
                syncMode = 204;
                break;
            case SmsAlertSyncModes.REFRESH_SERVER:
                if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV",TAG + "launchSync refresh server");
                syncMode = 205;
                break;
            // Backup and restore have no fixed mode. getSyncMode looks the mode up per database in
            // resource arrays, keyed by the id that getConnectorId returns, so an ALL connector is
            // looked up under database 2.
            case SmsAlertSyncModes.BACKUP:
            case SmsAlertSyncModes.RESTORE:
                syncMode = getSyncMode(a_ConnectorSync[i].syncMode, getConnectorId(a_ConnectorSync[i].connectorId));
                break;
            default:
                if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV",TAG + "launchSync sync mode NOT SUPPORTED");
                break;
            }

            // A mode of 0 adds no database for this connector.
            if (syncMode == 0) {
                if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV",TAG + "launchSync Sync type Not supported");
            } else {
                // CONTACT can map to several databases through a resource array, and EVENT and SMS
                // map to one database each through getConnectorId. ALL maps to the fixed 2, 2048
                // and 64. Other ids, such as TASK or PHOTO, are only logged.
                switch (a_ConnectorSync[i].connectorId) {
                case SmsAlertConnectorsIds.CONTACT:
                    // databases configured for the contact connector, database 2 by default
                    int[] arrayDbContact = mContext.getResources().getIntArray(R.array.databasesForContactSan);
                    // An absent or empty resource array falls back to database 2, the same id that
                    // getConnectorId gives for CONTACT.
                    if (arrayDbContact == null || arrayDbContact.length == 0) {
                        arrayDbContact = new int[1];
                        arrayDbContact[0] = 2;
                    }

                    for (int j = 0; j < arrayDbContact.length; j++) {
                        dbToSync.add(new Integer(arrayDbContact[j]));
                        modeToSync.add(new Integer(syncMode));
                    }
                    break;

                case SmsAlertConnectorsIds.EVENT:
                case SmsAlertConnectorsIds.SMS:
                    database = getConnectorId(a_ConnectorSync[i].connectorId);
                    dbToSync.add(new Integer(database));
                    modeToSync.add(new Integer(syncMode));
                    break;

                case SmsAlertConnectorsIds.ALL:
                    // Uses the same three databases that getConnectorId returns for CONTACT, EVENT
                    // and SMS, all with the one mode chosen for this connector.
                    dbToSync.add(2);
                    modeToSync.add(syncMode);

                    dbToSync.add(2048);
                    modeToSync.add(syncMode);

                    dbToSync.add(64);
                    modeToSync.add(syncMode);
                    break;

                default:
                    if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV",TAG + "launchSync database not supported");
                    break;
                }



            }
        }
        // Start sync service
        if (dbToSync.size() > 0) {
            // Copies the lists into the int arrays that the broadcast extras need; both lists
            // always grow together, so one index serves both.
            int count = 0;
            int[] tmpDbToSync = new int[dbToSync.size()];
            int[] tmpModeToSync = new int[modeToSync.size()];

            for (int i = 0; i < dbToSync.size(); i++) {
                tmpDbToSync[count] = (Integer)dbToSync.get(i);
                tmpModeToSync[count] = (Integer)modeToSync.get(count);

                if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV",TAG + "launchSync db : " + tmpDbToSync[count] + " mode : " + tmpModeToSync[count]);
                count++;
            }
            // Send start sync to the service
            Intent intent = new Intent("com.dalvato.sync.client.phonebackup.startsync");
            // The extra names and types, with equal-length int arrays for databases and syncmodes,
            // form the contract with whatever handles this action, so they must change together.
            intent.putExtra("synccmd", 1);
            intent.putExtra("databases", tmpDbToSync);
            intent.putExtra("syncmodes", tmpModeToSync);
            intent.putExtra("resume", false);
            // The roaming flag is read through SyncManager when the broadcast is sent, so a
            // roaming value saved by an earlier settings SMS applies here.
            intent.putExtra("roaming", SyncManager.syncWhileRoaming(mContext));
            intent.putExtra("synctype", 3);
            intent.putExtra("retrysync", false);
            intent.putExtra("stopifnochange", false);
            mContext.sendBroadcast(intent);

        }else{
            if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV",TAG + "launchSync nothing to sync");
        }
    }

    /**
     * Get the database id associated with the SAN connector ID
     *
     * @param a_SanConnectorId the SAN connector id
     * @return database id or 0 if not found
     */
    private int getConnectorId(int a_SanConnectorId) {
        // Maps an SMS connector id to a database id: CONTACT and ALL give 2, EVENT gives 2048, SMS
        // gives 64, and anything else gives 0. The ALL case of launchSync relies on these same
        // numbers.
        int database;
        switch (a_SanConnectorId) {
        case SmsAlertConnectorsIds.CONTACT:
        case SmsAlertConnectorsIds.ALL:
            database = 2;
            break;
        case SmsAlertConnectorsIds.EVENT:
            database = 2048;
            break;
        case SmsAlertConnectorsIds.SMS:
            database = 64;
            break;
        default:
            database = 0;
            break;
        }
        return database;
    }

    /**
     * Get the sync mode for this dbid: for backup and restore, the sync mode is read
     * from the resource arrays at the same position as the dbid
     *
     * @param a_SanSyncMode the SAN sync mode
     * @param a_DbId the database id
     * @return the sync mode, 0 if not supported
     */
    public int getSyncMode(int a_SanSyncMode, int a_DbId) {
        // Modes 1 to 6 map to 200 to 205, as in launchSync. BACKUP starts at 202 and RESTORE at
        // 204, and the database is then searched for in the matching resource array; when found at
        // index k, element k of the paired mode array replaces the default. Example: if
        // databasesToBackup were {2, 64}, an a_DbId of 64 would return element 1 of
        // databasesBackupSyncModes, and a database absent from the array keeps 202.
        int syncMode = 0;

        int[] dbsAdded = null;
        int[] dbsRemoved = null;

        switch (a_SanSyncMode) {
        case SmsAlertSyncModes.TWO_WAY_SYNC:
            syncMode = 200;
            break;

        case SmsAlertSyncModes.SLOW_SYNC:
            syncMode = 201;
            break;

        case SmsAlertSyncModes.ONE_WAY_CLIENT:
            syncMode = 202;
            break;

        case SmsAlertSyncModes.REFRESH_CLIENT:
            syncMode = 203;
            break;

        case SmsAlertSyncModes.ONE_WAY_SERVER:
            syncMode = 204;
            break;

        case SmsAlertSyncModes.REFRESH_SERVER:
            syncMode = 205;
            break;

        case SmsAlertSyncModes.BACKUP:
            syncMode = 202;
            dbsAdded = mContext.getResources().getIntArray(R.array.databasesToBackup);
            dbsRemoved = mContext.getResources().getIntArray(R.array.databasesBackupSyncModes);
            break;

        case SmsAlertSyncModes.RESTORE:
            syncMode = 204;
            dbsAdded = mContext.getResources().getIntArray(R.array.databasesToRestore);
            dbsRemoved = mContext.getResources().getIntArray(R.array.databasesRestoreSyncModes);
            break;

        default:
            break;
        }

        // count advances together with i, so it is always the index of the match, and the paired
        // mode array must be at least as long as the database array up to that match.
        if (dbsAdded != null && dbsRemoved != null) {
            int count = 0;
            for (int i = 0; i < dbsAdded.length; i++) {
                if (dbsAdded[i] == a_DbId) {
                    syncMode = dbsRemoved[count];
                    break;
                }
                count++;
            }
        }

        return syncMode;
    }

    /**
     * This method starts the activity handling the stimulation SMS
     *
     * @param a_StimulationType the stimulation type from the SMS
     * @param a_StimulationDbIds the database ids bitmask from the SMS
     */
    protected void launchStimulation(int a_StimulationType, int a_StimulationDbIds) {
        // Translates the parser's stimulation codes into activity codes: user inactivity (1) gives
        // 3, non-usage (3) gives 2, never used (2) gives 1, and anything else gives 0.
        int type = 0;
        switch (a_StimulationType) {
        case BVoxSmsParser.SMS_STIMULATION_TYPE_USER_INACTIVITY:
            type = 3;
            break;
        case BVoxSmsParser.SMS_STIMULATION_TYPE_NON_USAGE:
            type = 2;
            break;
        case BVoxSmsParser.SMS_STIMULATION_TYPE_NEVER_USED:
            type = 1;
            break;
        default:
            break;
        }

        // Builds the activity's bitmask from the SMS bitmask: the contact bit sets 2, and the
        // photo or video bit sets 4. Example: an mDbIds of 0x2001, which is CONTACT plus PHOTO (8
        // << 10), gives 6.
        int databases = 0;
        if ((a_StimulationDbIds & SmsStimulationDbIds.CONTACT) > 0) {
            databases |= 2;
        }
        if ((a_StimulationDbIds & SmsStimulationDbIds.PHOTO) > 0) {
            databases |= 4;
        }
        if ((a_StimulationDbIds & SmsStimulationDbIds.VIDEO) > 0) {
            databases |= 4;
        }

        try {
            // Start the stimulation activity
            Intent startIntent = new Intent(ACTION_SMS_STIMULATION_RECEIVED);
            // If no activity handles the action, the exception below only logs, and the SMS is
            // still reported as handled.
            startIntent.putExtra(PARAM_STIMULATION_TYPE, type);
            startIntent.putExtra(PARAM_STIMULATION_DBIDS, databases);
            // Android requires this flag when startActivity is called from a Context that is not
            // an activity.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(startIntent);

        } catch (ActivityNotFoundException e) {
            if(AppConfig.DEBUG) Log.w("PHONEBACKUP_SRV",TAG + "Found no activity handling " + ACTION_SMS_STIMULATION_RECEIVED);
        }

    }

    /**
     * Maps the raw SMS scheduler values to the stored backup modes: NONE 0 gives 1, DAILY 3 gives
     * 2, WEEKLY 4 gives 3, MONTHLY 5 gives 4, and AT_ANY_CHANGE 6 gives 5. WARNING_MESSAGE,
     * NOT_SET and other values leave the stored backup mode unchanged. Each of the three values is
     * stored only when recognised, and the schedule is reset afterwards.
     */
    protected void saveScheduleSettings(int a_ScheduleType, int a_ScheduleDayOfWeek, int a_ScheduleDayOfMonth) {

        int backupMode = -1;
        int dayOfWeek = -1;

        switch (a_ScheduleType) {
        case SmsSettingsSchedulingModes.NONE:
            backupMode = 1;
            break;

        case SmsSettingsSchedulingModes.DAILY:
            backupMode = 2;
            break;

        case SmsSettingsSchedulingModes.WEEKLY:
            backupMode = 3;
            break;

        case SmsSettingsSchedulingModes.MONTHLY:
            backupMode = 4;
            break;

        case SmsSettingsSchedulingModes.AT_ANY_CHANGE:
            backupMode = 5;
            break;

        default:
            break;
        }
        // backupMode stays -1 for an unmapped mode, so the preference keeps its previous value.
        if (backupMode != -1) {
            PreferencesManager.setInt(mContext,
                                        PreferencesManager.PREFS_NAME,
                                        "backupmode",
                                        backupMode);
        }

        // the SMS day of week ranges from Monday (0) to Sunday (6),
        // the preference stores the Calendar day of week
        switch (a_ScheduleDayOfWeek) {
        case 0:
            dayOfWeek = Calendar.MONDAY;
            break;

        case 1:
            dayOfWeek = Calendar.TUESDAY;
            break;

        case 2:
            dayOfWeek = Calendar.WEDNESDAY;
            break;

        case 3:
            dayOfWeek = Calendar.THURSDAY;
            break;

        case 4:
            dayOfWeek = Calendar.FRIDAY;
            break;

        case 5:
            dayOfWeek = Calendar.SATURDAY;
            break;

        case 6:
            dayOfWeek = Calendar.SUNDAY;
            break;

        default:
            break;
        }

        if (dayOfWeek != -1) {
            PreferencesManager.setInt(mContext,
                                        PreferencesManager.PREFS_NAME,
                                        PreferencesManager.PREFS_SYNC_DAYOFWEEK,
                                        dayOfWeek);

        }

        if (a_ScheduleDayOfMonth != -1) {
            // The day of month is capped at 28 so that it exists in every month: 31 is stored as
            // 28, while 15 stays 15; any other value except -1 is stored as given below the cap.
            int dayOfMonth = Math.min(a_ScheduleDayOfMonth, 28);
            PreferencesManager.setInt(mContext,
                    PreferencesManager.PREFS_NAME,
                    PreferencesManager.PREFS_SYNC_DAYOFMONTH,
                    dayOfMonth);
        }

        // Runs even when none of the three values was recognised, so the schedule is always
        // rebuilt from the preferences as they are now stored.
        SyncScheduleManager.resetSchedule(mContext, false);


    }

    protected void saveAutoSyncDBs(int[] a_dbIdsAdded, int[] a_dbIdsRemoved) {
    }

    /**
     * Applies account settings in three steps: the broadcast, then the roaming preference, then
     * the default account, which is updated field by field when it exists and created otherwise.
     * Null strings and a NOT_SET roaming value mean the setting was not sent and leave the
     * existing values.
     */
    protected void saveAccountSettings(String a_Login, String a_Password, String a_Url,
            int a_Roaming) {
        if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV",TAG + "SAVEACCOUNTSETTINGS received");

        // Sent before anything is saved, so a receiver that reads the settings at once still sees
        // the old values.
        Intent intent = new Intent(ACTION_SMS_CONFIG_RECEIVED);
        mContext.sendBroadcast(intent);

        // the roaming preference is the one SyncManager and the settings screen read
        if(a_Roaming!=SmsSettingsRaomingModes.NOT_SET)
            PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "roaming", a_Roaming == SmsSettingsRaomingModes.ALLOW);

        // Only the default account at index 0 is looked up, and a null result takes the creation
        // branch below.
        TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext, 0);
        if(syncAccount!=null){
            // Update default account
            if(a_Login!=null)
                syncAccount.Username = a_Login;
            if(a_Password!=null)
                syncAccount.Password = a_Password;
            if(a_Url!=null)
                syncAccount.SyncServerUrl = a_Url;
            if(a_Roaming!=SmsSettingsRaomingModes.NOT_SET)
                syncAccount.SyncWhileRoaming = a_Roaming == SmsSettingsRaomingModes.ALLOW;
            syncAccount.save(mContext);
       }
        else{
            // Create a default account
            boolean roamingUsed = false;
            // When the SMS carries no roaming value, the new account takes the current preference
            // value through SyncManager.
            if(a_Roaming!=SmsSettingsRaomingModes.NOT_SET)
                roamingUsed = a_Roaming == SmsSettingsRaomingModes.ALLOW;
            else
                roamingUsed = SyncManager.syncWhileRoaming(mContext);// set previous value

            // A missing login or password is passed as null, and the URL falls back to the sync
            // share object's server URL. The Wi-Fi URL, the database name for database 2 and the
            // Wi-Fi flag always come from the current configuration.
            syncAccount = new TVoxSyncAccount(a_Login, a_Password,
                            a_Url != null? a_Url : mSyncManager.getSyncServerUrlEx(), mSyncManager.getSyncServerUrlWifiEx(),
                            mSyncManager.getDBNameEx(2), roamingUsed,
                            SyncManager.syncOverWifi(mContext), false);
            syncAccount.create(mContext);
        }
    }

    /**
     * Performs the same parsing and dispatch as handleSms, but for message text that is already a
     * String, so any change to the dispatch in one of these methods must be repeated in the other.
     */
    @Override
    public boolean handleAccountSms(String a_SmsMessage) {
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV",TAG + "handleAccountSms already present in Inbox");

        boolean smsWasForUs = false;

        String messageBody = a_SmsMessage.toString();

        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV",TAG + "handleSms - messageBody received");

        if (messageBody != null) {

            // parse the smsMessage
            BVoxSmsParser smsParser = new BVoxSmsParser();
            try {
                smsParser.parse(messageBody);
            } catch (StringIndexOutOfBoundsException e) {
                if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV",TAG + "parse exception " + e);
            }

            if (smsParser.mIsVoxSms) {

                if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV",TAG + "handleSms - the message received is a Vox SMS");

                switch (smsParser.mMessageType) {
                case BVoxSmsParser.TYPE_SMS_STIMULATION:
                    launchStimulation(smsParser.mStimulationType, smsParser.mDbIds);
                    break;
                case BVoxSmsParser.TYPE_SMS_ALERT:
                    if (smsParser.mConnectorSyncSize > 0) {
                        launchSync(smsParser.mConnectorSync);
                    }
                    break;
                case BVoxSmsParser.TYPE_SMS_SETTINGS:
                    if (smsParser.mLogin != null ||
                            smsParser.mPassword != null ||
                            smsParser.mUrl != null ||
                            smsParser.mRoaming != SmsSettingsRaomingModes.NOT_SET) {
                        saveAccountSettings(smsParser.mLogin, smsParser.mPassword, smsParser.mUrl, smsParser.mRoaming);
                    }

                    if (smsParser.mScheduleType != SmsSettingsSchedulingModes.NOT_SET ||
                            smsParser.mScheduleDayOfWeek != -1 ||
                            smsParser.mScheduleDayOfMonth != -1) {
                        saveScheduleSettings(smsParser.mScheduleType, smsParser.mScheduleDayOfWeek, smsParser.mScheduleDayOfMonth);
                    }

                    if (smsParser.mAutoSyncAddDbs != null || smsParser.mAutoSyncRemoveDbs != null) {
                        saveAutoSyncDBs(smsParser.mAutoSyncAddDbs, smsParser.mAutoSyncRemoveDbs);
                    }
                    break;
                default:
                    break;
                }

                // As in handleSms, true for every message the parser marked as Vox, whatever the
                // dispatch did.
                smsWasForUs = true;
            }
        }
        return smsWasForUs;
    }

    public static class SmsSettingsSizes {
        // -----------------------------------------------------------------------------------
        // SMS Settings sizes constants
        // -----------------------------------------------------------------------------------
        public static final int VALUE_LENGTH = 2;
        public static final int SETTING_NUMBER = 2;
    }

    public static class SmsSettingsTypes {
        // -----------------------------------------------------------------------------------
        // SMS settings types constants
        // -----------------------------------------------------------------------------------
        public static final int ASCII = 1;
        public static final int UTF8 = 1;
        public static final int SIZE = 2;
    }

    /**
     * The signature is the first four hex characters of every message and is compared
     * case-insensitively in setCurrentMessage; SIZE is its length in characters.
     */
    public static class SmsSignatures {
        public static final int SIZE = 4;

        // sms signatures
        public static final String SETTINGS = "0051";
        public static final String ALERT = "004F";
        public static final String FORMAT = "0053";
        public static final String STIMULATION = "0055";
    }

    /**
     * Byte widths used by parseSmsStimulation after the hex text becomes bytes: a 2-byte signature
     * and a 1-byte database count.
     */
    public static class SmsStimulationSizes {
        public static final int SIGNATURE = 2;
        public static final int DB_COUNT = 1;
    }

    public static class SmsSettingsIds {
        public static final int SIZE = 2;

        // sms settings Ids
        public static final int LOGIN = 1;
        public static final int PASSWORD = 2;
        public static final int URL = 3;
    }

    public static class SmsSettingsOperations {
        public static final int SIZE = 1;
        public static final int REPLACE = 1;
    }

    public static class SmsSettingsCommands {
        public static final int SIZE = 2;
        public static final int REPLACE = 0;
    }

    /**
     * Versions as they appear in the hex text: six characters, compared right after the
     * four-character signature by the alert and settings parsers.
     */
    public static class SmsVersions {
        public static final int SIZE = 6;
        public static final String V1_0 = "312E30";
        public static final String V1_1 = "312E31";
    }

    /**
     * Version compared with the three bytes read as a UTF-8 string from a stimulation message.
     */
    public static class SmsVersionsBinary {
        public static final int SIZE = 3;
        public static final String V1_0 = "1.0";
    }

    /**
     * An alert connector id takes 8 hex characters, that is 4 bytes. launchSync handles CONTACT,
     * EVENT, SMS and ALL; every other id reaches its default case.
     */
    public static class SmsAlertConnectorsIds {
        public static final int SIZE = 8;
        // -----------------------------------------------------------------------------------
        // SMS alert connectors ids constants
        // -----------------------------------------------------------------------------------
        public static final int CONTACT = 1;
        public static final int EVENT = 2;
        public static final int TASK = 4;
        public static final int AGENDA = 6;
        public static final int EMAIL = 8;
        public static final int FILE = 8 << 10;
        public static final int PHOTO = 8 << 10;
        public static final int MUSIC = 8 << 12;
        public static final int VIDEO = 8 << 11;
        public static final int SMS = 8 << 4;
        public static final int ALL = 57487;
    }

    /**
     * SMS sync modes. Modes 1 to 6 are mapped to 200 to 205 by launchSync and getSyncMode. BACKUP
     * and RESTORE come from the command mapping in parseSmsAlert, or from a connector mode with
     * those values, and are resolved per database by getSyncMode.
     */
    public static class SmsAlertSyncModes {
        // -----------------------------------------------------------------------------------
        // SMS alert Sync modes constants
        // -----------------------------------------------------------------------------------
        public static final int BACKUP = 100;

        public static final int RESTORE = 101;

        public static final int NOT_SET = 0;

        public static final int TWO_WAY_SYNC = 1;

        public static final int SLOW_SYNC = 2;

        public static final int ONE_WAY_CLIENT = 3;

        public static final int REFRESH_CLIENT = 4;

        public static final int ONE_WAY_SERVER = 5;

        public static final int REFRESH_SERVER = 6;

        public static final int OWNER_SYNC = 7;

        public static final int IMPORT_SYNC = 8;

    }

    /**
     * Bit values of the two-character alert command. parseSmsAlert matches single exact values, so
     * a command with several bits set becomes NOT_SET.
     */
    public static class SmsAlertCommands {
        public static final int SIZE = 2;

        // -----------------------------------------------------------------------------------
        // SMS alert commands constants
        // -----------------------------------------------------------------------------------
        public static final int NONE = 0;
        public static final int BACKUP = 1;
        public static final int RESTORE = 1 << 1;
        public static final int SLOW_SYNC = 1 << 2;
        public static final int FAST_SYNC = 1 << 3;
    }

    /**
     * Widths in hex characters of the alert fields after the command: a connector count of 2, a
     * per-connector sync mode of 8, and a parameter length of 2.
     */
    public static class SmsAlertsSizes {
        // -----------------------------------------------------------------------------------
        // SMS Alerts sizes constants
        // -----------------------------------------------------------------------------------
        public static final int CONNECTOR_NUMBER = 2;
        public static final int PARAM_LENGTH = 2;
        public static final int END_CHARACTER = 2;
        public static final int PARAM_TYPE = 1;
        public static final int SYNC_MODE = 8;
    }

    /**
     * Terminator compared as text at the end of stimulation and settings messages; the alert
     * parser instead parses its last two characters as a number.
     */
    public static class SmsValues {
        // -----------------------------------------------------------------------------------
        // Other SMS constants
        // -----------------------------------------------------------------------------------
        public static final String END = "00";
        public static final int END_SIZE = END.length();
    }

    /**
     * Byte widths in the decoded settings payload: the setting count and each value length take
     * one byte.
     */
    public static class SmsSettingsGlobalSizes {
        public static final int NUMBER_OF_SETTINGS = 1;
        public static final int END = 1;
        public static final int SETTINGS_VALUE_SIZE = 1;
        public static final int VALUE_LENGTH = 1;
    }

    /**
     * NOT_SET is -1 so that it can be told apart from FORBID (0); the parser stores ALLOW when a
     * true roaming boolean arrives.
     */
    public static class SmsSettingsRaomingModes {
        public static final int NOT_SET = -1;
        public static final int FORBID = 0;
        public static final int ALLOW = 3;
    }

    /**
     * Raw scheduling modes as sent by SMS, which saveScheduleSettings maps to stored backup modes;
     * NOT_SET (-1) marks that no mode was received.
     */
    public static class SmsSettingsSchedulingModes {
        public static final int NOT_SET = -1;
        public static final int NONE = 0;
        public static final int DAILY = 3;
        public static final int WEEKLY = 4;
        public static final int MONTHLY = 5;
        public static final int AT_ANY_CHANGE = 6;
        public static final int WARNING_MESSAGE = 7;
    }

    /**
     * One-byte setting ids whose meaning depends on the group: LOGIN to ALLOW_ROAMING in the
     * global group, SCHEDULING_MODE to DAY_OF_MONTH in the scheduler group, and AUTO_SYNC_TASK in
     * the database groups.
     */
    public static class SmsSettingsSettingsIds {
        public static final int SIZE = 1;
        public static final int LOGIN = 0;
        public static final int PASSWORD = 1;
        public static final int URL = 2;
        public static final int ALLOW_ROAMING = 5;
        public static final int SCHEDULING_MODE = 101;
        public static final int DAY_OF_WEEK = 102;
        public static final int DAY_OF_MONTH = 103;
        public static final int AUTO_SYNC_TASK = 19;
    }

    /**
     * One-byte value type that decides whether the value bytes are read as a big-endian integer, a
     * UTF-8 string or a boolean.
     */
    public static class SmsSettingsValueTypes {
        public static final int SIZE = 1;
        public static final int STRING = 1;
        public static final int INTEGER = 2;
        public static final int BOOLEAN = 3;
    }

    /**
     * One-byte group ids; the DB_ groups are copied unchanged into the auto-sync add and remove
     * arrays.
     */
    public static class SmsSettingsGroupIds {
        public static final int SIZE = 1;
        public static final int GLOBAL = 0;
        public static final int DB_CONTACT = 1;
        public static final int DB_EVENT = 2;
        public static final int DB_TASK = 3;
        public static final int SCHEDULER = 13;
        public static final int DB_PHOTO = 14;
        public static final int DB_VIDEO = 15;
        public static final int DB_MUSIC = 16;
    }

    /**
     * Four-byte stimulation database ids, which the parser ORs together; launchStimulation tests
     * the CONTACT, PHOTO and VIDEO bits.
     */
    public static class SmsStimulationDbIds {
        public static final int SIZE = 4;

        public static final int CONTACT = 1;
        public static final int EVENT = 2;
        public static final int TASK = 4;
        public static final int PHOTO = 8 << 10;
        public static final int VIDEO = 8 << 11;
        public static final int MUSIC = 8 << 12;
    }

    /**
     * One-byte stimulation type. parseSmsStimulation matches the literals 0 to 2, which equal
     * these values, and maps them to its own codes 1 to 3.
     */
    public static class SmsStimulationTypes {
        public static final int SIZE = 1;

        public static final int USER_INACTIVITY = 0;
        public static final int NEVER_USED = 1;
        public static final int NON_USAGE = 2;
    }

    /**
     * Inner class with public result fields: one instance is used per SMS, parse is called once,
     * and the caller then reads the fields. The other fields are meaningful only when mIsVoxSms is
     * true.
     */
    public class BVoxSmsParser {

        private static final String TAG = "BVoxSmsParser - ";

        /**
         * Raw message text kept between setCurrentMessage and processCurrentMessage.
         */
        private String mCurrentMessage;

        /**
         * Type codes set by setCurrentMessage from the signature; TYPE_SMS_UNKNOWN (-1) stops
         * parse before any processing.
         */
        public static final int TYPE_SMS_SETTINGS = 0;
        public static final int TYPE_SMS_ALERT = 1;
        public static final int TYPE_SMS_FORMAT = 2;
        public static final int TYPE_SMS_STIMULATION = 3;
        public static final int TYPE_SMS_UNKNOWN = -1;

        public boolean mIsVoxSms;
        public int mMessageType;

        public String mLogin;
        public String mPassword;
        public String mUrl;

        /**
         * The parser's own stimulation codes, one higher than the raw SMS values 0 to 2;
         * launchStimulation expects these codes, not the raw ones.
         */
        public static final int SMS_STIMULATION_TYPE_USER_INACTIVITY = 1;
        public static final int SMS_STIMULATION_TYPE_NEVER_USED = 2;
        public static final int SMS_STIMULATION_TYPE_NON_USAGE = 3;

        public int mStimulationType;

        // bitmask of the database ids of the stimulation
        public int mDbIds;

        /**
         * These start at NOT_SET or -1 so that handleSms can tell which roaming and scheduler
         * settings were present.
         */
        public int mRoaming = SmsSettingsRaomingModes.NOT_SET;

        public int mScheduleType = SmsSettingsSchedulingModes.NOT_SET;

        public int mScheduleDayOfWeek = -1;

        public int mScheduleDayOfMonth = -1;

        // settings group ids of the dbs to add to or remove from autosync
        public int[] mAutoSyncAddDbs;
        /**
         * Stay null unless the settings parser read at least one entry for them.
         */
        public int[] mAutoSyncRemoveDbs;

        /*********************
         * sms alerts DATA
         ********************/
        public BConnectorSync[] mConnectorSync;
        /**
         * Number of filled entries in mConnectorSync; it stays 0 until an alert passes its end
         * check.
         */
        public int mConnectorSyncSize;

        /**
         * A null message leaves every field at its initial value, so mIsVoxSms stays false.
         */
        public void parse(String a_Message) {

            if (a_Message == null) {
                if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", "messageBody is null");
            }else{
                mCurrentMessage = a_Message;

                if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", "messageBody length : " + mCurrentMessage.length());
                setCurrentMessage();
                // An unknown signature skips processing and leaves mIsVoxSms false.
                if (mMessageType != TYPE_SMS_UNKNOWN) {
                    processCurrentMessage();
                }
            }
        }

        /************************************************************************
         * METHOD TO SET THE VALUE OF THE CURRENT SMS
         ***********************************************************************/
        private void setCurrentMessage() {
            mMessageType = TYPE_SMS_UNKNOWN; //initialise the type to unknown (the worst case)
            // A message shorter than the four-character signature keeps TYPE_SMS_UNKNOWN.
            if (mCurrentMessage != null && mCurrentMessage.length() >= SmsSignatures.SIZE) {
                String signature = mCurrentMessage.substring(0, SmsSignatures.SIZE);
                if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "setCurrentMessage signature is : " + signature);

                // The comparison ignores case, so lower-case hex letters in the signature match as
                // well.
                if (signature.equalsIgnoreCase(SmsSignatures.ALERT)) {
                    mMessageType = TYPE_SMS_ALERT;                    }
                else if (signature.equalsIgnoreCase(SmsSignatures.SETTINGS)) {
                    mMessageType = TYPE_SMS_SETTINGS;
                }
                else if (signature.equalsIgnoreCase(SmsSignatures.FORMAT)) {
                    mMessageType = TYPE_SMS_FORMAT;
                }
                else if (signature.equalsIgnoreCase(SmsSignatures.STIMULATION)) {
                    mMessageType = TYPE_SMS_STIMULATION;
                }

                if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV","the message type is " + mMessageType);
            } else {
                if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV","Error the message type is -1");
            }

        }

        /************************************************************************
         * METHOD TO PROCESS THE CURRENT SMS
         ***********************************************************************/

        public void processCurrentMessage() {

            if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV","processCurrentMessage");
            // Any exception from a type parser ends up in the catch below, so a malformed message
            // leaves the fields as far as they got. mIsVoxSms can already be true, for example for
            // a settings message whose Base64 payload fails after the version check.
            try {
                switch (mMessageType) {
                case TYPE_SMS_ALERT:
                    parseSmsAlert(mCurrentMessage);
                    break;
                case TYPE_SMS_STIMULATION:
                    parseSmsStimulation(mCurrentMessage);
                    break;
                case TYPE_SMS_SETTINGS:
                    parseSmsSettings(mCurrentMessage);
                    break;
                default:
                    if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV","SMS type not supported");
                    break;
                }
            } catch (Exception e) {
                if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV","Can not parse SMS", e);
            }

        }

        /**
         * Alert layout in hex characters: the signature (4), the version (6), the command (2) and
         * the connector count (2). Then each connector has an id (8), a sync mode (8), a parameter
         * length (2) and the parameter itself, and the message ends with two characters that must
         * parse as 0. Only version V1_1 is handled; input that is too short throws from a
         * substring call, and processCurrentMessage catches it.
         */
        protected void parseSmsAlert(String sMessage) {
            if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV","Parsing SMS alert");

            // Reset first, so an alert that fails the end check leaves no connectors for handleSms
            // to sync.
            mConnectorSyncSize = 0;

            int nPos = SmsSignatures.SIZE;
            if (sMessage.length() < SmsSignatures.SIZE + 2) {
                if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV","BVoxSanParser - parseSmsAlert : wrong size");
            }
            else if (sMessage.substring(nPos, nPos + SmsVersions.SIZE).equals(SmsVersions.V1_1)) {
                // Reaching this branch already makes the message a Vox SMS, because mIsVoxSms is
                // set at the end of the branch even if the end check below fails.
                nPos += SmsVersions.SIZE;

                // The last two characters are parsed as a decimal number and must equal 0; a
                // non-numeric ending throws NumberFormatException.
                if (Integer.parseInt(sMessage.substring(sMessage.length() - 2, sMessage.length()))
                        == 0) {
                    int connectorSync = SmsAlertSyncModes.NOT_SET;
                    // The command takes two hex characters; for example "08" is FAST_SYNC, which
                    // becomes TWO_WAY_SYNC as the default mode for every connector.
                    connectorSync = Integer.parseInt(sMessage.substring(nPos, nPos + SmsAlertCommands.SIZE), 16);
                    nPos += SmsAlertCommands.SIZE;

                    switch (connectorSync) {
                    case SmsAlertCommands.BACKUP:
                        connectorSync = SmsAlertSyncModes.BACKUP;
                        break;
                    case SmsAlertCommands.RESTORE:
                        connectorSync = SmsAlertSyncModes.RESTORE;
                        break;
                    case SmsAlertCommands.SLOW_SYNC:
                        connectorSync = SmsAlertSyncModes.SLOW_SYNC;
                        break;
                    case SmsAlertCommands.FAST_SYNC:
                        connectorSync = SmsAlertSyncModes.TWO_WAY_SYNC;
                        break;
                    default:
                        connectorSync = SmsAlertSyncModes.NOT_SET;;
                    break;
                    }

                    // The connector count is two hex characters; for example "02" means two
                    // connector entries follow.
                    mConnectorSyncSize = Integer.parseInt(sMessage.substring(nPos, nPos + SmsAlertsSizes.CONNECTOR_NUMBER), 16);
                    nPos += SmsAlertsSizes.CONNECTOR_NUMBER;


                    // A count of 0 means no connector list follows, so a single ALL connector with
                    // the command's mode stands for every database.
                    if (mConnectorSyncSize == 0) {
                        // no connector given: a single connector for all databases
                        mConnectorSyncSize = 1;

                        mConnectorSync = new BConnectorSync[1];
                        mConnectorSync[0] = new BConnectorSync();
                        mConnectorSync[0].connectorId = SmsAlertConnectorsIds.ALL;
                        mConnectorSync[0].syncMode = connectorSync;
                        mConnectorSync[0].connectorDataType = 0;
                        mConnectorSync[0].connectorParamLength = 0;
                    } else {
                        mConnectorSync = new BConnectorSync[mConnectorSyncSize];

                        for (int i = 0; i < mConnectorSyncSize; i++) {
                            mConnectorSync[i] = new BConnectorSync();


                            // Each connector id is 8 hex characters parsed in base 16; for example
                            // "00000001" gives CONTACT.
                            String smsDbIdStr = sMessage.substring(nPos, nPos + SmsAlertConnectorsIds.SIZE);
                            int smsDbId = Integer.parseInt(smsDbIdStr, 16);
                            mConnectorSync[i].connectorId = smsDbId;
                            nPos += SmsAlertConnectorsIds.SIZE;

                            int baseSyncMode = Integer.parseInt(sMessage.substring(nPos, nPos + SmsAlertsSizes.SYNC_MODE), 16);
                            nPos += SmsAlertsSizes.SYNC_MODE;

                            // A per-connector mode of 0 falls back to the command's mode; any
                            // other value is used as it stands.
                            if (baseSyncMode != 0) {
                                mConnectorSync[i].syncMode = baseSyncMode;
                            }else
                                mConnectorSync[i].syncMode = connectorSync;

                            int smsParam = Integer.parseInt(sMessage.substring(nPos, nPos + SmsAlertsSizes.PARAM_LENGTH),16);
                            // The parameter length byte, with its top bit cleared when set, is
                            // doubled to give hex characters: 0x05 gives 10 characters, and 0x83
                            // gives 6.
                            int nSize = (smsParam >= 0x80)? (smsParam &~ 0x80) * 2 : smsParam * 2;
                            nPos += SmsAlertsSizes.PARAM_LENGTH;

                            mConnectorSync[i].connectorParamLength = nSize;

                            // The parameter is kept as raw hex text, and nPos moves past it so the
                            // next connector starts right after it.
                            mConnectorSync[i].connectorParam = sMessage.substring(nPos, nPos + nSize);
                            nPos += nSize;

                        }
                    }
                }
                mIsVoxSms = true;
            }

        }


        /**
         * This method parse the sms stimulations
         *
         * @param a_Message the message in hexadecimal
         * @throws Exception
         */
        public void parseSmsStimulation(String a_Message) throws Exception {
            // We convert message to bytes for easiness
            byte[] messageAsBytes = hexStringToBytesArray(a_Message);
            // The whole message, signature included, becomes bytes, so the tokenizer positions
            // below are byte offsets at two hex characters per byte.
            Tokenizer tokenizer = new Tokenizer(messageAsBytes);

            if(AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV","Parsing SMS usage stimulation");

            int pos = a_Message.length() - SmsValues.END_SIZE;
            // The end check is made on the hex text, so the last byte must be zero; otherwise
            // nothing is parsed and mIsVoxSms stays false.
            if (a_Message.regionMatches(false, pos, SmsValues.END, 0, SmsValues.END_SIZE)) {
                // skip signature (2 bytes)
                tokenizer.incrementPos(SmsStimulationSizes.SIGNATURE);
                // retrieve SMS version
                String version = tokenizer.nextString(SmsVersionsBinary.SIZE);
                // The three bytes after the 2-byte signature must read as "1.0"; any other version
                // leaves mIsVoxSms false.
                if (version.equals(SmsVersionsBinary.V1_0)) {
                    // retrieve stimulation type
                    int stimulation = tokenizer.nextInteger(SmsStimulationTypes.SIZE);
                    mIsVoxSms = true;
                    // The raw values 0, 1 and 2 become the parser's codes 1, 2 and 3. Any other
                    // type sets mIsVoxSms back to false, although the database ids below are still
                    // read.
                    switch (stimulation) {
                    case 0:
                        mStimulationType = SMS_STIMULATION_TYPE_USER_INACTIVITY;
                        break;
                    case 1:
                        mStimulationType = SMS_STIMULATION_TYPE_NEVER_USED;
                        break;
                    case 2:
                        mStimulationType = SMS_STIMULATION_TYPE_NON_USAGE;
                        break;
                    default:
                        mIsVoxSms = false;
                    }

                    // retrieve dbIds linked to this stimulation
                    int dbNumber = tokenizer.nextInteger(SmsStimulationSizes.DB_COUNT);
                    // Each database id is a 4-byte big-endian integer ORed into mDbIds; for
                    // example, ids 1 and 0x2000 give 0x2001. A count larger than the ids present
                    // throws, and processCurrentMessage catches it.
                    for (int i = 0; i < dbNumber; i++) {
                        mDbIds |= tokenizer.nextInteger(SmsStimulationDbIds.SIZE);
                    }
                }
            }
        }

        /**
         * Parse the SMS settings
         *
         * @param a_Message the message to parse
         */
        public void parseSmsSettings(String a_Message) {

            if(AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV",TAG + "Parsing SMS settings");

            try {
                // check end character to avoid useless parsing
                int pos = a_Message.length() - SmsValues.END_SIZE;
                // The last two characters must be "00" before the version is checked; the version
                // is the six characters right after the four-character signature.
                if (a_Message.regionMatches(false, pos, SmsValues.END, 0, SmsValues.END_SIZE)) {
                    // V1_0 is only logged, and an unrecognised version falls through; in both
                    // cases mIsVoxSms stays false.
                    if (a_Message.regionMatches(false, SmsSignatures.SIZE, SmsVersions.V1_0, 0, SmsVersions.SIZE)) {
                        // SMS SETTINGS 1.0 is not supported
                        if(AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV",TAG + "SMS Settings V1.0 is not supported, please use V1.1");
                    } else if (a_Message.regionMatches(false, SmsSignatures.SIZE, SmsVersions.V1_1, 0, SmsVersions.SIZE)) {
                        // skip signature (4 characters) and version (6 characters)
                        String messageToParse = a_Message.substring(SmsSignatures.SIZE + SmsVersions.SIZE, a_Message.length() - SmsValues.END_SIZE);
                        // The payload passed on excludes the signature, the version and the final
                        // "00"; for example, a 30-character message passes characters 10 through
                        // 27.
                        parseSmsSettings1_1(messageToParse);
                    }
                }
            } catch (Throwable t) {
                // This way, if the message is not a real SAN message, nothing happens
                if(AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV",TAG + "Error parsing SMS Settings: " + t);
            }
        }

        /**
         * Parse the version 1.1 of the SMS settings
         *
         * @param a_MessageToParse the message to parse
         * @throws Exception is raised when the message cannot be parsed
         */
        protected void parseSmsSettings1_1(String a_MessageToParse) throws Exception {

            // SAN SETTINGS 1.1 are Base64 encoded
            byte[] messageToParseAsBytes = a_MessageToParse.getBytes();
            // The payload is Base64 text whose decoded bytes are read in order: one skipped byte,
            // the operation byte and the setting count. Then each setting has its group, id, value
            // type and value length, one byte each, followed by the value.
            byte[] base64DecodedMessageToParse = Base64.decodeBase64(messageToParseAsBytes);
            Tokenizer tokenizer = new Tokenizer(base64DecodedMessageToParse);
            // Database group ids collected during the loop and copied into int arrays after it.
            ArrayList dbsAdded = new ArrayList(2);
            ArrayList dbsRemoved = new ArrayList(2);


            if(AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV",TAG + "SMS settings version 1.1");
            // Set before any byte is read, so a payload that fails later still counts as a Vox
            // SMS.
            mIsVoxSms = true;
            // skip operation size
            tokenizer.incrementPos(SmsSettingsOperations.SIZE);
            // retrieve operation
            int operation = tokenizer.nextInteger(SmsSettingsOperations.SIZE);
            // Only REPLACE (1) is handled; any other operation throws, and parseSmsSettings
            // catches it.
            switch (operation) {
            case SmsSettingsOperations.REPLACE:
                // retrieve settings number
                int commandSettingsNumber = tokenizer.nextInteger(SmsSettingsGlobalSizes.NUMBER_OF_SETTINGS);
                // The value variables are reset for each setting, so a value from one setting
                // never carries into a later setting of another type.
                for (int i = 0; i < commandSettingsNumber; i++) {
                    String strValue = null;
                    int intValue = -1;
                    boolean bValue = false;
                    int groupId = SmsSettingsGroupIds.GLOBAL;

                    int database = -1;

                    groupId = tokenizer.nextInteger(SmsSettingsGroupIds.SIZE); // For dbs this value is the dbId
                    int settingsId = tokenizer.nextInteger(SmsSettingsSettingsIds.SIZE);
                    int valueType = tokenizer.nextInteger(SmsSettingsValueTypes.SIZE);
                    int valueLength = tokenizer.nextInteger(SmsSettingsGlobalSizes.VALUE_LENGTH);

                    if(AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "numberOfSettings = " + commandSettingsNumber +
                                      ", groupId = " + groupId +
                                      ", settingsId = " + settingsId +
                                      ", settingsValueType = " + valueType +
                                      ", valueSize = " + valueLength);

                    // Only the variable for the given type is filled; INTEGER values are read
                    // big-endian over valueLength bytes, so the bytes 00 05 give 5.
                    switch (valueType) {
                    case SmsSettingsValueTypes.INTEGER:
                        intValue = tokenizer.nextInteger(valueLength);
                        break;

                    case SmsSettingsValueTypes.STRING:
                        strValue = tokenizer.nextString(valueLength);
                        break;

                    case SmsSettingsValueTypes.BOOLEAN:
                        bValue = tokenizer.nextBoolean(valueLength);
                        break;
                    }

                    // handle global and scheduler settings
                    switch (groupId) {
                    // Global settings fill the account fields that saveAccountSettings reads, and
                    // a wrong value type leaves the string null or the boolean false. A roaming
                    // boolean byte of 1 gives ALLOW (3), and 0 gives FORBID (0).
                    case SmsSettingsGroupIds.GLOBAL:
                        switch (settingsId) {
                        case SmsSettingsSettingsIds.LOGIN:
                            mLogin = strValue;
                            break;

                        case SmsSettingsSettingsIds.PASSWORD:
                            mPassword = strValue;
                            break;

                        case SmsSettingsSettingsIds.URL:
                            mUrl = strValue;
                            break;

                        case SmsSettingsSettingsIds.ALLOW_ROAMING:
                            if (bValue) {
                                mRoaming = SmsSettingsRaomingModes.ALLOW;
                            } else {
                                mRoaming = SmsSettingsRaomingModes.FORBID;
                            }
                            break;

                        default:
                            if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV",
                                    TAG + "Error parsing SMS Settings - unknown settings Id for global group: " + settingsId);
                            break;
                        }
                        break;

                    // Scheduler values are stored raw, and saveScheduleSettings translates them
                    // later. An INTEGER is expected, because any other type leaves intValue at -1,
                    // which then reads as not set.
                    case SmsSettingsGroupIds.SCHEDULER:
                        switch (settingsId) {
                        case SmsSettingsSettingsIds.SCHEDULING_MODE:
                            mScheduleType = intValue;

                            if(AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV",TAG + "SMS Settings - schedule type : " + mScheduleType);
                            break;

                        case SmsSettingsSettingsIds.DAY_OF_WEEK:
                            mScheduleDayOfWeek = intValue;
                            break;

                        case SmsSettingsSettingsIds.DAY_OF_MONTH:
                            mScheduleDayOfMonth = intValue;
                            break;

                        default:
                            if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV",
                                    TAG + "Error parsing SMS Settings - unknown settings Id for scheduler group: " + settingsId);
                            break;
                        }
                        break;

                    case SmsSettingsGroupIds.DB_CONTACT:
                    case SmsSettingsGroupIds.DB_EVENT:
                    case SmsSettingsGroupIds.DB_TASK:
                    case SmsSettingsGroupIds.DB_PHOTO:
                    case SmsSettingsGroupIds.DB_VIDEO:
                    case SmsSettingsGroupIds.DB_MUSIC:
                        // A database group only marks the setting for the auto-sync check below,
                        // with the group id as the database value.
                        database = groupId;
                        break;

                    default:
                        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV",
                                TAG + "Error parsing SMS Settings - unknown group Id: " + groupId);
                        break;
                    }

                    if (database != -1) {
                        switch (settingsId) {
                        case SmsSettingsSettingsIds.AUTO_SYNC_TASK:
                            // intValue is filled only for INTEGER values. A value of 0 removes the
                            // database, and any other value adds it, including the -1 left by a
                            // non-integer type.
                            if (intValue == 0 /* false */) {
                                dbsRemoved.add(database);
                            } else {
                                dbsAdded.add(database);
                            }
                            break;

                        default:
                            if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV",
                                    TAG + "Error parsing SMS Settings - unknown settings Id for database group: " + settingsId);
                            break;
                        }
                    }
                }

                // The arrays are created only when non-empty, so handleSms sees null when there is
                // no change.
                if (!dbsAdded.isEmpty()) {
                    mAutoSyncAddDbs = new int[dbsAdded.size()];
                    for (int i = 0; i < dbsAdded.size(); i++) {
                        mAutoSyncAddDbs[i] = ((Integer)dbsAdded.get(i)).intValue();
                    }
                }
                if (!dbsRemoved.isEmpty()) {
                    mAutoSyncRemoveDbs = new int[dbsRemoved.size()];
                    for (int i = 0; i < dbsRemoved.size(); i++) {
                        mAutoSyncRemoveDbs[i] = ((Integer)dbsRemoved.get(i)).intValue();
                    }
                }
                break;

            default:
                throw new Exception("Unknown operation type: " + operation);
            }
        }


        /************************************************************************
         * METHOD TO CONVERT STRING TO BYTES CODED IN HEXADECIMAL.
         * This method takes the input a hexadecimal direct string representation like "12EC3D4C"
         * and convert this String to a succession of bytes 4 bytes in this case
         * WARNING! the input must be even, bcs it wouldn't be possible to convert
         * an odd string to a succession of byte 2 bytes by 2 characters.
         ***********************************************************************/
        public byte[] hexStringToBytesArray(String theHexString) {

            // Two characters make one byte, and an odd trailing character is ignored because the
            // loop needs two. For example, "12EC" gives 0x12 and (byte)0xEC, which is -20, while
            // "12E" gives a single byte.
            byte[] theResult = new byte[theHexString.length() / 2];
            int i = 0;
            while (i + 2 <= theHexString.length()) {
                theResult[i / 2] = hexStringToByte(theHexString.substring(i, i + 2));
                i += 2;
            }
            return theResult;
        }

        /************************************************************************
         * METHOD TO CONVERT HEXADECIMAL STRING CODED ON TWO CHARACTERS TO BYTE
         ***********************************************************************/
        public byte hexStringToByte(String theByteHexString) {
            // Parses the two characters in base 16 and narrows the result to a byte, so values
            // above 0x7F become negative; non-hex text throws NumberFormatException.
            return (byte)(Integer.parseInt(theByteHexString, 16));
        }
    }


    /**
     * One connector entry of an alert: connectorId and syncMode drive launchSync, while the
     * parameter fields keep the length in hex characters and the raw hex text.
     */
    public static class BConnectorSync {
        public int connectorId;
        public int syncMode;
        public int connectorDataType;
        protected int connectorParamLength;
        protected String connectorParam;
    }


    /**
     * Reads a byte array in order from an internal position. Every read advances the position by
     * the requested size, and reading past the end throws ArrayIndexOutOfBoundsException, which
     * the calling parsers catch.
     */
    private static class Tokenizer {
        private final byte[] _message;
        private int _pos;

        public Tokenizer(byte[] a_Message) {
            _message = a_Message;
            _pos = 0;
        }

        /**
         * Skips bytes without reading them, such as the signature or the operation size byte.
         */
        public void incrementPos(int a_Size) {
            _pos += a_Size;
        }

        /**
         * Reads big-endian: each byte is masked to 0..255, ORed in, and shifted left by 8 except
         * after the last byte. Example: the bytes 0x01 0x02 with size 2 give 0x01, then 0x100,
         * then 0x102, which is 258. With sizes above 4, the high bytes are shifted out.
         */
        public int nextInteger(int a_Size) {
            int result = 0;
            for (int i = _pos; i < _pos + a_Size; i++) {
                result |= _message[i] & 0x000000FF;
                if (i < (_pos + a_Size) - 1) result = result << 8;
            }
            _pos += a_Size;
            return result;

        }

        /**
         * Decodes exactly a_Size bytes as UTF-8, so a size of 0 yields an empty string.
         */
        public String nextString(int a_Size) throws UnsupportedEncodingException {
            String result = new String(_message, _pos, a_Size, "UTF-8");
            _pos += a_Size;
            return result;
        }

        /**
         * Only the first byte decides, and any nonzero value counts as true; the remaining a_Size
         * - 1 bytes are skipped.
         */
        public boolean nextBoolean(int a_Size) {
            boolean result = _message[_pos] != 0;
            _pos += a_Size;
            return result;
        }
    }
}
