package com.dalvato.sync.client.connector;

import java.util.Map;

/**
 * Parameters handed to a connector ("UI" entry of its init parameters).
 */
public class TConnectorParameters {
	/**
	 * The Android context
	 */
	public Object mContext;

	/**
	 * Ascendant flag given by the factory
	 */
	public boolean mAscendant;

	/**
	 * The connector's configuration entries
	 */
	public Map mXmlParams;

	public TConnectorParameters(Object a_Context, Map a_XmlParams) {
		mContext = a_Context;
		mXmlParams = a_XmlParams;
	}

	public TConnectorParameters(Object a_Context, boolean a_Ascendant, Map a_XmlParams) {
		this(a_Context, a_XmlParams);
		mAscendant = a_Ascendant;
	}
}
