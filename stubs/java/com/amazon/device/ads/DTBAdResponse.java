// Stand-in for Amazon Publisher Services' DTBAdResponse (the APS SDK is not served): a bid. The stand-in never gets
// one, so nothing makes an instance.
package com.amazon.device.ads;

public abstract class DTBAdResponse {
}
