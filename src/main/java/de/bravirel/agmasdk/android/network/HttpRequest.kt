/*
 * Sends GET or POST requests to one fixed URL with HttpURLConnection and reports the outcome as an
 * HTTPResponse. Both post and get hand the blocking work to coroutineManager.launchIO. There,
 * makeHttpRequest builds the connection through createConnection and setConnectionParams, writes
 * the optional body, reads the reply and maps exceptions to HttpError values. The finished
 * response then goes to the handler through a separate coroutineManager.launch. Only the
 * constructor values are shared between calls, so one instance can serve many requests.
 */
package de.bravirel.agmasdk.android.network

import de.bravirel.agmasdk.android.CoroutineManager
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.launch

class HttpRequest(
    private val url: String,
    private val coroutineManager: CoroutineManager,
    private val userAgent: String?,
) : IHttpRequest {

    /**
     * The handler runs in its own launch once makeHttpRequest returns. Because makeHttpRequest
     * catches every Exception, the handler receives a response on failure paths too.
     */
    override fun post(body: String, gzipped: Boolean, responseHandler: (response: HTTPResponse) -> Unit) {
        coroutineManager.launchIO {
            val response = makeHttpRequest(body, HttpMethod.POST, gzipped)

            coroutineManager.launch { responseHandler(response) }
        }
    }

    /**
     * Same flow as post, with no body and no compression.
     */
    override fun get(responseHandler: (response: HTTPResponse) -> Unit) {
        coroutineManager.launchIO {
            val response = makeHttpRequest(null, HttpMethod.GET, false)

            coroutineManager.launch { responseHandler(response) }
        }
    }

    @Throws(IOException::class)
    private fun createConnection(
        url: URL,
        httpMethod: HttpMethod,
        gzipData: Boolean,
    ): HttpURLConnection {
        return (url.openConnection() as HttpURLConnection).apply {
            // Output is enabled only for POST, the one method that writes a body. Caches are off,
            // so every call reaches the server.
            doOutput = httpMethod == HttpMethod.POST
            doInput = true
            useCaches = false
            requestMethod = httpMethod.value
            // This header must agree with the gzipped flag used when the body is written in
            // makeHttpRequest.
            if (gzipData) setRequestProperty("Content-Encoding", "gzip")
            setRequestProperty("x-agma-version", "android-1.2.2")
            if (httpMethod == HttpMethod.POST) setRequestProperty("content-type", "application/json")
            // With no userAgent, the connection keeps its default user agent.
            userAgent?.let { setRequestProperty("user-agent", it) }
        }
    }

    private fun setConnectionParams(connection: HttpURLConnection) {
        connection.apply {
            // Both limits are 30 seconds. Hitting either raises an IOException subclass, which is
            // reported as TRANSPORT_ERROR.
            connectTimeout = 30_000
            readTimeout = 30_000
        }
    }

    private fun makeHttpRequest(
        body: String?,
        httpMethod: HttpMethod,
        gzipData: Boolean,
    ): HTTPResponse {
        // Starts with succeeded false and no error. Each path below only fills in or overwrites
        // fields of this one object, which is always returned.
        val response = HTTPResponse()
        var connection: HttpURLConnection? = null

        try {
            val requestUrl = URL(url)
            // URL without a host cannot be requested
            if (requestUrl.host == null) {
                response.succeeded = false
                return response
            }
            connection = createConnection(requestUrl, httpMethod, gzipData)
            setConnectionParams(connection)
            connection.connect()

            // A body given with GET is ignored. Closing the output stream ends the request body
            // before the reply is read.
            if (httpMethod == HttpMethod.POST && body != null) {
                connection.outputStream.run {
                    write(if (gzipData) body.toByteArray().gzipped() else body.toByteArray())
                    close()
                }
            }

            // Get the Input stream from the connection for reading
            val reader: BufferedReader = connection.inputStream.bufferedReader()
            // forEachLine strips line terminators, so a reply of "a\nb" becomes "ab". The use
            // block closes the reader.
            val responseBody: String = reader.buffered().use { br ->
                StringBuilder().apply {
                    br.forEachLine { append(it) }
                }.toString()
            }

            response.apply {
                headers = connection.headerFields
                this.responseBody = responseBody
                // Only status 200 counts as success; other 2xx and 3xx codes keep their body and
                // headers but leave succeeded false. For 4xx and 5xx statuses, inputStream throws
                // first, so those end as TRANSPORT_ERROR with no body.
                succeeded = connection.responseCode == 200
            }
        } catch (e: MalformedURLException) {
            // Invalid URL
            response.apply {
                // This catch must stay above the IOException one, because MalformedURLException
                // extends IOException.
                succeeded = false
                error = HttpError.URI_SYNTAX_ERROR
            }
        } catch (e: IOException) {
            // Transfer Error
            response.apply {
                // Connection failures, timeouts and error statuses all end up here.
                succeeded = false
                error = HttpError.TRANSPORT_ERROR
            }
        } catch (e: Exception) {
            // Unknown Error
            response.apply {
                succeeded = false
                error = HttpError.UNKNOWN_ERROR
            }
            e.printStackTrace()
        } finally {
            // Runs on every path, including the early return, and releases the connection whenever
            // one was created.
            connection?.disconnect()
        }

        return response
    }

    /**
     * value is the string given to requestMethod.
     */
    enum class HttpMethod(val value: String) {
        GET("GET"), POST("POST")
    }

    companion object {
        // Compresses the bytes with gzip
        @Throws(IOException::class)
        fun ByteArray.gzipped(): ByteArray {
            // The bytes are read only after use closes the GZIPOutputStream, because closing
            // writes the gzip trailer that completes the stream.
            val out = ByteArrayOutputStream()
            GZIPOutputStream(out).use {
                it.write(this)
                it.flush()
            }
            return out.toByteArray()
        }
    }
}
