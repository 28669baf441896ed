/*
 * Contract for asynchronous HTTP calls whose results arrive through a callback rather than a
 * return value. HttpRequest implements it, and post is the only call that sends a body.
 */
package de.bravirel.agmasdk.android.network

interface IHttpRequest {
    /**
     * HTTP POST Request
     *
     * @param body Payload for the post request
     * @param gzipped Whether the payload is sent gzip-compressed
     * @param responseHandler Response handler receiving HTTPResponse
     */
    fun post(body: String, gzipped: Boolean, responseHandler: (response: HTTPResponse) -> Unit)

    /**
     * HTTP GET Request
     *
     * @param responseHandler Response handler receiving HTTPResponse
     */
    fun get(responseHandler: (response: HTTPResponse) -> Unit)
}
