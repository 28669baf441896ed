/*
 * Drives an HttpClientTask through its states. execute runs runTask inline or submits it, wrapped
 * in a FutureTask, to a cached thread pool. runTask builds each request with newRequest, runs the
 * OkHttp call with connect retries, and hands the response to receive, which feeds the body
 * through ContentInputStream to the task with read retries. Every run ends in finish, error or
 * cancel: these set the state under the task's lock and then deliver callbacks through post.
 * Shared state is the OkHttpClient, the settings fields and the server time offset learned from
 * registered time hosts.
 */
package de.evlator.httpx

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.annotation.RawRes
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.evlator.httpx.internal.EventListenerFactory
import de.evlator.httpx.internal.Interceptor
import de.evlator.httpx.internal.KnownTag
import de.evlator.httpx.internal.TestConnectionTask
import de.evlator.httpx.internal.attachCallLogTag
import de.evlator.httpx.internal.logDebug
import de.evlator.httpx.internal.logError
import de.evlator.net.NetworkStatusTracker
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.URL
import java.net.UnknownHostException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateNotYetValidException
import java.security.cert.CertificateRevokedException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLKeyException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLProtocolException
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Runs [HttpClientTask]s on the shared [OkHttpClient] and keeps the settings the tasks start with.
 *
 * Flags of [execute]: 0x01 runs the task on a background thread and hands the result to the
 * caller's looper (else it runs on the calling thread), 0x02 takes the server time from responses
 * of a registered time host, 0x10 tests the connection before a connection error is reported, 0x40
 * fails at once when the device is offline.
 */
object HttpClient {
	@JvmField
	var ID = 0

	@JvmField
	var logLevel = Log.WARN
	@JvmField
	val logTag = "HCv3"
	@JvmField
	val callLogTag = "$logTag.Call"
	@JvmField
	val otherCallLogTag = "$logTag.OtherCall"
	@JvmField
	var crashlyticsNonFatalReports = false

	/**
	 * For a task whose limit is 3, runTask makes a call at most three times when it fails with a
	 * qualifying connection error, sleeping retryDelay ms before each repeat.
	 */
	@JvmField
	var connectTriesMax = 3
	@JvmField
	var readTriesMax = 3
	@JvmField
	var retryDelay = 1000L
	/**
	 * Null turns off the connection test of flag 0x10 for tasks that start with this setting,
	 * because error reads the task's own testConnectionUrl.
	 */
	@JvmField
	var testConnectionUrl: String? = "http://connectivitycheck.gstatic.com/generate_204"
	@JvmField
	var defaultFlags = 0
	@JvmField
	var additionalHeaders: Map<String, String> = emptyMap()
	/**
	 * When true, file URLs go through Interceptor.interceptFilesystemUrl and the task gets
	 * PFLAG_FILESYSTEM_REQUEST. When false they reach OkHttp unchanged.
	 */
	@JvmField
	var allowFilesystemUrl = false
	/**
	 * Volatile because newRequest reads it on pool threads; a null or blank value sends no
	 * User-Agent header from here.
	 */
	@JvmField
	@Volatile
	var userAgent: String? = null

	/**
	 * Replaced as a whole, never changed in place, so a task that already holds a client keeps it.
	 */
	@JvmField
	@Volatile
	var okHttpClient: OkHttpClient = OkHttpClient.Builder()
		.addInterceptor(Interceptor())
		.eventListenerFactory(EventListenerFactory(null))
		.build()

	/**
	 * A cached pool adds threads on demand, so background tasks don't queue behind each other.
	 */
	private val mExecutor = Executors.newCachedThreadPool()
	/**
	 * Hosts are lowercased on add and on lookup, so matching ignores case. Copy-on-write suits
	 * rare writes and reads from any thread.
	 */
	private val mTimeHosts = CopyOnWriteArraySet<String>()
	/**
	 * Server time less [SystemClock.elapsedRealtime], Long.MIN_VALUE while no server time is known.
	 */
	@Volatile
	private var mServerTimeOffset = Long.MIN_VALUE

	@JvmStatic
	fun getLogTag() = logTag

	@JvmStatic
	fun setLogLevel(logLevel: Int) {
		this.logLevel = logLevel
	}

	@JvmStatic
	fun setCrashlyticsNonFatalReports(crashlyticsNonFatalReports: Boolean) {
		this.crashlyticsNonFatalReports = crashlyticsNonFatalReports
	}

	@JvmStatic
	fun getDefaultFlags() = defaultFlags

	@JvmStatic
	fun getUserAgent() = userAgent

	@JvmStatic
	fun setUserAgent(userAgent: String?) {
		this.userAgent = userAgent
	}

	@JvmStatic
	fun getOkHttpClient() = okHttpClient

	@JvmStatic
	fun setOkHttpClient(okHttpClient: OkHttpClient) {
		this.okHttpClient = okHttpClient
	}

	/**
	 * Trusts the X.509 certificates of the raw resource besides the system's.
	 */
	@JvmStatic
	fun setAdditionalCAs(context: Context, @RawRes resId: Int) {
		// The empty store is filled with the system issuers and the resource certificates under
		// distinct aliases. A TrustManagerFactory built from a custom store trusts only what that
		// store holds, so the system issuers must be copied in.
		val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
		trustManager(null).acceptedIssuers.forEachIndexed { i, cert -> keyStore.setCertificateEntry("system$i", cert) }
		context.resources.openRawResource(resId).use { CertificateFactory.getInstance("X.509").generateCertificates(it) }
			.forEachIndexed { i, cert -> keyStore.setCertificateEntry("additional$i", cert) }
		val trustManager = trustManager(keyStore)
		val sslContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
		// Builds a new client on the old one's settings and swaps it in. Tasks that already took a
		// client keep the old trust.
		okHttpClient = okHttpClient.newBuilder().sslSocketFactory(sslContext.socketFactory, trustManager).build()
	}

	/**
	 * A null KeyStore makes the factory use the system's default trust. first() throws when no
	 * X509TrustManager is offered.
	 */
	private fun trustManager(keyStore: KeyStore?) =
		TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
			.trustManagers.filterIsInstance<X509TrustManager>().first()

	@JvmStatic
	fun registerTimeHost(host: String?) {
		host?.let { mTimeHosts.add(it.lowercase()) }
	}

	@JvmStatic
	fun isTimeHost(host: String?) = host != null && host.lowercase() in mTimeHosts

	/**
	 * @return the time of the registered time hosts in ms, 0 while none has answered
	 */
	@JvmStatic
	fun getServerTime() = mServerTimeOffset.let { if (it == Long.MIN_VALUE) 0L else SystemClock.elapsedRealtime() + it }

	/**
	 * @return the time of the registered time hosts in seconds, 0 while none has answered
	 */
	@JvmStatic
	fun getServerTimeInt() = (getServerTime() / 1000L).toInt()

	@JvmStatic
	fun execute(task: HttpClientTask, flags: Int, looper: Looper?, context: Context?) {
		// A task can only start from STATE_NONE; check throws IllegalStateException otherwise. The
		// lock keeps cancel from seeing a task that is only half set up.
		synchronized(task) {
			check(task.state == HttpClientTask.STATE_NONE)
			task.lastHttpClientFlags = flags
			if (context != null) task.context = context
			if (flags and 1 != 0) {
				// With no looper given, the calling thread's looper is used. On a thread without a
				// looper it is null, and post then runs callbacks on the worker thread.
				task.looper = looper ?: Looper.myLooper()
				// Submitting while holding the lock makes runTask wait at its first synchronized
				// block until task.future is assigned, so a cancel can always reach the future.
				task.future = object : FutureTask<Unit>(Runnable { runTask(task) }, Unit) {
					override fun done() {
						// a cancelled future never runs, so the cancellation is reported from here
						if (isCancelled && task.state != HttpClientTask.STATE_CANCELLED) HttpClient.cancel(task, task.lastHttpClientFlags)
					}
				}.also(mExecutor::execute)
				return
			}
		}
		// Without flag 0x01 the task runs on this thread, and so do its callbacks, since post sees
		// the flag clear.
		runTask(task)
	}

	@JvmStatic
	fun cancel(task: HttpClientTask, flags: Int) {
		synchronized(task) {
			// A task that already reached its result can no longer be cancelled.
			when (task.state) {
				HttpClientTask.STATE_FINISHING, HttpClientTask.STATE_DONE, HttpClientTask.STATE_ERROR -> return
			}
			task.lastHttpClientFlags = flags
			task.state = HttpClientTask.STATE_CANCELLED
			// cancel(false) doesn't interrupt a running worker. Cancelling the OkHttp call makes a
			// blocked execute() throw an IOException, and error() then drops it because the task
			// is cancelled.
			task.future?.cancel(false)
			task.okHttpCall?.cancel()
		}
		post(task) {
			task.cancelled()
			task.listeners?.forEach { it.onCancelled(task) }
		}
	}

	@JvmStatic
	fun error(task: HttpClientTask, flags: Int, errorCode: Int, suggestionCode: Int, exception: Throwable?) {
		synchronized(task) {
			// Errors after a cancel are dropped, so a cancelled task reports only onCancelled.
			if (task.isCancelled) return
			task.lastHttpClientFlags = flags
			task.lastHttpClientErrorCode = errorCode
			task.lastHttpClientSuggestionCode = suggestionCode
			task.lastHttpClientException = exception
		}
		val testConnectionUrl = task.testConnectionUrl
		// The test task runs on a background thread only when this task did, since only flag 0x01
		// is carried over.
		if (flags and 0x10 != 0 && testConnectionUrl != null && HttpClientErrorCodes.qualifiesForTestConnection(errorCode)) {
			// the test reports back through error() without 0x10
			TestConnectionTask(testConnectionUrl, flags, task).execute(0x80 or (flags and 1))
			return
		}
		logError(task, exception) { "[${task.id}] error $errorCode ${task.lastRequestUrlStripped}" }
		synchronized(task) {
			if (task.isCancelled) return
			// PROCESSING marks a result waiting to be posted. The posted block only goes on while
			// the state is still PROCESSING, so a cancel in between wins.
			task.state = HttpClientTask.STATE_PROCESSING
		}
		post(task) {
			synchronized(task) {
				if (task.state != HttpClientTask.STATE_PROCESSING) return@post
				task.state = HttpClientTask.STATE_ERROR
			}
			// The task's own crashlyticsNonFatalReports decides, not the global one, and only
			// errors that carry an exception are recorded.
			if (task.crashlyticsNonFatalReports && exception != null) {
				val crashlytics = FirebaseCrashlytics.getInstance()
				if (HttpClientExperiments.extendedCrashlyticsNonFatalReports) crashlytics.log("[${task.id}] error $errorCode ${task.lastRequestUrlStripped}")
				crashlytics.recordException(exception)
			}
			task.failure(errorCode, suggestionCode, exception)
			task.listeners?.forEach { it.onFailure(task, errorCode, suggestionCode, exception) }
		}
	}

	/**
	 * The task's finish() and each listener run in their own try blocks, so one that throws
	 * doesn't stop the rest. An exception sets an error code, which makes the end state ERROR
	 * instead of DONE, and failure() is not called.
	 */
	private fun finish(task: HttpClientTask) {
		synchronized(task) {
			if (task.isCancelled) return
			task.state = HttpClientTask.STATE_PROCESSING
		}
		post(task) {
			synchronized(task) {
				if (task.state != HttpClientTask.STATE_PROCESSING) return@post
				task.state = HttpClientTask.STATE_FINISHING
			}
			try {
				task.finish()
			} catch (e: Exception) {
				task.lastHttpClientErrorCode = HttpClientErrorCodes.FINISH_TASK
				logError(task, e)
			}
			task.listeners?.forEach {
				try {
					it.onFinish(task)
				} catch (e: Exception) {
					task.lastHttpClientErrorCode = HttpClientErrorCodes.FINISH_TASK_LISTENER
					logError(task, e)
				}
			}
			task.state = if (task.lastHttpClientErrorCode == HttpClientErrorCodes.NONE) HttpClientTask.STATE_DONE else HttpClientTask.STATE_ERROR
		}
	}

	/**
	 * Runs the callbacks on the task's looper when it was executed in the background, else right
	 * here.
	 */
	private fun post(task: HttpClientTask, block: () -> Unit) {
		val looper = task.looper
		// The block runs inline when the task isn't a background one, has no looper, or is already
		// on the looper's thread. Otherwise a Handler posts it, so callbacks arrive in posting
		// order on that looper.
		if (task.lastHttpClientFlags and 1 == 0 || looper == null || looper.thread === Thread.currentThread()) block()
		else Handler(looper).post(block)
	}

	private fun runTask(task: HttpClientTask) {
		val flags = task.lastHttpClientFlags
		synchronized(task) {
			if (task.isCancelled) return
			task.thread = Thread.currentThread()
			task.state = HttpClientTask.STATE_PREPARING
		}
		try {
			// With flag 0x40, an offline device fails before any request is built.
			if (flags and 0x40 != 0 && NetworkStatusTracker.connectionStatus(task.context) == NetworkStatusTracker.NOT_CONNECTED) {
				return error(task, flags, HttpClientErrorCodes.PREPARE_NETWORK_NONE_AVAILABLE, HttpClientSuggestionCodes.CHECK_CONNECTION, null)
			}
			// init runs only while PFLAG_INITIALIZED is clear, and the flag is set only after init
			// returned without an exception.
			if (task.flags and HttpClientTask.PFLAG_INITIALIZED == 0) {
				step(HttpClientErrorCodes.PREPARE_TASK_INIT) { task.init() }
				task.flags = task.flags or HttpClientTask.PFLAG_INITIALIZED
			}
			// A client the task already holds is reused. Otherwise prepareClient derives one from
			// the shared client and the task keeps it, so retries use the same client.
			val client = task.okHttpClient
				?: step(HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_TASK_CLIENT_PREPARE) { task.prepareClient(okHttpClient) }.also { task.okHttpClient = it }
			// Each pass builds a fresh request, so a retry picks up the current contentPosition
			// for a Range header.
			while (true) {
				val request = newRequest(task)
				val call = client.newCall(request)
				// The call is published under the lock so cancel can abort it. A cancel before
				// this point ends the run with no callback from here.
				synchronized(task) {
					if (task.isCancelled) return
					task.okHttpCall = call
					task.state = HttpClientTask.STATE_EXECUTING
				}
				logDebug(task) { "[${task.id}] ${request.method} ${task.lastRequestUrlStripped}" }
				task.connectTries++
				val response = try {
					call.execute()
				} catch (e: IOException) {
					val errorCode = requestErrorCode(e)
					// With connectTriesMax 3, failures on tries 1 and 2 with a qualifying code
					// sleep and retry, and the third is reported; other codes are reported at
					// once. A cancel during the sleep goes to error(), which drops it.
					if (task.connectTries < task.connectTriesMax && HttpClientErrorCodes.qualifiesForTestConnection(errorCode) && delay(task)) continue
					return error(task, flags, errorCode,
						if (errorCode >= HttpClientErrorCodes.REQUEST_SSL_PEER_UNVERIFIED) HttpClientSuggestionCodes.AUTH_CONNECTION else HttpClientSuggestionCodes.CHECK_CONNECTION, e)
				}
				// use closes the response on every path. receive returns false only when the body
				// is to be read again, which loops back to a new request.
				if (response.use { receive(task, flags, it) }) break
			}
		} catch (e: StepException) {
			error(task, flags, e.code, HttpClientSuggestionCodes.INTERNAL_ERROR, e.cause)
		} catch (e: Exception) {
			error(task, flags, HttpClientErrorCodes.EXECUTE_CALL_UNHANDLED, HttpClientSuggestionCodes.INTERNAL_ERROR, e)
		}
	}

	@Throws(StepException::class)
	private fun newRequest(task: HttpClientTask): Request {
		val url = step(HttpClientErrorCodes.PREPARE_URL) { task.url }
		task.lastRequestUrl = url
		// userInfo is left out of the URL kept for logs, while the request itself still uses the
		// full URL.
		task.lastRequestUrlStripped = if (url.userInfo == null) url else URL(url.protocol, url.host, url.port, url.file)
		val target = if (allowFilesystemUrl && url.protocol == "file") {
			task.flags = task.flags or HttpClientTask.PFLAG_FILESYSTEM_REQUEST
			Interceptor.interceptFilesystemUrl(url)
		} else url
		val builder = step(HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_URL_ILLEGAL) { Request.Builder().url(target) }
			.tag(KnownTag::class.java, KnownTag)
		task.callLogTag?.let { builder.attachCallLogTag(it, task.id) }
		// The user part ends at the first ':', so 'a:b:c' gives user 'a' and password 'b:c'.
		url.userInfo?.let { builder.header("Authorization", Credentials.basic(it.substringBefore(':'), it.substringAfter(':', ""))) }
		// Other method flags leave the builder at GET. POST and PUT need a request body, or they
		// fail with their own code.
		when (task.flags and HttpClientTask.FLAG_SPECIAL_METHOD_MASK) {
			HttpClientTask.FLAG_SPECIAL_METHOD_POST -> builder.post(task.requestBody ?: throw StepException(HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_POST_EMPTY, null))
			HttpClientTask.FLAG_SPECIAL_METHOD_PUT -> builder.put(task.requestBody ?: throw StepException(HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_PUT_EMPTY, null))
			HttpClientTask.FLAG_SPECIAL_METHOD_HEAD -> builder.head()
		}
		// a read that broke off goes on where it stopped
		if (task.flags and HttpClientTask.FLAG_WANT_RESUME != 0 && task.contentPosition > 0L) builder.header("Range", "bytes=${task.contentPosition}-")
		// header() throws on characters not allowed in a header value, and step turns that into
		// its own code.
		userAgent?.takeIf { it.isNotBlank() }?.let { step(HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_USER_AGENT) { builder.header("User-Agent", it) } }
		step(HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_TASK_REQUEST_PREPARE) { task.prepareRequest(builder) }
		return step(HttpClientErrorCodes.PREPARE_REQUEST_BUILDER_BUILD) { builder.build() }
	}

	/**
	 * @return false when the body is to be read again
	 */
	@Throws(StepException::class)
	private fun receive(task: HttpClientTask, flags: Int, response: Response): Boolean {
		// The task sees every response first, whatever its status.
		step(HttpClientErrorCodes.PROCESS_CALL_UNHANDLED) { task.response(response) }
		if (flags and 2 != 0 && task.isTimeHost()) {
			// Needs both flag 0x02 and a time host. A missing or unparsable Date leaves the offset
			// as it was.
			response.headers.getDate("Date")?.let { mServerTimeOffset = it.time - SystemClock.elapsedRealtime() }
		}
		val code = response.code
		val body = response.body
		// On a status outside 2xx, the error body goes to failureProcess and its read errors are
		// only logged. The status then maps to an error code, and 401, 407 and 511 suggest
		// authentication.
		if (code !in 200..299) {
			try {
				body?.let { task.failureProcess(it.byteStream()) }
			} catch (e: IOException) {
				logDebug(task, e)
			}
			error(task, flags, HttpClientErrorCodes.httpCodeToErrorCode(code),
				if (code == 401 || code == 407 || code == 511) HttpClientSuggestionCodes.AUTH_CONNECTION else HttpClientSuggestionCodes.NONE, null)
			return true
		}
		// A 206 for a request that asked for no range is refused.
		if (code == 206 && response.request.header("Range") == null) {
			error(task, flags, HttpClientErrorCodes.RESPONSE_UNWANTED_PARTIAL, HttpClientSuggestionCodes.INTERNAL_ERROR, null)
			return true
		}
		// Any full response restarts counting at 0, even if a Range was sent, because the whole
		// body follows.
		if (code != 206) task.contentPosition = 0L
		// HEAD and 204 have no body to process, so they finish at once.
		if (task.flags and HttpClientTask.FLAG_SPECIAL_METHOD_HEAD != 0 || code == 204) {
			finish(task)
			return true
		}
		if (body == null) {
			error(task, flags, HttpClientErrorCodes.RESPONSE_NO_BODY, HttpClientSuggestionCodes.NONE, null)
			return true
		}
		// contentSize counts from the start of the whole resource: 1,000 bytes kept plus a 206
		// body of 500 gives 1,500. An unknown length gives -1.
		task.contentSize = body.contentLength().let { if (it < 0L) -1L else task.contentPosition + it }
		val inputStream = ContentInputStream(task, body.byteStream())
		task.readTries++
		try {
			task.process(inputStream)
		} catch (e: Exception) {
			// Only the stream's own IOException is a read failure worth retrying; anything else
			// thrown by process is reported as unhandled. With readTriesMax 3, two broken reads
			// are retried after the delay and the third is reported.
			if (e !== inputStream.failure) {
				error(task, flags, HttpClientErrorCodes.PROCESS_CALL_UNHANDLED, HttpClientSuggestionCodes.INTERNAL_ERROR, e)
			} else if (task.readTries < task.readTriesMax && delay(task)) {
				// false makes runTask loop back, and the new request resumes from contentPosition
				// when FLAG_WANT_RESUME is set.
				return false
			} else {
				error(task, flags, HttpClientErrorCodes.RESPONSE_UNKNOWN_EXCEPTION, HttpClientSuggestionCodes.CHECK_CONNECTION, e)
			}
			return true
		}
		finish(task)
		return true
	}

	/**
	 * Waits [HttpClientTask.retryDelay] before a retry; false when the task was cancelled meanwhile.
	 */
	@Throws(StepException::class)
	private fun delay(task: HttpClientTask): Boolean {
		try {
			// Sleeps the current thread, which on the inline path is the caller's.
			Thread.sleep(task.retryDelay)
		} catch (e: InterruptedException) {
			// An interrupt ends retrying with its own code.
			throw StepException(HttpClientErrorCodes.INTERRUPTED_DELAY, e)
		}
		return !task.isCancelled
	}

	/**
	 * SSL subclasses are tested before SSLException, since the first matching branch wins.
	 */
	private fun requestErrorCode(e: IOException) = when (e) {
		is NoRouteToHostException -> HttpClientErrorCodes.REQUEST_ROUTE_NOT_FOUND
		is InterruptedIOException -> HttpClientErrorCodes.REQUEST_TIMEOUT
		is ConnectException -> HttpClientErrorCodes.REQUEST_CONNECT
		is ProtocolException -> HttpClientErrorCodes.REQUEST_PROTOCOL
		is UnknownHostException -> HttpClientErrorCodes.REQUEST_UNKNOWN_HOST
		is SSLPeerUnverifiedException -> HttpClientErrorCodes.REQUEST_SSL_PEER_UNVERIFIED
		// the innermost security exception tells best what failed
		is SSLHandshakeException -> when (generateSequence(e.cause) { it.cause }.lastOrNull { it is GeneralSecurityException }) {
			// A handshake failure with no security exception among its causes keeps the plain
			// handshake code. A CertificateException wrapping a CertPathValidatorException yields
			// the path validator code.
			null -> HttpClientErrorCodes.REQUEST_SSL_HANDSHAKE
			is CertificateExpiredException -> HttpClientErrorCodes.REQUEST_SECURITY_CERTIFICATE_EXPIRED
			is CertificateNotYetValidException -> HttpClientErrorCodes.REQUEST_SECURITY_CERTIFICATE_NOT_YET_VALID
			is CertificateRevokedException -> HttpClientErrorCodes.REQUEST_SECURITY_CERTIFICATE_REVOKED
			is CertPathValidatorException -> HttpClientErrorCodes.REQUEST_SECURITY_CERT_PATH_VALIDATOR
			is CertificateException -> HttpClientErrorCodes.REQUEST_SECURITY_CERTIFICATE_UNKNOWN_EXCEPTION
			else -> HttpClientErrorCodes.REQUEST_SECURITY_UNKNOWN_EXCEPTION
		}
		is SSLProtocolException -> HttpClientErrorCodes.REQUEST_SSL_PROTOCOL
		is SSLKeyException -> HttpClientErrorCodes.REQUEST_SSL_KEY
		is SSLException -> HttpClientErrorCodes.REQUEST_SSL_UNKNOWN_EXCEPTION
		else -> HttpClientErrorCodes.REQUEST_UNKNOWN_EXCEPTION
	}

	/**
	 * Lets runTask report which step failed; the cause is the exception the step threw.
	 */
	private class StepException(val code: Int, cause: Throwable?) : Exception(cause)

	/**
	 * Inline, so code in block can return from the caller. Only Exceptions are wrapped; Errors
	 * pass through.
	 */
	private inline fun <T> step(code: Int, block: () -> T): T =
		try {
			block()
		} catch (e: Exception) {
			throw StepException(code, e)
		}

	/**
	 * Counts the bytes read into [HttpClientTask.contentPosition] and keeps the read failure apart
	 * from the task's own.
	 */
	private class ContentInputStream(private val task: HttpClientTask, inputStream: InputStream) : FilterInputStream(inputStream) {
		/**
		 * Holds the last IOException thrown by the wrapped stream. receive compares by identity to
		 * tell a read failure from an exception of the task.
		 */
		var failure: IOException? = null

		/**
		 * -1 at end of stream adds nothing.
		 */
		override fun read(): Int = guard { super.read() }.also { if (it >= 0) task.contentPosition++ }

		/**
		 * Adds the bytes actually read: a read of 8192 that returns 3,000 adds 3,000, while 0 and
		 * -1 add nothing.
		 */
		override fun read(b: ByteArray, off: Int, len: Int): Int = guard { super.read(b, off, len) }.also { if (it > 0) task.contentPosition += it }

		/**
		 * Rethrows the same instance it records, so the identity check in receive matches.
		 */
		private inline fun guard(block: () -> Int): Int =
			try {
				block()
			} catch (e: IOException) {
				failure = e
				throw e
			}
	}
}
