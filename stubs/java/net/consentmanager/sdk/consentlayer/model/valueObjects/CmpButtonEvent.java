// Stand-in for consentmanager's CmpButtonEvent (the consentmanager SDK is not served): which consent-layer button
// was pressed.
package net.consentmanager.sdk.consentlayer.model.valueObjects;

public enum CmpButtonEvent {
    AcceptAll,
    RejectAll,
    Save,
    Close
}
