/*
 * Presents a list of photo sources: gallery, camera and, when EXTRA_WITH_AVATAR is set, an avatar
 * picker. onListItemClick starts the matching external activity, and onActivityResult turns its
 * reply into this activity's own result. Gallery and camera images are either sent through
 * ImageCroppingActivity using one private temp file, or decoded and shrunk by ImageTools.scaleDown
 * when a side exceeds 160 pixels. The result is returned as a Bitmap under EXTRA_BITMAP with
 * SELECT_PHOTO_LOCAL, SELECT_PHOTO_ERROR, SELECT_PHOTO_AVATAR or RESULT_CANCELED as the result
 * code, and the activity finishes once a result is set.
 */
package com.dalvato.widget;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.tools.ImageTools;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * This widget provides choice between 2 or 3 options (depending on boolean {@code #EXTRA_WITH_AVATAR})
 * - 'Select photo from galery'<br>
 * - 'Take photo'<br>
 * - optionnal 'Select avatar' depending on boolean {@code #EXTRA_WITH_AVATAR}<br>
 *
 */
public class AddPhotoActivity extends ListActivity {

    private static final String TAG = AddPhotoActivity.class.getSimpleName() + " - ";

    /** Action */
    public static final String ACTION_ADD_PHOTO = AddPhotoActivity.class.getName() + ".ADD_PHOTO";
    /**
     * doPickAvatar fires this implicit action, and the picker's reply intent is later forwarded
     * unchanged.
     */
    public static final String ACTION_PICK_AVATAR = AddPhotoActivity.class.getName() + ".PICK_AVATAR";

    /** Parameters */
    public static final String EXTRA_CROP = "EXTRA_CROP";

    /**
     * Read in onCreate; when true the list gains a third row, position 2, which launches the
     * avatar picker.
     */
    public static final String EXTRA_WITH_AVATAR = "EXTRA_WITH_AVATAR";
    /**
     * Stored by onCreate in protected fields; EXTRA_EXCLUDE_SOCIAL_NETWORK_TYPE becomes -1 when
     * the extra is absent.
     */
    public static final String EXTRA_WITH_SOCIAL_NETWORKS = "EXTRA_WITH_SOCIAL_NETWORKS";
    public static final String EXTRA_EXCLUDE_SOCIAL_NETWORK_TYPE = "EXTRA_EXCLUDE_SOCIAL_NETWORK_TYPE";

    /** Returning datas */
    public static final int SELECT_PHOTO_AVATAR = 1;
    /**
     * These and SELECT_PHOTO_AVATAR are passed to setResult instead of RESULT_OK. They differ from
     * RESULT_CANCELED (0) and RESULT_OK (-1), so the caller can tell an avatar reply, a local
     * bitmap and a decode failure apart.
     */
    public static final int SELECT_PHOTO_LOCAL = 2;
    public static final int SELECT_PHOTO_ERROR = 3;

    /**
     * Key of the result extra holding the returned Bitmap, set by every successful gallery, camera
     * or crop branch.
     */
    public static final String EXTRA_BITMAP = "EXTRA_BITMAP";
    public static final String EXTRA_AVATAR_ID = "EXTRA_AVATAR_ID";

    /** Dimensions to resize the image */
    private static final int RESIZE_WIDTH = 160;
    /**
     * Images whose width or height exceeds these bounds go through ImageTools.scaleDown; the width
     * is also sent to the cropper as EXTRA_RESIZE_WIDTH.
     */
    private static final int RESIZE_HEIGHT = 160;

    /** Temp file name to hold the picture taken */
    private static final String TEMP_FILE_NAME = "temp_picture.jpg";

    /** Request code for all the stuff */
    private static final int REQUEST_PICK_PHOTO = 0;
    /**
     * onActivityResult switches on these codes to know which launched activity replied.
     */
    private static final int REQUEST_TAKE_PICTURE = 1;
    private static final int REQUEST_CROP_IMAGE = 2;
    private static final int REQUEST_PICK_AVATAR = 3;

    protected boolean mWithAvatar;
    protected boolean mWithSocialNetworks;
    protected int mExcludedSocialNetworkType;

    /**
     * Defaults to true when EXTRA_CROP is absent; when true, gallery and camera images go through
     * ImageCroppingActivity before being returned.
     */
    private boolean mCrop;

    /**
     * True between onPause and onResume.
     */
    protected boolean mPaused;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(0);

        final Intent intent = getIntent();
        mWithAvatar = intent.getBooleanExtra(EXTRA_WITH_AVATAR, false);
        mWithSocialNetworks = intent.getBooleanExtra(EXTRA_WITH_SOCIAL_NETWORKS, false);
        mExcludedSocialNetworkType = intent.getIntExtra(EXTRA_EXCLUDE_SOCIAL_NETWORK_TYPE, -1);

        mCrop = intent.getBooleanExtra(EXTRA_CROP, true);

        setListAdapter();
    }

    /**
     * Protected so a subclass can supply a different list; the default builds the two- or
     * three-row BSelectModeAdapter.
     */
    protected void setListAdapter() {
        setListAdapter(new BSelectModeAdapter());
    }

    @Override
    protected void onPause() {
        mPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // The same private file serves as the camera output in doTakePicture and the crop output
        // in doCropImage, so every branch below reads or writes this one path.
        final File outFile = getFileStreamPath(TEMP_FILE_NAME);

        switch (requestCode) {
        case REQUEST_PICK_PHOTO:
            if (resultCode == RESULT_OK) {
                // A successful gallery reply is expected to carry the picked image's Uri in
                // getData.
                final Uri imageUri = data.getData();
                {
                    if (mCrop) {
                        // delete and create an empty temp file for crop action
                        deleteFile(TEMP_FILE_NAME);
                        try {
                            // Only the file's existence is needed here; the cropper is given this
                            // path through EXTRA_OUTPUT and the crop branch later decodes from it.
                            openFileOutput(TEMP_FILE_NAME, Context.MODE_PRIVATE);
                        } catch (FileNotFoundException e) {
                            throw new AssertionError(e);
                        }

                        doCropImage(imageUri, outFile);
                    } else {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inSampleSize 2 makes the decoder keep every second pixel in each
                        // direction, so a 1000x800 image decodes at about 500x400, a quarter of
                        // the memory.
                        options.inSampleSize = 2;
                        Bitmap bitmapClass;

                        try {
                            bitmapClass = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri), null, options);
                            if (AppConfig.DEBUG) {
                                Log.d("PHONEBACKUP", TAG + "image dimensions: width=" + options.outWidth
                                        + " height=" + options.outHeight);
                            }
                            // Only images larger than 160 on either side are scaled; the unscaled
                            // original is recycled once the scaled copy exists.
                            if (options.outWidth > RESIZE_WIDTH || options.outHeight > RESIZE_HEIGHT) {
                                Bitmap tmp = ImageTools.scaleDown(bitmapClass, RESIZE_WIDTH, RESIZE_HEIGHT);
                                bitmapClass.recycle();
                                bitmapClass = tmp;
                            }
                            Intent result = new Intent();
                            result.putExtra(EXTRA_BITMAP, bitmapClass);
                            setResult(SELECT_PHOTO_LOCAL, result);
                            finish();
                        } catch (FileNotFoundException e) {
                            // When the Uri cannot be opened the error is only logged: no result is
                            // set and the activity stays on the list.
                            Log.e("PHONEBACKUP", TAG + "onActivityResult", e);
                        }
                    }
                }
            } else {// cancel
                // Any non-OK gallery result, including a back press, ends as RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
            }
            break;
        case REQUEST_TAKE_PICTURE: {
            if (resultCode == RESULT_OK) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBACKUP", TAG + "data=" + data);
                }
                if (data != null) {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBACKUP", TAG + "data.getData()=" + data.getData());
                    }
                }
                Bitmap bitmap = null;
                Uri imageUri = null;
                // A camera that returns a content Uri is decoded from it; otherwise the picture is
                // read from the temp file passed as MediaStore.EXTRA_OUTPUT in doTakePicture.
                if (data != null
                        && data.getData() != null) {
                    try {
                        bitmap = ImageTools.retryDecodeUri(getContentResolver(), data.getData());
                    } catch (FileNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    imageUri = data.getData();
                } else {
                    final String imagePath = outFile.getAbsolutePath();
                    bitmap = ImageTools.retryDecodeFile(imagePath);
                    imageUri = Uri.fromFile(outFile);
                }
                // When neither source decodes, the code falls back to a Bitmap carried under the
                // "data" extra. imageUri is cleared because that bitmap has no file to crop, which
                // forces the non-crop branch below.
                if (bitmap == null) {
                    if ((data != null)
                            && (data.getParcelableExtra("data") != null)) {
                        final Parcelable tmpParcelable = data.getParcelableExtra("data");
                        if ((tmpParcelable != null) && (tmpParcelable instanceof Bitmap)) {
                            bitmap = (Bitmap) tmpParcelable;
                            imageUri = null;
                        }
                    }
                }
                // Cropping needs a Uri. For example, with mCrop true, a reply with a file Uri goes
                // to the cropper. A reply that only carried the "data" bitmap is scaled and
                // returned directly.
                if (mCrop && imageUri != null) {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBACKUP", TAG + "imageUriStr=" + imageUri);
                    }
                    doCropImage(imageUri, outFile);
                } else {
                    if (bitmap != null) {
                        if (bitmap.getWidth() > RESIZE_WIDTH
                                || bitmap.getHeight() > RESIZE_HEIGHT) {
                            Bitmap bitmapScaled = ImageTools.scaleDown(bitmap, RESIZE_WIDTH, RESIZE_HEIGHT);
                            bitmap.recycle();
                            bitmap = bitmapScaled;
                        }
                    }
                    final Intent result = new Intent();
                    if (bitmap != null) {
                        result.putExtra(EXTRA_BITMAP, bitmap);
                        setResult(SELECT_PHOTO_LOCAL, result);
                    } else {
                        // A reply with no decodable image still finishes, signalling
                        // SELECT_PHOTO_ERROR with an empty intent.
                        setResult(SELECT_PHOTO_ERROR, result);
                    }
                    finish();
                }
            } else { // Cancel
                setResult(RESULT_CANCELED);
                finish();
            }
            break;
        }
        case REQUEST_CROP_IMAGE:
            if (resultCode == RESULT_OK) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBACKUP", TAG + "tempFile.getAbsolutePath()=" + outFile.getAbsolutePath());
                }
                // The cropper was told to write to this path through EXTRA_OUTPUT; tempFile and
                // outFile name the same file.
                final File tempFile = getFileStreamPath(TEMP_FILE_NAME);
                Bitmap resultBitmap = ImageTools.retryDecodeFile(tempFile.getAbsolutePath());
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBACKUP", TAG + "resultBitmap=" + resultBitmap);
                }
                if (AppConfig.DEBUG && resultBitmap != null) {
                    Log.d("PHONEBACKUP", TAG + "cropped image dimensions: width="
                            + resultBitmap.getWidth() + " height=" + resultBitmap.getHeight());
                }
                final Intent result = new Intent();
                if (resultBitmap != null) {
                    result.putExtra(EXTRA_BITMAP, resultBitmap);
                    setResult(SELECT_PHOTO_LOCAL, result);
                } else {
                    setResult(SELECT_PHOTO_ERROR, result);
                }
                finish();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            break;
        case REQUEST_PICK_AVATAR:
            if (resultCode == RESULT_OK) {
                // The avatar picker's reply intent is passed through untouched; only the result
                // code becomes SELECT_PHOTO_AVATAR.
                setResult(SELECT_PHOTO_AVATAR, data);
                finish();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            break;
        }
    }

    /**
     * Request to crop an url of an image
     * @param imageUri url of the image to crop
     * @param output file receiving the cropped image
     * @throws AssertionError
     */
    private void doCropImage(Uri imageUri, File output) throws AssertionError {
        // The source Uri goes in the intent data and the output file goes as a file Uri.
        // EXTRA_CIRCLE is copied from this activity's own launch intent, false if absent. The
        // reply arrives under REQUEST_CROP_IMAGE.
        final Intent intent = new Intent(this, ImageCroppingActivity.class);
        intent.setData(imageUri);
        intent.putExtra("EXTRA_OUTPUT", Uri.fromFile(output));
        intent.putExtra("EXTRA_RESIZE_WIDTH", RESIZE_WIDTH);
        intent.putExtra("EXTRA_CIRCLE", getIntent().getBooleanExtra("EXTRA_CIRCLE", false));
        startActivityForResult(intent, REQUEST_CROP_IMAGE);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int a_Position, long id) {
        // Positions match BSelectModeAdapter rows: 0 gallery, 1 camera, 2 avatar. Row 2 exists
        // only when mWithAvatar makes getCount return 3.
        switch (a_Position) {
        case 0:
            doPickPhotoAction();
            break;
        case 1:
            doTakePicture();
            break;
        case 2:
            doPickAvatar();
            break;
        default:
            break;
        }
    }

    /**
     * Prompt user to pick a photo from gallery
     */
    protected void doPickPhotoAction() {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    /**
     * Take a picture and pass results along to onActivityResult()
     */
    protected void doTakePicture() {
        // Recreating the file empty keeps an earlier picture from being decoded in place of the
        // new one. It also ensures the path exists before it is handed to the camera.
        deleteFile(TEMP_FILE_NAME);
        try {
            openFileOutput(TEMP_FILE_NAME, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            throw new AssertionError(e);
        }
        final File outFile = getFileStreamPath(TEMP_FILE_NAME);

        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, REQUEST_TAKE_PICTURE);
    }

    /**
     * Launch avatar choice
     */
    protected void doPickAvatar() {
        // Implicit intent: some installed activity must handle ACTION_PICK_AVATAR, otherwise
        // startActivityForResult throws ActivityNotFoundException.
        final Intent intent = new Intent(ACTION_PICK_AVATAR);
        startActivityForResult(intent, REQUEST_PICK_AVATAR);
    }

    /**
     * Fixed-row adapter whose rows are identified only by position, which onListItemClick maps to
     * actions.
     */
    public class BSelectModeAdapter extends BaseAdapter {

        public boolean areAllItemsSelectable() {
            return true;
        }

        @Override
        public int getCount() {
            // Two rows by default, three when mWithAvatar; for example, EXTRA_WITH_AVATAR true
            // gives positions 0 to 2.
            int ret;
            if (mWithAvatar) {
                ret = 3;
            } else {
                ret = 2;
            }
            return ret;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int a_Position) {
            return a_Position;
        }

        @Override
        public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
            // A new row is built on every call and a_ConvertView is not reused; positions beyond 2
            // return null.
            View view = null;

            switch (a_Position) {
            case 0:
                view = getIconView(0, 0);
                break;
            case 1:
                view = getIconView(0, 0);
                break;
            case 2:
                view = getIconView(0, 0);
                break;
            default:
                break;
            }

            return view;
        }

        private View getIconView(int a_IconId, int a_TextId) {
            // Resolves the text resource, then delegates to the String overload.
            return getIconView(a_IconId, getString(a_TextId));
        }

        /**
         * 
         * @param a_IconId
         * @param a_Text
         *        text already localized
         * @return
         */
        private View getIconView(int a_IconId, String a_Text) {
            // ---------- Text View ----------
            final TextView TV = new TextView(AddPhotoActivity.this); // textView
            TV.setTextColor(getResources().getColor(0)); // set color

            // ---------- Icon View ----------
            final ImageView IV = new ImageView(AddPhotoActivity.this);// imageView
            IV.setImageResource(a_IconId); // set Image
            final LinearLayout.LayoutParams IVParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are raw pixels and are not scaled for screen density.
            IVParams.bottomMargin = 5; // 5 px
            IVParams.topMargin = 5;
            IVParams.leftMargin = 12;
            IV.setLayoutParams(IVParams); // apply layout

            // ---------- Text ------------
            TV.setText(a_Text);
            // getDimension already returns pixels for the current density, so COMPLEX_UNIT_PX
            // stops the size from being scaled twice.
            TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));

            // A custom typeface is applied only when both hooks return non-null. Both return null
            // in this class, so a subclass must override getManageNewGetFont and getFont to enable
            // it.
            if (getManageNewGetFont() != null && getFont() != null) {
                final Typeface fontFace = AppResProxy.getFont(AddPhotoActivity.this, getFont());
                if (fontFace != null) {
                    TV.setTypeface(fontFace);
                }
            }

            final LinearLayout.LayoutParams TVParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
            TVParams.leftMargin = 10; // 10 px
            TV.setLayoutParams(TVParams);
            TV.setGravity(Gravity.CENTER_VERTICAL);

            // ---------- Linear Layout ----------
            final LinearLayout layout = new LinearLayout(AddPhotoActivity.this);
            layout.addView(IV); // add IV to layout
            layout.addView(TV); // add TV to layout

            return layout;
        }
    }

    // ------------------------------------------------------------------------------------------
    public IGetFont getManageNewGetFont() {
        return null;
    }

    /**
     * Declares the same two font hooks this activity defines.
     */
    public interface IGetFont {
        public IGetFont getManageNewGetFont();
        public String getFont();
    }

    public String getFont() {
        return null;
    }
}
