// Stand-in for consentmanager's CmpLayerAppEventListenerInterface (the consentmanager SDK is not served): requests
// of the consent layer to the app.
package net.consentmanager.sdk.common.callbacks;

import net.consentmanager.sdk.common.CmpError;

public interface CmpLayerAppEventListenerInterface {
    void onOpenRequest();

    void onCloseRequest();

    void onError(CmpError error, String message);
}
