package com.dortator.android.app.http;

import org.json.JSONArray;
import org.json.JSONException;

public class FetchBanners extends HttpFetch {

    private static final String TAG = "FetchBanners";

    private static final String URI = "http://www.api-host.example/api/android/banners.json";

    public FetchBanners(){
        super();
    }

    /**
     * Fetch banners as raw JSON string
     *
     * @param names query parameter names
     * @param values query parameter values
     * @return response body, or null on failure
     */
    public String fetchContent(String[] names, String[] values){
        return super.fetchContent(URI, names, values);
    }

    public JSONArray fetchContentAsJsonArray(String[] names, String[] values){
        String json = fetchContent(names, values);
        JSONArray banners;
        try { banners = new JSONArray(json); } catch (JSONException | NullPointerException e) { banners = null; }
        return banners;
    }
}
