// Stand-in for Matomo's Tracker (the Matomo SDK is not served): a tracker of one Matomo site.
package org.matomo.sdk;

public class Tracker {
    private final Matomo matomo;
    private final String apiUrl;

    public Tracker(Matomo matomo, String apiUrl) {
        this.matomo = matomo;
        this.apiUrl = apiUrl;
    }

    public Matomo getMatomo() {
        return matomo;
    }

    public String getApiUrl() {
        return apiUrl;
    }
}
