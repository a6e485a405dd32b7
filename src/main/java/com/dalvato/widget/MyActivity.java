package com.dalvato.widget;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * A pseudo-activity shown as one tab of a ListMyActivity. The host creates it by reflection
 * (public no-arg constructor), calls init, then forwards its own lifecycle, keys, menus,
 * dialogs and results to it. A subclass builds mRootView (a ViewGroup) in onCreate.
 */
public class MyActivity {

	/** true while this activity is the tab on screen */
	public boolean mActive;

	/** group id of this activity's options menu items */
	public int mActivityId;

	/** tag of the tab item */
	public String mActivityTag;

	/** root view of the tab, a ViewGroup */
	public View mRootView;

	/** the hosting activity */
	protected ListMyActivity mParent;

	/** the intent with the item's "param" extra, or null when the item has none */
	protected Intent mIntent;

	public void init(String a_Tag, int a_Id, ListMyActivity a_Parent, Bundle a_SavedInstanceState) {
		init(a_Tag, a_Id, a_Parent, null, a_SavedInstanceState);
	}

	public void init(String a_Tag, int a_Id, ListMyActivity a_Parent, Intent a_Intent, Bundle a_SavedInstanceState) {
		this.mActivityTag = a_Tag;
		this.mActivityId = a_Id;
		this.mParent = a_Parent;
		this.mIntent = a_Intent;
		onCreate(a_SavedInstanceState);
	}

	protected void onCreate(Bundle a_SavedInstanceState) {
	}

	protected void onPostCreate(Bundle a_SavedInstanceState) {
	}

	protected void onStart() {
	}

	protected void onResume() {
	}

	protected void onPause() {
	}

	protected void onStop() {
	}

	protected void onDestroy() {
	}

	/** A tab ends with its host. */
	public boolean isFinishing() {
		return this.mParent.isFinishing();
	}

	public void onWindowFocusChanged(boolean a_HasFocus) {
	}

	protected void onRestoreInstanceState(Bundle a_SavedInstanceState) {
	}

	protected void onSaveInstanceState(Bundle a_OutState) {
	}

	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
	}

	public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event) {
		return false;
	}

	public boolean dispatchKeyEvent(KeyEvent a_Event) {
		return false;
	}

	protected Dialog onCreateDialog(int a_Id) {
		return null;
	}

	public boolean onOptionsItemSelected(MenuItem a_Item) {
		return false;
	}

	public boolean onContextItemSelected(MenuItem a_Item) {
		return false;
	}

	public boolean onCreateOptionsMenu(MyMenu a_Menu) {
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu a_Menu) {
		return true;
	}
}
