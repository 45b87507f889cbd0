/*
 * Downloads the current offers list from its fixed endpoint through the inherited GET helper. It
 * returns the result as raw text, as a JSON array, or as a three-column cursor. In both parsed
 * forms, a failed request (null body) or malformed JSON is caught and turned into a null result.
 */
package com.dortator.android.app.http;

import android.database.MatrixCursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchCurrentOffers extends HttpFetch {

    private static final String TAG = "FetchCurrentOffers";

    private static final String URI = "http://www.api-host.example/api/android/offers.json";

    public FetchCurrentOffers(){
        super();
    }

    /**
     * Fetch offers as raw JSON string
     *
     * @param names query parameter names
     * @param values query parameter values
     * @return response body, or null on failure
     */
    public String fetchContent(String[] names, String[] values){
        return super.fetchContent(URI, names, values);
    }

    /**
     * Returns null when the request fails or the body is not a JSON array. Otherwise the parsed
     * array is handed to getMatrixCursor, which may still return null.
     */
    public MatrixCursor fetchContentAsMatrixCursor(String[] names, String[] values){
        MatrixCursor cursor = null;
        String result = fetchContent(names, values);
        JSONArray array;
        try {
            array = new JSONArray(result);
        } catch (JSONException | NullPointerException e) {
            array = null;
        }
        if (array != null)
            cursor = getMatrixCursor(array);

        return cursor;
    }

    /**
     * Builds one row per array element, mapping JSON id, title and abstract to columns _id, title
     * and abs; Android's CursorAdapter needs the _id column. For example,
     * [{"id":3,"title":"A","abstract":"B"}] gives one row (3, "A", "B").
     */
    private MatrixCursor getMatrixCursor(JSONArray jsonArray){
        MatrixCursor cursor = new MatrixCursor(new String []{"_id", "title", "abs"});

        int size = jsonArray.length();

        for (int index = 0; index < size; index++) {
            try {
                JSONObject object = jsonArray.getJSONObject(index);
                cursor.addRow(
                        new Object[] {
                            Integer.valueOf(object.getInt("id")),   // JSON: id (int)
                            object.getString("title"),              // JSON: title (string)
                            object.getString("abstract")            // JSON: abstract (string)
                        }
                 );
            } catch (JSONException e) {
                // If any element is not an object or lacks one of the three fields, the whole
                // cursor is dropped and null is returned, not a partial list.
                cursor = null;
                break;
            }
        }

        return cursor;
    }

    /**
     * Same null rules as the cursor form, but it returns the parsed array without reshaping it.
     */
    public JSONArray fetchContentAsJsonArray(String[] names, String[] values){
        String json = fetchContent(names, values);
        JSONArray offers;
        try { offers = new JSONArray(json); } catch (JSONException | NullPointerException e) { offers = null; }
        return offers;
    }
}
