/*
 * Sends a GET to the product sync endpoint with the given query parameters and returns the body,
 * or null on failure.
 */
package com.dortator.android.app.http;

public class FetchForSyncProducts extends HttpFetch {

    private static final String URI_SYNC_PRODUCTS =
            "http://www.api-host.example/api/android/sync-products.json";

    public String fetchContent(String[] names, String[] values){
        return super.fetchContent(URI_SYNC_PRODUCTS, names, values);
    }
}
