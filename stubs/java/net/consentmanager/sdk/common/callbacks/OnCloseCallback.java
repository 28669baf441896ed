// Stand-in for consentmanager's OnCloseCallback (the consentmanager SDK is not served): the consent layer closed.
package net.consentmanager.sdk.common.callbacks;

public interface OnCloseCallback {
    void onConsentLayerClosed();
}
