/*
 * A WebView for ads with a transparent background, no scrollbars, JavaScript on, no wide viewport
 * and no initial focus. On detach it loads a blank page and destroys itself 250 ms later. The
 * loadUrl override catches and prints any throwable instead of letting it propagate.
 */
package de.evlator.ads

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.webkit.WebView

class AdsWebView(context: Context) : WebView(context)
{
    companion object
    {
        private const val TAG = "AdsWebView"
        private const val DEBUG = false
    }

    init
    {
        setBackgroundColor(Color.TRANSPARENT)
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        settings.javaScriptEnabled = true
        settings.useWideViewPort = false
        settings.setNeedInitialFocus(false)
    }

    override fun onDetachedFromWindow()
    {
        super.onDetachedFromWindow()

        // The blank page replaces the current content before the destroy.
        loadUrl("about:blank")

        // Destruction is posted 250 ms later, and any throwable it raises is logged rather than
        // rethrown.
        postDelayed({
            try {
                destroy()
            } catch (t: Throwable) {
                Log.e("WebView", "exception caught while destroy the webview", t)
            }
        }, 250);
    }

    override fun loadUrl(url: String)
    {
        try
        {
            super.loadUrl(url)
        }
        catch (t: Throwable)
        {
            t.printStackTrace()
        }
    }
}
