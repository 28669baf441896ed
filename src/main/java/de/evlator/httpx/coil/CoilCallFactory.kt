/*
 * Supplies Coil with an OkHttp call factory built from the shared HttpClient client with its cache
 * removed. The cacheless copy is rebuilt only when HttpClient hands out a different client
 * instance.
 */
package de.evlator.httpx.coil

import de.evlator.httpx.HttpClient
import de.evlator.httpx.HttpClientCallFactory
import okhttp3.OkHttpClient

internal class CoilCallFactory : HttpClientCallFactory("Coil") {

        private lateinit var mOkHttpClientWithoutCache: OkHttpClient

        // Coil keeps its own disk cache, so the shared client is used without the OkHttp cache
        @Synchronized
        override fun getCallFactory(): okhttp3.Call.Factory {
            // Identity check: mCallFactory records which shared client the cached copy came from.
            // mOkHttpClientWithoutCache is set only inside this branch, so it needs the first call
            // to see a different client here.
            if (mCallFactory !== HttpClient.getOkHttpClient()) {
                val okHttpClient = HttpClient.getOkHttpClient()
                mCallFactory = okHttpClient
                mOkHttpClientWithoutCache = if (okHttpClient.cache != null) {
                    okHttpClient.newBuilder().cache(null).build() ?: okHttpClient
                } else {
                    okHttpClient
                }
            }
            return mOkHttpClientWithoutCache
        }
    }
