/*
 * Holds one consent-manager SDK instance for the whole process and routes its button, error and
 * consent events to registered ICmpActionListener objects as tracking calls. init reads four
 * string resources and creates the manager once. The SDK-backed methods check that the manager
 * exists; if it does not, they log and return, or return false. Consent strings and the facts of
 * when the tool was last shown are kept in default SharedPreferences, so they survive restarts and
 * feed back into init and wasShownToday.
 */
package de.evlator.gong.cmp

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log

import androidx.fragment.app.FragmentActivity

import de.evlator.app.ContextProvider
import de.evlator.gong.app.AbstractApplication
import de.evlator.gong.app.CmpDialogFragment
import de.evlator.gong.base.R
import de.evlator.gong.model.AbstractAppConfig

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.jvm.JvmStatic

import net.consentmanager.sdk.CmpManager
import net.consentmanager.sdk.common.CmpError
import net.consentmanager.sdk.common.callbacks.CmpImportCallback
import net.consentmanager.sdk.common.callbacks.CmpLayerAppEventListenerInterface
import net.consentmanager.sdk.common.callbacks.OnButtonClickedCallback
import net.consentmanager.sdk.common.callbacks.OnCheckIsConsentRequired
import net.consentmanager.sdk.common.callbacks.OnCloseCallback
import net.consentmanager.sdk.common.callbacks.OnConsentReceivedCallback
import net.consentmanager.sdk.common.callbacks.OnErrorCallback
import net.consentmanager.sdk.common.callbacks.OnNotOpenedCallback
import net.consentmanager.sdk.common.callbacks.OnOpenCallback
import net.consentmanager.sdk.consentlayer.model.CmpConfig
import net.consentmanager.sdk.consentlayer.model.valueObjects.CmpButtonEvent

object CMPWrapper {
	private const val TAG: String = "CMPWrapper"
	/**
	 * Because this is a compile-time false, logMe never writes anything.
	 */
	private const val SHOW_LOG: Boolean = false
	/**
	 * Preference key for the last non-blank consent export; consentReceivedCallback writes it and
	 * initInternal reads it.
	 */
	private const val CMP_DATA_STRING: String = "PIT_cmp_data_string"

	private const val CMP_TOOL_WAS_SHOWN_ON_APP_START: String = "IABConsent_CMPToolWasShownOnAppStart"
	private const val CMP_TOOL_SHOWN_APP_START_COUNT: String = "IABConsent_CMPToolShownAppStartCount"
	private const val CMP_TOOL_SHOWN_TIME: String = "IABConsent_CMPToolShownTime"

	private var cmpManager: CmpManager? = null
	private var showCloseButton: Boolean = false
	/**
	 * Set by initInternal and read by onCmpShown; it stays 0 until init has run.
	 */
	private var appStartCount: Long = 0

	private val errorCallback = object : OnErrorCallback {
		override fun onErrorOccurred(type: CmpError, message: String) {
			// Errors are both logged and reported to listeners as an "app_action" event with the
			// SDK message as action.
			logMe("Cmp onError, type = ${type::class.java.name} | msg = ${message}")

			cmpOnTrackEvent("app_action", message, "CMPError")
		}
	}

	private val cmpImportCallback: CmpImportCallback = object: CmpImportCallback {
		override fun onImportResult(success: Boolean, message: String) {
			logMe("Cmp onImport, success = ${success} | msg = ${message}")
		}
	}

	private val cmpButtonClickedCallback: OnButtonClickedCallback = object: OnButtonClickedCallback {
		override fun onButtonClicked(event: CmpButtonEvent) {
			logMe("Cmp onCmpButtonClicked, event = ${event}")
			// Only these four button events become tracking events; any other event is only
			// logged.
			if (event == CmpButtonEvent.RejectAll) {
				cmpOnTrackEvent("user_action","cmpRejectAll", "CMP")
			} else if (event == CmpButtonEvent.Save) {
				cmpOnTrackEvent("user_action","cmpAccept", "CMP")
			} else if (event == CmpButtonEvent.AcceptAll) {
				cmpOnTrackEvent("user_action","cmpAcceptAll", "CMP")
			} else if (event == CmpButtonEvent.Close) {
				cmpOnTrackEvent("user_action","cmpCloseScreen", "CMP")
				// After a close, the tracking event is sent first and then
				// AbstractApplication.showPresentConsentTool is called with the current context.
				AbstractApplication.showPresentConsentTool(ContextProvider.getContext()!!)
			}
		}
	}


	private val onOpenCallback: OnOpenCallback = object : OnOpenCallback {
		override fun onConsentLayerOpened() {
			logMe("Cmp onConsentLayerOpened")
		}
	}

	private val onNotOpenedCallback: OnNotOpenedCallback = object : OnNotOpenedCallback {
		override fun onConsentLayerNotOpened() {
			logMe("Cmp onConsentLayerNotOpened")
		}
	}

	private val onCloseCallback: OnCloseCallback = object : OnCloseCallback {
		override fun onConsentLayerClosed() {
			logMe("Cmp onConsentLayerClosed")
		}
	}

	private val consentReceivedCallback: OnConsentReceivedCallback = object : OnConsentReceivedCallback {
		override fun onConsentReceived() {
			logMe("Cmp onConsentReceived")
			val context = ContextProvider.getAnyContext()

			// A null or blank export is turned into null, so a string of only spaces is never
			// stored and cannot replace an earlier saved value.
			val cmpDataString = cmpManager?.exportCmpString().let { it.isNullOrBlank().let { x -> if (x) null else it } }
			if (cmpDataString != null) {
				logMe("Cmp save cmp data")
				PreferenceManager.getDefaultSharedPreferences(context).edit().putString(CMP_DATA_STRING, cmpDataString).apply()
			}

		}
	}

	private val checkIsConsentRequired: OnCheckIsConsentRequired = object: OnCheckIsConsentRequired{
		override fun isConsentRequired(isConsentRequired: Boolean) {
			logMe("Cmp isConsentRequired = $isConsentRequired")
		}
	}

	@JvmStatic
	fun init(ctx: Context, showCloseBtn: Boolean, appStartCount: Long): Boolean {
		val domain: String = ctx.getString(R.string.cmp_domain)
		val name: String = ctx.getString(R.string.cmp_app_name)
		val level: String = ctx.getString(R.string.cmp_language)
		val id = ctx.resources.getString(R.string.cmp_app_id);

		if (name.isBlank() || domain.isBlank() || level.isBlank() || id.isBlank()) {
			return false;
		}

		return initInternal(
			ctx = ctx,
			id = id,
			serverDomain = domain,
			appName = name,
			language = level,
			showCloseBtn = showCloseBtn,
			appStartCount = appStartCount
		);
	}

	@JvmStatic
	fun triggerServerRequest(ctx: Context) {
		if (!isConsentToolReady()) {
			logMe("Need to call init() first")
			return
		}
		// The result callback only logs whether consent is required, so this call has no effect on
		// the app state.
		cmpManager?.check(checkIsConsentRequired, false)
	}

	@JvmStatic
	fun addUserActionListener(l: ICmpActionListener?) {
		if (l != null) {
			// Null is ignored and addIfAbsent keeps one entry per listener, so registering twice
			// does not double the notifications.
			sUserActionListener.addIfAbsent(l)
		}
	}

	@JvmStatic
	fun removeUserActionListener(l: ICmpActionListener?) {
		if (l != null) {
			sUserActionListener.remove(l)
		}
	}

	@JvmStatic
	fun isCMPToolVisible(ctx: Context): Boolean {
		var status = false;
		if (ctx is FragmentActivity) {
			status = CmpDialogFragment.hasInstance(ctx.supportFragmentManager);
		}
		return status;
	}

	@JvmStatic
	fun showConsentToolNative(act: FragmentActivity) {
		logMe("showConsentToolNative")

		// Guards against stacking a second dialog when the native tool is already on screen.
		if (CmpDialogFragment.hasInstance(act.supportFragmentManager)) {
			logMe("NativeCmpFragment already visible")
			return
		}

		// The close-button flag comes from AbstractAppConfig, not from the showCloseButton field.
		CmpDialogFragment.show(act.supportFragmentManager, AbstractAppConfig.showCmpGdprToolCloseButton())
	}

	@JvmStatic
	fun showConsentToolSdk(act: FragmentActivity) {
		logMe("showConsentToolSdk")

		if (!isConsentToolReady()) {
			logMe("Need to call init() first")
			return
		}

		cmpManager?.openConsentLayer(act)

		// After asking the SDK to open its layer, any native dialog that is still open is removed,
		// so both are not shown together.
		closeConsentTool(act);

	}

	@JvmStatic
	fun closeConsentTool(act: FragmentActivity) {
		logMe("Close cmp fragment")
		CmpDialogFragment.closeInstance(act.supportFragmentManager)
	}

	@JvmStatic
	fun wasShownToday(): Boolean {
		// Returns false when no timestamp was ever stored or it was cleared.
		val dateWasShown = (getLastDateCmpToolWasShown(ContextProvider.getAnyContext()) ?: return false)
		val dateNow = Date()
		val dateFormat = SimpleDateFormat("dd-MM-yyyy")
		// Compares calendar days in the default time zone: a show at 23:59 and a check at 00:01
		// give different strings, so the result is false.
		return (dateFormat.format(dateNow) == dateFormat.format(dateWasShown))
	}

	@JvmStatic
	fun needShowConsentTool(): Boolean {
		if (!isConsentToolReady()) {
			logMe("Need to call init() first")
			return false
		}
		logMe("Cmp needsAcceptance = ${cmpManager?.needsAcceptance() ?: false}")
		// A missing manager cannot reach this line; the elvis default only satisfies the nullable
		// type.
		return cmpManager?.needsAcceptance() ?: false
	}

	@JvmStatic
	fun onCmpShown() {
		// Without an application context nothing is recorded. Otherwise the shown flag, the
		// current time and the start count from the last init are written together.
		with(ContextProvider.getApplicationContext() ?: return) {
			setShownThisAppRun(this, true)
			setLastDateCmpToolWasShown(this, Date())
			setLastAppStartCmpToolWasShown(this, appStartCount)
		}
	}

	@JvmStatic
	fun onUserRejectAllClicked() {
		if (!isConsentToolReady()) {
			logMe("Need to call init() first")
			return
		}
		// Sharing consentReceivedCallback means a reject also exports and saves the resulting
		// consent string.
		cmpManager?.rejectAll(consentReceivedCallback)
	}

	@JvmStatic
	fun onUserAcceptAllClicked() {
		if (!isConsentToolReady()) {
			logMe("Need to call init() first")
			return
		}
		cmpManager?.acceptAll(consentReceivedCallback)
	}

	@JvmStatic
	fun onUserShowSubscriptionClicked() {
		triggerOnShowSubscriptionClicked()
	}

	@JvmStatic
	fun onUserShowSubscriptionFaqClicked() {
		triggerOnShowSubscriptionFaqClicked()
	}

	@JvmStatic
	fun cmpOnTrackEvent(event: String, action: String, label: String) {
		// Also used internally by the SDK callbacks, so listeners receive user and error events
		// through this single path.
		triggerOnTrackEvent(event, action, label)
	}

	@JvmStatic
	fun onUserShowPrivacyClicked() {
		triggerOnShowPrivacyClicked()
	}

	private fun initInternal(
			ctx: Context,
			id: String,
			serverDomain: String,
			appName: String,
			language: String,
			showCloseBtn: Boolean,
			appStartCount: Long,
	): Boolean {
		// A repeat init only refreshes the start count and close-button flag. It keeps the
		// existing manager, does not reset the shown flag, and returns false.
		if (this.cmpManager != null) { // CMP initialized already
			this.appStartCount = appStartCount
			this.showCloseButton = showCloseBtn
			return false
		}

		// CmpConfig is a Kotlin object, so these assignments change the one shared configuration
		// rather than a copy.
		val config = CmpConfig;
		config.domain = serverDomain;
		config.appName = appName;
		config.language = language;
		config.id = id;

		val cmpMgr = CmpManager.createInstance(ctx, config, onOpenCallback, onCloseCallback, onNotOpenedCallback, errorCallback, cmpButtonClickedCallback)
				.initialize(ctx, object : CmpLayerAppEventListenerInterface {
					override fun onOpenRequest() {
						logMe("onOpenRequest")
					}
					override fun onCloseRequest() {
						logMe("onCloseRequest")
					}
					override fun onError(error: CmpError, message: String) {
						logMe("onError, error = $error, message = $message")
					}
				})
		this.cmpManager = cmpMgr;
		this.appStartCount = appStartCount
		// When hasConsent() is false, the saved export from an earlier run is re-imported below.
		// This can restore consent after the SDK storage has lost it.
		val cmpManagerHasConsent = this.cmpManager?.hasConsent() ?: true
		logMe("Cmp cmpManager has consent = $cmpManagerHasConsent")

		if (!cmpManagerHasConsent) {
			logMe("Cmp has no consent, try find and import existing cmp data")
			val cmpDataString = PreferenceManager.getDefaultSharedPreferences(ctx).getString(CMP_DATA_STRING, null)
			logMe("Cmp cmpDataString found in Preferences = $cmpDataString")
			logMe("Cmp consentString found in cmpManager = ${cmpManager?.getConsentString()}")

			// The import result only reaches cmpImportCallback, which logs it, so a failed import
			// does not change the return value.
			if (cmpDataString != null && cmpDataString.isNotBlank()) { // need to import old cmp data
				logMe("Cmp import old consentString")
				cmpManager?.importCmpString(cmpDataString, cmpImportCallback)
			}
		}

		// Clears the per-run flag on first init so getShownThisAppRun starts each run as false
		// until onCmpShown sets it.
		setShownThisAppRun(ctx, false)
		return true
	}

	private fun isConsentToolReady(): Boolean {
		return cmpManager != null;
	}

	/**
	 * A copy-on-write list, so listeners can be added or removed from other threads while a
	 * notification loop reads a snapshot.
	 */
	private val sUserActionListener = CopyOnWriteArrayList<ICmpActionListener>()

	private fun triggerOnShowSubscriptionClicked() {
		// Walks indices from last to first, so the most recently added listener is notified first.
		for (index in sUserActionListener.indices.reversed()) {
			sUserActionListener[index].onCmpShowSubscriptionClicked()
		}
	}

	private fun triggerOnShowSubscriptionFaqClicked() {
		for (index in sUserActionListener.indices.reversed()) {
			sUserActionListener[index].onCmpShowSubscriptionFaqClicked()
		}
	}


	private fun triggerOnTrackEvent(event: String, action: String, label: String) {
		for (index in sUserActionListener.indices.reversed()) {
			sUserActionListener[index].onCmpOnTrackEvent(event, action, label)
		}
	}

	private fun triggerOnShowPrivacyClicked() {
		for (index in sUserActionListener.indices.reversed()) {
			sUserActionListener[index].onCmpShowPrivacyClicked()
		}
	}

	private fun logMe(msg: String) {
		if (SHOW_LOG) {
			Log.d(TAG, msg)
		}
	}

	@JvmStatic
	fun setShownThisAppRun(context: Context, shown: Boolean) {
		// Passing false removes the key instead of storing false; the getter's default of false
		// makes both read the same.
		if (shown) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
					CMP_TOOL_WAS_SHOWN_ON_APP_START, true
			).apply()
		} else {
			PreferenceManager.getDefaultSharedPreferences(context).edit().remove(
					CMP_TOOL_WAS_SHOWN_ON_APP_START
			).apply()
		}
	}

	@JvmStatic
	fun getShownThisAppRun(context: Context): Boolean {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				CMP_TOOL_WAS_SHOWN_ON_APP_START, false
		)
	}

	@JvmStatic
	fun setLastAppStartCmpToolWasShown(ctx: Context, appStarts: Long) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong(
				CMP_TOOL_SHOWN_APP_START_COUNT, appStarts
		).apply()
	}

	@JvmStatic
	fun getLastAppStartCmpToolWasShown(ctx: Context): Long {
		// Returns 0 when the tool has never been recorded as shown.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getLong(
				CMP_TOOL_SHOWN_APP_START_COUNT, 0
		)
	}

	@JvmStatic
	fun setLastDateCmpToolWasShown(context: Context, date: Date?) {
		if (date != null) {
			// Stores the epoch milliseconds as a decimal string; a date.time of 1500 is saved as
			// "1500".
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
					CMP_TOOL_SHOWN_TIME, "" + date.time
			).apply()
		} else {
			// Putting null in a SharedPreferences editor removes the key, so the getter then falls
			// back to "" and returns null.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
					CMP_TOOL_SHOWN_TIME, null
			).apply()
		}
	}

	@JvmStatic
	fun getLastDateCmpToolWasShown(context: Context): Date? {
		var dateStr = PreferenceManager.getDefaultSharedPreferences(context).getString(
				CMP_TOOL_SHOWN_TIME, ""
		)
		// An empty string means no timestamp, either the default for a missing key or never
		// written. Any other value is parsed back from milliseconds with toLong.
		if (dateStr == "") {
			return null
		}
		return Date(dateStr!!.toLong())
	}
}
