/*
 * Records an upload selection and per-file progress in the Files table of the media provider, as
 * the callbacks of IUploadEvent. start first sets _syncing to 0 on every row. It then gives each
 * selected id status 4 and a _syncing order, inserting a row when MediaTools.getStatus returns -1
 * and updating the row otherwise. After that, startFile moves a file to status 3, and endFile
 * moves it to 2, or to 1 when the error code is 420. All writes go through the content resolver of
 * the context given at construction.
 */
package com.dalvato.sync.client.media;

import android.content.ContentValues;
import android.content.Context;

import com.dalvato.sync.client.media.connector.file.IUploadEvent;
import com.dalvato.sync.client.media.provider.MediaTables;

/**
 * B implementation of an upload event
 */
public class BUploaderEvent implements IUploadEvent {

    /**
     * Its content resolver receives every write made by this object.
     */
    private final Context mContext;

    /**
     * Constructor
     * @param a_Context the application context
     */
    public BUploaderEvent(Context a_Context) {
        mContext = a_Context;
    }

    /**
     * Start a new synchronisation with all selected files
     * @param a_PhotoIds the selected id's photo
     * @param a_VideoIds the selected id's video
     * @param a_MusicIds the selected id's music
     */
    public void start(long[] a_PhotoIds, long[] a_VideoIds, long[] a_MusicIds) {
        // With all three arrays null nothing is written, so the previous _syncing order stays in
        // place. A single null array only skips that media type.
        if ((a_PhotoIds != null) || (a_VideoIds != null) || (a_MusicIds != null)) {

            // This write has no selection, so it reaches every row: files left out of the new
            // selection end with _syncing 0 instead of a stale position.
            ContentValues values = new ContentValues(1);
            // Reset synchro order in database
            values.put("_syncing", 0);
            mContext.getContentResolver().update(MediaTables.Files.CONTENT_URI, values, null, null);

            // For all file, we update database
            int cpt = 0;

            if (a_PhotoIds != null) {
                // Photos take _syncing 1..n from their own index, and cpt counts each photo so
                // that videos can be placed after photos and music.
                for (int i = 0; i < a_PhotoIds.length; i++, cpt++) {
                    int type = MediaTools.getStatus(mContext, a_PhotoIds[i]);
                    if (type == -1) {
                        values = new ContentValues(3);
                        values.put("_id", a_PhotoIds[i]);
                        values.put("_type", 1);
                        values.put("_syncing", i + 1);
                        values.put("_status", 4);
                        mContext.getContentResolver().insert(MediaTables.Files.CONTENT_URI,
                                values);
                    } else {
                        MediaTools.updateSyncAndStatus(mContext, a_PhotoIds[i], 4, i + 1);
                    }
                }
            }

            if (a_MusicIds != null) {
                // Music ids also number from 1 by their own index, so they take the same positions
                // as the photos, while cpt keeps adding up.
                for (int i = 0; i < a_MusicIds.length; i++, cpt++) {
                    int type = MediaTools.getStatus(mContext, a_MusicIds[i]);
                    if (type == -1) {
                        values = new ContentValues(3);
                        values.put("_id", a_MusicIds[i]);
                        values.put("_type", 4);
                        values.put("_syncing", i + 1);
                        values.put("_status", 4);
                        mContext.getContentResolver().insert(MediaTables.Files.CONTENT_URI,
                                values);
                    } else {
                        MediaTools.updateSyncAndStatus(mContext, a_MusicIds[i], 4, i + 1);
                    }
                }
            }

            if (a_VideoIds != null) {
                // Videos are placed after both other lists. With 3 photos and 2 music ids, cpt is
                // 5 and the first video gets _syncing 6. This loop does not advance cpt.
                for (int i = 0; i < a_VideoIds.length; i++) {
                    int type = MediaTools.getStatus(mContext, a_VideoIds[i]);
                    if (type == -1) {
                        values = new ContentValues(3);
                        values.put("_id", a_VideoIds[i]);
                        values.put("_type", 2);
                        values.put("_syncing", cpt + i + 1);
                        values.put("_status", 4);
                        mContext.getContentResolver().insert(MediaTables.Files.CONTENT_URI,
                                values);
                    } else {
                        MediaTools.updateSyncAndStatus(mContext, a_VideoIds[i], 4, cpt + i + 1);
                    }
                }
            }
        }
    }

    /**
     * Start the synchronization of a file
     * @param a_Id the id of the file
     * @param a_Type the type of the file (photo/video/music)
     */
    public void startFile(long a_Id, int a_Type) {
        // The incoming type goes through MediaTools.convertToMediaType before status 3 is written
        // for this id.
        MediaTools.updateStatus(mContext, a_Id, MediaTools.convertToMediaType(a_Type), 3);
    }

    /**
     * End the file synchronization
     * @param a_Id the id of the file
     * @param a_Type the type of the file
     * @param a_Err the error status
     */
    public void endFile(long a_Id, int a_Type, int a_Err) {

        int status = 2;

        // Only error code 420 gives status 1. Any other value, zero included, ends the file at
        // status 2.
        if (a_Err == 420) {
            status = 1;
        }
        MediaTools.updateStatus(mContext, a_Id, MediaTools.convertToMediaType(a_Type), status);
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.media.connector.file.IUploadEvent#end(boolean)
     */
    public void end(boolean a_Suspend) {
    }
}
