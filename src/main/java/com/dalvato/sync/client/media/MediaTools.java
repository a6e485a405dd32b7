package com.dalvato.sync.client.media;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.media.provider.MediaTables;
import com.dalvato.tools.PreferencesManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class who contains some tools
 */
public class MediaTools
{
	/**
	 * TAG for log
	 */
	private static final String TAG = "MediaTools - ";
	/**
	 * Clean all data base
	 * @param a_Context Current context
	 */
	public static void cleanMedia(Context a_Context)
	{
		// A null selection deletes every row of each of the three tables.
		a_Context.getContentResolver().delete(MediaTables.Files.CONTENT_URI, null, null);
		a_Context.getContentResolver().delete(MediaTables.Albums.CONTENT_URI, null, null);
		a_Context.getContentResolver().delete(MediaTables.Thumbnails.CONTENT_URI, null, null);
    }
	/**
	 * Retrieve the path of the thumbnail associated to an image id
	 * @param a_Context Current context
	 * @param a_ImageId image id
	 * @return The thumbnail path, or null if none is found
	 */
	public static String getPhotoPath(Context a_Context, long a_ImageId)
    {	 
		String s_ImagePath = null;
        Cursor s_Cur = a_Context.getContentResolver().query(
        		MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
               new String[]{MediaStore.Images.Thumbnails.DATA },
               MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
               new String[] {Long.toString(a_ImageId)}, 
               null);
        if (s_Cur != null)
        { 
	        // Only the first matching thumbnail row is read. The result is null when the query
	        // returns no cursor or no row.
	        if (!s_Cur.moveToFirst())
	        {
	            s_Cur.close();
	        }
	        else
	        {
	        	s_ImagePath = s_Cur.getString(0);
            	s_Cur.close();
	        }
        }

        return s_ImagePath;
    }
	

	/**
	 * Retrieve file status
	 * @param a_Contexte Current context
	 * @param a_Id Files column id
	 * @return  the file status if the column is present, otherwise -1
	 */
	public static int getStatus(Context a_Contexte, long a_Id)
	{
		// -1 is returned both for an absent row and for a null cursor.
		int s_Status = -1;
		Cursor s_Cur = null;
		s_Cur = a_Contexte.getContentResolver().query(ContentUris.withAppendedId(MediaTables.Files.CONTENT_URI, a_Id),new String[]{"_status"},null, null,null);
		if (s_Cur != null)
	    {
	        if (!s_Cur.moveToFirst())
	        {
	        	s_Cur.close();
	        }
	        else
	        {
	        	s_Status = s_Cur.getInt(0);
	        	s_Cur.close();
	        }
		}
		
		return s_Status;
	}
	
	/**
	 * Update the status of MediaFile
	 * @param a_Contexte Current context
	 * @param a_Id Id to be updated
	 * @param a_Type type the file must have to be updated
	 * @param a_NewStatus new status of the file
	 */
	public static void updateStatus(Context a_Contexte, long a_Id, int a_Type, int a_NewStatus)
	{
        ContentValues s_Values = new ContentValues(1);
        s_Values.put("_status", Integer.valueOf(a_NewStatus));
 
        // The _type selection makes the update a no-op when the row's type differs from a_Type.
        a_Contexte.getContentResolver().update(ContentUris.withAppendedId(MediaTables.Files.CONTENT_URI, a_Id), s_Values, "_type=?", new String[]{Integer.toString(a_Type)});
    }

	/**
	 * Reset to 0 every MediaFile status greater than 0
	 * @param a_Contexte Current context
	 */
	public static void resetStatus(Context a_Contexte)
	{
	    ContentValues s_Values = new ContentValues(1);
	    s_Values.put("_status", Integer.valueOf(0));
		// Rows whose status is 0 or negative are left unchanged.
		a_Contexte.getContentResolver().update(MediaTables.Files.CONTENT_URI, s_Values, "_status>0", null);
	}

	/**
	 * Update the status of MediaFile
	 * @param a_Contexte Current context
	 * @param a_Id Id to be updated
	 * @param a_NewStatus our new status status
	 * @param a_SyncPos sync Pos of item in backup queue
	 */
	public static void updateSyncAndStatus(Context a_Contexte, long a_Id, int a_NewStatus, int a_SyncPos)
	{
        ContentValues s_Values = new ContentValues(1);
        s_Values.put("_status", Integer.valueOf(a_NewStatus));
        s_Values.put("_syncing", Integer.valueOf(a_SyncPos));
        // Unlike updateStatus, there is no type condition, so the row with this id is always
        // targeted.
        a_Contexte.getContentResolver().update(ContentUris.withAppendedId(MediaTables.Files.CONTENT_URI, a_Id), s_Values, null, null);
    }

	/**
	 * Get the count of site old photos and videos still not 
	 * uploaded or in error
	 * @param a_Contexte Current Context
	 * @return the photos and videos count
	 */
	public static int getPhotosVideosNotYetUploadedCount(Context a_Contexte)
	{
		int s_Count = 0;
		Cursor s_Cur = null;
		// Counts rows with _syncing at least 1 and _status above 2. A null or empty cursor gives
		// 0.
		s_Cur = a_Contexte.getContentResolver().query(MediaTables.Files.CONTENT_URI, new String[]{"_id"},
			"_syncing>= 1 AND _status>" + Integer.toString(2), null, null);
		if (s_Cur != null)
	    {
	        if (!s_Cur.moveToFirst())
	        {
	        	s_Cur.close();
	        }
	        else
	        {
	        	s_Count = s_Cur.getCount();	            
	        	s_Cur.close();
	        }
		}
		
		return s_Count;
	}

	/**
	 * Get The count of site new photos and videos added since last synchronization
	 * @param a_Contexte Current Context
	 * @return the photos and videos count
	 */
	public static int getPhotosVideosModifiedCount(Context a_Contexte)
	{
		Cursor s_Cur;
		int s_Count = 0;
		SharedPreferences s_MediaSettings = a_Contexte.getSharedPreferences("preflastsync", Context.MODE_PRIVATE);
		// The preferences hold milliseconds, while MediaStore DATE_ADDED is in seconds, so 1000000
		// ms is compared as 1000.
		long s_LastSyncPhoto = s_MediaSettings.getLong("photo", 0)/1000;
		long s_LastSyncVideo = s_MediaSettings.getLong("video", 0)/1000;
		
		long s_remindTime = a_Contexte.getSharedPreferences(PreferencesManager.PREFS_UI_NAME, 0 ).getLong( "remindlatertime", 0 )/1000;
		
		// The later of the last sync and the remind-later time is the threshold, so items added
		// before the user deferred are not counted again.
		if( s_remindTime > s_LastSyncPhoto )
			s_LastSyncPhoto = s_remindTime;
		
		if( s_remindTime > s_LastSyncVideo )
			s_LastSyncVideo = s_remindTime;
			
		// The comparison is strict, so an item added in the exact threshold second is excluded.
		// Videos and photos are counted separately and added together.
		s_Cur = a_Contexte.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, MediaStore.Video.Media.DATE_ADDED + "> ?",  new String[]{Long.toString(s_LastSyncVideo)}, null);
		if (s_Cur != null)
	    {

	        if (s_Cur.moveToFirst())
	        {
	        	s_Count = s_Cur.getCount();	            
	        }
        	s_Cur.close();
		}
		
		s_Cur = a_Contexte.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,new String[]{"_id"}, MediaStore.Images.Media.DATE_ADDED + "> ?", new String[]{Long.toString(s_LastSyncPhoto)}, null);
		if (s_Cur != null)
	    {			
	        if (s_Cur.moveToFirst())
	        {
	        	s_Count += s_Cur.getCount();	            
	        }
	        s_Cur.close();
		}
		
		return s_Count;
	}
			
	
	
	/**
	 * return the last backup date according to mediatype
	 * @param a_Contexte Current Context
	 * @param a_MediaType Type of Media
	 * @return last backup date
	 */
	public static long getLastBackupDate(Context a_Contexte, int a_MediaType)
	{
		
		long s_LastBckup = 0;
		
		// Media types 1, 2 and 4 read the photo, video and music keys. Any other value returns 0.
		switch(a_MediaType)
		{
			case 1 :
				s_LastBckup = PreferencesManager.getLong(a_Contexte, "preflastsync", "photo", 0);
				break;
				
			case 2 :
				s_LastBckup = PreferencesManager.getLong(a_Contexte, "preflastsync", "video", 0);
				break;
				
			case 4 :
				s_LastBckup = PreferencesManager.getLong(a_Contexte, "preflastsync", "music", 0);
				break;
		} 
		
		return s_LastBckup;
	}
	
		/**
	 * Get the phone photo count
	 * @param a_Contexte Current Context
	 * @return the photo count
	 */
	public static int getPhotoCount(Context a_Contexte)
	{
		int s_Count = 0;
		Cursor s_Cur = null;
		s_Cur = a_Contexte.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
								null, null, null);
		if (s_Cur != null)
	    {
	        if (!s_Cur.moveToFirst())
	        {
	        	s_Cur.close();
	        }
	        else
	        {
	        	s_Count = s_Cur.getCount();	            
	        	s_Cur.close();
	        }
		}
		
		return s_Count;
	}
	
	/**
	 * Get the phone video count
	 * @param a_Contexte Current Context
	 * @return the video count
	 */
	public static int getVideoCount(Context a_Contexte)
	{
		int s_Count = 0;
		Cursor s_Cur = null;
		s_Cur = a_Contexte.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID},
								null, null, null);
		if (s_Cur != null)
	    {
	        if (!s_Cur.moveToFirst())
	        {
	        	s_Cur.close();
	        }
	        else
	        {
	        	s_Count = s_Cur.getCount();	            
	        	s_Cur.close();
	        }
		}
		
		return s_Count;
	}
	
	
	/**
	 * Clear the thumbnails of type 1 and 2
	 * @param a_Contexte Current Context
	 */
	public static void clearThumbnails(Context a_Contexte)
	{
		// Removes only thumbnail rows of _type 1 or 2. Rows of type 4 are removed by clearTracks.
		a_Contexte.getContentResolver().delete(MediaTables.Thumbnails.CONTENT_URI, "_type=? or _type=? ", new String[]{Integer.toString(1), Integer.toString(2)});
	}
	
	/**
	 * Clear the thumbnails of type 4 (tracks)
	 * @param a_Contexte Current Context
	 */
	public static void clearTracks(Context a_Contexte)
	{
		a_Contexte.getContentResolver().delete(MediaTables.Thumbnails.CONTENT_URI, "_type=4", null);
	}
	
	/**
	 * Retreive a thumbnail from the content provider
	 * @param a_Contexte Current Context
	 * @param a_Id the id of the thumbnail
	 * @return the thumbnail as a Bitmap
	 */
	public static Bitmap getThumbnail(Context a_Contexte, long a_Id)
	{
		Cursor s_Cur;
		Bitmap s_bmpThumb = null;
		byte[] s_Thumb;
		
        s_Cur = a_Contexte.getContentResolver().query(
        		ContentUris.withAppendedId(MediaTables.Thumbnails.CONTENT_URI, a_Id),
               new String[]{"_thumbnail"},
               null, null, null);
        
        if (s_Cur != null)
        { 
	        if (!s_Cur.moveToFirst())
	        {
	            s_Cur.close();
	        }
	        else
	        {
	        	// A NULL column returns null without calling getBlob.
	        	if (s_Cur.isNull(0))
	        	{
        			s_Cur.close();
	        	}
	        	else
	        	{
	        		s_Thumb = s_Cur.getBlob(0);
	        		// The cursor is closed before decoding, so it is not held open during the
	        		// decode. Undecodable bytes make decodeByteArray return null.
	        		s_Cur.close();
	        		if (s_Thumb != null)
	        		{
	        			s_bmpThumb = BitmapFactory.decodeByteArray(s_Thumb, 0, s_Thumb.length);
	        		}
	        	}
	        }
        }
        return s_bmpThumb;
	}
	
	/**
	 * Retreive a screen image from the content provider
	 * @param a_Contexte Current Context
	 * @param a_Id the id of the thumbnail
	 * @return the screen image as a Bitmap
	 */
	public static Bitmap getScreen(Context a_Contexte, long a_Id)
	{
		Cursor s_Cur;
		Bitmap s_bmpScreen = null;
		byte[] s_Screen;
		
        s_Cur = a_Contexte.getContentResolver().query(
        		ContentUris.withAppendedId(MediaTables.Thumbnails.CONTENT_URI, a_Id),
               new String[]{"_screen"},
               null, null, null);
        
        if (s_Cur != null)
        { 
	        if (!s_Cur.moveToFirst())
	        {
	            s_Cur.close();
	        }
	        else
	        {
	        	// Same contract as getThumbnail, but for the _screen column.
	        	if (s_Cur.isNull(0))
	        	{
        			s_Cur.close();
	        	}
	        	else
	        	{
	        		s_Screen = s_Cur.getBlob(0);
	        		s_Cur.close();
	        		if (s_Screen != null)
	        		{
	        			s_bmpScreen = BitmapFactory.decodeByteArray(s_Screen, 0, s_Screen.length);
	        		}
	        	}
	        }
        }
        return s_bmpScreen;
	}
	/**
	 * Thumbnail from a file path; not supported, always returns null
	 * @param a_Contexte Current Context
	 * @param a_Path path to the file
	 * @return null
	 */
	public static Bitmap getThumbnail(Context a_Contexte, String a_Path)
	{
		return null;
	}
	
	/**
	 * Convert a filetype to a mediatype
	 * @param a_FileType a filetype
	 * @return a mediatype
	 */
	public static int convertToMediaType(int a_FileType)
	{
		int s_MediaType = 0;
		
		// Swaps the numbering of 1 and 4 and keeps 2. It is the inverse of convertToFileType.
		// Unknown input gives 0.
		switch(a_FileType)
		{
			case 1 :
				s_MediaType = 4;
				break;
			case 2 :
				s_MediaType = 2;
				break;
			case 4 :
				s_MediaType = 1;
				break;
			default :
				break;
		}
		
		return s_MediaType;
	}
	
	/**
	 * Convert a mediatype to a filetype
	 * @param a_MediaType a mediatype
	 * @return a filetype
	 */
	public static int convertToFileType(int a_MediaType)
	{
		int s_FileType = 0;
		
		// Inverse of convertToMediaType: media 1 to file 4, 2 to 2, and 4 to 1. Unknown input
		// gives 0.
		switch(a_MediaType)
		{
			case 1 :				
				s_FileType = 4;
				break;
			case 2 :
				s_FileType = 2;
				break;
			case 4 :
				s_FileType = 1;
				break;
			default :
				break;
		}
		
		return s_FileType;
	}
	
	/**
	 * Decode the image at the given uri, downsampled by a power of 2 according to the wanted size
	 */
	public static Bitmap createThumbnailBitmap(Context a_Contexte, int a_Width, int a_Height, Uri a_Uri) throws FileNotFoundException
	{ 
		final int  HEIGHT_THUMBNAIL = a_Height;
		final int  WIDTH_THUMBNAIL = a_Width;

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "createThumbnailBitmap, uri = "+ a_Uri);


		InputStream in = null;
		BitmapFactory.Options options;
		int w = 0;
		int h = 0;
		int s = 1;
		int old_s = 1;
		
		// Calcul des dimensions de l'image en utilisant decodeStream (seules les métadonnées sont décodées).
		try
		{
			in = a_Contexte.getContentResolver().openInputStream(a_Uri);
			// With inJustDecodeBounds set, decodeStream fills outWidth and outHeight and returns
			// no bitmap.
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			w = options.outWidth;
			h = options.outHeight;
		}
		catch(FileNotFoundException e)
		{
			Log.e("PHONEBACKUP", TAG + "createThumbnailBitmap" + e.toString());
			 // The missing file is logged and rethrown to the caller; an IOException while closing
			 // is only logged.
			 throw e;
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ex)
				{
					Log.e("PHONEBACKUP", TAG + "createThumbnailBitmap", ex);
				}
			}
		}
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "createThumbnailBitmap, width = "+w+", height = "+h);
		// Détermine le multiple de 2 à utiliser pour redimensionner l'image.

		if (w < h)
		{
			// Only the shorter side is compared with its target. Example: w=1000, h=1500, target
			// width 200: widths 1000, 500 and 250 are still above 200, so old_s ends at 4 and the
			// decoded width is 250, never below the target. If the bounds are 0 or negative, the
			// loop does not run and the sample size stays 1.
			while ((w / s) > WIDTH_THUMBNAIL)
			{
				old_s = s;
				s *= 2;
			}
		}
		else
		{
			// Landscape or square images compare the height with the height target in the same
			// way.
			while ((h / s) > HEIGHT_THUMBNAIL)
			{
				old_s = s;
				s *= 2;
			}
		}
		if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "outWidth="+w/old_s + " outHeight="+h/old_s);
		// Décode l'image avec le sample size calculé.
		options = new BitmapFactory.Options();
		// old_s, not s, is used, because s is the first factor that takes the side to the target
		// or below it.
		options.inSampleSize = old_s;		
		in = null;
		// A new stream is opened because the bounds pass has already consumed the first one.
		try
		{
			in = a_Contexte.getContentResolver().openInputStream(a_Uri);
			return BitmapFactory.decodeStream(in, null, options);
		}
		catch(FileNotFoundException e)
		{
			Log.e("PHONEBACKUP", TAG + "createThumbnailBitmap" + e.toString());
			 throw e;
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ex)
				{
					Log.e("PHONEBACKUP", TAG + "createThumbnailBitmap", ex);
				}
			}
		}
	        
	}
	
	/**
	 * Format a size in Mo, or in Ko below 1 Mo, keeping one decimal
	 */
	public static String getStringSize(long a_Size)
	{
		String s_Size = "Mo";
		// Example: 1572864 bytes is 1.5, giving "1.5Mo". Below 1 Mo the value is shown in Ko, so
		// 1000 bytes is 0.9765625 Ko.
		float s_Mo = a_Size / (1024*1024f);
		if (s_Mo < 1)
		{
			s_Mo = a_Size / (1024f);
			s_Size = "Ko";
		}
		String s_Taille = Float.toString(s_Mo);
		int s_Pos = s_Taille.indexOf('.');

		// The text is cut one digit after the point rather than rounded, so 0.9765625 becomes
		// "0.9Ko", and 0 bytes gives "0.0Ko".
		if ((s_Pos != -1) & ((s_Pos+2) < s_Taille.length()))
		{
			s_Taille = s_Taille.substring(0, s_Pos+2);
		}
		return s_Taille+s_Size;
	}
}
