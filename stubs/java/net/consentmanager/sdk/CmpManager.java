// Stand-in for consentmanager's CmpManager (the consentmanager SDK is not served). There is no consent server and no
// consent layer here: openConsentLayer reports that the layer did not open, and the consent is the user's choice made
// through acceptAll / rejectAll (or an imported string), kept in the stand-in's own preferences. Until a choice is
// kept, consent is required and needsAcceptance() is true. Callbacks run on the main thread.
package net.consentmanager.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import net.consentmanager.sdk.common.callbacks.CmpImportCallback;
import net.consentmanager.sdk.common.callbacks.CmpLayerAppEventListenerInterface;
import net.consentmanager.sdk.common.callbacks.OnButtonClickedCallback;
import net.consentmanager.sdk.common.callbacks.OnCheckIsConsentRequired;
import net.consentmanager.sdk.common.callbacks.OnCloseCallback;
import net.consentmanager.sdk.common.callbacks.OnConsentReceivedCallback;
import net.consentmanager.sdk.common.callbacks.OnErrorCallback;
import net.consentmanager.sdk.common.callbacks.OnNotOpenedCallback;
import net.consentmanager.sdk.common.callbacks.OnOpenCallback;
import net.consentmanager.sdk.consentlayer.model.CmpConfig;

public class CmpManager {
    private static final String PREFERENCES = "cmp_stand_in";
    private static final String KEY_CONSENT = "consent";
    private static final String ACCEPTED_ALL = "acceptAll";
    private static final String REJECTED_ALL = "rejectAll";

    private final SharedPreferences preferences;
    private final OnNotOpenedCallback onNotOpened;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private CmpManager(Context context, OnNotOpenedCallback onNotOpened) {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.onNotOpened = onNotOpened;
    }

    public static CmpManager createInstance(Context context, CmpConfig config, OnOpenCallback onOpen, OnCloseCallback onClose,
                                            OnNotOpenedCallback onNotOpened, OnErrorCallback onError, OnButtonClickedCallback onButtonClicked) {
        return new CmpManager(context, onNotOpened);
    }

    public CmpManager initialize(Context context, CmpLayerAppEventListenerInterface listener) {
        return this;
    }

    public void check(OnCheckIsConsentRequired callback, boolean isCached) {
        final boolean required = needsAcceptance();
        handler.post(() -> callback.isConsentRequired(required));
    }

    public boolean hasConsent() {
        return !getConsentString().isEmpty();
    }

    public boolean needsAcceptance() {
        return !hasConsent();
    }

    public String getConsentString() {
        return preferences.getString(KEY_CONSENT, "");
    }

    public String exportCmpString() {
        return getConsentString();
    }

    public void importCmpString(String cmpString, CmpImportCallback callback) {
        preferences.edit().putString(KEY_CONSENT, cmpString).apply();
        handler.post(() -> callback.onImportResult(true, "imported"));
    }

    public void acceptAll(OnConsentReceivedCallback callback) {
        preferences.edit().putString(KEY_CONSENT, ACCEPTED_ALL).apply();
        handler.post(callback::onConsentReceived);
    }

    public void rejectAll(OnConsentReceivedCallback callback) {
        preferences.edit().putString(KEY_CONSENT, REJECTED_ALL).apply();
        handler.post(callback::onConsentReceived);
    }

    /** No consent layer can be loaded here. */
    public void openConsentLayer(Context context) {
        handler.post(onNotOpened::onConsentLayerNotOpened);
    }
}
