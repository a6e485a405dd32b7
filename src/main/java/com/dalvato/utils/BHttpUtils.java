package com.dalvato.utils;

import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.connection.BConnectionFactory;
import com.dalvato.sync.client.engine.engineclient.BConnectionManager;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.tools.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * HTTP utilities class
 */
public class BHttpUtils
{
    /**
     * Connection timeout used for POST requests, in milliseconds
     */
    private static final int HTTP_TIME_OUT = 30000;

    private static final String LOG_TAG = "PHONEBACKUP";
    private static final String TAG = BHttpUtils.class.getSimpleName()+" - ";
    /**
     * The boundary must not occur inside any part's content. It is also sent in the multipart
     * Content-Type header.
     */
    private static final String POST_BOUNDARY = "--------------------------------boundary";
    /**
     * Each part opens with "--", the boundary and CRLF. The closing delimiter appends "--" after
     * the boundary.
     */
    private static final byte[] POST_SEPARATOR = ("--" + POST_BOUNDARY + "\r\n").getBytes();
    private static final byte[] POST_CR_LF = "\r\n".getBytes();

    /**
     * Do a GET request to the String object.
     * 
     * @param aUrl is the URL to connect to
     * @param aUserAgent is the User-Agent header to use or null for none
     * @return String object containing the returned data
     * @throws IOException on network error
     */
    public static String get(String aUrl, String aUserAgent) throws IOException
    {
        // Returns "" rather than null when the response is null or empty.
        String sResult = "";

        /* Perform request */
        byte[] result = getAsBytes(aUrl, aUserAgent);
        if (result != null && result.length > 0)
        {
            // Decodes with the platform default charset, while request parts are encoded as UTF-8.
            sResult = new String(result, 0, result.length);
        }

        if (AppConfig.DEBUG)
            Log.d(LOG_TAG, TAG + "GET result: " + sResult);

        return sResult;
    }

    /**
     * Do a GET request and return the raw response.
     * 
     * @param aUrl is the URL to connect to
     * @param aUserAgent is the User-Agent header to use or null for none
     * @return byte[] object containing the returned data
     * @throws IOException on network error
     */
    public static byte[] getAsBytes(String aUrl, String aUserAgent) throws IOException
    {
        return getAsBytes(aUrl, aUserAgent, null);
    }

    /**
     * A non-null aPostData sends a request body through the same call; post(String, byte[]) relies
     * on this.
     */
    public static byte[] getAsBytes(String aUrl, String aUserAgent, byte[] aPostData) throws IOException
    {
        if (AppConfig.DEBUG)
            Log.d(LOG_TAG, TAG + "GET " + aUrl + (aUserAgent == null ? "" : " (with userAgent=" + aUserAgent + ")"));

        BBasicTransportParams httpParams = new BBasicTransportParams();
        // A null or empty agent is stored as "", never as null.
        if (!TextUtils.isEmpty(aUserAgent))
            httpParams.setUserAgent(aUserAgent);
        else
            httpParams.setUserAgent("");
        httpParams.setContentType("");
        // Lets a reply with no body count as a successful exchange instead of a failure.
        httpParams.setAllowEmptyResponse(true);
        /* Retry failed connections three times */
        httpParams.setConnectionRetries(3);

        /* Perform request */
        return getAsBytes(aUrl, httpParams, aPostData);
    }

    /**
     * Do an http request
     * 
     * @param aUrl is the full URL to connect to
     * @param aParams is the connection parameters to use
     * @param aPostData is the data to send or null for none
     * @return byte[] object containing the returned data
     * @throws IOException
     */
    public static byte[] getAsBytes(String aUrl, ITransportParams aParams, byte[] aPostData)
            throws IOException
    {
        BConnectionManager connMgr = BConnectionFactory.createConnectionManager(
                null, null, null, aParams);

        if (AppConfig.DEBUG)
            Log.d(LOG_TAG, TAG + aUrl);

        int nResultLen;
        try
        {
            // SyncException is rethrown as IOException carrying only its message, so callers deal
            // with a single exception type; the original cause is lost.
            nResultLen = connMgr.sendPackage(aUrl, aPostData);
        } catch(SyncException e)
        {
            if (AppConfig.DEBUG)
                Log.d(LOG_TAG, TAG + "IOException: ", e);
            throw new IOException(e.getMessage());
        }
        /* Get the result */
        byte[] result = connMgr.getResult();

        if (AppConfig.DEBUG)
            Log.d(LOG_TAG, TAG + "GET result (bytes): " + nResultLen);

        // May be null; nResultLen is used only for logging.
        return result;
    }

    /**
     * Perform a POST request on given URL
     * 
     * @param aUrl an URL to do POST request on
     * @param aData the data to be sent
     * @return the String response from the server
     */
    public static String post(String aUrl, byte[] aData) throws IOException
    {
        String sResult = "";

        /* Perform request */
        byte[] result = getAsBytes(aUrl, (String) null, aData);
        if (result != null && result.length > 0)
        {
            sResult = new String(result, 0, result.length);
        }

        if (AppConfig.DEBUG)
            Log.d(LOG_TAG, TAG + "POST result: " + sResult);

        return sResult;
    }

    /**
     * Helper function for simple HTTP POST requests Supports basic
     * authentication
     * 
     * @param aUrlBase is the url base value
     * @param aParams is the list of parameters or null if none
     * @param aFileData is file data inputStream or null if n/a
     * @param aFileContentType is file data content type or null if n/a or
     *        unknown
     * @param aFileParameterName is file data parameter name or null if n/a or
     *        unknown
     * @param aFileName is file data parameter value or null if n/a or unknown
     * @param aUserAgent is the user-agent value to use
     * @param aLogin is the http login value to use or null if no
     *        authentication is needed
     * @param aPassword is the http password value to use
     * @return the String response from the server
     */
    public static String post(String aUrlBase, Map aParams, InputStream aFileData,
            String aFileContentType, String aFileParameterName, String aFileName,
            String aUserAgent, String aLogin, String aPassword) throws IOException
    {
        if (AppConfig.DEBUG)
            Log.d(LOG_TAG, TAG + "POST " + aUrlBase + ", params="
                    + aParams + (aUserAgent == null ? "" : " (with userAgent=" + aUserAgent + ")"));

        BBasicTransportParams httpParams = new BBasicTransportParams();
        // POST uses the 30 s HTTP_TIME_OUT. Unlike get, it sets no retries and does not allow an
        // empty response.
        httpParams.setConnectionTimeout(HTTP_TIME_OUT);
        httpParams.setContentType("multipart/form-data; boundary=" + POST_BOUNDARY);
        // Stored as given, even null, whereas get maps null to "".
        httpParams.setUserAgent(aUserAgent);

        return post(aUrlBase, httpParams, aParams, aFileData, aFileContentType, aFileParameterName,
                aFileName, aLogin, aPassword);
    }

    /**
     * Helper function for simple HTTP POST requests Supports basic
     * authentication
     * 
     * @param aUrlBase is the url base value
     * @param aHttpParams is the HTTP request parameters
     * @param aParams is the list of parameters or null if none
     * @param aFileData is file data inputStream or null if n/a
     * @param aFileContentType is file data content type or null if n/a or
     *        unknown
     * @param aFileParameterName is file data parameter name or null if n/a or
     *        unknown
     * @param aFileName is file data parameter value or null if n/a or unknown
     * @param aLogin is the http login value to use or null if no
     *        authentication is needed
     * @param aPassword is the http password value to use
     * @return the String response from the server
     */
    public static String post(String aUrlBase, BBasicTransportParams aHttpParams, Map aParams,
            InputStream aFileData, String aFileContentType, String aFileParameterName,
            String aFileName, String aLogin, String aPassword) throws IOException
    {
        if (AppConfig.DEBUG)
            Log.d(LOG_TAG, TAG + "POST " + aUrlBase + ", params="
                    + aParams + ")");

        Map headers = new HashMap();

        String sResult = "";
        // Basic authentication sends Base64 of "login:password"; for example, login "u" and
        // password "p" give "Basic dTpw".
        if (aLogin != null)
        {
            // TODO: handle password == null
            String encodeString = aLogin + ":" + aPassword;
            String encodeStringCoded = new String(Base64.encodeBase64(encodeString.getBytes()));
            /* Keep any headers already set on the parameters */
            Map existingHeaders = aHttpParams.getHeaders();
            if (existingHeaders != null)
                headers.putAll(existingHeaders);
            headers.put("Authorization", "Basic " + encodeStringCoded);
            // Existing headers are copied into a new map before Authorization is added, so the
            // caller's map is not modified. Without a login the params keep their own headers.
            aHttpParams.setHeaders(headers);
        }

        // Overwrites any content type on aHttpParams, because the body built below is always
        // multipart with this boundary.
        aHttpParams.setContentType("multipart/form-data; boundary=" + POST_BOUNDARY);
        /* Get a connection manager */
        BConnectionManager connMgr = BConnectionFactory.createConnectionManager(null, null, null,
                aHttpParams);

        /* Create POST data */
        ByteArrayOutputStream bao = new ByteArrayOutputStream();

        /* First, write params */
        if (aParams != null && aParams != null)
        {
            // Each value is cast to String, so a non-String value throws ClassCastException; keys
            // are written through their toString.
            Iterator i = aParams.entrySet().iterator();
            while (i.hasNext())
            {
                Map.Entry thisEntry = (Map.Entry) i.next();
                bao.write(POST_SEPARATOR);
                bao.write(("Content-Disposition: form-data; name=\"" + thisEntry.getKey() + "\"\r\n\r\n").getBytes("utf-8"));
                bao.write(((String) thisEntry.getValue()).getBytes("utf-8"));
                bao.write(POST_CR_LF);
            }
        }

        /* Then, write the data */
        if (aFileData != null)
        {
            long length;
            bao.write(POST_SEPARATOR);
            StringBuilder sb = new StringBuilder();
            // A missing parameter name or file name defaults to "data".
            sb.append("Content-Disposition: form-data; name=\"")
                    .append(aFileParameterName == null ? "data" : aFileParameterName)
                    .append("\"; filename=\"").append(aFileName == null ? "data" : aFileName)
                    .append("\"\r\n");
            bao.write(sb.toString().getBytes("utf-8"));
            if (aFileContentType != null)
            {
                sb = new StringBuilder();
                sb.append("Content-Type: ").append(aFileContentType).append("\r\n");
                bao.write(sb.toString().getBytes("utf-8"));
            }
            // The blank line ends the part headers; the file bytes follow unchanged.
            bao.write("\r\n".getBytes("utf-8"));
            length = IoUtils.copy(aFileData, bao);
            if (AppConfig.DEBUG)
                Log.d(LOG_TAG, TAG + "POST fileData length: " + length
                        + " bytes");

            bao.write(POST_CR_LF);
        }
        if (aFileData != null || (aParams != null && !aParams.isEmpty()))
            bao.write(("--" + POST_BOUNDARY + "--\r\n").getBytes("utf-8"));
        // The whole body, file included, is held in memory before it is sent.
        bao.flush();
        byte[] postData = bao.toByteArray();
        bao.close();

        if (AppConfig.DEBUG)
            Log.d(LOG_TAG, TAG + "GET " + aUrlBase + ")");

        /* Get the result */
        int nResultLen;
        try
        {
            nResultLen = connMgr.sendPackage(aUrlBase, postData);
        } catch(SyncException e)
        {
            if (AppConfig.DEBUG)
                Log.d(LOG_TAG, TAG + "IOException: " + e.getMessage());
            throw new IOException(e.getMessage());
        }
        byte[] result = connMgr.getResult();

        if (AppConfig.DEBUG)
            Log.d(LOG_TAG, TAG + "GET result (bytes): " + nResultLen);

        // Decodes only when nResultLen > 0, and then uses the whole array, not just nResultLen
        // bytes.
        if (result != null)
            if (nResultLen > 0)
                sResult = new String(result, 0, result.length);

        if (AppConfig.DEBUG)
            Log.d(LOG_TAG, TAG + "POST result: " + sResult);

        return sResult;
    }

    /**
     * Helper function for simple HTTP POST requests
     * 
     * @param aUrlBase is the url base value
     * @param aHttpParams is the HTTP request parameters
     * @return the String response from the server
     */
    public static String post(String aUrlBase, BBasicTransportParams aHttpParams)
            throws IOException
    {
        if (AppConfig.DEBUG)
            Log.d(LOG_TAG, TAG + "POST " + aUrlBase + ")");

        // With no parameters, no file and no login, the body is an empty array rather than null,
        // and the params' headers stay as they were.
        return post(aUrlBase, aHttpParams, null, null, null, null, null, null, null);
    }

}
