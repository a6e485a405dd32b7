/*
 * Sends sync messages over HTTP and reads each reply into a byte buffer that getResult exposes.
 * The constructor sets the proxy, timeouts, cookie use and retry policy on one BHttpClient. send
 * chooses PUT, POST or GET, sets headers, runs the request and turns any non-2xx status into a
 * SyncException. The instance also acts as the client's response interceptor and redirect handler:
 * process records the Location of a 301, 302 or 307 reply, redirects are not followed, and send
 * throws that URL in an HttpRedirectException. _post holds the running request so that
 * closeHttpConnection can abort it.
 */
package com.dalvato.sync.client.connection.android;

import android.content.Context;
import android.net.Proxy;
import android.text.TextUtils;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.engine.engineclient.BConnectionManager;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.HttpRedirectException;
import com.dalvato.sync.client.engine.engineclient.ISyncEvent;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.tools.BHttpClient;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;
import com.dalvato.utils.ITransportParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class BHttpConnection extends BConnectionManager implements
		RedirectHandler, HttpResponseInterceptor {
	// members -----------------------------------------------------------------
	private BHttpClient mClient;

	/**
	 * Set at the start of each send and reset to null in its finally block, so it is non-null only
	 * while a request is running.
	 */
	private HttpRequestBase _post;
	/**
	 * Reused when it can hold the announced reply length; otherwise send replaces it with a new
	 * array.
	 */
	private byte[] mBuffer;
	/**
	 * Written by process when a redirect reply has a Location header; send reads it to build the
	 * redirect exception.
	 */
	private String mRedirectUrl;

	// constructors ------------------------------------------------------------
	/**
	 * Constructor
	 * 
	 * @param aSyncInfos
	 * @param aBuffer
	 * @param aSyncEvent
	 * @param aHttpParams
	 */
	public BHttpConnection(BSyncInfos aSyncInfos, byte[] aBuffer,
			ISyncEvent aSyncEvent, ITransportParams aHttpParams) {
		// The _syncInfos, _syncEvent and _httpParams fields read below are inherited from the base
		// class.
		super(aSyncInfos, aSyncEvent, aHttpParams);
		mBuffer = aBuffer;

		HttpParams aParams = new BasicHttpParams();
		if (_syncInfos != null) {
			// The system default proxy is used only when not on Wi-Fi and proxy management is
			// enabled in the transport params.
			if ((_syncInfos.isWifi() == false)
					&& (_syncInfos.getHttpParams() != null && _syncInfos
							.getHttpParams().isProxyManagementEnabled())) {
				String proxyHost = Proxy.getDefaultHost();
				int proxyport = Proxy.getDefaultPort();

				// A proxy is set only if the host is non-empty and the port is positive; otherwise
				// the connection is direct.
				if (TextUtils.isEmpty(proxyHost) == false && proxyport > 0) {
					if (AppConfig.DEBUG) {
						AndroidDBLogger.debug("BHttpConnection use proxy : "
								+ proxyHost + " proxy port " + proxyport);
					}

					HttpHost proxy = new HttpHost(proxyHost, proxyport);
					// This is Apache HttpClient's default-proxy route parameter.
					aParams.setParameter("http.route.default-proxy", proxy);
				}
			}
			// One value, in milliseconds, serves as both the connect timeout and the socket read
			// timeout.
			HttpConnectionParams.setConnectionTimeout(aParams,
					_syncInfos.getConnectionTimeout());
			HttpConnectionParams.setSoTimeout(aParams,
					_syncInfos.getConnectionTimeout());
		} else { // default value
			// Without sync infos, both timeouts fall back to one minute.
			HttpConnectionParams.setConnectionTimeout(aParams, 60000);
			HttpConnectionParams.setSoTimeout(aParams, 60000);
		}

		boolean useCookies = false;

		if (_syncInfos != null) {
			if (_syncInfos.getHttpParams() != null) {
				useCookies = _syncInfos.getHttpParams().areCookiesEnabled();
			}
			mClient = new BHttpClient((Context) _syncInfos.getContext(), useCookies,
					aParams);
		} else {
			// With no sync infos there is no context and cookies stay off.
			mClient = new BHttpClient(null, false, aParams);
		}

		// Retries up to five times on recoverable I/O errors; false means a request that was
		// already sent is not retried.
		mClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(
				5, false));
	}

	/*
	 * Returns the buffer holding the data of the last response.
	 */
	public byte[] getResult() {
		// After send reuses the buffer, it can be longer than the reply, so callers should use the
		// count that send returns.
		return mBuffer;
	}

	/**
	 * Aborts the pending request, if any.
	 */
	@Override
	public void closeHttpConnection() {
		// Nothing is aborted outside send, because send resets _post in its finally block.
		if (_post != null) {
			_post.abort();
		}
	}

	@Override
	protected void addHTTPHeaderField(Object aConnection, String aName,
			String aValue) {
		// aConnection must be an HttpRequestBase; any other object fails the cast with
		// ClassCastException.
		HttpRequestBase connection = (HttpRequestBase) aConnection;
		connection.setHeader(aName, aValue);
	}

	/**
	 * Sends one message and reads the reply into mBuffer. Returns bytesRead, which is 0 when
	 * stopped or when the reply was empty.
	 */
	@Override
	protected int send(String aURL, byte[] aMessage) throws IOException,
			SyncException {

		HttpResponse httpResponse;
		InputStream inputStream = null;
		int size = 0;
		int length = 0;
		int bytesRead = 0;

		try {
			// The stop flag is checked here and again after the request runs, so a stop during
			// execution drops the reply and returns 0.
			if (_stop) {
				return 0;
			}

			// A null or empty message leaves size at 0, which selects GET below unless PUT or POST
			// is forced.
			if ((aMessage != null) && (aMessage.length > 0)) {
				size = aMessage.length;
			}

			// Forced PUT takes priority, then POST when there is a body or POST is forced, then
			// GET. For example, an empty message with forcePOST gives a POST without an entity.
			if (_httpParams != null && _httpParams.getForcePUT()) {
				_post = new HttpPut(aURL);
			} else if (size > 0
					|| (_httpParams != null && _httpParams.getForcePOST())) {
				_post = new HttpPost(aURL);
			} else {
				size = 0;
				_post = new HttpGet(aURL);
			}

			if (_syncInfos != null) {
				// This per-request socket timeout repeats the client-level value, with one minute
				// as the fallback.
				_post.getParams().setParameter("http.socket.timeout",
						new Integer(_syncInfos.getConnectionTimeout()));
			} else {
				_post.getParams().setParameter("http.socket.timeout",
						60000);
			}

			// _sizeSent grows before the request runs, so a send that fails later still counts its
			// message bytes.
			setHTTPHeaderFields(_post, size);
			// Add to agregated size
			_sizeSent += size;

			// Fill HTTP Body
			if (size > 0) {
				((HttpEntityEnclosingRequestBase) _post)
						.setEntity(new ByteArrayEntity(aMessage));
			}

			// HTTP Connection and get of the response code
			try {
				// Processing responses here sets mRedirectUrl before the status is checked, and
				// declining redirects brings 3xx replies back to this method.
				mClient.addResponseInterceptor(this);
				mClient.setRedirectHandler(this);

				httpResponse = mClient.executeWithCookies(_post);
			} catch (Exception ex) {
				if (AppConfig.DEBUG) {
					AndroidDBLogger.error(ex);
				}
				// Any failure while running the request, including an abort from
				// closeHttpConnection, becomes error 16.
				throw new SyncException(16, ex.toString());
			}

			if (_stop) {
				return 0;
			}

			// If the response has no status line, it is treated as 200 OK.
			int retcode = 200;
			StatusLine status = httpResponse.getStatusLine();
			if (status != null) {
				retcode = status.getStatusCode();
				if (AppConfig.DEBUG) {
					AndroidDBLogger
							.debug("Response code has been get = " + retcode);
				}
				// Save the HTTP retcode
				if (_httpParams != null) {
					_httpParams.setResponseCode(retcode);
				}
			}

			// test the result of the return code
			if ((retcode < 200) || (retcode >= 300)) {
				// Aborting releases the connection without reading the error body.
				_post.abort();
				if (AppConfig.DEBUG) {
					AndroidDBLogger.debug("Http retcode : " + retcode);
				}

				// A redirect exception is thrown only when process captured a Location header. A
				// 302 without one becomes "Commnunication error: (302)".
				if ((mRedirectUrl != null)
						&& ((retcode == 307) || (retcode == 302) || (retcode == 301))) {
					throw new HttpRedirectException(24, mRedirectUrl);
				} else if (retcode == 401) {
					throw new SyncException(25, "Bad credentials (401)");
				} else if (retcode == 403) {
					throw new SyncException(26, "Forbidden (403)");
				} else if (retcode == 500 || retcode == 502 || retcode == 503
						|| retcode == 504) {
					throw new SyncException(27,
							"Forbidden (500, 502, 503, 504)");
				} else if (retcode == 403) {
					throw new SyncException(26, "Forbidden (403)");
				} else {
					throw new SyncException(16,
							"Commnunication error: (" + retcode + ")");
				}
			}

			// The event fires only after the first successful response of this object, because the
			// listener is cleared once notified.
			if (_syncEvent != null) {
				_syncEvent.event(2, 0, null);
				_syncEvent = null;
			}

			// Retrieve HTTP data
			HttpEntity entity = httpResponse.getEntity();

			if (entity != null) {
				inputStream = entity.getContent();
				// getContentLength returns -1 when the length is unknown.
				length = (int) entity.getContentLength();

			} else {
				if (AppConfig.DEBUG) {
					AndroidDBLogger.debug("httpResponse has no entity");
				}
			}

			// try to retrieve content size
			if (length == -1) {
				// Falls back to a "contentSize" header. A non-numeric value throws
				// NumberFormatException, which the Throwable catch turns into error 16.
				Header contentSizeHdr = httpResponse.getFirstHeader("contentSize");

				if (contentSizeHdr != null) {
					String temp = contentSizeHdr.getValue();
					if (temp != null) {
						length = Integer.parseInt(temp);
					}
				}
			}

			// if content size is initialized
			if (length > 0) {
				int len = 0;

				// Example: with a 4096-byte buffer and a length of 10000, the whole stream is read
				// into a new array, and length becomes the number of bytes actually received.
				if (mBuffer == null || mBuffer.length < length) {
					// the announced size does not fit the current buffer:
					// read what is actually sent
					mBuffer = readAll(inputStream);
					length = mBuffer.length;
					bytesRead = length;
				} else {
					// Reads until the announced length is reached or the stream ends. A short
					// stream leaves bytesRead below length, while _sizeReceived still adds the
					// announced length.
					while ((bytesRead != length) && (len != -1)) {
						len = inputStream.read(mBuffer, bytesRead, length
								- bytesRead);
						if (len > 0) {
							bytesRead += len;
						}
					}
				}

				_sizeReceived += length;
			} else {
				// If the length is unknown or zero, the whole stream is read in 1 KB chunks into a
				// new buffer, and _sizeReceived is not increased.
				if(inputStream != null) {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					try {
						int l;
						while ((l = inputStream.read(buffer)) != -1) {
							output.write(buffer, 0, l);
						}
					}
					finally {
						inputStream.close();
					}
					mBuffer = output.toByteArray();
					length = mBuffer.length;
					bytesRead = length;
				}

				// With no entity or an empty body, an empty reply is an error unless the params
				// allow it; in that case send returns 0.
				if(length <= 0) {
					// no data received
					if (AppConfig.DEBUG) {
						AndroidDBLogger.debug("We receive no data");
					}
					if (!_httpParams.allowsEmptyResponse()) {
						throw new SyncException(16, "No data");
					}
				}
			}

			if (inputStream != null) {
				inputStream.close();
			}

		} catch (SyncException e) {
			// SyncException, including those thrown above, is rethrown as is so the Throwable
			// catch does not wrap it again.
			throw e;
		} catch (IOException e) {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("IOException : ");
				AndroidDBLogger.debug(e);
			}
			// Other I/O failures while reading the reply map to error 23.
			throw new SyncException(23, e.toString());
		} catch (Throwable t) {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("UnknownException : ");
				AndroidDBLogger.debug(t);
			}
			// Any other throwable, such as a runtime exception, maps to error 16.
			throw new SyncException(16, t.toString());
		} finally {
			if (AppConfig.DEBUG) {
				AndroidDBLogger.debug("BHttpConnection.send(): size received = "
								+ length + ", bytesRead = " + bytesRead);
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					if (AppConfig.DEBUG) {
						AndroidDBLogger.debug("IOException on inputStream.close() : ");
						AndroidDBLogger.debug(e);
					}
				}
			}
			// Reset on every exit so that closeHttpConnection cannot abort a finished request.
			_post = null;
		}

		return bytesRead;
	}

	/**
	 * Returns an empty array for a null stream; otherwise reads in 1 KB chunks until end of
	 * stream.
	 */
	private static byte[] readAll(InputStream aStream) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		if (aStream != null) {
			byte[] buffer = new byte[1024];
			int l;
			while ((l = aStream.read(buffer)) != -1) {
				output.write(buffer, 0, l);
			}
		}
		return output.toByteArray();
	}

	/**
	 * Get the offset in order to retrieve the begin of message data
	 * 
	 * @return the offset
	 */
	protected int getOffset() {
		// The four getters return the values most recently set by parse.
		return _offset;
	}

	/**
	 * Get the size of the package
	 * 
	 * @return the size
	 */
	protected int getSize() {
		return _size;
	}

	/**
	 * Get the number of package
	 * 
	 * @return the package number
	 */
	protected int getPacketCount() {
		return _packageCount;
	}

	/**
	 * Get the packet position
	 * 
	 * @return the packet position
	 */
	protected int getPacketPos() {
		return _packagePos;
	}

	/**
	 * Parse the package description
	 * 
	 * @param aHeaderPkg
	 *            Comma-separated description: package count, package
	 *            position, offset and size
	 */
	private void parse(String aHeaderPkg) {
		// Example: "3,1,0,512" gives count 3, position 1, offset 0 and size 512. Any other number
		// of fields sets all four to -1, and a non-numeric field throws NumberFormatException.
		String[] temps;

		temps = BUtils.split(aHeaderPkg, ',', false);

		if ((temps != null) && (temps.length == 4)) {
			_packageCount = Integer.parseInt(temps[0]);
			_packagePos = Integer.parseInt(temps[1]);
			_offset = Integer.parseInt(temps[2]);
			_size = Integer.parseInt(temps[3]);
		} else {
			_packageCount = -1;
			_packagePos = -1;
			_offset = -1;
			_size = -1;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.apache.http.client.RedirectHandler#getLocationURI(org.apache.http
	 * .HttpResponse, org.apache.http.protocol.HttpContext)
	 */
	public URI getLocationURI(HttpResponse response, HttpContext context)
			throws ProtocolException {
		if (AppConfig.VERBOSE) {
			BSyncDBLogger.debug("BHttpConnection getLocationURI return null");
		}
		// Because isRedirectRequested returns false, the client has no redirect to resolve, and
		// null means no target.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.apache.http.client.RedirectHandler#isRedirectRequested(org.apache
	 * .http.HttpResponse, org.apache.http.protocol.HttpContext)
	 */
	public boolean isRedirectRequested(HttpResponse response,
			HttpContext context) {
		if (AppConfig.VERBOSE) {
			BSyncDBLogger.debug("BHttpConnection isRedirectRequested return false");
		}
		// Returning false stops the client from following redirects, so send receives the 3xx
		// reply itself.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.apache.http.HttpResponseInterceptor#process(org.apache.http.HttpResponse
	 * , org.apache.http.protocol.HttpContext)
	 */
	public void process(HttpResponse response, HttpContext context)
			throws HttpException, IOException {
		if (AppConfig.VERBOSE) {
			BSyncDBLogger.debug("BHttpConnection process response");
		}
		// Runs for every response before send inspects it; only 301, 302 and 307 are recorded.
		int retcode = response.getStatusLine().getStatusCode();
		if ((retcode == 307) || (retcode == 302) || (retcode == 301)) {
			if (AppConfig.DEBUG) {
				BSyncDBLogger.debug("BHttpConnection process redirect response");
			}

			Header header = response.getFirstHeader(REDIRECT_HEADER);
			if (header != null) {
				mRedirectUrl = header.getValue();
				if (AppConfig.DEBUG) {
					BSyncDBLogger.debug("BHttpConnection process redirect url is "
							+ mRedirectUrl);
				}
			}
		}
	}

	/**
	 * Read by process to get the redirect target.
	 */
	private static final String REDIRECT_HEADER = "Location";
    /**
     * These four package-description fields are written only by parse and read through the getters
     * above.
     */
    private int _offset;
    private int _size;
    private int _packageCount;
    private int _packagePos;
}
