package de.evlator.ads

import android.text.TextUtils
import android.util.Log
import android.view.ViewGroup
import java.util.Arrays

class AdsExtraData(settings: Companion.Settings)
{
	companion object
	{
		private const val TAG = "AdsExtraData"

		// Lists count as equal when both are null, or when they have the same size and equal
		// elements in the same order.
		private fun <T> isEqual(left: List<T>?, right: List<T>?): Boolean
		{
			return when
			{
				left === right -> //beides null oder exakt selber Wert

					true

				(left == null && right != null) || (left != null && right == null) -> //einer der Werte nicht null und andere null oder umgekehrt

					false

				// This branch is never reached, because the first branch already covers two nulls.
				left == null && right == null -> //beides null

					true

				else ->
				{
					//Listen-Größen anhand ihrer Größe auf Gleichheit prüfen
					val len = left!!.size

					if (len != right!!.size) //first quick check

					{
						false

						//Listen-Inhalte paarweise für Gleichheit prüfen
					} else left.zip(right).all { it.first == it.second }
				}
			}
		}

		class Settings
		{
			//auf welcher Art von Seite wird das WerbeMittel angezeigt
			//z.b. PageDetails = 8, welche Position
			//z.b. die erste Section des Kanal-Planers hat Position 0, die Second 1 usw.
			var viewType = 0
			var position = 0
			var keywordsDefault: List<String>? = null
			var genre: String? = null
			var category: String? = null
			var suppressDetach = false

			/**
			 * aus viewType, position und nameExtra zusammengesetzt
			 */
			var name: String? = null
			var nameExtra: String? = null
			var parallaxFeatureEnabled = false
			var forceReload = true
			var pageIdentifier: String? = null //Page id aus SMNG
			var pageUrl: String? = null //Url aus SMNG

			//für GAM
			var keywordsGAM: List<String>? = null

			//für WWA
			var keywordsWWA: List<String>? = null
			var matchTitleWWA = false
			var needMatchingTitle = false

			//für adition
			var containerWidth = -1

			//ein ViewGroup, das scrollen kann und auf dessen ScrollChanged-Events man ggf. in GAM reagieren soll
			//für WWA
			var scrollContainer: ViewGroup? = null

			//ein scrollContainer, zu dem es ein scrollChanged.Observable gibt...
			//	... wenn true, könnte man in GAM auf dörfige Weise auflaufen => hier sind nativeAds dann besonders gefragt
			//	... wenn false, wird das ScrollChanged.Observable nur intern in WWA zum Tracking verwendet
			var scrollContainerScrollListenerInUse = false
			var gamAdSizeOverrideWidth = -1
			var gamAdSizeOverrideHeight = -1

			//taboola
			var taboolaPageUrl: String? = null

			var intowowOptimizationRatio = 0.0

			// The String fields are compared with TextUtils.equals, so null equals null.
			// scrollContainer is compared by the view's own equality.
			override fun equals(other: Any?): Boolean
			{
				return if (this === other)
				{
					true
				} else if (other == null || javaClass != other.javaClass)
				{
					false
				} else
				{
					val settings = other as Settings
					viewType == settings.viewType &&
							position == settings.position &&
							suppressDetach == settings.suppressDetach &&
							parallaxFeatureEnabled == settings.parallaxFeatureEnabled &&
							forceReload == settings.forceReload &&
							matchTitleWWA == settings.matchTitleWWA &&
							needMatchingTitle == settings.needMatchingTitle &&
							containerWidth == settings.containerWidth &&
							isEqual(keywordsDefault, settings.keywordsDefault) &&
							isEqual(keywordsGAM, settings.keywordsGAM) &&
							isEqual(keywordsWWA, settings.keywordsWWA) &&
							TextUtils.equals(genre, settings.genre) &&
							TextUtils.equals(category, settings.category) &&
							TextUtils.equals(name, settings.name) &&
							TextUtils.equals(nameExtra, settings.nameExtra) &&
							TextUtils.equals(pageIdentifier, settings.pageIdentifier) &&
							TextUtils.equals(pageUrl, settings.pageUrl) &&
							scrollContainer == settings.scrollContainer &&
							scrollContainerScrollListenerInUse == settings.scrollContainerScrollListenerInUse &&
							gamAdSizeOverrideWidth == settings.gamAdSizeOverrideWidth &&
							gamAdSizeOverrideHeight == settings.gamAdSizeOverrideHeight &&
							taboolaPageUrl == settings.taboolaPageUrl &&
							intowowOptimizationRatio == settings.intowowOptimizationRatio
				}
			}

			// hashCode must stay consistent with equals: any field added to one has to be added to
			// the other. The field order differs from equals, which does not affect correctness.
			override fun hashCode(): Int
			{
				return Arrays.hashCode(
					arrayOf<Any?>(
						viewType,
						position,
						keywordsDefault,
						genre,
						category,
						suppressDetach,
						name,
						nameExtra,
						parallaxFeatureEnabled,
						forceReload,
						pageIdentifier,
						pageUrl,
						keywordsGAM,
						keywordsWWA,
						matchTitleWWA,
						needMatchingTitle,
						containerWidth,
						scrollContainer,
						scrollContainerScrollListenerInUse,
						gamAdSizeOverrideHeight,
						gamAdSizeOverrideWidth,
						taboolaPageUrl,
						intowowOptimizationRatio
					)
				)
			}
		}
	}

	/**
	 * The instance keeps the caller's Settings object, not a copy. The update methods below write
	 * into it, which changes its equals and hashCode results.
	 */
	val settings: Companion.Settings = settings

	fun updateKeywords(keywords: List<String>?)
	{
		settings.keywordsDefault = keywords
	}

	fun updateWWASettings(keywords: List<String>?, matchTitle: Boolean, needMatchTitle: Boolean)
	{
		settings.matchTitleWWA = matchTitle
		settings.needMatchingTitle = needMatchTitle
		settings.keywordsWWA = keywords
	}

	fun setScrollContainer(container: ViewGroup?, inUse: Boolean = false)
	{
		settings.scrollContainer = container
		settings.scrollContainerScrollListenerInUse = inUse
	}

	init
	{
		val name = StringBuilder("Banner")

		// Only the low 10 bits select the page type, and a combined value such as 3 matches no
		// case. For an unknown type, only an error is logged and no type segment is added, so the
		// name becomes Banner_<position>.
		when (settings.viewType and AdsFactory.VIEW_TYPE_MASK)
		{
			AdsFactory.VIEW_TYPE_GENERAL -> name.append("_General")
			AdsFactory.VIEW_TYPE_STICKY_FOOTER -> name.append("_StickyFooter")
			AdsFactory.VIEW_TYPE_PROGRAM -> name.append("_Program")
			AdsFactory.VIEW_TYPE_HIGHLIGHTS -> name.append("_Highlights")
			AdsFactory.VIEW_TYPE_OVERVIEW -> name.append("_Overview")
			AdsFactory.VIEW_TYPE_SEARCH -> name.append("_Search")
			AdsFactory.VIEW_TYPE_EMBEDDED_INTERSTITIAL -> name.append("_Interstitial")
			AdsFactory.VIEW_TYPE_TV_PLANER -> name.append("_TV-Planer")
			AdsFactory.VIEW_TYPE_DETAILS -> name.append("_Details")
			else ->
				Log.e(TAG, "Unknown view type found: ${settings.viewType}")
		}

		// For example, viewType 8, position 2 and nameExtra "top" give Banner_Details_2_top.
		name.append("_${settings.position}")

		if (!TextUtils.isEmpty(settings.nameExtra))
		{
			name.append("_${settings.nameExtra}")
		}

		// This overwrites any name the caller set. Changing viewType, position or nameExtra
		// afterwards does not rebuild the name.
		settings.name = name.toString()
	}
}
