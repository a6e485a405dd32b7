package com.dalvato.sync.client.connector;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Implementation of IConnectorParam: class could be used by connector to access parameter.
 * 
 */

public class ConnectorParam implements IConnectorParam {

	private static final String TAG = "ConnectorParam - ";
	private static final String CONNECTOR_PARAMS_PREFS_NAME = "connectorPrams";
	private static final String PREFS_DEV_INF = "exchangeDevInf";

	/**
	 * Only the in-memory copy. It stays false until updateExchangeDevInf reads the stored value.
	 */
	private boolean mExchangeDevInf;

	/**
	 * Force devinf exchange and write setting.
	 * 
	 * @param aContext Context
	 */
	public void forceDevInfExchange(Object aContext) {
		mExchangeDevInf = true;
		writeSetting((Context) aContext, mExchangeDevInf);
	}

	/**
	 * accessor to know if needdevinf.
	 * 
	 * @return boolean
	 */
	public boolean needDevInfExchange() {
		return mExchangeDevInf;
	}

	/**
	 * reset to mExchangeDevInf to false and write setting
	 * 
	 */
	public void resetDevInfExchange(Object aContext) {
		// Writes only when the flag actually changes, so a reset while already false costs no
		// prefs commit.
		if (mExchangeDevInf) {
			mExchangeDevInf = false;
			writeSetting((Context) aContext, mExchangeDevInf);
		}
	}

	/**
	 * write ExchangeDevInf value to shared settings.
	 * 
	 * @param aContext Context
	 * @param aExchangeDevInf value set in prefs
	 */
	private synchronized void writeSetting(Object aContext, boolean aExchangeDevInf) {

		// With a null or non-Context argument, only the in-memory flag changes and nothing is
		// persisted.
		if (aContext != null && aContext instanceof Context) {
			SharedPreferences settings = ((Context) aContext).getSharedPreferences(CONNECTOR_PARAMS_PREFS_NAME,
					Context.MODE_PRIVATE);

			SharedPreferences.Editor editor;
			editor = settings.edit();
			editor.putBoolean(PREFS_DEV_INF, aExchangeDevInf);
			editor.commit();
		} else {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG + "writeSetting - context is null");
			}
		}
	}

	/**
	 * read ExchangeDevInf value from shared settings and set it to mExchangeDevInf.
	 * 
	 * @param aContext Context
	 */
	public void updateExchangeDevInf(Object aContext) {
		if (aContext != null && aContext instanceof Context) {
			SharedPreferences settings = ((Context) aContext).getSharedPreferences(CONNECTOR_PARAMS_PREFS_NAME,
					Context.MODE_PRIVATE);

			// A missing key reads as false.
			mExchangeDevInf = settings.getBoolean(PREFS_DEV_INF, false);

		} else {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG + "getInstance - context is null");
			}
		}
	}
}
