package com.dalvato.sync.client.media;

import android.content.Context;
import android.widget.ImageView;

/**
 * Video preview for Android 2.0 and later.
 */
public class VideoPreview20 extends VideoPreview {

	public VideoPreview20(Context a_Context, ImageView a_ImageView, MyVideoView a_VideoView) {
		super(a_Context, a_ImageView, a_VideoView);
	}
}
