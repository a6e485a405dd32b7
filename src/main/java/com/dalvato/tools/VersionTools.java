package com.dalvato.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Tools to handle version of the application
 * 
 */
public class VersionTools
{
  /**
   * Get the version code of the applicaiton
   * 
   * @param a_Context
   *            The current application context
   * @return The version code of the application
   */
  public static String getVersionCode(Context a_Context)
  {
    // Stays empty if the package is not found, so callers get "" rather than null.
    String versionCode = ""; //$NON-NLS-1$
    PackageManager pm = a_Context.getPackageManager();
    PackageInfo pi = null;
    try
    {
      pi = pm.getPackageInfo(a_Context.getPackageName(), 0);
      versionCode = Integer.toString(pi.versionCode);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
    }

    return versionCode;
  }

  /**
   * Get the version name of the application
   * 
   * @param a_Context
   *            The current application context
   * @return The version name of the application
   */
  public static String getVersionName(Object a_Context)
  {
    String versionName = ""; //$NON-NLS-1$
    // a_Context must be a Context, or the cast throws ClassCastException. versionName is null when
    // the package declares none.
    PackageManager pm = ((Context) a_Context).getPackageManager();
    PackageInfo pi = null;
    try
    {
      pi = pm.getPackageInfo(((Context) a_Context).getPackageName(), 0);
      versionName = pi.versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
    }

    return versionName;
  }
}
