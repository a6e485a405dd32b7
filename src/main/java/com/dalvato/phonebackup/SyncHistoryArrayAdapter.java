/*
 * Supplies a single filler row to the history list: getCount always reports one item, whatever
 * array was passed, and getView inflates the given layout afresh for that row without reusing the
 * convert view or reading the array.
 */
package com.dalvato.phonebackup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * Sync history list adapter
 */
public class SyncHistoryArrayAdapter extends ArrayAdapter<String>
{
    /** Trace tag */
    private static final String TAG = "SyncHistoryArrayAdapter - ";
    
    /** Layout to be inflated for each item */
    private int mLayout;
    
    /** Layout inflater */
    private LayoutInflater mInflater; 
    
    public SyncHistoryArrayAdapter(Context a_Context, int a_Resource, int a_TextViewResourceId, String[] a_Names)
    {
        super(a_Context, a_Resource, a_TextViewResourceId, a_Names);
        mLayout = a_Resource;
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        mInflater = (LayoutInflater)a_Context.getSystemService("layout_inflater");
    }
    
    @Override
    public int getCount()
    {
        return 1;
    }
    
    @Override
    public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent)
    {
        return mInflater.inflate(mLayout, a_Parent, false);
    }
}
