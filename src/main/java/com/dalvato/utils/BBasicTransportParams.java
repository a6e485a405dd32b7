/*
 * Mutable holder of HTTP request settings that the connection layer reads through the
 * ITransportParams getters, plus slots where the reply's headers and status code can be stored.
 * Each setter stores its argument as given, with no validation, so an instance is configured first
 * and then passed on, as BHttpUtils does when it builds one per request. Settings left untouched
 * keep their defaults: 30-second timeouts, no retries, size limits of -1 and any transport.
 */
package com.dalvato.utils;

import java.util.Map;

public class BBasicTransportParams implements ITransportParams
{
    /** Current cookie support */
    private boolean _cookiesEnabled = false;
    /**
     * Zero unless set; BHttpUtils sets three for its GET helpers.
     */
    private int _connectionRetries = 0;
    /**
     * Null until set; the setter keeps the caller's map itself rather than a copy, so later edits
     * to that map show through.
     */
    private Map _headers = null;
    private int _maxSize = -1;
    private int _maxSizeWifi = -1;
    private int _retryDelay = 0;

    /**
     * Empty rather than null, so getUserAgent yields a non-null string unless setUserAgent is
     * passed null.
     */
    private String _userAgent = "";

    private boolean _proxyManagementEnabled = false;
    /**
     * Milliseconds, per the setter's parameter name: 30000 is 30 seconds, and a separate value is
     * kept for Wi-Fi.
     */
    private int _connectionTimeout = 30000;
    private int _connectionTimeoutWifi = 30000;
    private String _contentType = null;
    /** Allows an empty response to be received */
    private boolean _allowEmptyResponse = false;
    /** Force HTTP method to be 'POST' */
    private boolean _forcePOST = false;
    /** Force HTTP method to be 'PUT' */
    private boolean _forcePUT = false;
    private boolean _requireResponseHeaders = false;
    /** Requested connectivity type, one of the constants in ITransportParams */
    private int _transportType = TRANSPORT_ANY;
    /**
     * Reply headers and status stay null and -1 until their setters are called, so a reader can
     * tell that no reply has been recorded.
     */
    private Map _replyHeaders = null;
    private int _responseCode = -1;
    /*
     * Parameters setting functions
     */
    public void setCookiesEnabled(boolean a_bEnabled)
    {
        _cookiesEnabled = a_bEnabled;
    }
    public void setConnectionRetries(int a_nRetries)
    {
        _connectionRetries = a_nRetries;
    }
    
    public void setHeaders(Map a_Headers)
    {
        _headers = a_Headers;
    }
    public void setMaxSize(int a_MaxSize)
    {
        _maxSize = a_MaxSize;
    }
    public void setMaxSizeWifi(int a_MaxSizeWifi)
    {
        _maxSizeWifi = a_MaxSizeWifi;
    }
    public void setRetryDelay(int a_RetryDelay)
    {
        _retryDelay = a_RetryDelay;
    }

    public void setUserAgent(String a_UserAgent)
    {
        _userAgent = a_UserAgent;
    }
    public void setProxyManagementEnabled(boolean a_bEnabled)
    {
        _proxyManagementEnabled = a_bEnabled;
    }
    public void setConnectionTimeout(int a_MilliSeconds)
    {
        _connectionTimeout = a_MilliSeconds;
    }
    public void setConnectionTimeoutWifi(int a_MilliSecondsWifi)
    {
        _connectionTimeoutWifi = a_MilliSecondsWifi;
    }
    public void setContentType(String a_ContentType)
    {
        _contentType = a_ContentType;
    }

    /*
     * Parameters accessor functions - implements ITransportParams
     */
    public String getContentType()
    {
        return _contentType;
    }
    public int getConnectionTimeout()
    {
        return _connectionTimeout;
    }
    public int getConnectionTimeoutWifi()
    {
        return _connectionTimeoutWifi;
    }
    public boolean areCookiesEnabled()
    {
        return _cookiesEnabled;
    }
    public int getConnectionRetries()
    {
        return _connectionRetries;
    }
    public Map getHeaders()
    {
        return _headers;
    }
    public int getMaxSize()
    {
        return _maxSize;
    }
    public int getMaxSizeWifi()
    {
        return _maxSizeWifi;
    }
    public int getRetryDelay()
    {
        return _retryDelay;
    }
    /**
     * The context argument is ignored; every caller gets the same stored string.
     */
    public String getUserAgent(Object a_Context)
    {
        return _userAgent;
    }
    public boolean isProxyManagementEnabled()
    {
        return _proxyManagementEnabled;
    }

    public boolean allowsEmptyResponse()
    {
        return _allowEmptyResponse;
    }
    public void setAllowEmptyResponse(boolean a_AllowEmptyResponse)
    {
        _allowEmptyResponse = a_AllowEmptyResponse;
    }

    public void setResponseHeaders(Map a_Map)
    {
        _replyHeaders = a_Map;
    }
    public Map getResponseHeaders()
    {
        return _replyHeaders;
    }
    public void setResponseCode(int a_ResponseCode)
    {
        _responseCode = a_ResponseCode;
    }
    public int getResponseCode()
    {
        return _responseCode;
    }

    /**
     * Only sets the flag; no method clears it, and nothing stops POST and PUT from both being
     * forced at once.
     */
    public void forcePOST()
    {
        _forcePOST = true;
    }
    public boolean getForcePOST()
    {
        return _forcePOST;
    }
    public void forcePUT()
    {
        _forcePUT = true;
    }
    public boolean getForcePUT()
    {
        return _forcePUT;
    }

    public void requireResponseHeaders(boolean aRequire)
    {
        _requireResponseHeaders = aRequire;
    }
    /**
     * Overloaded with the setter above by argument count; this one reads the flag.
     */
    public boolean requireResponseHeaders()
    {
        return _requireResponseHeaders;
    }
    public int transportType()
    {
        return _transportType;
    }
    /**
     * Setter half of the overload; the value is not checked against the TRANSPORT_ constants.
     */
    public void transportType(int a_Type)
    {
        _transportType = a_Type;
    }
}
