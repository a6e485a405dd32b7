/*
 * Acts as the single ContentProvider that routes every query, insert, update, delete and getType
 * call to a database component, chosen by the first path segment of the uri. onCreate reads the
 * configuration and instantiates plain components and provider components by class name. It opens
 * each component against one shared CoreDatabaseHelper and fills two maps: provider id to
 * component for routing, and component to configuration for the helper's onOpen. A missing or
 * unknown id is logged and answered with 0 or null instead of an exception.
 */
package com.dalvato.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This provider is the main content provider which acts as an entry point for all the database calls.
 * It delegates work to the {@link IDatabaseComponent} instances declared in
 * a config xml file, created through {@link DeviceService#newDatabaseComponent} and
 * {@link DeviceService#newDatabaseProviderComponent} which use reflection to instantiate the objects.
 * The first path segment of each uri selects the component by its provider id.
 */
public class CoreDatabaseProvider extends ContentProvider
{

	/**
	 * The debug tag.
	 */
	private static final String TAG = "CoreDatabaseProvider - ";

	/**
	 * The open helper.
	 */
	private CoreDatabaseHelper mOpenHelper;

	/**
	 * A Map associating a {@link IDatabaseComponent} instance with the id of its content provider.
	 */
	private HashMap<String, IDatabaseComponent> mComponents;

	@Override
	public boolean onCreate()
	{
		if (AppConfig.DEBUG)
			Log.d("PHONEBACKUP", TAG + "onCreate");

		// associates each component with its configuration
		HashMap<IDatabaseComponent, ServiceParserConfig.TDatabaseComponentClass> databasesVersions = new HashMap<IDatabaseComponent, ServiceParserConfig.TDatabaseComponentClass>();
		
		DeviceServiceParserConfig parserConfig = new DeviceServiceParserConfig();
		
		// Load config file
		parserConfig.loadAndParse(getContext().getResources());

		List<ServiceParserConfig.TDatabaseComponentClass> components = parserConfig.getDatabaseComponents();
		List<ServiceParserConfig.TDatabaseComponentClass> simpleComponents = parserConfig.getDatabases();
		// Components are built only when at least one of the two configured lists is non-empty.
		// Otherwise neither the helper nor the routing map is created, yet onCreate still returns
		// true.
		if (components != null && !components.isEmpty() || simpleComponents != null && !simpleComponents.isEmpty())
		{
			String databaseName = parserConfig.getDatabaseName();

			// Without a database name no helper is built, so the setComponents call below is
			// skipped too.
			if (!TextUtils.isEmpty(databaseName))
			{
				// One helper is shared by every component, so they all work on the same database
				// file.
				mOpenHelper = new CoreDatabaseHelper(getContext(),
						databaseName);
				mComponents = new HashMap<String, IDatabaseComponent>(
						components.size());

				// Plain components come first, each created directly from its configured class
				// name by reflection.
				for (ServiceParserConfig.TDatabaseComponentClass dbinfo : simpleComponents)
				{
					IDatabaseComponent provider = DeviceService.newDatabaseComponent(dbinfo._class);
					openContentProvider(databasesVersions, dbinfo, provider);
				}

				for (ServiceParserConfig.TDatabaseComponentClass dbinfo : components)
				{
					// A provider component is a factory for database components. If it cannot be
					// instantiated, its whole entry is skipped with an error log.
					IDatabaseProviderComponent dbProviderComponent = DeviceService.newDatabaseProviderComponent(dbinfo._class);

					if (dbProviderComponent != null)
					{
						List<IDatabaseComponent> providers = dbProviderComponent.getDatabaseComponents();
    					if(providers != null)
    					{
							for (IDatabaseComponent provider : providers)
							{
								// Every component returned by one provider component is registered
								// with the same configuration entry. They therefore share one
								// configuration in the helper's map but keep separate routing ids.
								openContentProvider(databasesVersions, dbinfo, provider);
							}
    					}
    					else
    						Log.e("PHONEBACKUP", TAG + "onCreate, the component : " + dbinfo + " have no IDatabaseComponent interface");
					}
					else
						Log.e("PHONEBACKUP", TAG + "onCreate, impossible to create the component : " + dbinfo);
				}
			}
			else
				Log.e("PHONEBACKUP", TAG + "onCreate, no database name.");

			// The map is handed to the helper only after all components are registered, so the
			// helper's onOpen sees the full set.
			if (mOpenHelper != null)
				mOpenHelper.setComponents(databasesVersions);
		}
		// Returns true even when nothing was configured or built.
		return true;
	}

	/**
	 * Opens the component against the shared helper, then records it in both maps. A null
	 * component, from failed reflection, is only logged. If two components report the same
	 * provider id, the routing map keeps only the last one. Both stay in the configuration map, so
	 * both are still notified when the database opens.
	 */
	protected void openContentProvider(Map<IDatabaseComponent, ServiceParserConfig.TDatabaseComponentClass> a_ComponentsInfos, ServiceParserConfig.TDatabaseComponentClass a_dbinfo, IDatabaseComponent a_provider)
	{
		if(a_provider != null)
		{
			String id = a_provider.getProviderId();
			if (AppConfig.DEBUG)
				Log.d("PHONEBACKUP", TAG + "onCreate, new providerId = " + id);
			
			// mOpenHelper is already assigned at this point, because onCreate builds the helper
			// before either loop runs.
			a_provider.open(getContext(), mOpenHelper);
			// register component
			a_ComponentsInfos.put(a_provider,  a_dbinfo);
			
			mComponents.put(id, a_provider);
		}
		else
			Log.e("PHONEBACKUP", TAG + "onCreate, impossible to create the component: " + a_dbinfo);
	}

	/**
	 * Returns the first path segment of an uri, which is the provider id.
	 * @param a_Uri the uri.
	 * @return the first path segment, or null if there is none.
	 */
	private String getFirstPathSegment(Uri a_Uri)
	{
		final List<String> pathSegments = a_Uri.getPathSegments();		
		String pathSegment = null;
		
		if (pathSegments != null && pathSegments.size() > 0)
		{
			pathSegment = pathSegments.get(0);
		}
		
		if (AppConfig.VERBOSE)
			Log.v("PHONEBACKUP", TAG + "getFirstPathSegment, return " + pathSegment);

		return pathSegment;
	}

    @Override
    public int delete(Uri a_Uri, String a_Where, String[] a_WhereArgs)
    {
        if (AppConfig.VERBOSE)
			Log.v("PHONEBACKUP", TAG + "delete, uri = " + a_Uri + ", where = " + a_Where);
        
        // The whole uri, first segment included, is forwarded to the component. The component sees
        // exactly what the caller sent.
        String providerId = getFirstPathSegment(a_Uri);
		
		if (providerId != null)
		{
			IDatabaseComponent component = mComponents.get(providerId);
			if(component != null)
				return component.delete(a_Uri, a_Where, a_WhereArgs);
			else
				Log.e("PHONEBACKUP", TAG + "delete, unknown provider-id = " + providerId);
		}
		else
			Log.e("PHONEBACKUP", TAG + "delete, no provider-id");
		
		// Zero rows is reported both for a missing id and for an unknown one, so callers cannot
		// tell these apart from an empty delete.
		return 0;
    }

    @Override
    public String getType(Uri a_Uri)
    {
        if (AppConfig.VERBOSE)
			Log.v("PHONEBACKUP", TAG + "getType, uri = " + a_Uri);
        
        String providerId = getFirstPathSegment(a_Uri);
		
		if (providerId != null)
		{
			IDatabaseComponent component = mComponents.get(providerId);
			if(component != null)
				return component.getType(a_Uri);
			else
				Log.e("PHONEBACKUP", TAG + "getType, unknown provider-id = " + providerId);
		}
		else
			Log.e("PHONEBACKUP", TAG + "getType, no provider-id");
		
        // A null type here means that no component matched the uri.
        return null;
    }

    @Override
    public Uri insert(Uri a_Uri, ContentValues a_Contentvalues)
    {
        if (AppConfig.VERBOSE)
			Log.v("PHONEBACKUP", TAG + "insert, uri = " + a_Uri);
        
        String providerId = getFirstPathSegment(a_Uri);
		
		if (providerId != null)
		{
			IDatabaseComponent component = mComponents.get(providerId);
			if(component != null)
				return component.insert(a_Uri, a_Contentvalues);
			else
				Log.e("PHONEBACKUP", TAG + "insert, unknown provider-id = " + providerId);
		}
		else
			Log.e("PHONEBACKUP", TAG + "insert, no provider-id");
		
		// A null result means that no component took the insert, either because there was no id or
		// because the id was unknown.
		return null;
    }

    @Override
    public Cursor query(Uri a_Uri,
                        String[] a_Projection,
                        String a_Selection,
                        String[] a_SelectionArgs,
                        String a_Sort)
    {
        if (AppConfig.VERBOSE)
			Log.v("PHONEBACKUP", TAG + "query, uri = " + a_Uri);
        
        String providerId = getFirstPathSegment(a_Uri);
		
		if (providerId != null)
		{
			IDatabaseComponent component = mComponents.get(providerId);
			if(component != null)
				return component.query(a_Uri, a_Projection, a_Selection,a_SelectionArgs, a_Sort);
			else
				Log.e("PHONEBACKUP", TAG + "query, unknown provider-id = " + providerId);
		}
		else
			Log.e("PHONEBACKUP", TAG + "query, no provider-id");
		
		return null;
    }

    @Override
    public int update(Uri a_Uri,
                      ContentValues a_Values,
                      String a_Where,
                      String[] a_WhereArgs)
    {
        if (AppConfig.VERBOSE)
			Log.v("PHONEBACKUP", TAG + "update, uri = " + a_Uri + ", where = " + a_Where);
        
        String providerId = getFirstPathSegment(a_Uri);
		
		if (providerId != null)
		{
			IDatabaseComponent component = mComponents.get(providerId);
			if(component != null)
				return component.update(a_Uri, a_Values, a_Where, a_WhereArgs);
			else
				Log.e("PHONEBACKUP", TAG + "update, unknown provider-id = " + providerId);
		}
		else
			Log.e("PHONEBACKUP", TAG + "update, no provider-id");
		
        // As with delete, 0 covers both unrouted uris and updates that matched nothing.
        return 0;
    }
}
