/*
 * Requests the HrSunce producers list from its fixed endpoint and returns it either as raw
 * response text or parsed as a JSON array.
 */
package com.dortator.android.app.http;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fetch HrSunce producers
 */
public class FetchHrSunceProducers extends HttpFetch {

    private static final String TAG  = "FetchHrSunceProducers";
    private static final String URI  = "http://www.api-host.example/api/android/hrsunce.json";

    public FetchHrSunceProducers(){
        super();
    }

    public String fetchContent(String[] names, String[] values){
        return super.fetchContent(URI, names, values);
    }

    /**
     * A failed request (null body) and a body that is not a JSON array both yield null, so callers
     * must null-check rather than catch.
     */
    public JSONArray fetchContentAsJsonArray(String[] names, String[] values){
        String json = fetchContent(names, values);
        JSONArray producers;
        try { producers = new JSONArray(json); } catch (JSONException | NullPointerException e) { producers = null; }
        return producers;
    }
}
