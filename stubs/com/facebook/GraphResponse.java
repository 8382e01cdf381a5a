// Stand-in for the Facebook SDK's GraphResponse (com.facebook:facebook-core): the Graph API's JSON
// answer or its error.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject json;
    private final JSONArray jsonArray;
    private final FacebookRequestError error;

    GraphResponse(JSONObject json, FacebookRequestError error) {
        this(json, null, error);
    }

    /**
     * The SDK's constructors also take the request and connection; this stub keeps only the JSON
     * and the error.
     */
    public GraphResponse(JSONObject json, JSONArray jsonArray, FacebookRequestError error) {
        this.json = json;
        this.jsonArray = jsonArray;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    public JSONArray getJSONArray() {
        return jsonArray;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + (json != null ? json : jsonArray) + ", error: " + error + "}";
    }
}
