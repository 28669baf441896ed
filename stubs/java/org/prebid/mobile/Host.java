// Stand-in for Prebid Mobile's Host (the Prebid SDK is not served): the Prebid server to ask.
package org.prebid.mobile;

public enum Host {
    RUBICON
}
