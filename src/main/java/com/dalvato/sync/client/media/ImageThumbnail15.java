package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

/**
 * Photo thumbnails for Android 1.5: the thumbnail file of that kind the media store keeps for the
 * photo, if it has one.
 */
public class ImageThumbnail15 implements IImageThumbnail {

	public Bitmap getThumbnail(ContentResolver a_Resolver, long a_Id, int a_Kind) {
		Bitmap thumbnail = null;
		Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(a_Resolver, a_Id, a_Kind,
				new String[] { MediaStore.Images.Thumbnails.DATA });
		if (cursor != null) {
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				thumbnail = BitmapFactory.decodeFile(cursor.getString(0));
			}
			cursor.close();
		}
		return thumbnail;
	}
}
