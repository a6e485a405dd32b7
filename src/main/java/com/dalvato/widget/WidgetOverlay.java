/*
 * Stacks inflated notification views in one LinearLayout and shows it as a custom bottom-left
 * Toast. Each message handled here on the handler's thread changes that shared state. An add
 * inflates a view into the container and schedules that view's removal after
 * WIDGET_OVERLAY_DURATION. If no toast exists, it creates and shows one and starts a refresh loop
 * that shows it again every 3400 ms. When a delete empties the container, the stop flag is set,
 * and the next refresh drops the toast and container instead of rescheduling.
 */
package com.dalvato.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalvato.app.AppConfig;

public class WidgetOverlay extends Handler{
	
	private static final String TAG = "WidgetOverlay - ";		

	static private final int ADD_NOTIFICATION = 5;
	static private final int DELETE_NOTIFICATION = 7;
	static private final int REFRESH_NOTIFICATION = 9;
	
	/**
	 * Lifetime of each added view in milliseconds: 300000 ms is five minutes.
	 */
	private static final long WIDGET_OVERLAY_DURATION = 300000L;
	/**
	 * Kept just under the roughly 3.5 s of Toast.LENGTH_LONG, so each re-show comes before the
	 * toast would time out.
	 */
	private static final long WIDGET_OVERLAY_REMINDER_TOAST_REFRESH_INTERVAL = 3400L;
	
	private Context mContext = null;
	private Toast mToast = null;
	private LinearLayout mNudgeNotificationView = null; 
	private LayoutInflater mInflater;
	private boolean mStopNotification = false;
	private View mPopupParent = null;
	private int mIdres = -1; //must be initialized by constructor
	
	public WidgetOverlay(Context a_Context, int a_IdRes) {
		this.mContext = a_Context;
		this.mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		this.mIdres = a_IdRes;
	}
	
	public WidgetOverlay(Context a_Context, View a_PopupParent, int a_IdRes) {
		this.mContext = a_Context;
		this.mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		this.mPopupParent = a_PopupParent;
		this.mIdres = a_IdRes;
	}
	
	/**
	 * The id string travels in msg.obj, but the add branch of dispatchMessage inflates mIdres and
	 * does not read it.
	 */
	public void addNotification(String a_StrId) {
		Message msg = Message.obtain();
		msg.obj = a_StrId;
		msg.what = ADD_NOTIFICATION;
		sendMessage(msg);
	}

	/**
	 * Clearing both fields makes any refresh still queued take its else branch. Delete messages
	 * that are still queued find a null container and do nothing.
	 */
	public void dismissNotifications() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "dismissNotifications");
		if (mToast != null) {
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "dismiss popup window");	
			mToast.cancel();
			mToast = null;
			mNudgeNotificationView = null;
		}
	}
	
    @Override
    public void dispatchMessage (Message msg) {
    	if (AppConfig.DEBUG)Log.d("PHONEBACKUP", TAG + "dispatchMessage");
        switch (msg.what) {
        	case ADD_NOTIFICATION:{
        		if (AppConfig.DEBUG)Log.d("PHONEBACKUP", TAG + "ADD_RECEIVE_NOTIFICATION");
        		
        			// The container is created lazily and discarded when the refresh loop ends, so
        			// later adds start a fresh one.
        			if (this.mNudgeNotificationView == null)
        				this.mNudgeNotificationView = new LinearLayout(mContext);	 

        		// Each add inflates a new copy of the same layout resource.
        		View view = mInflater.inflate(mIdres, null, false);
        			this.mNudgeNotificationView.addView(view);
       
        		view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});
        			
    			// The view itself is the payload, so this delete removes exactly this view even
    			// after more views are added.
    			Message delete_msg = Message.obtain();
    			delete_msg.obj = view;
    			delete_msg.what = DELETE_NOTIFICATION;
    			sendMessageDelayed(delete_msg,WIDGET_OVERLAY_DURATION);
        			
    			// Only the first add creates the toast. Later adds reuse it, because it already
    			// shows this container, so the new child appears on the next refresh.
    			if (this.mToast == null) {
    				this.mToast = new Toast(mContext);
    				this.mToast.setDuration(Toast.LENGTH_LONG);
    				this.mToast.setGravity(Gravity.BOTTOM|Gravity.LEFT, 0, 0);   
    				this.mToast.setView(this.mNudgeNotificationView);
    				this.mToast.show();
    				sendEmptyMessageDelayed(REFRESH_NOTIFICATION, WIDGET_OVERLAY_REMINDER_TOAST_REFRESH_INTERVAL); // < 3.5 sec
        		}
    			// Reset here so an add that arrives after the last view was removed, but before
    			// the next refresh, keeps the loop running.
    			this.mStopNotification = false;
    			break;
        	}
        	case DELETE_NOTIFICATION:{
        		if (AppConfig.DEBUG)Log.d("PHONEBACKUP", TAG + "DELETE_RECEIVE_NOTIFICATION");
        		if (mNudgeNotificationView != null){
        			// Once the last view is removed, setting the stop flag lets the next
        			// refresh drop the toast and container.
        			this.mNudgeNotificationView.removeView((View) msg.obj);
        			if (this.mNudgeNotificationView.getChildCount() == 0){
        				this.mStopNotification = true;
        			}
        		}
        		break;
        	}
        	case REFRESH_NOTIFICATION:{
        		if (AppConfig.DEBUG)Log.d("PHONEBACKUP", TAG + "REFRESH_RECEIVE_NOTIFICATION");
        		// Example: one add at t=0 refreshes at 3400, 6800 and so on; the delete at 300000
        		// sets the flag, and the refresh at 302600 (89 × 3400) ends the loop.
        		if ((mToast != null) && !this.mStopNotification && (mNudgeNotificationView != null) && (this.mNudgeNotificationView.getChildCount() > 0)){
        			this.mToast.show();
    				sendEmptyMessageDelayed(REFRESH_NOTIFICATION, WIDGET_OVERLAY_REMINDER_TOAST_REFRESH_INTERVAL); // < 3.5 sec
        		}
        		else{
        			// The toast is not cancelled here; the last shown instance runs out on its own
        			// timeout.
        			this.mToast = null;
        			this.mNudgeNotificationView = null;
        		}
        		break;
        	}	
        }
    }
}
