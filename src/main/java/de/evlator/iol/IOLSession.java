package de.evlator.iol;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import de.daltalix.lib.IOLAdvertisementEvent;
import de.daltalix.lib.IOLEvent;
import de.daltalix.lib.IOLLoginEvent;
import de.daltalix.lib.IOLSessionPrivacySetting;
import de.daltalix.lib.IOLSessionType;
import de.daltalix.lib.IOLViewEvent;
import de.daltalix.lib.iomb.IOMB;
import de.daltalix.lib.iomb.measurements.Measurement;
import de.daltalix.lib.iomb.measurements.iomb.IOMBSetup;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.base.R;
import de.evlator.trackcollect.TrackCollector;
import de.evlator.util.DebugFlags;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This is a static wrapper around the SZM session and an optional IOMB measurement. It sends every
 * event to both and remembers the last category and comment to avoid duplicate view events.
 */
public class IOLSession {

	// @formatter:off
	@Retention(RetentionPolicy.SOURCE)
	@IntDef(flag = true, value = {
		FLAG_FORCE_CATEGORY,
		FLAG_FORCE_COMMENT,
		FLAG_SKIP_SAVE_POINT
	})
	public @interface Flags{};
	// @formatter:on

	// @formatter:off

	/**
	 * Bei unveränderter Kategorie wird logEventViewAppeared auch ohne geänderten Kommentar an
	 * logEventViewRefreshed weitergegeben.
	 */
	public static final int FLAG_FORCE_CATEGORY		= 1;

	/**
	 * View Refreshed wird auch bei unverändertem Kommentar gesendet.
	 */
	public static final int FLAG_FORCE_COMMENT		= 2;

	/**
	 * Kategorie und Kommentar werden nicht als letzter Stand gespeichert.
	 */
	public static final int FLAG_SKIP_SAVE_POINT	= 4;

	// @formatter:on

	private static int sPendingActivityStarts;

	private static boolean sInitialized;

	private static boolean sTrackingEnabled = true;

	private static String sLastCategory;

	private static String sLastComment;

	private static de.daltalix.lib.IOLSession getIOLSession() {
		// All calls use the session of type SZM.
		return de.daltalix.lib.IOLSession.getSessionForType(IOLSessionType.SZM);
	}

	private static Measurement m_iombInstance;

	private static IOMBSetup m_iombSetup;

	private IOLSession() {
	}

	public static void setTrackingEnabled(boolean enabled) {
		if (sTrackingEnabled != enabled) {
			sTrackingEnabled = enabled;
			// Before initIOLSession the new value is only stored, and initIOLSession overwrites it
			// with its own argument. After init, the SZM session and the IOMB instance are started
			// or stopped together.
			if (sInitialized && trackingAllowed()) {
				if (enabled) {
					getIOLSession().startSession();
					// createIOMB does nothing when no setup exists, so IOMB events are then
					// dropped in logEventIomb.
					createIOMB(m_iombSetup);
				} else {
					getIOLSession().terminateSession();
					clearIOMB();
				}
			}
		}
	}

	private static void createIOMB(IOMBSetup iombSetup) {
		if (iombSetup != null) {
			m_iombInstance = IOMB.createBlocking(iombSetup);
		}
	}

	private static void clearIOMB() {
		IOMB.delete(Measurement.Type.IOMB);
		m_iombInstance = null;
	}

	public static void initIOLSession(Context aContext, final String appId, boolean behaviorOptin, boolean aEnableTracking, String iombAppSignature) {
		sTrackingEnabled = aEnableTracking;

		// The IOMB setup is built only when both the signature and the app id are non-empty.
		// Otherwise any setup from an earlier call is kept.
		if (!TextUtils.isEmpty(iombAppSignature) && !TextUtils.isEmpty(appId)) {
			// Checksum-Key und AppCode-Key bleiben null.
			m_iombSetup = new IOMBSetup(iombAppSignature, appId, null, null);
		}
		getIOLSession().initIOLSession(aContext, appId, behaviorOptin, IOLSessionPrivacySetting.LIN);

		// Starting requires both the caller's switch and trackingAllowed(). In every other case
		// the session is terminated and IOMB removed, even on a repeated init.
		if (aEnableTracking && trackingAllowed()) {
			getIOLSession().startSession();

			if (!TextUtils.isEmpty(iombAppSignature)) {
				createIOMB(m_iombSetup);
			}

			// Ausstehende Activity-Starts werden abgebaut.
			while (sPendingActivityStarts > 0) {
				sPendingActivityStarts--;
			}
		}
		// Tracking ist ausgeschaltet oder nicht erlaubt.
		else {
			getIOLSession().terminateSession();
			sPendingActivityStarts = 0;
			clearIOMB();
		}
		// This flag is set last, so event methods stay silent during the whole init.
		sInitialized = true;
	}

	/**
	 * Zählt Activity-Starts, solange die Session nicht initialisiert oder das Tracking nicht erlaubt ist.
	 */
	public static void onActivityStart() {
		// Starts are only counted while events could not be sent. Once tracking runs, the counter
		// no longer changes here.
		if (!sInitialized || !trackingAllowed()) {
			sPendingActivityStarts++;
		}
	}

	/**
	 * Verringert die Zahl der ausstehenden Activity-Starts, solange die Session nicht initialisiert oder das
	 * Tracking nicht erlaubt ist.
	 */
	public static void onActivityStop() {
		if (!sInitialized || !trackingAllowed()) {
			// The guard keeps the counter from going below zero when stops outnumber starts.
			if (sPendingActivityStarts > 0) {
				sPendingActivityStarts--;
			}
		}
	}

	/**
	 * Diese Methode muss aufgerufen werden, wenn sich der Benutzer erfolgreich angemeldet hat.
	 * Status "succeeded".
	 */
	public static void logEventLoginSucceeded() {
		if (sInitialized && sTrackingEnabled && trackingAllowed()) {
			if (DebugFlags.ANALYTICS_TRACKING_TOAST) {
				Toast.makeText(AbstractApplication.getInstance(), "IOL: Login Succeeded", Toast.LENGTH_SHORT).show();
			}
			logEvent(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Succeeded));
			logEventIomb(new de.daltalix.lib.iomb.IOLLoginEvent(de.daltalix.lib.iomb.IOLLoginEvent.IOLLoginEventType.Succeeded));
		}
	}

	/**
	 * Diese Methode muss aufgerufen werden, wenn der Benutzer nicht erfolgreich angemeldet werden konnte.
	 * Status "failed".
	 */
	public static void logEventLoginFailed() {
		if (sInitialized && sTrackingEnabled && trackingAllowed()) {
			if (DebugFlags.ANALYTICS_TRACKING_TOAST) {
				Toast.makeText(AbstractApplication.getInstance(), "IOL: Login Failed", Toast.LENGTH_SHORT).show();
			}
			logEvent(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Failed));
			logEventIomb(new de.daltalix.lib.iomb.IOLLoginEvent(de.daltalix.lib.iomb.IOLLoginEvent.IOLLoginEventType.Failed));
		}
	}

	/**
	 * Diese Methode muss aufgerufen werden, wenn der Benutzer erfolgreich abgemeldet wurde.
	 * Status "logout".
	 */
	public static void logEventLoginLogout() {
		if (sInitialized && sTrackingEnabled && trackingAllowed()) {
			if (DebugFlags.ANALYTICS_TRACKING_TOAST) {
				Toast.makeText(AbstractApplication.getInstance(), "IOL: Login Logout", Toast.LENGTH_SHORT).show();
			}
			logEvent(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Logout));
			logEventIomb(new de.daltalix.lib.iomb.IOLLoginEvent(de.daltalix.lib.iomb.IOLLoginEvent.IOLLoginEventType.Logout));
		}
	}

	/**
	 * Sendet View Appeared für eine neue Kategorie. Bei unveränderter Kategorie wird stattdessen
	 * {@link #logEventViewRefreshed(String, String, int)} aufgerufen, wenn sich der Kommentar geändert hat oder
	 * die Flags es verlangen.
	 *
	 * @param category	Kategorie der Ansicht, kann null sein.
	 * @param comment	Kommentar der Ansicht, kann null sein.
	 * @param flags		Kombination aus {@link Flags}.
	 */
	public static void logEventViewAppeared(@Nullable String category, @Nullable String comment, @Flags int flags) {

		if (TextUtils.equals(sLastCategory, category)) {
			// With FLAG_SKIP_SAVE_POINT, the same category is always sent as Refreshed, because
			// the last saved comment may belong to an earlier save point rather than to this view.
			if ((flags & (FLAG_FORCE_CATEGORY | FLAG_SKIP_SAVE_POINT)) != 0 ||
				!TextUtils.equals(sLastComment, comment)) {
				logEventViewRefreshed(category, comment, flags);
			}
			return;
		}

		if ((flags & FLAG_SKIP_SAVE_POINT) == 0) {
			// Vorherige Kategorie wird verlassen.
			if (sLastCategory != null) {
				// This only clears the saved state and sends no event. It must run before the save
				// below so the old category is not restored.
				logEventViewDisappeared(sLastCategory, null);
			}
		}

		if (sInitialized && sTrackingEnabled && trackingAllowed()) {
			if (DebugFlags.ANALYTICS_TRACKING_TOAST) {
				Toast.makeText(AbstractApplication.getInstance(), "IOL: View Appeared\n" + "category: " + category + "\ncomment: " + comment, Toast.LENGTH_SHORT).show();
			}
			logEvent(new IOLViewEvent(IOLViewEvent.IOLViewEventType.Appeared, category, comment));
			logEventIomb(new de.daltalix.lib.iomb.IOLViewEvent(de.daltalix.lib.iomb.IOLViewEvent.IOLViewEventType.Appeared, category, comment));
		}

		// Saving happens after sending, so the next call compares against this view. With
		// FLAG_SKIP_SAVE_POINT the earlier category and comment stay as the reference.
		if ((flags & FLAG_SKIP_SAVE_POINT) == 0) {
			sLastCategory = category;
			sLastComment = comment;
		}
	}

	public static void logEventViewRefreshed(@Nullable String category, @Nullable String comment, @Flags int flags) {

		if ((flags & FLAG_SKIP_SAVE_POINT) == 0) {
			// Vorherige Kategorie wird verlassen, wenn sie sich geändert hat.
			if (sLastCategory != null && !sLastCategory.equals(category)) {
				logEventViewDisappeared(sLastCategory, null);
			}
		}

		// Refreshed is sent only when the comment changed or a flag forces it. A null comment
		// equals a null saved comment under TextUtils.equals, so that pair sends nothing.
		if (sInitialized && sTrackingEnabled &&
			((flags & (FLAG_FORCE_COMMENT | FLAG_SKIP_SAVE_POINT)) != 0 || !TextUtils.equals(sLastComment, comment)) &&
			trackingAllowed()) {
			if (DebugFlags.ANALYTICS_TRACKING_TOAST) {
				Toast.makeText(AbstractApplication.getInstance(), "IOL: View Refreshed\n" + "category: " + category + "\ncomment: " + comment, Toast.LENGTH_SHORT).show();
			}
			logEvent(new IOLViewEvent(IOLViewEvent.IOLViewEventType.Refreshed, category, comment));
			logEventIomb(new de.daltalix.lib.iomb.IOLViewEvent(de.daltalix.lib.iomb.IOLViewEvent.IOLViewEventType.Refreshed, category, comment));
		}

		if ((flags & FLAG_SKIP_SAVE_POINT) == 0) {
			sLastCategory = category;
			sLastComment = comment;
		}
	}

	/**
	 * Vergisst die gespeicherte Kategorie und den Kommentar, wenn die Kategorie die zuletzt gespeicherte ist.
	 */
	public static void logEventViewDisappeared(@Nullable String category, @Nullable String comment) {
		// This only removes the saved state when the category matches. The comment argument is not
		// compared.
		if (TextUtils.equals(sLastCategory, category)) {
			sLastCategory = null;
			sLastComment = null;
		}
	}

	/**
	 * Sendet das Werbe-Event "Open".
	 */
	public static void logEventAdvertisementOpen() {
		if (sInitialized && sTrackingEnabled && trackingAllowed()) {
			if (DebugFlags.ANALYTICS_TRACKING_TOAST) {
				Toast.makeText(AbstractApplication.getInstance(), "IOL: Advertisement Open", Toast.LENGTH_SHORT).show();
			}
			logEvent(new IOLAdvertisementEvent(IOLAdvertisementEvent.IOLAdvertisementEventType.Open));
			logEventIomb(new de.daltalix.lib.iomb.IOLAdvertisementEvent(de.daltalix.lib.iomb.IOLAdvertisementEvent.IOLAdvertisementEventType.Open));
		}
	}

	/**
	 * Sendet das Werbe-Event "Close".
	 */
	public static void logEventAdvertisementClose() {
		if (sInitialized && sTrackingEnabled && trackingAllowed()) {
			if (DebugFlags.ANALYTICS_TRACKING_TOAST) {
				Toast.makeText(AbstractApplication.getInstance(), "IOL: Advertisement Close", Toast.LENGTH_SHORT).show();
			}
			logEvent(new IOLAdvertisementEvent(IOLAdvertisementEvent.IOLAdvertisementEventType.Close));
			logEventIomb(new de.daltalix.lib.iomb.IOLAdvertisementEvent(de.daltalix.lib.iomb.IOLAdvertisementEvent.IOLAdvertisementEventType.Close));
		}
	}

	/**
	 * Das Tracking ist erlaubt, wenn die Application vorhanden ist und
	 * <ul>
	 * <li>die PaymentContextInformation geladen ist und keine Subscription vorhanden ist, oder</li>
	 * <li>Google Play Payment nicht aktiviert ist.</li>
	 * </ul>
	 */
	private static boolean trackingAllowed() {
		final AbstractApplication application = AbstractApplication.getInstance();
		// With no application instance, tracking is never allowed. If payment is enabled,
		// subscribers are excluded, and so is everyone until payment info has loaded.
		return application != null && ((application.isPaymentContextInformationLoaded() && !application.hasSubscription()) || !application.getResources().getBoolean(R.bool.hasGooglePlayPayment));
	}

	private static void logEvent(IOLEvent event) {
		getIOLSession().logEvent(event);
		// Every SZM event is also passed to TrackCollector with the same identifier, state,
		// category and comment.
		TrackCollector.collectIolEvent(event.getIdentifier(), event.getState(), event.getCategory(), event.getComment());
	}

	private static void logEventIomb(de.daltalix.lib.iomb.IOLEvent event) {
		// IOMB is optional; events are dropped while no instance exists.
		if (m_iombInstance != null) {
			m_iombInstance.logEvent(event);
		}
	}

	/**
	 * Vergisst die zuletzt gespeicherte Kategorie und den Kommentar, wenn alle Activities gestoppt sind.
	 */
	public static void onAllActivitiesStopped() {
		// Unlike logEventViewDisappeared, this clears the state unconditionally. The next
		// logEventViewAppeared therefore sends Appeared even for the same category.
		sLastCategory = null;
		sLastComment = null;
	}
}
