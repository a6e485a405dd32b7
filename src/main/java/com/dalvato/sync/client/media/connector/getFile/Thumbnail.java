package com.dalvato.sync.client.media.connector.getFile;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.media.provider.MediaTables;

/**
 * One received file: its metadata and decoded body, written to the media provider by save.
 */
public class Thumbnail {
    static final String TAG = "Thumbnail - ";
    /**
     * Name of thumbnail
     */
    private String _name;

    /**
     * Uid
     */
    private String _uid;

    /**
     * Creation date of thumbnail (in milliseconds)
     */
    private long _created;

    /**
     * Size of the body in bytes
     */
    private long _size;

    /**
     * Body content
     */
    private byte[] _body;

    /**
     * Set by save to the row id of the thumbnail row, either inserted or updated.
     */
    private Long _rmsId; // ID for RMS

    /**
     * Position of file
     */
    private int mPos;
    
    /**
     * Type of file
     */
    private int mType;
    
    /**
     * URL of file
     */
    private String mUrl;

    /**
     * Set the RMS id of the thumbnail
     * 
     * @param a_Id id of the thumbnail
     */
    public void setRmsId(Long a_Id) {
        _rmsId = a_Id;
    }

    /**
     * Get the RMS id of the thumbnail
     * 
     * @return id of the thumbnail
     */
    public Long getRmsId() {
        return _rmsId;
    }

    /**
     * Get the name of the thumbnail
     * 
     * @return name of the thumbnail
     */
    public String getName() {
        return _name;
    }

    /**
     * Set the name of the thumbnail
     * 
     * @param a_Name name of the thumbnail
     */
    public void setName(String a_Name) {
        _name = a_Name;
    }

    /**
     * Set the uid of th thumbnail
     * 
     * @param a_Uid uid of the thumbnail
     */
    public void setUid(String a_Uid) {
        _uid = a_Uid;
    }

    /**
     * Get uid of th thumbnail
     * 
     * @return uid of the thumbnail
     */
    public String getUid() {
        return _uid;
    }

    /**
     * Set the creation date of the thumbnail
     * 
     * @param a_Created the creation date of the thumbnail (a_Created in milliseconds)
     */
    public void setCreated(long a_Created) {
        _created = a_Created;
    }

    /**
     * Get the creation date of the thumbnail
     * 
     * @return created a_Created of creation in milliseconds
     */
    public long getCreated() {
        return _created;
    }

    /**
     * Set size of the body in bytes
     * 
     * @param a_Size body size in bytes (size in bytes)
     */
    public void setSize(long a_Size) {
        _size = a_Size;
    }

    /**
     * Get size of the body in bytes
     * 
     * @return size in bytes
     */
    public long getSize() {
        return _size;
    }

    /**
     * Set the body of the thumbnail
     * 
     * @param a_Body body (body bytes)
     */
    public void setBody(byte[] a_Body) {
        _body = a_Body;
    }

    /**
     * Get the body of the thumbnail
     * 
     * @return body bytes
     */
    public byte[] getBody() {
        return _body;
    }
    
    /**
     * Set position of the file
     * 
     * @param a_Pos position of the file
     */
    public void setPos(int a_Pos) {
    	mPos = a_Pos;
    }
    
    /**
     * Set the type of the file
     * 
     * @param a_Type type of the file
     */
    public void setType(int a_Type) {
    	mType = a_Type;
    }

    public void setUrl(String a_Url) {
    	mUrl = a_Url;
    }
    /**
     * Save the thumbnail in the RMS
     */
    public void save(Context a_Context, String a_Luid, boolean a_BigThumbnail) {
        // save thumbnail in RMS
        final ContentValues values = new ContentValues(7);
        
        if(AppConfig.DEBUG) {
	    	Log.d("PHONEBACKUP_SRV", TAG + "save a_Luid : " + a_Luid);
	    }
        
        // With a URL, the file is recorded on an existing browsing row matched by position and
        // type. No body is stored, and no row is inserted.
        if ( mUrl != null ) {
        	values.put("_name", _name);
        	values.put("_size", _size);
	        values.put("_date", _created);
	        values.put("_guid", _uid);
	        values.put("_url", mUrl);
			
	        // The row with this _pos and _type must already exist for the update to match
	        // anything.
	        int count = a_Context.getContentResolver().update(MediaTables.Browsing.CONTENT_URI, values, "_pos=? AND _type=?", new String[] {Integer.toString(mPos), Integer.toString(mType)});
	        
	        System.out.println("$$$$$ If Thumnail Save Name :  "+_name);
	        System.out.println("$$$$$ If Thumnail Save _size :  "+_size);
	        System.out.println("$$$$$ If Thumnail Save _uid :  "+_uid);
	        System.out.println("$$$$$ If Thumnail Save mUrl :  "+mUrl);
	        
			// There is an error the position is bad or the table is empty ( This case shouldn't happen )
			if ( count == 0 ) {
				boolean successUpdate = false;
		        do {
					count = a_Context.getContentResolver().update(MediaTables.Browsing.CONTENT_URI, values, "_pos=? AND _type=?", new String[] {Integer.toString(mPos), Integer.toString(mType)});
					if ( count > 0 ) {
						successUpdate = true;
					}
		        } while ( !successUpdate );
			}
        } else {
	        // Without a URL, a thumbnail row is inserted or updated.
	        values.put("_name", getName());
	        values.put("_guid", getUid());
	        values.put("_size", getSize());
	        values.put("_date", getCreated());
	        values.put("_type", mType);

	        System.out.println("$$$$$ Thumnail Save else Name :  "+getName());
	        System.out.println("$$$$$ Thumnail Save else _size :  "+getSize());
	        System.out.println("$$$$$ Thumnail Save else _uid :  "+getUid());
	        System.out.println("$$$$$ Thumnail Save else mUrl :  "+mUrl);
	        
	        // The body is stored only for types 1 and 2. a_BigThumbnail chooses the _screen column
	        // over _thumbnail.
	        if (mType == 2 || mType == 1) {
	        	if (!a_BigThumbnail)
	        		values.put("_thumbnail", getBody());
	        	else
	        		values.put("_screen", getBody());
	        }
	
	        Uri syncUri = null;
	
	        // An empty luid means a new row, and only then is _pos written. An update keeps the
	        // row's existing position.
	        if (TextUtils.isEmpty(a_Luid)) {
	            values.put("_pos", mPos);
	            
	            // add 
	            syncUri = a_Context.getContentResolver().insert(MediaTables.Thumbnails.CONTENT_URI, values);
	            if (syncUri != null) {
	                // The new row id is the last path segment of the returned Uri. If insert
	                // returns null, the id stays unset.
	                long rowId = Long.parseLong(syncUri.getLastPathSegment());
	                setRmsId(new Long(rowId));
	            }
	        } else {
	            // The luid must be a decimal row id, or parseLong throws NumberFormatException.
	            long rowId = Long.parseLong(a_Luid);
	
	            // The number of updated rows is not checked, so the id is set even when no row
	            // matched.
	            a_Context.getContentResolver().update(ContentUris.withAppendedId(MediaTables.Thumbnails.CONTENT_URI, rowId), values, null, null);
	            setRmsId(rowId);
	        }
        }
    }
}
