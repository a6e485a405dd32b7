package com.dalvato.sync.client.mapping;

import android.content.Context;

import com.dalvato.sync.client.engine.engineclient.IMapping;
import com.dalvato.sync.client.mapping.android.BMapping;

/**
 * Creates the mapping of a database.
 */
public class BMappingFactory {

	/**
	 * @param a_ServerMode the engine runs on the client only: the one mapping is the client's
	 */
	public static IMapping createInstance(Object a_Context, int a_DbId, boolean a_ServerMode) {
		return new BMapping((Context) a_Context, a_DbId);
	}
}
