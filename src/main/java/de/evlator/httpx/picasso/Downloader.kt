/*
 * Supplies Picasso with an OkHttp loader whose responses pass through a disk cache in the app's
 * cache directory. The constructor sizes that cache once, getCallFactory derives a cache-enabled
 * client from HttpClient's current OkHttpClient, and load runs each request synchronously.
 */
package de.evlator.httpx.picasso

import android.content.Context
import android.os.StatFs
import de.evlator.httpx.HttpClient
import de.evlator.httpx.HttpClientCallFactory
import java.io.File
import okhttp3.Cache
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class Downloader(context: Context, minCacheSize: Long, maxCacheSize: Long) :
    HttpClientCallFactory("Picasso"), com.squareup.picasso.Downloader {

    private val mCache: Cache

    init {
        val cacheDir = File(context.applicationContext.cacheDir, "picasso-cache")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        // Targets 1/50 of the cache directory's volume: 10 GiB of blocks gives about 205 MiB,
        // which the default 50 MiB maximum then caps; if StatFs rejects the path, the minimum is
        // used.
        val size = try {
            val statFs = StatFs(cacheDir.absolutePath)
            (statFs.blockCountLong * statFs.blockSizeLong) / 50
        } catch (e: IllegalArgumentException) {
            minCacheSize
        }
        mCache = Cache(cacheDir, size.coerceIn(minCacheSize, maxCacheSize))
    }

    private lateinit var mOkHttpClientWithCache: OkHttpClient

    /**
     * Synchronized so the check and both assignments stay together; the cache-enabled client is
     * rebuilt only when HttpClient hands out a different client.
     */
    @Synchronized
    override fun getCallFactory(): Call.Factory =
        if (mCallFactory != HttpClient.getOkHttpClient()) {
            val okHttpClient = HttpClient.getOkHttpClient()
            mCallFactory = okHttpClient
            mOkHttpClientWithCache = okHttpClient.newBuilder().cache(mCache).build()
            mOkHttpClientWithCache
        } else {
            mOkHttpClientWithCache
        }

    override fun load(request: Request): Response = newCall(request).execute()

    override fun shutdown() {
        // NOP
    }
}
