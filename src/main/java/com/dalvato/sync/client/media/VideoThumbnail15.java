package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

/**
 * Video (and music) thumbnails for Android 1.5: the thumbnail file the media store keeps for the
 * item, if it has one. Media ids are unique across the store, so an item without one gets null.
 */
public class VideoThumbnail15 implements IVideoThumbnail {

	public Bitmap getThumbnail(ContentResolver a_Resolver, long a_Id) {
		Bitmap thumbnail = null;
		Cursor cursor = a_Resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Thumbnails.DATA },
				MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[] { Long.toString(a_Id) }, null);
		if (cursor != null) {
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				thumbnail = BitmapFactory.decodeFile(cursor.getString(0));
			}
			cursor.close();
		}
		return thumbnail;
	}
}
