package com.dalvato.sync.client.devices;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.Device;
import com.dalvato.sync.client.devices.android.AndroidDevice;
import com.dalvato.sync.client.engine.engineclient.IDevice;

/**
 * This class implements a Factory for creating the single instance of a
 * Device. Once created, the same instance is returned on every call.
 */
public class DeviceFactory {
    
    private static final String TAG = "DeviceFactory - "; //$NON-NLS-1$

    /**
     * Holds the single shared device. It is set only by createInstance.
     */
    private static IDevice _device = null;

    /**
     * Create a Device instance with a Service Device
     * 
     * @param a_Context Context to create the host device
     * @param a_Device a Device Service that gives the device class name
     * @param a_ProductName The name of the product
     * @param a_WhiteMark <code>TRUE</code> If is white mark <code>FALSE</code>
     * else
     * @return The device instance
     */
    public static IDevice createInstance(Object a_Context, Device a_Device, String a_ProductName,
            boolean a_WhiteMark) {

        // A null Device leaves the class name empty, which selects the default AndroidDevice.
        String strClassName = ""; //$NON-NLS-1$

        if (a_Device != null) {
            strClassName = a_Device.getDeviceClass();
        }
        
        return createInstance(a_Context, strClassName, a_ProductName, a_WhiteMark);
    }

    /**
     * Create instance
     * 
     * @param a_Context Context to create the host device
     * @param a_ClassName The class name of the device
     * @param a_ProductName The name of the product
     * @param a_WhiteMark <code>TRUE</code> If is white mark <code>FALSE</code>
     * else
     * @return The device instance
     */
    public static IDevice createInstance(Object a_Context, String a_ClassName,
            String a_ProductName, boolean a_WhiteMark) {

        // After the first success, later calls return the same instance and ignore their
        // arguments. If creation fails, _device stays null and the next call tries again.
        if (_device == null) {
            try {
                if (!TextUtils.isEmpty(a_ClassName)) {
                    // The named class needs an accessible no-argument constructor and must
                    // implement IDevice. a_Context must be an Android Context for the cast on the
                    // next line.
                    _device = (IDevice) Class.forName(a_ClassName).newInstance();
                    _device.init((Context) a_Context, a_ProductName, a_WhiteMark);
                } else {
                    _device = new AndroidDevice();
                    _device.init((Context) a_Context, a_ProductName, a_WhiteMark);
                }
                
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBACKUP_SRV", TAG+"IllegalAccessException : " + ex.toString()); //$NON-NLS-1$
                }
            } catch (InstantiationException ex) {
                ex.printStackTrace();
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBACKUP_SRV", TAG+"InstantiationException : " + ex.toString()); //$NON-NLS-1$
                }
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBACKUP_SRV", TAG+"ClassNotFoundException : " + ex.toString()); //$NON-NLS-1$
                }
            }
        }

        // This is null if the class could not be found, accessed or instantiated.
        return _device;
    }
    
    /**
     * Get the host device instance
     * 
     * @return The device instance or <code>NULL</code> if the device is
     * not initialized
     */
    public static IDevice getInstance() {
        return _device;
    }
}
