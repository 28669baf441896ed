// Stand-in for Taboola's Taboola (the Taboola SDK is not served): the recommendation SDK's set-up. Ads are not
// rebuilt: pages and units are made, and every fetch ends without content (see TBLClassicUnit).
package com.taboola.android;

public final class Taboola {
    private Taboola() {
    }

    public static void setLogLevel(int level) {
    }

    public static void init(TBLPublisherInfo publisherInfo) {
    }

    /**
     * The page URL and page type are ignored here.
     */
    public static TBLClassicPage getClassicPage(String pageUrl, String pageType) {
        return new TBLClassicPage();
    }
}
