// Stand-in for Matomo's Packet (the Matomo SDK is not served): one request to the Matomo API, its URL and its JSON
// body (null for a GET).
package org.matomo.sdk.dispatcher;

import org.json.JSONObject;

public class Packet {
    private final String targetURL;
    private final JSONObject postData;

    public Packet(String targetURL, JSONObject postData) {
        this.targetURL = targetURL;
        this.postData = postData;
    }

    public String getTargetURL() {
        return targetURL;
    }

    public JSONObject getPostData() {
        return postData;
    }
}
