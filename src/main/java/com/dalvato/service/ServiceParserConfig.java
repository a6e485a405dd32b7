package com.dalvato.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the configuration of the service from the elements of the "services" section,
 * which a subclass reads and hands on to startElement and endElement:
 *
 * <pre>
 * &lt;services&gt;
 *   &lt;database name="phonebackup.db" /&gt;
 *   &lt;dbcomponent class="..." alias="..." /&gt;    (getDatabaseComponents: IDatabaseProviderComponent)
 *   &lt;db class="..." alias="..." /&gt;             (getDatabases: IDatabaseComponent)
 *   &lt;service name="..." class="..." alias="..." enable="true" autostart="false"&gt;
 *     &lt;Key value="..." /&gt;                     (a parameter: an element with a value attribute)
 *     &lt;list&gt;                                  (a named list: an element without value attribute)
 *       &lt;item value="..." Other="..." /&gt;     (an item: its name and its attributes)
 *     &lt;/list&gt;
 *   &lt;/service&gt;
 * &lt;/services&gt;
 * </pre>
 */
public abstract class ServiceParserConfig
{
	private static final String TAG_DATABASE = "database";
	private static final String TAG_DB_COMPONENT = "dbcomponent";
	private static final String TAG_DB = "db";
	private static final String TAG_SERVICE = "service";

	private static final String ATTR_NAME = "name";
	private static final String ATTR_CLASS = "class";
	private static final String ATTR_ALIAS = "alias";
	private static final String ATTR_ENABLE = "enable";
	private static final String ATTR_AUTOSTART = "autostart";
	private static final String ATTR_VALUE = "value";

	/**
	 * A service component declared in the config file.
	 */
	public static class TServiceComponentClass
	{
		public String _name;
		public String _class;
		public String _alias;
		public boolean _enable = true;
		public boolean _autoStart = false;
		public TServiceParameters _parameters = new TServiceParameters();
	}

	/**
	 * A database component declared in the config file.
	 */
	public static class TDatabaseComponentClass
	{
		public String _class;
		public String _alias;

		@Override
		public String toString()
		{
			return "class = " + _class + ", alias = " + _alias;
		}
	}

	/**
	 * The parameters of a service component: values by key, and named lists of items.
	 */
	public static class TServiceParameters
	{
		/**
		 * The values by key.
		 */
		private final Map<String, String> mValues = new HashMap<String, String>();

		/**
		 * The named lists: list name to a Map of item name to the item's attributes.
		 */
		public Map<String, Map<String, Map<String, String>>> _parametersList = new HashMap<String, Map<String, Map<String, String>>>();

		/**
		 * @return the value of a key, or null.
		 */
		public String get(String a_Key)
		{
			return mValues.get(a_Key);
		}

		public int getInt(String a_Key, int a_Default)
		{
			String value = get(a_Key);
			return value == null ? a_Default : Integer.parseInt(value.trim());
		}

		public boolean getBoolean(String a_Key, boolean a_Default)
		{
			String value = get(a_Key);
			return value == null ? a_Default : Boolean.parseBoolean(value.trim());
		}

		/**
		 * @return the items of a named list, by item name, or null.
		 */
		public Map<String, Map<String, String>> getParametersList(String a_List)
		{
			return _parametersList.get(a_List);
		}

		/**
		 * @return the attributes of an item of a named list, or null.
		 */
		public Map<String, String> getParameters(String a_List, String a_Item)
		{
			Map<String, Map<String, String>> list = getParametersList(a_List);
			return list == null ? null : list.get(a_Item);
		}

		@Override
		public String toString()
		{
			return mValues + " " + _parametersList;
		}
	}

	private String mDatabaseName;
	private ArrayList<TServiceComponentClass> mServiceComponents = new ArrayList<TServiceComponentClass>();
	private ArrayList<TDatabaseComponentClass> mDatabaseComponents = new ArrayList<TDatabaseComponentClass>();
	private ArrayList<TDatabaseComponentClass> mDatabases = new ArrayList<TDatabaseComponentClass>();

	/**
	 * The depth of the current element inside the "services" section.
	 */
	private int mDepth = 0;
	private TServiceComponentClass mCurrentService;
	private Map<String, Map<String, String>> mCurrentList;

	/**
	 * Reads the config file and calls startElement and endElement for each element of the "services" section.
	 * @param a_Resources the resources holding the file.
	 */
	public abstract void loadAndParse(Object a_Resources);

	public void startElement(String a_Tag, HashMap<String, String> a_Attributes)
	{
		mDepth++;
		if (mDepth == 1)
		{
			if (a_Tag.equalsIgnoreCase(TAG_DATABASE))
			{
				mDatabaseName = a_Attributes.get(ATTR_NAME);
			}
			else if (a_Tag.equalsIgnoreCase(TAG_DB_COMPONENT))
			{
				mDatabaseComponents.add(newDatabaseComponentClass(a_Attributes));
			}
			else if (a_Tag.equalsIgnoreCase(TAG_DB))
			{
				mDatabases.add(newDatabaseComponentClass(a_Attributes));
			}
			else if (a_Tag.equalsIgnoreCase(TAG_SERVICE))
			{
				mCurrentService = new TServiceComponentClass();
				mCurrentService._name = a_Attributes.get(ATTR_NAME);
				mCurrentService._class = a_Attributes.get(ATTR_CLASS);
				mCurrentService._alias = a_Attributes.get(ATTR_ALIAS);
				if (a_Attributes.get(ATTR_ENABLE) != null)
					mCurrentService._enable = Boolean.parseBoolean(a_Attributes.get(ATTR_ENABLE));
				if (a_Attributes.get(ATTR_AUTOSTART) != null)
					mCurrentService._autoStart = Boolean.parseBoolean(a_Attributes.get(ATTR_AUTOSTART));
				mServiceComponents.add(mCurrentService);
			}
		}
		else if (mDepth == 2 && mCurrentService != null)
		{
			if (a_Attributes.containsKey(ATTR_VALUE))
			{
				mCurrentService._parameters.mValues.put(a_Tag, a_Attributes.get(ATTR_VALUE));
			}
			else
			{
				// items keep the order of the file
				mCurrentList = new LinkedHashMap<String, Map<String, String>>();
				mCurrentService._parameters._parametersList.put(a_Tag, mCurrentList);
			}
		}
		else if (mDepth == 3 && mCurrentList != null)
		{
			mCurrentList.put(a_Tag, new HashMap<String, String>(a_Attributes));
		}
	}

	public void endElement(String a_Tag)
	{
		if (mDepth == 1)
			mCurrentService = null;
		else if (mDepth == 2)
			mCurrentList = null;
		mDepth--;
	}

	private TDatabaseComponentClass newDatabaseComponentClass(HashMap<String, String> a_Attributes)
	{
		TDatabaseComponentClass dbinfo = new TDatabaseComponentClass();
		dbinfo._class = a_Attributes.get(ATTR_CLASS);
		dbinfo._alias = a_Attributes.get(ATTR_ALIAS);
		return dbinfo;
	}

	public String getDatabaseName()
	{
		return mDatabaseName;
	}

	public List<TServiceComponentClass> getServiceComponents()
	{
		return mServiceComponents;
	}

	public List<TDatabaseComponentClass> getDatabaseComponents()
	{
		return mDatabaseComponents;
	}

	public List<TDatabaseComponentClass> getDatabases()
	{
		return mDatabases;
	}
}
