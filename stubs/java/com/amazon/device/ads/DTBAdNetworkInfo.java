// Stand-in for Amazon Publisher Services' DTBAdNetworkInfo (the APS SDK is not served).
package com.amazon.device.ads;

public class DTBAdNetworkInfo {
    public DTBAdNetworkInfo(DTBAdNetwork network) {
    }
}
