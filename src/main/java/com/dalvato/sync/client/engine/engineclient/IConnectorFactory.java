package com.dalvato.sync.client.engine.engineclient;

import java.io.IOException;
import java.util.Map;

/**
 * Creates the connectors of the databases.
 */
public interface IConnectorFactory {

	public IDataConnector newConnector(int a_DbId, Object a_Param) throws IOException;

	/**
	 * @return the configuration entries of the database's connector
	 */
	public Map getXmlParameters(int a_DbId);

	public String getDatabaseName(int a_DbId);

	public int getDatabaseId(String a_DbName);

	public int[] getDeclaredDbIds();
}
