// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (firebase-config is not served): how often a
// fetch may reach the server. The stand-in has no server, so the interval changes nothing.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {
        /**
         * Negative seconds are accepted here, while the library throws IllegalArgumentException.
         */
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
