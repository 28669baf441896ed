// Stand-in for consentmanager's CmpImportCallback (the consentmanager SDK is not served): the end of an import.
package net.consentmanager.sdk.common.callbacks;

public interface CmpImportCallback {
    void onImportResult(boolean success, String message);
}
