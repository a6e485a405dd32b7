package com.dalvato.tools;

import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Cursor tools class.
 */
public class CursorTools {

  
  private final static String TAG = "CursorTools - ";

  
  /**
   * <li> Position le cursor sur la premire position </li>
   * <li> Verifie que le curseur d'entrees de phone service valide </li>
   * @param   a_Cursor : curseur de base de d'informatins de phone service
   * @return  true si le curseur n'est pas null et si qu'il peut se positionner au premier lment, false sinon
   */
  public static boolean checkCursor(Cursor a_Cursor) {
    boolean lRet = false;

    if(a_Cursor == null) {
      if(AppConfig.DEBUG) {
        Log.e("PHONEBACKUP", TAG + "invalid cursor: ");
      }
    } else if(a_Cursor.getCount() > 0)  {
      if(!a_Cursor.moveToFirst()) {
        if(AppConfig.DEBUG) {
          Log.e("PHONEBACKUP", TAG + "invalid cursor: ");
        }

        a_Cursor.close();
      } else {
        lRet = true;
      }
    } else {
      if(AppConfig.DEBUG) {
        Log.e("PHONEBACKUP", TAG + "invalid uri: ");
      }
      
      a_Cursor.close();
    }

    return lRet;
  }

  
  /**
   * <li> Place le cursor sur la premire posiotion </li>
   * <li> Recupere la valeur a un dcalage specifie </li>
   * <li> Ferme le curseur </li>
   * <li> Return -1 if cursor has no first element, or field is null </li>
   * @param   a_Cursor : curseur de base de d'informatins de phone service
   * @param   a_columnIndex : index de l'attribut des information
   */
  public static int getFirstIntAndClose(Cursor a_Cursor, int a_columnIndex) {
    int lRet = -1;

    if(a_Cursor == null) {
      if(AppConfig.DEBUG) {
        Log.e("PHONEBACKUP", TAG + "invalid cursor: ");
      }
    } else  {
      try {
        if(a_Cursor.moveToFirst() && !a_Cursor.isNull(a_columnIndex)) {
          lRet = a_Cursor.getInt(a_columnIndex);
        }
      } finally {
        a_Cursor.close();
      }
    }

    return lRet;
  }

  
  /**
   * <li> Place le cursor sur la premire posiotion </li>
   * <li> Recupere la valeur a un dcalage specifie </li>
   * <li> Ferme le curseur </li>
   * <li> Return -1 if cursor has no first element, or field is null </li>
   * @param   a_Cursor : curseur de base de d'informatins de phone service
   * @param   a_columnIndex : index de l'attribut des information
   */
  public static long getFirstLongAndClose(Cursor a_Cursor, int a_columnIndex) {
    long lRet = -1;

    try {
      if(a_Cursor.moveToFirst() && !a_Cursor.isNull(a_columnIndex)) {
        lRet = a_Cursor.getLong(a_columnIndex);
      }
    } finally {
      a_Cursor.close();
    }

    return lRet;
  }
    
  
  /**
   * <li> Place le cursor sur la premire posiotion </li>
   * <li> Recupere la valeur a un dcalage specifie </li>
   * <li> Ferme le curseur </li>
   * <li> Return null if cursor has no first element, or field is null </li>
   * @param   a_Cursor : curseur de base de d'informatins de phone service
   * @param   a_columnIndex : index de l'attribut des information
   */
  public static byte[] getFirstBlobAndClose(Cursor a_Cursor, int a_columnIndex) {
    // Also used for text columns; a null column and an empty cursor both give null.
    byte[] lRet = null;

    try {
      if(a_Cursor.moveToFirst() && !a_Cursor.isNull(a_columnIndex)) {
        lRet = a_Cursor.getBlob(a_columnIndex);
      }
    } finally {
      a_Cursor.close();
    }

    return lRet;
  }
  
  
  /**
   * <li> Place le cursor sur la premire posiotion </li>
   * <li> Recupere la valeur a un dcalage specifie </li>
   * <li> Ferme le curseur </li>
   * <li> Return null if cursor has no first element, or field is null </li>
   * @param   a_Cursor : curseur de base de d'informatins de phone service
   * @param   a_columnIndex : index de l'attribut des information
   */
  public static String getFirstStringAndClose(Cursor a_Cursor, int a_columnIndex) {
    String lRet = null;

    try {
      if(a_Cursor.moveToFirst() && !a_Cursor.isNull(a_columnIndex)) {
        lRet = a_Cursor.getString(a_columnIndex);
      }
    } finally {
      a_Cursor.close();
    }

    return lRet;
  }

  /**
   * Reads the current row without moving the cursor. aValue is returned only when the column is
   * null.
   */
  public static long getLong(Cursor cursor, int columnIndex, long aValue) {
    if (!cursor.isNull(columnIndex)) {
      return cursor.getLong(columnIndex);
    }
    else {
      return aValue;
    }
  }
  
  public static int getInt(Cursor cursor, int columnIndex, int aValue) {
    if (!cursor.isNull(columnIndex)) {
      return cursor.getInt(columnIndex);
    }
    else {
      return aValue;
    }
  }
  
}
