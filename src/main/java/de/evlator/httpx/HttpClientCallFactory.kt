/*
 * Wraps another Call.Factory so that each request gets a User-Agent header when one is configured
 * and either forced or not yet set, plus a KnownTag tag, a per-call log tag and a sequential id.
 * The inner factory is mCallFactory, or HttpClient.getOkHttpClient() when that is null, and
 * subclasses can override getCallFactory. When debug logging applies, the built call is wrapped in
 * CallDelegate. It logs method and URL before running and protocol, code, redirect and cache
 * status after the response, for both execute and enqueue.
 */
package de.evlator.httpx

import android.util.Log
import de.evlator.httpx.internal.KnownTag
import de.evlator.httpx.internal.attachCallLogTag
import de.evlator.httpx.internal.logError
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.Timeout

open class HttpClientCallFactory(
	logTagSuffix: String,
	protected var mCallFactory: Call.Factory? = null,
	private val mForceUserAgent: Boolean = false
) : Call.Factory {

	private var callLogTag: String

	/**
	 * 3 + 2 is 5, above Log.DEBUG (3), so by default calls are wrapped only when Log.isLoggable
	 * allows DEBUG for the tag.
	 */
	var logLevel: Int = 3 + 2

	var logTag: String = HttpClient.getLogTag() + "." + logTagSuffix
		set(value) {
			// Keeps callLogTag in step with logTag; the initial value is set in the init block,
			// since the initializer does not run this setter.
			if (field != value) {
				field = value
				callLogTag = field + ".Call"
			}
		}

	protected open fun getCallFactory(): Call.Factory {
		return mCallFactory ?: HttpClient.getOkHttpClient()
	}

	override fun newCall(request: Request): Call {
		var requestBuilder: Request.Builder? = null
		var userAgent: String?
		// überschreibe den Nutzeragent
		userAgent = HttpClient.getUserAgent()
		// OkHttp header lookup ignores case, so any existing user-agent header counts unless
		// mForceUserAgent is set.
		if (!userAgent.isNullOrBlank() &&
			(mForceUserAgent || request.headers["user-agent"] == null)
		) {
			try {
				requestBuilder = request.newBuilder().header("User-Agent", userAgent)
			} catch (t: Throwable) {
				// On failure the error is logged and the request goes on with its original
				// headers.
				logError(logLevel, logTag, t)
			}
		}
		val callFactory = getCallFactory()
		val logTag = logTag
		val id: Int
		// Incrementing under a lock on HttpClient gives concurrent calls distinct ids.
		synchronized(HttpClient) { id = ++HttpClient.ID }
		val newRequest = (requestBuilder ?: request.newBuilder())
			.tag(KnownTag::class.java, KnownTag)

		callFactory.newCall(newRequest.attachCallLogTag(callLogTag, id).build())
			.let { call ->
				return if ((logLevel <= Log.DEBUG) || Log.isLoggable(logTag, Log.DEBUG))
					CallDelegate(id, logTag, callFactory, call)
				else call
			}
	}

	private class CallDelegate(
		private val mId: Int,
		private val mLogTag: String,
		private val mCallFactory: Call.Factory,
		private val mCall: Call
	) : Call {
		override fun request(): Request {
			return mCall.request()
		}

		@Throws(IOException::class)
		override fun execute(): Response {
			logCall()
			val response = mCall.execute()
			logResponse(response)
			return response
		}

		override fun enqueue(responseCallback: Callback) {
			logCall()
			mCall.enqueue(CallbackDelegate(responseCallback))
		}

		override fun cancel() {
			mCall.cancel()
		}

		override fun isExecuted(): Boolean {
			return mCall.isExecuted()
		}

		override fun isCanceled(): Boolean {
			return mCall.isCanceled()
		}

		override fun timeout(): Timeout {
			return mCall.timeout()
		}

		override fun clone(): Call {
			// The clone keeps the same id, so its log lines match the original call's.
			return CallDelegate(mId, mLogTag, mCallFactory, mCall.clone())
		}

		private fun logCall() {
			val request = mCall.request()
			Log.d(mLogTag, "[$mId] ${request.method} ${request.url}")
			val ranged = request.headers["Range"]
			if (ranged != null) {
				Log.d(mLogTag, "[$mId] Range: $ranged")
			}
		}

		private fun logResponse(response: Response) {
			val request = mCall.request()
			// The connection count is only available when the factory is an OkHttpClient.
			val connCount =
				if (mCallFactory is OkHttpClient)
					" CONN-COUNT=${mCallFactory.connectionPool.connectionCount()}"
				else ""
			val redirected =
				if (request.url != response.request.url)
					" REDIRECTED=${response.request.url}"
				else ""
			val cached =
				if (response.cacheResponse != null) " [CACHED]" else ""
			Log.d(
				mLogTag,
				"[$mId] PROTOCOL=${response.protocol} CODE=${response.code}$connCount $redirected$cached"
			)
		}

		inner class CallbackDelegate(
			private val mResponseCallback: Callback
		) : Callback {
			override fun onFailure(call: Call, e: IOException) {
				// The callback receives the delegate rather than the inner call, so callers see
				// the same Call they enqueued.
				mResponseCallback.onFailure(this@CallDelegate, e)
			}

			@Throws(IOException::class)
			override fun onResponse(call: Call, response: Response) {
				logResponse(response)
				mResponseCallback.onResponse(this@CallDelegate, response)
			}
		}
	}

	init {
		callLogTag = logTag + ".Call"
	}
}
