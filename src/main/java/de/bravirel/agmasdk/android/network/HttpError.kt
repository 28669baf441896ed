/*
 * Failure kinds; HttpRequest only sets URI_SYNTAX_ERROR, TRANSPORT_ERROR and UNKNOWN_ERROR.
 */
package de.bravirel.agmasdk.android.network

enum class HttpError {
    CONNECTION_FAILURE, URI_SYNTAX_ERROR, NO_HTTP_RESPONSE, HTTP_PROTOCOL_ERROR, TRANSPORT_ERROR, UNKNOWN_ERROR
}
