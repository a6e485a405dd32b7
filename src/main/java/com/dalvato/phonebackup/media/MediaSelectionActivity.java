/*
 * Lets the user pick media items (images, videos or music) to back up, showing them in a list
 * whose rows hold several thumbnails each. onCreate reads the media type, selection flags and
 * preselected ids from the launching intent, sizes the grid and attaches a GalleryAdapter whose
 * cursor arrives later through QueryHandler. Subclasses supply the thumbnail binding and the
 * header texts that the query callback refreshes. The selected ids together with the select-all
 * flag make up the selection, and both survive recreation through the instance-state bundle. The
 * adapter's cursor is requeried, deactivated and closed as the activity resumes, pauses and is
 * destroyed.
 */
package com.dalvato.phonebackup.media;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore.Audio.Media;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.widget.AlphabetIndexer;
import com.dalvato.widget.LinearResourceCursorAdapter;

import java.util.ArrayList;

public abstract class MediaSelectionActivity extends Activity implements View.OnClickListener {

    private static final String TAG = MediaSelectionActivity.class.getSimpleName() + " - ";
    public static final String PARAM_MEDIA_TYPE = "mediatype";
    public static final String PARAM_SYNC_IDS = "syncids";
    public static final String PARAM_DB_ID = "dbid";
    public static final String PARAM_SELECT_ALL = "selectall";
    protected int mMediaType;
    protected Button mButtonLeft;
    protected Button mButtonRight;
    protected TextView mSelectedCount;
    /**
     * Ids of the items whose check state differs from mSelectAll; filled from the intent in
     * onCreate and replaced by the saved list on restore.
     */
    protected ArrayList<String> mSelectedIds;
    protected LayoutInflater mInflater;
    protected QueryHandler mQueryHandler;
    protected int mDbId;
    protected boolean mSelectAll;
    /**
     * Starts true and is saved and restored, but nothing shown here reads or clears it.
     */
    protected boolean mShowSizeAlert = true;
    private static final String STATE_OUT_SELECTED_IDS = "mSelectedIds";
    private static final String STATE_OUT_SHOW_ALERT = "mShowSizeAlert";
    private static final String STATE_OUT_SELECT_ALL = "mSelectAll";
    protected ListView mGallery;
    protected boolean mListHasFocus;
    protected GalleryAdapter mAdapter;
    /**
     * A pending list scroll state; it is applied once, after the next query result arrives, and
     * then cleared.
     */
    protected Parcelable mListState;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.media_selection_activity);

        // Media types: 1 = image, 2 = video, 4 = music
        mMediaType = getIntent().getIntExtra(PARAM_MEDIA_TYPE, 1);
        // Falls back to 4096 when the intent carries no database id.
        mDbId = getIntent().getIntExtra(PARAM_DB_ID, 4096);
        // Any positive int turns select-all on; a missing extra counts as 0, so off.
        mSelectAll = getIntent().getIntExtra(PARAM_SELECT_ALL, 0) > 0;
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mButtonLeft = (Button) findViewById(R.id.button_left);
        mButtonRight = (Button) findViewById(R.id.button_right);
        mSelectedCount = (TextView) findViewById(R.id.selected_count);

        // Gallery attributes
        WindowManager w = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);

        int screenWidth = w.getDefaultDisplay().getWidth();
        int size = (int) getResources().getDimension(R.dimen.thumbnail_size);
        int spacing = (int) getResources().getDimension(R.dimen.thumbnail_spacing);
        // Music keeps one item per row; other types replace this below with as many thumbnails as
        // fit across the screen.
        int numColumns = 1;
        if (mMediaType == 4) {
            mGallery = (ListView) findViewById(R.id.musicgrid);
            mGallery.setVisibility(View.VISIBLE);

            // Starts with no cursor; the first cursor reaches the adapter through QueryHandler.
            mAdapter = new GalleryAdapter(this, R.layout.media_gallery_row, null, numColumns);

        } else {
            mGallery = (ListView) findViewById(R.id.grid);
            mGallery.setVisibility(View.VISIBLE);
            final int horizontalPadding = mGallery.getPaddingLeft() + mGallery.getPaddingRight();

            // Each column needs one thumbnail plus one spacing, and the last column needs no
            // trailing spacing, so one spacing is added back before dividing. With a width of 480,
            // no padding, size 100 and spacing 10: (480 + 10) / 110 = 4 columns.
            numColumns = ((screenWidth - horizontalPadding) + spacing) / (size + spacing);

            mAdapter = new GalleryAdapter(this, R.layout.media_gallery_row, null, numColumns);
        }
        if (mMediaType == 4) {
            // The fast-scroll bar gets its letters from the adapter's SectionIndexer, which only
            // builds an index for music.
            mGallery.setFastScrollEnabled(true);
        }

        mGallery.setAdapter(mAdapter);
        mQueryHandler = new QueryHandler(this);

        // An intent without the ids extra leaves the selection empty.
        mSelectedIds = new ArrayList<String>();
        String[] ids = getIntent().getStringArrayExtra(PARAM_SYNC_IDS);
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                mSelectedIds.add(ids[i]);
            }
        }

        mButtonLeft.setOnClickListener(this);
        mButtonRight.setOnClickListener(this);
    }

    // ///////////////////////////
    // / Internal classes / /////
    // ///////////////////////////
    protected final class QueryHandler extends AsyncQueryHandler {
        /**
         * Runs queries on the content resolver and delivers each result back through
         * onQueryComplete.
         */
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // When the activity is already finishing, the cursor is closed here rather than handed
            // to the adapter, since no lifecycle method would close it later.
            if (!isFinishing()) {
                mAdapter.setLoading(false);
                mAdapter.changeCursor(cursor);
                // Subclass texts are refreshed only once the new cursor is in place, so they can
                // read the loaded data.
                setTexts();
                if (null != mListState) {
                    mGallery.onRestoreInstanceState(mListState);
                    // Focus goes back to the list only if it had it when the state was saved; the
                    // flag is then reset so a later query will not move focus again.
                    if (mListHasFocus) {
                        mGallery.requestFocus();
                    }
                    mListHasFocus = false;
                    mListState = null;
                }
            } else {
                cursor.close();
            }
        }
    }

    /**
     * Binds thumbnail to video / image.
     *
     * @return True if no thumbnail was found and the default icon stays.
     */
    protected abstract boolean bindThumbnailView(View v, Context context, Cursor c);

    /**
     * Called after each query result is attached to the adapter.
     */
    protected abstract void setTexts();

    // //////////////////////
    // / Internal classes / /
    // //////////////////////

    public static class ImageCache {
        protected String MediaId;
        protected ImageView ThumbnailView;
        protected ImageView CheckView;
        protected TextView DateView;
        protected TextView MediaNameView;
        protected Long MediaSize;
    }

    /**
     * Lays out mNumColumns cursor rows side by side in one list row and, for music, supplies
     * letter sections for fast scrolling.
     */
    public class GalleryAdapter extends LinearResourceCursorAdapter implements SectionIndexer {

        /**
         * Starts true and is cleared by the query callback when a cursor arrives.
         */
        private boolean mLoading = true;
        private AlphabetIndexer mIndexer;
        /**
         * One section per character of the alphabet string resource.
         */
        private String mAlphabet[];

        public GalleryAdapter(Context context, int layout, Cursor c, int columnCount) {
            super(context, layout, c, columnCount);

            getAlphabet(context);
        }

        public void setLoading(boolean loading) {
            mLoading = loading;
        }

        public boolean isLoading() {
            return mLoading;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // The row container comes from the parent adapter; one thumbnail child per column is
            // added to it below.
            ViewGroup rowView = (ViewGroup) super.newView(context, cursor, parent);

            View item;
            ImageCache cache;
            System.out.println("$$$$$ MediaSelectionActivity newView  CursorCount " + cursor.getCount());
            System.out.println("$$$$$ MediaSelectionActivity newView  Cursor" + cursor);
            for (int i = 0; i < mNumColumns; i++) {
                item = mInflater.inflate(R.layout.media_thumbnail,
                        rowView, false);
                if (mMediaType == 4) {
                    item = mInflater.inflate(R.layout.media_thumbnail_music,
                            rowView, false);
                }
                cache = new ImageCache();
                cache.ThumbnailView = (ImageView) item.findViewById(R.id.photo);
                cache.CheckView = (ImageView) item.findViewById(R.id.checkbox);
                cache.DateView = (TextView) item.findViewById(R.id.sync_date);
                if (mMediaType == 4) {
                    cache.MediaNameView = (TextView) item.findViewById(R.id.music_file_name);
                }

                if (mMediaType == 2) {
                    // Only video items get a context menu.
                    registerForContextMenu(item);
                }
                ImageView fileTypeIcon = (ImageView) item.findViewById(R.id.icon);
                if (mMediaType == 4) {
                    fileTypeIcon.setVisibility(View.GONE);
                }

                // The check mark and date start hidden; binding shows them as needed.
                cache.CheckView.setVisibility(View.INVISIBLE);
                cache.DateView.setVisibility(View.INVISIBLE);
                if (mMediaType == 1) {
                    fileTypeIcon.setImageResource(R.drawable.ic_default_photo);
                } else if (mMediaType == 4) {
                    fileTypeIcon.setVisibility(View.GONE);
                    cache.ThumbnailView.setVisibility(View.GONE);
                } else if (mMediaType == 2) {
                    fileTypeIcon.setImageResource(R.drawable.ic_default_video);
                }
                item.setTag(cache);
                // Every thumbnail reports clicks to the activity's onClick, which can read the
                // item's ImageCache through its tag.
                item.setOnClickListener(MediaSelectionActivity.this);
                rowView.addView(item);

                // Hide right magin on last element
                if (i == mNumColumns - 1) {
                    ((ViewGroup.MarginLayoutParams) item.getLayoutParams()).rightMargin = 0;
                }
            }

            return rowView;
        }

        @Override
        public void bindView(View rowView, Context context, Cursor cursor) {
            ViewGroup row = ((ViewGroup) rowView);

            // A row fills only as many columns as cursor rows remain from the current position.
            // With 10 rows, position 8 and 4 columns, count is min(4, 2) = 2, so two items are
            // bound and two are made invisible.
            final int count = Math.min(mNumColumns, cursor.getCount()
                    - cursor.getPosition());
            View item;
            System.out.println("$$$$$ MediaSelectionActivity bindView  CursorCount " + cursor.getCount());
            System.out.println("$$$$$ MediaSelectionActivity bindView  Cursor " + cursor);
            if (mMediaType != 4) {
                for (int i = 0; i < mNumColumns; i++) {
                    item = row.getChildAt(i);

                    if (i < count) {
                        // Columns that need to be filled
                        item.setVisibility(View.VISIBLE);

                        // The subclass binds the item at the cursor's current position; its return
                        // value reports whether only the default icon is showing.
                        boolean isDefaultThumbnail = bindThumbnailView(item, context, cursor);
                        if (mMediaType == 4) {
                            ((ImageView) item.findViewById(R.id.icon)).setVisibility(View.GONE);
                            ((ImageView) item.findViewById(R.id.photo)).setVisibility(View.GONE);
                        }

                        // Hide default icon if thumbnail found
                        if (!isDefaultThumbnail) {
                            ((ImageView) item.findViewById(R.id.icon)).setVisibility(View.GONE);
                        }

                        // Move cursor
                        cursor.move(1);
                    } else {
                        // Columns that do not need to be filled
                        item.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // Music rows hold exactly one item, so only the first child is bound.
                item = row.getChildAt(0);
                item.setVisibility(View.VISIBLE);
                boolean isDefaultThumbnail = bindThumbnailView(item, context, cursor);
                if (mMediaType == 4) {
                    ((ImageView) item.findViewById(R.id.icon)).setVisibility(View.GONE);
                    ((ImageView) item.findViewById(R.id.photo)).setVisibility(View.GONE);
                }

                // Hide default icon if thumbnail found
                if (!isDefaultThumbnail) {
                    ((ImageView) item.findViewById(R.id.icon)).setVisibility(View.GONE);
                }
                // Move cursor
                cursor.move(1);
            }
        }

        //Create alphabet array from string resource
        private void getAlphabet(Context context) {
            // Every character of the resource string becomes a one-letter section label.
            String alphabet = context.getResources().getString(R.string.alphabet);
            mAlphabet = new String[alphabet.length()];
            for (int i = 0; i < mAlphabet.length; i++) {
                mAlphabet[i] = String.valueOf(alphabet.charAt(i));
            }
        }

        @Override
        public Object[] getSections() {
            return mAlphabet;
        }

        @Override
        public int getPositionForSection(int section) {

            // The indexer is built lazily, from whatever cursor the adapter holds on the first
            // call; before any cursor arrives the answer is 0.
            if (mIndexer == null) {
                Cursor cursor = getCursor();
                if (cursor == null) {
                    return 0;
                }
                // Only music gets an index, keyed on the track title column; images and videos
                // always map to position 0.
                if (mMediaType == 4) {
                    mIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex(Media.TITLE), mAlphabet);
                }
            }

            return (mIndexer != null) ? mIndexer.indexOf(section) : 0;
        }

        @Override
        public int getSectionForPosition(int position) {

            //Construct the indexer if not already defined
            if (mIndexer == null) {
                Cursor cursor = getCursor();
                if (cursor == null) {
                    return 0;
                }
                if (mMediaType == 4) {
                    mIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex(Media.TITLE), mAlphabet);
                }
            }

            if (mIndexer == null) {
                return 0;
            }
            // The section is the last one whose first row is at or before the given row.
            int section = 0;
            // The loop relies on section start positions never decreasing. If sections 0, 1 and 2
            // start at rows 0, 5 and 9, position 7 passes sections 0 and 1, stops at 2, and
            // returns 1.
            for (int i = 0; i < mAlphabet.length; i++) {
                if (mIndexer.indexOf(i) <= position) {
                    section = i;
                } else {
                    break;
                }
            }
            return section;
        }

    }

    /**
     * Sets the visibility of check mark and background of the thumbnail.
     *
     * @param vi Currently used ImageCache for given view
     * @param isSelected Whether the item is in the selected ids; the check mark
     *            is drawn when this differs from the select-all state
     */
    protected void setCheckView(ImageCache vi, boolean isSelected) {

        // An item shows as checked when its selection state differs from select-all. With
        // select-all off, an id in the list is checked; with it on, the same id shows unchecked.
        if (mSelectAll != isSelected) {
            vi.CheckView.setBackgroundResource(R.drawable.check_poto);
            vi.ThumbnailView.setColorFilter(getResources().getColor(R.color.selected_thumbnail_filter),
                    PorterDuff.Mode.SRC_ATOP);
        } else {
            vi.CheckView.setBackgroundResource(0);
            // A zero color clears the tint left over from a previously bound, checked item.
            vi.ThumbnailView.setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Cursor cursor = mAdapter.getCursor();
        if (cursor != null) {
            // Reloads the data that was deactivated in onPause.
            cursor.requery();
        }
    }

    @Override
    protected void onPause() {

        Cursor cursor = mAdapter.getCursor();
        if (cursor != null) {
            // Frees the cursor's data while paused, leaving it usable by the requery in onResume.
            cursor.deactivate();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        Cursor cursor = mAdapter.getCursor();
        if (cursor != null) {
            // The activity owns the adapter's cursor, so it closes it here.
            cursor.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(STATE_OUT_SELECTED_IDS, mSelectedIds);
        outState.putBoolean(STATE_OUT_SELECT_ALL, mSelectAll);
        outState.putBoolean(STATE_OUT_SHOW_ALERT, mShowSizeAlert);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Replaces the list built from the intent in onCreate, so a recreated activity keeps
            // the user's changes instead of the original preselection.
            mSelectedIds = savedInstanceState.getStringArrayList(STATE_OUT_SELECTED_IDS);
            mSelectAll = savedInstanceState.getBoolean(STATE_OUT_SELECT_ALL);
            mShowSizeAlert = savedInstanceState.getBoolean(STATE_OUT_SHOW_ALERT);
        }
        // The subclass fields are restored before super, which restores the view state.
        super.onRestoreInstanceState(savedInstanceState);
    }

}
