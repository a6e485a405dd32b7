/*
 * Serves as a generic content provider over SQLite tables that subclasses name through getTables
 * and getProviderId. open must run first: it stores the context and helper and builds a UriMatcher
 * that gives each table two codes, one for the whole table and one for a single row. getTable and
 * isId decode those codes again in every getType, query, insert, update and delete call. Writes
 * notify observers through sendNotify, which callers can silence with the notify query parameter
 * that appendNotification adds. bulkInsert skips the matcher and writes rows straight into a named
 * table, and onOpen uses a version kept in preferences to decide whether a component's tables are
 * created or upgraded.
 */
package com.dalvato.service.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.tools.PreferencesManager;

import java.util.Iterator;
import java.util.Map;

public abstract class BAbstractDatabaseComponent implements IDatabaseComponent {
    
	private static final String TAG = "BAbstractDatabaseComponent - ";
	
	/**
	 * Column kinds cached by bulkInsert; TYPE_UNKNOWN equals the int array default, so a column
	 * whose first value is null or of another class starts out unknown.
	 */
	private static final int TYPE_UNKNOWN = 0;
	private static final int TYPE_NULL = 1;
	private static final int TYPE_INTEGER = 2;
	private static final int TYPE_STRING = 3;
	private static final int TYPE_LONG = 4;
	
    protected UriMatcher _urlMatcher;
    protected Context _context;
    protected SQLiteOpenHelper _openHelper;
    protected int[] _databaseId;

    public static final String PARAMETER_NOTIFY = "notify";
    public static final String PARAMETER_MODIFIED = "modified";

    /**
     * Every component shares this authority, so the provider id is what separates the URI spaces
     * of different subclasses.
     */
    public static final String PROVIDER_AUTHORITIES = "com.dalvato.phonebackup.provider";
    
    
    /**
     * Builds the table URI in the same shape the matcher registers: the content scheme and the
     * shared authority, then provider id and table as two path segments.
     */
    public static Uri getContentUri(String a_ProviderId, String a_TableName)
    {
    	return Uri.parse("content://" + PROVIDER_AUTHORITIES + "/" + a_ProviderId + "/" + a_TableName);
    }
    
    // ========================================================================
    // Methods to be overridden
    // ========================================================================

    protected String [] getTables()
    {
    	// A null default leaves the matcher empty and makes getTable throw; in a subclass the
    	// position of each name in the returned array fixes its match codes, so reordering the
    	// tables changes the codes.
    	return null;
    }
    
    /**
     * Sort order query uses when the caller passes none; an empty string adds no ORDER BY clause.
     */
    protected String getDefautOrder(String a_Table)
    {
    	return "";
    }

    // ========================================================================
    // Manage database
    // ========================================================================
    
    public void open(Context a_Context, SQLiteOpenHelper a_SqliteOpenHelper) 
    {
        _openHelper = a_SqliteOpenHelper;
        _context = a_Context;
        
        // A URI that matches nothing returns -1, which getTable turns into null and the operations
        // turn into IllegalArgumentException.
        _urlMatcher = new UriMatcher(-1);
        initUrlMatcher();
    }


    protected void initUrlMatcher()
    {
    	String [] table = getTables();
    	int id = 0;
    	
    	if (table != null)
    	{
    		_databaseId = new int[table.length * 2];
    		for (int i = 0; i < table.length; i++)
    		{
    			// Codes come in pairs: with tables {a, b} the table URIs get 0 and 2, and the row
    			// URIs ending in a number get 1 and 3.
    			_urlMatcher.addURI(PROVIDER_AUTHORITIES, getProviderId() + "/" + table[i], id++);
    			_urlMatcher.addURI(PROVIDER_AUTHORITIES, getProviderId() + "/" + table[i] + "/#", id++);
    		}
    	}
    }

    /**
     * Maps a match code back to its table by halving it, so codes 2 and 3 both give table[1].
     */
    protected String getTable(int a_Match)
    {
    	String[] table = getTables();
    	int pos = a_Match / 2;
    	if (table == null)
    	{
    		throw new IllegalArgumentException("You must implement getTable in your Database provider : " + getClass().getName());
    	}
    	else
    	{
    		// The explicit negative test is needed because Java integer division rounds toward
    		// zero: -1 / 2 is 0, which would otherwise return the first table for an unmatched
    		// URI.
    		return (a_Match < 0 || pos >= table.length) ?  null : table[pos];
    	}
    }
    
    /**
     * True for odd codes, the row URIs registered with a trailing number; 3 gives (3/2)*2 = 2,
     * which differs from 3.
     */
    protected boolean isId(int a_Match)
    {
    	return ((a_Match / 2) * 2 != a_Match);
    }
    
    // ========================================================================
    // Content provider operations
    // ========================================================================
    
   	public String getType(Uri a_Uri)
   	{
   		int match = _urlMatcher.match(a_Uri);
   		String table = getTable(match);
   		if (table == null)
    	{
   			throw new IllegalArgumentException("Unknown URL " + a_Uri);	
    	}
   			
   		// Row URIs get an item type and table URIs a dir type, each ending in the table name.
   		return (isId(match)) ? "vnd.phonebackup.cursor.item/vnd.phonebackup." + table : "vnd.phonebackup.cursor.dir/vnd.phonebackup." + table;
   	}

   	public int delete(Uri a_Uri, String a_Where, String[] a_WhereArgs)
   	{
   		int count;
   		int match = _urlMatcher.match(a_Uri);
   		String table = getTable(match);
   		if (table == null)
    	{
   			throw new IllegalArgumentException("Unknown URL " + a_Uri);	
    	}
   		
	    SQLiteDatabase db = _openHelper.getWritableDatabase();
	    Uri notificationUri = a_Uri;
	    if (isId(match))
	    {
	        String segment = a_Uri.getLastPathSegment();
	        // For a row URI the last path segment becomes the _id condition and any caller
	        // selection is ANDed in parentheses, so a=1 OR b=2 on row 5 becomes _id=5 AND (a=1 OR
	        // b=2).
	        count = db.delete(table, 
	        		"_id=" + segment + (!TextUtils.isEmpty(a_Where) ? (" AND (" + a_Where + ")") : ""),
	        		a_WhereArgs);
	        // Observers hear about the table URI, not the row URI; that rebuilt URI carries no
	        // notify parameter, so sendNotify always notifies on this path.
	        notificationUri = getContentUri(getProviderId(), table);
	    }
	    else
	    {
	        count = db.delete(table, a_Where, a_WhereArgs);
	    }
	    sendNotify(notificationUri);
	    return count;
	}
  
  
   	public Uri insert(Uri a_Uri, ContentValues a_InitialValues)
   	{
		ContentValues values;
		int match = _urlMatcher.match(a_Uri);
   		Uri notificationUri = null;
   		String table = getTable(match);
   		// Only table URIs can be inserted into; a row URI is rejected just like an unknown one.
   		if (table == null || isId(match))
    	{
   			throw new IllegalArgumentException("Unknown URL " + a_Uri);	
    	}

        if (a_InitialValues != null)
        {
            // Works on a copy of the caller's values, and null becomes an empty set of values.
            values = new ContentValues(a_InitialValues);
        }
        else
        {
            values = new ContentValues();
        }

	    SQLiteDatabase db = _openHelper.getWritableDatabase();
		long rowID = db.insert(table, table, values);
	
	    // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
	    // success; the returned URI is the table URI with the id appended, e.g. row 42 adds a
	    // final segment 42.
	    if (rowID > 0)
	    {
	    	notificationUri = getContentUri(getProviderId(), table);
	    }
	    
	    if (rowID > 0 && notificationUri != null)
	    {
	        sendNotify(notificationUri);
	        return Uri.withAppendedPath(notificationUri, Long.toString(rowID));
	    }
	    
	    // A failed insert surfaces as SQLException rather than as a null URI.
	    throw new SQLException("Failed to insert row into " + a_Uri);
	}
  
   	public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection,
                String[] a_SelectionArgs, String a_Sort)
   	{
   		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

   		String orderBy;
   		
   		int match = _urlMatcher.match(a_Uri);
   		// Unlike the other operations, query checks the match code itself so that the failure is
   		// logged in debug builds before getTable is consulted.
   		if (match < 0)
    	{
			if (AppConfig.DEBUG)
			{
				Log.d("PHONEBACKUP", TAG + "query, bad matching, match = " + match);
			}
   			throw new IllegalArgumentException("Unknown URL " + a_Uri);	
    	}

   		String table = getTable(match);
   		if (table == null)
    	{
   			throw new IllegalArgumentException("Unknown URL " + a_Uri);	
    	}

   		if (AppConfig.DEBUG)	
   		{
   			Log.d("PHONEBACKUP", TAG + "query, table = " + table + ", match = " + match); 
   		}
   		
   		if (isId(match))
    	{
   			qb.setTables(table);
   			// Limits a row URI to the _id in its last path segment; the query builder ANDs the
   			// caller's selection on top.
   			qb.appendWhere("_id=" + a_Uri.getLastPathSegment());
   		}
      	else
      	{
      		qb.setTables(table);
    	}
   		
        // A null or empty sort falls back to the subclass default.
        if (TextUtils.isEmpty(a_Sort))
        {
            orderBy = getDefautOrder(table);
        }
        else
        {
            orderBy = a_Sort;
        }

        SQLiteDatabase db = _openHelper.getReadableDatabase();
        Cursor c = qb.query(db, a_Projection, a_Selection, a_SelectionArgs, null, null,
                orderBy);
        if (c != null)
        {
            // Registers the requested URI, so a later notifyChange on that URI refreshes this
            // cursor.
            c.setNotificationUri(getContext().getContentResolver(), a_Uri);
        }

        return c;
    }

    public int update(Uri a_Uri, ContentValues a_Values, String a_Where, String[] a_WhereArgs)
    {
    	int count;
        int match = _urlMatcher.match(a_Uri);
        String table = getTable(match);
        if (table == null)
    	{
   			throw new IllegalArgumentException("Unknown URL " + a_Uri);	
    	}
        
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        // Row updates build the same _id plus parenthesised selection as delete, but unlike delete
        // they pass the original row URI to sendNotify.
        if (isId(match))
        {
        	String segment = a_Uri.getLastPathSegment();
        	count = db.update(table, a_Values,  
        			"_id=" + segment + (!TextUtils.isEmpty(a_Where) ? (" AND (" + a_Where + ")") : ""),
        			a_WhereArgs);
        }
        else
        {
        	// Table-wide updates notify a_Uri directly, whatever its notify parameter says, and
        	// then pass it to sendNotify as well.
        	count = db.update(table, a_Values,  a_Where, a_WhereArgs);

        	// Notify the context of the change
        	getContext().getContentResolver().notifyChange(
        			a_Uri, null);
        }
        sendNotify(a_Uri);
        return count;
    }

    // ========================================================================
    // Manage the database opening/closing
    // ========================================================================

    // To be implemented if you want to update database on upgrade
	public void onTableUpgrade(SQLiteDatabase a_Db, int a_OldVersion,
			int a_NewVersion) 
	{
	}
   
    protected Context getContext()
    {
        return _context;
    }
    
    protected void sendNotify(Uri a_Uri)
    {
        // Notification is on unless the notify parameter is present with a value other than
        // "true"; "false" or any other text turns it off.
        String notify = a_Uri.getQueryParameter(PARAMETER_NOTIFY);
        if (notify == null || "true".equals(notify))
        {
            _context.getContentResolver().notifyChange(a_Uri, null);
        }
    }

    // ========================================================================
    // Handle Uri Parameters to manage notification/modification
    // ========================================================================

    
    public static Uri appendNotification(Uri a_Uri, boolean bNotificationEnabled)
    {
        // Adds notify=true or notify=false for sendNotify to read.
        return appendUriParameter(a_Uri, PARAMETER_NOTIFY, bNotificationEnabled);
    }
    
    /**
     * Add the Modified parameters to the URI
     * @param a_Uri The uri
     * @param bModifiedEnabled The parameters value
     * @return the URI associated to the notified parameters
     */
    public static Uri appendModified(Uri a_Uri, boolean bModifiedEnabled)
    {
        // Nothing in this class reads the modified parameter; it is only appended.
        return appendUriParameter(a_Uri, PARAMETER_MODIFIED, bModifiedEnabled);
    }
    
    /**
     * Add the parameters to the URI
     * @param a_Uri The uri
     * @return the URI associated to the notified parameters
     */
    protected static Uri appendUriParameter(Uri a_Uri, String a_StrParam, boolean bNotificationEnabled)
    {
        Uri oUriWithNotify = null;
        // A null URI gives back null instead of throwing; the parameter is appended, not replaced,
        // so a URI that already has it ends up with two values.
        if (a_Uri != null)
        {
            Uri.Builder oBuilder = a_Uri.buildUpon();
            if (bNotificationEnabled)
            {
                oBuilder.appendQueryParameter(a_StrParam, "true");
            }
            else
            {
                oBuilder.appendQueryParameter(a_StrParam, "false");
            }
            oUriWithNotify = oBuilder.build();
        }
        return oUriWithNotify;
    }
    
    
	// ========================================================================
	// Bulk Insert
	// ========================================================================


	public int bulkInsert(Uri a_Url, ContentValues[] a_InitialValues, String a_strTable) 
	{
		int nbColumn;
		int pos;
		int columnPos;
		Object value;
		
	    // Rows go into a_strTable, not a table taken from the URI, which is only logged; no
	    // observers are notified and no transaction is opened here.
	    if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "bulkInsert " + a_Url.toString());
		
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		DatabaseUtils.InsertHelper dbInsert = new DatabaseUtils.InsertHelper(db, a_strTable);
		Iterator it;
		
		// Prepare fast insertion
		nbColumn = a_InitialValues[0].size();
		// The column set and the first type guess come only from the first row, so the array must
		// not be empty, and keys that appear only in later rows are never written.
		int[] columnIndex = new int[nbColumn];
		int[] columnType = new int[nbColumn];
		String[] columnName = new String[nbColumn];
		
		pos = 0;
		it = a_InitialValues[0].valueSet().iterator();
        while(it.hasNext())
        {
        	Map.Entry e =(Map.Entry)it.next();
        	columnIndex[pos] = dbInsert.getColumnIndex((String)e.getKey());
        	columnName[pos] = (String)e.getKey();
        	
        	value = e.getValue();
        	// A null first value leaves the kind unknown, and a value of any class other than
        	// String, Integer or Long also leaves the slot at TYPE_UNKNOWN.
        	if (value != null)
        	{
	        	Class type = value.getClass();
	        	if (type == String.class)
	        	{
	        		columnType[pos] = TYPE_STRING;
	        	}
	        	else if (type == Integer.class)
	        	{
	        		columnType[pos] = TYPE_INTEGER;
	        	}
	        	else if (type == Long.class)
	        	{
	        		columnType[pos] = TYPE_LONG;
	        	}
        	}
        	else
        	{
        		columnType[pos] = TYPE_UNKNOWN;
        	}
        	pos++;
        }
		
        // Insert
		for (int i = 0; i < a_InitialValues.length; i++)
		{
			// Each row is bound afresh, with values looked up by the column names taken from the
			// first row.
			dbInsert.prepareForInsert();
			for (columnPos = 0; columnPos < columnName.length; columnPos++)
			{
				value = a_InitialValues[i].get(columnName[columnPos]);
				// A column that is missing from this row, or that holds null, is bound as NULL.
				if (value == null)
				{
					dbInsert.bindNull(columnIndex[columnPos]);
				}
				else 
				{
					// An unknown kind is settled by the first non-null value seen and then reused
					// for all later rows, so a column must keep one Java type across rows or the
					// casts below throw ClassCastException.
					if (columnType[columnPos] == TYPE_UNKNOWN)
					{
			        	Class type = value.getClass();
			        	if (type == String.class)
			        	{
			        		columnType[columnPos] = TYPE_STRING;
			        	}
			        	else if (type == Integer.class)
			        	{
			        		columnType[columnPos] = TYPE_INTEGER;
			        	}
			        	else if (type == Long.class)
			        	{
			        		columnType[columnPos] = TYPE_LONG;
			        	}
					}
					switch (columnType[columnPos])
					{
					case TYPE_STRING:
						dbInsert.bind(columnIndex[columnPos], (String)value);
						break;
					case TYPE_INTEGER:
						dbInsert.bind(columnIndex[columnPos], ((Integer)value).intValue());
						break;
					case TYPE_LONG:	
						dbInsert.bind(columnIndex[columnPos], ((Long)value).longValue());
						break;
					// Classes outside the cached kinds are tested again on every row; Boolean,
					// Double, Float and byte[] are bound, and any other class binds nothing for
					// that column.
					default:
						if (value instanceof Boolean)
						{
							dbInsert.bind(columnIndex[columnPos], ((Boolean)value).booleanValue());
						}
						else if (value instanceof Double)
						{
							dbInsert.bind(columnIndex[columnPos], ((Double)value).doubleValue());
						}
						else if (value instanceof Float)
						{
							dbInsert.bind(columnIndex[columnPos], ((Float)value).floatValue());
						}
						else if (value instanceof byte[])
						{
							dbInsert.bind(columnIndex[columnPos], (byte[])value);
						}
						break;
					}
				}		
			}
			dbInsert.execute();
		}
		dbInsert.close();
		// The count is the number of rows passed in, not a tally of successful executions.
		return a_InitialValues.length;
	}

	// ========================================================================
	// Database opening/upgrading
	// ========================================================================

	public void onOpen(SQLiteDatabase a_Db, ServiceParserConfig.TDatabaseComponentClass a_dbVersion, boolean a_bResetVersion)
	{
		// Get the current version of the provider
		int version = getProviderVersion();
		if (a_dbVersion != null)
        {
            String strClass;
            // The preference key is the alias when one is set, otherwise the class name, so
            // components that share an alias share one stored version.
            if (a_dbVersion._alias != null)
            {
                strClass = a_dbVersion._alias;
            }
            else
            {
                strClass = a_dbVersion._class;
            }

            // We are the 1st time
            int lastVersion = -1;
            // A reset ignores the stored version and treats the component as new, which leads to
            // onCreate for any version above -1.
            if (!a_bResetVersion)
            {
                lastVersion = PreferencesManager.getInt(_context, "coredb", strClass, -1);
            }
			if (AppConfig.DEBUG)
			{
				Log.d("PHONEBACKUP", TAG + "onCreate, providerId = " + getProviderId() + ", last version = " + lastVersion + ", new version = " + version);
			}
            
            // Create the tables if new
            if (version > lastVersion)
            {
                // if we are the 1st time launching the application
                // we create all the tables
                if (lastVersion <= 0)
                {
                    // Tables are created when there is no stored version or the stored one is 0 or
                    // less; otherwise onUpgrade gets the stored and new versions, e.g. stored 2
                    // with provider version 3 gives onUpgrade(db, 2, 3), and 3 is then saved.
                    onCreate(a_Db);
                }
                else
                {
                    // Upgrade the table we have database
                    onUpgrade(a_Db, lastVersion, version);
                }
                
                // Update the database component version
                PreferencesManager.setInt(_context, "coredb", strClass, version);
            }
            else
            {
            	// A version equal to or below the stored one only logs, so lowering a provider
            	// version never triggers any table change.
            	Log.i("PHONEBACKUP", "Same version for the providerid : " + getProviderId());                
            }
            
        }
		else
		{
        	// Without configuration data no tables are created and no version is stored.
        	Log.e("PHONEBACKUP", "No version for the providerid : " + getProviderId());

		}		
	}
}
