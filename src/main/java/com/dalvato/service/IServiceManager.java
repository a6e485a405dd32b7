package com.dalvato.service;

import java.util.List;

/**
 * The manager which hosts the {@link IServiceComponent} objects created by {@link ServiceFactory}.
 */
public interface IServiceManager
{
	void debug(String a_Text);

	void warning(String a_Text);

	void error(String a_Text);

	/**
	 * Starts a component later, on the manager's thread.
	 */
	void startComponent(Object a_Intent, IServiceComponent a_Component);

	/**
	 * Starts a component now, on the caller's thread.
	 */
	void onStartComponent(Object a_Intent, IServiceComponent a_Component);

	/**
	 * @return the Android context.
	 */
	Object getContext();

	/**
	 * @return the service components declared in the config file (an ArrayList).
	 */
	List<ServiceParserConfig.TServiceComponentClass> loadConfig();
}
