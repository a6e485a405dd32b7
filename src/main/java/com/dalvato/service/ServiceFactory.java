package com.dalvato.service;

import android.content.Context;

import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The factory to create service components.
 */
public class ServiceFactory {

    /*
     * Attributes.
     */
    /** reference of ServiceManager */
    private final IServiceManager _ServiceManager;

    /** Map of IServiceComponent created */
    private Map _ServiceComponents;

    /**
     * Constructs your factory.
     * 
     * @param a_ServiceManager
     *            Reference of the ServiceManager.
     */
    public ServiceFactory(final IServiceManager a_ServiceManager) {
        // Components are keyed by the service's _name from the configuration, not by its alias or
        // class.
        _ServiceManager = a_ServiceManager;
        _ServiceComponents = new HashMap();
    }

    /**
     * Open all component declared in the configuration loaded by the service manager.
     * 
     * @return true if success, otherwise false
     */
    public boolean open(Context a_Context) {
        // The configuration must come back as an ArrayList or this cast throws. A null or empty
        // list makes open return false without creating anything.
        final ArrayList services = (ArrayList) _ServiceManager.loadConfig();
        // Every component's onCreate gets this map. A component sees only the shared objects of
        // components created before it, in configuration order.
        Map shareObjects = new HashMap();
        IServiceComponent component;
        ShareObject shareObject;

        //Get version code of the application
        int versionCodeApp = PreferencesManager.getInt(a_Context,   
                "coreservice", 
                "versionCode", 
                -1);

        if (services != null && services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                final ServiceParserConfig.TServiceComponentClass service = (ServiceParserConfig.TServiceComponentClass) services.get(i);
                _ServiceManager.debug("newComponent - onCreate, name = " + service._name + ", enable = "
                        + service._enable + ", class = " + service._class + ", autostart = "
                        + service._autoStart + ", parameters = " + service._parameters);

                // Disabled entries are never instantiated, so they are absent from the map and
                // cannot be started or bound later.
                if (service._enable == false) {
                    _ServiceManager.debug("component disable, name = " + service._name);
                    continue;
                }
                // Returns null when the class cannot be found or instantiated. That failure is
                // logged below and the loop continues.
                component = newServiceComponent(service._class);
                if (component != null) {
                    //get alias name if there is no alias get class
                    String componentName = service._alias != null ? service._alias : service._class;
                    
                    //get saved version code of the component with the alias or classname key
                    int versionCodeSaved = PreferencesManager.getInt(a_Context,   
                            PreferencesManager.PREFS_SRV_NAME, 
                            componentName, 
                            -1);
                    
                    //if there is no version code stored for the component -> Fresh install
                    // so same version code than the application
                    if (versionCodeSaved == -1) {
                        // With no saved version, the application's version is used as the
                        // baseline. For example, with app version 12, a component reporting 12
                        // gets no onUpgrade, while one reporting 3 gets onUpgrade(12, 3). If the
                        // application version is also unset, onUpgrade(-1, v) is called.
                        versionCodeSaved = versionCodeApp;
                    }

                    // Get version of the component
                    int versionCodeComponent = component.getServiceVersion();
                    
                    // Create component
                    component.onCreate(_ServiceManager, service._parameters, shareObjects);
                    
                    // If the version code of the component saved is different than new version -> upgrade
                    if (versionCodeSaved != versionCodeComponent) {
                        // onUpgrade runs after onCreate, so the component already holds the
                        // manager and its parameters.
                        component.onUpgrade(versionCodeSaved, versionCodeComponent);
                    }
                    
                    // Start if autostart is activate
                    if (service._autoStart) {
                        // Autostart components are started before their shared object is read, so
                        // anything set up in onStart is visible to later components.
                        component.onStart(null);
                    }
                    
                    // Get shared object of the component
                    shareObject = component.getShareObject();
                    
                    // If exist and correctly initialized -> add it to the list of shared objects
                    if ((shareObject != null)                               &&
                            (shareObject.getName() != null)                 &&
                            (shareObject.getShareObject() != null))
                    {
                        // A later component publishing the same name replaces the earlier entry in
                        // the shared map.
                        shareObjects.put(shareObject.getName(), shareObject);
                    }

                    // Store component in the list
                    _ServiceComponents.put(service._name, component);

                    // Update preference version code
                    if (versionCodeSaved != versionCodeComponent) {
                        // The new version is saved only after onCreate and onUpgrade have
                        // returned, and under the alias or class name rather than _name. If either
                        // throws, nothing is saved and the upgrade runs again on the next open.
                        PreferencesManager.setInt(a_Context,    
                                PreferencesManager.PREFS_SRV_NAME, 
                                componentName, 
                                versionCodeComponent);
                    }
                } else {
                    _ServiceManager.error("newComponent - impossible to create component"
                            + " be sure that a default constructor exist in " + service._name);
                }
            }
            // True means only that a configuration was loaded. Disabled and uninstantiable
            // components do not change the result.
            return true;
        }
        return false;
    }

    /**
     * Close all component created with open.
     */
    public void close() {

        if (_ServiceComponents != null) {
            // Components are destroyed in HashMap iteration order, which does not follow
            // configuration order.
            final Iterator it = _ServiceComponents.values().iterator();
            IServiceComponent component;
            while (it.hasNext()) {
                component = (IServiceComponent) it.next();
                component.onDestroy();
            }
            // Clearing the map makes later start and bind calls find nothing until open runs
            // again.
            _ServiceComponents.clear();
        }
    }

    /**
     * Create a new component according to its IServiceComponent class name.
     * 
     * @param a_Class
     * @return Reference of the component that is successfully created,
     *         otherwise null.
     */
    private IServiceComponent newServiceComponent(String a_Class) {
        try {
            // Needs an accessible no-argument constructor. A class that does not implement
            // IServiceComponent throws ClassCastException here, which is not caught.
            return (IServiceComponent) Class.forName(a_Class).newInstance();
        } catch (IllegalAccessException ex) {
            _ServiceManager.warning("IllegalAccessException : " + ex.toString());
        } catch (InstantiationException ex) {
            _ServiceManager.warning("InstantiationException : " + ex.toString());
        } catch (ClassNotFoundException ex) {
            _ServiceManager.warning("ClassNotFoundException : " + ex.toString());
        }
        return null;
    }

    /**
     * Start a special component through the service manager.
     * 
     * @param a_Intent
     *            related Intent or null.
     * @param a_ComponentName
     *            name of the component.
     * @return true if success, otherwise false.
     */
    public boolean startComponent(Object a_Intent, String a_ComponentName) {
        IServiceComponent component;
        _ServiceManager.debug("start component serviceName " + a_ComponentName);
        // Returns false for a null name, an unknown name, or a component that is already started.
        if (a_ComponentName != null) {
            component = (IServiceComponent) _ServiceComponents.get(a_ComponentName);
            if (component == null) {
                _ServiceManager.error("start component serviceName not found" + a_ComponentName);
                return false;
            }

            if (component.isStarted() == false) {
                _ServiceManager.debug("start component " + component.getClass().getName());
                // Starting goes through the manager rather than calling onStart directly.
                _ServiceManager.startComponent(a_Intent, component);
                return true;
            }
        }
        return false;
    }

    /**
     * Start all component
     * 
     * @param a_Intent
     *            related Intent or null.
     * 
     */
    public void startAllComponent(Object a_Intent) {
        IServiceComponent component;

        // Only components created by open are visited, and already started ones are skipped.
        final Iterator it = _ServiceComponents.values().iterator();

        while (it.hasNext()) {
            component = (IServiceComponent) it.next();
            if (component.isStarted() == false) {
                _ServiceManager.debug("start component " + component.getClass().getName());
                _ServiceManager.startComponent(null, component);
            }
        }
    }

    /**
     * This method allows to bind with a component, that is a kind of service.
     * 
     * @param a_Intent
     *            related Intent or null.
     * @param a_ServiceName
     *            name of the service, if it is null
     *            this method try to find a component that want to bind with
     *            this a_Intent.
     * @return Object that communicates with the component, or null.
     */
    public Object onBind(Object a_Intent, String a_ServiceName) {
        IServiceComponent component;
        Object serviceBinder = null;

        if (_ServiceComponents != null) {
            _ServiceManager.debug("onBind component serviceName " + a_ServiceName);

            if (a_ServiceName != null) {
                component = (IServiceComponent) _ServiceComponents.get(a_ServiceName);
                if (component == null) {
                    _ServiceManager.error("onBind component serviceName not found" + a_ServiceName);
                    return null;
                }

                if (component.isStarted() == false) {
                    _ServiceManager.debug("start component " + component.getClass().getName());
                    // A named component is started through the manager before it is asked to bind.
                    _ServiceManager.onStartComponent(a_Intent, component);
                }
                serviceBinder = component.onBind(a_Intent);
            } else {
                // a_ServiceName is null we have to search all component to see
                // which one can bind
                Iterator it = _ServiceComponents.values().iterator();
                // With no name, the first component returning a non-null binder wins. HashMap
                // order decides which one when several could bind, and no component is started on
                // this path.
                while (it.hasNext()) {
                    component = (IServiceComponent) it.next();
                    serviceBinder = component.onBind(a_Intent);

                    if (serviceBinder != null) {
                        _ServiceManager.debug("onBind with component " + component.getClass().getName());
                        break;
                    }
                }
            }
        }
        return serviceBinder;
    }

}
