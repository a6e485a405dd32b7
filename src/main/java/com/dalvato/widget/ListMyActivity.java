package com.dalvato.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a list of MyActivity class. All the Activities add in this class 
 * are only one Activity for the application.
 * 
 */
public class ListMyActivity extends Activity implements HorizontalViewSwitcher.ScrollNotifier {

	private static final String TAG = "ListMyActivity - ";

	/**
	 * interface to connect the ListMyActivity class and a child activity with a search field
	 * 
	 *
	 */
	public interface IGlobalEvent {
		/**
		 * Indicate that the scroll is finished.
		 */
		public void endScroll();

		/**
		 * Indicate if the child activity watches and controls the search field.
		 * 
		 * @return
		 */
		public boolean focusOnSearch();

		/**
		 * Indicate that the scroll is started.
		 */
		public void startScroll();
	}

	/**
	 * Bundle use to restore previous Activite Tab.
	 */
	protected Bundle mSavedInstanceState;
	
	/**
	 * View use to see a view at a time and animate the changes.
	 */
	protected HorizontalViewSwitcher mTabContent = null;

	/**
	 * List of all the tabs used by the class 
	 */
	protected List<TabSpec> mTabSpecs = new ArrayList<TabSpec>(5);
	
	/**
	 * Current position in the mTabContent.
	 */
	protected int mCurrentTab = -1;
	
	/**
	 * Current View.
	 */
	protected View mCurrentView = null;
	
	/**
	 * List of all the Activities used.
	 */
	protected List<MyActivity> mListActivity = new ArrayList<MyActivity>(5);
	
	/**
	 * Current Activity.
	 */
	protected MyActivity mCurrentActivity = null;

	@Override
	protected void onCreate(Bundle a_SavedInstanceState) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onCreate");
		super.onCreate(a_SavedInstanceState);
		// Kept so setup can choose between restoring the switcher and selecting a tab. Each child
		// is also created with this same bundle.
		mSavedInstanceState = a_SavedInstanceState; //save the current saved instance state for later restore
	}

	@Override
	protected void onPostCreate(Bundle icicle) {
		super.onPostCreate(icicle);

		for (MyActivity activity : this.mListActivity) {
			activity.onPostCreate(icicle);
		}
	}

	@Override
	protected void onResume() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onResume");
		super.onResume();
		
		//resume the current activity
		if (this.mCurrentActivity == null || this.mCurrentActivity.isFinishing()) {
			// With no current child, or one that is finishing, the first tab is selected and
			// resumed through getContentView(true).
			this.setCurrentTab(0, true);
		} else {
			//set the current Activity active.
			mCurrentActivity.mActive = true;
			mCurrentActivity.onResume();
		}
	}

	@Override
	protected void onPause() {
		if (AppConfig.DEBUG) Log.v("PHONEBACKUP", TAG + "onPause");
		
		//pause the current activity
		if (this.mCurrentActivity != null) {
			//set the current Activity inactive
			mCurrentActivity.mActive = false;
			// The child is paused before super.onPause, the reverse of onResume, where super runs
			// first.
			mCurrentActivity.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onStart() {
		if (AppConfig.DEBUG) Log.v("PHONEBACKUP", TAG + "onStart");

		//call the onStart for the current Activity
		if (this.mCurrentActivity != null) {
			//set the current Activity inactive
			mCurrentActivity.mActive = false;
			mCurrentActivity.onStart();
		}
		
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (AppConfig.DEBUG) Log.v("PHONEBACKUP", TAG + "onStop");
		//call the onStop for the current Activity
		if (this.mCurrentActivity != null) {
			//set the current Activity inactive
			mCurrentActivity.mActive = false;
			mCurrentActivity.onStop();
		}
		
		super.onStop();
	}


	@Override
	protected void onDestroy() {
		if (AppConfig.DEBUG) Log.v("PHONEBACKUP", TAG + "onDestroy");
		
		// Every child is destroyed, not only the current one, since each tab created its activity
		// when it was added.
		for (MyActivity activity : this.mListActivity) {
			activity.mActive = false;
			activity.onDestroy();
		}
		
		//clear all member and sub-class happens here
		this.mTabContent = null;
		this.mCurrentTab = -1;
		this.mCurrentView = null;
		this.mCurrentActivity = null;

		this.mTabSpecs.clear();
		this.mListActivity.clear();

		super.onDestroy();
	}
	
	@Override
	public void onContentChanged() {
		if (AppConfig.DEBUG) Log.v("PHONEBACKUP", TAG + "onContentChanged");
		super.onContentChanged();
	}

	@Override
	public void onWindowFocusChanged(boolean a_HasFocus){
		super.onWindowFocusChanged(a_HasFocus);
		
		if (this.mCurrentActivity != null) {
			mCurrentActivity.onWindowFocusChanged(a_HasFocus);
		}
	}
	
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		if (AppConfig.DEBUG) Log.v("PHONEBACKUP", TAG + "onConfigurationChanged, orientation = " + getWindowManager().getDefaultDisplay().getOrientation());
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		if (AppConfig.DEBUG) Log.v("PHONEBACKUP", TAG + "onRestoreInstanceState");
		
		try {
			super.onRestoreInstanceState(state);
		} catch(Exception e) {
			// A failure in the framework restore is logged and dropped, so the children and the
			// switcher are still restored.
			Log.e(TAG, e.getMessage());
		}
		
		for (MyActivity activity : this.mListActivity) {
			activity.onRestoreInstanceState(state);
		}

		
		// Reads the key written by onSaveInstanceState. setup reads the same key from the creation
		// bundle.
		this.mTabContent.onRestoreInstanceState(state.getParcelable("tabContentL"));
	}

	@Override
	protected void onSaveInstanceState(Bundle a_OutState) {
		if (AppConfig.DEBUG) Log.v("PHONEBACKUP", TAG + "onSaveInstanceState");
		super.onSaveInstanceState(a_OutState);
		
		a_OutState.putParcelable("tabContentL", this.mTabContent.onSaveInstanceState());
		
		for (MyActivity activity : this.mListActivity) {
			activity.onSaveInstanceState(a_OutState);
		}
	}

	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		if (mCurrentActivity != null) {
			mCurrentActivity.onActivityResult(a_RequestCode, a_ResultCode, a_Data);
		}
	}

	@Override
	public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event) {
		// The current child gets the key first. The host handles it only when the child returns
		// false.
		if (mCurrentActivity != null && mCurrentActivity.onKeyDown(a_KeyCode, a_Event)) {
			return true;
		}
		return super.onKeyDown(a_KeyCode, a_Event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent a_Event) {
		if (mCurrentActivity != null && mCurrentActivity.dispatchKeyEvent(a_Event)) {
			return true;
		}
		return super.dispatchKeyEvent(a_Event);
	}

	@Override
	protected Dialog onCreateDialog(int a_Id) {
		return mCurrentActivity.onCreateDialog(a_Id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem a_Item) {
		return mCurrentActivity.onOptionsItemSelected(a_Item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem a_Item) {
		return mCurrentActivity.onContextItemSelected(a_Item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu a_Menu) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onCreateOptionsMenu");

		//create a custom menu, used to register the group of menu for each Activity
		MyMenu menu = new MyMenu(a_Menu);

		for (MyActivity activity : this.mListActivity) {

			// Each child's items go under its own group id, so onPrepareOptionsMenu can show or
			// hide them per child.
			menu.setGroupId(activity.mActivityId);

			//create menu for all the Activities
			activity.onCreateOptionsMenu(menu);
		}

		return super.onCreateOptionsMenu(a_Menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu a_Menu) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onPrepareOptionsMenu");

		for (MyActivity activity : this.mListActivity) {

			// Only a child marked active shows its menu group. The groups of all other children
			// are hidden.
			if (activity.mActive) {
				//if the activity is the current activity displayed
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onPrepareOptionsMenu, activity = " + activity.mActivityTag);

				//show the menu group of this activity
				a_Menu.setGroupVisible(activity.mActivityId, true);
				activity.onPrepareOptionsMenu(a_Menu);
			} else {
				a_Menu.setGroupVisible(activity.mActivityId, false);
				// Inactive toolbar children are still prepared, though their own group stays
				// hidden.
				if (activity instanceof ToolbarMyActivity) {
					//this must have call only for Toolbar items, this method is call here for the Toolbar menu ONLY
					activity.onPrepareOptionsMenu(a_Menu);
				}
			}
		}

		return super.onPrepareOptionsMenu(a_Menu);
	}

	/**
	 * This method is override for all the sub-classes
	 */
	protected void addItems() {
	}

	/**
	 * Init needed internal member.
	 * 
	 * This method call the addItems in order to initialize the MyActivity.
	 * 
	 * @param a_Pos
	 */
	public void setup(int a_Pos) {
		// The current tab is reset, so the first setCurrentTab call always treats its index as a
		// change.
		this.mTabContent = new HorizontalViewSwitcher(this);
		this.mCurrentTab = -1;
		this.mCurrentView = null;
		this.setContentView(this.mTabContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		this.mTabContent.setScrollNotifier(this);

		// Subclasses add their tabs here. The lists must be filled before a tab can be selected or
		// restored.
		this.addItems();
		
		// On restore only the switcher position comes back. No tab becomes current here, so
		// onResume then selects tab 0 because mCurrentActivity is still null.
		if (this.mSavedInstanceState != null) {
			//if need to restore
			if (AppConfig.DEBUG) Log.v("PHONEBACKUP", TAG + "setup with RestoreInstanceState");
			this.mTabContent.onRestoreInstanceState(this.mSavedInstanceState.getParcelable("tabContentL"));
		} else {
			//set an activity as the current activity
			this.setCurrentTab(a_Pos, false);
		}
	}
	
	/**
	 * Add a new Activity in the mListActivity.
	 * 
	 * @param a_Item
	 */
	public MyActivity addItem(Item a_Item) {
		MyActivity activity = null;
		
		TabSpec spec;
		try {
			spec = new TabSpec(this, a_Item);
		} catch (ClassNotFoundException cne) {
			if (AppConfig.DEBUG) Log.v("PHONEBACKUP", "ClassNotFoundException : ", cne);
			// Returns null when the activity class cannot be loaded, and no tab is added.
			return activity;
		}

		if (spec.mItem == null) {
			throw new IllegalArgumentException("you must specify a way to create the tab indicator.");
		}
		
		if (spec.mContentStrategy == null) {
			throw new IllegalArgumentException("you must specify a way to create the tab content");
		}
		
		if (spec.mContentStrategy.mActivity == null) {
			return activity;
		}
		
		activity = this.addToContent(spec);
		
		return activity;
	}

	@Override
	public void startScroll(int a_Pos) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "startScroll = " + a_Pos);
		// Sent to the child being scrolled away from, since the current tab has not changed yet.
		if (this.mCurrentActivity instanceof IGlobalEvent) {
			((IGlobalEvent)this.mCurrentActivity).startScroll();
		}
	}
	
	@Override
	public void endScroll(int a_Pos) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "endScroll");
		// The tab switch happens first, so the new child receives endScroll after it has been
		// resumed.
		this.setCurrentTab(a_Pos, true);
		if (this.mCurrentActivity instanceof IGlobalEvent) {
			((IGlobalEvent)this.mCurrentActivity).endScroll();
		}
	}

	public MyActivity addToContent(TabSpec a_TabSpec) {
		// The spec's position in mTabSpecs becomes the tab index used by setCurrentTab and by the
		// switcher.
		this.mTabSpecs.add(a_TabSpec);
		this.mTabContent.addView(a_TabSpec.mContentStrategy.getContentView(false), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		return a_TabSpec.mContentStrategy.mActivity;
	}
	
	public void reloadChildrensView() {
		//reset the ViewSwitcher
		this.mTabContent.clear();
		this.mTabContent = new HorizontalViewSwitcher(this);
		this.mTabContent.setScrollNotifier(this);
		this.setContentView(this.mTabContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		for (TabSpec tabSpec : this.mTabSpecs) {
			//for each activity, clear the view and override all.
			tabSpec.mContentStrategy.clear();
			View view = tabSpec.mContentStrategy.getContentView(false);
			this.mTabContent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
	
	/**
	 * Select the current activity and make the scroll to this activity
	 * 
	 * @param a_Index
	 */
	public void setCurrentScreen(int a_Index) {
		// Selects the tab, resuming its child when the current one is active, then scrolls the switcher to the same index.
		setCurrentTab(a_Index, this.mCurrentActivity != null && this.mCurrentActivity.mActive);
		this.mTabContent.showCurrentScreen(a_Index);
	}
	
	/**
	 * Set the current activity.
	 * The old activity is paused, and the new activity becomes the current one.
	 * 
	 * @param a_Index
	 */
	protected void setCurrentTab(int a_Index, boolean a_OnResume) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "setCurrentTab - a_Index = " + a_Index + ", mCurrentTab = " + this.mCurrentTab);

		// Out-of-range or unchanged indexes are ignored, which also keeps a child from being
		// resumed twice.
		if (a_Index < 0 || a_Index >= this.mTabSpecs.size() || a_Index == this.mCurrentTab) {
			//out of border, or already the current activity - return and do nothing.
			return;
		}

		// notify old tab content the tab has closed
		if (this.mCurrentTab != -1) {
			// Pauses the previous child through its strategy before the new one is resumed.
			this.mTabSpecs.get(mCurrentTab).mContentStrategy.tabClosed();
		}
		this.mCurrentTab = a_Index;

		// The same index reads mTabSpecs and mListActivity, so both lists must hold each tab's
		// entries at the same positions.
		final TabSpec newTab = this.mTabSpecs.get(a_Index);

		// get the View that holds the tab content
		this.mCurrentView = newTab.mContentStrategy.getContentView(a_OnResume);
		
		//change the current activity
		this.mCurrentActivity = this.mListActivity.get(a_Index);
		
		// add the tab content to the switcher if not attached yet
		if (this.mCurrentView.getParent() == null) {
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "setCurrentTab - add to parent");
			// An already attached view is left in place, because a view can have only one parent.
			this.mTabContent.addView(this.mCurrentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		this.mTabContent.setCurrentView(this.mCurrentView);
	}

	/**
	 * This class must manage the Activity loading and the open and close for the Activity 
	 * 
	 *
	 */
	private class IntentContentStrategy {

		private final Item mItem;
		private View mLaunchedView;
		private MyActivity mActivity;

		private IntentContentStrategy(Item a_Item) {
			this.mItem = a_Item;
			this.mActivity = this.newInstance();
		}
		
		public void clear() {
			this.mLaunchedView = null;
		}

		public View getContentView(boolean a_CallResume) {
			if (AppConfig.DEBUG) Log.v("PHONEBACKUP", TAG + "getContentView");
			// The root view is looked up once and cached until clear() drops it.
			if (this.mLaunchedView == null) {
				if (this.mActivity != null) {
					if (AppConfig.DEBUG) Log.v("PHONEBACKUP", TAG + "getContentView, init");
					this.mLaunchedView = this.mActivity.mRootView;
					if (this.mLaunchedView != null) {
						// Lets the root take focus in touch mode while children get focus first.
						// The cast requires the root view to be a ViewGroup.
						this.mLaunchedView.setFocusableInTouchMode(true);
						((ViewGroup) this.mLaunchedView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
					}
				}
			}

			// onResume is sent on every call with a_CallResume true, even when the view was
			// already cached.
			if (a_CallResume && this.mActivity != null) {
				// Dispatch the onResume after the view is created
				this.mActivity.mActive = true;
				this.mActivity.onResume();
			}
			return this.mLaunchedView;
		}

		public void tabClosed() {
			// A tab whose view was never obtained is not paused.
			if (this.mLaunchedView != null) {
				this.mActivity.mActive = false;
				this.mActivity.onPause();
			}
		}

		private MyActivity newInstance() {
			MyActivity activity = null;
			try {
				// If loading or instantiating fails, it is logged in debug builds and null is
				// returned. The activity is then not added to mListActivity.
				activity = (MyActivity) Class.forName(this.mItem.mActivity).newInstance();
				// The parameter is passed as the "param" extra only when it is non-empty.
				// Otherwise init gets no Intent.
				if (this.mItem.mParam == null || this.mItem.mParam.length() == 0) {
					activity.init(this.mItem.mTag, this.mItem.mTag.hashCode(), ListMyActivity.this, mSavedInstanceState);
				} else {
					activity.init(this.mItem.mTag, this.mItem.mTag.hashCode(), ListMyActivity.this, new Intent().putExtra("param", this.mItem.mParam), mSavedInstanceState);
				}
				// The activity is registered here, so mListActivity follows the order in which
				// items are added.
				mListActivity.add(activity);
			} catch (IllegalAccessException iae) {
				if (AppConfig.DEBUG) Log.v("PHONEBACKUP", "IllegalAccessException : ", iae);
			} catch (InstantiationException ie) {
				if (AppConfig.DEBUG) Log.v("PHONEBACKUP", "InstantiationException : ", ie);
			} catch (ClassNotFoundException cne) {
				if (AppConfig.DEBUG) Log.v("PHONEBACKUP", "ClassNotFoundException : ", cne);
			}
			
			return activity;
		}
	}

	/**
	 * Java class describing the Item for the tab list. 
	 * An Item contain the tag, the class name of the activity, the parameter of item and a boolean to know if the item is selected.
	 * 
	 */
	public class Item {

		public boolean mSelected;
		public String mTag;
		public String mActivity;
		public String mParam;

		public Item(String a_Tag, String a_Activity, String a_Param) {
			this.mTag = a_Tag;
			this.mActivity = a_Activity;
			this.mParam = a_Param;
		}
	}

	/**
	 * Java class describing the Activity name to be used when creating this "Tab".
	 * 
	 */
	public class TabSpec {

		private Item mItem;
		private IntentContentStrategy mContentStrategy;

		private TabSpec(Context a_Context, Item a_Item) throws ClassNotFoundException {
			this.mItem = a_Item;
			this.mContentStrategy = new IntentContentStrategy(this.mItem);
		}

		String getTag() {
			return mItem.mTag;
		}
	}
}
