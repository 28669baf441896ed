/*
 * Runs HttpClientTask subclasses against a local HttpServer on a free port and against closed
 * ports. The tests check the thread each callback runs on, retries, the connection test, the
 * server time taken from Date headers, and cancellation. The server's root answers a fixed JSON
 * body, /slow blocks until the release latch opens, and /generate_204 answers 204 with no body.
 * stopServer opens the latch before stopping, so no handler thread stays blocked. await() idles
 * the main looper until the task is done, failed or cancelled, because callbacks posted to the
 * main thread only run while it idles.
 */
package de.evlator.httpx

import android.app.Application
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HttpClientTest {
	private lateinit var server: HttpServer
	private val release = CountDownLatch(1)

	@Before
	fun startServer() {
		// Port 0 lets the system pick a free port, which address() reads back.
		server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
		server.createContext("/") { exchange ->
			val body = """{"broadcasts":[{"id":100017,"title":"Tatort"}]}""".toByteArray()
			exchange.sendResponseHeaders(200, body.size.toLong())
			exchange.responseBody.use { it.write(body) }
		}
		server.createContext("/slow") { exchange ->
			release.await()
			// A length of -1 sends the headers with no body.
			exchange.sendResponseHeaders(204, -1)
			exchange.close()
		}
		server.createContext("/generate_204") { exchange ->
			exchange.sendResponseHeaders(204, -1)
			exchange.close()
		}
		server.start()
	}

	@After
	fun stopServer() {
		release.countDown()
		server.stop(0)
	}

	private fun address() = "http://127.0.0.1:${server.address.port}/"

	/**
	 * Takes a free port and closes its socket at once, so connections to it are refused while no
	 * one else holds it.
	 */
	private fun closedAddress() = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"

	/** Runs the main looper until the task has ended. */
	private fun HttpClientTask.await() {
		val end = System.currentTimeMillis() + 10_000
		while (state != HttpClientTask.STATE_DONE && state != HttpClientTask.STATE_ERROR && state != HttpClientTask.STATE_CANCELLED) {
			// Fails after 10 s instead of hanging if the task never ends.
			check(System.currentTimeMillis() < end)
			shadowOf(Looper.getMainLooper()).idle()
			// Short sleeps give the worker thread time to post its callbacks between idles.
			Thread.sleep(5)
		}
	}

	/** Answers one request after the other with 204 and the next of these Date headers. */
	private fun dateServer(vararg dates: String): Int {
		val socket = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))
		// A daemon thread, so a server still waiting for a connection does not keep the JVM
		// running.
		thread(isDaemon = true) {
			socket.use {
				// Accepts one connection per date, in order. After the last date the socket closes
				// and further connects fail.
				for (date in dates) it.accept().use { client ->
					val request = client.getInputStream().bufferedReader()
					// Reads the request headers up to the blank line before answering, so the
					// client has finished sending.
					while (!request.readLine().isNullOrEmpty()) Unit
					// Connection: close makes the client open a new connection for its next
					// request, which this loop needs because it answers each connection once.
					client.getOutputStream().write("HTTP/1.1 204 No Content\r\nDate: $date\r\nConnection: close\r\n\r\n".toByteArray())
				}
			}
		}
		return socket.localPort
	}

	/**
	 * Parses a Date header in the RFC 1123 form and returns epoch milliseconds.
	 */
	private fun millis(date: String) = ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()

	@Test
	fun loadsJsonInTheBackgroundAndFinishesOnTheMainLooper() {
		var processThread: Thread? = null
		var finishThread: Thread? = null
		val task = object : HttpClientJsonObjectTask() {
			override val url: URL get() = address().toURL()
			override fun onResponse(response: okhttp3.Response) { processThread = Thread.currentThread() }
			override fun onFinish() { finishThread = Thread.currentThread() }
		}
		// The assertions require this task's onResponse to run off the main thread and its
		// onFinish on it, so await() must idle the looper for the task to end.
		task.execute(3)
		task.await()

		assertEquals(HttpClientTask.STATE_DONE, task.state)
		assertTrue(processThread !== Looper.getMainLooper().thread)
		assertSame(Looper.getMainLooper().thread, finishThread)
		assertEquals("Tatort", task.result!!.getJSONArray("broadcasts").getJSONObject(0).getString("title"))
	}

	@Test
	fun failedConnectionIsRetriedThenReachesTheErrorPath() {
		val task = object : HttpClientNoOpTask(closedAddress()) {
			var failed = 0
			override fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) { failed = errorCode }
		}
		// A 1 ms delay keeps the connect retries short.
		task.retryDelay = 1
		// run on this thread, as the session handler does
		task.execute(2)

		assertEquals(HttpClientTask.STATE_ERROR, task.state)
		assertEquals(HttpClientErrorCodes.REQUEST_CONNECT, task.failed)
		assertEquals(HttpClientSuggestionCodes.CHECK_CONNECTION, task.lastHttpClientSuggestionCode)
		// Every allowed connect attempt is used before the error path, so connectTries ends at
		// connectTriesMax.
		assertEquals(task.connectTriesMax, task.connectTries)
	}

	@Test
	fun connectionTestTellsOfflineFromAServerFault() {
		// Both the request and the connection-test URL point at closed ports, so the failure is
		// reported as being offline.
		val offline = HttpClientNoOpTask(closedAddress()).apply { retryDelay = 1; testConnectionUrl = closedAddress() }
		offline.execute(0x12)
		assertEquals(HttpClientErrorCodes.TEST_CONNECTION_OFFLINE, offline.lastHttpClientErrorCode)

		// The connection test reaches /generate_204 here, so the device counts as online and the
		// failure stays a connect error.
		val online = HttpClientNoOpTask(closedAddress()).apply { retryDelay = 1; testConnectionUrl = address() + "generate_204" }
		online.execute(0x12)
		assertEquals(HttpClientTask.STATE_ERROR, online.state)
		assertEquals(HttpClientErrorCodes.REQUEST_CONNECT, online.lastHttpClientErrorCode)
	}

	@Test
	fun serverTimeFollowsTheRegisteredHostsDateHeader() {
		val first = "Sat, 01 Jun 2030 12:00:00 GMT"
		val second = "Sun, 02 Jun 2030 08:30:00 GMT"
		// Four answers for the four requests below, in the order they are sent: first, then the
		// second date three times.
		val port = dateServer(first, second, second, second)
		// Only responses from this registered host update the server time.
		HttpClient.registerTimeHost("localhost")
		HttpClientNoOpTask("http://localhost:$port/").execute(2)
		assertEquals(millis(first), HttpClient.getServerTime())
		// The int form is whole seconds: the milliseconds divided by 1000.
		assertEquals((millis(first) / 1000).toInt(), HttpClient.getServerTimeInt())

		// another host, and a request that does not ask for the time, leave it
		HttpClientNoOpTask("http://127.0.0.1:$port/").execute(2)
		HttpClientNoOpTask("http://localhost:$port/").execute(0)
		assertEquals(millis(first), HttpClient.getServerTime())

		// The fourth answer comes from the registered host on a request like the first one, so the
		// time moves to the second date.
		HttpClientNoOpTask("http://localhost:$port/").execute(2)
		assertEquals(millis(second), HttpClient.getServerTime())
	}

	@Test
	fun cancelledTaskReportsTheCancellationInsteadOfAResult() {
		var cancelled = false
		var finished = false
		val task = object : HttpClientNoOpTask(address() + "slow") {
			override fun onCancelled() { cancelled = true }
			override fun onFinish() { finished = true }
		}
		task.execute(1)
		// State values are compared by order. This waits until the request is underway, so the
		// cancel meets a task blocked on /slow.
		while (task.state < HttpClientTask.STATE_EXECUTING) Thread.sleep(5)
		task.cancel()
		// Releases /slow so the blocked request returns and the task can end.
		release.countDown()
		task.await()
		// A further pause and idle let any late callback reach the main looper, so finished
		// staying false is meaningful.
		Thread.sleep(50)
		shadowOf(Looper.getMainLooper()).idle()

		assertEquals(HttpClientTask.STATE_CANCELLED, task.state)
		assertTrue(cancelled)
		assertFalse(finished)
	}
}
