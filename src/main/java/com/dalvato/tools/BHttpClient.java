/*
 * Extends the Apache default HTTP client so its cookie store outlives the process, kept in a
 * private app file. When cookies are enabled, each constructor loads the saved cookies and drops
 * expired ones. executeWithCookies then rewrites the file whenever a response carries Set-Cookie
 * headers, and removeAllCookies clears the store and saves the empty list. Saving and loading both
 * go through SerializableCookie, which writes a fixed sequence of cookie fields and rebuilds a
 * BasicClientCookie from it. Without a Context, neither saving nor loading does anything.
 */
package com.dalvato.tools;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpParams;

/**
 * BHttpClient provide DefaultHttpClient encapsulation
 */
public class BHttpClient extends DefaultHttpClient {

    private final static String TAG = "BHttpClient - ";

    /**
     * Name of the file in the Context's private storage that holds the saved cookie list;
     * serializeCookies and deserializeCookies both use it.
     */
    public static final String FILENAME_COOKIE_STORE = "cookiestore";

    /**
     * Set only at construction; it gates loading in the constructors and saving in
     * executeWithCookies, but not the public serialize and deserialize methods or
     * removeAllCookies.
     */
    private boolean mCookiesEnabled;

    private Context mContext;

    /**
     * Will Call DefaultHttpClient() default constructor
     */
    public BHttpClient(Context a_Context, boolean a_CookiesEnabled) {
        super();
        mContext = a_Context;
        mCookiesEnabled = a_CookiesEnabled;

        // Runs after the fields are assigned, since deserializeCookies does nothing while mContext
        // is null.
        if (mCookiesEnabled) {
            deserializeCookies();
        }
    }

    /**
     * Will Call DefaultHttpClient(params) constructor
     */
    public BHttpClient(Context a_Context, boolean a_CookiesEnabled,
            HttpParams a_HttpParams) {
        super(a_HttpParams);
        mContext = a_Context;
        mCookiesEnabled = a_CookiesEnabled;

        if (mCookiesEnabled) {
            deserializeCookies();
        }
    }

    /**
     * Executes the request and saves the cookies when the response sets any
     *
     * @throws ClientProtocolException
     * @throws IOException
     */
    public HttpResponse executeWithCookies(HttpUriRequest a_Request)
            throws ClientProtocolException, IOException {
        // The default client places the response cookies in its store while executing, so saving
        // afterwards captures them.
        HttpResponse response = super.execute(a_Request);

        if (mCookiesEnabled) {
            Header[] headers = response.getHeaders("Set-Cookie");

            // Saves the whole store, not only the new cookies; responses without Set-Cookie skip
            // the file write.
            if (headers != null && headers.length > 0) {
                serializeCookies();
            }
        }

        return response;
    }

    /**
     * Return true if a specific cookie with name a_Name is set On the client
     * side
     */
    public boolean hasCookie(String a_Name) {
        // Matches by exact, case-sensitive name only, whatever the cookie's domain or path.
        List<Cookie> cookieList = this.getCookieStore().getCookies();
        boolean result = false;

        for (Cookie cookie : cookieList) {
            if (cookie.getName().equals(a_Name)) {
                result = true;
                break;
            }
        }

        if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "hasCookie " + a_Name + ": " + ((result) ? true : false));
        return result;
    }

    /**
     * Removes all cookies and saves the empty cookie store
     */
    public void removeAllCookies() {
        this.getCookieStore().clear();
        // Saving right after clearing replaces the file with an empty list, so the next
        // constructor loads nothing.
        serializeCookies();

        if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "all cookies removed");
    }

    /**
     * Save on disk cookies associated with the HttpClient
     */
    @SuppressWarnings("unchecked")
    public void serializeCookies() {
        List<Cookie> cookieList = this.getCookieStore().getCookies();
        ObjectOutputStream out = null;

        if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "serializeCookies");

        if (mContext != null) {
            // Each cookie is wrapped so that SerializableCookie writes its fields; the list type
            // must match the cast in deserializeCookies.
            ArrayList<SerializableCookie> sCookieList = new ArrayList<SerializableCookie>();

            for (Cookie cookie : cookieList) {
                if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "serializing cookie: " + cookie);

                sCookieList.add(new SerializableCookie(cookie));
            }

            try {
                // Mode 0 is private mode and overwrites any earlier file; a failure here or while
                // writing is only logged, so the caller never learns that saving failed.
                out = new ObjectOutputStream(mContext.openFileOutput(FILENAME_COOKIE_STORE, 0));
                out.writeObject(sCookieList);
            } catch (Exception e) {
                Log.e("PHONEBACKUP_SRV", TAG + "serialize", e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.e("PHONEBACKUP_SRV", TAG + "serialize", e);
                    }
                }
            }
        }
    }

    /**
     * Read cookies save on disk and update the HttpClient cookie store
     */
    @SuppressWarnings("unchecked")
    public void deserializeCookies() {
        ObjectInputStream input = null;

        if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "deserializeCookies");

        if (mContext != null) {
            try {
                input = new ObjectInputStream(mContext.openFileInput(FILENAME_COOKIE_STORE));

                // Reads what serializeCookies wrote; a corrupt or differently typed file ends up
                // in the generic catch below.
                ArrayList<SerializableCookie> sCookieList = (ArrayList<SerializableCookie>) input.readObject();
                input.close();

                for (SerializableCookie sCookie : sCookieList) {
                    Cookie cookie = sCookie.getCookie();

                    // A cookie with no expiry date is kept; one that expires even a millisecond
                    // before now is skipped, e.g. expiry 1000 against a current time of 1001.
                    if (cookie.getExpiryDate() != null && cookie.getExpiryDate().getTime() < System.currentTimeMillis()) {
                        if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "cookie " + cookie.getName() + " expired");
                        continue;
                    }

                    if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "deserializing cookie: " + cookie);

                    // Added to whatever the store already holds, so cookies loaded before a later
                    // failure stay in it.
                    this.getCookieStore().addCookie(cookie);
                }
            } catch (FileNotFoundException ioEx) {
                if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "deserialize - file " + FILENAME_COOKIE_STORE + " not found");
            } catch (Exception e) {
                Log.e("PHONEBACKUP_SRV", TAG + "deserialize", e);
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.e("PHONEBACKUP_SRV", TAG + "deserialize", e);
                    }
                }
            }
        }
    }

    /**
     * Serializable wrapper around a cookie
     */
    private class SerializableCookie implements java.io.Serializable {
        /**
         * Changing this value makes earlier saved files fail to load; the error is logged and no
         * cookies are restored.
         */
        private static final long serialVersionUID = 1559103655681236818L;

        private Cookie mCookie;

        public SerializableCookie(Cookie a_Cookie) {
            mCookie = a_Cookie;
        }

        /**
         * @return the mCookie
         */
        public Cookie getCookie() {
            return mCookie;
        }

        /**
         * Writes eight fields in a fixed order; readObject must read them back in the same order
         * and with the same types. Fields not written here, such as ports, are not saved.
         */
        private void writeObject(ObjectOutputStream a_Out) throws IOException {
            a_Out.writeObject(mCookie.getName());
            a_Out.writeObject(mCookie.getValue());
            a_Out.writeInt(mCookie.getVersion());
            a_Out.writeObject(mCookie.getDomain());
            a_Out.writeObject(mCookie.getPath());
            a_Out.writeObject(mCookie.getExpiryDate());
            a_Out.writeObject(mCookie.getComment());
            a_Out.writeBoolean(mCookie.isSecure());
        }

        private void readObject(ObjectInputStream a_In)
                throws ClassNotFoundException, IOException {
            // Java evaluates arguments left to right, so the first string read becomes the name
            // and the second the value.
            BasicClientCookie cookie = new BasicClientCookie((String) a_In.readObject(), (String) a_In.readObject());

            cookie.setVersion(a_In.readInt());
            cookie.setDomain((String) a_In.readObject());
            cookie.setPath((String) a_In.readObject());
            cookie.setExpiryDate((Date) a_In.readObject());
            cookie.setComment((String) a_In.readObject());
            cookie.setSecure(a_In.readBoolean());

            // Whatever Cookie type was saved, it comes back as a BasicClientCookie.
            mCookie = cookie;
        }
    }
}
