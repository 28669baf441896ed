/*
 * Base class for one HTTP request that execute hands to HttpClient. It holds the request's
 * configuration (method bits, body, conditional headers, credentials, retry limits) and the
 * results of its latest run. Configuration setters work only in STATE_NONE, or in STATE_PREPARING
 * on the stored thread. Each internal hook forwards to a protected on* method, and onProcess is
 * the only one a subclass must implement. response records values that prepareRequest replays on
 * the next request, and reset clears that per-run data.
 */
package de.evlator.httpx

import android.content.Context
import android.os.Looper
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Future
import okhttp3.Call
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

abstract class HttpClientTask {
	@State
	var state = STATE_NONE
		internal set

	/**
	 * Holds both FLAG_* and PFLAG_* bits; head, post, put and resumable keep at most one of the
	 * method or resume bits set.
	 */
	@Flags
	@JvmField
	internal var flags = 0

	var eTag: String? = null
		set(value) {
			synchronized(this) {
				// Allowed before execution, or while preparing on the task's own thread, and
				// throws otherwise; authorization and lastModified use the same guard.
				check(state == STATE_NONE || state == STATE_PREPARING && thread === Thread.currentThread())
				field = value
			}
		}

	var looper: Looper? = null
		internal set(value) {
			if (value != null) {
				// A non-null value may only replace null or the same instance; okHttpClient and
				// context follow this rule, and null is always accepted.
				check(!(field != null && field !== value))
			}

			field = value
		}

	internal var thread: Thread? = null

	internal var future: Future<*>? = null

	@JvmField
	var requestBody: RequestBody? = null

	var okHttpClient: OkHttpClient? = null
		internal set(value) {
			if (value != null) {
				check(!(field != null && field !== value))
			}

			field = value
		}

	var okHttpCall: Call? = null
		internal set

	var lastRequestUrl: URL? = null
		internal set
	@JvmField
	var lastRequestUrlStripped: URL? = null

	var lastResponseCode = 0
		private set
	var lastResponseUrl: URL? = null
		private set

	@HttpClientSuggestionCode
	var lastHttpClientSuggestionCode = 0
		internal set
	var lastHttpClientFlags = 0
		internal set
	var lastHttpClientException: Throwable? = null
		internal set
	var lastExceptionContent: String? = null
	var userData: Any? = null

	var connectTries = 0
		internal set
	var readTries = 0
		internal set
	var contentPosition: Long = 0
		internal set

	/**
	 * Context to use for connectivity checks and such.
	 */
	var context: Context? = null
		internal set(value) {
			if (value != null) {
				check(!(field != null && field !== value))
			}

			field = value
		}

	var authorization: String? = null
		set(value) {
			synchronized(this) {
				check(state == STATE_NONE || state == STATE_PREPARING && thread === Thread.currentThread())
				field = value
			}
		}

	var lastModified: String? = null
		set(value) {
			synchronized(this) {
				check(state == STATE_NONE || state == STATE_PREPARING && thread === Thread.currentThread())
				field = value
			}
		}

	@JvmField
	internal var listeners: CopyOnWriteArraySet<Listener>? = null
	private var mUserData: MutableMap<Any?, Any?>? = null
	/**
	 * Captured by response and replayed by prepareRequest on follow-up requests; reset clears
	 * them.
	 */
	private var mTmpLastModified: String? = null
	private var mTmpETag: String? = null
	private var mTmpAuthorization: String? = null

	val id: Int

	init {
		val id: Int

		synchronized(HttpClient) {
			id = ++HttpClient.ID
		}

		this.id = id
	}

	/**
	 * These defaults are copied from HttpClient at construction, so later changes there don't
	 * reach an existing task.
	 */
	var logLevel = HttpClient.logLevel
	/**
	 * The log tag, all other log tags will be derived from.
	 */
	var logTag: String = HttpClient.logTag
		set(value) {
			// callLogTag tracks logTag only after an assignment that changes it; until then it
			// keeps HttpClient.callLogTag.
			if (field != value) {
				field = value
				callLogTag = "$value.Call"
			}
		}
	/**
	 * The log tag for HTTP calls
	 * ([logTag] + ".Call").
	 */
	@JvmField
	internal var callLogTag: String? = HttpClient.callLogTag
	var crashlyticsNonFatalReports = HttpClient.crashlyticsNonFatalReports

	var connectTriesMax = HttpClient.connectTriesMax
	var readTriesMax = HttpClient.readTriesMax
	var retryDelay: Long = HttpClient.retryDelay
	var testConnectionUrl: String? = HttpClient.testConnectionUrl
	/**
	 * Starts at -1; reset restores neither this nor contentPosition.
	 */
	var contentSize: Long = -1L
		internal set
	var lastHttpClientErrorCode: Int = 4
		internal set

	val isCancelled: Boolean
		get() = synchronized(this) {
			// cancel on a running task only cancels the future, so the future is checked as well
			// as the state.
			state == STATE_CANCELLED || future?.isCancelled == true
		}

	protected var alwaysProcess: Boolean
		get() = flags and FLAG_ALWAYS_PROCESS != 0
		set(value) {
			if (alwaysProcess != value) {
				// Replaces only the FLAG_ALWAYS_PROCESS bit: with flags 10 and value true, 512 or
				// (10 and ~512) gives 522.
				flags = (if (value) FLAG_ALWAYS_PROCESS else 0) or (flags and FLAG_ALWAYS_PROCESS.inv())
			}
		}

	var skipGlobalTaskListeners: Boolean
		get() = flags and FLAG_SKIP_GLOBAL_TASK_LISTENERS != 0
		set(value) {
			if (skipGlobalTaskListeners != value) {
				flags = (if (value) FLAG_SKIP_GLOBAL_TASK_LISTENERS else 0) or (flags and FLAG_SKIP_GLOBAL_TASK_LISTENERS.inv())
			}
		}

	@get:Throws(MalformedURLException::class)
	abstract val url: URL

	fun setAuthorization(user: String, pass: String) {
		// Stricter than the authorization setter: throws as soon as the state leaves STATE_NONE,
		// even while preparing.
		if (state != STATE_NONE) {
			throw IllegalStateException()
		}

		authorization = Credentials.basic(user, pass)
	}

	fun getUserData(key: Any?): Any? {
		return mUserData?.get(key)
	}

	fun setUserData(key: Any?, value: Any?) {
		// A null value removes the key; the map is created on the first non-null value.
		if (value == null) {
			mUserData?.remove(key)
			return
		}

		val userData = mUserData ?: LinkedHashMap<Any?, Any?>().also { mUserData = it }
		userData[key] = value
	}

	fun head() {
		synchronized(this) {
			check(state == STATE_NONE || state == STATE_PREPARING && thread === Thread.currentThread())
			requestBody = null
			// Clears resume and method bits before setting HEAD: flags 3 (resume plus POST) and
			// ~15 is 0, or 8 gives 8.
			flags = flags and (FLAG_WANT_RESUME or FLAG_SPECIAL_METHOD_MASK).inv() or FLAG_SPECIAL_METHOD_HEAD
		}
	}

	fun post(requestBody: RequestBody?) {
		synchronized(this) {
			check(state == STATE_NONE || state == STATE_PREPARING && thread === Thread.currentThread())
			this.requestBody = requestBody
			flags = flags and (FLAG_WANT_RESUME or FLAG_SPECIAL_METHOD_MASK).inv() or FLAG_SPECIAL_METHOD_POST
		}
	}

	fun post(formData: String?) {
		synchronized(this) {
			check(state == STATE_NONE || state == STATE_PREPARING && thread === Thread.currentThread())
			// A null formData leaves the task as POST without a body; otherwise it is sent as an
			// urlencoded form.
			requestBody = formData?.toRequestBody("application/x-www-form-urlencoded".toMediaType())
			flags = flags and (FLAG_WANT_RESUME or FLAG_SPECIAL_METHOD_MASK).inv() or FLAG_SPECIAL_METHOD_POST
		}
	}

	fun put(requestBody: RequestBody?) {
		synchronized(this) {
			check(state == STATE_NONE || state == STATE_PREPARING && thread === Thread.currentThread())
			this.requestBody = requestBody
			flags = flags and (FLAG_WANT_RESUME or FLAG_SPECIAL_METHOD_MASK).inv() or FLAG_SPECIAL_METHOD_PUT
		}
	}

	protected fun resumable(startPosition: Long = 0) {
		synchronized(this) {
			check(state == STATE_NONE || state == STATE_PREPARING && thread === Thread.currentThread())
			// Resume can't follow head, post or put, but those can follow resume because they
			// clear FLAG_WANT_RESUME.
			if (flags and FLAG_SPECIAL_METHOD_MASK != 0) {
				throw IllegalStateException("Resumable is not mixable with post/put requests.")
			}
			contentPosition = startPosition
			flags = flags and FLAG_SPECIAL_METHOD_MASK.inv() or FLAG_WANT_RESUME
		}
	}

	/**
	 * With a still-running future it cancels that future without interrupting, plus the OkHttp
	 * call, and leaves the state unchanged; with a finished or cancelled future it does nothing;
	 * with no future it sets STATE_CANCELLED, cancels any call and reports to HttpClient.cancel.
	 */
	fun cancel() {
		synchronized(this) {
			if (state != STATE_CANCELLED) {
				val future = future
				if (future != null) {
					if (!future.isCancelled && !future.isDone) {
						future.cancel(false)
						okHttpCall?.cancel()
					}
					return
				}
				state = STATE_CANCELLED
				okHttpCall?.cancel()
				HttpClient.cancel(this, lastHttpClientFlags)
			}
		}
	}

	/**
	 * Keeps the method and resume bits, body, conditional headers, credentials, listeners, looper
	 * and client; it neither locks nor checks the state.
	 */
	open fun reset() {
		state = STATE_NONE
		context = null
		connectTries = 0
		readTries = 0
		lastHttpClientFlags = 0
		lastHttpClientErrorCode = 4
		lastHttpClientSuggestionCode = HttpClientSuggestionCodes.NONE
		lastHttpClientException = null
		lastExceptionContent = null
		lastRequestUrl = null
		lastRequestUrlStripped = null
		lastResponseUrl = null
		lastResponseCode = 0
		mTmpLastModified = null
		mTmpETag = null
		mTmpAuthorization = null
		flags = flags and (PFLAG_HAS_SEEN_CONNECTION or PFLAG_HAS_SEEN_DATA or PFLAG_FILESYSTEM_REQUEST or PFLAG_INITIALIZED).inv()
	}

	internal fun init() {
		onInit()
	}

	internal fun prepareRequest(builder: Request.Builder) {
		// Once response has set lastResponseUrl, the replayed values are sent instead of the
		// caller's eTag, lastModified and authorization.
		if (lastResponseUrl != null) {
			// Follow-up request: only continue if the entity is unchanged
			mTmpETag?.let { builder.addHeader("If-Range", it) }
				?: mTmpLastModified?.let { builder.addHeader("If-Range", it) }
			mTmpAuthorization?.let { builder.addHeader("Authorization", it) }
		} else {
			// If-None-Match is appended while the other two replace existing headers;
			// onPrepareRequest runs last and can override all of them.
			eTag?.let { builder.addHeader("If-None-Match", it) }
			lastModified?.let { builder.header("If-Modified-Since", it) }
			authorization?.let { builder.header("Authorization", it) }
		}
		onPrepareRequest(builder)
	}

	internal open fun prepareClient(client: OkHttpClient): OkHttpClient {
		return onPrepareClient(client)
	}

	internal open fun response(response: Response) {
		// Non-filesystem requests take the ETag, the Authorization OkHttp actually sent and the
		// final URL after redirects; filesystem requests reuse lastRequestUrl and keep earlier
		// values.
		if (flags and PFLAG_FILESYSTEM_REQUEST == 0) {
			mTmpETag = response.headers["ETag"]
			mTmpAuthorization = response.request.headers["Authorization"]
			lastResponseUrl = response.request.url.toUrl()
		} else {
			lastResponseUrl = lastRequestUrl
		}
		mTmpLastModified = response.headers["Last-Modified"]
		lastResponseCode = response.code
		onResponse(response)
	}

	@Throws(IOException::class)
	internal fun process(inputStream: InputStream) {
		onProcess(inputStream)
	}

	@Throws(IOException::class)
	internal fun failureProcess(inputStream: InputStream) {
		onFailureProcess(inputStream)
	}

	internal open fun finish() {
		onFinish()
	}

	internal open fun failure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
		onFailure(errorCode, suggestionCode, exception)
	}

	internal open fun cancelled() {
		onCancelled()
	}

	fun addListener(listener: Listener) {
		synchronized(this) {
			// Created lazily under the task lock; CopyOnWriteArraySet drops duplicate listeners.
			val listeners = listeners ?: CopyOnWriteArraySet<Listener>().also { listeners = it }
			listeners.add(listener)
		}
	}

	fun removeListener(listener: Listener) {
		synchronized(this) {
			listeners?.remove(listener)
		}
	}

	@JvmOverloads
	fun execute(flags: Int = 0, looper: Looper? = null, context: Context? = null) {
		// Bit 0x20 adds 0x40; bit 0x80 suppresses HttpClient.defaultFlags and is stripped. So 0x20
		// gives 0x40 or defaultFlags or 0x20, while 0xA0 gives 0x60.
		HttpClient.execute(this,
			(if (flags and 0x20 == 0) 0 else 0x40)
				or (if (flags and 0x80 == 0) HttpClient.defaultFlags or flags else flags and 0x80.inv()),
			looper, context)
	}

	fun isTimeHost(): Boolean {
		// True only when the 2 bit of lastHttpClientFlags is set and the host of the response URL,
		// or else the request URL, passes HttpClient.isTimeHost.
		if (lastHttpClientFlags and 2 != 0) {
			val url = lastResponseUrl ?: lastRequestUrl
			if (url != null && HttpClient.isTimeHost(url.host)) {
				return true
			}
		}
		return false
	}

	protected open fun onCancelled() {}

	protected open fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {}

	@Throws(IOException::class)
	protected open fun onFailureProcess(inputStream: InputStream) {}

	protected open fun onFinish() {}

	protected open fun onInit() {}

	protected open fun onPrepareClient(client: OkHttpClient): OkHttpClient {
		return client
	}

	protected open fun onPrepareRequest(builder: Request.Builder) {}

	@Throws(IOException::class)
	protected abstract fun onProcess(inputStream: InputStream)

	protected open fun onResponse(response: Response) {}

	/**
	 * Every method has an empty default, so an implementation overrides only the events it needs.
	 */
	interface Listener {
		fun onCancelled(task: HttpClientTask) {}

		fun onFailure(task: HttpClientTask, errorCode: Int, suggestionCode: Int, exception: Throwable?) {}

		fun onFinish(task: HttpClientTask) {}
	}

	@Retention(AnnotationRetention.SOURCE)
	private annotation class Flags

	@Retention(AnnotationRetention.SOURCE)
	annotation class State

	companion object {
		/**
		 * FLAG_* bits sit at 0 to 4 and 9, PFLAG_* bits at 5 to 8, so all share flags without
		 * overlap.
		 */
		const val FLAG_WANT_RESUME = 1 shl 0
		const val FLAG_SPECIAL_METHOD_POST = 1 shl 1
		const val FLAG_SPECIAL_METHOD_PUT = 1 shl 2
		const val FLAG_SPECIAL_METHOD_HEAD = 1 shl 3
		const val FLAG_SPECIAL_METHOD_MASK = FLAG_SPECIAL_METHOD_POST or FLAG_SPECIAL_METHOD_PUT or FLAG_SPECIAL_METHOD_HEAD
		/**
		 * Uses its own bit, kept apart from the method bits and the private per-run bits.
		 */
		const val FLAG_ALWAYS_PROCESS = 1 shl 9
		const val FLAG_SKIP_GLOBAL_TASK_LISTENERS = 1 shl 4

		const val STATE_NONE = 0
		const val STATE_PREPARING = 1
		const val STATE_EXECUTING = 2
		const val STATE_PROCESSING = 3
		const val STATE_CANCELLED = 4
		const val STATE_FINISHING = 5
		const val STATE_DONE = 6
		const val STATE_ERROR = 7

		/**
		 * reset clears all four; PFLAG_FILESYSTEM_REQUEST makes response skip the response headers
		 * and OkHttp URL.
		 */
		const val PFLAG_HAS_SEEN_CONNECTION = 0x0020
		const val PFLAG_HAS_SEEN_DATA = 0x0040
		const val PFLAG_FILESYSTEM_REQUEST = 0x0080
		const val PFLAG_INITIALIZED = 0x0100
	}
}
