/*
 * Requests the products list from its fixed endpoint and returns it either as raw response text or
 * parsed as a JSON array.
 */
package com.dortator.android.app.http;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fetch products
 */
public class FetchProducts extends HttpFetch {

    private static final String TAG = "FetchProducts";

    private static final String URI_PRODUCTS = "http://www.api-host.example/api/android/products.json";

    public FetchProducts(){ super(); }

    public String fetchContent(String[] names, String[] values){ return super.fetchContent(URI_PRODUCTS, names, values); }

    /**
     * Null body or malformed JSON is caught and returned as null, so callers must check for null
     * before reading the array.
     */
    public JSONArray fetchContentAsJsonArray(String[] names, String[] values){
        String json = fetchContent(names, values);
        JSONArray products;
        try { products = new JSONArray(json); } catch (JSONException | NullPointerException e) { products = null; }
        return products;
    }
}
