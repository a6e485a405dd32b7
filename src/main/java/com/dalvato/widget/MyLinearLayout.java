/*
 * A LinearLayout that passes each size change to one optional listener, set through setListener,
 * before the base onSizeChanged runs.
 */
package com.dalvato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.dalvato.app.AppConfig;

public class MyLinearLayout extends LinearLayout {

	/**
	 * Null until setListener is called; a later call replaces the listener, and passing null stops
	 * notifications.
	 */
	private ISizeChanged mListener;

	public MyLinearLayout(Context a_Context) {
		super(a_Context);
	}

	public MyLinearLayout(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
	}

	public void setListener(ISizeChanged a_Listener) {
		this.mListener = a_Listener;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		if(AppConfig.DEBUG) Log.v("PHONEBACKUP", "MyLinearLayout - onSizeChanged, w = " + w + ", h = " + h + ", oldw = " + oldw + ", oldh =  " + oldh);
		// With no listener set, only the debug log and the base handling run.
		if (this.mListener != null) {
			this.mListener.onMyLinearLayoutSizeChanged(w, h, oldw, oldh);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public static interface ISizeChanged {
		public void onMyLinearLayoutSizeChanged(int w, int h, int oldw, int oldh);
	}

}
