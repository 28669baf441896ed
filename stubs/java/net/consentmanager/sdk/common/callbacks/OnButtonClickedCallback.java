// Stand-in for consentmanager's OnButtonClickedCallback (the consentmanager SDK is not served): a button of the
// consent layer was pressed.
package net.consentmanager.sdk.common.callbacks;

import net.consentmanager.sdk.consentlayer.model.valueObjects.CmpButtonEvent;

public interface OnButtonClickedCallback {
    void onButtonClicked(CmpButtonEvent event);
}
