package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;

/**
 * Photo thumbnails made by the media store itself (Android 2.0 and later).
 */
public class ImageThumbnail20 implements IImageThumbnail {

	public Bitmap getThumbnail(ContentResolver a_Resolver, long a_Id, int a_Kind) {
		return MediaStore.Images.Thumbnails.getThumbnail(a_Resolver, a_Id, a_Kind, null);
	}
}
