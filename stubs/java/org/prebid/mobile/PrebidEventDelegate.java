// Stand-in for Prebid Mobile's PrebidEventDelegate (the Prebid SDK is not served): hears each bid request and its
// response. The stand-in sends no bid requests, so it is never called.
package org.prebid.mobile;

import org.json.JSONObject;

public interface PrebidEventDelegate {
    void onBidResponse(JSONObject request, JSONObject response);
}
