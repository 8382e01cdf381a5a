// Stand-in for the Facebook SDK's GraphRequest (com.facebook:facebook-core): a Graph API call,
// answered by FacebookGraph (the users, friends and game requests a run sets up).
package com.facebook;

import android.os.Bundle;

public final class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod;
    }

    /** Blocks like the real call does; not for the main thread. */
    public GraphResponse executeAndWait() {
        String token = parameters.getString("access_token", accessToken != null ? accessToken.getToken() : null);
        return FacebookGraph.answer(token, graphPath, parameters, httpMethod);
    }
}
