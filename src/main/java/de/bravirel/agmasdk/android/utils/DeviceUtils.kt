/*
 * Collects device facts from the Android build, the default display and WebView settings, and
 * packages them as an ORTB2 Device. The user agent read here feeds both the Device record and a
 * reduced variant that keeps only the Chrome major version.
 */
package de.bravirel.agmasdk.android.utils

import android.content.Context
import android.graphics.Point
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import android.webkit.WebSettings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import de.bravirel.agmasdk.android.ortb2.Device
import java.util.Locale
import kotlin.text.Regex

class DeviceUtils(private val context: Context) {
  private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

  /**
   * Real size is the full display in pixels, with no window decor subtracted.
   */
  fun getScreenWidth() =
    Point().also {
      windowManager.defaultDisplay.getRealSize(it)
    }.x

  fun getScreenHeight() =
    Point().also {
      windowManager.defaultDisplay.getRealSize(it)
    }.y

  fun getScreenDensity() =
    DisplayMetrics().also {
      windowManager.defaultDisplay.getMetrics(it)
    }.density.toDouble()

  fun asOrtb2Device(): Device {
    // Any failure reading the advertising ID gives null, which makes lmt fall back to 0 below.
    val adInfo: AdvertisingIdClient.Info? = try {
      AdvertisingIdClient.getAdvertisingIdInfo(this.context)
    } catch (error: Exception) {
      null
    }
    val utils = DeviceUtils(context)

    return Device(
      dnt = null,
      lmt = adInfo?.let { if (it.isLimitAdTrackingEnabled) 1 else 0 } ?: 0,
      ua = this.getWebSettingsUserAgent(),
      ip = null,
      ipv6 = null,
      devicetype = null,
      make = android.os.Build.MANUFACTURER,
      model = android.os.Build.MODEL,
      os = "Android",
      osv = android.os.Build.VERSION.RELEASE,
      hwv = DeviceUtils.getDeviceName(),
      h = utils.getScreenHeight(),
      w = utils.getScreenWidth(),
      ppi = null,
      pxratio = utils.getScreenDensity(),
      language = Locale.getDefault().language,
      ext = null,
    )
  }

  fun getWebSettingsUserAgent(): String {
    // Used when WebView returns an empty agent, returns one containing UNAVAILABLE, or throws.
    val fallbackString = "Mozilla/5.0 (Linux; U; Android ${android.os.Build.VERSION.RELEASE}; ${DeviceUtils.getDeviceName()})"
    try {
      val userAgent = WebSettings.getDefaultUserAgent(context)
      if (TextUtils.isEmpty(userAgent) || userAgent.contains("UNAVAILABLE")) {
        return fallbackString
      }
      return userAgent
    } catch (exception: Exception) {
      return fallbackString
    }
  }

  /**
   * Platform and model are fixed as Android 10 and K whatever the device is, and each part that is
   * not found falls back to a fixed default.
   */
  fun getPrivacySandboxedUserAgent(): String {
    val userAgent = this.getWebSettingsUserAgent()
    // groups.first() is the whole match, such as AppleWebKit/537.36. In the next line get(1) is
    // only the first captured number, so Chrome/120.0.6099.230 gives 120, which becomes
    // Chrome/120.0.0.0.
    val engineVersion = Regex("AppleWebKit/(\\d+)\\.(\\d+)").find(userAgent)?.groups?.first()?.value ?: "AppleWebKit/537.36"
    val chromeVersion = Regex("Chrome/(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)").find(userAgent)?.groups?.get(1)?.value ?: "131"
    val mobileSafariVersion = Regex("Mobile Safari/(\\d+)\\.(\\d+)").find(userAgent)?.groups?.first()?.value ?: "Mobile Safari/537.36"

    // reduced user agent that keeps only the Chrome major version
    return "Mozilla/5.0 (Linux; Android 10; K) $engineVersion (KHTML, like Gecko) Chrome/$chromeVersion.0.0.0 $mobileSafariVersion"
  }

  companion object {
    fun getDeviceName(): String {
      val locale = Locale.getDefault()
      val manufacturer = android.os.Build.MANUFACTURER
      val model = android.os.Build.MODEL

      // A model that already begins with the manufacturer stands alone. Otherwise the capitalized
      // manufacturer is put in front, so samsung with SM-G991B gives Samsung SM-G991B.
      return if (model.startsWith(manufacturer)) {
        model.capitalize(locale)
      } else {
        manufacturer.capitalize(locale) + " " + model
      }
    }
  }
}
