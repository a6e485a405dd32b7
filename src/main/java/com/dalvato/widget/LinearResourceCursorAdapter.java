package com.dalvato.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;

/**
 * Cursor adapter whose list rows each show mNumColumns cursor rows, side by side. The row's view is
 * inflated from the layout; bindView gets the cursor on the row's first item and binds up to
 * mNumColumns items from there.
 */
public abstract class LinearResourceCursorAdapter extends ResourceCursorAdapter {

	protected int mNumColumns;

	public LinearResourceCursorAdapter(Context a_Context, int a_Layout, Cursor a_Cursor, int a_NumColumns) {
		super(a_Context, a_Layout, a_Cursor);
		mNumColumns = a_NumColumns;
	}

	/**
	 * The number of list rows: cursor rows, mNumColumns a list row, the last one maybe partly filled
	 */
	@Override
	public int getCount() {
		return (super.getCount() + mNumColumns - 1) / mNumColumns;
	}

	@Override
	public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
		Cursor cursor = getCursor();
		if (cursor == null || !cursor.moveToPosition(a_Position * mNumColumns)) {
			throw new IllegalStateException("couldn't move cursor to position " + a_Position * mNumColumns);
		}
		View view = a_ConvertView != null ? a_ConvertView : newView(mContext, cursor, a_Parent);
		bindView(view, mContext, cursor);
		return view;
	}
}
