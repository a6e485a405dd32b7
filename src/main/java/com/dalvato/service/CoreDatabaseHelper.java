/*
 * Makes opening the shared database reach every registered database component. The provider builds
 * the helper, passes it to each component, then gives it the component-to-configuration map
 * through setComponents. onCreate only raises a flag. Every later onOpen walks the map and calls
 * each component's onOpen with the database, that component's configuration and the flag. The map
 * must be set before the database is first opened, because onOpen iterates it directly.
 */
package com.dalvato.service;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.Iterator;
import java.util.Map;

/**
 * This helper extends the {@link SQLiteOpenHelper} class.
 * The helper is :
 * <ul>
 * <li> Created by the {@link CoreDatabaseProvider#onCreate()} method</li>
 * <li> Used to notify the registered database components when the database is opened.</li>
 * </ul>
 *
 */
public class CoreDatabaseHelper extends SQLiteOpenHelper
{
	// ------------------- Constants

	/**
	 * The debug tag.
	 */
	private static final String TAG = "CoreDatabaseHelper - ";
	
    /** The current database version.
     */
	private static final int DATABASE_VERSION = 5;
	
	// ------------------- Attributes
	
	/**
	 * The invocation context.
	 */
	private Context mContext;
	
	/**
	 * A Map which associates a {@link IDatabaseComponent} with the {@link ServiceParserConfig.TDatabaseComponentClass} class configuration.
	 */
	private Map mComponentsVersions;

	/**
	 * True when the database has just been created and 
	 * the database components must know that they have to reset their own table versions.
	 */
	private boolean _resetProvidersVersion;
	
	/**
	 * Constructor.
	 * @param a_Context the context.
	 * @param a_DatabaseName the database name.
	 */
    public CoreDatabaseHelper(final Context a_Context, final String a_DatabaseName)
    {
        // The null cursor factory keeps the default cursors. Because the version is fixed at
        // DATABASE_VERSION, onUpgrade runs only when an existing file carries a lower version
        // number.
        super(a_Context, a_DatabaseName, null, DATABASE_VERSION);
        mContext = a_Context;
    }
    
    /**
     * Set a list of components infos read from the config file.
     * @param a_ComponentsInfos a Map which associates a {@link IDatabaseComponent} with the {@link ServiceParserConfig.TDatabaseComponentClass} class configuration.
     */
    public void setComponents(Map a_ComponentsInfos)
    {
    	// The map is stored by reference, not copied, so onOpen sees whatever entries the caller
    	// holds at open time.
    	mComponentsVersions = a_ComponentsInfos;
    }

    @Override
    public void onCreate(final SQLiteDatabase a_Db)
    {
    	// This runs only when the database file did not exist yet. Nothing resets the flag
    	// afterwards, so every onOpen of this helper instance passes true to the components from
    	// then on.
    	_resetProvidersVersion = true;
    }

    /**
     * Nothing is migrated here when the version number rises. Components only receive their
     * configuration and the reset flag in onOpen.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase a_Db,
                          final int a_OldVersion,
                          final int a_NewVersion)
    {
    }

    @Override
    public void onOpen(final SQLiteDatabase a_Db)
    {
    	if(AppConfig.DEBUG)
    		Log.d("PHONEBACKUP", TAG + "Opening all content providers.");
    	
    	super.onOpen(a_Db);
			
    	try
    	{
    		for(Iterator it = mComponentsVersions.keySet().iterator() ; it.hasNext() ;  )
    		{
    			IDatabaseComponent component = (IDatabaseComponent)it.next();
    		
    			if(AppConfig.DEBUG)
    				Log.d("PHONEBACKUP", TAG + "onOpen, providerId = " + component.getProviderId());

        		ServiceParserConfig.TDatabaseComponentClass dbversion = (ServiceParserConfig.TDatabaseComponentClass)mComponentsVersions.get(component);
    			
        		// Each component is also the key under which its own configuration entry is looked
        		// up; the reset flag is shared by all of them.
        		component.onOpen(a_Db, dbversion, _resetProvidersVersion);
        	}
    	}
    	catch (SQLException ex)
		{
			// A SQLException from one component ends the loop, so components later in iteration
			// order are not notified. The error is only logged.
			Log.e("PHONEBACKUP", TAG, ex);
		}
    }				
}
