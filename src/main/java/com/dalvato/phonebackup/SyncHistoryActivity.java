/*
 * Shows the result of one stored sync history entry, loaded through SyncProvider by the id passed
 * in the launching intent. onCreate picks a compact or full layout and calls fillView. In the
 * compact layout, fillView writes the entry's status, size, duration and the first database's
 * counts into fixed text views. In the full layout, it builds a list with a summary header and one
 * footer row per database. There the mDevice and mServer flags select the device, server or detail
 * tab: each tab click resets the content view and calls fillView again, and the detail tab then
 * hides the list and loads a page into a web view.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.provider.SyncProvider;

import java.util.ArrayList;

/**
 * Activity used for the history display purpose
 */
public class SyncHistoryActivity extends Activity implements OnClickListener
{
    /** Identifier key used to pass the history id to this activity */
    public static final String ID = "Id";

    /** Request code of the popup shown when the detail tab is not available on Wi-Fi */
    private static final int REQUEST_CODE_DETAIL_WIFI = 1;
    
    /** Trace tag */
    private static final String TAG = "SyncHistoryActivity - ";
    
    /** The history id */
    private long mId;
    
    /** The layout inflater */
    private LayoutInflater mInflater;
    
    /** Flag for device tab */
    private boolean mDevice = true;
    
    /** Flag for server tab */
    private boolean mServer = false;

    /**
     * Reads the history id from the intent, defaulting to -1 when the extra is absent, then
     * chooses the layout and fills it. The compact sync_history layout is used only when the id is
     * not positive and both AppConfig.DISPLAY_COMPLETE_HISTORY and DISPLAY_HISTORY_IN_TABS are
     * false. For example, id -1 with both flags false gives the compact layout, while id 5, or
     * either flag true, gives sync_history_full.
     */
    @Override
    protected void onCreate(Bundle a_SavedInstanceState)
    {
    	if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onCreate"); 
        super.onCreate(a_SavedInstanceState);
        // The no-title feature has to be requested before setContentView below, because window
        // features cannot be changed once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        mId = getIntent().getLongExtra(ID, -1);
        if(mId <= 0 && !AppConfig.DISPLAY_COMPLETE_HISTORY && !AppConfig.DISPLAY_HISTORY_IN_TABS)
        {
        	setContentView(R.layout.sync_history);
        }
        else
        {
        	setContentView(R.layout.sync_history_full);
        }
        
        // HIDE NOTIFICATION OF 'SCHEDULE CANNOT FIRE'
        Intent l_Intent = new Intent("com.dalvato.SyncScheduleManager.phonebackup.hidecannotsyncschedulenotification");
        // The broadcast is sent on every creation of this activity, before the history is loaded,
        // so it goes out even when fillView then finishes because the entry is missing.
        sendBroadcast(l_Intent);
        
        fillView();
    }
    
    /**
     * Handles the three tab buttons. The tab is held in mDevice and mServer: the device tab sets
     * true/false, the server tab false/true, and the detail tab both false; the fields start on
     * the device tab. Each switch calls setContentView again, which discards the previous list
     * along with its header and footers, so fillView rebuilds everything and rebinds the button
     * listeners on the new views.
     */
    public void onClick(View a_View)
    {
    	if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onClick"); 
    	switch(a_View.getId())
    	{
    		case R.id.button_device:
    		{
    			mDevice = true;
    			mServer = false;
    			setContentView(R.layout.sync_history_full);
    			// Hide the web view on tab change
    			WebView l_WebView = (WebView)findViewById(R.id.details_web_text);
                l_WebView.setVisibility(View.GONE);
    			fillView();
    			break;
    		}
    		case R.id.button_server:
    		{
    			mDevice = false;
    			mServer = true;
    			setContentView(R.layout.sync_history_full);
    			// Hide the web view on tab change
    			WebView l_WebView = (WebView)findViewById(R.id.details_web_text);
                l_WebView.setVisibility(View.GONE);
    			fillView();
    			break;
    		}
    		case R.id.button_detail:
    		{
    			// The detail is not available on Wi-Fi
    			if(PhoneStateManager.isWifiNetWork(this))
    			{
    				PopupActivity.launchPopupNoNegative(this, R.string.popup_error_title, R.string.popup_history_detail_wifi, R.string.button_ok, REQUEST_CODE_DETAIL_WIFI);
    			}
    			else
    			{
    				// fillView runs with both flags false, which marks the detail button as
    				// selected; the list it builds is then hidden and the web view takes its
    				// place.
    				mDevice = false;
        			mServer = false;
        			setContentView(R.layout.sync_history_full);
        			fillView();
        			ListView l_ListView = (ListView)findViewById(R.id.history_list);
        			l_ListView.setVisibility(View.GONE);
    				setWebView();
    			}
    			break;
    		}
    	}
    	
    }
    
    /*
     * Set the text of the textview in the Activity view
     */
    protected void setText(int a_ViewId, String a_Value)
    {
    	if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "setText"); 
        // A null value leaves the layout's default text in place, and an id with no view in the
        // current layout is ignored, so callers can pass ids that only one of the two layouts may
        // hold.
        if(a_Value != null)
        {
            TextView l_TextView = (TextView)findViewById(a_ViewId);
            if(l_TextView != null)
            {
                l_TextView.setText(a_Value);
            }
        }
    }
    
    /*
     * Set the text of the textview in a subview
     */
    protected void setText(View a_Parent, int a_ViewId, String a_Value)
    {
    	if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "setText"); 
        if(a_Value != null)
        {
            TextView l_TextView = (TextView)a_Parent.findViewById(a_ViewId);
            if(l_TextView != null)
            {
                l_TextView.setText(a_Value);
            }
        }
    }
    
    /*
     * Set the text (using value string resource id) of the textview in a subview
     */
    protected void setText(View a_Parent, int a_ViewId, int a_ResId)
    {
    	if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "setText"); 
        // A resource id of 0 is treated as no text, leaving the view's existing text unchanged.
        if(a_ResId != 0)
        {
            TextView l_TextView = (TextView)a_Parent.findViewById(a_ViewId);
            if(l_TextView != null)
            {
                l_TextView.setText(a_ResId);
            }
        }
    }
    
    /*
     * Set a view visible
     */
    protected void showView(View a_Parent, int a_ViewId)
    {
    	if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "showView"); 
        View l_View = a_Parent.findViewById(a_ViewId);
        if(l_View != null)
        {
            l_View.setVisibility(View.VISIBLE);
        }
    }
    
    protected void hideView(View a_Parent, int a_ViewId)
    {
    	if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "hideView"); 
        View l_View = a_Parent.findViewById(a_ViewId);
        if(l_View != null)
        {
            // INVISIBLE keeps the view's space, so the other views in the row keep their
            // positions; removeView below uses GONE, which frees the space.
            l_View.setVisibility(View.INVISIBLE);
        }
    }
    
    protected void removeView(View a_Parent, int a_ViewId)
    {
    	if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "removeView"); 
        View l_View = a_Parent.findViewById(a_ViewId);
        if(l_View != null)
        {
            // GONE removes the view from layout entirely, so neighbouring views close the gap.
            l_View.setVisibility(View.GONE);
        }
    }

    /**
     * Show the web view and load the detail page into it
     */
    private void setWebView() 
    {
        // Shows the web view and ties the progress bar to page loading: the client shows the bar
        // when a page starts and removes it when the page finishes.
        final WebView l_WebView = (WebView)findViewById(R.id.details_web_text);
        final ProgressBar l_ProgressBar = (ProgressBar)findViewById(R.id.detailprogressbar);
        l_WebView.setVisibility(View.VISIBLE);
        
        l_WebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView a_View, String a_Url, Bitmap a_Favicon)
            {
                super.onPageStarted(a_View, a_Url, a_Favicon);
                l_ProgressBar.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onPageFinished(WebView a_View, String a_Url)
            {
                super.onPageFinished(a_View, a_Url);
                l_ProgressBar.setVisibility(View.GONE);
            }
        });

        if(l_WebView != null)
        {
            // The transparent background lets whatever lies behind the web view show through the
            // page; the address comes from the detail_url string resource.
            l_WebView.setBackgroundColor(getResources().getColor(R.color.transparent));
            l_WebView.loadUrl(getString(R.string.detail_url));
            
        }
    } 
    
    /**
     * Fill the view depending of the history informations
     */
    protected void fillView()
    {
        // Loads the entry for mId and fills whichever layout is current. Counts come from each
        // database's ResultsValues: row 2 is read into the device counters and row 0 into the
        // server counters, with column 0 as new, column 1 as deleted and column 2 as modified. For
        // example, a row {3, 1, 4} yields 3 new, 4 modified and 1 deleted.
        int l_DeviceNewCount = 0;
        int l_DeviceModifiedCount = 0;
        int l_DeviceDeletedCount = 0;
        int l_ServerNewCount = 0;
        int l_ServerModifiedCount = 0;
        int l_ServerDeletedCount = 0;
    	if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "fillView");
    	SyncProvider.TVoxSyncHistory l_VoxSyncHistory = SyncProvider.loadHistory(this, mId);
    	if(l_VoxSyncHistory == null)
    	{
    		// With no stored entry, the activity ends with RESULT_CANCELED and nothing is filled.
    		setResult(RESULT_CANCELED);
    		finish();
    	}
    	else
    	{
	    	ListView l_ListView = (ListView)findViewById(R.id.history_list);
            // A null list means the current layout has no history_list view, so the fixed fields
            // are filled directly instead of building a list.
            if(l_ListView == null)
        	{
        		// Display the last schedule sync result
            	setText(R.id.history_date, getFormattedDate(l_VoxSyncHistory.Date, this));
        		
        		setText(R.id.history_duration, getFormattedTime(l_VoxSyncHistory.Duration));
        		setText(R.id.history_size, getFormattedSize(l_VoxSyncHistory.Size));

        		// Format the text representing the sync status
        		TextView l_TextViewStatus = (TextView)findViewById(R.id.history_status);
        		// Error 0 shows the ok text, each other listed code shows the string in its case,
        		// and any unlisted code shows the generic ko text.
        		switch(l_VoxSyncHistory.Error)
        		{
        			case 0:
        				l_TextViewStatus.setText(R.string.history_status_ok);
        				break;
        			case 8225:
        				l_TextViewStatus.setText(R.string.history_status_partial_sync);
        				break;
        			case 8197: 
        				l_TextViewStatus.setText(R.string.history_status_stopped);
                        break;
                    case 8212:
                        l_TextViewStatus.setText(R.string.history_status_database_client_full);
                        break;
                    case 8224:
                        l_TextViewStatus.setText(R.string.history_status_database_server_full);
                        break;
                    case 8217:
                        l_TextViewStatus.setText(R.string.history_status_network_wifi);
                        break;
                    case 8216:
                        l_TextViewStatus.setText(R.string.history_status_network_roaming);
                        break;
                    case 8218:
                        l_TextViewStatus.setText(R.string.history_status_network_unavailable);
                        break;
                    case 8229:
                        l_TextViewStatus.setText(R.string.history_status_token_expired);
                        break;
                    case 8227:
                        l_TextViewStatus.setText(R.string.history_status_low_battery);
                        break;
                    case 8221:
                        l_TextViewStatus.setText(R.string.history_status_sim_swap_forbidden);
                        break;
        			default:
        				l_TextViewStatus.setText(R.string.history_status_ko);
        				break;
        		}
        		
        		// Display the result of the first database
        		if(l_VoxSyncHistory.Databases != null)
                {
                    // Only the first database in the entry is shown in this view; any others are
                    // ignored.
                    TDataBaseParameters l_TDataBaseParameters = (TDataBaseParameters)l_VoxSyncHistory.Databases.get(0);
                    l_DeviceNewCount = l_TDataBaseParameters.ResultsValues[2][0];
                    l_DeviceModifiedCount = l_TDataBaseParameters.ResultsValues[2][2];
                    l_DeviceDeletedCount = l_TDataBaseParameters.ResultsValues[2][1];
                    l_ServerNewCount = l_TDataBaseParameters.ResultsValues[0][0];
                    l_ServerModifiedCount = l_TDataBaseParameters.ResultsValues[0][2];
                    l_ServerDeletedCount = l_TDataBaseParameters.ResultsValues[0][1];
                    setText(R.id.history_added_device, Integer.toString(l_DeviceNewCount));
                    setText(R.id.history_modified_device, Integer.toString(l_DeviceModifiedCount));
                    setText(R.id.history_deleted_device, Integer.toString(l_DeviceDeletedCount));
                    setText(R.id.history_added_server, Integer.toString(l_ServerNewCount));
                    setText(R.id.history_modified_server, Integer.toString(l_ServerModifiedCount));
                    setText(R.id.history_deleted_server, Integer.toString(l_ServerDeletedCount));
        		}
        	}
        	else
        	{
        		// The inflater is kept in mInflater for the header and item rows built below.
        		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		
        		TextView l_Empty = new TextView(this);
        		l_Empty.setText("test");
        		l_ListView.setEmptyView(l_Empty);
        		
        		// Fill the header of the list of tasks
        		View l_View = mInflater.inflate(R.layout.sync_history_header, null, false);
        		// With tabs on, the buttons in the newly set layout get this activity as their
        		// listener, and the one matching mDevice or mServer is marked selected. The detail
        		// button is shown only when AppConfig.ENABLE_DETAIL_TAB is set, and it is selected
        		// when both flags are false.
        		if(AppConfig.DISPLAY_HISTORY_IN_TABS)
        		{
        			Button l_Button = (Button)findViewById(R.id.button_device);
        			l_Button.setOnClickListener(this);
        			if(mDevice) l_Button.setSelected(true);
        			l_Button = (Button)findViewById(R.id.button_server);
        			l_Button.setOnClickListener(this);
        			if(mServer) l_Button.setSelected(true);
        			
        			if(AppConfig.ENABLE_DETAIL_TAB)
        			{
        			    l_Button = (Button)findViewById(R.id.button_detail);
                        l_Button.setVisibility(View.VISIBLE);
                        l_Button.setOnClickListener(this);
                        if(!mDevice && !mServer) l_Button.setSelected(true);
        			}
        			
        			showView(l_View, R.id.separator_top);
        		}
        		setText(l_View, R.id.history_date, getFormattedDate(l_VoxSyncHistory.Date, this));
        		showView(l_View, R.id.history_type_text);
                showView(l_View, R.id.history_type);
                showView(l_View, R.id.separator_type);
                // Type 0 or 2 shows the backup label; every other type value shows restore.
                if((l_VoxSyncHistory.Type == 0) || (l_VoxSyncHistory.Type == 2))
                {
                   setText(l_View, R.id.history_type, R.string.history_type_backup);
                }
                else
                {
                   setText(l_View, R.id.history_type, R.string.history_type_restore);
                }
        		setText(l_View, R.id.history_duration, getFormattedTime(l_VoxSyncHistory.Duration));
        		setText(l_View, R.id.history_size, getFormattedSize(l_VoxSyncHistory.Size));
        		
        		int l_StatusId = 0;
        		// Same mapping as the compact view, except that codes 8212, 8224 and 8229 have no
        		// case here, so they fall to the ko text.
        		switch(l_VoxSyncHistory.Error)
        		{
        			case 0:
        				l_StatusId = R.string.history_status_ok;
        				break;
        			case 8225:
                        l_StatusId = R.string.history_status_partial_sync;
                        break;
        			case 8197:
        				l_StatusId = R.string.history_status_stopped;
                        break;
                    case 8217:
                        l_StatusId = R.string.history_status_network_wifi;
                        break;
                    case 8216:
                        l_StatusId = R.string.history_status_network_roaming;
                        break;
                    case 8218:
                        l_StatusId = R.string.history_status_network_unavailable;
                        break;
                    case 8227:
                        l_StatusId = R.string.history_status_low_battery;
                        break;
                    case 8221:
                        l_StatusId = R.string.history_status_sim_swap_forbidden;
                        break;
        			default:
        				l_StatusId = R.string.history_status_ko;
        				break;
        		}
        		if(l_StatusId != 0)
        		{
        			setText(l_View, R.id.history_status, getString(l_StatusId));
        		}

        		// The header and footer rows are added before setAdapter at the end of this
        		// method, which older platform versions require. The adapter then supplies one
        		// filler row between the header and the footers.
        		l_ListView.addHeaderView(l_View);
        		l_ListView.setHeaderDividersEnabled(false);
        		
        		// Fill the list of tasks
                if(l_VoxSyncHistory.Databases != null)
                {
                    // Each database can become one footer row. DbId picks the label, and a value
                    // with no case leaves l_Item null and l_Complete false.
                    for(TDataBaseParameters l_TDataBaseParameters : (ArrayList<TDataBaseParameters>)l_VoxSyncHistory.Databases)
                    {
                        String l_Item = null;
                        boolean l_Complete = false;
                        boolean l_SkipDevice = false;
                        boolean l_SkipServer = false;
                        switch(l_TDataBaseParameters.DbId)
                        {
                            case 2:
                                l_Complete = true;
                                l_Item = getString(R.string.history_contact);
                                break;
                            case 4096:
                                l_Complete = true;
                                l_Item = getString(R.string.history_photo);
                                break;
                            case 4:
                            case 8192:
                                l_Complete = true;
                                l_Item = getString(R.string.history_video);
                                break;
                            case 524288:
                                l_Complete = true;
                                l_Item = getString(R.string.history_music);
                                break;
                            case 64:
                                l_Complete = true;
                                l_Item = getString(R.string.history_sms);
                                break;
                            case 2048:
                                l_Complete = true;
                                l_Item = getString(R.string.history_event);
                                break;
                        }
                        
                        // For recognised databases, the task code decides whether the device side
                        // (202, 203, 207, 208) or the server side (204, 205, 209, 210) is left out
                        // of the tab view. The loop always continues afterwards, so with tabs off
                        // these databases add no row at all.
                        if(l_Complete)
                        {
                            // Some tasks only report results on one side
                            switch(l_TDataBaseParameters.nSyncTask)
                            {
                                case 202:
                                case 203:
                                case 207:
                                case 208:
                                    l_SkipDevice = true;
                                    break;
                                case 204:
                                case 205:
                                case 209:
                                case 210:
                                    l_SkipServer = true;
                                    break;
                            }
                            
                            l_DeviceNewCount = l_TDataBaseParameters.ResultsValues[2][0];
                            l_DeviceModifiedCount = l_TDataBaseParameters.ResultsValues[2][2];
                            l_DeviceDeletedCount = l_TDataBaseParameters.ResultsValues[2][1];
                            l_ServerNewCount = l_TDataBaseParameters.ResultsValues[0][0];
                            l_ServerModifiedCount = l_TDataBaseParameters.ResultsValues[0][2];
                            l_ServerDeletedCount = l_TDataBaseParameters.ResultsValues[0][1];
                            
                            // A row is added on the device tab unless the device side is skipped,
                            // and on the server or detail tab unless the server side is skipped.
                            // The item layout's device columns carry the counts for either tab:
                            // the device and server headings are removed, the server columns are
                            // only hidden, and the server tab writes its counts into the device
                            // fields. On the detail tab neither branch writes counts, and onClick
                            // hides the list afterwards.
                            if(AppConfig.DISPLAY_HISTORY_IN_TABS && ((mDevice && !l_SkipDevice) || (!mDevice && !l_SkipServer)))
                            {
                                l_View = mInflater.inflate(R.layout.sync_history_item, null, false);
                                setText(l_View, R.id.history_item, l_Item);
                                removeView(l_View, R.id.history_device);
                                removeView(l_View, R.id.history_server);
                                removeView(l_View, R.id.separator_device);
                                hideView(l_View, R.id.history_added_server);
                                hideView(l_View, R.id.history_modified_server);
                                hideView(l_View, R.id.history_deleted_server);
                                if(mDevice)
                                {
                                    setText(l_View, R.id.history_added_device, Integer.toString(l_DeviceNewCount));
                                    setText(l_View, R.id.history_modified_device, Integer.toString(l_DeviceModifiedCount));
                                    setText(l_View, R.id.history_deleted_device, Integer.toString(l_DeviceDeletedCount));
                                }
                                else if(mServer)
                                {
                                    setText(l_View, R.id.history_added_device, Integer.toString(l_ServerNewCount));
                                    setText(l_View, R.id.history_modified_device, Integer.toString(l_ServerModifiedCount));
                                    setText(l_View, R.id.history_deleted_device, Integer.toString(l_ServerDeletedCount));
                                }
                                l_ListView.addFooterView(l_View);
                            }
                            continue;
                        }
                        
                        // Item with both device and server results
                        l_View = mInflater.inflate(R.layout.sync_history_item, null, false);
                        setText(l_View, R.id.history_item, l_Item);
                        if(l_SkipDevice)
                        {
                            hideView(l_View, R.id.history_device);
                            hideView(l_View, R.id.history_added_device);
                            hideView(l_View, R.id.history_modified_device);
                            hideView(l_View, R.id.history_deleted_device);
                        }
                        else
                        {
                            setText(l_View, R.id.history_added_device, Integer.toString(l_DeviceNewCount));
                            setText(l_View, R.id.history_modified_device, Integer.toString(l_DeviceModifiedCount));
                            setText(l_View, R.id.history_deleted_device, Integer.toString(l_DeviceDeletedCount));
                        }
                        if(l_SkipServer)
                        {
                            hideView(l_View, R.id.history_server);
                            hideView(l_View, R.id.history_added_server);
                            hideView(l_View, R.id.history_modified_server);
                            hideView(l_View, R.id.history_deleted_server);
                        }
                        else
                        {
                            setText(l_View, R.id.history_added_server, Integer.toString(l_ServerNewCount));
                            setText(l_View, R.id.history_modified_server, Integer.toString(l_ServerModifiedCount));
                            setText(l_View, R.id.history_deleted_server, Integer.toString(l_ServerDeletedCount));
                        }
                        l_ListView.addFooterView(l_View);
                    }
                }
        		
        		// The adapter reports exactly one row whatever array it is given, and inflates
        		// sync_history_empty_item for that row.
        		l_ListView.setAdapter(new SyncHistoryArrayAdapter(this, R.layout.sync_history_empty_item, 0, new String[]{"test"}));
        	}
    	}
    }
    
    /**
     * Transforms a date into a string.
     * @param l_Time The date.
     * @return The formatted string.
     */
    public static String getFormattedDate(long l_Time, Context context)
    {
    	if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getFormattedDate"); 
		// Shows date and time without the year, with an abbreviated month and capitalised AM/PM;
		// the context supplies the locale-dependent formatting.
		int FORMAT = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_ABBREV_MONTH;
		String l_Date = DateUtils.formatDateTime(context, l_Time, FORMAT);
		return l_Date;
    }
    
    /**
     * Transforms a time into a string.
     * @param l_Time The time.
     * @return The formatted string.
     */
    public static String getFormattedTime(long l_Time)
    {
    	// The input is in milliseconds. Anything under 1000, including zero and negative values,
    	// is shown as one second. Otherwise the whole seconds are split into hours, minutes and
    	// seconds, each padded to two digits: 3725000 ms is 3725 s, which gives 01:02:05. Hours
    	// above 99 simply print more digits.
    	String l_ReturnValue = "00:00:01";
    	if(l_Time >= 1000)
    	{
	    	StringBuilder l_StringBuilder = new StringBuilder();
	    	{
	    		l_Time = l_Time / 1000;
	    		// Hours
	    		long l_Value = l_Time / 3600;
	    		if(l_Value < 10) l_StringBuilder.append("0");
	    		l_StringBuilder.append(l_Value);
	    		l_StringBuilder.append(":");
	    		// Minutes
	    		l_Value = (l_Time % 3600) / 60;
	    		if(l_Value < 10) l_StringBuilder.append("0");
	    		l_StringBuilder.append(l_Value);
	    		l_StringBuilder.append(":");
	    		l_Value = (l_Time % 60);
	    		if(l_Value < 10) l_StringBuilder.append("0");
	    		l_StringBuilder.append(l_Value);
	    		l_ReturnValue = l_StringBuilder.toString();
	    	}
    	}
    	return l_ReturnValue;
    }
    
    /**
     * Transforms a size into a string.
     * @param l_Size The size.
     * @return The formatted string.
     */
    public String getFormattedSize(long l_Size)
    {
    	// Sizes are in bytes and truncated by integer division: 1023 gives 1023 with no unit, 1536
    	// gives 1 plus the kb string, and 5242880 gives 5 plus the mb string. Negative sizes take
    	// the first branch.
    	StringBuilder l_StringBuilder = new StringBuilder();
    	if(l_Size < 1024)
    	{
    		l_StringBuilder.append(l_Size);
    	}
        else if(l_Size < (1024 * 1024))
        {
            l_Size = l_Size / 1024;
            l_StringBuilder.append(l_Size);
            l_StringBuilder.append(getString(R.string.history_size_kb));
        }
    	else
    	{
    		l_Size = l_Size / (1024 * 1024);
    		l_StringBuilder.append(l_Size);
            l_StringBuilder.append(getString(R.string.history_size_mb));
    	}
    	return l_StringBuilder.toString();
    }
    
    /**
     * Only passes the change on to the superclass; whether this is called instead of the activity
     * being recreated depends on the configChanges declared for it in the manifest.
     */
    @Override
    public void onConfigurationChanged(Configuration a_NewConfig)
    {
        super.onConfigurationChanged(a_NewConfig);
    }
}
