/*
 * Declares a source-only IntDef annotation so lint accepts only the listed suggestion code
 * constants, and with flag = true also their bitwise combinations.
 */
package de.evlator.httpx

import androidx.annotation.IntDef

@Retention(AnnotationRetention.SOURCE)
@Suppress("unused")
@IntDef(flag = true, value = [
	HttpClientSuggestionCodes.NONE,

	HttpClientSuggestionCodes.INTERNAL_ERROR,
	HttpClientSuggestionCodes.CHECK_CONNECTION,
	HttpClientSuggestionCodes.AUTH_CONNECTION,

])
annotation class HttpClientSuggestionCode
