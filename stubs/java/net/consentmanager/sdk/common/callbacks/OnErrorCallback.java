// Stand-in for consentmanager's OnErrorCallback (the consentmanager SDK is not served): an SDK error.
package net.consentmanager.sdk.common.callbacks;

import net.consentmanager.sdk.common.CmpError;

public interface OnErrorCallback {
    void onErrorOccurred(CmpError type, String message);
}
