package com.dalvato.service.devices;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * parse devices list
 * 
 * 
 */
public class DeviceListParserConfig {

    /** Debug tag */
    private static final String TAG = "DeviceListParserConfig - ";
    /** List of devices */
    protected List _devicesList = new ArrayList();
    /** current device parsed */
    protected Device _currentDevice;
    /** default device class */
    protected String _defaultDeviceClass;
    /** Devices_list xml file */
    private static final String DEFAULT_XML_DEVICES_LIST = "res/xml/devices_list.xml"; //$NON-NLS-1$

    /**
     * Load and parse the default device list config file
     * 
     * @param a_Context
     *            the context
     */
    public void loadAndParse(Context a_Context) {
        // The path is opened through AssetManager.openXmlResourceParser, so it must name a
        // compiled XML file inside the package.
        loadAndParse(a_Context, DEFAULT_XML_DEVICES_LIST);
    }

    /**
     * Load and parse the current config file
     * 
     * @param a_Context
     *            the context
     * @param a_XmlRessourceName
     *            the device list xml to parse
     */
    public void loadAndParse(Context a_Context, String a_XmlRessourceName) {

        XmlResourceParser aXml;

        // A null or empty name loads nothing and leaves the list as it is.
        if (TextUtils.isEmpty(a_XmlRessourceName)) {

            if (AppConfig.DEBUG) {
                Log.e("PHONEBACKUP",
                        TAG + "loadAndParse a_XmlRessourceName EMPTY");
            }
            return;
        }

        try {
            // A missing file only logs and returns, so getDeviceAuthorized then sees an empty list
            // and returns null.
            aXml = a_Context.getAssets().openXmlResourceParser(a_XmlRessourceName);
            if (aXml == null) {
                return;
            }
        } catch (IOException e) {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBACKUP", TAG + "loadAndParse - "
                        + a_XmlRessourceName + " not found");
            }
            return;
        }

        try {
            // The parser advances only at the end of the loop body. A continue that skipped next()
            // would repeat the same event forever.
            for (int eventType = aXml.getEventType(); eventType != XmlPullParser.END_DOCUMENT; /* next */) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tagName = aXml.getName();
                        // Tag and attribute names are matched ignoring case. Only device elements
                        // that come after this element pick up its default class.
                        if (tagName.equalsIgnoreCase("devices")) {
                            for (int i = 0; i < aXml.getAttributeCount(); i++) {
                                String paramName = aXml.getAttributeName(i);
                                if (paramName.equalsIgnoreCase("deviceclass")) {
                                    _defaultDeviceClass = aXml.getAttributeValue(i);
                                }
                            }
                        } else if (tagName.equalsIgnoreCase("device")) {

                            // Any device not yet closed is dropped here, because devices are added
                            // to the list only at their end tag.
                            _currentDevice = new Device();
                            for (int i = 0; i < aXml.getAttributeCount(); i++) {
                                String paramName = aXml.getAttributeName(i);
                                if (paramName.equalsIgnoreCase("model")) {
                                    _currentDevice.setDeviceModel(aXml.getAttributeValue(i));
                                } else if (paramName.equalsIgnoreCase("manufacturer")) {
                                    _currentDevice.setDeviceManufacturer(aXml.getAttributeValue(i));
                                } else if (paramName.equalsIgnoreCase("deviceclass")) {
                                    _currentDevice.setDeviceClass(aXml.getAttributeValue(i));
                                } else if (paramName.equalsIgnoreCase("embedded")) {
                                    // by default we consider is true
                                    String isEmbedded = aXml.getAttributeValue(i);
                                    // Only "false", in any case, turns embedded off. Any other
                                    // value, including an empty one, turns it on.
                                    if (isEmbedded != null
                                            && "false".equalsIgnoreCase(isEmbedded)) {
                                        _currentDevice.setEmbedded(false);
                                    } else {
                                        _currentDevice.setEmbedded(true);
                                    }
                                }
                            }
                            // If the device has no class, the default class is used. If neither is
                            // set, the device is still added without a class and this is only
                            // logged.
                            if (TextUtils.isEmpty(_currentDevice.getDeviceClass())) {
                                if (!TextUtils.isEmpty(_defaultDeviceClass)) {
                                    _currentDevice.setDeviceClass(_defaultDeviceClass);
                                } else {

                                    if (AppConfig.DEBUG) {
                                        Log.e("PHONEBACKUP",
                                                TAG
                                                        + "loadAndParse no device class for this item getDeviceModel " +  //$NON-NLS-1$
                                                        _currentDevice.getDeviceModel()
                                                        + " getDeviceManufacturer " + _currentDevice.getDeviceManufacturer()); //$NON-NLS-1$
                                    }
                                }
                            }
                        } else if (tagName.equalsIgnoreCase("account")) {
                            // only if was have a current device
                            if (_currentDevice != null) {

                                // parse and get the retrieved contact account
                                _currentDevice.setContactAccount(ContactAccountParserConfig.parseContactAccount(
                                        a_Context, aXml));

                                // An account outside a device element is skipped. A name of "*"
                                // asks retrieveAccountName to look up the real name. The result is
                                // only logged, and the device is kept either way.
                                if (_currentDevice.getContactAccount() != null
                                        && _currentDevice.getContactAccount().name != null
                                        && _currentDevice.getContactAccount().name.equals("*")) {

                                    // unknown account try to retrieve it
                                    Boolean r = _currentDevice.getContactAccount().retrieveAccountName();

                                    if (!r) {

                                        // the account name could not be retrieved

                                        if (AppConfig.DEBUG) {
                                            Log.e("PHONEBACKUP",
                                                    TAG
                                                            + "cannot retrieveAccountName"); //$NON-NLS-1$
                                        }
                                    } else {
                                        if (AppConfig.DEBUG) {
                                            Log.e("PHONEBACKUP",
                                                    TAG
                                                            + "retrieveAccountName " + _currentDevice.getContactAccount().name); //$NON-NLS-1$
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        tagName = aXml.getName();
                        if (tagName.equalsIgnoreCase("device")) {
                            // A closing device tag with no open device adds null, which
                            // getDeviceAuthorized skips.
                            _devicesList.add(_currentDevice);
                            _currentDevice = null;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }
                eventType = aXml.next();
            }
        } catch (IOException ex) {
            // A parse error stops the loop but keeps every device added so far, so the list may be
            // partial.
            if (AppConfig.DEBUG) {
                Log.e("PHONEBACKUP", TAG + "loadAndParse", ex);
            }
        } catch (XmlPullParserException ex) {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBACKUP", TAG + "loadAndParse", ex);
            }
        }
    }

    /**
     * List of device allowed to run the application
     * 
     * @return device list
     */
    public List getDevicesList() {
        // Returns the live list, not a copy, so changes made by callers affect this parser.
        return _devicesList;
    }

    /**
     * retrieve the authorized device for this application if any
     * 
     * @param a_Context
     *            the context
     * @return authorized device
     */
    public static Device getDeviceAuthorized(Object a_Context) {

	    if ( AppConfig.DEBUG ) {
	        Log.d("PHONEBACKUP", TAG + "getDeviceAuthorized " ); //$NON-NLS-1$
        }
	    
        // parse the list of devices
        DeviceListParserConfig oDeviceListParserConfig = new DeviceListParserConfig();
        
        // The argument must be a Context, or the cast throws ClassCastException. Each call parses
        // the whole file again.
        oDeviceListParserConfig.loadAndParse((Context)a_Context);
        
        // get the list
        int iDeviceListSize = oDeviceListParserConfig.getDevicesList().size();
        
        if ( AppConfig.DEBUG ) {
            Log.d("PHONEBACKUP", TAG + "getDeviceAuthorized device list size " + iDeviceListSize ); //$NON-NLS-1$
        }
        
        // An empty list returns null, the same result as no match, whether the file is missing,
        // unreadable or has no device elements.
        if (iDeviceListSize>0)
        {
	    
	        // retrieve the current device name and manufactorer name for test compatibility
	        
	        String strDeviceModel = BAndroidDevice.getDeviceModel(); 
	        
	        String strDeviceManufacturer = BAndroidDevice.getDeviceManufacturer();
	        
	        if ( AppConfig.DEBUG ) {
	            Log.d("PHONEBACKUP", TAG + "getDeviceAuthorized  current device model name : " + strDeviceModel + " manufacturer "  + strDeviceManufacturer ); //$NON-NLS-1$
	        }
	        
	        // Only when both values are empty is the check abandoned. If just one is empty,
	        // matching still goes on.
	        if ( TextUtils.isEmpty(strDeviceModel) && TextUtils.isEmpty(strDeviceManufacturer) )
	        {
	            if ( AppConfig.DEBUG ) {
	                Log.e("PHONEBACKUP", TAG + "getDeviceAuthorized  AndroidDeviceFactory.createDevice FAILED"); //$NON-NLS-1$
	            }
	            return null;
	        }
	        
	        // now search for the device in the parsed list of devices (from the device list)
	                
	        for (int i=0;i<iDeviceListSize;i++)
	        {
	            // Entries are tested in file order and the first match wins, so a wildcard entry
	            // placed early hides more specific entries after it.
	            boolean bModelFound = false;
	            Device oDevice = (Device) oDeviceListParserConfig.getDevicesList().get(i);
	            
	            // test if the current is in the list of devices, if yes this device is a known device that the application is allowed to run on
	            if ( oDevice != null )
	            {
	                String strTemp1 = oDevice.getDeviceModel();
	                String strTemp2 = oDevice.getDeviceManufacturer();
	                
	                if ( AppConfig.DEBUG ) {
	                    Log.d("PHONEBACKUP", TAG + "getDeviceAuthorized  device model name : " + strTemp1 + " manufacturer "  + strTemp2); //$NON-NLS-1$
	                }
	                
	                // An empty or "*" model matches any device. Otherwise the match is exact,
	                // ignoring case, and not a substring test as in AndroidDeviceFactory.
	                if ( TextUtils.isEmpty(strTemp1) || strTemp1.equals("*") )
	                {
	                    bModelFound = true;
	                }
	                else 
	                {
	                    if ( strDeviceModel.compareToIgnoreCase(strTemp1) == 0 )
	                    {
	                        if ( AppConfig.DEBUG ) {
	                            Log.d("PHONEBACKUP", TAG + "getDeviceAuthorized  device found : " ); //$NON-NLS-1$
	                        }
	                        bModelFound = true;
	                    }
	                }
	                
	                // The manufacturer follows the same rule. For example, model "*" with
	                // manufacturer "samsung" matches every device reporting exactly "samsung", but
	                // not "samsung electronics".
	                if ( TextUtils.isEmpty(strTemp2) || strTemp2.equals("*") )
	                {
	                    if ( bModelFound )
	                    {
	                        if ( AppConfig.DEBUG ) {
	                            Log.d("PHONEBACKUP", TAG + "getDeviceAuthorized  device found : " ); //$NON-NLS-1$
	                        }
	                        return oDevice;
	                    }
	                    else
	                    {
	                        if ( AppConfig.DEBUG ) {
	                            Log.d("PHONEBACKUP", TAG + "getDeviceAuthorized  device not found" ); //$NON-NLS-1$
	                        }
	                    }
	                }
	                else 
	                {
	                    // we have a device description, check if we have a device manufacturer description
	
	                    if ( bModelFound && strDeviceManufacturer.compareToIgnoreCase(strTemp2) == 0 )
	                    { 
	                        if ( AppConfig.DEBUG ) {
	                            Log.d("PHONEBACKUP", TAG + "getDeviceAuthorized  device found : " ); //$NON-NLS-1$
	                        }
	                        return oDevice;
	                    }
	                }
	            }
	        }
        }
        else
        {
            if ( AppConfig.DEBUG ) {
                Log.d("PHONEBACKUP", TAG + "getDeviceAuthorized no device defined " ); //$NON-NLS-1$
            }
            
        }
        // No entry matched both model and manufacturer.
        return null;
	}
}
