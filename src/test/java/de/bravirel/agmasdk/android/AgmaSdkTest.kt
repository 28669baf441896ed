/*
 * Robolectric test of the bid-reporting path. Bid responses pass through AgmaHelper, the consent
 * string in each request decides what is queued, and pausing an activity posts the queue
 * gzip-compressed to an embedded local HTTP server. The server records every body, so the test can
 * check that a failed post is resent unchanged. tearDown stops the server and calls onDestroy on
 * the AgmaSdk instance so that tests do not share state.
 */
package de.bravirel.agmasdk.android

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.iabtcf.encoder.TCStringEncoder
import com.sun.net.httpserver.HttpServer
import de.evlator.ads.AgmaHelper
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AgmaSdkTest {

    private val bodies = LinkedBlockingQueue<String>()
    /**
     * Status of the next response: it starts at 500 and the handler switches it to 200 after the
     * first request.
     */
    private var status = 500
    /**
     * Port 0 binds any free port; the test reads the actual port from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            bodies.add(GZIPInputStream(exchange.requestBody).reader().readText())
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
            status = 200
        }
        start()
    }

    @After
    fun tearDown() {
        server.stop(0)
        AgmaSdk.getInstance(RuntimeEnvironment.getApplication()).onDestroy()
    }

    // A bid request is queued only with Agma's vendor consent, and a failed post keeps it for the next flush.
    @Test
    fun queuesByConsentAndFlushesToServer() {
        val app = RuntimeEnvironment.getApplication()
        AgmaHelper.initAgmaSdk(app, "pub")
        // Points the SDK's posts at the local test server.
        AgmaSdk.getInstance(app).setConfig(AgmaSdk.Config("pub", URI("http://localhost:${server.address.port}/")))
        // Its consent grants only the Id5VendorCode vendor, so this request must not be queued.
        AgmaHelper.onBidResponse(app, bidRequest("denied", Constants.Id5VendorCode), null)
        AgmaHelper.onBidResponse(app, bidRequest("allowed", Constants.AgmaVendorCode), null)
        val activity = Robolectric.buildActivity(Activity::class.java).get()

        val failed = flush(activity)
        val events = JSONArray(failed)
        assertEquals(1, events.length())
        assertEquals("allowed", events.getJSONObject(0).getString("id"))
        assertEquals("pub", events.getJSONObject(0).getString("code"))
        // The second flush gets the 200 response and must post exactly the body that failed, which
        // shows the failed batch was kept.
        assertEquals(failed, flush(activity))
    }

    private fun bidRequest(id: String, vendor: Int): JSONObject {
        // Builds a version-2 TC consent string that grants only the given vendor, placed under
        // user.ext.consent.
        val consent = TCStringEncoder.newBuilder().version(2).addVendorConsent(vendor).encode()
        return JSONObject().put("id", id).put("app", JSONObject().put("bundle", "de.test"))
            .put("device", JSONObject().put("os", "Android"))
            .put("user", JSONObject().put("ext", JSONObject().put("consent", consent)))
    }

    // Pauses until a post reaches the server; the main looper runs the SDK's response handlers.
    private fun flush(activity: Activity): String {
        // Up to 100 attempts with a 100 ms poll each, so about ten seconds at most before the test
        // fails.
        repeat(100) {
            AgmaHelper.onPause(activity)
            // Runs the tasks waiting on Robolectric's main looper, so the work posted by onPause
            // executes.
            shadowOf(Looper.getMainLooper()).idle()
            bodies.poll(100, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("nothing was posted")
    }
}
