/*
 * Holds the integer suggestion codes that the HttpClientSuggestionCode annotation checks; NONE,
 * zero, is the value reset restores.
 */
package de.evlator.httpx

object HttpClientSuggestionCodes {
	@HttpClientSuggestionCode
	const val NONE = 0

	@HttpClientSuggestionCode
	const val INTERNAL_ERROR = 1
	@HttpClientSuggestionCode
	const val CHECK_CONNECTION = 2
	@HttpClientSuggestionCode
	const val AUTH_CONNECTION = 3

}
