package com.dalvato.service.application;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * @class ApplicationProvider
 * @brief ContentProvider to access application data
 */
public class ApplicationProvider extends BAbstractDatabaseComponent {

    /*********************
     * Class Constants ***
     *********************/
    /** Identifier Provider */
    public static String PROVIDER_ID = "applications";

    /** Version of the current ApplicationProvider */
    public static int PROVIDER_VERSION = 1;

    /*********************
     * Global Constants ***
     *********************/
    /** Application diff for all application info */
    protected static final int APPLICATION    = 100;
    /** Application diff for one application info */
    protected static final int APPLICATION_ID = 101;

    /*********************
     * Class Attributes ***
     *********************/
    /** Tag used for logging messages */
    private static final String TAG = "applicationprovider - ";

    /** Uri matcher use to define information data type */
    protected static final UriMatcher URL_MATCHER;   
    
    /** Query parameter telling whether the modification date must be updated */
    public static final String MODIFIED_QUERY_PARAMETER = "modified";

    /**
     * Uri matcher initialization
     */
    static {
        // Registers two paths under the same authority: applications/application for the whole
        // table and applications/application/# for one row. The # wildcard matches digits only.
        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        // Application Matcher
        URL_MATCHER.addURI("com.dalvato.phonebackup.provider",
                new StringBuilder(PROVIDER_ID).append("/").append("application").toString(),
                APPLICATION);

        // Application ID Matcher
        URL_MATCHER.addURI("com.dalvato.phonebackup.provider",
                new StringBuilder(PROVIDER_ID).append("/").append("application").append("/#").toString(),
                APPLICATION_ID);
    }

    /*******************
     * Implementation ***
     *******************/

    /**
     * Get the provider identifier
     * 
     * @return Provider identifier
     */
    @Override
    public String getProviderId() {
        return PROVIDER_ID;
    }

    /**
     * Get the provider version
     * 
     * @return Provider version
     */
    @Override
    public int getProviderVersion() {
        return PROVIDER_VERSION;
    }

    /**
     * define the favorite value
     * @param a_PackageName the package name of the application 
     * @return the favorite value
     */
    private int getFavoriteValue(String a_PackageName) {
        int favorite = 0;

        if ((a_PackageName != null)                      &&
                BApplicationManager.isFavoriteApp(a_PackageName))
        {
            favorite = 1;
        }
        
        return favorite;
    }

    /**
     * This method is called when a query is made
     * 
     * @param a_Url
     *            Provider URL
     * @param a_Projection
     *            Data to return
     * @param a_Selection
     *            Selection filter
     * @param a_SelectionArgs
     *            Selection args
     * @param a_Sort
     *            Result sort method
     * @return Data matching pojection, selection and args
     */
    public Cursor dbQuery(final Uri a_Url, 
            final String[] a_Projection,
            final String a_Selection, 
            final String[] a_SelectionArgs,
            final String a_Sort)
    {
        SQLiteQueryBuilder qb;
        SQLiteDatabase db;
        Cursor c;
        String orderBy;
        Uri uriNotify;

        // Construct the query builder
        qb = new SQLiteQueryBuilder();

        // Set table to query
        uriNotify   = null;
        db          = _openHelper.getReadableDatabase();
        switch (URL_MATCHER.match(a_Url))
        {
        case APPLICATION_ID:
            qb.setTables(getTableName(a_Url));

            // For applications/application/7 the segments are [applications, application, 7], so
            // the size is 3 and _id=7 is appended. The matcher's # guarantees the value is
            // numeric.
            if (a_Url.getPathSegments().size() > 2)
            {
                qb.appendWhere(new StringBuilder(BaseColumns._ID).append("=").append(a_Url.getLastPathSegment())
                        .toString());
            }
            else
            {
                qb.appendWhere(new StringBuilder(BaseColumns._ID)
                .append("=").append(a_Url.getPathSegments().get(1)).toString());
            }
            uriNotify = a_Url;
            break;

        // Unmatched URIs also land here, and getTableName then throws IllegalArgumentException.
        default:
            qb.setTables(getTableName(a_Url));
            uriNotify = a_Url;
            break;
        }

        // Set request sort order
        if (TextUtils.isEmpty(a_Sort)) {
            // The default order puts higher _status first, then sorts by name using the device's
            // localized collation.
            orderBy = getDefaultSortOrder(a_Url);
        }
        else {
            orderBy = a_Sort;
        }
        
        c = qb.query(db,
                a_Projection, 
                a_Selection, 
                a_SelectionArgs,
                null, 
                null, 
                orderBy);

        // The cursor watches the queried URI so sendNotify on it refreshes observers.
        if ((c != null) && (uriNotify != null)) {
            // Tell the cursor what uri to watch, so it knows when its source
            // data changes
            c.setNotificationUri(getContext().getContentResolver(), uriNotify);
        }
        else {
            Log.e("ERROR", "InfoProvider dbQuery cursor NULL");
        }
        
        return c;
    }

    /**
     * This method is called when a delete is made
     * 
     * @param a_Uri
     *            Provider URL
     * @param a_Where
     *            Delete filter
     * @param a_WhereArgs
     *            Selection args
     * @return Number of deleted entries
     */
    @Override
    public int delete(Uri a_Uri, String a_Where,
            String[] a_WhereArgs)
    {
        int nbDelete;
        Uri uriNotify;
        SQLiteDatabase db;

        nbDelete    = 0;
        db          = _openHelper.getWritableDatabase();

        if (AppConfig.VERBOSE) {
            Log.v("PHONEBACKUP", TAG + "delete " + a_Uri.toString());
        }

        switch (URL_MATCHER.match(a_Uri))
        {
        case APPLICATION:
            uriNotify = a_Uri;
            nbDelete += db.delete(getTableName(a_Uri),
                    a_Where,
                    a_WhereArgs);
            break;

        case APPLICATION_ID:
            String appId;

            appId = a_Uri.getLastPathSegment();
            // Deleting one row notifies the collection URI, so observers of the whole table are
            // refreshed.
            uriNotify = Application.CONTENT_URI;
            nbDelete += db.delete(getTableName(a_Uri),
                    new StringBuilder(BaseColumns._ID).append("=").append(appId).
                    append(!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')' : "").
                    toString(), 
                    a_WhereArgs);
            break;
        default:
            // Unknown URIs throw before any delete or notification.
            throw new IllegalArgumentException("Unknown URL " + a_Uri);
        }

        sendNotify(uriNotify);
        
        return nbDelete;
    }

    /**
     * This method is called to retrieve the MIME type of the data pointed to by
     * the given URL
     * 
     * @param a_Url
     *            Provider URL to the data
     * @return Data MIME type
     */
    @Override
    public String getType(Uri a_Url)
    {
        String type = null;
        
        switch (URL_MATCHER.match(a_Url))
        {
        case APPLICATION:
        case APPLICATION_ID:
            // Both the table URI and the single-row URI report the same type.
            type = "vnd.info.cursor.dir/vnd.APPLICATION";
            break;

        default:
            break;
        }
        return type;
    }

    /**
     * This method is called when a query is made
     * 
     * @param a_Url
     *            Provider URL
     * @param a_Projection
     *            Data to return
     * @param a_Selection
     *            Selection filter
     * @param a_SelectionArgs
     *            Selection args
     * @param a_Sort
     *            Result sort method
     * @return Data matching pojection, selection and args
     */
    @Override
    public Cursor query(Uri a_Url, String[] a_Projection, String a_Selection,
            String[] a_SelectionArgs, String a_Sort) {
        return dbQuery(a_Url, a_Projection, a_Selection, a_SelectionArgs,
                a_Sort);
    }

    protected void setModifiedValue(final Uri a_Url, final ContentValues a_Values)
    {
        String notifyModified;
        
        notifyModified = a_Url.getQueryParameter(MODIFIED_QUERY_PARAMETER);
        // The date is stamped when the parameter is absent or exactly "true". Any other value,
        // such as "false" or "TRUE", skips it.
        if ((notifyModified == null || "true".equals(notifyModified)))
        {
            if (AppConfig.VERBOSE) {
                Log.v("PHONEBACKUP", TAG + "setModifiedValue true" + a_Url.toString());
            }
            switch (URL_MATCHER.match(a_Url))
            {
            case APPLICATION:
            case APPLICATION_ID:
                // The date is stored as milliseconds since the epoch.
                a_Values.put("_modificationdate", System.currentTimeMillis());
                break;
            default:
                break;
            }
        }
        else if (AppConfig.VERBOSE) {
            Log.v("PHONEBACKUP", TAG + "setModifiedValue false " + a_Url.toString());
        }
    }
    

    protected void setFavoriteValue(final ContentValues a_Values)
    {

        // _favorite is derived only when _packagename is present, and any _favorite the caller
        // supplied is overwritten. Updates without a package name leave the stored flag alone.
        if (a_Values.containsKey("_packagename"))
        {
            a_Values.put("_favorite", getFavoriteValue(a_Values.getAsString("_packagename")));
        }
    }
    
    /**
     * This method is used to modify data in database
     * 
     * @param a_Url
     *            Provider URL
     * @param a_Values
     *            Data to modify
     * @param a_Where
     *            Modify filter
     * @param a_WhereArgs
     *            Modify args
     * @return Number of modified data
     */
    @Override
    public int update(Uri a_Url, ContentValues a_Values, String a_Where, String[] a_WhereArgs) {
        SQLiteDatabase db;
        int nbUpdate;
        ContentValues values;

        nbUpdate = 0;
        db = _openHelper.getWritableDatabase();

        if (AppConfig.VERBOSE) {
            Log.v("PHONEBACKUP", "applicationprovider - update" + a_Url.toString());
        }

        // To add a modification date 
        if (a_Values != null) {
            // The values are copied so the favorite and date additions never alter the caller's
            // ContentValues.
            values = new ContentValues(a_Values);
            setFavoriteValue(values);
        }
        else {
            // With null values and the date skipped, the values stay empty. SQLiteDatabase.update
            // rejects empty values, which is caught below and returns 0.
            values = new ContentValues();
        }

        switch (URL_MATCHER.match(a_Url))
        {
        case APPLICATION:
            setModifiedValue(a_Url, values);
            // A failed update is logged, nbUpdate stays 0, and the notification is still sent.
            try {
                nbUpdate = db.update(getTableName(a_Url), values, a_Where, a_WhereArgs);
            }
            catch (Exception e) {
                Log.e("applicationprovider - ", e.getMessage());
            }
            sendNotify(a_Url);
            break;
        case APPLICATION_ID:
            setModifiedValue(a_Url, values);
            String infoId;

            infoId = a_Url.getLastPathSegment();
            try {
                nbUpdate = db.update(
                        getTableName(a_Url),
                        values,
                        new StringBuilder(BaseColumns._ID).append("=").append(infoId).append(
                                !TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')' : "").toString(), a_WhereArgs);
            }
            catch (Exception e) {
                Log.e("applicationprovider - ", e.getMessage());
            }
            sendNotify(a_Url);
            break;

        default:
            throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        return nbUpdate;
    }
    
    /**
     * Returns the appropriate information table name depending on the URI
     * matcher code
     * 
     * @param uri
     * @return tableName
     */
    public String getTableName(final Uri uri) {
        String tableName;
        switch (URL_MATCHER.match(uri))
        {
            case APPLICATION:
            case APPLICATION_ID:
                // Both URI forms map to the single application table. Any other URI throws.
                tableName = "application";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        
        return tableName;
    }

    /**
     * Returns the default sort order depending on the URI matcher code
     * 
     * @param uri
     * @return sort order
     */
    public String getDefaultSortOrder(final Uri uri) {
        String sortOrder;
        switch (URL_MATCHER.match(uri))
        {
            case APPLICATION:
            case APPLICATION_ID:
                sortOrder = "_status DESC , _name COLLATE LOCALIZED ASC";
                break;
            default:
                sortOrder = null;
                break;
        }
        return sortOrder;
    }

    /**
     * Returns the appropriate ContentUri depending on the URI matcher code
     * 
     * @param uri
     * @return ContentUri
     */
    public Uri getContentUri(final Uri uri) {
        Uri contentUri;
        switch (URL_MATCHER.match(uri))
        {
            case APPLICATION:
            case APPLICATION_ID:
                // Both URI forms map to the collection URI, so insert builds row URIs from it.
                contentUri = Application.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return contentUri;
    }
    
    /**
     * This method is called when data is inserted into database
     * 
     * @param a_Url
     *            Provider URL
     * @param initialValues
     *            Data to modify
     * @return Inserted entry URL
     */
    @Override
    public Uri insert(Uri a_Url, ContentValues initialValues) {
        Uri contentUri;
        SQLiteDatabase db;
        ContentValues values;
        long rowId;

        contentUri = null;

        if (AppConfig.VERBOSE) {
            Log.v("PHONEBACKUP", TAG + "insert " + a_Url.toString());
        }

        // To add a modification date 
        if (initialValues != null) {
            values = new ContentValues(initialValues);
            setFavoriteValue(values);
        }
        else {
            values = new ContentValues();
        }

        db = _openHelper.getWritableDatabase();

        setModifiedValue(a_Url, values);

        // insert returns -1 on failure, which the check below turns into an SQLException.
        rowId = db.insert(getTableName(a_Url), getTableName(a_Url), values);

        if (rowId > 0) {
            contentUri = getContentUri(a_Url);
        }

        if (contentUri == null) {
            throw new SQLException("Failed to insert row into " + a_Url);
        }

        // For rowId 42 this returns Application.CONTENT_URI with "/42" appended, even when the
        // request used a row URI.
        contentUri = Uri.withAppendedPath(contentUri, Long.toString(rowId));

        sendNotify(a_Url);
        
        return contentUri;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.dalvato.service.impl.BAbstractDatabaseComponent#onCreate(android
     * .database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try
        {
            // Construct application table
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "Create application table");
            }
            // IF NOT EXISTS lets this run again after onUpgrade without failing. _favorite has
            // TEXT affinity, so the 0 or 1 written by setFavoriteValue is stored as text.
            db.execSQL("create table IF NOT EXISTS application (_id INTEGER PRIMARY KEY AUTOINCREMENT, _packagename TEXT, _name TEXT, _icon BLOB, _version INTEGER, _installdate INTEGER, _status INTEGER, _installing INTEGER, _favorite TEXT, _modificationdate INTEGER);");
        }
        catch (SQLException se)
        {
            // A creation failure is only logged. Later queries then fail on the missing table.
            Log.e("ERROR", se.toString());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.dalvato.service.impl.BAbstractDatabaseComponent#onUpgrade(android
     * .database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase a_Db,
            int a_oldVersion, int a_newVersion)
    {
        // Only upgrades act. A downgrade leaves the table as it is.
        if (a_oldVersion < a_newVersion)
        {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "Upgrading database from version " +
                        a_oldVersion + " to " + a_newVersion +
                        ", which will destroy all old data");
            }
            // Dropping the table discards every stored application row before it is recreated.
            a_Db.execSQL("DROP TABLE IF EXISTS application");
            onCreate(a_Db);
        }
    }
}
