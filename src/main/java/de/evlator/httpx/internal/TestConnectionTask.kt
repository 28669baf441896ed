/*
 * Runs a one-shot reachability probe against a given URL and counts only a 204 No Content reply as
 * success. The probe allows a single connect try and a single read try, skips global listeners and
 * non-fatal reports, caps timeouts at five seconds and follows no redirects. When it is built for
 * a parent task, cancelling the parent also cancels the probe. On finish, failure or cancel, the
 * probe detaches from the parent and then reports an error or a cancel on the parent, using the
 * parent's flags with bit 0x10 cleared.
 */
package de.evlator.httpx.internal

import de.evlator.httpx.HttpClient
import de.evlator.httpx.HttpClientTask
import de.evlator.httpx.HttpClientUtils
import de.evlator.httpx.toURL
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal class TestConnectionTask(
        url: String,
        httpClientFlags: Int = 0,
        private val parentTask: HttpClientTask? = null,
        private val listener: HttpClientUtils.OnTestConnectionResultListener? = null
) : HttpClientTask() {

    /**
     * Set only when parentTask is non-null, and every use sits behind the same null check, so it
     * is never read before being set.
     */
    private lateinit var parentTaskListener: Listener

    init {
        connectTriesMax = 1
        readTriesMax = 1
        crashlyticsNonFatalReports = false
        skipGlobalTaskListeners = true
        testConnectionUrl = url
        lastHttpClientFlags = httpClientFlags
        if (parentTask != null) {
            parentTaskListener = object : Listener {
                override fun onCancelled(task: HttpClientTask) {
                    HttpClient.cancel(this@TestConnectionTask, httpClientFlags)
                }
            }
            parentTask.addListener(parentTaskListener)
        }
    }

    /**
     * testConnectionUrl is assigned in init, so the non-null assertion holds for this task.
     */
    override val url get() = testConnectionUrl!!.toURL()

    override fun onPrepareClient(client: OkHttpClient): OkHttpClient {
        // Each timeout keeps the client's value when it is at most 5000 ms: 30000 becomes 5000,
        // 2000 stays 2000, and 0 (no timeout) stays 0.
        return client.newBuilder()
                .followSslRedirects(false)
                .followRedirects(false)
                .connectTimeout(client.connectTimeoutMillis.coerceAtMost(5000).toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(client.readTimeoutMillis.coerceAtMost(5000).toLong(), TimeUnit.MILLISECONDS)
                .writeTimeout(client.writeTimeoutMillis.coerceAtMost(5000).toLong(), TimeUnit.MILLISECONDS)
                .build()
    }

    override fun onProcess(inputStream: InputStream) {
        // ignore
    }

    override fun onFinish() {
        // Only 204 counts as reachable, so a 200 or an unfollowed redirect reports false.
        listener?.onTestConnectionResult(lastResponseCode == HttpURLConnection.HTTP_NO_CONTENT, 4, null)
        if (parentTask != null) {
            parentTask.removeListener(parentTaskListener)
            // When the probe got 204, the parent keeps its own error code; otherwise 55 replaces
            // it. The suggestion code and exception always come from the parent.
            HttpClient.error(
                    parentTask,
                    parentTask.lastHttpClientFlags and 0x10.inv(),
                    if (lastResponseCode == HttpURLConnection.HTTP_NO_CONTENT) parentTask.lastHttpClientErrorCode else 55,
                    parentTask.lastHttpClientSuggestionCode,
                    parentTask.lastHttpClientException
            )
        }
    }

    override fun onFailure(httpClientErrorCode: Int, httpClientSuggestionCode: Int, th: Throwable?) {
        listener?.onTestConnectionResult(false, httpClientErrorCode, th)
        if (parentTask != null) {
            parentTask.removeListener(parentTaskListener)
            // The probe's own error and suggestion codes go only to the listener; the parent gets
            // 55 and 2 whatever went wrong.
            HttpClient.error(
                    parentTask,
                    parentTask.lastHttpClientFlags and 0x10.inv(),
                    55,
                    2,
                    parentTask.lastHttpClientException
            )
        }
    }

    override fun onCancelled() {
        if (parentTask != null) {
            parentTask.removeListener(parentTaskListener)
            HttpClient.cancel(parentTask, parentTask.lastHttpClientFlags and 0x10.inv())
        }
    }
}
