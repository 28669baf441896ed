// Stand-in for Taboola's TBLPublisherInfo (the Taboola SDK is not served): the publisher an app shows content for.
package com.taboola.android;

public class TBLPublisherInfo {
    /**
     * The name is not kept.
     */
    public TBLPublisherInfo(String publisherName) {
    }
}
