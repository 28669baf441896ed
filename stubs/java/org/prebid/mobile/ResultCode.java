// Stand-in for Prebid Mobile's ResultCode (the Prebid SDK is not served): how a demand fetch ended.
package org.prebid.mobile;

public enum ResultCode {
    NO_BIDS
}
