package com.dalvato.sync.client.connector;

/**
 * Settings shared by the connectors: whether the device information must be sent again.
 */
public interface IConnectorParam {
	public void forceDevInfExchange(Object a_Context);

	public boolean needDevInfExchange();

	public void resetDevInfExchange(Object a_Context);

	public void updateExchangeDevInf(Object a_Context);
}
