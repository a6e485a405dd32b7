package com.dalvato.sync.client.connector;

import java.util.Map;

/**
 * Parameters handed to a connector ("UI" entry of its init parameters). Their configuration
 * entries reach the connectors through the factory.
 */
public class TConnectorParameters {
	/**
	 * The Android context
	 */
	public Object mContext;

	/**
	 * Ascendant flag given by the factory (the contact connector orders the formatted name by it)
	 */
	public boolean mAscendant;

	public TConnectorParameters(Object a_Context, Map a_XmlParams) {
		mContext = a_Context;
	}

	public TConnectorParameters(Object a_Context, boolean a_Ascendant, Map a_XmlParams) {
		this(a_Context, a_XmlParams);
		mAscendant = a_Ascendant;
	}
}
