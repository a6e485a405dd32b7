package com.dalvato.utils;

import java.util.Map;

/**
 * Settings read by the connection code, plus setResponseHeaders and setResponseCode, through which
 * the outcome of a request is written back.
 */
public interface ITransportParams
{
    /** Transport type: Any */
    public static final int TRANSPORT_ANY = 0;
    /** Transport type: Require WiFi */
    public static final int TRANSPORT_WIFI = 1;
    /** Transport type: Require cellular */
    public static final int TRANSPORT_CELLULAR = 2;

    public String getContentType();

    /**
     * In milliseconds; BBasicTransportParams defaults to 30000.
     */
    public int getConnectionTimeout();

    public int getConnectionTimeoutWifi();

    public boolean areCookiesEnabled();

    public int getConnectionRetries();

    public Map getHeaders();

    public int getMaxSize();

    public int getMaxSizeWifi();

    public int getRetryDelay();

    /**
     * BBasicTransportParams ignores the context and returns one stored value.
     */
    public String getUserAgent(Object aContext);

    public boolean isProxyManagementEnabled();

    /**
     * @return <code>true</code> if the server can send an empty response as
     *         part of a successful exchange
     */
    public boolean allowsEmptyResponse();

    /**
     * Set response headers map
     */
    public void setResponseHeaders(Map a_Map);

    public Map getResponseHeaders();

    public void setResponseCode(int a_ResponseCode);

    public int getResponseCode();

    /**
     * @return <code>true</code> if connection method should use POST
     *         method regardless of content (including no content)
     */
    public boolean getForcePOST();

    /**
     * @return <code>true</code> if connection method should use PUT
     *         method regardless of content (including no content)
     */
    public boolean getForcePUT();

    /**
     * @return <code>true</code> if connection requires response headers
     */
    public boolean requireResponseHeaders();

    /**
     * @return type of transport to be used. One of the constants in this
     *         interface : 0/TRANSPORT_ANY, 1/TRANSPORT_WIFI or
     *         2/TRANSPORT_CELLULAR.
     */
    public int transportType();
}
