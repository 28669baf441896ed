// Stand-in for Amazon Publisher Services' DTBAdSize (the APS SDK is not served): a slot and its size.
package com.amazon.device.ads;

public class DTBAdSize {
    /**
     * Keeps none of its arguments, unlike the APS class.
     */
    public DTBAdSize(int width, int height, String slotUUID) {
    }

    /** A full-screen slot: it has no size of its own. */
    public static class DTBInterstitialAdSize extends DTBAdSize {
        public DTBInterstitialAdSize(String slotUUID) {
            super(0, 0, slotUUID);
        }
    }
}
