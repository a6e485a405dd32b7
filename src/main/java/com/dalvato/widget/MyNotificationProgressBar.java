/*
 * Builds a status-bar notification whose content is a custom RemoteViews layout with a title, a
 * text line, an icon, an item counter and a progress bar, and limits how often that layout is
 * refreshed during a long item-by-item job. setLatestEventInfo(Context, ...) has to come first: it
 * stores the context, creates the layout through init() and fills in the title, text and bar.
 * setItemCount then sets the total and the refresh interval, after which setProgression or
 * increaseProgression is called once per item and returns true only when it changed the layout.
 * The update* and showNotification methods change single parts of the layout and reassign
 * contentView.
 */
package com.dalvato.widget;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;

public class MyNotificationProgressBar extends Notification {

	
	/**
	 * Divisor applied to the item count to get the refresh interval; it can be changed through
	 * setIncrementStepRatio.
	 */
	private static final int DEFAULT_INCREMENT_STEP_RATIO = 10;
	/**
	 * Lower bound on the refresh interval, so small jobs still skip at least this many calls
	 * between refreshes.
	 */
	private static final int DEFAULT_INCREMENT_STEP = 5;
	
	/**
	 * Custom layout; it stays null until setLatestEventInfo(Context, ...) runs init() with a
	 * non-null context.
	 */
	private RemoteViews mNmView;
	
	private int mProgressTotal = 100;
	private int mCurrentProgressValue = -1;
	private boolean mbIndeterminate = true;
	/**
	 * The value -1 means no item count has been set yet, and in that state setProgression does
	 * nothing.
	 */
	private long mItemCount = -1;
	private long mCurrentItemCounter = -1;
	
	private static final String TAG = "MyNotificationProgressBar - ";
	
	private Context mContext;
	
	
	
	/**
	 * Number of setProgression calls to skip between layout refreshes.
	 */
	private int mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;
	private int mIncrementStepRatio = DEFAULT_INCREMENT_STEP_RATIO;
	
	/**
	 * Calls counted since the last refresh, compared against mStepLimitUpdateProgressBar.
	 */
	private int miStepIncrement = 0;
	
	/**
	 * Set once the bar has been drawn full, so the completion branch in setProgression fires only
	 * once per setItemCount.
	 */
	private boolean mEndCount = false;

	/**
	 * Resets the progress state and, when a context is known, builds a fresh layout and turns the
	 * LED off; mItemCount is left unchanged.
	 */
	private void init(){
			mProgressTotal = 100;
			mCurrentProgressValue = 0;
			mCurrentItemCounter = 0;
			mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;
			mbIndeterminate = false;
			mEndCount = false;
			
			if(mContext != null){
				// Placeholder intent so the notification has a content intent; the private
				// setLatestEventInfo replaces it with the caller's intent.
				contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
				mNmView = new RemoteViews(mContext.getPackageName(), R.layout.notification_progress_bar);
				setLedOff();
			}else{
				if(AppConfig.DEBUG)
					Log.e("PHONEBACKUP_SRV", TAG + "context NULL");
			}	
	}
	
	
	/**
	 * Leaves the layout null, so setLatestEventInfo(Context, ...) has to be called before the
	 * notification can show anything.
	 */
	public MyNotificationProgressBar(Context a_Context) {
		super();
		mContext = a_Context;
	}

	public MyNotificationProgressBar(int icon, CharSequence tickerText,
			long when) {
		super(icon, tickerText, when);
	}

	

	public void setLatestEventInfo(Context context, CharSequence contentTitle,
            CharSequence contentText, PendingIntent contentIntent) {
		
		
		mContext = context;
		// init() must run before the fill step below, because it creates the layout that step
		// writes into.
		init();
		
		setLatestEventInfo(contentTitle, contentText, contentIntent);
		
	}
	
	public void setLedOff(){
		ledOffMS = 0;
		ledOnMS = 0;
	}
	/**
	 * Uses the same duration for both the on and the off phase.
	 */
	public void setLedOn(int iDuration){
		ledOffMS = iDuration;
		ledOnMS = iDuration;
	}
	
	public long itemCount() {
		return mItemCount;
	}
	
	/**
	 * Setter for increase step
	 * @param stepRatio this define the number value of increase 
	 */
	public void setIncrementStepRatio(int stepRatio) {
		// Values of 0 or 1 are ignored, which also keeps the division in setItemCount from
		// dividing by zero.
		if(stepRatio > 1)
			mIncrementStepRatio = stepRatio;
	}
	
	/**
	 * The layout must already exist, because the last line uses it without a null check. The count
	 * also has to fit in an int, since the bar's total is an int.
	 */
	public void setItemCount(long a_ItemCounter) {
		mEndCount = false;
		mItemCount = a_ItemCounter;
		
		if(AppConfig.DEBUG)
			Log.d("PHONEBACKUP_SRV", TAG + "setItemCount mItemCount " + mItemCount);
		
		mProgressTotal = (int)mItemCount;
		mCurrentProgressValue = 0;
		mCurrentItemCounter = 0;
		miStepIncrement = 0;
		// For example, 200 items with the default ratio of 10 give 20, so the layout is refreshed
		// on every 21st call; 30 items give 3, which the check below raises to 5.
		mStepLimitUpdateProgressBar = (int)(mItemCount/mIncrementStepRatio);
		
		if(mStepLimitUpdateProgressBar < DEFAULT_INCREMENT_STEP)
			mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;

		
		if(AppConfig.DEBUG)
			Log.d("PHONEBACKUP_SRV", TAG + "setItemCount mStepLimitUpdateProgressBar " + mStepLimitUpdateProgressBar);
		
		mNmView.setProgressBar(R.id.progressbar, mProgressTotal, mCurrentProgressValue, mbIndeterminate );
	}
	
	public void setStepLimitUpdateProgressBar(int a_StepLimitUpdateProgressBar) {
		mStepLimitUpdateProgressBar = a_StepLimitUpdateProgressBar;
	}
     /**
      * Passes -1 so the icon is kept, and sets the ticker text to null.
      */
     public void updateDisplayText(CharSequence displayTxt){
    	 showNotification(-1, null, displayTxt);
     }
     
     public void showNotification(int iResIcon, CharSequence displayTxt){
    	 showNotification(iResIcon, displayTxt, displayTxt);
     }

     /**
      * Changes only the ticker text; the layout's content is not touched but is reassigned as
      * contentView.
      */
     public void updateTickerText(CharSequence tickerTxt) {
    	 if(AppConfig.DEBUG)
 			Log.d("PHONEBACKUP_SRV", TAG + "showNotification updateTickerText " + tickerTxt);
 		
 		if(mNmView!=null){
 	
 			tickerText = tickerTxt;

 			contentView = mNmView;
 		}else{
 			if(AppConfig.DEBUG)
				Log.e("PHONEBACKUP_SRV", TAG + "updateDisplayText mNmView NULL");
 		}
     }
     public void updateTitleText(CharSequence titleTxt) {
    	 if(AppConfig.DEBUG)
  			Log.d("PHONEBACKUP_SRV", TAG + "showNotification updateTitleText " + titleTxt);
  		
  		if(mNmView!=null){
  	
  			mNmView.setTextViewText(R.id.title, titleTxt);
  			
  			contentView = mNmView;
  		}else{
  			if(AppConfig.DEBUG)
				Log.e("PHONEBACKUP_SRV", TAG + "updateDisplayText mNmView NULL");
  		}
     }
     public void updateText(CharSequence titleTxt) {
    	 if(AppConfig.DEBUG)
  			Log.d("PHONEBACKUP_SRV", TAG + "showNotification updateText " + titleTxt);
  		
  		if(mNmView!=null){
  	
  			mNmView.setTextViewText(R.id.textnotification, titleTxt);
  			
  			contentView = mNmView;
  		}else{
  			if(AppConfig.DEBUG)
				Log.e("PHONEBACKUP_SRV", TAG + "updateDisplayText mNmView NULL");
  		}
     }
     public void updateIcon(int iResIcon) {
    	 if(AppConfig.DEBUG)
  			Log.d("PHONEBACKUP_SRV", TAG + "showNotification updateIcon " + iResIcon);
  		
  		if(mNmView!=null){
  	
  			icon = iResIcon;
  			mNmView.setImageViewResource(R.id.icon,iResIcon);
  			contentView = mNmView;
  		}else{
  			if(AppConfig.DEBUG)
				Log.e("PHONEBACKUP_SRV", TAG + "updateDisplayText mNmView NULL");
  		}
     }
	
	/**
	 * Returns true only when the layout was changed. That happens when more calls than the refresh
	 * interval have been counted or, once, when the current item reaches the total. The item
	 * number is recorded on every call, even when no refresh happens.
	 */
	public boolean setProgression(CharSequence displayTxt, long a_CurrentItem) {
		boolean bRet = false;
		
		
		if(AppConfig.DEBUG)
			Log.d("PHONEBACKUP_SRV", TAG + "setProgression a_CurrentItem " + a_CurrentItem);

		
		if(mNmView!=null){
			
			if(mItemCount != -1){
				
				
				mCurrentItemCounter = a_CurrentItem;
				
				mCurrentProgressValue = (int)a_CurrentItem;
				
				miStepIncrement++;
				
				mProgressTotal = (int)mItemCount;
				
				// The comparison is strictly greater, so with an interval of 20 the refresh
				// happens on the 21st call after the last reset.
				if(miStepIncrement > mStepLimitUpdateProgressBar ){

					
					if(AppConfig.DEBUG)
						Log.v("PHONEBACKUP_SRV", TAG + "setProgression updadte remoteview");
					
					if(displayTxt != null){
						if(AppConfig.DEBUG)
							Log.d("PHONEBACKUP_SRV", TAG + "setProgression displayTxt " + displayTxt);
						
						mNmView.setTextViewText(R.id.textnotification, displayTxt);
						
					}
					
					// Shows the text counter/total, such as 45/200; a total of zero or less clears
					// the field instead.
					if(mItemCount > 0 && mCurrentItemCounter >= 0){
						mNmView.setTextViewText(R.id.time, mCurrentItemCounter+"/"+mItemCount);
					}else{
						//0/0
						mNmView.setTextViewText(R.id.time, "");
					}
					
					miStepIncrement = 0;
					mNmView.setProgressBar(R.id.progressbar, mProgressTotal, mCurrentProgressValue, mbIndeterminate );
					contentView = mNmView;
					
					
					
					bRet = true;
				}else{
					// Forces the bar to full even when the refresh interval has not been reached,
					// so a job whose last item falls between refreshes still ends at 100%.
					if(mCurrentProgressValue >= mProgressTotal && mEndCount == false){

						mEndCount = true;
						
						if(AppConfig.DEBUG)
							Log.v("PHONEBACKUP_SRV", TAG + "setProgression updadte remoteview 2");
						
						if(displayTxt != null){
							if(AppConfig.DEBUG)
								Log.d("PHONEBACKUP_SRV", TAG + "setProgression displayTxt " + displayTxt);
							mNmView.setTextViewText(R.id.textnotification, displayTxt);
						}
						
						// Uses the total as the value, so the bar is drawn full even if the
						// current item has gone past it.
						mNmView.setProgressBar(R.id.progressbar, mProgressTotal, mProgressTotal, mbIndeterminate );
						contentView = mNmView;
						
						
						
						bRet = true;
					}
				}
				
			}
			
		}else{
			if(AppConfig.DEBUG)
				Log.e("PHONEBACKUP_SRV", TAG + "setProgression mNmView NULL");
		}
		
		
		return bRet;

	}
	
	public boolean increaseProgression(CharSequence displayTxt) {
		if(AppConfig.DEBUG)
			Log.d("PHONEBACKUP_SRV", TAG + "increaseProgression mCurrentProgressValue " + mCurrentProgressValue );
		
		// Advances from the last recorded item, so the first call after setItemCount reports item
		// 1.
		return setProgression(displayTxt, mCurrentItemCounter + 1);

	}
	
	
	/**
	 * Writes the title, text and bar into the layout and stores the caller's intent; when the
	 * layout is missing it only logs.
	 */
	private void setLatestEventInfo(CharSequence contentTitle,CharSequence contentText, PendingIntent contentIntent){
		
		
		if(AppConfig.DEBUG)
			Log.d("PHONEBACKUP_SRV", TAG + "setLatestEventInfo " + "contentTitle" + contentTitle + "contentText" + contentText);

		
		
		if(mNmView!=null){
			
			tickerText = contentText;
			
			
			mNmView.setProgressBar(R.id.progressbar, mProgressTotal, mCurrentProgressValue, mbIndeterminate );
			mNmView.setTextViewText(R.id.title, contentTitle);
			mNmView.setTextViewText(R.id.textnotification, contentText);
			
			contentView = mNmView;
			
			this.contentIntent = contentIntent;
			
		}else{
			if(AppConfig.DEBUG)
				Log.e("PHONEBACKUP_SRV", TAG + "updateDisplayText mNmView NULL");
		}
		
	}
     
     
     /**
      * An icon value of 0 or less leaves the current icon unchanged.
      */
     private void showNotification(int iResIcon, CharSequence tickerTxt, CharSequence displayTxt){
    	 
    	 if(AppConfig.DEBUG)
  			Log.d("PHONEBACKUP_SRV", TAG + "showNotification " + displayTxt);
  		
  		if(mNmView!=null){
  			if(iResIcon > 0)
  				icon = iResIcon;
  			tickerText = tickerTxt;
  			mNmView.setTextViewText(R.id.textnotification, displayTxt);
  			contentView = mNmView;
  		}else{
  			if(AppConfig.DEBUG)
				Log.e("PHONEBACKUP_SRV", TAG + "updateDisplayText mNmView NULL");
  		}
     }


	

	
	
	
	
}
