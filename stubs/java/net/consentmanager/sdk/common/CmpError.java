// Stand-in for consentmanager's CmpError (the consentmanager SDK is not served): the kind of an SDK error. The
// stand-in raises none.
package net.consentmanager.sdk.common;

public abstract class CmpError {
}
