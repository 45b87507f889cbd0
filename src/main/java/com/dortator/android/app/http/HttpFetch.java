/*
 * Runs HTTP GET requests for the endpoint classes in this package. The caller's parameters, then
 * the API version and key, are appended to the URI. The response comes back as text, an open
 * stream or a decoded bitmap, and a non-200 status or an I/O failure yields null rather than an
 * exception.
 */
package com.dortator.android.app.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpFetch {

	private static final String TAG = "HttpFetch";
	
	/**
	 * Created in the constructor and reused for every request made through this instance.
	 */
	private DefaultHttpClient client;

	// API
	public static final String API_VERSION = "2";
	public static final String API_KEY     = "0xDEAD";

	public HttpFetch(){
		client = new DefaultHttpClient();
	}
	
	/**
	 * Caller parameters go first, then the API ones. For example, names {"id"} and values {"7"}
	 * give uri?id=7&v=2&key= plus API_KEY, and null names give uri?v=2&key= plus API_KEY. The body
	 * is read fully into a string.
	 */
	public String fetchContent(String uri, String[] names, String[] values){
		uri = appendParams(uri, names, values);
		uri = appendApiParams(uri);
		HttpGet httpGet = new HttpGet(uri);
		String content;
		
		try {
			HttpResponse httpResponse = client.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// Frees the connection for the client's next request.
				EntityUtils.consume(httpResponse.getEntity());
				content = null;
			} else {
				HttpEntity entity = httpResponse.getEntity();
				// A 200 response without an entity also returns null.
				if (entity != null) 
					content = EntityUtils.toString(entity);
				else
					content = null;
			}
		} catch (UnknownHostException e) {
			// A host that cannot be resolved returns null without aborting the request.
			content = null;
		} catch (IOException e) {
			// Other I/O errors abort the request so its connection is released before returning
			// null.
			httpGet.abort();
		    content = null;
		}

	    return (content);
	}
	
	/**
	 * Only the API parameters are appended, so any query must already be in uri. The returned
	 * stream is open and the caller must close it; on a non-200 status or an I/O error it is null.
	 */
	public InputStream fetchContentStream(String uri){
		uri = appendApiParams(uri);
		HttpGet httpGet = new HttpGet(uri);
		InputStream content;
		
		try {
			HttpResponse httpResponse = client.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				EntityUtils.consume(httpResponse.getEntity());
		    	content = null;
		    } else {
				HttpEntity entity = httpResponse.getEntity();
				content = entity.getContent();
			}
		} catch (IOException e) {
		    httpGet.abort();
		    content = null;
		}		
		return content;
	}

    /**
     * Add params and values to URL; a missing value is sent as empty
     *
     * Example: `http://www.api-host.example/products.json?foo=bar'
     *
     * @param uri
     * @param names
     * @param values
     * @return uri (addition)
     */
    private String appendParams(String uri, String[] names, String[] values){
        // A null or too-short values array, or a null entry, gives an empty value. Values are
        // URL-encoded, but names are appended as given.
        StringBuilder builder = new StringBuilder();
        builder.append(uri).append("?");
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                String value = "";
                try {if (values[i] != null) value = values[i];} catch (Exception ignored) {}
                builder.append(names[i])
                        .append("=")
                        .append(URLEncoder.encode(value))
                        .append("&");
            }
        }
        String new_url = builder.toString();
        // Drops the last character: the bare "?" when there are no names, otherwise the trailing
        // "&".
        return new_url.substring(0, new_url.length() - 1);
    }

	/**
	 * Add API param to every GET request
	 * 
	 * v=x 
	 * API version
	 * 
	 * key=token
	 * API key
	 * 
	 * @param uri
	 * @return uri with API params appended
	 */
	private String appendApiParams(String uri){
		// Joins with "&" when the URI already holds a "?", otherwise starts the query with "?".
		String params = "v=" + API_VERSION + "&key=" + API_KEY;

		if (uri.contains("?") && uri.indexOf("?") != uri.length())
			params = "&" + params;
		else if(!uri.contains("?"))
			params = "?" + params;

		return uri.concat(params);
	}

    /**
     * The stream is closed in the finally block whether decoding succeeds or throws.
     */
    public Bitmap fetchBitmap(String uri) throws Exception {
        InputStream in = null;
        try {
            in = this.fetchContentStream(uri);
            return BitmapFactory.decodeStream(new FlushedInputStream(in));
        } finally {
            Utils.closeStreamQuietly(in);
        }
    }
}
