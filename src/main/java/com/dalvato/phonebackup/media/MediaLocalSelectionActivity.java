/*
 * Shows photos, videos or audio from the Android MediaStore as a grid of thumbnails, lets the user
 * tick items and returns the chosen IDs to the calling activity. onCreate picks the header and
 * thumbnail generator from mMediaType, loads the map of prefixed IDs to last sync dates, builds
 * size and path filters and starts an asynchronous query through the inherited mQueryHandler,
 * whose rows bindThumbnailView draws. setTexts finds the items missing from the sync map, which
 * the left button can select in one step. mSelectedIds and mSelectedSizeSum are updated together
 * by onClick, and the back key hands the selection to save(), which packs it into the result
 * intent.
 */
package com.dalvato.phonebackup.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.mapping.android.BMapping;
import com.dalvato.sync.client.media.IImageThumbnail;
import com.dalvato.sync.client.media.IVideoThumbnail;
import com.dalvato.sync.client.media.MediaFactory;
import com.dalvato.sync.client.media.MediaTools;
import com.dalvato.sync.client.media.connector.file.BFileConnector;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

/**
 * Activity that displays thumbnails of photos, videos or musics and lets the user choose which ones to upload.
 * Media types: 1 = photo, 2 = video, 4 = music.
 */
public class MediaLocalSelectionActivity extends MediaSelectionActivity
{
    /**
     * Path filter for retrieving photos and videos
     */
    public static final String PATH_FILTER_PHOTO = "(_data LIKE '%DCIM%' OR _data LIKE '%Images%')";
    /**
     * Like the photo filter, this is a SQL WHERE fragment on the _data file path, where each '%'
     * wildcard matches any run of characters, so any path containing DCIM or Videos passes; the
     * parentheses keep the OR grouped when onCreate puts a size condition and AND in front of it.
     */
    public static final String PATH_FILTER_VIDEO = "(_data LIKE '%DCIM%' OR _data LIKE '%Videos%')";
    /**
     * Query token for the database query
     */
    private static final int QUERY_TOKEN = 42;
    //The MenuItem contextual option ID
    public static final int MENU_PREVIEW = Menu.FIRST;
    /**
     * Prefix for log messages
     */
    private static final String TAG = MediaLocalSelectionActivity.class.getSimpleName() + " - ";
    /**
     * The mapping between current photo/video IDs in the phone and their last synchronization
     */
    private Map<String, Long> mSyncDateMap;
    /**
     * IDs of newly created photo/video files
     */
    private ArrayList<String> mNewMediaIds;
    /**
     * Cumulated size of the newly created photo/video files
     */
    private long mNewMediaSizeSum;
    /**
     * Cumulated size of the selected photo/video files
     */
    private long mSelectedSizeSum;
    /**
     * Selection used to filter photos by size
     */
    private String mPhotoSelection;
    /**
     * Selection used to filter videos by size 
     */
    private String mVideoSelection;
    /**
     * Key for saving selected size sum
     */
    private static final String STATE_OUT_SELECTED_SIZE_SUM = "mSelectedSizeSum";
    /**
     * Cache for recalling image view's datas
     */
    private LinkedList<CacheElement> mCache;
    private static final int CACHE_SIZE = 15;
    
    /**
     * Pairs a media ID with its bitmap; equals compares only Id, so LinkedList lookups such as
     * contains or remove match an entry by ID whatever bitmap it holds.
     */
    private class CacheElement
    {
        long Id;
        Bitmap Thumbnail;
        
        private CacheElement(long p_Id, Bitmap p_Thumbnail)
        {
            Id = p_Id;
            Thumbnail = p_Thumbnail;
        }
        
        @Override
        public boolean equals(Object p_Other)
        {
            return p_Other != null
                && Id == ((CacheElement)p_Other).Id;
        }
    }
    
    /**
     * Photo thumbnail provider
     */
    private IImageThumbnail photoThumbnailGenerator;
    /**
     * Video thumbnail provider
     */
    private IVideoThumbnail videoThumbnailGenerator;
    /**
     * Media id for preview contextual menu
     */
    private String mPreviewId;
    /**
     * Boolean indicating if backup button shall select all files (true) or just new files (false) 
     */
    private boolean mFirstBackup;
    
    /**
     * Constructor
     */
    public MediaLocalSelectionActivity()
    {
    }
    
    /*
     * (non-Javadoc)
     * @see com.dalvato.phonebackup.media.MediaSelectionActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle p_SavedInstanceState)
    {
        // Comes first because the lines below read state the base class provides, such as
        // mMediaType, mSelectedIds, mSelectedCount and mButtonLeft.
        super.onCreate(p_SavedInstanceState);
        
        setSelectedCount();

        TextView t_Text = (TextView)findViewById(R.id.screen_header);

        // Type 1 gets the image generator, type 4 the audio generator and any other type the video
        // generator; bindThumbnailView reads photoThumbnailGenerator only for type 1 and
        // videoThumbnailGenerator otherwise, so the one set here is the one used.
        if (mMediaType == 1)
        {
            t_Text.setText(R.string.photo_selection_backup_header);
            photoThumbnailGenerator = MediaFactory.createThumbnailGenerator();
        }
        else if (mMediaType == 4)
        {
            t_Text.setText(R.string.video_selection_backup_header);
            videoThumbnailGenerator = MediaFactory.createAudioThumbnailGenerator();
        }
        else
        {
            t_Text.setText(R.string.video_selection_backup_header);
            videoThumbnailGenerator = MediaFactory.createVideoThumbnailGenerator();
        }

        // A last backup date of 0 is taken to mean no earlier backup, and in that case the left
        // button selects every listed row instead of only the unsynced ones (see onClick).
        mFirstBackup = MediaTools.getLastBackupDate(this, mMediaType) == 0;
        if (mFirstBackup)
        {
            mButtonLeft.setText(R.string.media_selection_button_select_all);
        }
        else
        {
            mButtonLeft.setText(R.string.media_selection_button_select_new);
        }

        // Keys are IDs prefixed by BFileConnector.getPrefixedId and values are last sync
        // timestamps; both retrieveNewMediaIds and bindThumbnailView look items up with the same
        // key form.
        mSyncDateMap = BMapping.getSyncDateMap(this, mDbId);
        
        
        mCache = new LinkedList<CacheElement>();

        long t_MaxPhotoSize = SyncManager.syncMaxPhotoSize(this);
        long t_MaxVideoSize = SyncManager.syncMaxVideoSize(this);

        // A limit of 0 or less means no size limit. For example, a limit of 5000000 gives "_size <
        // 5000000 AND (_data LIKE '%DCIM%' OR _data LIKE '%Images%')".
        if (t_MaxPhotoSize > 0)
        {
            mPhotoSelection = MediaStore.MediaColumns.SIZE + " < " + t_MaxPhotoSize + " AND " + PATH_FILTER_PHOTO;
        }
        else
        {
            mPhotoSelection = PATH_FILTER_PHOTO;
        }
        if (t_MaxVideoSize > 0)
        {
            mVideoSelection = MediaStore.MediaColumns.SIZE + " < " + t_MaxVideoSize + " AND " + PATH_FILTER_VIDEO;
        }
        else
        {
            mVideoSelection = PATH_FILTER_VIDEO;
        }
        
        
        // Runs last, after the selection strings and the sync map are set, because the query reads
        // the strings and the rows it returns are bound against the map.
        startQuery();
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle p_OutState)
    {
        super.onSaveInstanceState(p_OutState);
        // Only the size sum is stored under this key; onRestoreInstanceState reads it back and
        // refreshes the count label.
        p_OutState.putLong(STATE_OUT_SELECTED_SIZE_SUM, mSelectedSizeSum);
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle p_OutState)
    {
        super.onRestoreInstanceState(p_OutState);
        if (p_OutState != null)
        {
            mSelectedSizeSum = p_OutState.getLong(STATE_OUT_SELECTED_SIZE_SUM);
            setSelectedCount();
        }
    }

    /**
     * Handle back button
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event)
    {
        boolean t_Result;

        // Back delivers the current selection through save() and consumes the event, so leaving
        // this screen with back always returns RESULT_OK rather than cancelling.
        if (a_KeyCode == KeyEvent.KEYCODE_BACK)
        {
            save();
            t_Result = true;
        }
        else
        {
            t_Result = super.onKeyDown(a_KeyCode, a_Event);
        }
        return t_Result;
    }
    
    /**
     * Sets the count for selection button
     */
    protected void setSelectedCount()
    {
        // The placeholder gets the number of selected IDs, not their total size.
        mSelectedCount.setText(String.format(getResources().getString(R.string.media_selection_count), mSelectedIds.size()));
    }
    
    /*
     * (non-Javadoc)
     * @see com.dalvato.phonebackup.media.MediaSelectionActivity#setTexts()
     */
    @Override
    protected void setTexts()
    {
        // The never-synced list is rebuilt each time the texts are set, so the count in the title
        // matches mNewMediaIds and the left button copies the current list.
        retrieveNewMediaIds();
        
        TextView t_Title = (TextView)findViewById(R.id.title);
        TextView t_Text = (TextView)findViewById(R.id.text);
        TextView t_Text2 = (TextView)findViewById(R.id.text2);
        TextView t_Text3 = (TextView)findViewById(R.id.text3);

        int t_TitleId = mFirstBackup ? R.string.media_local_selection_title_first_backup : R.string.media_local_selection_title_next_backup;
        // A count of 0 or 1 picks the singular word and 2 or more the plural, e.g. 0 gives "photo"
        // and 3 gives "photos".
        int t_Count = mNewMediaIds == null ? 0 : mNewMediaIds.size();
        int t_ItemsId, t_AllItemsId;
        if (mMediaType == 1)
        {
            t_ItemsId = t_Count <= 1 ? R.string.photo : R.string.photos;
            t_AllItemsId = R.string.photos;
        }
        else if (mMediaType == 4)
        {
            t_ItemsId = t_Count <= 1 ? R.string.audio : R.string.audios;
            t_AllItemsId = R.string.audios;
        }
        else
        {
            t_ItemsId = t_Count <= 1 ? R.string.video : R.string.videos;
            t_AllItemsId = R.string.videos;
        }
        t_Title.setText(String.format(getString(t_TitleId), t_Count, getString(t_ItemsId)));
        t_Text.setText(String.format(getString(R.string.media_local_selection_text), getString(t_AllItemsId)));
        t_Text2.setText(String.format(getString(R.string.media_local_selection_text2), getString(t_AllItemsId)));

        // The third text line is shown only for type 2 (videos).
        if (mMediaType == 2)
        {
            t_Text3.setVisibility(View.VISIBLE);
        }
        else
        {
            t_Text3.setVisibility(View.GONE);
        }

        // With no cursor yet or an empty result both buttons are disabled; nothing in this method
        // enables them again.
        if (mAdapter.getCursor() == null || mAdapter.getCursor().getCount() == 0)
        {
            mButtonLeft.setEnabled(false);
            mButtonRight.setEnabled(false);
        }
    }
    
    /**
     * Retrieves the IDs of media files that have no last synchronization date
     */
    public void retrieveNewMediaIds()
    {
        // Queries every row of the matching external store with no selection, so unlike startQuery
        // it applies neither the size nor the path filter. Column 0 is the ID and column 1 the
        // size. An item counts as new when its prefixed ID is missing from mSyncDateMap. For an
        // unknown media type the cursor stays null and mNewMediaIds and mNewMediaSizeSum keep
        // their earlier values.
        ContentResolver t_ContentResolver = getContentResolver();

        Cursor t_Cursor = null;
        switch (mMediaType)
        {
            case 1:
                long t_LastSyncTimestamp = PreferencesManager.getLong(this, "preflastsync", "photo", 0) / 1000;
                t_Cursor = t_ContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.SIZE }, null, null, null);
                break;
            case 2:
                long t_LastSyncVideoTimestamp = PreferencesManager.getLong(this, "preflastsync", "video", 0) / 1000;
                t_Cursor = t_ContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Video.VideoColumns.SIZE }, null, null, null);
                break;
            case 4:
                long t_LastSyncAudioTimestamp = PreferencesManager.getLong(this, "preflastsync", "music", 0) / 1000;
                t_Cursor = t_ContentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Audio.AudioColumns.SIZE }, 
                        null, null, null);
                break;
        }
        if (t_Cursor != null)
        {
            mNewMediaIds = new ArrayList<String>();
            mNewMediaSizeSum = 0;
            for (boolean t_Current = t_Cursor.moveToFirst(); t_Current; t_Current = t_Cursor.moveToNext())
            {
                // Builds the key the same way as bindThumbnailView, so an item counted as new here
                // is also one drawn without a sync date.
                if (!mSyncDateMap.containsKey(BFileConnector.getPrefixedId(MediaTools.convertToFileType(mMediaType), t_Cursor.getLong(0))))
                {
                    mNewMediaIds.add(String.valueOf(t_Cursor.getLong(0)));
                    mNewMediaSizeSum += Long.valueOf(t_Cursor.getLong(1));
                }
            }
            t_Cursor.close();
        }
    }
    
    /**
     * Starts the asynchronous query
     */
    public void startQuery()
    {
        // Asks the handler to drop a query with this token that has not started yet, so an older
        // request is not run after the new one.
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        
        // Column order matters to bindThumbnailView: ID at 0, size at 1, and for photos
        // orientation or for audio the title at 2; videos have only two columns. Photos and videos
        // are sorted newest first by DATE_ADDED, while audio is sorted by title and has no path or
        // size filter.
        if (mMediaType == 1)
        {
            mQueryHandler.startQuery(QUERY_TOKEN, null, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.ORIENTATION }, mPhotoSelection, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        }
        else if (mMediaType == 4)
        {
            mQueryHandler.startQuery(QUERY_TOKEN, null, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Audio.AudioColumns.SIZE,MediaStore.Audio.AudioColumns.TITLE }, null, null, MediaStore.MediaColumns.TITLE);
        }
        else
        {
            mQueryHandler.startQuery(QUERY_TOKEN, null, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.SIZE }, mVideoSelection, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        }
    }

    /**
     * Handle clicks on UI elements
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View a_View)
    {
        switch (a_View.getId())
        {
            case R.id.button_left:
            {
                // In first-backup mode the whole adapter cursor is walked, replacing the selection
                // with every displayed row and summing their sizes; e.g. three rows of 1, 2 and 3
                // MB give a 6 MB sum.
                if (mFirstBackup)
                {
                    // Select all items
                    Cursor t_Cursor = mAdapter.getCursor();
                    if (t_Cursor != null)
                    {
                        mSelectedIds.clear();
                        mSelectedSizeSum = 0;
                        for (boolean t_Current = t_Cursor.moveToFirst(); t_Current; t_Current = t_Cursor.moveToNext())
                        {
                            mSelectedIds.add(String.valueOf(t_Cursor.getLong(0)));
                            mSelectedSizeSum += Long.valueOf(t_Cursor.getLong(1));
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    // Select new items
                    mSelectedIds = (ArrayList<String>)mNewMediaIds.clone();
                    // mSelectedIds above is a shallow clone, so toggling items later leaves
                    // mNewMediaIds as it is; the size sum is the total computed by
                    // retrieveNewMediaIds.
                    mSelectedSizeSum = mNewMediaSizeSum;
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
            case R.id.button_right:
                // Clears every selection and resets the size sum so the two stay consistent.
                mSelectedIds.clear();
    			mSelectedSizeSum = 0;
                mAdapter.notifyDataSetChanged();
                break;
            default:
            {
                // Any other clicked view is a grid cell whose tag is the ImageCache filled by
                // bindThumbnailView. remove returns true only if the ID was selected, so one call
                // both tests and deselects; e.g. a 2000000-byte item adds 2000000 to the sum when
                // ticked and subtracts it when unticked.
                ImageCache t_Cache = (ImageCache)a_View.getTag();
                // Select/deselect the item
                boolean t_Selected = mSelectedIds.remove(t_Cache.MediaId);
                if (!t_Selected)
                {
                    if (AppConfig.DEBUG)
                    {
                        Log.d("PHONEBACKUP", TAG + "onClick, selected imageId = " + t_Cache.MediaId);
                    }
                    mSelectedIds.add(t_Cache.MediaId);
                }
                setCheckView(t_Cache, !t_Selected);
            	if (!t_Selected)
            	{
                    mSelectedSizeSum += t_Cache.MediaSize;
            	}
            	else
            	{
                    mSelectedSizeSum -= t_Cache.MediaSize;
            	}
                break;
            }
        }
        // Every click, whatever its source, refreshes the count label and checks the size alert.
        setSelectedCount();
        checkSelectedSizeSum();
    }
    
    /**
     * Check the selected size sum against the alert limit
     */
    private void checkSelectedSizeSum()
    {
    	// mShowSizeAlert works as a latch: the popup appears once when the sum reaches the limit,
    	// the flag then turns false, and it is set again only after the sum drops below the limit.
    	// The size is shown in whole megabytes by integer division, e.g. 157286400 bytes / 1048576
    	// = 150.
    	if (mShowSizeAlert && mSelectedSizeSum >= AppConfig.ALERT_FILE_BACKUP_SIZE)
    	{
            String t_Msg = String.format(getString(R.string.popup_backup_time), mSelectedSizeSum / (1024 * 1024));
            PopupActivity.launchPopup(this, 0, t_Msg, R.string.button_ok, 0, 0);
    	}
        mShowSizeAlert = mSelectedSizeSum < AppConfig.ALERT_FILE_BACKUP_SIZE;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.phonebackup.media.MediaSelectionActivity#bindThumbnailView(android.view.View, android.content.Context, android.database.Cursor)
     */
    @Override
    protected boolean bindThumbnailView(View a_View, Context a_Context, Cursor a_Cursor)
    {
        // Gets the ViewHolder in order to access the Views
        MediaSelectionActivity.ImageCache t_Cache = (MediaSelectionActivity.ImageCache)a_View.getTag();
        // The numeric ID feeds the thumbnail generators and the sync lookup; its string form goes
        // into the cache because mSelectedIds holds strings.
        Long t_MediaId = Long.valueOf(a_Cursor.getLong(0));

        t_Cache.MediaId = String.valueOf(a_Cursor.getLong(0));
        t_Cache.MediaSize = a_Cursor.getLong(1);
        // Only audio rows carry a title at column 2; any failure reading or showing it is printed
        // and the cell is still drawn.
        if (mMediaType == 4) {
            try
            {
                String name =  a_Cursor.getString(2);
                t_Cache.MediaNameView.setText(name);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        try
        {
            // Sets the images
            Bitmap t_ThumbnailBmp;

            if (mMediaType == 1)
            {
                t_ThumbnailBmp = photoThumbnailGenerator.getThumbnail(getContentResolver(), t_MediaId, MediaStore.Images.Thumbnails.MICRO_KIND);
                // For photos column 2 is the orientation in degrees; a non-zero value rotates the
                // micro thumbnail into a new bitmap, e.g. 90 turns a 96x64 image into 64x96.
                int orientation = a_Cursor.getInt(2); 
                if (orientation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(orientation);
                    t_ThumbnailBmp = Bitmap.createBitmap(t_ThumbnailBmp, 0, 0, t_ThumbnailBmp.getWidth(), t_ThumbnailBmp.getHeight(), matrix, false);
                }
            }
            else
            {
                t_ThumbnailBmp = videoThumbnailGenerator.getThumbnail(getContentResolver(), t_MediaId);
            }
            if (AppConfig.DEBUG)
            {
                Log.d("PHONEBACKUP", TAG + "thumbnail retrieved");
            }

            // Displays the thumbnail
            t_Cache.ThumbnailView.setImageBitmap(t_ThumbnailBmp);
        }
        catch (OutOfMemoryError t_Error)
        {
            // If the thumbnail runs out of memory the cell is cleared instead of crashing the
            // list; the inner catch absorbs a second out-of-memory error.
            try
            {
                t_Cache.ThumbnailView.setImageBitmap(null);
            }
            catch (OutOfMemoryError e)
            {
                //Do nothing ;-)
            }
        }
        // The check state is recomputed on every bind because grid cells are reused for other
        // rows; contains scans the whole selection list.
        t_Cache.CheckView.setVisibility(View.VISIBLE);
        setCheckView(t_Cache, mSelectedIds.contains(t_Cache.MediaId));
        // Gets the last syncronization date
        Long t_LastSync = mSyncDateMap.get(BFileConnector.getPrefixedId(MediaTools.convertToFileType(mMediaType), t_MediaId));
        // If available, displays the date
        if (t_LastSync != null && t_LastSync > 0)
        {
            // A date is shown only for a positive timestamp; INVISIBLE instead of GONE keeps the
            // row layout the same for synced and unsynced items.
            t_Cache.DateView.setVisibility(View.VISIBLE);
            t_Cache.DateView.setText(DateUtils.formatDateTime(a_Context, t_LastSync, DateUtils.FORMAT_NUMERIC_DATE));
        }
        else
        {
            t_Cache.DateView.setVisibility(View.INVISIBLE);
        }

        return true;
    }
    
    /**
     * Returns to the caller activity with the selected media Ids
     */
    protected void save()
    {
        // Copies the selection in list order into an array; the result intent always carries the
        // media type and the array, which may be empty, with RESULT_OK.
        String[] t_SyncedIds = new String[mSelectedIds.size()];
        int t_Index = 0;
        for (String t_Id : mSelectedIds)
        {
            t_SyncedIds[t_Index++] = t_Id;
        }
        
        Intent t_Intent = new Intent();
        t_Intent.putExtra("mediatype", mMediaType);
        t_Intent.putExtra("syncids", t_SyncedIds);
        
        setResult(RESULT_OK, t_Intent);
        finish();
    }
    
    /**
     * Adds the preview option and remembers the media to preview
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The long-pressed cell's media ID is kept in mPreviewId because onContextItemSelected
        // receives only the menu item and reads the ID from there.
        menu.add(0,MENU_PREVIEW, 0, "Preview");
        MediaSelectionActivity.ImageCache t_Cache = (MediaSelectionActivity.ImageCache)v.getTag();
        mPreviewId=t_Cache.MediaId;      
    }
    /**
     * Handles the preview entry: if the menu info is not an AdapterContextMenuInfo it returns
     * false at once; otherwise it looks up the file path of mPreviewId in the video store, uses it
     * only when the media type is 2, and opens VideoPlayerActivity with the path under "vuri".
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        
        boolean t_Result = false;
        if (item.getItemId() == MENU_PREVIEW) {
            AdapterView.AdapterContextMenuInfo info;
            info = null;
            try {
                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            } catch (ClassCastException e) {
                return t_Result;
            }
            // Retrieve Id


            String mediaId=mPreviewId; 
            Intent t_VdoPlayerIntent = new Intent(this.getApplicationContext(), VideoPlayerActivity.class);


            String[] projection = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA
            };
            String selection = MediaStore.Video.Media._ID;
            Cursor c = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                    selection + "=" + "'" + mediaId + "'",
                    null, null);
            String videoPath = null;
            if (mMediaType == 2 && c != null && c.moveToFirst())
            {
                int column_index = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                videoPath = c.getString(column_index);
            }
            if (c != null)
            {
                c.close();
            }

            if(videoPath != null)
            {
                t_VdoPlayerIntent.putExtra("vuri",videoPath);
                // NO_HISTORY keeps the player out of the back stack once the user leaves it.
                t_VdoPlayerIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(t_VdoPlayerIntent);

            }

        }
        // The base class handles the item as well, and its answer is returned even after a preview
        // was started.
        t_Result = super.onContextItemSelected(item);

        return t_Result;  

    }
}
