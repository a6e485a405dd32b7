/*
 * Builds sync connectors from the "connectors" section of a parsed service configuration. The
 * constructor fixes a table from numeric database ids to connector names. newConnector,
 * getXmlParameters, getDatabaseName and getDatabaseId all use the same lookup: id to name through
 * that table, then name to that connector's parameter map in the configuration. For each connector
 * created, entries under "additionalPIMs" whose keys start with the connector name are gathered
 * into a BListAdditionalPIMFactory. The connector receives that factory through initConnector and
 * can later turn it into configured IAdditionalPIM instances.
 */
package com.dalvato.sync.client.connector;

import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.pim.api.IAdditionalPIM;
import com.dalvato.sync.client.pim.IListAdditionalPIMFactory;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implementation of IConnectorFactory: class responsable to instanciate Connector which will be used by SyncEngine
 */
public class BConnectorFactory extends BConnectorFactoryBase implements IConnectorFactory {
	private static final String TAG = "BConnectorFactory - ";

	/**
	 * Key inside a connector's parameter map whose non-empty value overrides the database name;
	 * connectors read the same key in initConnector.
	 */
	public static final String DBNAMES_ENTRY = "DbName";

	/**
	 * Configuration section holding one parameter map per connector name.
	 */
	private static final String CONNECTORS_ENTRY = "connectors";

	/** Connector names by database id */
	private HashMap mXmlDbNames;

	/** Hashtable contains parameters of the connectors as in the configuration file */
	private ServiceParserConfig.TServiceParameters mConfigParams;

	// mListIAdditionalPIM is built by BListAdditionalPIMFactory, which is given to Connector through parameter a_AdditionalParam in newConnector()
	private ListIAdditionalPIM mListIAdditionalPIM;

	/**
	 * BListAdditionalPIMFactory.
	 */
	private class BListAdditionalPIMFactory implements IListAdditionalPIMFactory {
		/**
		 * Holds one Map per matching "additionalPIMs" entry; getListAdditionalPIMFactory fills it
		 * before the factory is handed to a connector.
		 */
		private ArrayList mParams = new ArrayList();

		/**
		 * BListAdditionalPIMFactory.
		 */
		public BListAdditionalPIMFactory() {

		}

		/**
		 * newListIAdditionalPIM.
		 * 
		 * @return ListIAdditionalPIM
		 */
		public ListIAdditionalPIM newListIAdditionalPIM() {
			// The list is a field of the outer factory, so every BListAdditionalPIMFactory shares
			// one instance. Each call clears and refills it, which also empties any list returned
			// by an earlier call.
			if (mListIAdditionalPIM == null) {
				mListIAdditionalPIM = new ListIAdditionalPIM();
			} else {
				mListIAdditionalPIM.clear();
			}
			for (int i = 0; i < mParams.size(); i++) {
				// Each entry is handled on its own: if loading, instantiating, casting or
				// configuring it fails, the error is logged, that entry is skipped and the rest
				// are still added.
				try {
					// load the additional PIM class named by the "value" parameter
					Class addpim = Class.forName((String) ((Map) mParams.get(i)).get("value"));

					IAdditionalPIM iAdPIM = (IAdditionalPIM) addpim.newInstance();
					iAdPIM.configure((Map) mParams.get(i));
					mListIAdditionalPIM.add(iAdPIM);
				}
				catch (Exception e) {
					Log.e("PHONEBACKUP", "BConnectorFactory - newListIAdditionalPIM(): ", e);
				}
			}
			return mListIAdditionalPIM;
		}
	}

	/**
	 * BConnectorFactory constructor.
	 * 
	 * @param a_ConfigParams TServiceParameters
	 */
	public BConnectorFactory(ServiceParserConfig.TServiceParameters a_ConfigParams) {

		mConfigParams = a_ConfigParams;

		//init mXmlDbNames
		mXmlDbNames = new HashMap();

		// Each id is a distinct single-bit value. The mapped name is both the key looked up under
		// "connectors" and the prefix matched under "additionalPIMs"; for example, id 0x000040
		// resolves to "sms".
		mXmlDbNames.put(new Integer(0x000002), "contact");
		mXmlDbNames.put(new Integer(0x000004), "file");
		mXmlDbNames.put(new Integer(0x000008), "album");
		mXmlDbNames.put(new Integer(0x000010), "list");
		mXmlDbNames.put(new Integer(0x000020), "sn");
		mXmlDbNames.put(new Integer(0x000040), "sms");
		mXmlDbNames.put(new Integer(0x000080), "application");
		mXmlDbNames.put(new Integer(0x000100), "message");
		mXmlDbNames.put(new Integer(0x000200), "profile");
		mXmlDbNames.put(new Integer(0x000400), "feed");
		mXmlDbNames.put(new Integer(0x000800), "event");
		mXmlDbNames.put(new Integer(0x001000), "photo");
		mXmlDbNames.put(new Integer(0x002000), "video");
		mXmlDbNames.put(new Integer(0x004000), "photothumbnail");
		mXmlDbNames.put(new Integer(0x008000), "videothumbnail");
		mXmlDbNames.put(new Integer(0x010000), "conversation");
		mXmlDbNames.put(new Integer(0x020000), "smsbrowsing");

		mXmlDbNames.put(new Integer(0x040000), "settings");
		mXmlDbNames.put(new Integer(0x080000), "music");
		mXmlDbNames.put(new Integer(0x100000), "musicthumbnail");
	}

	/**
	 * newConnector.
	 * 
	 * @param a_DbId int
	 * @param a_Param Object
	 * @return IDataConnector
	 * @throws IOException .
	 */
	public IDataConnector newConnector(int a_DbId, Object a_Param) throws IOException {
		IDataConnector newConnector = null;
		// Without a configuration the method returns null and only writes a debug log.
		if (mConfigParams != null) {
			getXmlParameters(a_DbId);

			String name = (String) mXmlDbNames.get(new Integer(a_DbId));
			if (name != null && name.length() > 0) {

				// A connector entry must carry a "value" entry; that string is passed to the
				// one-argument newConnector overload to build the connector.
				Map params = mConfigParams.getParameters(CONNECTORS_ENTRY, name);

				if (params != null && params.get("value") != null) {
					newConnector = newConnector((String) params.get("value"));
					if (newConnector != null) {
						// The connector gets the caller's parameter, its id, its full parameter
						// map and the additional-PIM factory, which is null when no
						// "additionalPIMs" key matches.
						newConnector.initConnector(a_Param, a_DbId, params, getListAdditionalPIMFactory(name));
					} else if (AppConfig.DEBUG) {
						Log.e("PHONEBACKUP", TAG + "newConnector FAILED");
					}
				} else {
					if (AppConfig.DEBUG) {
						Log.e("PHONEBACKUP", TAG + "newConnector invalid config param");
					}
				}
			} else {
				if (AppConfig.DEBUG) {
					Log.e("PHONEBACKUP", TAG + "newConnector unknown connector name");
				}
			}

		} else {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP", TAG + "newConnector - mConfigParams is null");
			}
		}

		return newConnector;
	}

	private BListAdditionalPIMFactory getListAdditionalPIMFactory(String a_ConectorName) {
		BListAdditionalPIMFactory listAdditionalPIMFactory = null;

		// Reads the raw "additionalPIMs" map directly; each of its values is itself a parameter
		// Map.
		Map params = (Map) mConfigParams._parametersList.get("additionalPIMs");

		if (params != null) {
			Iterator it = params.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();

				// Matching is by prefix, so for name "sms" both a key "sms1" and any key beginning
				// with "smsbrowsing" are collected.
				if (((String) entry.getKey()).startsWith(a_ConectorName)) {
					if (listAdditionalPIMFactory == null) {
						listAdditionalPIMFactory = new BListAdditionalPIMFactory();
					}

					listAdditionalPIMFactory.mParams.add(entry.getValue());
				}
			}
		}

		// Null when the section is absent or no key matches, so a factory is only built when it
		// has at least one entry.
		return listAdditionalPIMFactory;
	}

	/**
	 * getDeclaredDbIds.
	 * 
	 * @return int[]
	 */
	public int[] getDeclaredDbIds() {

		int i = 0;
		int[] arrayIds = null;

		if (mConfigParams != null) {

			Map params = mConfigParams.getParametersList(CONNECTORS_ENTRY);

			if (params != null) {
				// The array is sized by the number of entries under "connectors", not by the
				// number of ids found below.
				arrayIds = new int[params.size()];

				Iterator it = mXmlDbNames.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();

					// Only ids whose name has a connector entry are written, in HashMap iteration
					// order, so the order of returned ids is not fixed.
					if (mConfigParams.getParameters(CONNECTORS_ENTRY, (String) entry.getValue()) != null) {
						arrayIds[i] = ((Integer) entry.getKey()).intValue();
						i++;
					}
				}
			}
		}

		// Null when there is no configuration or no "connectors" section.
		return arrayIds;
	}

	/**
	 * getXmlParameters.
	 * 
	 * @param a_DbId int
	 * @return Map
	 */
	public Map getXmlParameters(int a_DbId) {

		Map param = null;

		//build static config - get parameter from XML
		String name = (String) mXmlDbNames.get(new Integer(a_DbId));
		// An id missing from the table gives null without consulting the configuration.
		if (name != null && name.length() > 0) {

			param = mConfigParams.getParameters(CONNECTORS_ENTRY, name);
		}

		return param;
	}

	/**
	 * getDatabaseName.
	 * 
	 * @param a_DbId int
	 * @return String
	 */
	public String getDatabaseName(int a_DbId) {
		String name = null;

		String connectorName = (String) mXmlDbNames.get(new Integer(a_DbId));

		if (connectorName != null && connectorName.length() > 0) {
			Map param = mConfigParams.getParameters(CONNECTORS_ENTRY, connectorName);
			if (param != null) {
				// A missing or empty DbName falls back to the default name for the id. The method
				// returns null when the id is unknown or has no connector entry.
				String dbName = (String) param.get(DBNAMES_ENTRY);
				if (!TextUtils.isEmpty(dbName)) {
					name = dbName;
				} else {
					name = BConnectorFactory.getVoxDefaultDataBaseName(a_DbId);
				}
			}
		}

		return name;
	}

	/**
	 * getDatabaseId.
	 * 
	 * @param a_DbName String
	 * @return int
	 */
	public int getDatabaseId(String a_DbName) {
		int id = -1;

		if (mConfigParams != null && mConfigParams.getParametersList(CONNECTORS_ENTRY) != null) {

			Iterator it = mXmlDbNames.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();

				Map params = getXmlParameters(((Integer) entry.getKey()).intValue());
				// Ids are tried in HashMap order, so if two connectors configure the same DbName,
				// either id may be returned.
				if (params != null && (params.get(DBNAMES_ENTRY) != null)
						&& (params.get(DBNAMES_ENTRY).equals(a_DbName))) {
					id = (((Integer) entry.getKey()).intValue());
					break;
				}

			}
		}

		// -1 marks that no configured DbName matched, so default database names are still
		// resolved.
		if (id == -1) {
			id = BConnectorFactory.getVoxDefaultDataBaseId(a_DbName); // get id from default dbname if no other found
		}

		return id;

	}

}
