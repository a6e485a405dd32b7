package com.dalvato.sync.client.media.connector.file;

import android.net.Uri;
import android.provider.MediaStore;

import com.dalvato.sync.client.connector.TConnectorParameters;

import java.util.Map;

/**
 * File transfer class parameters
 */
public class TFileParams extends TConnectorParameters
{
	
	/**
	 * Types are bit flags that can be combined. Photo, music and video use the file-type
	 * numbering, which swaps 1 and 4 relative to the media types in MediaTools.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_MUSIC = 1;
	public static final int TYPE_VIDEO = 2;
	/**
	 * 7 is PHOTO | VIDEO | MUSIC (4 | 2 | 1).
	 */
	public static final int TYPE_ALL = 7;
	public static final int TYPE_PHOTO = 4;
	/**
	 * -1 has every bit set, so getExtensions returns all extensions for it.
	 */
	public static final int TYPE_UNKNOWN = -1;
	

	/**
	 * Number of single-type flags (music, video, photo).
	 */
	public static final int TYPE_COUNT = 3;
	/**
	 * Type of transfer
	 */
	public int MediaType;
	/**
	 * List Id of file to transfer
	 */
	public TFileId[] ItemIds;
	/**
	 * Event handler for uploads
	 */
	public IUploadEvent EventHandler;
	/**
	 * Maximum file size to transfer
	 */
	public long SizeMax;
	/**
	 * Liste de FileGuid pour connaitre les items qui ont été supprimés
	 */
	public String[] FileGuids;
	
	/**
	 * Condition pour la suppression des items
	 */
	public boolean ExcludeFiles;
	public String FolderGuid;
	public String DirectoryName;
	public long TotalSizeMax;
		
	/**
	 * Constructeur
	 * @param a_Context Application Context
	 * @param a_Type Type of transfer
	 * @param a_ItemIds List Id of file to transfer
	 * @param a_Handler Event handler for uploads
	 * @param a_strParams Parameters
	 */
	public TFileParams(Object	a_Context,
						int 	a_Type,
						TFileId[] a_ItemIds,
						IUploadEvent 	a_Handler,
						Map		a_strParams)
	{
		super(a_Context, a_strParams);
		MediaType = a_Type;
		ItemIds = a_ItemIds;
		EventHandler = a_Handler;
		SizeMax = 0L;
	}
	
	/**
	 * Constructeur
	 * @param a_Context Application Context
	 * @param a_Type Type of transfer
	 * @param a_ItemIds List Id of file to delete
	 * @param a_ExcludeFiles Flag to indicate if files especiffied should be deleted
	 * @param a_strParams Parameters
	 * @param a_TotalSizeMax Maximum file size
	 */
	public TFileParams(Object	a_Context,
						int 	a_Type,
						String[] a_ItemIds,
						boolean a_ExcludeFiles,
						Map		a_strParams,
						long a_TotalSizeMax)
	{
		super(a_Context, a_strParams);
		MediaType = a_Type;
		FileGuids = a_ItemIds;
		ExcludeFiles = a_ExcludeFiles;
		SizeMax = a_TotalSizeMax;
	}
	
	/**
	 * Constructeur
	 * @param a_Context Application Context
	 * @param a_FolderGuid Folder Guid
	 * @param a_DirectoryName Folder name
	 * @param a_strParams Parameters
	 */
	public TFileParams(Object	a_Context,
						String	a_FolderGuid,
						String	a_DirectoryName,
						Map		a_strParams)
	{
		// MediaType is not set here and stays 0 (TYPE_NONE), so getExt returns null for this
		// instance.
		super(a_Context, a_strParams);
		FolderGuid = a_FolderGuid;
		DirectoryName = a_DirectoryName;
		SizeMax = 0L;
	}
	
	public String[] getExt()
	{
		return getExtensions(MediaType);
	}

	public static String[] getExtensions(int a_MediaType)
	{
		// Extensions are appended in the order photo, video, music. null is returned when no
		// photo, video or music bit is set, for example TYPE_NONE.
		String[] s_Ext = null;
		if( (a_MediaType & TYPE_PHOTO) > 0)
		{
			s_Ext = getExtPhoto();
		}
		
		if( (a_MediaType & TYPE_VIDEO) > 0)
		{
			if( s_Ext != null)
			{
				String[] s_ExtTmp = getExtVideo();
				String[] s_ExtTmp2 = new String[s_Ext.length+s_ExtTmp.length];
				// Concatenates the previous extensions and the new ones. For TYPE_ALL this gives 5
				// + 8 + 4 = 17 entries.
				for(int j=0; j<s_ExtTmp2.length; j++)
				{
					if(j<s_Ext.length)
					{
						s_ExtTmp2[j] = s_Ext[j];
					}
					else
					{
						s_ExtTmp2[j] = s_ExtTmp[j - s_Ext.length];
					}
				}
				s_Ext = s_ExtTmp2;
			}
			else
			{
				s_Ext = getExtVideo();
			}
		}

		if( (a_MediaType & TYPE_MUSIC) > 0)
		{
			if( s_Ext != null)
			{
				String[] s_ExtTmp = getExtMusic();
				String[] s_ExtTmp2 = new String[s_Ext.length+s_ExtTmp.length];
				for(int j=0; j<s_ExtTmp2.length; j++)
				{
					if(j<s_Ext.length)
					{
						s_ExtTmp2[j] = s_Ext[j];
					}
					else
					{
						s_ExtTmp2[j] = s_ExtTmp[j - s_Ext.length];
					}
				}
				s_Ext = s_ExtTmp2;
			}
			else
			{
				s_Ext = getExtMusic();
			}
		} 

		
		return s_Ext;
	}
	
	public static Uri getMediaUri(int a_MediaType)
	{
		Uri s_MediaUri = null;
		
		// Only an exact single type matches. Combined flags such as TYPE_ALL return null.
		if (a_MediaType == TYPE_PHOTO)
		{
			s_MediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		else if (a_MediaType == TYPE_VIDEO)
		{
			s_MediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		}
		else if (a_MediaType == TYPE_MUSIC)
		{
			s_MediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}
		
		return s_MediaUri;
	}
	
	
	public static String[] getExtPhoto()
	{
		return new String[] {"jpg", "jpeg", "gif", "bmp", "png"};
	}

	public static String[] getExtVideo()
	{
		return new String[] {"3gp", "3gpp", "mp4", "rv", "avi", "mpeg", "mpg", "wmv"};
	}
	
	public static String[] getExtMusic()
	{
		return new String[] {"mp3", "ogg", "wav", "amr"};
	}
	
	/**
	 * Retrieve the type from the filename extension
	 * @param a_FileName the file name
	 * @return the file type
	 */
	public static int getFileType(String a_FileName)
	{
		int s_FileType = TYPE_UNKNOWN;
		String[] s_ExtPhoto = getExtPhoto();
		String[] s_ExtVideo = getExtVideo();
		String[] s_ExtMusic = getExtMusic();
		int s_PosPoint = -1;
		String s_Extension ;
		
		if (a_FileName != null)
		{
			// The text after the last dot is used, so "a.tar.jpg" is a photo. A null name, a name
			// without a dot or a trailing dot gives TYPE_UNKNOWN.
			s_PosPoint = a_FileName.lastIndexOf('.');
			if (s_PosPoint > -1)
			{
				s_Extension = a_FileName.substring(s_PosPoint+1);
				//photos
				for (int i=0; i < s_ExtPhoto.length; i++)
				{
					// The comparison ignores case. The three lists do not overlap, so at most one
					// loop can set the type.
					if (s_Extension.equalsIgnoreCase(s_ExtPhoto[i]))
					{
						s_FileType = TYPE_PHOTO;
						break;
					}
				}
				//videos
				for (int i=0; i < s_ExtVideo.length; i++)
				{
					if (s_Extension.equalsIgnoreCase(s_ExtVideo[i]))
					{
						s_FileType = TYPE_VIDEO;
						break;
					}
				}
				//musiques
				for (int i=0; i < s_ExtMusic.length; i++)
				{
					if (s_Extension.equalsIgnoreCase(s_ExtMusic[i]))
					{
						s_FileType = TYPE_MUSIC;
						break;
					}
				}
			}
		}
				
		return s_FileType;
	}
	
}
