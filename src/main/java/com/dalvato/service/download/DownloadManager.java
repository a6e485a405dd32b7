package com.dalvato.service.download;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.download.DownloadTables.FileCache;
import com.dalvato.tools.Utils;
import com.dalvato.utils.BHttpUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Caches downloaded files as BLOB rows in the filecache table, keeping at most mMaxCacheSize rows.
 * Each is keyed by URL or GUID and evicted by oldest last access date. Downloads run on a fixed
 * pool of low-priority daemon threads.
 */
public class DownloadManager extends BAbstractServiceComponent
{
    private static final String TAG = DownloadManager.class.getSimpleName() + " - ";

    public static final String DOWNLOAD_SHARE_OBJECT = "DownloadShareObject";

    public static final String ACTION_FILE_DOWNLOADED = "com.dalvato.service.download.phonebackup.filedownloaded";
    public static final String ACTION_CLEAN_CACHE = "com.dalvato.service.download.phonebackup.cleancache";

    private Context mContext = null;
    private ExecutorService mExecutor = null;

    private DownloadShareObject mDownloadShareObject = null;

    private int mMaxCacheSize;
    /**
     * Holds -1 until getCacheSize() first counts the rows. After that it is adjusted in memory on
     * insert, on age-based cleaning and on failed downloads instead of being recounted.
     */
    private int mCacheSize;
    private int mCacheMaxAge;

    private PendingIntent mIntent;
    private AlarmManager mAlarmManager;

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.service.IServiceComponent#onCreate(com.dalvato.service.IServiceManager,
     * com.dalvato.service.ServiceParserConfig.TServiceParameters, java.util.Map)
     */
    public void onCreate(IServiceManager a_serviceManager, ServiceParserConfig.TServiceParameters a_ConfParams,
            Map a_externalShareObjects)
    {
        if (AppConfig.DEBUG)
        {
            Log.v("PHONEBACKUP_SRV", TAG + "onCreate");
        }

        int l_PoolSize;
        String l_Param;

        // Get the CacheSize parameter
        mMaxCacheSize = 100; // Default
        // Integer.parseInt throws NumberFormatException on a non-numeric value, which aborts
        // onCreate before the pool and alarm are set up.
        l_Param = a_ConfParams.get("CacheSize");
        if (l_Param != null)
        {
            mMaxCacheSize = Integer.parseInt(l_Param);
        }

        // Get the DownladPoolLength parameter
        l_PoolSize = 5; // Default
        // Must be at least 1, since newFixedThreadPool throws IllegalArgumentException for a size
        // of zero or less.
        l_Param = a_ConfParams.get("DownloadPoolLength");
        if (l_Param != null)
        {
            l_PoolSize = Integer.parseInt(l_Param);
        }

        // Get the RemoveCache parameter
        mCacheMaxAge = 7; // Default
        // Age limit in days for cache entries, applied by the daily clean-cache broadcast.
        l_Param = a_ConfParams.get("RemoveCache");
        if (l_Param != null)
        {
            mCacheMaxAge = Integer.parseInt(l_Param);
        }

        // Set context
        mContext = (Context) a_serviceManager.getContext();

        // Register ShareObjects
        mDownloadShareObject = new DownloadShareObject(DOWNLOAD_SHARE_OBJECT, this);

        // Init the Thread pool: use a custom ThreadFactory in order to set download threads
        // priority to MIN so that do not impact the main thread performances
        mExecutor = Executors.newFixedThreadPool(l_PoolSize, new MinPriorityThreadFactory());

        // No yet accessed
        mCacheSize = -1;

        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        Intent Intent = new Intent(ACTION_CLEAN_CACHE);
        // onDestroy cancels through this same PendingIntent, so the action, request code and flags
        // here must match the scheduled alarm. The alarm is RTC, not RTC_WAKEUP, so it does not
        // wake a sleeping device. The first run is 86400000 ms (24 h) after onCreate.
        mIntent = PendingIntent.getBroadcast(mContext, 0, Intent, 0);

        // Trigger the clean cache broadcast every 24h
        mAlarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 86400000L,
                86400000L, mIntent);

        // Listen for the clean cache broadcast
        Utils.registerReceiverNotExported(mContext, mBroadcastReceiver, new IntentFilter(ACTION_CLEAN_CACHE));
    }

    /**
     * Listen for the clean cache broadcast and delete cache entries from files being older that
     * Max-Age attribute
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // if the action is our clean cache alarm action
            if (action.equals(ACTION_CLEAN_CACHE))
            {
                if (AppConfig.DEBUG)
                {
                    Log.v("PHONEBACKUP_SRV", TAG + "cleaning cache from files being more than "
                            + mCacheMaxAge + " days old");
                }

                // remove all too old files from cache
                long l_Limit = System.currentTimeMillis() - mCacheMaxAge * 86400000L;
                // The limit is now minus mCacheMaxAge days in milliseconds, computed as long
                // because of the 86400000L literal. With 7 days that is now - 604800000. The
                // number of deleted rows is subtracted from the in-memory count.
                mCacheSize -= mContext.getContentResolver().delete(FileCache.CONTENT_URI,
                        FileCache.LAST_ACCESS_DATE + " < ?", new String[]
                        {
                            Long.toString(l_Limit)
                        });
            }
        }
    };

    public void onUpgrade(int a_oldVersion, int a_newVersion)
    {
    }

    /**
     * shutdownNow interrupts running downloads and drops queued ones, so their rows keep
     * STATUS_PENDING. The receiver is unregistered and the alarm cancelled so neither outlives the
     * component.
     */
    public void onDestroy()
    {
        // Shutdown all download threads
        mExecutor.shutdownNow();

        // Clean broadcast receivers
        mContext.unregisterReceiver(mBroadcastReceiver);

        // Cancel all alarms
        mAlarmManager.cancel(mIntent);
    }

    public ShareObject getShareObject()
    {
        return mDownloadShareObject;
    }

    public ArrayList<IDatabaseComponent> getDatabaseComponents()
    {
        ArrayList<IDatabaseComponent> l_databaseComponents = new ArrayList<IDatabaseComponent>(1);
        l_databaseComponents.add(new DownloadProvider());
        return l_databaseComponents;
    }

    /**
     * The threadpool mechanism used for downloading files needs to have only MIN priority
     * 
     */
    private class MinPriorityThreadFactory implements ThreadFactory
    {
        /*
         * (non-Javadoc)
         * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
         */
        public Thread newThread(Runnable a_Runnable)
        {
            Thread l_Thread = new Thread(a_Runnable);

            // Daemon threads at MIN_PRIORITY keep downloads from competing with the main thread
            // and from holding the process alive.
            l_Thread.setPriority(Thread.MIN_PRIORITY);
            l_Thread.setDaemon(true);

            return l_Thread;
        }
    }

    /**
     * Download a file
     * 
     * @param a_FileInfos The file infos struct
     */
    private void download(FileInfos a_FileInfos)
    {
        // Stays null when getAsBytes throws, which sends control to the delete branch below.
        byte[] data = null;
        ContentValues values = new ContentValues(2);

        try
        {
            if (AppConfig.DEBUG)
            {
                Log.v("PHONEBACKUP_SRV", TAG + "start downloading " + a_FileInfos.Url);
            }

            // Download the file
            data = BHttpUtils.getAsBytes(a_FileInfos.Url, null);

            if (AppConfig.DEBUG)
            {
                Log.v("PHONEBACKUP_SRV", TAG + a_FileInfos.Url + " downloaded");
            }
        }
        catch (Exception e)
        {
            if (AppConfig.DEBUG)
            {
                Log.e("PHONEBACKUP_SRV", TAG + "download", e);
            }
        }

        // On success the row gets STATUS_DOWNLOADED and the bytes, and listeners are told by
        // broadcast. On failure the row is removed, so a later getFile for the same key inserts it
        // again and retries.
        if (data != null)
        {
            // update DB
            values.put(FileCache.STATUS, FileCache.STATUS_DOWNLOADED);
            values.put(FileCache.DATA, data);
            mContext.getContentResolver().update(
                    ContentUris.withAppendedId(FileCache.CONTENT_URI, a_FileInfos.TransacId), values,
                    null, null);

            // notify we have downloaded a new file
            mContext.sendBroadcast(new Intent(ACTION_FILE_DOWNLOADED));
        }
        else
        {
            // delete FileCache entry
            mCacheSize -= mContext.getContentResolver().delete(
                    ContentUris.withAppendedId(FileCache.CONTENT_URI, a_FileInfos.TransacId), null,
                    null);
        }
    }

    /**
     * Return the file informations, launching the download if the file is not in cache
     * 
     * @param a_Url File url
     * @return the file informations
     */
    public FileInfos getFile(String a_Url)
    {
        // Looks up the cache entry by URL only.
        Cursor cursor = mContext.getContentResolver().query(FileCache.CONTENT_URI, new String[]
        {
                FileCache._ID, FileCache.STATUS
        }, FileCache.URL + "=?", new String[]
        {
            a_Url
        }, null);
        return getFile(a_Url, null, cursor);
    }

    /**
     * Return the file informations, launching the download if the file is not in cache
     * 
     * @param a_Url File url
     * @param a_Guid File GUID
     * @return the file informations
     */
    public FileInfos getFile(String a_Url, String a_Guid)
    {
        // Looks up the cache entry by GUID only, so the URL is used just for a download when no
        // row matches. A null GUID is passed as a selection argument.
        Cursor cursor = mContext.getContentResolver().query(FileCache.CONTENT_URI, new String[]
        {
                FileCache._ID, FileCache.STATUS
        }, FileCache.GUID + "=?", new String[]
        {
            a_Guid
        }, null);
        return getFile(a_Url, a_Guid, cursor);
    }

    /**
     * Return the FileInfos
     * 
     * @param a_Url File url
     * @param a_Guid File GUID if used
     * @param a_Cursor Query cursor
     * @return the file informations, or null if not found and no url is given
     */
    private FileInfos getFile(String a_Url, String a_Guid, Cursor a_Cursor)
    {
        // Returns null when the cursor is null, or when nothing matches and a_Url is null.
        FileInfos l_FileInfos = null;

        if (a_Cursor != null)
        {
            // Only the first matching row is used. Touching LAST_ACCESS_DATE keeps this entry away
            // from both oldest-first eviction and the age-based cleaning.
            if (a_Cursor.moveToFirst())
            {
                // Get the file transaction id
                // Get the file download status
                l_FileInfos = new FileInfos(a_Cursor.getLong(0),
                        a_Cursor.getInt(1) == FileCache.STATUS_DOWNLOADED);

                // update FileCache last access timestamp
                ContentValues values = new ContentValues(1);
                values.put(FileCache.LAST_ACCESS_DATE, System.currentTimeMillis());
                mContext.getContentResolver().update(
                        ContentUris.withAppendedId(FileCache.CONTENT_URI, l_FileInfos.TransacId),
                        values, null, null);
            }
            else
            {
                // The FileInfos is returned at once with Downloaded false while the download
                // continues on the pool. If addToCache returned -1, the download still runs
                // against TransacId -1.
                if (a_Url != null)
                {
                    // the file is not inside cache
                    // -> add it to cache
                    long uid = addToCache(a_Url, a_Guid);

                    // create the FileInfos struct
                    // launch download
                    // and return a file informations not yet downloaded
                    l_FileInfos = new FileInfos(uid, false);
                    l_FileInfos.Url = a_Url;
                    mExecutor.execute(new DownloadTask(l_FileInfos));
                }
            }

            a_Cursor.close();
        }

        return l_FileInfos;
    }

    /**
     * Add a file to cache DB
     * 
     * @param a_Url File url
     * @param a_Guid File GUID
     * @return the File Transac Id
     */
    public long addToCache(String a_Url, String a_Guid)
    {
        // Remains -1 if the cache is full but the oldest-entry query finds no row, or if the
        // insert returns no URI.
        long uid = -1L;

        // Fill the values to insert
        ContentValues values = new ContentValues(4);
        values.put(FileCache.URL, a_Url);
        values.put(FileCache.GUID, a_Guid);
        values.put(FileCache.STATUS, FileCache.STATUS_PENDING);
        values.put(FileCache.DATA, (byte[]) null);
        values.put(FileCache.LAST_ACCESS_DATE, System.currentTimeMillis());

        // If the cache size is reach
        // Update the oldest entry
        if (getCacheSize() >= mMaxCacheSize)
        {
            // When full, the least recently accessed row is overwritten in place with the new URL,
            // GUID, pending status, null data and current time. The row count stays the same: with
            // a maximum of 100 and 100 rows, row 100 is reused and the count stays 100.
            synchronized (this)
            {
                // Query for the oldest entry
                Cursor cursor = mContext.getContentResolver().query(FileCache.CONTENT_URI,
                        new String[]
                        {
                            FileCache._ID
                        }, null, null, FileCache.LAST_ACCESS_DATE + " ASC");
                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
                        // update the oldest entry in cache:
                        // replace ulr, status, data and last access date attribute
                        uid = cursor.getLong(0);
                        mContext.getContentResolver().update(
                                ContentUris.withAppendedId(FileCache.CONTENT_URI, uid), values,
                                null, null);

                        if (AppConfig.DEBUG)
                            Log.v("PHONEBACKUP_SRV", TAG + "replacing filecache entry " + uid
                                    + " with guid " + a_Guid);
                    }

                    cursor.close();
                }
            }
        }
        else
        {
            // cache is not full
            // insert a new entry inside cache
            Uri uri = mContext.getContentResolver().insert(FileCache.CONTENT_URI, values);

            if (uri != null)
            {
                // The provider returns the table URI with the new row id appended, so the last
                // path segment is the id.
                uid = Long.parseLong(uri.getLastPathSegment());
                mCacheSize++;
            }
        }

        return uid;
    }

    /**
     * @return the number of entries in cache, counted on first access
     */
    public int getCacheSize()
    {
        // Counts rows only once. Later calls return the in-memory value.
        if (mCacheSize == -1)
        {
            Cursor cursor = mContext.getContentResolver().query(FileCache.CONTENT_URI,
                    new String[]
                    {
                        FileCache._ID
                    }, null, null, null);
            if (cursor != null)
            {
                // Get the number of entries in cache
                mCacheSize = cursor.getCount();
                cursor.close();
            }
        }

        return mCacheSize;
    }

    /**
     * Download task: work with FileInfos struct
     * 
     */
    private class DownloadTask implements Runnable
    {
        private FileInfos mFileInfos = null;

        /**
         * @param a_FileInfos The file infos struct
         */
        public DownloadTask(FileInfos a_FileInfos)
        {
            mFileInfos = a_FileInfos;
        }

        /**
         * Run the download task: download the file
         */
        public void run()
        {
            download(mFileInfos);
        }
    }

    /**
     * Exposed ShareObject
     * 
     */
    public class DownloadShareObject extends ShareObject
    {
        public DownloadShareObject(String a_Name, Object a_Value)
        {
            super(a_Name, a_Value);
        }

        /**
         * Get the file informations: To get download status
         * 
         * @param a_Url The File Url to test
         * @return the file informations
         */
        public FileInfos getFile(String a_Url)
        {
            return DownloadManager.this.getFile(a_Url);
        }

        /**
         * Get the file informations: To get download status
         * 
         * @param a_Url The File Url to test
         * @param a_Uid The File Uid (GUID)
         * @return the file informations
         */
        public FileInfos getFile(String a_Url, String a_Uid)
        {
            return DownloadManager.this.getFile(a_Url, a_Uid);
        }
    }

    /**
     * Store the file informations:
     *  - Transaction Id
     *  - Download status (downloaded = true or false)
     *  - URL
     *
     */
    public class FileInfos
    {
        /**
         * Row _id in the filecache table, used to build per-row content URIs.
         */
        public long TransacId;
        public boolean Downloaded;
        public String Url;

        /**
         * @param a_Uid The File Transaction Id
         * @param a_Url The File URL
         */
        public FileInfos(long a_Uid, String a_Url)
        {
            TransacId = a_Uid;
            Url = a_Url;
        }

        /**
         * @param a_Uid The File Transaction Id
         * @param a_Downloaded The download status
         */
        public FileInfos(long a_Uid, boolean a_Downloaded)
        {
            TransacId = a_Uid;
            Downloaded = a_Downloaded;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        // The equality only use the Tranaction Id, because the query which try to get an old entry
        // may not retrieve the same URL as previous ones.
        public boolean equals(Object a_Object)
        {
            // Throws ClassCastException if given a non-FileInfos object.
            return ((a_Object != null) && (TransacId == ((FileInfos) a_Object).TransacId));
        }
    }
}
