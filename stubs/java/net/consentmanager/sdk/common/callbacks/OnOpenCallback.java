// Stand-in for consentmanager's OnOpenCallback (the consentmanager SDK is not served): the consent layer opened.
package net.consentmanager.sdk.common.callbacks;

public interface OnOpenCallback {
    void onConsentLayerOpened();
}
