package com.dalvato.sync.client.media;

import android.content.Context;
import android.widget.ImageView;

/**
 * Preview of a video: its image and the video view that shows it.
 */
public abstract class VideoPreview {

	protected final Context mContext;
	protected final ImageView mImageView;
	protected final MyVideoView mVideoView;

	protected VideoPreview(Context a_Context, ImageView a_ImageView, MyVideoView a_VideoView) {
		mContext = a_Context;
		mImageView = a_ImageView;
		mVideoView = a_VideoView;
	}
}
