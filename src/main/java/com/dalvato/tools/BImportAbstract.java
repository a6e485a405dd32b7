package com.dalvato.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;

/**
 * Base for one import run. Subclasses supply getCount, startQuery and invokeImport. Every send
 * method does nothing when no listener was given.
 */
public abstract class BImportAbstract {

  private final static String TAG = "BImportAbstract - ";
  
  private static String PREFS_NAME = "ContactImportSettings";
  private static String CONTACT_IMPORT_FILTER_KEY = "ContactImportFilterKey";

  protected Context mContext = null;
  protected Cursor mCursor = null;
  protected ContactAccess mContactAccess = null;
  protected boolean mCanceled = false;
  protected boolean mImportInvoked = false;
  /**
   * Running total of treated items. Only sendProgress adds to it, and sendEnd, sendCurrentProgress
   * and getProgress all report it.
   */
  protected int miItemCountTreated = 0;

  private IImportListener mImportListener = null;

  /** interface pour les callback specifique au import */
  public static interface IImportListener {
    public void sendEnd(int count);
    public void sendCount(int iCount);
    public void sendEnd();
    public void sendText(int res);
    public void sendItemName(String itemName);
    public void sendProgress(int cpt);
  }

  /** interface pour les callback specifique au import pour la GUI */
  public static interface IImportUIListener {
    public void ImportEnd(int iCpt);
    public void ImportsetCount(int iCount);
    public void ImportStep();
    public void ImportIncrementProgressBy(int i);
    public void ImportsetText(int res);
    public void ImportsetItemName(String itemName);
  }

  /** définition du constructeur utilisé par toutes les import abstract */
  public BImportAbstract(Context a_Context, IImportListener a_ImportListener) {
    mContext = a_Context;
    mImportListener = a_ImportListener;
  }

  /**
   * Calls getCount on every call, so the listener gets the subclass's count as it is at that
   * moment.
   */
  public void sendCount() {
    if(mImportListener != null) {
      mImportListener.sendCount(getCount());
    }
  }

  public void sendEnd() {
    if(mImportListener != null) {
      mImportListener.sendEnd(miItemCountTreated);
    }
  }

  /** send the name of current treated item */
  protected void sendItemName(String a_ItemName) {
    if(mImportListener != null) {
      mImportListener.sendItemName(a_ItemName);
    }
  }

  /** donne au caller le string en cours/fin */
  protected void sendText(int a_Res) {
    if(mImportListener != null) {
      mImportListener.sendText(a_Res);
    }
  }

  /** send current progress value */
  public void sendCurrentProgress() {
    if(mImportListener != null) {
      mImportListener.sendProgress(miItemCountTreated);
    }
  }

  /** send progress */
  protected void sendProgress(int a_Progress) {
    // The total is updated before the listener is told. The listener gets only the increment,
    // while sendCurrentProgress sends the total: two calls with 5 send 5 and 5, and getProgress
    // then returns 10.
    miItemCountTreated += a_Progress;

    
    if(mImportListener != null) {
      mImportListener.sendProgress(a_Progress);
    }
  }

  /** get count */
  abstract public int getCount();

  /** au cas il y aurai eu besoin d'annuler l'import */
  public void cancel() {
    // Only sets the flag and stops nothing here. Its one effect in this class is that isRunning
    // turns false.
    mCanceled = true;
  }

  abstract public boolean startQuery();

  abstract public void invokeImport() throws InterruptedException;

  /** create contactAccess if necessary and return pointer */
  protected ContactAccess getContactAccess() {
    // Created on first use and reused on later calls.
    if (mContactAccess == null) {
      mContactAccess = ContactAccessFactory.create(mContext);
    }
    return mContactAccess;
  }

  /** Close cursor connexion if import was not lunch and an open DB object exist */
  public void close() {
    // Once mImportInvoked is true, close leaves the cursor open.
    if (mImportInvoked == false) {
      if (mCursor != null) {
        mCursor.close();
        mCursor = null;
      }
    }
  }

  public static int getContactImportFilter(Context a_Context) {
    // Mode 0 is the private preferences mode. Returns -1 when no filter was ever stored. Unlike
    // the setter, a null context is not checked.
    SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, 0);
    return settings.getInt(CONTACT_IMPORT_FILTER_KEY ,-1);
  }

  public static void setContactImportFilter(Context a_Context, int a_ImportFilter) {
    if (a_Context != null){
      SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, 0);
      SharedPreferences.Editor editor = settings.edit();
      editor.putInt(CONTACT_IMPORT_FILTER_KEY, a_ImportFilter);
      // Commit the edits
      editor.commit();  
    }
  }

  /** retourne le progress courant */
  public int getProgress() {
    return miItemCountTreated;
  }

  /** retourne l'etat de l'import (cancel ou pas) */
  public boolean isRunning() {
    // True only after mImportInvoked is set and before cancel. This class never sets
    // mImportInvoked, so subclasses must set it.
    return mImportInvoked && mCanceled == false;
  }

}
