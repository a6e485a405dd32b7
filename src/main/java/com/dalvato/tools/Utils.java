package com.dalvato.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalvato.app.AppConfig;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utils
{
	/**
	 * Tag for logs
	 */
	private static final String TAG = "Utils - ";
	
  /**
   * Return the os version as an integer
   * @return version of the os
   */
  public static int getOsVersion()
  {
    if(AppConfig.DEBUG) { Log.d("PHONEBACKUP", "RELEASE = " + Build.VERSION.RELEASE);}
    // SDK is the API level as a string. parseInt throws NumberFormatException if it is not
    // numeric.
    return(Integer.parseInt(Build.VERSION.SDK));
  }

  /**
   * Registers a receiver of the app's own broadcasts. From Android 13, where the flag exists, it
   * is registered as not exported, so that other apps can't send to it.
   */
  public static void registerReceiverNotExported(Context a_Context, BroadcastReceiver a_Receiver, IntentFilter a_Filter)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    {
      a_Context.registerReceiver(a_Receiver, a_Filter, Context.RECEIVER_NOT_EXPORTED);
    }
    else
    {
      a_Context.registerReceiver(a_Receiver, a_Filter);
    }
  }
  
  /**
   * Indicates if this phone is an HTC Sense or not
   */
  private static boolean isHtcSense = false;

  /**
   *  indicates if we have already checked the HTC Sense state
   */
  private static boolean isCheckDone = false;

  /**
   * Indicates if this phone is an HTC Sense or not
   *
   * @param a_Context
   *            The application context
   *
   * @return <code>true</code> if the phone is an HTC sense, <code>false</code>
   *         otherwise
   */
  public static boolean isHtcSensePhone(Context a_Context)
  {

    // The flag is set before the lookup, and the result is cached in statics. Later calls never
    // query again, even with a different context.
    if (!isCheckDone)
    {
      isCheckDone = true;
      // The phone counts as HTC Sense only if the package "com.htc.launcher" is installed.
      // Otherwise getPackageInfo throws NameNotFoundException.
      PackageManager packagemanager = a_Context.getPackageManager();
      try {
        packagemanager.
                getPackageInfo("com.htc.launcher", 0); //$NON-NLS-1$
        isHtcSense = true;
      }
      catch (PackageManager.NameNotFoundException e)
      {
        isHtcSense = false;
      }
    }
    return isHtcSense;
  }

  /**
   * Create a new instance for the share dclass name. Do an appropriate logging.
   * 
   * @param a_ClassName
   *          The name of the class to instantiate
   * 
   * @return An object implementing the specified class or <code>null</code> if
   *         an error occured
   */
  public static Object createInstance(String a_ClassName)
  {
    Object o = null;
    Class<?> c = null;
    try
    {
      // Prefers the thread's context loader and falls back to the system loader. Returns null if
      // neither exists.
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      if (cl == null)
      {
        cl = ClassLoader.getSystemClassLoader();
      }

      if (cl == null)
      {
        if (AppConfig.DEBUG)
        { 
          Log.v("PHONEBACKUP", "Classloader is null");
        }
        return o;
      }

      c = cl.loadClass(a_ClassName);
    }
    catch (ClassNotFoundException exClassNotFound)
    {
      if (AppConfig.DEBUG)
      { 
        Log.v("PHONEBACKUP", "ClassNotFoundException : " + exClassNotFound.getMessage());
      }
      return o;
    }

    try
    {
      // Needs an accessible no-arg constructor. Instantiation and access failures are logged in
      // debug only and give null.
      o = c.newInstance();
    }
    catch (InstantiationException exInstantiation)
    {
      if (AppConfig.DEBUG)
      { 
        Log.v("PHONEBACKUP", "InstantiationException : " + exInstantiation.getMessage());
      }
    }
    catch (IllegalAccessException exIllegalAccess)
    {
      if (AppConfig.DEBUG)
      { 
        Log.v("PHONEBACKUP", "IllegalAccessException : " + exIllegalAccess.getMessage());
      }
    }
    return o;
  }
  
  /**
   * Formats a timestamp to the UTC format.
   * 
   * @param a_Time
   *            the timestamp to format
   * @param a_TimeZone
   *            the TimeZone
   * @return the UTC form.
   */
  public static String toUtc(long a_Time, TimeZone a_TimeZone)
  {
    // 'T' and 'Z' are literals, so the Z suffix is written whatever zone is used. Output is always
    // 16 chars.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'"); //$NON-NLS-1$
    if (a_TimeZone != null)
    {
      sdf.setTimeZone(a_TimeZone);
    }
    else
    {
      sdf.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$      
    }
    
    return sdf.format(new Date(a_Time));
  }

  /**
   * Return a date form an UTC value
   * 
   * @param a_Utc
   *            The utc date
   * @return The date parsed from the UTC date
   */
  public static Date toDate(String a_Utc)
  {
    return toDate(a_Utc, null);
  }

  /**
   * Return a date form an UTC value
   * 
   * @param a_Utc
   *            The utc date
   * @param a_TimeZone
   *            The time zone required
   * 
   * @return The date parsed from the UTC date
   */
  public static Date toDate(String a_Utc, TimeZone a_TimeZone)
  {
    Date ret = null;
    if (a_Utc != null)
    {
      SimpleDateFormat sdf = null;
      // An 8-char value is a date only and is always read in GMT, ignoring a_TimeZone. 15 chars
      // means no Z suffix. Any other length is parsed with the Z pattern.
      if (a_Utc.length() == 8)
      {
        sdf = new SimpleDateFormat("yyyyMMdd"); //$NON-NLS-1$
        a_TimeZone = null;
      }
      else if (a_Utc.length() == 15)
      {
        sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss"); //$NON-NLS-1$
      }
      else
      {
        sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'"); //$NON-NLS-1$
      }
      if (a_TimeZone != null)
      {
        sdf.setTimeZone(a_TimeZone);
      }
      else
      {
        sdf.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
      }

      // A ParseException is swallowed, so bad input gives null, the same as null input.
      try
      {
        ret = sdf.parse(a_Utc);
      }
      catch (ParseException ex)
      {
      }
    }
    return ret;
  }
  
  /**
   * Formats a timestamp to the UTC format.
   * 
   * @param a_Time
   *            the timestamp to format
   * @return the UTC form. (GMT time zone).
   */
  public static String toUtc(long a_Time)
  {
    return toUtc(a_Time, null);
  }
  
  /**
   * Show the android keyboard
   * @param context context
   * @param view view which have the focus
   */
  public static void showKeyBoard(Context context, View view)
  {
    try
    {
      // Failures are swallowed and only logged in debug, so callers never see an exception.
      if(context != null && view != null)
      {
        InputMethodManager inputMgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.showSoftInput(view,0);
      }
    }
    catch(Exception ex)
    {
      if (AppConfig.DEBUG)
      { 
        Log.v("PHONEBACKUP", "Utils - search", ex);
      }
    }
  }
  
  /**
   * Hide android keyboard
   * @param context the context
   * @param view the view which have the focus
   */
  public static void hideKeyBoard(Context context, View view)
  {
    try
    {
      if(context != null && view != null)
      {
        InputMethodManager inputMgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs the focused view's window token, not the view itself.
        inputMgr.hideSoftInputFromWindow(view.getWindowToken(),0);
      }  
    }
    catch(Exception ex)
    {
      if (AppConfig.DEBUG)
      { 
        Log.v("PHONEBACKUP", "Utils - search", ex);
      }
    }        
  }
  
  /**
   * Dump a hprof file of the application on the SDCard
   */
  public static void dumpHprofDataToSd()
  {
    /* calculate the dump file path */
    File f = new File(Environment.getExternalStorageDirectory(),
        "" + (System.currentTimeMillis())); //$NON-NLS-1$
    // The file is named after the current time in milliseconds and placed in the root of external
    // storage.
    String filename = f.getAbsolutePath() + ".hprof"; //$NON-NLS-1$
    /* dump */
    Log.w("PHONEBACKUP", TAG + "Dumping the heap to " + filename); //$NON-NLS-1$
    try
    {
      Debug.dumpHprofData(filename);
    }
    catch (IOException e)
    {
      Log.e("PHONEBACKUP", TAG + "Cannot dump the heap", e); //$NON-NLS-1$
    }
  }
  
  /**
   * test if this is the string is an email adr.
   * @param a_Str the string to test
   * @return true if this is an email adr.
   */
  public static boolean isEmailAdr(String a_Str)
  {
	  /* logging */
	  if (AppConfig.DEBUG)
	  {
	    Log.d("PHONEBACKUP", TAG + "isEmailAdr = " + a_Str); //$NON-NLS-1$
	  }
	  boolean ret = false;
	  // Null or empty gives false. Otherwise the only test is the presence of '@'.
	  if (!TextUtils.isEmpty(a_Str))
	  {
		  if (a_Str.contains("@"))
		  {
			  if (AppConfig.DEBUG)
			  {
			    Log.d("PHONEBACKUP", TAG + "isEmailAdr this is a email adr"); //$NON-NLS-1$
			  }
			  return true;
		  }
	  }
	  else
	  {
		  if (AppConfig.DEBUG)
		  {
		    Log.d("PHONEBACKUP", TAG + "isEmailAdr empty"); //$NON-NLS-1$
		  }
	  }
	  
	  /* logging */
	  if (AppConfig.DEBUG)
	  {
	    Log.d("PHONEBACKUP", TAG + "isEmailAdr return true"); //$NON-NLS-1$
	  }
	  return ret;
  }

}
