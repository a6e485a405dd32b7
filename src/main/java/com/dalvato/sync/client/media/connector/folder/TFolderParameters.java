package com.dalvato.sync.client.media.connector.folder;

import com.dalvato.sync.client.media.connector.file.TFileParams;

import java.util.Map;

/**
 * Class regrouping UI filtering parameters.
 */
public class TFolderParameters {

    /** The maximum size of a file. */
    public long SizeMax;

    /** Filter on the extension. */
    public String[] Extensions;

    /** the context */
    public Object Context;

    /** No synchronization. */
    public static final int TYPE_NONE = 0;

    /** Synchronize the music. */
    public static final int TYPE_MUSIC = 1;

    /** Synchronize photo and video. */
    public static final int TYPE_PHOTO_VIDEO = 2;

    /** Unknown type. */
    public static final int TYPE_UNKNOWN = -1;

    /** The synchronisation type. */
    public int FolderType;

    /**
     * Constructor.
     * @param a_Context the context.
     * @param a_Type The synchronisation type.
     * @param a_strParams The XML configuration parameters.
     */
    public TFolderParameters(Object a_Context, int a_Type, Map a_strParams) {
        Context = a_Context;
        FolderType = a_Type;
        // a_Type is read as a bit mask: music adds 1 and photo/video adds 6 to the TFileParams
        // mask. 3 gives 7, TYPE_UNKNOWN (-1) also gives 7, and TYPE_NONE gives 0.
        int type = 0;
        if ((a_Type & TFolderParameters.TYPE_MUSIC) == TFolderParameters.TYPE_MUSIC) {
            type |= 1;
        }
        if ((a_Type & TFolderParameters.TYPE_PHOTO_VIDEO) == TFolderParameters.TYPE_PHOTO_VIDEO) {
            type |= 6;
        }

        Extensions = TFileParams.getExtensions(type);
    }

    /**
     * Leaves FolderType at TYPE_NONE, SizeMax at 0 and Extensions null, so getFilterRecord returns
     * an empty string.
     */
    public TFolderParameters(Object a_Context, Map a_strParams) {
        Context = a_Context;
    }
}
