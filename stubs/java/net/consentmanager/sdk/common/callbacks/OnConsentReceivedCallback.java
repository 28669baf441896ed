// Stand-in for consentmanager's OnConsentReceivedCallback (the consentmanager SDK is not served): a consent was given.
package net.consentmanager.sdk.common.callbacks;

public interface OnConsentReceivedCallback {
    void onConsentReceived();
}
