package com.dalvato.tools;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tools to decode and resize images. The decoders retry once at half size after an
 * OutOfMemoryError and return null when the second try fails too.
 */
public class ImageTools {

	private static final String TAG = "ImageTools - ";

	/**
	 * Returns a new bitmap that fits in a_MaxWidth x a_MaxHeight, keeping the aspect ratio.
	 * The source is left as it is: the caller recycles it.
	 */
	public static Bitmap scaleDown(Bitmap a_Bitmap, int a_MaxWidth, int a_MaxHeight) {
		final int width = a_Bitmap.getWidth();
		final int height = a_Bitmap.getHeight();
		final float ratio = Math.min(a_MaxWidth / (float) width, a_MaxHeight / (float) height);
		final int newWidth = Math.max(1, Math.round(width * ratio));
		final int newHeight = Math.max(1, Math.round(height * ratio));
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "scaleDown " + width + "x" + height + " -> " + newWidth + "x" + newHeight);
		return Bitmap.createScaledBitmap(a_Bitmap, newWidth, newHeight, true);
	}

	/**
	 * Decodes the image behind a_Uri, or null when it is no image or memory runs out twice.
	 */
	public static Bitmap retryDecodeUri(ContentResolver a_Resolver, Uri a_Uri) throws FileNotFoundException {
		try {
			return decodeUri(a_Resolver, a_Uri, 1);
		} catch (OutOfMemoryError e) {
			Log.w("PHONEBACKUP", TAG + "retryDecodeUri: out of memory, retrying at half size", e);
			System.gc();
		}
		try {
			return decodeUri(a_Resolver, a_Uri, 2);
		} catch (OutOfMemoryError e) {
			Log.w("PHONEBACKUP", TAG + "retryDecodeUri: out of memory twice, giving up", e);
			return null;
		}
	}

	/**
	 * Decodes the image file at a_Path, or null when it is missing, no image, or memory runs out twice.
	 */
	public static Bitmap retryDecodeFile(String a_Path) {
		try {
			return BitmapFactory.decodeFile(a_Path, sampleOptions(1));
		} catch (OutOfMemoryError e) {
			Log.w("PHONEBACKUP", TAG + "retryDecodeFile: out of memory, retrying at half size", e);
			System.gc();
		}
		try {
			return BitmapFactory.decodeFile(a_Path, sampleOptions(2));
		} catch (OutOfMemoryError e) {
			Log.w("PHONEBACKUP", TAG + "retryDecodeFile: out of memory twice, giving up", e);
			return null;
		}
	}

	private static Bitmap decodeUri(ContentResolver a_Resolver, Uri a_Uri, int a_SampleSize) throws FileNotFoundException {
		final InputStream in = a_Resolver.openInputStream(a_Uri);
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in, null, sampleOptions(a_SampleSize));
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				Log.w("PHONEBACKUP", TAG + "decodeUri: close", e);
			}
		}
	}

	private static BitmapFactory.Options sampleOptions(int a_SampleSize) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = a_SampleSize;
		return options;
	}
}
