/*
 * Sends Matomo tracking packets through the library's HttpClientTask instead of the SDK's own
 * transport. createDispatcherFactory builds the SDK's DefaultDispatcher with a disk-backed event
 * cache and this sender. For each packet, send posts its JSON, gzip-compressed when enabled, to
 * the packet's target URL. It returns true only if the task state is STATE_DONE once execute
 * returns. The body and timeout settings are copied into each task when it is created, so a later
 * setter call affects only later packets.
 */
package de.evlator.httpx.matomo

import android.content.Context
import de.evlator.httpx.HttpClientTask
import de.evlator.httpx.toURL
import java.io.InputStream
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.closeQuietly
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import org.matomo.sdk.dispatcher.DefaultDispatcher
import org.matomo.sdk.dispatcher.DispatcherFactory
import org.matomo.sdk.dispatcher.EventCache
import org.matomo.sdk.dispatcher.EventDiskCache
import org.matomo.sdk.dispatcher.Packet
import org.matomo.sdk.dispatcher.PacketFactory
import org.matomo.sdk.tools.Connectivity

internal class PacketSender private constructor(context: Context) : org.matomo.sdk.dispatcher.PacketSender {
    private val mContext: Context = context.applicationContext
    /**
     * -1 means no override; any value of 0 or more is applied as the connect, read and write
     * timeout in milliseconds.
     */
    private var mTimeout: Long = -1L
    private var mGzipData = false

    fun setTimeout(value: Long) {
        mTimeout = value
    }

    fun setGzipData(value: Boolean) {
        mGzipData = value
    }

    override fun send(packet: Packet): Boolean {
        val task = object : HttpClientTask() {
            // Captured when the task is built, so the body chosen in init stays fixed for this
            // packet.
            private val mTaskGzip = mGzipData
            private val mTaskTimeout = mTimeout

            init {
                logTag += ".Matomo"
                val json = packet.postData
                // A packet without post data is sent with no body.
                if (json != null) {
                    if (mTaskGzip)
                        post(GZipRequestBody(json.toString(), "application/json".toMediaType()))
                    else
                        post(json.toString().toRequestBody("application/json".toMediaType()))
                }
            }

            override val url: URL
                get() = packet.targetURL.toURL()

            protected override fun onPrepareClient(client: OkHttpClient): OkHttpClient {
                // A new client is built only when the timeout is non-negative and differs from at
                // least one of the client's three timeouts. For example, 5000 against a client
                // with a 10000 ms read timeout rebuilds it, while a client already at 5000 for all
                // three is returned as it is.
                return if (mTaskTimeout >= 0L &&
                (client.connectTimeoutMillis.toLong() != mTaskTimeout ||
                        client.readTimeoutMillis.toLong() != mTaskTimeout ||
                        client.writeTimeoutMillis.toLong() != mTaskTimeout)) {
                    client.newBuilder()
                            .connectTimeout(mTaskTimeout, TimeUnit.MILLISECONDS)
                            .readTimeout(mTaskTimeout, TimeUnit.MILLISECONDS)
                            .writeTimeout(mTaskTimeout, TimeUnit.MILLISECONDS)
                            .build()
                } else
                    client
            }

            protected override fun onPrepareRequest(requestBuilder: Request.Builder) {
                if (mGzipData)
                    requestBuilder.header("Content-Encoding", "gzip")
            }

            protected override fun onProcess(inputStream: InputStream) {
                // The response body is never read; closing the stream only releases it.
                inputStream.closeQuietly()
            }
        }
        task.execute(168, null, mContext)
        // Success depends only on the final task state; the response content is never inspected.
        return task.state == HttpClientTask.STATE_DONE
    }

    internal class GZipRequestBody(private val data: String, private val contentType: MediaType? = null) : RequestBody() {
        override fun contentType(): MediaType? = contentType

        override fun writeTo(sink: BufferedSink) {
            // The whole string is encoded to UTF-8 in memory and then compressed. contentLength is
            // not overridden, so the size stays unknown (-1) until the body has been written.
            val buf = Buffer()
            buf.writeString(data, StandardCharsets.UTF_8)
            val gzip = GzipSink(sink)
            gzip.write(buf, buf.size)
            // Closing the GzipSink writes the gzip trailer and also closes the sink it wraps.
            gzip.close()
        }
    }

    companion object {
        /**
         * Each tracker gets its own dispatcher, whose cache, connectivity check, packet factory
         * and sender come from that tracker's context and API URL.
         */
        @JvmStatic
        fun createDispatcherFactory(): DispatcherFactory = DispatcherFactory { tracker ->
            DefaultDispatcher(EventCache(EventDiskCache(tracker)),
                    Connectivity(tracker.matomo.context),
                    PacketFactory(tracker.apiUrl),
                    PacketSender(tracker.matomo.context))
        }
    }
}
