package de.evlator.httpx

/**
 * Runtime switches, off by default, that change error handling behaviour.
 */
object HttpClientExperiments {
	@JvmField
	var alwaysThrowJsonError = false

	/**
	 * Crashlytics über nicht-fatale Fehler (Exceptions) im Detail informieren.
	 */
	@JvmField
	var extendedCrashlyticsNonFatalReports = false
}
