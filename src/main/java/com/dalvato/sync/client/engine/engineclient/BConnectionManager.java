package com.dalvato.sync.client.engine.engineclient;

import android.text.TextUtils;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.ITransportParams;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Base for the transport-specific connection managers. Subclasses supply header setting, sending,
 * closing and the response, and this class adds the shared headers and the retry loop around
 * send().
 */
public abstract class BConnectionManager {

	/** Unique message ID used to detect message re-send. */
	protected static int _msgId = 0;

	/** Default content type to send. */
	protected static final String DEFAULT_CONTENT_TYPE = "application/vnd.syncml+wbxml";

	/** Default HTTP user agent to send. */
	protected static final String DEFAULT_USER_AGENT = "";

	/** Number of retries in case of connection problems. */
	protected static final int NUMBER_OF_RETRIES = 1;

	/** Sync event */
	protected ISyncEvent _syncEvent = null;

	/** Sync informations. */
	protected BSyncInfos _syncInfos = null;

	/** Stops the engine. */
	protected boolean _stop = false;

	/** HTTP params. */
	protected ITransportParams _httpParams;

	/** Content Type */
	protected String _contentType = null;
	
	/** the bytes sent. */
	protected int _sizeSent;
	
	/** the bytes received. */
	protected int _sizeReceived;
	
	/** SyncType */
	protected String _syncType;
	
	/** is it a resume ? */
	protected boolean _resume;
	/**
	 * Builds a new ConnectionManager object.
	 * @param a_SyncInfos Sync informations
	 * @param a_SyncEvent Sync Event object
	 * @param a_HttpParams HTTP params
	 */
	public BConnectionManager(BSyncInfos a_SyncInfos, ISyncEvent a_SyncEvent, ITransportParams a_HttpParams) {
		// Byte counters start at zero for each new manager.
		_syncInfos = a_SyncInfos;
		_syncEvent = a_SyncEvent;
		_httpParams = a_HttpParams;
		_sizeSent = 0;
		_sizeReceived = 0;
	}
	
	/**
	 * Sets the HTTP params.
	 * @param a_Params HTTP params
	 */
	 public void setHttpParms (ITransportParams a_Params) {
		 _httpParams = a_Params;
	 }
	 /**
	 * 
	 * @return _sizeReceived
	 */
	public int getSizeReceived() {
		return _sizeReceived;
	}
	 
	/**
	 * 
	 * @return _sizeSent
	 */
	public int getSizeSent() {
		return _sizeSent;
	}
	/**
	 * Sets the sync type sent in the HTTP headers.
	 * @param a_SyncType sync type
	 */
	public void setSyncType(String a_SyncType) {
		_syncType = a_SyncType;
	}
	
	/**
	 * Sets whether the sync is a resume.
	 * @param a_Resume true for a resume
	 */
	public void setResume(boolean a_Resume) {
		_resume = a_Resume;
	}
	
	/**
	 * Closes any underlying connection and/or streams.
	 */
	public void close() {		
	}

	/**
	 * Closes the underlying connection.
	 */
	public abstract void closeHttpConnection();
	
	/**
	 * Stops the engine.
	 */
	public void stop() {

		// First close the established connection.
		closeHttpConnection();

		// The connection is closed before the flag is set. sendPackage only checks _stop before
		// each attempt, so a send already in progress ends through its own exception, not through
		// the flag.
		_stop = true;
	}

	/**
	 * Sets specific HTTP header fields used by the client and the server.
	 * 
	 * @param a_Connection Active HTTP connection
	 * @param a_ContentLength Length of data to send (in bytes)
	 */
	protected void setHTTPHeaderFields(Object a_Connection, int a_ContentLength) {
		String contentType = DEFAULT_CONTENT_TYPE; 
		if (_syncInfos != null) {
			addHTTPHeaderField(a_Connection, "x-vox-key", _syncInfos.getXVoxKey());
			if(_syncType != null ) addHTTPHeaderField(a_Connection, "x-vox-synctype", _syncType);
			if(_resume ) addHTTPHeaderField(a_Connection, "x-vox-resume", "TRUE");
			if(_syncInfos.isFirstSync()) addHTTPHeaderField(a_Connection, "x-vox-first-use", "true");
			String temp = _syncInfos.getAuthToken();
			addHTTPHeaderField(a_Connection, "x-vox-transport", _syncInfos.getNetworkType());
			// The auth token is sent only over Wi-Fi, and only when it is non-null and non-empty.
			if(_syncInfos.isWifi() && temp!=null && temp.length()>0 ) addHTTPHeaderField(a_Connection, "x-vox-auth-token", temp);
			if(_syncInfos.isWifiAuthByToken())addHTTPHeaderField(a_Connection, "x-vox-token-enabled","true");  
										
		}

		// Falls back to the sync infos params and keeps them in the field, so later calls reuse
		// them.
		if (_httpParams == null && _syncInfos != null) {
			_httpParams = _syncInfos.getHttpParams();		
		}
		if (_httpParams != null) {
			
			if (_syncInfos != null) {
				String temp = _httpParams.getUserAgent(_syncInfos.getContext());
				if (temp != null) {
					if(AppConfig.DEBUG){
						BSyncDBLogger.debug("setHTTPHeaderFields: User-Agent: " + temp);
					}
					addHTTPHeaderField(a_Connection,
							"user-agent", temp);
				}
			}
			
			// Add other HTTP headers
			Map httpHeaders = _httpParams.getHeaders();
					
			if (httpHeaders != null) {
				Iterator entriesMap = (httpHeaders.entrySet()).iterator();
				while (entriesMap.hasNext()) {
					Map.Entry entryMap =  (Map.Entry) entriesMap.next();				
					
					// Keys and values are cast to String, so any other type in the map throws
					// ClassCastException.
					String key = (String) entryMap.getKey();
					String value = (String) entryMap.getValue();

					if(AppConfig.DEBUG){
						BSyncDBLogger.debug("setHTTPHeaderFields: HTTP Header Field: "
								+ key + "=" + value);
					}
					addHTTPHeaderField(a_Connection, key, value);
				}
			}
						
			// A non-null content type replaces the default. An empty one suppresses the
			// Content-Type header through the isEmpty check below.
			if(_httpParams.getContentType() != null){
				contentType  = _httpParams.getContentType();
			}
		}
		
		// Continue for Content Type and content length
		if (!TextUtils.isEmpty(contentType)){
			if(AppConfig.DEBUG){
				BSyncDBLogger.debug("setHTTPHeaderFields: Content-Type: " + contentType);
			}
			addHTTPHeaderField(a_Connection,
					"Content-Type", contentType);
		}
		
		// Continue for Content length
		addHTTPHeaderField(a_Connection, "x-vox-content-length", Integer.toString(a_ContentLength));
	}

	/**
	 * Sends the specified data at the specified URL.
	 * 
	 * The method encapsulates the process of trying to send data a set number
	 * of times if exceptions are encountered.
	 * 
	 * @param a_Url URL where to send the data
	 * @param a_Data Data to send
	 * @return Number of bytes sent
	 * @throws IOException HTTP connection exception
	 * @throws SyncException Sync exception
	 */
	public int sendPackage(String a_Url, byte[] a_Data) throws IOException,
			SyncException {
		int nTries = 0;
		int nSent = 0;
		String url;
		// Static counter shared by all managers, bumped once per package. Retries keep the same id
		// and differ by try count. For example, the third package gives msgId=3-0, then msgId=3-1
		// on its first retry.
		_msgId++;

		while (!_stop) {
			// Append a message ID parameter (used to detect if a message is
			// resent)
			if (_syncInfos != null && _syncInfos.addsMsgIdParameter()) {
				// Uses '?' only when the URL has no query string yet.
				if (a_Url.indexOf('?') == -1) {
					url = a_Url + "?msgId=" + _msgId + "-" + nTries;
				} else {
					url = a_Url + "&msgId=" + _msgId + "-" + nTries;
				}
			} else {
				url = a_Url;
			}
			
			if (DeviceFactory.getInstance() != null) {
				// Device parameters are appended after msgId on every attempt.
				url = DeviceFactory.getInstance().addUrlParameters(url, _httpParams);
			}
			try {	
				nSent = send(url, a_Data);
				return nSent;
			} catch (IOException ioe) {
				// I/O failures and redirects are rethrown at once, without retry.
				throw ioe;
			} catch (HttpRedirectException e) {
				throw e;
			} catch (SyncException e) {
				// Don't retry these exceptions
				if (e.getExceptionType() == 25
						|| e.getExceptionType() == 26) {
					throw e;
				}
				if (AppConfig.DEBUG)
					BSyncDBLogger.error("redo = " + (nTries + 1));
				nTries++;
				// nTries is counted before the check. Without params, one retry is allowed (two
				// attempts). With params, getConnectionRetries() of 2 gives three attempts. Type
				// 23 fails on its first occurrence.
				if (_httpParams == null) {
					if (nTries > 1
							|| e.getExceptionType() == 23)
						throw e;
				} else {
					if (nTries > _httpParams.getConnectionRetries()
							|| e.getExceptionType() == 23)
						throw e;
				}
				
				// Retries the request
				try {
					if (_syncInfos != null) {
						// An interrupted or failed sleep is only logged, and the retry still
						// happens.
						Thread.sleep(_syncInfos.getRetryDelay()); // sleep some time
						} else {
						Thread.sleep(0);
					}
				} catch (Exception e1) {
					if (AppConfig.DEBUG)
						BSyncDBLogger.error(e1);
				}
			}
		}
		// Reached only when stop was set before or between attempts. It reports 0 bytes sent.
		return 0;
	}

	/**
	 * Sets the HTTP header field on the specified connection.
	 * 
	 * @param a_Connection HTTP connection
	 * @param a_Key HTTP header field name
	 * @param a_Value HTTP header field value
	 */
	protected abstract void addHTTPHeaderField(Object a_Connection, String a_Key,
			String a_Value);

	/**
	 * Sends the specified data at the specified URL.
	 * 
	 * @param a_Url URL where to send the data
	 * @param a_Data Data to send
	 * @return Number of bytes sent
	 * @throws IOException HTTP connection exception
	 * @throws SyncException Sync exception
	 */
	protected abstract int send(String a_Url, byte[] a_Data) throws IOException, SyncException;

	/**
	 * The HTTP server response
	 * @return the result
	 */
	public abstract byte[] getResult();
}
