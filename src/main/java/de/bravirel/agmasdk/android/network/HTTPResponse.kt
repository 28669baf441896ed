/*
 * Holds the result of one HTTP call; HttpRequest fills it in, and error stays null on success.
 */
package de.bravirel.agmasdk.android.network

data class HTTPResponse(
    var succeeded: Boolean = false,
    var responseBody: String? = null,
    var headers: Map<String, List<String>>? = null,
    var error: HttpError? = null
)
