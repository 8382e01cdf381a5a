// Stand-in for Facebook Gaming's DaemonRequest (com.facebook:facebook-gamingservices): the answer
// callback of a request to the cloud's daemon.
package com.facebook.gamingservices.cloudgaming;

import com.facebook.GraphResponse;

public final class DaemonRequest {
    private DaemonRequest() {
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
