package com.dalvato.sync.client.media;

import android.content.Context;
import android.widget.ImageView;

/**
 * Video preview for Android 1.5.
 */
public class VideoPreview15 extends VideoPreview {

	public VideoPreview15(Context a_Context, ImageView a_ImageView, MyVideoView a_VideoView) {
		super(a_Context, a_ImageView, a_VideoView);
	}
}
