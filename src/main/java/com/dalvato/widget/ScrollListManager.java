/*
 * Holds back loading of per-row details in a list until scrolling stops, then shows those details
 * one row at a time on the UI thread. The scroll callbacks run on the UI thread. When the list
 * goes idle, endScroll collects the ItemCache tags of the visible rows and raises mStart. A
 * background thread, started by the constructor, polls that flag and calls loadDetails on each row
 * that is not yet loaded, handing each finished row to the UI thread through the Handler. The
 * volatile flags form a handshake between the two threads, and every wait is a polling loop that
 * sleeps 50 ms. When scrolling starts or stop() is called, loading is asked to stop and the caller
 * waits until the worker confirms.
 */
package com.dalvato.widget;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.dalvato.app.AppConfig;

/** Support class to help lists manage their ui while scrolling */
public class ScrollListManager implements AbsListView.OnScrollListener, MyListView.Listener, Runnable {
    private final Context mContext;
    private final AbsListView mListView;
    private final BaseAdapter mAdapter;

    /**
     * mScrolling is true while the user touches or flings the list; mBusy marks that a pass of
     * detail loading is still owed.
     */
    private volatile boolean mScrolling;
    private volatile boolean mBusy;

    private volatile boolean mStart;
    /**
     * True when no result is waiting on the UI thread, so the worker may hand over the next row;
     * the worker clears it and updateResultsInUi sets it again.
     */
    private volatile boolean mComputed;
    /**
     * mStartDetails means a loading pass was started, mStopDetails asks the worker to abandon it,
     * and mDetailsStopped is the worker's reply that it has done so.
     */
    private volatile boolean mStartDetails;
    private volatile boolean mDetailsStopped;
    private volatile boolean mStopDetails;

    private volatile boolean mStop;
    /**
     * Row handed to the UI thread and not yet shown; it is written under the lock together with
     * mComputed.
     */
    private volatile ItemCache mItemCache;

    /**
     * Created with the constructing thread's Looper, so the manager has to be built on the UI
     * thread for showDetails to run there.
     */
    private final Handler mHandler = new Handler();
    private volatile ItemCache[] mItems;

    private final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };

    public ScrollListManager(Context a_Context, AbsListView a_ListView, BaseAdapter a_Adapter, boolean installOnKeyListener) {
        mContext = a_Context;
        mAdapter = a_Adapter;
        mListView = a_ListView;

        // The worker starts right away and waits in its polling loop until endScroll raises
        // mStart.
        new Thread(this).start();
        if (installOnKeyListener) {
            installOnKeyListener();
        }
    }

    public ScrollListManager(Context a_Context, AbsListView a_ListView, BaseAdapter a_Adapter) {
        this(a_Context, a_ListView, a_Adapter, true);
    }

    /**
     * With a_ForceLoading the adapter is marked as loading, so onFinishDrawing waits for the
     * adapter to clear that flag before it ends the scroll. For example, after start(true) a draw
     * while loading does nothing, and the first draw after setLoading(false) triggers endScroll.
     */
    public void start(boolean a_ForceLoading) {
        if (AppConfig.VERBOSE)
            Log.v("PHONEBACKUP", "ScrollListManager - start");

        if (a_ForceLoading)
            mAdapter.setLoading(true);
        mBusy = true;
    }

    public void stop() {
        if (AppConfig.VERBOSE)
            Log.v("PHONEBACKUP", "ScrollListManager - stop");

        // Ends the worker's run loop; if endScroll is called afterwards, it starts a new worker.
        mStop = true;

        if (mStartDetails) {
            mStopDetails = true;
            // Blocks the calling thread until the worker answers, which can include the rest of a
            // loadDetails call already under way.
            while (!mDetailsStopped) {
                yield();
            }
            mStartDetails = false;
        }

        mItems = null;
    }

    /** Walks the visible views, collects their item caches and
     * triggers the background thread that loads their details.
     */
    private void endScroll(AbsListView a_View) {
        if (AppConfig.VERBOSE)
            Log.v("PHONEBACKUP", "ScrollListManager - endScroll");

        mBusy = false;
        mScrolling = false;

        // Walk the set of visible views
        int count = a_View.getChildCount();
        ItemCache[] items = new ItemCache[count];

        for (int i = 0; i < count; i++) {
            View v = a_View.getChildAt(i);

            // Each visible child's tag must be an ItemCache or null.
            ItemCache tag = (ItemCache)v.getTag();
            items[i] = tag;
        }

        // Trigger the background thread
        synchronized (this) {
            // If a row is still queued for the UI thread, mComputed stays false, so the worker
            // waits for that row to be shown first.
            if (mItemCache == null) {
                mComputed = true;
            }
        }
        mDetailsStopped = false;
        mStopDetails = false;
        mStartDetails = true;
        mItems = items;
        // Raised last, after the array and flags are in place, so the worker sees the new rows
        // when it picks up the flag.
        mStart = true;

        // Restart the background thread if it was stopped
        if (mStop) {
            mStop = false;
            new Thread(this).start();
        }

        if (AppConfig.VERBOSE)
            Log.v("PHONEBACKUP", "ScrollListManager - endScroll - start");
    }

    private void startScroll() {
        if (AppConfig.VERBOSE)
            Log.v("PHONEBACKUP", "ScrollListManager - startScroll");

        mScrolling = true;
        mBusy = true;

        // Skipped once the worker has been stopped, since nothing would answer the request.
        if (!mStop && mStartDetails) {
            mStopDetails = true;
            while (!mDetailsStopped) {
                yield();
            }
            mStartDetails = false;
        }

        if (AppConfig.VERBOSE)
            Log.v("PHONEBACKUP", "ScrollListManager - end startScroll");
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void onScrollStateChanged(AbsListView a_View, int a_ScrollState) {
        switch (a_ScrollState) {
        case OnScrollListener.SCROLL_STATE_IDLE:
            endScroll(a_View);
            break;
        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
        case OnScrollListener.SCROLL_STATE_FLING:
            startScroll();
            break;
        }
    }

    private void updateResultsInUi() {
        // When a stop was requested the row is not shown, but the handshake is still released so
        // the worker is not left waiting.
        if (!mStopDetails && mItemCache != null) {
            mItemCache.showDetails(mContext);
        }

        mItemCache = null;
        mComputed = true;
    }

    public void run() {
        while (!mStop) {
            while (!mStart && !mStop) {
                yield();
            }

            // If stop() arrived during the wait, the pass is skipped, but mDetailsStopped is still
            // set so that stop() can return.
            if (mStart) {
                if (AppConfig.VERBOSE)
                    Log.v("PHONEBACKUP", "ScrollListManager - run");

                mStart = false;
                if (!mStop) {
                    loadDetails(mItems);
                } else {
                    mDetailsStopped = true;
                }
            }
        }
    }

    /**
     * Callback for when the list finishes drawing. Ends the pending scroll
     * when the list is busy but neither scrolling nor loading.
     */
    public void onFinishDrawing() {
        if (AppConfig.VERBOSE)
            Log.v("PHONEBACKUP", "ScrollListManager - onFinishDrawing, busy = " + mBusy);

        if (!mScrolling && !mAdapter.isLoading() && mBusy) {
            endScroll(mListView);
        }
    }

    private void loadDetails(ItemCache[] a_Items) {
        if (a_Items != null) {
            for (int i = 0; i < a_Items.length; i++) {
                if (a_Items[i] != null && !a_Items[i].detailsLoaded()) {
                    a_Items[i].loadDetails(mContext);
                    // Wait until the details are stopped or the ui has
                    // shown the previous result
                    while (!mStopDetails && !mComputed) {
                        yield();
                    }
                    if (mStopDetails) {
                        break;
                    }
                    // Finally, update ui with the new information
                    synchronized (this) {
                        mComputed = false;
                        mItemCache = a_Items[i];
                    }
                    mHandler.post(mUpdateResults);
                }
            }
            // Wait until the ui finishes doing what it was asked
            while (!mStopDetails && !mComputed) {
                yield();
            }
            mItemCache = null;
            mDetailsStopped = true;
        } else {
            mItemCache = null;
            mDetailsStopped = true;
        }
    }

    public void forceRedraw() {
        endScroll(mListView);
    }

    /**
     * Hook into dpad key handling
     *
     * @return The OnKeyListener registered for handling the dpad events.
     */
    public View.OnKeyListener installOnKeyListener() {
        View.OnKeyListener onKeyListener = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                            || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        forceRedraw();
                    }
                }
                // Returning false lets the list handle the key as usual, so the selection still
                // moves.
                return false;
            }
        };
        mListView.setOnKeyListener(onKeyListener);
        return onKeyListener;
    }

    public interface BaseAdapter {
        boolean isLoading();
        void setLoading(boolean a_Loading);
    }

    public interface ItemCache {
        boolean loadDetails(Context a_Context);
        boolean detailsLoaded();
        void showDetails(Context a_Context);
    }

    /**
     * Sleeps 50 ms and ignores interruption; every wait in this class uses it.
     */
    private static void yield() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
        }
    }
}
