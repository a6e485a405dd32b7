package com.dalvato.sync.client.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The video view of a video preview.
 */
public class MyVideoView extends VideoView {

	public MyVideoView(Context a_Context) {
		super(a_Context);
	}

	public MyVideoView(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
	}
}
