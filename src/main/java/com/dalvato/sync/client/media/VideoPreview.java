package com.dalvato.sync.client.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

/**
 * Preview of a video: its image until tapped, then the video itself in the video view, and the
 * image again once the video ends.
 */
public abstract class VideoPreview implements View.OnClickListener, MediaPlayer.OnCompletionListener {

	protected final Context mContext;
	protected final ImageView mImageView;
	protected final MyVideoView mVideoView;

	protected VideoPreview(Context a_Context, ImageView a_ImageView, MyVideoView a_VideoView) {
		mContext = a_Context;
		mImageView = a_ImageView;
		mVideoView = a_VideoView;
		mImageView.setOnClickListener(this);
		mVideoView.setOnCompletionListener(this);
	}

	public void onClick(View a_View) {
		mImageView.setVisibility(View.GONE);
		mVideoView.setVisibility(View.VISIBLE);
		mVideoView.start();
	}

	public void onCompletion(MediaPlayer a_Player) {
		mVideoView.setVisibility(View.GONE);
		mImageView.setVisibility(View.VISIBLE);
	}
}
