package com.dalvato.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.SyncException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Simple HTTP access: posts data to a URL and fetches pictures with GET
 * requests.
 */
public class BHttpUtilsConnection {

    private final static String TAG = "BHttpUtilsConnection - ";

    /**
     * Created lazily and set to null after any failure, so the next request builds a fresh client.
     */
    private DefaultHttpClient mHttpClient;

    protected HttpPost mHttpPost;

    /**
     * Returns an DefaultHttpClient, creating it on first use
     */
    protected DefaultHttpClient getHttpClient() {
        if (mHttpClient != null) {
            return mHttpClient;
        } else {
            mHttpClient = new DefaultHttpClient();
            mHttpClient.getParams().setParameter("http.protocol.version",
                    HttpVersion.HTTP_1_1);

            return mHttpClient;
        }
    }

    /**
     * Returns an HttpPost, creating it on first use
     */
    protected HttpPost getHttpPost() {
        if (mHttpPost != null) {
            return mHttpPost;
        } else {
            // A single POST object is reused by every post call; each call replaces its URI.
            mHttpPost = new HttpPost();

            return mHttpPost;
        }
    }

    /**
     * Sends data to the specified url
     *
     * @param a_Url
     *            Url
     * @param a_Data
     *            byte-array to be sent
     *
     * @throws IOException
     */
    public byte[] post(String a_Url, byte[] a_Data)
            throws IOException, SyncException {
        return post(a_Url, a_Data, null);
    }

    /**
     * Downloads the picture at the given url and returns it as PNG data
     *
     * @param a_String
     *            Url of the picture
     * @return the PNG data, or null if the picture could not be decoded
     * @throws IOException
     * @throws SyncException
     */
    public byte[] getPicture(String a_String) throws IOException,
            SyncException{
        byte result[] = null;

        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getPicture: at URL=" + a_String);

        HttpGet get = new HttpGet();
        get.setURI(URI.create(a_String));

        HttpClient mClient = getHttpClient();

        try {
            HttpResponse response = mClient.execute(get);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();

            // Any format BitmapFactory can decode comes back as PNG; the quality 100 is ignored
            // for PNG, which is lossless. A decoding failure returns null rather than throwing.
            Bitmap mBitmapNoseHead = BitmapFactory.decodeStream(is);

            if (mBitmapNoseHead != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                if (bos != null) {
                    mBitmapNoseHead.compress(Bitmap.CompressFormat.PNG,
                            100, bos);

                    result = bos.toByteArray();
                }
            }
        } catch (Exception e) {
            mHttpClient = null;
            throw new IOException(e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Sends data to the specified url with the specified encoding
     *
     * @param a_Url
     *            Url
     * @param a_Data
     *            byte-array to be sent
     * @param a_Encoding
     *            Encoding
     *
     * @throws IOException
     */
    public byte[] post(String a_Url, byte[] a_Data, String a_Encoding)
            throws IOException, SyncException {
        String result = null;

        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "send: at URL=" + a_Url + " with encoding=" + a_Encoding);

        getHttpPost().setURI(URI.create(a_Url));

        if (a_Data != null) {
            mHttpPost.setEntity(new ByteArrayEntity(a_Data));
        }

        try {
            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            // BasicResponseHandler throws for status codes of 300 and above, so only 2xx bodies
            // reach the return.
            result = getHttpClient().execute(mHttpPost, responseHandler);

            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "send: result=" + result);

            // With no encoding the platform default charset is used; an unknown encoding name ends
            // up as an IOException.
            return TextUtils.isEmpty(a_Encoding) ? result.getBytes() : result.getBytes(a_Encoding);
        } catch (Exception e) {
            mHttpClient = null;
            throw new IOException(e.getLocalizedMessage());
        }
    }

    /**
     * Prepares the HTTP client and the POST request.
     */
    public void open() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "open");

        mHttpClient = getHttpClient();
        mHttpPost = getHttpPost();
    }

    /**
     * Aborts the current POST request, if any.
     */
    public void close() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "close");

        if (mHttpPost != null) {
            // Only the request is aborted; the client is kept and open can reuse it.
            mHttpPost.abort();
        }
    }
}
