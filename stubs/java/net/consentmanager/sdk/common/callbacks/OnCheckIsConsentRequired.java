// Stand-in for consentmanager's OnCheckIsConsentRequired (the consentmanager SDK is not served): the answer of check().
package net.consentmanager.sdk.common.callbacks;

public interface OnCheckIsConsentRequired {
    void isConsentRequired(boolean isConsentRequired);
}
