package com.dortator.android.app.http;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchProducerInfo extends HttpFetch {

    private static final String TAG = "FetchProducerInfo";

    private static final String URI = "http://www.api-host.example/api/android/producer-info.json";

    public FetchProducerInfo(){ super(); }

    /**
     * Fetch producer info as raw JSON string
     *
     * @param names query parameter names
     * @param values query parameter values
     * @return response body, or null on failure
     */
    public String fetchContent(String[] names, String[] values){
        return super.fetchContent(URI, names, values);
    }

    public JSONObject fetchContentAsJsonObject(String[] names, String[] values){
        String json = fetchContent(names, values);
        JSONObject obj;
        try { obj = new JSONObject(json); } catch (JSONException | NullPointerException e) { obj = null; }
        return obj;
    }
}
