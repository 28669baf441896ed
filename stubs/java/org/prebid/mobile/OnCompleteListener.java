// Stand-in for Prebid Mobile's OnCompleteListener (the Prebid SDK is not served): the end of a demand fetch.
package org.prebid.mobile;

public interface OnCompleteListener {
    void onComplete(ResultCode resultCode);
}
