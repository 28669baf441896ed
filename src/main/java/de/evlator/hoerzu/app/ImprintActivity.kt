/*
 * Shows the imprint page in a web view under a top bar with a back button, a title and no logo,
 * and hides the privacy button group. The page loads again on every resume and is tracked as a
 * page view each time.
 */
package de.evlator.hoerzu.app

import android.os.Bundle
import android.view.View
import android.webkit.WebView

import de.lorvanix.hoerzu.R
import de.evlator.gong.model.AbstractAppConfig
import de.evlator.gong.model.KlackViewEnum

class ImprintActivity : AbstractHoerzuActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setupLayout(R.layout.navigation_top_default, -1, -1, -1, -1, R.layout.subframe_webview)
		findViewById<View?>(R.id.group_btn_privacy)?.apply {
			visibility = View.GONE
		}
		setNavigationItemSelected(getCurrentKlackView(), true, true)
		setTopLogoEnabled(false)
		setTopBackEnabled(true)
		setNavigationTopBorderColorAndHeight(0xFF6AC0AD.toInt(), resources.getDimension(R.dimen.navigation_top_border_height))
		setTopTitle("Impressum")

	}

	override fun getCurrentKlackView(): KlackViewEnum {
		return KlackViewEnum.impressum
	}

	override fun onResume() {
		super.onResume()
		AbstractAppConfig.getImprintUrl().let {
			// When the config gives no imprint URL, about:blank is loaded, which leaves the view
			// empty.
			val url = it ?: "about:blank"

			findViewById<View?>(de.lorvanix.base.R.id.webview)?.let { webview ->
				(webview as? WebView)?.loadUrl(url)
			}
		}
		trackPageView("Informationen/Impressum")
	}
}
