/*
 * Adds traffic-labelling entries to the custom targeting Bundle of an Ad Manager ad request.
 * insertTrafficLabels first reads the billingKey entry already in that Bundle: "false" sets
 * billing to true, "true" sets it to false, and any other value removes every in2w key and
 * returns. Otherwise it builds base-36 codes for request type, ad format, device class and OS, and
 * crosses them with traffic segments and hour-of-day time slices. It then writes these labels into
 * the same Bundle, along with hashed ad unit, app, locale and size keys, privacy flags, request
 * counters and the top three header bids. Companion fields cache segments for an hour, the app-id
 * and locale keys, and per-process request counters, and every call shares them.
 */
package de.evlator.ads

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlin.random.Random

/**
 * Has no instance state; all behaviour lives in the companion object.
 */
internal class I2wUtils {

    /**
     * One parsed header bid. area is width times height of its size, or -1 when the size cannot be
     * parsed, and it only breaks price ties when sorting.
     */
    private data class HeaderBid(val bidder: String, val price: Double, val size: String, val area: Int)

    /**
     * The constructor is private, so only the companion's instances exist. code indexes
     * ybEncodeMap, so AppOpen encodes as "2", BannerOrNative as "3" and Others (35) as "z".
     */
    data class AdFormat private constructor(
        val code: Int,
        val adSizes: List<AdSize> = emptyList(),
        val hasNative: Boolean = false,
        val isFullScreen: Boolean = false,
    ) {
        companion object {
            /**
             * App-Open-Ads don't have a size.
             */
            @JvmStatic
            val AppOpen = AdFormat(2, isFullScreen = true)

            /**
             * Interstitial-Ads don't have a size.
             */
            val Interstitial = AdFormat(6, isFullScreen = true)

            /**
             * Rewarded-Ads don't have a size.
             */
            val Rewarded = AdFormat(8, isFullScreen = true)

            /**
             * Any kind of banner-ads with custom [adSizes].
             */
            fun BannerOrNative(adSizes: List<AdSize>, hasNative: Boolean) = AdFormat(3, adSizes, hasNative)

            /**
             * None of the above.
             */
            val Others = AdFormat(35)
        }
    }

    companion object {

        /**
         * Fixed offset in hours for the fallback zone, used only when tzName is not among the
         * device's available zone IDs.
         */
        private const val tzOffset = 1
        private const val tzName = "Europe/Berlin"

        /**
         * Incoming targeting key whose comma-separated, lowercased values decide whether labels
         * are written and in which mode.
         */
        private val billingKey = "intowow_optimized"
        /**
         * Set on the first getKey24 call, including the "-2" and "-1" results, so the manifest is
         * read once per process.
         */
        private var key24BaseCache: String? = null
        /**
         * Counts getKey32 calls across all ad units; key32CacheU counts them per lowercased ad
         * unit id.
         */
        private var key32CacheA: Int = 0
        private val key32CacheU: MutableMap<String, Int> = mutableMapOf()

        /**
         * Epoch milliseconds after which cachedSegments is recomputed; 0 forces computation on the
         * first non-billing call.
         */
        private var segmentsExpiry = 0L
        private var cachedSegments = emptyList<String>()

        /**
         * benchmarkValues is checked first, so a value holding both "false" and "true" sets
         * billing to true.
         */
        private val benchmarkValues = setOf("false")
        private val optimizationValues = setOf("true")

        /**
         * Keyed by "1_" plus the rt, ivf, dc and os codes. rt is always "3" and os always "1", so
         * "1_3211" means AppOpen on a phone. Combinations not listed produce no labels at all.
         */
        private val mobileAndroidMapping = mapOf(
            "1_3211" to "0u",
            "1_3221" to "0w",
            "1_3311" to "0y",
            "1_3321" to "10",
            "1_3611" to "12",
            "1_3621" to "14",
            "1_3811" to "16",
            "1_3821" to "18",
            "1_3z11" to "3u",
            "1_3z21" to "3w",
            "1_3711" to "4u",
            "1_3721" to "4w",
            "1_3231" to "4y",
            "1_3331" to "50",
            "1_3631" to "52",
            "1_3731" to "54",
            "1_3831" to "56",
            "1_3z31" to "58",
        )

        /**
         * Each option sums to 1000 and is matched against one random value in 1..1000, so the
         * first entry covers 90% of draws.
         */
        private val trafficSegmentRatiosOptions = listOf(
            listOf(900, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10),
            listOf(900, 20, 20, 20, 20, 20)
        )

        /**
         * Running sums, e.g. the second option becomes [900, 920, 940, 960, 980, 1000]; the last
         * sum is always 1000.
         */
        private val trafficSegmentRatiosOptionsCumulative by lazy {trafficSegmentRatiosOptions.map { it.fold(mutableListOf<Int>()) { acc, element -> acc.add(if (acc.isEmpty()) element else acc.last() + element); acc } }}

        /**
         * Base-36 digits; index n yields the digit for n, which the encoders use as
         * single-character codes.
         */
        private val ybEncodeMap = listOf(
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
            "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"
        )

        /**
         * Computed once, from the default locale at first use, so later locale changes are not
         * seen. For "en" and "US" it holds the length-and-hash keys of "en" and "en-US"; an empty
         * language gives ["-2"].
         */
        private val key26BaseCache by lazy {
            val locale = Locale.getDefault()
            val langCode: String = locale.language
            if (langCode.isEmpty())
                listOf("-2")
            else
                mutableListOf(langCode).let {
                    val country = locale.country
                    if (country.isNotEmpty())
                        it.add("$langCode-$country")
                    it
                }.map {
                    lengthAndHashKey(it)
                }
        }

        private val tz by lazy { if (tzName in TimeZone.getAvailableIDs()) TimeZone.getTimeZone(tzName) else SimpleTimeZone(tzOffset * 3600000, "TzOffset") }

        @JvmStatic
        fun insertTrafficLabels(context: Context, req: AdManagerAdRequest, ivf: AdFormat, adUnitID: String) {

            // A missing billingKey yields an empty list, which falls through to the removal
            // branch.
            val value = req.customTargeting.getString(billingKey)
                ?.let {
                    TextUtils.split(it, ",")
                        .map { value -> value.lowercase() }
                }
                ?: emptyList()

            val billing = when {
                value.any { it in benchmarkValues } -> true
                value.any { it in optimizationValues } -> false
                else -> {
                    // no billing configuration
                    for (key in listOf("in2w_key16", "in2w_key20", "in2w_key21", "in2w_key23", "in2w_key24", "in2w_key26", "in2w_key28", "in2w_key30", "in2w_key31", "in2w_key32",
                        "in2w_key34", "in2w_key35", "in2w_upa_price", "in2w_upa_price2", "in2w_upa_price3", "in2w_upa_bidder", "in2w_upa_bidder2", "in2w_upa_bidder3", "in2w_upa_size")) {
                        // Removes labels left by an earlier call on the same request, so a request
                        // without billing configuration carries none of them.
                        req.customTargeting.remove(key)
                    }
                    return
                }
            }

            // These four single-character codes are concatenated into buildLabels' lookup key.
            val rt = getRtEncoding()
            val currIvf = getIvfEncoding(ivf)
            val dc = getDcEncoding(context)
            val os = getOSEncoding()

            // sg is cached for an hour while rg is drawn anew per call; when billing is true both
            // are just "0".
            val sg = getCachedSegmentEncodings(billing)
            val rg = getRandomSegmentEncodings(billing)

            // The hour is read once so the time slices and in2w_key31 always agree.
            val hours = getHourInDay()
            val timeSlices = computeTimeSliceEncodings(hours)

            val labels = buildLabels(rt, currIvf, dc, os, sg, rg, timeSlices)
            val googleKeys = labels.first
            val unityKeys = labels.second

            // When billing is true in2w_key16 is written empty, while in2w_key20 still gets the
            // combined labels.
            req.customTargeting.putString("in2w_key16", if (billing) "" else TextUtils.join(",", googleKeys))
            req.customTargeting.putString("in2w_key20", TextUtils.join(",", unityKeys))
            req.customTargeting.putString("in2w_key21", hashRequestSizes(ivf, context) ?: "")
            req.customTargeting.putString("in2w_key23", getKey23(adUnitID))
            req.customTargeting.putString("in2w_key24", TextUtils.join(",", getKey24(context, billing)))
            req.customTargeting.putString("in2w_key26", TextUtils.join(",", getKey26(billing)))
            req.customTargeting.putString("in2w_key28", TextUtils.join(",", getKey28(context, billing)))
            req.customTargeting.putString("in2w_key30", getKey30())
            req.customTargeting.putString("in2w_key31", TextUtils.join(",", getKey31(hours, billing)))
            req.customTargeting.putString("in2w_key32", TextUtils.join(",", getKey32(adUnitID, billing)))
            req.customTargeting.putString("in2w_key34", getKey34())
            req.customTargeting.putString("in2w_key35", getKey35())
            // buildUpaTargeting reads hb_pb, hb_bidder and hb_size from this same Bundle before
            // its results are written back.
            for (h in buildUpaTargeting(req.customTargeting, billing))
                req.customTargeting.putString(h.key, h.value)
        }

        private fun buildLabels(
            rt: String,
            ivf: String,
            dc: String,
            os: String,
            sg: List<String>,
            rg: List<String>,
            timeSlices: List<String>
        ) : Pair<List<String>, List<String>> {

            // The mapping yields at most one code, so the loop below runs once or not at all.
            val rtData = mutableListOf<String>()
            val key = "1_$rt$ivf$dc$os"

            mobileAndroidMapping[key]?.let {
                rtData.add(it)
            }

            val googleKeys = mutableListOf<String>()
            val unityKeys = mutableListOf<String>()

            // Combine data elements
            for (rt in rtData) {
                // With rt "0u", rg ["1"] and slices ["e","s","y"], googleKeys gets "-0u" and
                // "0u1", and unityKeys gets "0u1e", "0u1s" and "0u1y".
                googleKeys.add("-$rt")

                // Combine with random groups and time slices
                for (r in rg) {
                    val rkey = rt + r
                    googleKeys.add(rkey)
                    for (slice in timeSlices) {
                        unityKeys.add(rkey + slice)
                    }
                }

                // Combine with segment groups and time slices (prefixed with "_")
                for (s in sg) {
                    val sKey = "_" + rt + s
                    googleKeys.add(sKey)
                    for (slice in timeSlices) {
                        unityKeys.add(sKey + slice)
                    }
                }
            }

            return googleKeys to unityKeys
        }

        /**
         * Hour 0..23 in tz, not in the device's zone.
         */
        private fun getHourInDay() = Calendar.getInstance(tz)[Calendar.HOUR_OF_DAY]

        /**
         * Hour, three-hour block and six-hour block map to indices 0..23, 24..31 and 32..35. Hour
         * 23 gives 23, 31 and 35, so ["n","v","z"], which stays inside the 36-entry map.
         */
        private fun computeTimeSliceEncodings(hours: Int): List<String> {
            val timeSliceValues = listOf(1 to 0, 3 to 24, 6 to 32)
            val result = mutableListOf<String>()

            for ((step, baseIndex) in timeSliceValues) {
                val index = hours / step
                val encodedValue = baseIndex + index
                result.add(ybEncodeMap[encodedValue])
            }
            return result
        }

        private fun getCachedSegmentEncodings(billing: Boolean): List<String> {
            if (billing)
                return listOf("0")

            val curr = Date().time
            // Refreshes at most once per hour; all non-billing requests in that hour share the
            // same segments.
            if (segmentsExpiry < curr) {
                cachedSegments = computeTrafficSegmentEncoding()
                segmentsExpiry = curr + 3600000
            }
            return cachedSegments
        }

        private fun getRandomSegmentEncodings(billing: Boolean): List<String> {
            if (billing)
                return listOf("0")

            return computeTrafficSegmentEncoding()
        }

        private fun computeTrafficSegmentEncoding(): List<String> {
            // Random value between 1 and 1000
            val randomValue = Random.nextInt(1, 1001)
            var offset = 2
            val result = mutableSetOf<String>()

            // Iterate through each of the cumulative ratios options
            for (numberGenerator in trafficSegmentRatiosOptionsCumulative) {
                // The last cumulative value is 1000, so a match is always found for a draw in
                // 1..1000.
                val index = numberGenerator.indexOfFirst { it >= randomValue }.coerceAtLeast(0) // Find the segment index
                // A draw of at most 900 gives "1" for every option. Otherwise the codes are
                // "2".."b" for the first option and "c".."g" for the second. A draw of 905 gives
                // ["2","c"], and 500 gives just "1" because result is a set.
                val segment = if (index == 0) ybEncodeMap[1] else ybEncodeMap[index + offset - 1] // Encode segment
                result.add(segment)
                // Moves the offset past this option's non-zero slots, from 2 to 12 after the first
                // option.
                offset += numberGenerator.size - 1
            }

            // With a 30% chance, replace the segment "1" if it is present
            if (result.contains("1") && Random.nextDouble() < 0.3) {
                result.remove("1")
                // Index 33 encodes as "x".
                result.add(ybEncodeMap[33]) // Add replacement segment
            }
            return result.toList() // Return final segments
        }

        private fun getRtEncoding() = ybEncodeMap[3]

        private fun getIvfEncoding(format: AdFormat) = ybEncodeMap[format.code]

        private fun getOSEncoding() = ybEncodeMap[1]

        /**
         * TV (leanback) is "3", tablet "2", otherwise "1"; TV is checked before screen width.
         */
        private fun getDcEncoding(ctx: Context) = ybEncodeMap[if (ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) 3 else if (isTablet(ctx)) 2 else 1]

        /**
         * Uses the smallest width in dp, so orientation does not change the result.
         */
        private fun isTablet(ctx: Context) = ctx.resources.configuration.smallestScreenWidthDp >= 600

        /**
         * Create hash of all used ad sizes.
         * @param format Ad format with its sizes.
         * @param ctx Context, used if the format is full-screen.
         * @return Hash of all sizes, or null if there are none.
         */
        private fun hashRequestSizes(format: AdFormat, ctx: Context): String? {
            val sizes = format.adSizes.let {
                if (format.isFullScreen) {
                    // Full-screen formats ignore adSizes and use one assumed size, swapped for
                    // landscape.
                    val size = if (isTablet(ctx)) AdSize(767, 1024) else AdSize(320, 480)
                    listOf(if (ctx.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) size else AdSize(size.height, size.width))
                } else {
                    it
                }
            }

            // Fluid sizes become "fluid" and the others become "WxH".
            val sizeSet = sizes.fold(mutableListOf<String>(), { acc, elm ->
                if (elm.isFluid)
                    acc += "fluid"
                else
                    acc += "${elm.width}x${elm.height}"
                acc
            }).toMutableList()

            if (format.hasNative) {
                sizeSet += "custom rendering"
            }

            // Only a non-full-screen format with no sizes and no native returns null, which the
            // caller writes as "".
            if (sizeSet.isEmpty())
                return null

            // Sorting makes the hash independent of the order of adSizes.
            sizeSet.sort()

            val vals = mutableListOf<String>()
            // fluid sizes do not count for the size bounds
            sizes.filterNot { it.isFluid }.run {
                // With only fluid or native entries the bounds fall back to 100000 and 1. For
                // 320x50 and 300x250 the hashed text is "300x250,320x50,300,320,50,250,2".
                vals += (minOfOrNull { it.width } ?: 100000).coerceAtMost(100000).toString()
                vals += (maxOfOrNull { it.width } ?: 1).coerceAtLeast(1).toString()
                vals += (minOfOrNull { it.height } ?: 100000).coerceAtMost(100000).toString()
                vals += (maxOfOrNull { it.height } ?: 1).coerceAtLeast(1).toString()
            }
            vals += sizeSet.size.toString()

            return hashString(sizeSet.plus(vals).joinToString(","))
        }

        /**
         * 32-bit arithmetic wraps on overflow; the final value is printed as unsigned decimal,
         * 0..4294967295, and empty input gives "0".
         */
        private fun hashString(k: String): String {
            if (k.isEmpty())
                return "0"

            var h = 0x12345678
            for (i in k.indices) {
                h = h xor ((h shl 5) + (h shr 2) + k[i].code)
            }

            // read the 32 bits as unsigned value
            val l = h.toLong()
            return if (l < 0) (l + 4294967296L).toString() else l.toString()
        }

        /**
         * The length is that of k as given, while the hash is of its lowercased form.
         */
        private fun lengthAndHashKey(k: String) =
            "${k.length}_${hashString(k.lowercase())}"

        /**
         * When billing is false each value is followed by an "o_" copy: ["a","b"] becomes
         * ["a","b","o_a","o_b"].
         */
        private fun prefixOptimizedValues(vs: List<String>, billing: Boolean): List<String> {
            val result = vs.toMutableList()
            if (!billing) {
                result.addAll(result.map { "o_$it" })
            }
            return result
        }

        /**
         * padLeftZeros(7, 2) gives "07"; longer numbers are left unchanged.
         */
        private fun padLeftZeros(i: Int, z: Int) = "$i".let { if (z > it.length) "0".repeat(z-it.length) + it else it }

        /**
         * Callers pass only positive values; 4096 gives "35s" (3·1296 + 5·36 + 28).
         */
        private fun toBase36(i: Int): String {
            if (i == 0)
                return "0"
            var n = i
            var value = ""
            while (n > 0) {
                value = ybEncodeMap[n % 36] + value
                n /= 36
            }
            return value
        }

        /**
         * 7 gives "7", 25 gives "20-29", and 100 or more gives "100-".
         */
        private fun sizeBucketLabel(i: Int): String {
            return if (i >= 100)
                "100-"
            else if (i >= 10)
                (i / 10).let { "$it" + "0-" + "$it" + "9" }
            else "$i"
        }

        /**
         * Returns the length of the id, "_" and the hash of the lower-cased id, or "-2" for an empty id.
         * @param adUnitId Ad unit id.
         */
        private fun getKey23(adUnitId: String): String {
            if (adUnitId.isEmpty())
                return "-2"

            return lengthAndHashKey(adUnitId)
        }

        private fun getKey24(ctx: Context, billing: Boolean): List<String> {
            // On API 33 and up the ApplicationInfoFlags overload is required; older levels use the
            // int-flag overload.
            val appId = key24BaseCache ?: run {
                try {
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
                        else ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA))
                        .metaData
                        .getString("com.google.android.gms.ads.APPLICATION_ID")
                        ?.let { if (it.isEmpty()) null else lengthAndHashKey(it) + "_a" }
                        ?: "-2" // no key present in manifest or is empty
                } catch (err: Exception) {
                    // any error, e.g. missing meta data
                    "-1"
                }
            }.also {
                key24BaseCache = it
            }

            return prefixOptimizedValues(listOf(appId), billing)
        }

        private fun getKey26(billing: Boolean) = prefixOptimizedValues(key26BaseCache, billing)

        private fun getKey28(ctx: Context, billing: Boolean): List<String> {
            val pconfig = MobileAds.getRequestConfiguration()
            val result = mutableListOf<String>()

            // The child, consent, 64, cookie, rdp and rating values are distinct bits, so the OR
            // in bitmask keeps every choice recoverable.
            val child = when (pconfig.tagForChildDirectedTreatment) {
                RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE -> 4
                RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE -> 2
                else -> 1
            }
            result += toBase36(child)

            val consent = when (pconfig.tagForUnderAgeOfConsent) {
                RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE -> 32
                RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE -> 16
                else -> 8
            }
            result += toBase36(consent)

            var bitmask = child or consent or 64

            // The cookie value is listed only when its preference is 0; a missing preference
            // counts as 1 (256). The rdp value below is listed only when gad_rdp is 1.
            val cookie = ctx.getSharedPreferences("${ctx.packageName}_preferences", Context.MODE_PRIVATE).getInt("gad_has_consent_for_cookies", 1) == 0
            val cvalue = if (cookie) 512 else 256
            if (cookie)
                result += toBase36(cvalue)
            bitmask = bitmask or cvalue

            val rdp = ctx.getSharedPreferences("${ctx.packageName}_preferences", Context.MODE_PRIVATE).getInt("gad_rdp", 0) == 1
            val rvalue = if (rdp) 2048 else 1024
            if (rdp)
                result += toBase36(rvalue)
            bitmask = bitmask or rvalue

            val rating = when (pconfig.maxAdContentRating) {
                RequestConfiguration.MAX_AD_CONTENT_RATING_MA -> 8192
                RequestConfiguration.MAX_AD_CONTENT_RATING_T -> 16384
                RequestConfiguration.MAX_AD_CONTENT_RATING_PG -> 32768
                RequestConfiguration.MAX_AD_CONTENT_RATING_G -> 65536
                else -> 4096
            }
            result += toBase36(rating)
            bitmask = bitmask or rating

            // With every setting unspecified and no preferences, result is ["1","8","35s","47d"],
            // since the bitmask is 5449.
            result += toBase36(bitmask)
            return prefixOptimizedValues(result, billing)
        }

        /**
         * Random two-digit value from "01" to "20" per request.
         */
        private fun getKey30() = padLeftZeros(Random.nextInt(1, 21), 2)

        private fun getKey31(hours: Int, billing: Boolean) = prefixOptimizedValues(listOf(padLeftZeros(hours, 2)), billing)

        private fun getKey32(adUnitId: String, billing: Boolean): List<String> {
            // Post-increment, so the first call in the process gets 0. The third request overall,
            // if it is the first for this unit, yields "a2" and "u0".
            val key32A = key32CacheA++
            val key32U = key32CacheU[adUnitId.lowercase()] ?: 0
            key32CacheU[adUnitId.lowercase()] = key32U + 1
            return prefixOptimizedValues(listOf("a${sizeBucketLabel(key32A)}", "u${sizeBucketLabel(key32U)}"), billing)
        }

        private fun getKey34() = "a14"

        private fun getKey35() = "c4vc"

        /**
         * Returns cents rounded down to the bucket step: 2.345 gives 234, 13.47 gives 1345, 57.8
         * gives 5750, and 100.5 or anything of at least 101 gives 10000.
         */
        private fun bucketPrice(p: Double) : Int {
            // The small addend keeps values such as 0.29·100 = 28.99… from dropping a cent.
            fun toCents(p: Double) = (100 * p + 0.0001).toInt()

            val buckets = listOf(
                Triple(0.0, 10.0, 0.01),
                Triple(10.0, 20.0, 0.05),
                Triple(20.0, 100.0, 0.50),
                Triple(100.0, 101.0, 1.00)
            )

            // For negative values the value itself is returned.
            if (p < 0)
                // Negative prices are truncated to whole units, not converted to cents.
                return p.toInt()

            val pcent = toCents(p)

            for (bucket in buckets) {
                val lowcent = toCents(bucket.first)
                val upcent = toCents(bucket.second)
                val stepcent = toCents(bucket.third)

                if (lowcent <= pcent && pcent < upcent) {
                    val k = (pcent - lowcent) / stepcent
                    return lowcent + stepcent * k
                }
            }

            // global bucket if p>=101
            return toCents(buckets.last().first)
        }

        private fun parsePrice(p: String): Double {
            // A non-numeric hb_pb entry throws NumberFormatException, which leaves
            // insertTrafficLabels.
            return p.toDouble()
        }

        /**
         * "336x280" gives 94080; null, "fluid" or any unparsable text gives -1.
         */
        private fun parseAreaFromSize(s: String?): Int {
            // Parse size as product of width and height or use filler value in case of any error.
            // Size looks like "336x280".
            s?.split('x')
                ?.takeIf { it.size == 2 }
                ?.let {
                    try { return it[0].toInt() * it[1].toInt() } catch (e: Exception) { }
                }
            return -1
        }

        /**
         * Finds the first three header bids and returns the targeting values for their price and bidder
         * and for the size of the best bid.
         * If a header bid is missing, e.g. if there are less than three bids,
         * then the corresponding values are "nobidder" and "-1".
         */
        private fun buildUpaTargeting(customTargeting: Bundle, billing: Boolean): Map<String, String> {
            // parse bidders
            var bids = customTargeting.getString("hb_pb")
                ?.split(',')
                ?.let { prices ->
                    // Each comma-separated entry of hb_pb is one bid. Bidder and size are taken
                    // from the same position in hb_bidder and hb_size.
                    val bidders = customTargeting.getString("hb_bidder")?.split(',')
                    // Missing positions default to "hb_pb_unknown" and "-1"; sizes are prefixed
                    // with "p", e.g. "p300x250".
                    val sizes = customTargeting.getString("hb_size")?.split(',')
                    prices.mapIndexed { idx, it ->
                        HeaderBid(
                            bidder = bidders?.getOrNull(idx) ?: "hb_pb_unknown",
                            price = parsePrice(it),
                            size = sizes?.getOrNull(idx)?.let { s -> "p$s" } ?: "-1",
                            area = parseAreaFromSize(sizes?.getOrNull(idx)))
                    }
                } ?: emptyList()

            // Sort bidders with descending price, then descending size area, then ascending bidder name.
            // Does not depend on bid order from customTargeting.
            bids = bids.sortedWith(compareByDescending<HeaderBid>{ it.price }.thenByDescending{ it.area }.thenBy{ it.bidder })

            // generate output elements

            val result: MutableMap<String, String> =  mutableMapOf()

            // Three slots with key suffixes "", "2" and "3"; slots without a bid get "nobidder"
            // and "-1". Prices are written in cents from bucketPrice.
            for (i in 0..2) {
                var key = if (i > 0) "${i+1}" else ""
                var b = if (i < bids.size) bids[i].bidder else "nobidder"
                var p = if (i < bids.size) bucketPrice(bids[i].price).toString() else "-1"
                var s = if (i < bids.size) bids[i].size else "-1"

                result += "in2w_upa_price$key" to prefixOptimizedValues(listOf(p), billing).joinToString(",")
                result += "in2w_upa_bidder$key" to prefixOptimizedValues(listOf(b), billing).joinToString(",")

                // Only the best bid's size is written.
                if (i == 0) {
                    result += "in2w_upa_size$key" to prefixOptimizedValues(listOf(s), billing).joinToString(",")
                }
            }

            return result
        }
    }
}
