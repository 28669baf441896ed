/*
 * Answers requests aimed at a reserved local host on port 1 by reading files from disk, and passes
 * every other request on after adding the globally configured headers. The companion turns file
 * URLs into that host form. A file URL therefore goes through interceptFilesystemUrl first and is
 * then served here with no network call. The file branch is taken only while
 * HttpClient.allowFilesystemUrl is set; otherwise such URLs are sent on through the chain like any
 * other request.
 */
package de.evlator.httpx.internal

import de.evlator.httpx.HttpClient
import de.evlator.httpx.toURL
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.internal.http.RealResponseBody
import okio.buffer
import okio.source

class Interceptor : okhttp3.Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: okhttp3.Interceptor.Chain): Response {
        var request = chain.request()
        val url = request.url
        // serve URLs rewritten by interceptFilesystemUrl from the local file system
        if (HttpClient.allowFilesystemUrl &&
            url.port == 1 &&
            url.scheme == "http" &&
            url.host == HOST
        ) {
            // Rebuilds an absolute path from the decoded segments, e.g. segments [tmp, a.txt] give
            // "/tmp/a.txt" with a Unix separator.
            val path = url.pathSegments.joinToString(File.separator, File.separator)
            val file = File(path)
            // file.length() is read before file.source() opens the file, and length() gives 0 for
            // a missing file; opening a missing or unreadable file throws FileNotFoundException.
            try {
                return Response.Builder()
                    .body(RealResponseBody(null, file.length(), file.source().buffer()))
                    .code(HttpURLConnection.HTTP_OK)
                    .message("OK")
                    .protocol(Protocol.HTTP_1_0)
                    .request(request)
                    .build()
            } catch (e: FileNotFoundException) {
                // An existing regular file that still could not be opened becomes 403, anything
                // else 404; the exception message, when present, wins over the fallback text.
                val isFileCheck = file.isFile
                return Response.Builder()
                    .body("".toResponseBody())
                    .code(
                        if (isFileCheck)
                            HttpURLConnection.HTTP_FORBIDDEN
                        else
                            HttpURLConnection.HTTP_NOT_FOUND
                    )
                    .message(e.message ?: if (isFileCheck) "Access Denied" else "Not Found")
                    .protocol(Protocol.HTTP_1_0)
                    .request(request)
                    .build()
            }
        } else {
            var additionalHeaders: Map<String, String>? = HttpClient.additionalHeaders
            // An empty map is treated like null, so the request is only rebuilt when there is at
            // least one header to add.
            if (additionalHeaders.isNullOrEmpty())
                additionalHeaders = null
            if (additionalHeaders != null) {
                val builder = request.newBuilder()
                for (header in additionalHeaders)
                    // header() replaces any earlier value of the same name, so these global values
                    // override headers already on the request.
                    builder.header(header.key, header.value)
                request = builder.build()
            }
            return chain.proceed(request)
        }
    }

    companion object {
        private const val HOST = "filesystem.local"

        private const val PREFIX = "http://$HOST:1"

        fun interceptFilesystemUrl(url: URL): URL {
            if (url.protocol == "file") {
                return "$PREFIX${url.toExternalForm().substring(5)}".toURL()
            } else {
                return url
            }
        }
    }
}
