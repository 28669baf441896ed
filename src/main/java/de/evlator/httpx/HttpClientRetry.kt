/*
 * Declares a marker annotation with no members that exists only in source code.
 */
package de.evlator.httpx

@Retention(AnnotationRetention.SOURCE)
@Suppress("unused")
annotation class HttpClientRetry
