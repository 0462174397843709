// Stand-in for the Facebook SDK's GraphResponse, here because the Graph API is an outside service
// that cannot be reached here (see GraphRequest): the JSON answer, or null on an error, and the
// request for the page its `paging.next` names.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    public enum PagingDirection {
        NEXT
    }

    private final GraphRequest request;
    private final JSONObject json;

    GraphResponse(GraphRequest request, JSONObject json) {
        this.request = request;
        this.json = json;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        JSONObject paging = json == null ? null : json.optJSONObject("paging");
        if (paging == null || !paging.has("next")) {
            return null;
        }
        return new GraphRequest(request.accessToken, paging.optString("next"), null, HttpMethod.GET, null);
    }

    @Override
    public String toString() {
        return "{GraphResponse: " + (json == null ? "error" : json.toString()) + "}";
    }
}
