package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.provider.Sync;

public class HistoryListActivity extends Activity
implements AdapterView.OnItemClickListener {

	private static final String TAG = "HistoryListActivity - ";

	/**
	 * Id used for the async query.
	 */
	private static final int QUERY_TOKEN = 52;

	/**
	 * List view for log display.
	 */
	private ListView mListView;

	/**
	 * Query handler to load log list view content asynchronously.
	 */
	private QueryHandler mQueryHandler;

	/**
	 * List adapter for log list view.
	 */
	protected MyListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onCreate");
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

	    setContentView(R.layout.history_list_activity);
	    mListView = (ListView) findViewById(R.id.sync_history_list);
		mListView.setOnItemClickListener(this);

		mQueryHandler = new QueryHandler(this);
		// The adapter starts with no cursor and in the loading state until the first query
		// returns.
		mAdapter = new MyListAdapter(this, R.layout.history_list_item);
		mListView.setAdapter(mAdapter);
		
		// hide notification
		sendBroadcast(new Intent("com.dalvato.SyncScheduleManager.phonebackup.hidecannotsyncschedulenotification"));

	    // The list stays empty until onQueryComplete hands a cursor to the adapter.
	    startQuery();
	}

	@Override
	protected void onDestroy() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onDestroy");
		// Clean up our adapter
		if (mAdapter != null) {
			// The cursor is closed before mAdapter is cleared. A query completing after this finds
			// the adapter null and closes its own cursor instead of touching it.
			Cursor cursor = mAdapter.getCursor();
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		mAdapter = null;
		super.onDestroy();
	}

	/** {@inheritDoc}*/
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Intent i = new Intent(this, SyncHistoryActivity.class);
		// The id is the row's _id column, which CursorAdapter uses as the item id.
		i.putExtra("Id", id);
		startActivity(i);
	}

    /** Starts an asynchronous query. */
    public void startQuery() {
    	if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "startQuery");
        // Close the current cursor
        if (mAdapter != null) {
            Cursor cursor = mAdapter.getCursor();
        	// The old cursor is closed before the new query starts. The adapter keeps referring to
        	// it until changeCursor swaps in the result.
        	if (cursor != null && !cursor.isClosed())
        		cursor.close();
        }
        
        // CursorAdapter needs the _id column. bindView reads date at index 1, so the column order
        // must stay as is. Rows come newest first.
        mQueryHandler.startQuery(QUERY_TOKEN, null, Sync.History.CONTENT_URI,
        		new String[] {"_id", "date"}, null, null,
        		"date DESC");
    }

    /**
     * The query handler.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(Context a_Context) {
            super(a_Context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        	if (AppConfig.DEBUG) Log.d("QueryHandler", "onQueryComplete, token = " + token);
            // A result arriving while the activity finishes is closed here so it is not left open.
            if (!isFinishing() && mAdapter != null) {
                mAdapter.setLoading(false);
                mAdapter.changeCursor(cursor);
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

	/**.
	 * Adapter for an history list.
	 */
	public class MyListAdapter extends CursorAdapter {
	    /**
	     * Layout used for this adapter.
	     */
	    protected int mLayout;

	    /**
	     * Inflator used to create inflate adapter views.
	     */
	    protected LayoutInflater mInflater;

	    private Context mContext;

  	  /**
  	   * \internal
  	   * The flag specifying that the list view is in loading stage.
  	   */
  	  private boolean mLoading = true;

	    public MyListAdapter(Context a_Context, int a_Layout) {
	        // A null cursor is used until the query completes; true turns on auto-requery.
	        super(a_Context, null, true);
	        mContext = a_Context;
	        mInflater = (LayoutInflater) a_Context.
	                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        mLayout = a_Layout;
	    }

	    public void setLoading(boolean loading) {
	      mLoading = loading;
	    }

	    public boolean isLoading() {
	      return mLoading;
	    }
	    
	    /** {@inheritDoc}*/
	    @Override
	    public View newView(Context a_Context, Cursor a_Cursor, ViewGroup a_Parent) {
	        View view = mInflater.inflate(mLayout, a_Parent, false);
	        TextView text = (TextView) view.findViewById(R.id.sync_date);
	        view.setTag(text);
	        return view;
	    }

	    /** {@inheritDoc}*/
	    @Override
	    public void bindView(View a_View, Context a_Context, Cursor a_Cursor) {
	        TextView text = (TextView) a_View.getTag();
	        // Index 1 is the date column from the query projection, read as milliseconds.
	        text.setText(getFormattedDate(a_Cursor.getLong(1), mContext));
	    }
	}

	/**
	 * Return a formatted string containing a_Date: numeric date and time
	 * (capitalized am/pm).
	 */
	public static String getFormattedDate(long a_Date, Context a_Context) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getFormattedDate");
		// Shows numeric date plus time, with AM/PM in capitals.
		int flags = DateUtils.FORMAT_SHOW_DATE
		| DateUtils.FORMAT_SHOW_TIME
		| DateUtils.FORMAT_NUMERIC_DATE
		| DateUtils.FORMAT_CAP_AMPM;
		return DateUtils.formatDateTime(a_Context, a_Date, flags);
	}
}
