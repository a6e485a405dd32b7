package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;

/**
 * Video thumbnails made by the media store itself (Android 2.0 and later).
 */
public class VideoThumbnail20 implements IVideoThumbnail {

	public Bitmap getThumbnail(ContentResolver a_Resolver, long a_Id) {
		return MediaStore.Video.Thumbnails.getThumbnail(a_Resolver, a_Id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
	}
}
