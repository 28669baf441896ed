// Stand-in for consentmanager's OnNotOpenedCallback (the consentmanager SDK is not served): the consent layer did not open.
package net.consentmanager.sdk.common.callbacks;

public interface OnNotOpenedCallback {
    void onConsentLayerNotOpened();
}
