// Stand-in for consentmanager's CmpManager (the consentmanager SDK is not served). There is no consent server: the
// consent is the user's choice made through acceptAll / rejectAll, the plain layer of openConsentLayer (accept all,
// reject all, close) or an imported string, kept in the stand-in's own preferences. Until a choice is kept, consent is
// required and needsAcceptance() is true. Callbacks run on the main thread.
package net.consentmanager.sdk;

import android.app.AlertDialog;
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
import net.consentmanager.sdk.consentlayer.model.valueObjects.CmpButtonEvent;

public class CmpManager {
    private static final String PREFERENCES = "cmp_stand_in";
    private static final String KEY_CONSENT = "consent";
    private static final String ACCEPTED_ALL = "acceptAll";
    private static final String REJECTED_ALL = "rejectAll";

    private final SharedPreferences preferences;
    private final OnOpenCallback onOpen;
    private final OnCloseCallback onClose;
    private final OnButtonClickedCallback onButtonClicked;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private CmpManager(Context context, OnOpenCallback onOpen, OnCloseCallback onClose, OnButtonClickedCallback onButtonClicked) {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.onOpen = onOpen;
        this.onClose = onClose;
        this.onButtonClicked = onButtonClicked;
    }

    /**
     * The config, onNotOpened and onError are ignored here, so no error or not-opened event is
     * ever reported.
     */
    public static CmpManager createInstance(Context context, CmpConfig config, OnOpenCallback onOpen, OnCloseCallback onClose,
                                            OnNotOpenedCallback onNotOpened, OnErrorCallback onError, OnButtonClickedCallback onButtonClicked) {
        return new CmpManager(context, onOpen, onClose, onButtonClicked);
    }

    /**
     * Nothing is set up here, and the listener is never called.
     */
    public CmpManager initialize(Context context, CmpLayerAppEventListenerInterface listener) {
        return this;
    }

    /**
     * isCached is ignored here, and the answer comes only from the kept choice.
     */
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

    /**
     * The string is kept here without any check, and success is always reported.
     */
    public void importCmpString(String cmpString, CmpImportCallback callback) {
        preferences.edit().putString(KEY_CONSENT, cmpString).apply();
        handler.post(() -> callback.onImportResult(true, "imported"));
    }

    /**
     * The kept consent is the marker ACCEPTED_ALL, not a consent string, and getConsentString
     * returns that marker as it is.
     */
    public void acceptAll(OnConsentReceivedCallback callback) {
        preferences.edit().putString(KEY_CONSENT, ACCEPTED_ALL).apply();
        handler.post(callback::onConsentReceived);
    }

    public void rejectAll(OnConsentReceivedCallback callback) {
        preferences.edit().putString(KEY_CONSENT, REJECTED_ALL).apply();
        handler.post(callback::onConsentReceived);
    }

    /** A plain layer over the activity; each button reports its event, keeps its choice and closes the layer. */
    public void openConsentLayer(Context context) {
        final AlertDialog layer = new AlertDialog.Builder(context)
                .setTitle("Datenschutz-Einstellungen")
                .setPositiveButton("Alle akzeptieren", (dialog, which) -> onLayerButton(CmpButtonEvent.AcceptAll, ACCEPTED_ALL))
                .setNegativeButton("Alle ablehnen", (dialog, which) -> onLayerButton(CmpButtonEvent.RejectAll, REJECTED_ALL))
                .setNeutralButton("Schließen", (dialog, which) -> onLayerButton(CmpButtonEvent.Close, null))
                .setOnDismissListener(dialog -> onClose.onConsentLayerClosed())
                .create();
        layer.setOnShowListener(dialog -> onOpen.onConsentLayerOpened());
        layer.show();
    }

    private void onLayerButton(CmpButtonEvent event, String consent) {
        onButtonClicked.onButtonClicked(event);
        if (consent != null) {
            preferences.edit().putString(KEY_CONSENT, consent).apply();
        }
    }
}
