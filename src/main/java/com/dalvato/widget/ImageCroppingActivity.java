package com.dalvato.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.tools.ImageTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class used to crop an image
 * <pre>
 * Activity to crop a photo
 * Activity must be called with:
 *  - data: Uri to the image to crop
 *  - EXTRA_OUTPUT: Uri where to put the cropped image
 * optional extra fields:
 *  - EXTRA_RESIZE_WIDTH: if set, width (in pixel) of the cropped image
 *  - EXTRA_CIRCLE:       if set, to let user know that the crop will be a circle
 * </pre>
 */
public class ImageCroppingActivity extends Activity {

    /** Logger TAG */
    private static final String TAG = ImageCroppingActivity.class.getSimpleName() + " - ";

    /** field indicating the URI of the output file */
    public static final String EXTRA_OUTPUT = "EXTRA_OUTPUT";

    /** field indicating the desired width of the output file */
    public static final String EXTRA_RESIZE_WIDTH = "EXTRA_RESIZE_WIDTH";

    /** field indicating if the crop should be circle */
    public static final String EXTRA_CIRCLE = "EXTRA_CIRCLE";

    /** result indicating that the activity can't continue due to a lack of memory */
    public static final int RESULT_MEMORY_ISSUE = RESULT_FIRST_USER + 1;

    /** image used for cropping */
    private ImageView mImage;

    /** Layout of the crop zone */
    private FrameLayout.LayoutParams mCropZoneLayoutParams;

    /** The view of the crop zone */
    private View mCropZone;

    /** the ImageView used for resizing the crop zone */
    private ImageView mHandle;

    /** Layout of the handle (used for resizing) */
    private FrameLayout.LayoutParams mHandleLayoutParams;

    /** width of the handle used for resizing */
    private int mHandleWidth;

    /** Uri of the file where the cropped image will be stored */
    private Uri mOutputUri;

    /** Desired width of the output file */
    private int mResizeWidth;

    /** true if the crop zone should be displayed as a circle */
    private boolean mCircle;

    /** Width of the decoded image to crop */
    private int mBitmapWidth;

    /** Height of the decoded image to crop */
    private int mBitmapHeight;

    /** Width of the image displayed on the screen */
    private int mImageWidth;

    /** Height of the image displayed on the screen */
    private int mImageHeight;

    /** Ratio between the image displayed on the screen and the decoded image */
    private double mScaleFactor;

    /** Ratio width/height of the image displayed on the screen */
    private double mImageRatio;

    /** Ratio width/height of the decoded image */
    private double mDrawableRatio;

    /** TopMargin of the image inside its FrameLayout container */
    private int mTopMargin;

    /** LeftMargin of the image inside its FrameLayout container */
    private int mLeftMargin;

    /** Density of the screen */
    private float mDensity;

    /**
     * indicate that it is the first time the onWindowFocusChanged is called
     * onWindowFocusChanged is overridden to get the width & height values of
     * the drawables. These values are not available in onCreate
     */
    private boolean mFirstTime;

    /** padding around the crop zone */
    public static final int STROKE_WIDTH = 3; // dp

    /**
     * Handle touch events on the crop zone (to move it)
     */
    private final View.OnTouchListener mCropZoneOnTouchListener = new View.OnTouchListener() {

        /** Drag origin of the X position of the crop zone */
        private int mDragOriginX;

        /** Drag origin of the Y position of the crop zone */
        private int mDragOriginY;

        /*
         * (non-Javadoc)
         * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
         */
        @Override
        public boolean onTouch(View a_v, MotionEvent a_event)
        {
            final int eventaction = a_event.getAction();

            switch (eventaction)
            {
                // Raw screen coordinates are used because the touched view moves with the finger.
                // The stored offset keeps the grab point under the finger.
                case MotionEvent.ACTION_DOWN:
                    // store the origin position of the crop zone to move
                    mDragOriginX = (int)a_event.getRawX() - mCropZoneLayoutParams.leftMargin;
                    mDragOriginY = (int)a_event.getRawY() - mCropZoneLayoutParams.topMargin;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // New top-left of the zone. moveCropZone clamps it to the image area.
                    int x = (int)a_event.getRawX() - mDragOriginX;
                    int y = (int)a_event.getRawY() - mDragOriginY;

                    moveCropZone(x, y);
                    break;
            }

            // Returning true consumes the touch, so later MOVE events keep coming to this view.
            // Other actions are ignored.
            return true;
        }

    };

    /**
     * Handle touch events on the resizing handle (to resize the crop zone)
     */
    private final View.OnTouchListener mHandleOnTouchListener = new View.OnTouchListener() {

        /** Drag origin of the X position of the handle */
        private int mDragHandleOriginX;

        /** Drag origin of the Y position of the handle */
        private int mDragHandleOriginY;

        /*
         * (non-Javadoc)
         * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
         */
        @Override
        public boolean onTouch(View a_v, MotionEvent a_event)
        {
            final int eventaction = a_event.getAction();

            switch (eventaction)
            {
                // The half handle width makes the origin refer to the handle's center, which
                // updateHandlePosition puts on the zone's corner or diagonal.
                case MotionEvent.ACTION_DOWN:
                    // Store the origin position of the handle to resize
                    mDragHandleOriginX =
                            (int)a_event.getRawX() - mHandleLayoutParams.leftMargin
                                    - mHandleWidth / 2;
                    mDragHandleOriginY =
                            (int)a_event.getRawY() - mHandleLayoutParams.topMargin
                                    - mHandleWidth / 2;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // updates the handle position indicating the new position of the crop zone
                    int x = (int)a_event.getRawX() - mDragHandleOriginX;
                    int y = (int)a_event.getRawY() - mDragHandleOriginY;

                    // keep aspect ratio constant
                    double aspectRatio =
                            (x - mCropZoneLayoutParams.leftMargin)
                                    / (double)(y - mCropZoneLayoutParams.topMargin);

                    // When the drag is wider than tall, the height follows the width, and
                    // otherwise the reverse. Zone at (100,100) and corner at (180,150): ratio 1.6,
                    // so y becomes 180 and the side is 80.
                    if (aspectRatio > 1)
                    {
                        y =
                                x - mCropZoneLayoutParams.leftMargin
                                        + mCropZoneLayoutParams.topMargin;
                    }
                    else
                    {
                        x =
                                y - mCropZoneLayoutParams.topMargin
                                        + mCropZoneLayoutParams.leftMargin;
                    }

                    // keep a minimum size
                    if (x > mCropZoneLayoutParams.leftMargin + 15
                            && y > mCropZoneLayoutParams.topMargin + 15)
                    {
                        // Called with equal width and height, so the zone stays square. Sides must
                        // exceed 15 px, and resizeCropZone can still reject the size.
                        resizeCropZone(x - mCropZoneLayoutParams.leftMargin, y
                                - mCropZoneLayoutParams.topMargin);
                    }
                    break;
            }

            return true;
        }

    };

    /** onClickListener for the OK button */
    private final View.OnClickListener mButtonOkOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View a_v)
        {

             // Compute original size
            final Bitmap lSrc = ((BitmapDrawable)mImage.getDrawable()).getBitmap();
            int lBitmapWidth = lSrc.getWidth();

            int lBitmapHeight = lSrc.getHeight();

			if (AppConfig.DEBUG)
			{
				Log.d("PHONEBACKUP", TAG + "bitmapWidth=" + lBitmapWidth);
			}

			if (AppConfig.DEBUG)
			{
				Log.d("PHONEBACKUP", TAG + "bitmapHeight=" + lBitmapHeight);
			}

            // compute image coordinates and dimension
            int lImgX =
                    (int)(((mCropZoneLayoutParams.leftMargin
                            - mLeftMargin + 2 * STROKE_WIDTH * mDensity)) / mScaleFactor);
            // Like lImgX, this converts screen offsets to bitmap pixels. Subtract the image
            // margin, add two stroke widths to skip the border, then divide by mScaleFactor. For
            // example, topMargin 200, mTopMargin 40, density 2 (12 px) and scale 0.5 give
            // (200-40+12)/0.5 = 344.
            int lImgY =
                    (int)(((mCropZoneLayoutParams.topMargin
                            - mTopMargin + 2 * STROKE_WIDTH * mDensity)) / mScaleFactor);
            // The border is removed from both sides, hence four stroke widths. For example, width
            // 212 at density 2 and scale 0.5 gives (212-24)/0.5 = 376.
            int lImgW =
                    (int) (((mCropZoneLayoutParams.width - 4 * STROKE_WIDTH * mDensity)) / mScaleFactor);
            int lImgH =
                    (int) (((mCropZoneLayoutParams.height - 4 * STROKE_WIDTH * mDensity)) / mScaleFactor);

			if (AppConfig.DEBUG)
			{
				Log.d("PHONEBACKUP", TAG + "extractX=" + lImgX);
			}

			if (AppConfig.DEBUG)
			{
				Log.d("PHONEBACKUP", TAG + "extractY=" + lImgY);
			}

			if (AppConfig.DEBUG)
			{
				Log.d("PHONEBACKUP", TAG + "extractWidth=" + lImgW);
			}

			if (AppConfig.DEBUG)
			{
				Log.d("PHONEBACKUP", TAG + "extractHeight=" + lImgH);
			}

            Matrix lM = null;
			if (AppConfig.DEBUG)
			{
				Log.d("PHONEBACKUP", TAG + "mResizeWidth=" + mResizeWidth);
			}

            // -1 is the default when EXTRA_RESIZE_WIDTH is absent. A null matrix extracts the
            // region unscaled.
            if (mResizeWidth != -1)
            {
                lM = new Matrix();
                // One factor on both axes keeps the aspect ratio. For example, mResizeWidth 200
                // and lImgW 400 give 0.5, so the output is about 200 px wide.
                float resizeFactor = mResizeWidth / (float)lImgW;
				if (AppConfig.DEBUG)
				{
					Log.d("PHONEBACKUP", TAG + "resizeFactor=" + resizeFactor);
				}
                lM.preScale(resizeFactor, resizeFactor);
            }

            // Extract, resize and save bitmap
            Bitmap lBmp = null;
            try
            {
                // The first OutOfMemoryError triggers a gc and a single retry. A second one
                // reaches the outer catch and ends the activity with RESULT_MEMORY_ISSUE.
                try
                {
                    lBmp = Bitmap.createBitmap(lSrc, lImgX, lImgY, lImgW, lImgH, lM, false);
                }
                catch (OutOfMemoryError lE)
                {
                    Log.w("PHONEBACKUP", TAG + "Couldn't extract bitmap: retrying once", lE);
                    System.gc();
                    lBmp = Bitmap.createBitmap(lSrc, lImgX, lImgY, lImgW, lImgH, lM, false);
                }
            }
            catch (OutOfMemoryError lE2)
            {
                Log.w("PHONEBACKUP", TAG + "Couldn't extract bitmap after trying twice: giving up",
                        lE2);
                setResult(RESULT_MEMORY_ISSUE);
                finish();
                return;
            }

            FileOutputStream lOut = null;
            try
            {
                final File lOutFile = new File(mOutputUri.getPath());
                // Make sure to create the directory before saving the file
                lOutFile.getParentFile().mkdirs();
                lOut = new FileOutputStream(lOutFile);
                // Always JPEG at quality 85, whatever name the output path has.
                lBmp.compress(Bitmap.CompressFormat.JPEG, 85, lOut);
            }
            catch (FileNotFoundException e)
            {
                Log.e("PHONEBACKUP", TAG + "Cannot create FileOutputStream", e);
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            finally
            {
                if (lOut != null)
                {
                    try
                    {
                        lOut.close();
                    }
                    catch (IOException lE)
                    {
                        Log.w("PHONEBACKUP", TAG + "close", lE);
                    }
                }
            }
            setResult(RESULT_OK);
            finish();
        }
    };

    /** onClickListener for the cancel button */
    private final View.OnClickListener mButtonCancelOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View a_v)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    /** parent of the image view and the crop zone */
    private ViewGroup mParent;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle lSavedInstanceState)
    {
        super.onCreate(lSavedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.phb_contact_photo_chooser_crop);

        mFirstTime = true;
        mParent = (ViewGroup)findViewById(R.id.parent);

        mDensity = getResources().getDisplayMetrics().density;

        final Intent lIntent = getIntent();
        final Uri lUri = lIntent.getData();
        if (lUri == null)
        {
            throw new IllegalArgumentException("data must be set");
        }
        else
        {
            mOutputUri = lIntent.getParcelableExtra(EXTRA_OUTPUT);
            if (mOutputUri == null)
            {
                throw new IllegalArgumentException("EXTRA_OUTPUT must be set");
            }
            else if (!"file".equals(mOutputUri.getScheme()))
            {
                // Only file URIs, because the OK listener writes through java.io.File.
                throw new IllegalArgumentException("EXTRA_OUTPUT must be a file:// uri");
            }
        }

        mImage = (ImageView)findViewById(R.id.image);

        // handle null bitmap
        Bitmap lBmp;

        try
        {
            lBmp = ImageTools.retryDecodeUri(getContentResolver(), lUri);
        }
        catch (FileNotFoundException e1)
        {
            Log.e("PHONEBACKUP", TAG + "Cannot open file", e1);
            throw new IllegalArgumentException("data");
        }

        // finish() without setResult leaves RESULT_CANCELED. The else branch keeps the rest of
        // setup from running.
        if (lBmp == null)
        {
            Log.d("PHONEBACKUP", TAG + "File doesn't contain photo");
            finish();
        }
        else
        {
            mBitmapWidth = lBmp.getWidth();
            mBitmapHeight = lBmp.getHeight();

			if (AppConfig.DEBUG)
			{
				Log.d("PHONEBACKUP", TAG + "mBitmapWidth=" + mBitmapWidth);
			}

			if (AppConfig.DEBUG)
			{
				Log.d("PHONEBACKUP", TAG + "mBitmapHeight=" + mBitmapHeight);
			}

            mImage.setImageBitmap(lBmp);

            // -1 marks "no resize" for the OK listener.
            mResizeWidth = lIntent.getIntExtra(EXTRA_RESIZE_WIDTH, -1);
            mCircle = lIntent.getBooleanExtra(EXTRA_CIRCLE, false);

            // Must run after setContentView. Both touch listeners and the move and resize methods
            // use the views and layout params set here.
            initCropZoneAndHandle();

            final Button lButtonOK = (Button)findViewById(R.id.button_ok);
            lButtonOK.setOnClickListener(mButtonOkOnClickListener);

            final Button lButtonCancel = (Button)findViewById(R.id.button_cancel);
            lButtonCancel.setOnClickListener(mButtonCancelOnClickListener);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean a_hasFocus)
    {
        super.onWindowFocusChanged(a_hasFocus);

        // Getting drawables values at the onCreate can return wrong dimensions
        if (mFirstTime)
        {
            // View sizes are still zero in onCreate. The first focus change comes after layout,
            // and mFirstTime stops later focus changes from resetting the crop zone the user has
            // placed.
            initImageValues();

            // Initialize the crop zone as a square located in the middle of the image
            int initialWidth = (int)(100 * mDensity);
            // Resize before moving, so moveCropZone clamps with the new width and height. With
            // density 2 the first square is 200 px.
            resizeCropZone(initialWidth, initialWidth);
            // Centers the square in the image view. For example, mImageWidth 720 and side 200 give
            // a left offset of 260.
            moveCropZone((mImageWidth - initialWidth) / 2, (mImageHeight - initialWidth) / 2);

            mFirstTime = false;
        }
    }

    /**
     * Initialize the crop zone and the resizing handle
     */
    private void initCropZoneAndHandle()
    {
        // initialize crop zone & handle according to the shape of the crop zone
        if (mCircle)
        {
            // Both shapes exist in the layout, and the unused one is hidden with GONE.
            mCropZone = findViewById(R.id.crop_zone_circle);
            findViewById(R.id.crop_zone_square).setVisibility(View.GONE);
        }
        else
        {
            mCropZone = findViewById(R.id.crop_zone_square);
            findViewById(R.id.crop_zone_circle).setVisibility(View.GONE);
        }

        // This params object is changed in place and reapplied on every move or resize.
        mCropZoneLayoutParams = (FrameLayout.LayoutParams)mCropZone.getLayoutParams();
        mCropZone.setOnTouchListener(mCropZoneOnTouchListener);

        mHandle = (ImageView)findViewById(R.id.handle);
        mHandleLayoutParams = (FrameLayout.LayoutParams)mHandle.getLayoutParams();
        mHandleWidth = mHandle.getDrawable().getIntrinsicWidth();
        mHandle.setOnTouchListener(mHandleOnTouchListener);
    }

    /**
     * Init values of the image based on the measured size of the ImageView and its drawable
     */
    private void initImageValues()
    {
        // initialize the size of the image
        mImageWidth = mImage.getWidth();
        mImageHeight = mImage.getHeight();
		if (AppConfig.DEBUG)
		{
			Log.d("PHONEBACKUP", TAG + "mImageWidth=" + mImageWidth);
		}
		if (AppConfig.DEBUG)
		{
			Log.d("PHONEBACKUP", TAG + "mImageHeight=" + mImageHeight);
		}

        // Ratios of the decoded image and of the displayed image
        mDrawableRatio = mBitmapWidth / (double)mBitmapHeight;
        mImageRatio = mImageWidth / (double)mImageHeight;

        if (AppConfig.DEBUG)
        {
            Log.d("PHONEBACKUP", TAG + "drawableRatio=" + mDrawableRatio);
            Log.d("PHONEBACKUP", TAG + "imageRatio=" + mImageRatio);
        }

        // The margins assume the drawable is scaled to fit and centered. Bitmap 1000x500 in a
        // 720x1000 view: ratio 2 >= 0.72, so it fits the width, with scale 0.72, displayed height
        // 360 and top margin (1000-360)/2 = 320. Bitmap 500x1000 in the same view: ratio 0.5 <
        // 0.72, so it fits the height, with scale 1.0 and left margin (720-500)/2 = 110.
        if (mDrawableRatio < mImageRatio)
        {
            // image is fitted to the height of the view
            mScaleFactor = mImageHeight / (double)mBitmapHeight;
            mTopMargin = 0;
            mLeftMargin = (int)((mImageWidth - mBitmapWidth * mScaleFactor) / 2);
        }
        else
        {
            // image is fitted to the width of the view
            mScaleFactor = mImageWidth / (double)mBitmapWidth;
            mLeftMargin = 0;
            mTopMargin = (int)((mImageHeight - mBitmapHeight * mScaleFactor) / 2);
        }

        if (AppConfig.DEBUG)
        {
            Log.d("PHONEBACKUP", TAG + "mScaleFactor=" + mScaleFactor);
            Log.d("PHONEBACKUP", TAG + "mTopMargin=" + mTopMargin);
            Log.d("PHONEBACKUP", TAG + "mLeftMargin=" + mLeftMargin);
        }
    }

    /**
     * Move the crop zone according to the current touch event Boundaries of the
     * crop zone are checked
     * @param x x-position of the crop zone
     * @param y y-position of the crop zone
     */
    void moveCropZone(int x, int y)
    {
        int xx = x, yy = y;
        // Clamp left and top to the image margins. The right and bottom limits use the same
        // margins mirrored, and the -1 keeps the zone one pixel inside.
        if (xx < mLeftMargin)
            xx = mLeftMargin;
        if (yy < mTopMargin)
            yy = mTopMargin;
        if (x >= mParent.getWidth() - mLeftMargin - mCropZoneLayoutParams.width)
            xx = mParent.getWidth() - mLeftMargin - mCropZoneLayoutParams.width - 1;
        if (y >= mParent.getHeight() - mTopMargin - mCropZoneLayoutParams.height)
            yy = mParent.getHeight() - mTopMargin - mCropZoneLayoutParams.height - 1;

        // updates the crop zone position
        mCropZoneLayoutParams.leftMargin = xx;
        mCropZoneLayoutParams.topMargin = yy;
        mCropZone.setLayoutParams(mCropZoneLayoutParams);
        // The handle follows every move of the zone.
        updateHandlePosition();
    }

    /**
     * Resize the crop zone according to the current touch event Boundaries of
     * the crop zone are checked
     * @param width new width of the crop zone
     * @param height new height of the crop zone
     */
    void resizeCropZone(int width, int height)
    {
        // A size that would reach the right or bottom limit is rejected whole rather than clipped,
        // and the zone keeps its previous size.
        if (mCropZoneLayoutParams.leftMargin + width < mParent.getWidth() - mLeftMargin
                && mCropZoneLayoutParams.topMargin + height < mParent.getHeight() - mTopMargin)
        {
            mCropZoneLayoutParams.width = width;
            mCropZoneLayoutParams.height = height;
            mCropZone.setLayoutParams(mCropZoneLayoutParams);
            updateHandlePosition();
        }
    }

    /**
     * Update the position of the resizing handle with regards to the crop zone
     */
    private void updateHandlePosition()
    {
        // mHandleWidth is used for both axes, so the handle is centered on the point. Circle: 80%
        // along the diagonal, e.g. left 100, width 200, handle 40 gives 100+160-20 = 240.
        if (mCircle)
        {
            // Lies handle on diagonal
            mHandleLayoutParams.leftMargin =
                    (int)(mCropZoneLayoutParams.leftMargin
                            + mCropZoneLayoutParams.width * 0.80 - mHandleWidth / 2);
            mHandleLayoutParams.topMargin =
                    (int)(mCropZoneLayoutParams.topMargin
                            + mCropZoneLayoutParams.height * 0.80 - mHandleWidth / 2);
        }
        else
        {
            // Keep handle in corner
            mHandleLayoutParams.leftMargin =
                    mCropZoneLayoutParams.leftMargin + mCropZoneLayoutParams.width - mHandleWidth
                            / 2;
            mHandleLayoutParams.topMargin =
                    mCropZoneLayoutParams.topMargin + mCropZoneLayoutParams.height - mHandleWidth
                            / 2;
        }
        mHandle.setLayoutParams(mHandleLayoutParams);
    }
}
