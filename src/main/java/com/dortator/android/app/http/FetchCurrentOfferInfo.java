package com.dortator.android.app.http;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchCurrentOfferInfo extends HttpFetch {

    private static final String TAG = "FetchCurrentOfferInfo";

    private static final String URI = "http://www.api-host.example/api/android/offer-info.json";

    public FetchCurrentOfferInfo(){
        super();
    }

    /**
     * Fetch offer info as raw JSON string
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
