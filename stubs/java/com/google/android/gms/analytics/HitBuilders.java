// Stand-in for Google Analytics v4's HitBuilders (play-services-analytics-impl is not served): build the hits a
// Tracker sends. Analytics is not rebuilt, so a hit carries nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class AppViewBuilder {
        public Map<String, String> build() {
            return new HashMap<>();
        }
    }

    public static class ScreenViewBuilder {
        /**
         * The URL is dropped; the library reads campaign parameters from it.
         */
        public ScreenViewBuilder setCampaignParamsFromUrl(String url) {
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
