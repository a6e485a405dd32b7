package com.dalvato.sync.client.connector.pim;

import android.content.Context;

import com.dalvato.sync.client.connector.TConnectorParameters;

import java.util.Map;

/**
 * Parameters of the PIM (contact, event) connectors.
 */
public class TPimConnectorParameters extends TConnectorParameters {

	public TPimConnectorParameters(Object a_Context, String a_ApplicationName, boolean a_Ascendant,
			Map a_XmlParams) {
		super(a_Context, a_Ascendant, a_XmlParams);
	}

	public TPimConnectorParameters(Context a_Context, String a_ApplicationName, Map a_XmlParams) {
		super(a_Context, a_XmlParams);
	}
}
