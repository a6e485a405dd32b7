package com.dalvato.service;

import java.util.Map;

/**
 * A component created by {@link ServiceFactory} from the class named in the config file.
 */
public interface IServiceComponent extends IDatabaseProviderComponent
{
	/**
	 * @return the version of the component; a change calls onUpgrade.
	 */
	int getServiceVersion();

	/**
	 * @param a_ServiceManager the manager hosting the component.
	 * @param a_Parameters the parameters of the component read from the config file.
	 * @param a_ShareObjects the {@link ShareObject} published by the components created before, by name.
	 */
	void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_Parameters, Map a_ShareObjects);

	void onUpgrade(int a_OldVersion, int a_NewVersion);

	/**
	 * @param a_Params a Bundle, or null.
	 */
	void onStart(Object a_Params);

	boolean isStarted();

	void onDestroy();

	/**
	 * @param a_Intent the bind intent.
	 * @return the binder, or null when the component does not bind.
	 */
	Object onBind(Object a_Intent);

	/**
	 * @return the object published to the next components, or null.
	 */
	ShareObject getShareObject();
}
