/*
 * Ad provider that shows a web page in an AdsWebView, with the page URL taken from the
 * configuration. parseViewData resolves the URL, createView adds the slot position as a query
 * parameter and loads the page, and the lifecycle hooks act on every AdsWebView found in the given
 * view tree. One shared instance is created lazily and registered with AdsFactory.
 */
package de.evlator.ads

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.View
import org.json.JSONObject
import java.util.HashMap

/**
 * A ad provider to display a simple banner in the banner place of the player that is fetched by an url.
 */
class WebAdsProvider private constructor() : AdsProvider() {
    /**
     * data must be the String that parseViewData produced. The cast sits outside the try, so any
     * other type throws here. Existing query parameters are kept, and position 2 appends pos=2.
     */
    override fun createView(context: Context, position: Int, data: Any, extraData: AdsExtraData?, noFallbackAvailable: Boolean): View? {
        val uriBuilder = Uri.parse(data as String).buildUpon()

        val pairs = HashMap<String, String>()
        pairs["pos"] = position.toString()
        for ((key, value) in pairs) {
            uriBuilder.appendQueryParameter(key, value)
        }

        // A failure while creating or loading the WebView is logged and gives no view.
        return try {
            AdsWebView(context).also {
                it.loadUrl(uriBuilder.toString())
            }
        } catch (th: Throwable) {
            Log.e("WebView", "exception caught while create the webview", th)
            null
        }
    }

    /**
     * The last config object holding the url key wins, and an empty value gives null.
     */
    override fun parseViewData(vararg objects: JSONObject): Any? {
        return Utils.selectNotEmpty(Utils.getInheritString(PROP_ADS_URL, *objects))
    }

    override fun onPauseAd(view: View?) {
        // Each web view is handled in its own try block, so one failure does not stop the rest.
        for (webView in Utils.findViewsByClass(view, AdsWebView::class.java)) {
            try {
                webView.onPause()
            } catch (th: Throwable) {
                th.printStackTrace()
            }
        }
    }

    override fun onResumeAd(view: View?) {
        for (webView in Utils.findViewsByClass(view, AdsWebView::class.java)) {
            try {
                webView.onResume()
            } catch (th: Throwable) {
                th.printStackTrace()
            }
        }
    }

    override fun onDestroyAd(view: View?) {
        for (webView in Utils.findViewsByClass(view, AdsWebView::class.java)) {
            try {
                webView.destroy()
            } catch (th: Throwable) {
                th.printStackTrace()
            }
        }
    }

    /**
     * Returns true when at least one AdsWebView was found, even if its reload threw.
     */
    override fun onRefreshAd(view: View?): Boolean {
        var result = false

        for (webView in Utils.findViewsByClass(view, AdsWebView::class.java)) {
            result = true
            try {
                webView.reload()
            } catch (th: Throwable) {
                th.printStackTrace()
            }
        }
        return result
    }

    companion object {
        /**
         * Configuration property holding the url that is loaded into the webview.
         */
        private const val PROP_ADS_URL = "l"

        private const val TAG = "WebAdsProvider"

        private var instance: WebAdsProvider? = null

        /**
         * The instance is created once, with the second null check made under the class lock.
         * Every call still passes that same instance to AdsFactory again.
         */
        @JvmStatic
        fun registerProvider() {
            if (instance == null) {
                synchronized(WebAdsProvider::class.java) {
                    if (instance == null)
                        instance = WebAdsProvider()
                }
            }

            AdsFactory.registerProvider(instance!!)
        }
    }
}
