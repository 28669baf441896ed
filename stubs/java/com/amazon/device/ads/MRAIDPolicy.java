// Stand-in for Amazon Publisher Services' MRAIDPolicy (the APS SDK is not served).
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM
}
