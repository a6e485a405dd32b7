package com.dalvato.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that tells its Listener each time it has finished drawing.
 */
public class MyListView extends ListView {

	/**
	 * Called after each draw of the list.
	 */
	public interface Listener {
		void onFinishDrawing();
	}

	/**
	 * Only one listener is kept. setListener replaces it, and null removes it.
	 */
	private Listener mListener;

	public MyListView(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
	}

	public void setListener(Listener a_Listener) {
		this.mListener = a_Listener;
	}

	@Override
	protected void dispatchDraw(Canvas a_Canvas) {
		super.dispatchDraw(a_Canvas);
		if (this.mListener != null) {
			this.mListener.onFinishDrawing();
		}
	}
}
