package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;

/**
 * Thumbnail of a photo of the media store.
 */
public interface IImageThumbnail {
	/**
	 * @param a_Kind MediaStore.Images.Thumbnails kind (MINI_KIND, MICRO_KIND...)
	 */
	public Bitmap getThumbnail(ContentResolver a_Resolver, long a_Id, int a_Kind);
}
