package com.dalvato.service.application;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Helper methods to read and modify the application entries of the application provider.
 */

public class BApplication {

    private static final String TAG = "BApplication - ";

    /** Database interesting fields */
    public static final String[] APPLICATION_PROJECTION_COUNT = { 
        BaseColumns._ID
    };

    /**
     * @brief Get the Number of installable Application.
     * @param a_Context Application context used for request.
     * @return the number of installable applications, 0 in case of context null.
     */
    public static int getInstallableAppCount(final Context a_Context)
    {
        int icount;
        icount = 0;

        if (a_Context != null)
        {
            Cursor oCursor;

            // Counts rows with _status 2. deleteApplication sets exactly this value, so entries
            // marked deleted are the ones counted.
            oCursor =    a_Context.getContentResolver().query(Application.CONTENT_URI,
                    APPLICATION_PROJECTION_COUNT,
                    "_status=2",
                    null, null);

            if (oCursor != null)
            {
                // Only _id is projected, since just the row count is needed.
                icount = oCursor.getCount();
                oCursor.close();
            }
        }
        
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "getInstallableAppCount = " + icount);
        }

        return icount;
    }

    /**
     * @brief Get the number of Application in the database.
     * @param a_Context Application context used for request.
     * @return the number of applications, 0 in case of context null.
     */
    public static int getApplicationCount(final Context a_Context)
    {
        int icount;
        icount = 0;

        if (a_Context != null)
        {
            Cursor oCursor;

            oCursor =    a_Context.getContentResolver().query(Application.CONTENT_URI,
                    APPLICATION_PROJECTION_COUNT,
                    null, null, null);

            if (oCursor != null)
            {
                icount = oCursor.getCount();
                oCursor.close();
            }
        }
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "getApplicationCount = " + icount);
        }

        return icount;
    }

    /**
     * @brief Remove a reference.
     * @param a_Context Application context used for request.
     * @param a_Id      unique ID of the reference in the database.
     * @return the number of entry removed.
     */
    public static int removeReference(final Context a_Context,
            final long                          a_Id)
    {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "removeReference : a_Id = " + a_Id);
        }

        // Removes the row itself, unlike deleteApplication, which keeps it. The provider then
        // notifies the collection URI.
        return a_Context.getContentResolver().delete(ContentUris.withAppendedId(Application.CONTENT_URI, a_Id), null, null);
    }
    
    

    /**
     * @brief Remove references.
     * @param a_Context Application context used for request.
     * @param a_Ids      unique ID of the references in the database.
     * @return the number of entry removed.
     */
    protected static int removeReferences(final Context a_Context, final long[] a_Ids)
    {
        int    i    = 0;
        String    where = null;
        StringBuilder whereBuilder = new StringBuilder();

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "deleteApplications ");
        }

        // The ids become one delete, for example "_id=3 OR _id=8". The values are longs, so no
        // quoting is needed.
        for (long id : a_Ids)
        {
            if (whereBuilder.length() > 0) {
                whereBuilder.append( " OR ");
            }

            whereBuilder.append(BaseColumns._ID);
            whereBuilder.append("=");
            whereBuilder.append(id);
        }
        
        // An empty id array sends no request and returns 0.
        if (whereBuilder.length() > 0) {
            where = whereBuilder.toString();
            
            return a_Context.getContentResolver().delete(Application.CONTENT_URI, where, null);
        }

        return i;
    }

    /**
     * @brief Search an existing reference to the application in the database.
     * @param a_Context Application context used for request.
     * @param a_ApplicationPackName Application ID.
     * @return true or false.
     */
    public static boolean isApplicationExist(final Context  a_Context,
            final String                                    a_ApplicationPackName)
    {
        boolean        exist;
        Cursor        cur;

        exist        = false;

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "isApplicationExist");
        }

        // The package name is bound as an argument instead of being concatenated into the
        // selection.
        cur = a_Context.getContentResolver().query(Application.CONTENT_URI,
                APPLICATION_PROJECTION_COUNT,
                "_packagename=?", 
                new String[] {a_ApplicationPackName}, null);

        if (cur != null)
        {
            // Any number of matching rows counts as existing.
            if (cur.getCount() > 0) {
                // Application already exist
                exist = true;
            }
            else {
                exist = false;
            }
            cur.close();
        }

        return exist;
    }

    /**
     * @brief Insert new entry into the database.
     * @param a_Context Application context used for request.
     * @param a_ApplicationPackName Application ID.
     * @param a_ApplicationName     Application Alias.
     * @param a_ApplicationIcon     Icon.
     * @param a_Version             Application Version.
     * @param a_InstallationDate    Installation Date.
     * @param a_Status              Status.
     * @return new Uri
     */
    public static Uri newApplication(final Context    a_Context,
            final String                            a_ApplicationPackName,
            final String                            a_ApplicationName,
            final byte[]                            a_ApplicationIcon,
            final int                                a_Version,
            final long                                a_InstallationDate,
            final int                                a_Status)
    {
        ContentValues values;
        Uri            updatedEntry = null;

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "newApplication");
        }

        // _favorite is not set here. The provider derives it from _packagename on insert and also
        // stamps the modification date, because the URI has no modified parameter.
        values        = new ContentValues(6);

        values.put("_packagename", a_ApplicationPackName);
        values.put("_name", a_ApplicationName);
        values.put("_status", a_Status);

        // The icon is set to NULL explicitly so the column is present either way.
        if (a_ApplicationIcon == null) {
            values.putNull("_icon");
        }
        else {
            values.put("_icon", a_ApplicationIcon);
        }
        values.put("_version", a_Version);
        values.put("_installdate", a_InstallationDate);
        updatedEntry = a_Context.getContentResolver().insert(Application.CONTENT_URI, values);

        return updatedEntry;
    }

    /**
     * @brief Update an application.
     * @param a_Context Application context used for request.
     * @param a_ApplicationPackName Application ID.
     * @param a_ApplicationName     Application Alias.
     * @param a_ApplicationIcon     Icon.
     * @param a_Version             Application Version.
     * @param a_Status              Status.
     * @param a_UpdateModificationDate
     * @return Number of updated entry in the database.
     */
    public static int updateApplication(final Context    a_Context,
            final String                                a_ApplicationPackName,
            final String                                a_ApplicationName,
            final byte[]                                a_ApplicationIcon,
            final int                                    a_Version,
            final int                                    a_Status,
            final boolean                               a_UpdateModificationDate)
    {
        int                updatedEntries = 0;
        ContentValues    values;

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "updateApplication : appId = " + a_ApplicationPackName);
        }

        values = new ContentValues(4);

        values.put("_name", a_ApplicationName);
        values.put("_status", a_Status);
        // Setting status 1 also clears the installing flag in the same update.
        if (a_Status == 1) {
            values.put("_installing", 0);
        }
        // A null icon overwrites any stored icon with NULL.
        values.put("_icon", a_ApplicationIcon);
        values.put("_version", a_Version);

        // Every row with this package name is updated. Because _packagename is not in the values,
        // the provider does not recompute _favorite here.
        updatedEntries = a_Context.getContentResolver().
                update(ApplicationProvider.appendModified(Application.CONTENT_URI, a_UpdateModificationDate),
                        values,
                        "_packagename=?",                      // selection
                        new String[] { a_ApplicationPackName });    // args

        return updatedEntries;
    }

    /**
     * @brief Delete an application.
     * This method only updates the status of the entry.
     * @param a_Context Application context used for request.
     * @param a_ApplicationPackName    Application ID.
     * @param a_UpdateModificationDate
     * @return Number of updated entry in the database.
     */
    public static int deleteApplication(final Context a_Context,
            final String                            a_ApplicationPackName,
            final boolean                           a_UpdateModificationDate)
    {
        int                updatedEntries = 0;
        ContentValues    values;

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "deleteApplication : appId = " + a_ApplicationPackName);
        }

        values = new ContentValues(1);
        // This is a soft delete: the row stays with status 2, which getInstallableAppCount counts.
        values.put("_status", 2);

        updatedEntries = a_Context.getContentResolver().
                update(ApplicationProvider.appendModified(Application.CONTENT_URI, a_UpdateModificationDate),
                        values,
                        "_packagename=?",
                        new String[] { a_ApplicationPackName });
        return updatedEntries;
    }

    /**
     * @brief Update Application status.
     * @param a_Context                Application context used for request.
     * @param a_ApplicationPackName    Application Name.
     * @param a_Status                 Status.
     * @param a_UpdateModificationDate
     * @return Number of updated entry in the database.
     */
    public static int updateApplicationStatus(
            final Context    a_Context,
            final String    a_ApplicationPackName,
            final int        a_Status,
            final boolean   a_UpdateModificationDate)
    {
        int                updatedEntries    = 0;
        ContentValues    values;

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "updateApplicationStatus : appId = " + a_ApplicationPackName);
        }

        values = new ContentValues(1);
        values.put("_status", a_Status);
        // Setting status 1 also clears the installing flag in the same update.
        if (a_Status == 1) {
            values.put("_installing", 0);
        }

        updatedEntries = a_Context.getContentResolver().
                update(ApplicationProvider.appendModified(Application.CONTENT_URI, a_UpdateModificationDate),
                        values,
                        "_packagename=?",
                        new String[] { a_ApplicationPackName });

        return updatedEntries;
    }

    /**
     * @brief Mark the application as being installed.
     * @param a_Context                Application context used for request.
     * @param a_ApplicationPackName    Application Name.
     * @return the number of entry updated with information
     */
    public static int setApplicationInstalling(
            final Context a_Context,
            final String a_ApplicationPackName)
    {
        int                updatedEntries    = 0;
        ContentValues    values;

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "setApplicationInstalling : appId = " + a_ApplicationPackName);
        }

        values = new ContentValues(1);
        values.put("_installing", 1);

        updatedEntries = a_Context.getContentResolver().
                update(ApplicationProvider.appendModified(Application.CONTENT_URI, false),
                        values,
                        "_packagename=?",
                        new String[] { a_ApplicationPackName });

        return updatedEntries;
    }

    /**
     * @brief reset the installing flag of all applications.
     * @param a_Context                Application context used for request.
     * @return the number of entry updated with information
     */
    public static int resetApplicationInternalStatus(final Context a_Context)
    {
        int                updatedEntries    = 0;
        ContentValues    values;

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "resetApplicationInternalStatus");
        }

        values = new ContentValues(1);
        values.put("_installing", 0);

        // A null selection resets _installing on every row.
        updatedEntries = a_Context.getContentResolver().
                update(ApplicationProvider.appendModified(Application.CONTENT_URI, false),
                        values,
                        null,
                        null);

        return updatedEntries;
    }
}
