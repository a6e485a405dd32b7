/*
 * Service component that keeps local image thumbnails current and serves thumbnail and file
 * requests sent by broadcast. onCreate loads the last refresh time, registers the receiver and a
 * content observer on external images, deletes thumbnails of _type 3 and starts a delayed refresh.
 * Each image change goes through launchWithDelay, where one low-priority thread counts down in 500
 * ms steps, so a burst of changes ends in a single refresh of the images added since the stored
 * time. Broadcasts toggle the observer, scan one file, or fetch remote thumbnails and files on
 * background threads.
 */
package com.dalvato.sync.client.media;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.download.DownloadManager;
import com.dalvato.sync.client.media.provider.MediaProvider;
import com.dalvato.sync.client.media.provider.MediaTables;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class MediaManager extends BroadcastReceiver implements MediaScannerConnection.MediaScannerConnectionClient,
        Runnable, IServiceComponent {
    private static final String ACTION_SET_OBSERVER = "setObsever";

    private static final String ACTION_SUSPEND_OBSERVER = "suspendObsever";

    public static final String ACTION_REFRESH_MEDIA = "ActionRefreshMedia";

    public static final String ACTION_TOUCH_FILE = "ActionTouchFile";

    public static final String ACTION_GET_REMOTE_THUMBNAILS = "ActionGetRemoteThumbnails";

    public static final String PARAM_MEDIA_FILENAME = "MediaFilename";

    public static final String PARAM_MEDIA_CONTENT_TYPE = "MediaContentType";

    public static final String PARAM_GUID = "Guid";

    public static final String PARAM_START_POS = "StartPos";

    public static final String PARAM_COUNT = "Count";

    public static final String PARAM_URL = "Url";

    public static final String PARAM_TYPE = "Type";

    private static final String TAG = "MediaManager - ";

    private static final int SERVICE_VERSION = 5000;

    /**
     * One countdown tick in run, in milliseconds. The 30 ticks that launchWithDelay adds are
     * therefore about 15 seconds.
     */
    private static final int CHECK_INTERVAL = 500;

    private static final int CHECK_RETRY = 30;

    /**
     * refresh reads column 0 as the image id, so _ID has to stay first in this array.
     */
    private static final String[] IMAGE_PROJECTION = new String[] { MediaStore.Images.ImageColumns._ID,
        MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED };

    private MediaScannerConnection mScanner;

    /**
     * Set by ACTION_REFRESH_MEDIA and read later on the scanner thread in onMediaScannerConnected.
     * A newer request overwrites it before the earlier scan may have used it.
     */
    private String mFilename;

    private ChangeObserver mChangeObserver;

    private String mContentType;

    private boolean mObserverRegistered;

    private Context mContext;

    /**
     * Time in milliseconds of the last refresh that got a cursor, persisted under
     * "lastthumbrefresh". A value of 0 makes every image qualify.
     */
    private long mLastRefreshDate;

    /**
     * Remaining countdown ticks before run generates thumbnails. It is raised by launchWithDelay
     * and lowered by the check thread.
     */
    private int mCptSyncAuto;

    /**
     * True while a countdown thread exists. While it is set, launchWithDelay only extends the
     * count instead of starting another thread.
     */
    private boolean mCheckDelay;

    private Thread mCheckThread;

    private boolean mReceiverRegistered;

    /**
     * Taken from the share object map in onCreate. Every remote fetch and ACTION_TOUCH_FILE goes
     * through it, so those paths rely on onCreate having run.
     */
    private DownloadManager.DownloadShareObject mDownloadShareObject;

    public MediaManager() {
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.service.IServiceComponent#getServiceVersion()
     */
    public int getServiceVersion() {
        return SERVICE_VERSION;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.service.IServiceComponent#onCreate(com.dalvato.service.IServiceManager,
     * com.dalvato.service.ServiceParserConfig.TServiceParameters, java.util.Map)
     */
    public void onCreate(IServiceManager a_Context, ServiceParserConfig.TServiceParameters a_Parameters,
            Map a_ShareObjects) {

        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", "MediaManager - onCreate");
        }

        // mContext has to be set first, because the register calls and clearAllThumbnails below
        // all use it.
        mContext = (Context) a_Context.getContext();
        mDownloadShareObject = (DownloadManager.DownloadShareObject) a_ShareObjects.get("DownloadShareObject");

        mLastRefreshDate = PreferencesManager.getLong(mContext, PreferencesManager.PREFS_SRV_NAME,
                "lastthumbrefresh", 0);

        registerReceiver();
        registerContentObserver();

        // Removes thumbnails of _type 3, the same kind that refresh passes to getThumbnail.
        clearAllThumbnails(mContext);

        launchWithDelay();
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.service.IServiceComponent#onUpgrade(int, int)
     */
    public void onUpgrade(int a_CurrentVersion, int a_OldVersion) {
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.service.IServiceComponent#onDestroy()
     */
    public void onDestroy() {
        close();
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.service.IServiceComponent#getShareObject()
     */
    public ShareObject getShareObject() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.service.IServiceComponent#onBind(java.lang.Object)
     */
    public Object onBind(Object a_Intent) {
        return null;
    }

    public static void setObserver(Context a_Context) {
        a_Context.sendBroadcast(new Intent(ACTION_SET_OBSERVER));
    }

    public static void unsetObserver(Context a_Context) {
        a_Context.sendBroadcast(new Intent(ACTION_SUSPEND_OBSERVER));
    }

    private void launchWithDelay() {
        // The first call sets the count to 1 and starts the thread, about 500 ms of wait. A change
        // that arrives while fewer than 15 ticks remain adds 30: for example, 1 becomes 31, about
        // 15.5 s. At 15 or more the count is left alone, so it never goes above 44.
        if (mCheckDelay) {
            if (mCptSyncAuto < 15) {
                mCptSyncAuto += 30;
                if (AppConfig.DEBUG) {
                    Log.v("PHONEBACKUP_SRV", TAG + "launchWithDelay, add a delay");
                }
            }
        } else {
            mCptSyncAuto = 1;
            mCheckDelay = true;

            mCheckThread = new Thread(this);
            mCheckThread.setPriority(Thread.MIN_PRIORITY);
            mCheckThread.start();
        }
    }

    /**
     * Runs on mCheckThread. It lowers mCptSyncAuto by one per CHECK_INTERVAL while launchWithDelay
     * may raise it from other threads, then refreshes once the count reaches zero.
     */
    public void run() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG + "launchWithDelay.run, we wait for check, cptSyncAuto = " + mCptSyncAuto);
        }

        while (mCptSyncAuto > 0) {
            try {
                Thread.sleep(CHECK_INTERVAL);
            } catch (Exception ex) {
                if (AppConfig.DEBUG) {
                    Log.v("PHONEBACKUP_SRV", TAG + "launchWithDelay.run " + ex);
                }
            }

            mCptSyncAuto--;
            if (AppConfig.DEBUG) {
                Log.v("PHONEBACKUP_SRV", TAG + "launchWithDelay.run, cptSyncAuto = " + mCptSyncAuto);
            }
        }

        generateThumbnails();

        // Cleared only after the refresh returns, so the next change after this point starts a
        // fresh countdown thread.
        mCheckDelay = false;
        mCheckThread = null;
    }

    private void generateThumbnails() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG + "generateThumbnails");
        }
        refresh(mContext);
    }

    private void clearAllThumbnails(Context a_Context) {
        // Deletes from the provider's Thumbnails table, not from MediaStore, and only rows whose
        // _type is 3.
        a_Context.getContentResolver().delete(MediaTables.Thumbnails.CONTENT_URI, "_type= ?",
                new String[] { Integer.toString(3) });
    }

    private void refresh(Context a_Context) {
        // The time is taken before the query, so an image added while the query runs still falls
        // at or after the next threshold and is handled by the next refresh.
        long nLastInsertImage = System.currentTimeMillis();
        IImageThumbnail imageThumbnail = MediaFactory.createThumbnailGenerator();
        Cursor cursor = null;
        // The stored milliseconds are divided and rounded down. For example, 90,500 ms gives a
        // threshold of 90 s, and because the test is >=, images from that same second are
        // processed again.
        long lastAccessDateImage = 0;

        // date_added is stored in seconds
        lastAccessDateImage = mLastRefreshDate / 1000;

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "start refreshImage - " + lastAccessDateImage);
        }

        cursor = a_Context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,
                MediaStore.Images.ImageColumns.DATE_ADDED + ">=?",
                new String[] { Long.toString(lastAccessDateImage) },
                MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");

        // A null cursor leaves mLastRefreshDate unchanged, so the next refresh retries the same
        // range.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Each image id gets a thumbnail of kind 3 from the generator that MediaFactory
                // picked for this API level.
                imageThumbnail.getThumbnail(a_Context.getContentResolver(), cursor.getLong(0 /* ID */), 3);
            }
            cursor.close();

            mLastRefreshDate = nLastInsertImage;
            PreferencesManager.setLong(mContext, PreferencesManager.PREFS_SRV_NAME,
                    "lastthumbrefresh", mLastRefreshDate);
        }
    }

    /**
     * new Handler() binds to the looper of the thread that calls registerContentObserver, so
     * onChange runs on that thread.
     */
    private class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean a_SelfChange) {
            if (AppConfig.DEBUG) {
                Log.v("PHONEBACKUP_SRV", TAG + "onChange = " + a_SelfChange);
            }

            // Every change, including changes under child URIs because the registration uses true,
            // only feeds the debounce. The refresh itself runs on the check thread.
            launchWithDelay();
        }
    }

    private void registerReceiver() {
        IntentFilter iF = new IntentFilter(ACTION_SET_OBSERVER);
        iF.addAction(ACTION_SUSPEND_OBSERVER);
        iF.addAction(ACTION_REFRESH_MEDIA);
        iF.addAction(ACTION_GET_REMOTE_THUMBNAILS);
        iF.addAction(ACTION_TOUCH_FILE);

        // Each listener has a flag, so close and repeated set or suspend broadcasts register and
        // unregister each one at most once.
        Utils.registerReceiverNotExported(mContext, this, iF);
        mReceiverRegistered = true;
    }

    private void unregisterReceiver() {
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(this);
            mReceiverRegistered = false;
        }
    }

    private void registerContentObserver() {
        if (!mObserverRegistered) {
            mChangeObserver = new ChangeObserver();
            mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                    mChangeObserver);
            mObserverRegistered = true;
        }
    }

    private void unregisterContentObserver() {
        if (mObserverRegistered) {
            mContext.getContentResolver().unregisterContentObserver(mChangeObserver);
            mObserverRegistered = false;
        }
    }

    public void close() {
        unregisterReceiver();
        unregisterContentObserver();
    }

    @Override
    public void onReceive(Context a_Context, final Intent a_Intent) {

        if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_OBSERVER)) {
            registerContentObserver();
        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SUSPEND_OBSERVER)) {
            unregisterContentObserver();
        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_REFRESH_MEDIA)) {
            // The name and type are kept in fields because the scanner callback reads them after
            // the connection is made.
            mFilename = a_Intent.getStringExtra(PARAM_MEDIA_FILENAME);
            mContentType = a_Intent.getStringExtra(PARAM_MEDIA_CONTENT_TYPE);
            if (mFilename != null) {
                // On check que le fichier ne soit pas supprimé
                File file = new File(mFilename);
                // A missing file is ignored, and no scanner connection is opened for it.
                if (file.exists()) {
                    resfreshConnection();
                }
            }
        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_GET_REMOTE_THUMBNAILS)) {
            // Downloads run off the receiver at minimum priority. With PARAM_URL, one thumbnail is
            // fetched for PARAM_GUID. Without it, a range of the browsing table is fetched, and an
            // absent PARAM_COUNT defaults to 0, which does nothing.
            Thread t = new Thread() {
                @Override
                public void run() {
                    String url = a_Intent.getStringExtra(PARAM_URL);
                    if (url != null) {
                        getRemoteThumbnail(url, a_Intent.getStringExtra(PARAM_GUID));
                    } else {
                        getRemoteThumbnails(a_Intent.getIntExtra(PARAM_START_POS, 0),
                                a_Intent.getIntExtra(PARAM_COUNT, 0), a_Intent.getIntExtra(PARAM_TYPE, 0));
                    }
                }
            };
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_TOUCH_FILE)) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    // Fetches by guid alone with a null url, and the result is not used.
                    mDownloadShareObject.getFile(null, a_Intent.getStringExtra(PARAM_GUID));
                }
            };
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    }

    public void resfreshConnection() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "resfreshConnection");
        }
        // A new connection is made per request. onMediaScannerConnected then scans mFilename, and
        // onScanCompleted disconnects.
        mScanner = new MediaScannerConnection(mContext, this);
        mScanner.connect();
    }

    public ArrayList<IDatabaseComponent> getDatabaseComponents() {

        ArrayList<IDatabaseComponent> list = new ArrayList<IDatabaseComponent>(1);
        list.add(new MediaProvider());

        return list;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.service.IServiceComponent#isStarted()
     */
    public boolean isStarted() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.service.IServiceComponent#onStart(java.lang.Object)
     */
    public void onStart(Object a_BundleParams) {
    }

    public void onMediaScannerConnected() {
        // The scan starts on a separate thread and reads mFilename and mContentType at that
        // moment, not at request time.
        Thread t = new Thread() {
            @Override
            public void run() {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBACKUP_SRV", TAG + "onMediaScannerConnected");
                }
                if (mFilename != null) {
                    mScanner.scanFile(mFilename, mContentType);
                }
            }
        };

        t.start();
    }

    public void onScanCompleted(String path, Uri uri) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "onScanCompleted");
        }
        // Disconnects whichever connection mScanner refers to when the scan completes.
        mScanner.disconnect();
    }

    private void getRemoteThumbnail(String a_Url, String a_Guid) {

        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG + "getRemoteThumbnail - a_Guid = " + a_Guid);
        }

        // Broadcasts only when DownloadManager reports the file as downloaded.
        if (getFileAndUpdateTransacId(a_Url, a_Guid)) {
            mContext.sendBroadcast(new Intent("com.dalvato.service.download.phonebackup.filedownloaded"));
        }
    }

    private void getRemoteThumbnails(int a_StartPos, int a_Count, int a_Type) {

        boolean fileDownloaded = false;

        // A count of 0 means no query and no broadcast.
        if (a_Count != 0) {

            if (AppConfig.DEBUG) {
                Log.v("PHONEBACKUP_SRV", TAG + "getRemoteThumbnails - a_StartPos = " + a_StartPos + " - a_Count = "
                        + a_Count);
            }

            // The range is half-open: start 10 with count 5 selects _pos 10 to 14, of the given
            // type and with a url, in position order.
            Cursor cursor = mContext.getContentResolver().query(MediaTables.Browsing.CONTENT_URI,
                    new String[] { "_id", "_url", "_guid" },
                    "_pos>=? AND _pos<? AND _type=? AND _url NOT NULL",
                    new String[] { Integer.toString(a_StartPos), Integer.toString(a_StartPos + a_Count),
                            Integer.toString(a_Type) }, "_pos ASC");

            if (cursor != null) {

                boolean notEmpty = cursor.moveToFirst();
                while (notEmpty) {
                    if (getFileAndUpdateTransacId(cursor.getString(1), cursor.getString(2))) {
                        fileDownloaded = true;
                    }
                    notEmpty = cursor.moveToNext();
                }

                // One broadcast covers the whole range, however many files were downloaded.
                if (fileDownloaded) {
                    mContext.sendBroadcast(new Intent("com.dalvato.service.download.phonebackup.filedownloaded"));
                }
                cursor.close();
            }
        }
    }

    /**
     * Downloads through the share object, moves the returned transaction id onto the rows of
     * a_Guid, and returns the Downloaded flag.
     */
    private boolean getFileAndUpdateTransacId(String a_Url, String a_Guid) {

        ContentValues cv = new ContentValues(1);

        // The download happens outside the lock, so parallel fetches do not wait on each other;
        // only the table updates are serialized.
        DownloadManager.FileInfos fileInfos = mDownloadShareObject.getFile(a_Url, a_Guid);

        // Locking on this keeps concurrent request threads from interleaving the clear below with
        // the set that follows.
        synchronized (this) {
            Cursor cursor = mContext.getContentResolver().query(MediaTables.Browsing.CONTENT_URI,
                    new String[] { "_id" },
                    "_transac_id=? AND _guid<>?",
                    new String[] { Long.toString(fileInfos.TransacId), a_Guid }, null);

            if (cursor != null) {

                // Only the first other row already holding this transaction id is set to -1,
                // before the rows of a_Guid take the id.
                if (cursor.moveToNext()) {
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBACKUP_SRV", TAG + "getFileAndUpdateTransacId - fileInfos.TransacId = "
                                + fileInfos.TransacId);
                    }
                    cv.put("_transac_id", -1);
                    mContext.getContentResolver().update(
                            ContentUris.withAppendedId(MediaTables.Browsing.CONTENT_URI, cursor.getLong(0)), cv, null,
                            null);
                }

                cursor.close();
            }

            cv.clear();
            // Written to every row whose _guid matches, not to a single _id.
            cv.put("_transac_id", fileInfos.TransacId);
            mContext.getContentResolver().update(MediaTables.Browsing.CONTENT_URI, cv,
                    "_guid=?", new String[] { a_Guid });
        }

        return fileInfos.Downloaded;
    }

}
