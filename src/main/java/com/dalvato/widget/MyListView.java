package com.dalvato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView whose Listener is told when the list has finished drawing.
 */
public class MyListView extends ListView {

	/**
	 * Called after each draw of the list.
	 */
	public interface Listener {
		void onFinishDrawing();
	}

	public MyListView(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
	}
}
