package com.dalvato.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccess.ContactField;
import com.dalvato.contact.ContactAccess.ContactFieldsIterator;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Tools to work with contact photos
 */
public class ContactPhotoTools {

  private static final String TAG = "ContactPhotoTools - ";
  
  /*+
   *-------------------------------------------------------------------------
   *                         Tools
   *-------------------------------------------------------------------------
   */
  protected static final int PHOTO_SMALL_WIDTH = 60;
  protected static final int PHOTO_SMALL_HEIGHT = 60;
    
  /**
   * Writes data into the first photo field of the raw contact found for contactId. a_Context is
   * used only to resolve the handle, and contactAccess does the write.
   */
  public static void setContactPhoto(Context a_Context, ContactAccess contactAccess, long contactId, byte[] data) {
    ContactField contactField = new ContactField();
    // 256: photo field
    contactField.Kind = 256;
    
    ContactHandle contactHandle = ContactAccessFactory.create(a_Context, contactId);
    contactField.RawContactId = contactHandle.RawContactId;
    
    contactField.Blob = data;
    contactAccess.updateFirstField(contactField);
  }

  /**
   * Returns a default photo (small or large)
   * @param a_Context
   * @param a_Large
   * @return
   */
  public static Bitmap getDefaultPhoto(Context a_Context, boolean a_Large) {
    Bitmap lDefaultPhoto;

    // Both branches decode the same drawable, so the default image's size does not depend on
    // a_Large.
    if (a_Large == true) {
      lDefaultPhoto = getDefaultPhotoMan(a_Context);
    }
    else {
      lDefaultPhoto = getDefaultPhotoManThumbnail(a_Context);
    }

    return lDefaultPhoto;
  }

  public static Bitmap getDefaultPhotoManThumbnail(Context a_Context){
	  // TODO: peu importe le sexe, on affiche le man
	  InputStream is = a_Context.getResources().openRawResource(R.drawable.man_photo);
	  return BitmapFactory.decodeStream(is);
  }

  public static Bitmap getDefaultPhotoMan(Context a_Context){
	  // TODO: peu importe le sexe, on affiche le man
	  InputStream is = a_Context.getResources().openRawResource(R.drawable.man_photo);
	  return BitmapFactory.decodeStream(is);
  }

  /**
   * Load the photo for one contact either a large or small photo
   * @param a_Context
   * @param a_ContactUri
   * @param a_Large
   * @return
   */
  @Deprecated
  private static Bitmap loadPhoto(Context a_Context, Uri a_ContactUri, boolean a_Large, boolean a_NullIfEmpty) {
    Bitmap lPhoto = loadPhotoCustom(a_Context, a_ContactUri, a_Large);
    
    // a_NullIfEmpty lets the caller tell "no photo" apart from the default image.
    if (lPhoto == null) {
      if (a_NullIfEmpty) {
        lPhoto = null;
      }
      else {
        lPhoto = getDefaultPhoto(a_Context, a_Large);
      }
    }
    
    return lPhoto;
  }

  /**
   * Load the photo for one contact either a large or small photo
   * @param a_Context
   * @param a_ContactHandle
   * @param a_Large
   * @return
   */
  private static Bitmap loadPhoto(Context a_Context, ContactHandle a_ContactHandle, boolean a_Large, boolean a_NullIfEmpty) {
    Bitmap lPhoto = loadPhotoCustom(a_Context, a_ContactHandle, a_Large);
    
    if (lPhoto == null) {
      if (a_NullIfEmpty) {
        lPhoto = null;
      }
      else {
        lPhoto = getDefaultPhoto(a_Context, a_Large);
      }
    }
    
    return lPhoto;
  }

  /**
   * Load custom the photo for one contact either a large or small photo 
   * @param a_Context
   * @param a_ContactUri
   * @param a_Large
   * @return
   */
  @Deprecated
  private static Bitmap loadPhotoCustom(Context a_Context, Uri a_ContactUri, boolean a_Large) {
    Bitmap lPhoto = null;

    ContactAccess lCAccess = ContactAccessFactory.create(a_Context);
    // The contact id is the URI's last path segment. A non-numeric segment makes Long.valueOf
    // throw NumberFormatException.
    ContactFieldsIterator lFIter = lCAccess.getFields(ContactAccessFactory.create(Long.valueOf(a_ContactUri.getLastPathSegment())), 256L);
    if(lFIter != null) {
      ContactField lCField = lFIter.next();

      // look for picture type
      while (lCField != null && lCField.Kind != 256) {
        lCField = lFIter.next();
      }

      if(lCField != null && lCField.Blob != null) {
        InputStream lIPhoto = new ByteArrayInputStream(lCField.Blob);
        lPhoto = BitmapFactory.decodeStream(lIPhoto);

        // resize if small picture necessary
        if(lPhoto != null && a_Large == false) {
          // Scaled to exactly 60x60 whatever the aspect ratio, so a 120x80 photo comes out
          // stretched.
          lPhoto = Bitmap.createScaledBitmap(lPhoto, PHOTO_SMALL_WIDTH, PHOTO_SMALL_HEIGHT, false);
        }
      }
      lFIter.close();
    }

    return lPhoto;
  }


  private static Bitmap loadPhotoCustom(Context a_Context, ContactHandle a_ContactHandle, boolean a_Large) {
    Bitmap lPhoto = null;

    ContactAccess lCAccess = ContactAccessFactory.create(a_Context);
    ContactFieldsIterator lFIter = lCAccess.getFields(a_ContactHandle, 256L);
    if(lFIter != null) {
      ContactField lCField = lFIter.next();

      // look for picture type
      while (lCField != null && lCField.Kind != 256) {
        lCField = lFIter.next();
      }

      // The iterator is closed even when decoding fails. An OutOfMemoryError yields null, which
      // loadPhoto treats as "no photo".
      try {
        if(lCField != null && lCField.Blob != null) {
          InputStream lIPhoto = new ByteArrayInputStream(lCField.Blob);
          lPhoto = BitmapFactory.decodeStream(lIPhoto);
  
          // resize if small picture necessary
          if(lPhoto != null && a_Large == false) {
            lPhoto = Bitmap.createScaledBitmap(lPhoto, PHOTO_SMALL_WIDTH, PHOTO_SMALL_HEIGHT, false);
          }
        }
        
      } catch (OutOfMemoryError lEr) {
        if(AppConfig.DEBUG) {
          Log.d("PHONEBACKUP", TAG + "OutOfMemoryError can not decode contact photo", lEr);
        }
        
      } finally {
        lFIter.close();
      }
    }

    return lPhoto;
  }

  /**
   * Get the bmp for one contact either a large or small
   * if no photo return the default bmp, or null if a_NullIfEmpty is set
   * @param a_Context
   * @param a_bLarge boolean to define photo size needed
   * @param a_ContactUri to fetch
   * @return Bitmap
   */
  @Deprecated
  public static synchronized Bitmap getPhoto(Context a_Context, Uri a_ContactUri, boolean a_bLarge, boolean a_NullIfEmpty) {
    return loadPhoto(a_Context, a_ContactUri, a_bLarge, a_NullIfEmpty);
  }

  /**
   * Get the bmp for one contact either a large or small
   * if no photo return the default bmp, or null if a_NullIfEmpty is set
   * @param a_Context
   * @param a_bLarge boolean to define photo size needed
   * @param a_ContactHandle to fetch
   * @return Bitmap
   */
  public static synchronized Bitmap getPhoto(Context a_Context, ContactHandle a_ContactHandle, boolean a_bLarge, boolean a_NullIfEmpty) {
    return loadPhoto(a_Context, a_ContactHandle, a_bLarge, a_NullIfEmpty);
  }
  
  /**
   * Get a contact photo as an array of bytes
   * @param a_Context
   * @param a_ContactAccess
   * @param contactId
   * @return
   */
  public static byte[] getContactPhotoAsByteArray(Context a_Context, ContactAccess a_ContactAccess, long contactId) {
    return getContactPhotoAsByteArray(a_ContactAccess, ContactAccessFactory.create(a_Context, contactId));
  }

  /**
   * Get a contact photo as an array of bytes
   * @param a_ContactAccess
   * @param a_ContactHandle
   * @return
   */
  public static byte[] getContactPhotoAsByteArray(ContactAccess a_ContactAccess, ContactHandle a_ContactHandle) {
    byte[] data = null;
    ContactFieldsIterator fieldsIterator = a_ContactAccess.getAllFields(a_ContactHandle, 256L, null);
    try {
      if (fieldsIterator.hasNext()) {
        ContactField contactField = fieldsIterator.next();
        data = contactField.Blob;
      }
    } finally {
      if (fieldsIterator != null) {
        fieldsIterator.close();
      }
    }
    return data;
  }
  
  /**
   * Get a contact photo as a Bitmap from his id photo
   * @param a_ContactAccess
   * @param a_photoId
   * @param options
   * @return
   */
  public static Bitmap getContactPhotoAsBitmapFromPhotoId(ContactAccess a_ContactAccess, long a_photoId, BitmapFactory.Options options) {
    Bitmap photoBm = null;
    // options are passed straight to the decoder, so the caller controls sampling. Missing photo
    // data yields null.
    byte[] photoData = a_ContactAccess.getPhotoData(a_photoId);
    if(photoData != null) {
      photoBm = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);
    }
    return photoBm;
  }

}
