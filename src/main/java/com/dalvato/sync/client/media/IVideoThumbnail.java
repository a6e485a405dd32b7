package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;

/**
 * Thumbnail of a video (or music) of the media store.
 */
public interface IVideoThumbnail {
	public Bitmap getThumbnail(ContentResolver a_Resolver, long a_Id);
}
