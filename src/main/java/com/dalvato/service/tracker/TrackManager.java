/*
 * Collects page-view and event tracking calls made anywhere in the app as broadcast intents and
 * passes each one to every configured ITracker. Static helpers send the intents. onCreate builds
 * the TrackerFactory and reads the buffer size. onStart registers the enabling receiver and, if
 * the stored preference allows, the page/event receiver, then starts the trackers; onDestroy
 * undoes both. Each received page or event intent is handled on its own thread under the instance
 * lock and then counted; once the count reaches the buffer size, every tracker is told to dispatch
 * and the count resets. An enabling intent writes the preference and starts or stops tracking only
 * when the stored value actually changes.
 */
package com.dalvato.service.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.Utils;
import com.dalvato.tools.VersionTools;

import java.util.List;
import java.util.Map;

/**
 * Track Manager listens tracking intents and forwards to ITracker
 */
public class TrackManager extends BAbstractServiceComponent {

    protected static final String TAG = "TrackManager - ";

    protected Context mContext = null;

    /**
     * Set by onStart and cleared by onDestroy; it does not reflect whether tracking itself is
     * enabled.
     */
    private boolean mbStarted = false;
    /**
     * Guards registration of the enabling receiver, so repeated register or unregister calls are
     * no-ops.
     */
    private boolean mbRegistred = false;
    /**
     * Guards registration of the page/event receiver; worker threads also check it so that intents
     * handled after stopTracking are dropped.
     */
    private boolean mbTrackRegistred = false;

    private static final int DEFAULT_BUFFER_SIZE = 10;
    /**
     * Stays 0 when onCreate gets no config, and then every single track triggers a dispatch,
     * because count >= 0 always holds.
     */
    private int mBufferSize;
    /**
     * Tracks recorded since the last dispatch; reset to 0 only by dispatch.
     */
    private int count = 0;
    private String prefix;

    /**
     * Shared prefix for every action and extra name, so these intents use their own namespace.
     */
    public static final String PREFIX = "com.dalvato.phonebackup.TrackManager.";

    /** Action to track a page. **/
    public static final String ACTION_TRACK_PAGE = PREFIX + "action.trackpage";
    /** Action to track an event. **/
    public static final String ACTION_TRACK_EVENT = PREFIX + "action.trackevent";
    /** Action to enable/disable tracking. **/
    public static final String ACTION_TRACK_ENABLING = PREFIX + "action.trackenabling";
    /** Param of page url. **/
    public static final String PARAM_PAGE_URL = PREFIX + "msg.pageurl";
    /** Param of event category. **/
    public static final String PARAM_EVENT_CATEGORIE = PREFIX + "msg.eventcategorie";
    /** Param of event action. **/
    public static final String PARAM_EVENT_ACTION = PREFIX + "msg.eventaction";
    /** Param of event label. **/
    public static final String PARAM_EVENT_LABEL = PREFIX + "msg.eventlabel";
    /** Param of event value. **/
    public static final String PARAM_EVENT_VALUE = PREFIX + "msg.eventvalue";
    /** Param of track enabling. **/
    public static final String PARAM_TRACK_ENABLING = PREFIX + "msg.trackanabling";

    private TrackerFactory trackerFactory = null;
    /**
     * Filled lazily by getTrackers from the factory on first use and reused afterwards.
     */
    private List<ITracker> trackers = null;

    /**
     * Callable with any Context; the page is recorded only if a started TrackManager has its
     * page/event receiver registered at that moment.
     */
    public static void pageView(Context a_Context, String a_Url) {
        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP", TAG + "page View: url=" + a_Url);
        Intent intentPageView = new Intent(ACTION_TRACK_PAGE);
        intentPageView.putExtra(PARAM_PAGE_URL, a_Url);
        a_Context.sendBroadcast(intentPageView);
    }

    /**
     * Sends all four fields as extras; the receiver ignores the event if the label is null or
     * empty.
     */
    public static void event(Context a_Context, String a_Category, String a_Action, String a_Label, int a_Value) {
        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP", TAG + "Event: " + a_Category + ", " + a_Action + ", " + a_Label + ", " + a_Value);
        Intent intentEvent = new Intent(ACTION_TRACK_EVENT);
        intentEvent.putExtra(PARAM_EVENT_CATEGORIE, a_Category).putExtra(
                PARAM_EVENT_ACTION, a_Action).putExtra(PARAM_EVENT_LABEL,
                a_Label).putExtra(PARAM_EVENT_VALUE, a_Value);
        a_Context.sendBroadcast(intentEvent);
    }

    /**
     * Only broadcasts the request; the instance's mBroadcastReceiver handles it and calls the
     * private setTrackingEnable(boolean), which persists it.
     */
    public static void setTrackingEnable(Context a_Context, boolean a_TrackingEnable) {
        Intent intentEnable = new Intent(ACTION_TRACK_ENABLING);
        intentEnable.putExtra(PARAM_TRACK_ENABLING, a_TrackingEnable);
        a_Context.sendBroadcast(intentEnable);
    }

    @Override
    public void onCreate(final IServiceManager aServiceManager,
            ServiceParserConfig.TServiceParameters aConfigParams, Map aShareObjects) {
        // The service manager's context is cast to Context; every receiver registration and
        // preference access below uses it.
        mContext = (Context) aServiceManager.getContext();

        trackerFactory = new TrackerFactory();

        // Without config the factory keeps only the trackers its constructor added.
        if (aConfigParams != null) {
            mBufferSize = aConfigParams.getInt("TrackBufferSize",
                    DEFAULT_BUFFER_SIZE);
            trackerFactory.init(aConfigParams.getParametersList("trackers"));
        }

    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {

    }

    @Override
    public void onDestroy() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP_SRV", TAG + "onStop");
        stopTracking();
        unregisterBroadcast();
        mbStarted = false;
    }

    @Override
    public void onStart(Object aBundleParams) {
        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP_SRV", TAG + "onStart");
        mbStarted = true;
        registerBroadcast();
        startTracking();
    }

    private void newTrack() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP_SRV", TAG + "new track");
        // Example with buffer size 10: the tenth track makes count 10, dispatch runs and count
        // drops back to 0.
        count++;
        if (count >= mBufferSize)
            dispatch();
    }

    protected void pageView(String url) {
        // Example: url "home" is reported as "android/<versionName>/home".
        final StringBuilder prefUrl = new StringBuilder(getPrefix());
        prefUrl.append("/");
        prefUrl.append(url);
        
        final List<ITracker> trackers = getTrackers();
        for(ITracker tracker : trackers){
        tracker.pageView(prefUrl.toString());
        }
        
        newTrack();
    }

    protected void event(final String category, final String action, final String label, final int value) {
        final List<ITracker> trackers = getTrackers();
        for(ITracker tracker : trackers){
            tracker.event(category, action, label, value);
        }
        newTrack();
    }

    /** Start tracking **/
    private synchronized void startTracking() {
        // Does nothing when the preference is off or the receiver is already registered, so
        // calling it twice does not start the trackers twice.
        if (isTrackingEnable(mContext) && !mbTrackRegistred) {
            // A fresh receiver is created each time because unregisterTrackingBroadcast nulls
            // tmbr.
            tmbr = new TrackManagerBroadcastReceiver();
            registerTrackingBroadcast();
            
            final List<ITracker> trackers = getTrackers();
            for(ITracker tracker : trackers){
            tracker.start(mContext);
            }
        }
    }

    /** Stop tracking **/
    private synchronized void stopTracking() {
        // The receiver is removed before flushing, so no new track can reach the count while the
        // remaining ones are dispatched.
        unregisterTrackingBroadcast();
        // Pending tracks are flushed so they are not left buffered when the trackers stop.
        if (count > 0) {
            dispatch();
        }
        
        final List<ITracker> trackers = getTrackers();
        for(ITracker tracker : trackers){
            tracker.stop();
        }
    }

    /**
     * Stays registered while tracking is disabled, so an enabling broadcast can switch tracking
     * back on.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent a_Intent) {
            if (a_Intent.getAction().equalsIgnoreCase(
                    TrackManager.ACTION_TRACK_ENABLING)) {
                // A missing extra counts as enabling.
                boolean tracking = a_Intent.getBooleanExtra(
                        PARAM_TRACK_ENABLING, true);
                if (AppConfig.DEBUG)
                    Log
                            .d("PHONEBACKUP_SRV", TAG
                                    + "onReceive(): action track enabling : "
                                    + tracking);
                setTrackingEnable(tracking);
            }
        }
    };

    private void registerBroadcast() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP_SRV", TAG + "registerBroadcast() " + mbRegistred);
        if (!mbRegistred) {
            Utils.registerReceiverNotExported(mContext, mBroadcastReceiver, new IntentFilter(
                    TrackManager.ACTION_TRACK_ENABLING));
            mbRegistred = true;
        }
    }

    private void registerTrackingBroadcast() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP_SRV", TAG + "registerTrackingBroadcast() "
                    + mbTrackRegistred);
        if (!mbTrackRegistred) {
            IntentFilter filter = new IntentFilter(ACTION_TRACK_PAGE);
            filter.addAction(ACTION_TRACK_EVENT);
            Utils.registerReceiverNotExported(mContext, tmbr, filter);
            mbTrackRegistred = true;
        }
    }

    private void unregisterBroadcast() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP_SRV", TAG + "unregisterBroadcast() " + mbRegistred);
        if (mbRegistred) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mbRegistred = false;
        }
    }

    private void unregisterTrackingBroadcast() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP_SRV", TAG + "unregisterTrackingBroadcast() "
                    + mbTrackRegistred);
        if (mbTrackRegistred) {
            mContext.unregisterReceiver(tmbr);
            tmbr = null;
            mbTrackRegistred = false;
        }
    }

    /**
     * Asks every tracker to send what it has buffered, then restarts the count for newTrack.
     */
    private void dispatch() {
        final List<ITracker> trackers = getTrackers();
        for(ITracker tracker : trackers){
            tracker.dispatch();
        }
        count = 0;
    }

    public boolean isStarted() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP_SRV", TAG + "isStarted mbStarted " + mbStarted);
        return mbStarted;
    }

    @Override
    public List<IDatabaseComponent> getDatabaseComponents() {
        return null;
    }

    @Override
    public ShareObject getShareObject() {
        return null;
    }

    @Override
    public Object onBind(Object aIntent) {
        return null;
    }

    private class TrackManagerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent a_Intent) {

            final Intent oIntent = a_Intent;

            // onReceive only hands the intent to a new thread, so tracker calls never run inside
            // the receiver callback; separate intents may therefore be processed in any order.
            Thread t = new Thread() {
                @Override
                public void run() {
                    // Uses the same lock as the synchronized startTracking and stopTracking, so a
                    // track cannot interleave with starting or stopping.
                    synchronized (TrackManager.this) {
                    // An intent received just before stopTracking may reach this point after it;
                    // such intents are discarded here.
                    if (!mbTrackRegistred) {
                        return;
                    }
                    if (oIntent.getAction().equalsIgnoreCase(
                            TrackManager.ACTION_TRACK_PAGE)) {
                        if (AppConfig.DEBUG)
                            Log.d("PHONEBACKUP_SRV", TAG
                                    + "onReceive(): action track page");
                        String url = oIntent
                                .getStringExtra(TrackManager.PARAM_PAGE_URL);
                        // Page intents with a null or empty url are ignored and not counted.
                        if (!TextUtils.isEmpty(url)) {
                            TrackManager.this.pageView(url);
                        }
                    } else if (oIntent.getAction().equalsIgnoreCase(
                            TrackManager.ACTION_TRACK_EVENT)) {
                        if (AppConfig.DEBUG)
                            Log.d("PHONEBACKUP_SRV", TAG
                                    + "onReceive(): action track event");
                        String category = oIntent
                                .getStringExtra(TrackManager.PARAM_EVENT_CATEGORIE);
                        String action = oIntent
                                .getStringExtra(TrackManager.PARAM_EVENT_ACTION);
                        String label = oIntent
                                .getStringExtra(TrackManager.PARAM_EVENT_LABEL);
                        // An event sent without a value arrives as -1.
                        int value = oIntent.getIntExtra(
                                TrackManager.PARAM_EVENT_VALUE, -1);
                        // Only the label is checked; category and action may still be null when
                        // passed to the trackers.
                        if (!TextUtils.isEmpty(label))
                            TrackManager.this
                                    .event(category, action, label, value);
                    }
                    }
                }
            };

            t.start();

        }
    }


    /** Receiver for page and event tracking **/
    private TrackManagerBroadcastReceiver tmbr = null;

    /** Name of stored preferences. **/
    public static final String PREFS_NAME = "preferences_tracking";
    /** The flag to enable track. **/
    public static final String TRACKING_ENABLE = "TrackingEnable";

    /**
     * Tracking is on until the preference is explicitly set to false.
     */
    private static final boolean DEFAULT_TRACKING_ENABLE = true;

    /**
     * Reads the stored flag at call time; startTracking consults it, so a stored false keeps
     * tracking off across restarts.
     */
    public static boolean isTrackingEnable(Context aContext) {
        return PreferencesManager.getBoolean(aContext, PREFS_NAME,
                TRACKING_ENABLE, DEFAULT_TRACKING_ENABLE);
    }

    private void setTrackingEnable(boolean a_TrackingEnable) {

        // The old value is read before writing, so the change check below compares it with the new
        // one.
        boolean old = PreferencesManager.getBoolean(mContext,
                PREFS_NAME, TRACKING_ENABLE, DEFAULT_TRACKING_ENABLE);
        PreferencesManager.setBoolean(mContext,
                PREFS_NAME, TRACKING_ENABLE, a_TrackingEnable);
        /*
         * Start or stop tracking only if the preference value has changed.
         */
        if (!(old ^ a_TrackingEnable)) {
            // Example: old true and new true gives XOR false, so nothing restarts; old true and
            // new false gives true, so stopTracking runs.
            return;
        }
        if (a_TrackingEnable) {
            startTracking();
        } else {
            stopTracking();
        }

    }

    private String getPrefix() {
        // The prefix is computed once from the app's version name and rebuilt only while it is
        // null or empty.
        if (prefix == null || prefix.equals("")) {
            prefix = new StringBuilder("android").append("/").append(VersionTools.getVersionName(mContext)).toString();
        }
        return prefix;
    }
    
    private List<ITracker> getTrackers(){
        if(trackers == null){
            trackers = trackerFactory.getTrackers();
        }
        return trackers;
    }
}
