package com.dalvato.sync.client.connector;

/**
 * The one ConnectorParam of the application, read from its settings when first asked for.
 */
public class ConnectorParamFactory extends ConnectorParam {

	private static ConnectorParamFactory sInstance;

	public static synchronized ConnectorParamFactory getInstance(Object a_Context) {
		if (sInstance == null) {
			sInstance = new ConnectorParamFactory();
			sInstance.updateExchangeDevInf(a_Context);
		}
		return sInstance;
	}
}
