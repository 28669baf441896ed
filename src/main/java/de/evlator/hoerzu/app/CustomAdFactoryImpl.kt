/*
 * Builds horizontally scrolling recipe ad views and fills them from JSON fetched for each ad id
 * and data URL. createAd inflates the view and calls getData, which answers from the one-hour
 * cache in adDataMap or shares one CustomAdTask per ad id and URL among the waiting callbacks. On
 * success the task stores its parsed recipes through addData and then notifies its callbacks,
 * which read the cache into the view's adapter. The cache, the running tasks and the created views
 * live in the companion object, so every factory instance shares them.
 */
package de.evlator.hoerzu.app

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.lorvanix.hoerzu.R
import de.evlator.ads.CustomAdSettings
import de.evlator.ads.ICustomAdFactory
import de.evlator.app.ContextProvider
import de.evlator.gong.model.AbstractAppConfig
import de.evlator.hoerzu.model.CustomAdRecyclerAdapter
import de.evlator.httpx.HttpClientJsonReaderTask
import de.evlator.httpx.HttpClientTask
import de.evlator.jsonx.JsonReader
import de.evlator.model.EatClubRecipe
import de.evlator.model.EatClubRecipeExternalData
import de.evlator.ui.IRequestSlideListener
import androidx.recyclerview.widget.LinearSnapHelper

import java.lang.ref.WeakReference
import java.net.URL

class CustomAdFactoryImpl : ICustomAdFactory {
    companion object {
        private const val TAG = "CustomAdFactoryImpl"
        private const val DEBUG = false

        /**
         * As a data class with only adId in its constructor, its equality, hashCode and toString
         * depend on adId alone; the recipes, the URL and the fetch time are plain mutable fields.
         */
        data class AdData(
            val adId: String,
        ) {
            var adData: List<EatClubRecipe>? = null
            var dataUrl: String? = null
            /**
             * Milliseconds when the data was built; getData drops the entry once time plus
             * LIFE_TIME is earlier than now.
             */
            var time: Long = 0L
        }

        /**
         * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
         */
        private const val LIFE_TIME: Long = 1000L * 60L * 60L

        /**
         * Keyed by ad id only, so two settings with the same ad id but different data URLs share
         * one entry, the one stored last.
         */
        val adDataMap = HashMap<String, AdData>()

        /**
         * Tasks currently running; a task removes itself when it finishes or fails.
         */
        private val taskList: MutableList<CustomAdTask> = ArrayList()

        /**
         * Weak references, so a listed view can still be garbage collected.
         */
        private val customAdList: MutableList<WeakReference<View>> = ArrayList()

        /**
         * Writes only when DEBUG is true, at error level, and turns a null message into an empty
         * string.
         */
        fun logMe(message: String?) {
            if (DEBUG) {
                Log.e(TAG, message ?: "")
            }
        }

        @Synchronized
        private fun getTask(adId: String, url: String): CustomAdTask? {
            for (task in taskList) {
                if (url == task.dataUrl && adId == task.adId) {
                    return task
                }
            }
            return null
        }

        @Synchronized
        private fun getTaskById(adId: String): CustomAdTask? {
            for (task in taskList) {
                if (adId == task.adId) {
                    return task
                }
            }
            return null
        }

        /**
         * Serves cached data through the callback at once; otherwise joins a running task for the
         * same ad id and URL or starts a new one, so each pair is fetched once at a time.
         */
        @Synchronized
        private fun getData(adId: String, url: String, callback: ITaskCallback? = null) {
            logMe("getData for adId = $adId and url = $url")
            // The whole call holds the companion lock through @Synchronized; the cache check also
            // locks adDataMap, which addData locks too.
            synchronized(adDataMap) {
                val now = System.currentTimeMillis()
                var adData = adDataMap[adId]
                // Example: data stamped at 1,000 is served until now passes 3,601,000; after that
                // it is removed and fetched again.
                if (adData != null && adData.time + LIFE_TIME < now) {
                    logMe("data to old, remove")
                    adDataMap.remove(adId)
                    adData = null
                }
                if (adData != null) {
                    logMe("data found")
                    // A cache hit calls onFinished on the caller's thread, before getData returns.
                    callback?.onFinished()
                    return
                }
            }
            logMe("try request data")
            synchronized(taskList) {
                var taskRunning: CustomAdTask? = null
                // Running tasks are matched by URL and ad id, so data is stored under every ad id
                // that asks for it.
                getTask(adId, url)?.let {
                    it.addCallback(callback)
                    taskRunning = it
                }
                if (taskRunning == null) {
                    logMe("create task for adId = $adId and url = $url")
                    val task = CustomAdTask(adId, url, callback)
                    taskList.add(task)
                    // A joined task is not started again; only the newly created one is executed.
                    task.execute(3)
                } else {
                    logMe("there is already a task for this url running, add callback and skip")
                }
            }
        }

        @Synchronized
        private fun addData(data: AdData) {
            logMe("add data: ${data.adId}, ${data.dataUrl}")
            synchronized(adDataMap) {
                adDataMap[data.adId] = data
            }
        }

        /**
         * onFinished means adDataMap now holds data for the ad id; onFailed means the fetch
         * failed.
         */
        interface ITaskCallback {
            fun onFinished()
            fun onFailed()
        }

        /**
         * One fetch of dataUrl for adId, shared by every callback registered while it runs.
         */
        class CustomAdTask(
            internal val adId: String,
            internal val dataUrl: String,
            callback: ITaskCallback? = null,
        ) : HttpClientJsonReaderTask() {

            /**
             * Set only at the end of a fully parsed response; while it is null, onFinish takes the
             * failure path.
             */
            private var adData: AdData? = null
            private var isProcessingError: Boolean = false
            /**
             * Callbacks are held until the task ends and are then cleared.
             */
            private val callbacks = ArrayList<ITaskCallback>()

            // evaluated once when the task is created
            val isError: Boolean = (state == HttpClientTask.STATE_ERROR) || isProcessingError
            val isDone: Boolean = state >= HttpClientTask.STATE_CANCELLED

            init {
                callback?.let {
                    callbacks.add(it)
                    logMe("taskInit with callback = ${it.hashCode()} for adId = $adId and url = $dataUrl, callbackCount = ${callbacks.size}")
                }
            }

            /**
             * A null callback is ignored. The same callback added twice is called twice.
             */
            fun addCallback(callback: ITaskCallback?) {
                callback?.let {
                    callbacks.add(it)
                    logMe("addCallback ${it.hashCode()} for adId = $adId and url = $dataUrl, callbackCount = ${callbacks.size}")
                }
            }

            override fun onProcess(reader: JsonReader) {
                logMe("onProcess for adId = $adId and url = $dataUrl")
                // A body that is not a JSON object leaves adData null, which onFinish turns into a
                // failure.
                if (!reader.optBeginObject()) {
                    isProcessingError = true
                    return
                }
                val recipes = ArrayList<EatClubRecipe>()
                // Each recipe takes the imageServer value read most recently, so only recipes that
                // come after the imageServer key get it.
                var lastImageServer: String? = null
                while (reader.hasNext()) {
                    val name: String? = reader.nextName()
                    if (name == "imageServer") {
                        lastImageServer = reader.optString()
                    } else if (name == "recipes") {
                        if (!reader.optBeginArray()) {
                            // If recipes is not an array, the method returns at once and adData
                            // stays null, so the task fails.
                            return
                        }
                        while (reader.hasNext()) {
                            try {
                                val recipe = EatClubRecipe.fromReader(reader)
                                if (recipe != null) {
                                    recipes.add(recipe)
                                    recipe.imageServer = lastImageServer
                                    // Appends two path segments to the image server: twice the row
                                    // size dimension in pixels, then the recipe id with _1.webp. A
                                    // row size of 60 and id 42 give the segments 120 and
                                    // 42_1.webp.
                                    recipe.imageUrl = Uri.parse(lastImageServer)
                                        .buildUpon()
                                        .appendPath("${ContextProvider.getAnyContext().resources.getDimensionPixelOffset(R.dimen.bc_list_row_size) * 2}")
                                        .appendPath("${recipe.id}_1.webp")
                                        .toString()
                                }
                            } catch (exception: Throwable) {
                                // An exception while reading or decorating a recipe is printed,
                                // and the loop goes on with the next element.
                                exception.printStackTrace()
                            }
                        }
                        reader.endArray()
                    } else {
                        // Keys other than imageServer and recipes are skipped.
                        reader.skipValue()
                    }
                }
                reader.endObject()
                // Date-based overrides configured for this ad id replace recipe content wherever
                // getOverrideForDate finds a match; recipes without a date stay as parsed.
                AbstractAppConfig.getOverridesForCustomAdById(adId)?.let { overrides ->
                    for (recipe in recipes) {
                        recipe.date?.let { date ->
                            val override = EatClubRecipeExternalData.getOverrideForDate(date, overrides)
                            if (override != null) {
                                recipe.overrideWith(override)
                            }
                        }
                    }
                }
                adData = AdData(
                    adId = adId,
                ).apply {
                    this.adData = recipes
                    // This stamp is what getData compares against LIFE_TIME.
                    this.time = System.currentTimeMillis()
                    this.dataUrl = this@CustomAdTask.dataUrl
                }
            }

            override fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
                logMe("onFailure for adId = $adId and url = $dataUrl")
                // Because the task is removed here, the next getData for this pair finds nothing
                // cached or running and starts a fresh request.
                taskList.remove(this)
                triggerFailed()
            }

            override fun onFinish() {
                logMe("onFinish for adId = $adId and url = $dataUrl")
                // The data is stored before the callbacks run, because the callbacks in createAd
                // read it back from adDataMap.
                if (!isError && adData != null) {
                    taskList.remove(this)
                    adData?.let { addData(it) }
                    triggerFinished()
                } else {
                    // An error or missing data goes through onFailure with zero codes, which
                    // removes the task and calls onFailed.
                    onFailure(0, 0, null)
                }
            }

            private fun triggerFinished() {
                logMe("triggerFinished for adId = $adId and url = $dataUrl, callbackCount = ${callbacks.size}")
                // The list is walked backwards, so callbacks run newest first; clearing it
                // afterwards means this task notifies each registration at most once.
                for (i in callbacks.indices.reversed()) {
                    val callback = callbacks[i]
                    logMe("inform callback $callback")
                    callback.onFinished()
                }
                callbacks.clear()
            }

            private fun triggerFailed() {
                for (i in callbacks.indices.reversed()) {
                    // Same order and clearing as triggerFinished, but calling onFailed.
                    callbacks[i].onFailed()
                }
                callbacks.clear()
            }

            /**
             * Each read builds a new URL from dataUrl.
             */
            override val url: URL
                get() = URL(dataUrl)
        }
    }

    /**
     * Returns null when the ad id or data URL is null or blank, or when the container is not a
     * RecyclerView; otherwise it returns the view at once and fills it when getData reports back.
     */
    override fun createAd(ctx: Context, settings: CustomAdSettings): View? {
        logMe("createAd")
        val adId = settings.adId
        if (adId.isNullOrBlank()) {
            return null
        }
        val dataUrl = settings.dataUrl
        if (dataUrl.isNullOrBlank()) {
            return null
        }
        val view = LayoutInflater.from(ctx).inflate(R.layout.custom_ad_horizontal_recycler_view, null, false)
        // custom_ad_horizontal_recycler_view.xml
        val recyclerView = view.findViewById<View>(R.id.custom_ad_container)
        if (recyclerView is RecyclerView) {

            val adapter = CustomAdRecyclerAdapter().apply {
                // A slide request moves one item past the first visible one if such an item
                // exists. With first visible position 2, four items scroll to 3, while three items
                // do nothing.
                requestSlideListener = IRequestSlideListener {
                    val layoutMgr = recyclerView.layoutManager
                    if (layoutMgr is LinearLayoutManager) {
                        val currentPosition = layoutMgr.findFirstVisibleItemPosition()
                        if (itemCount > currentPosition + 1) {
                            recyclerView.smoothScrollToPosition(currentPosition + 1)
                        }
                    }
                }
            }
            recyclerView.adapter = adapter
            // Makes scrolling settle with the item nearest the center snapped into place.
            LinearSnapHelper().attachToRecyclerView(recyclerView)
            // Get Data
            val myAdId = adId
            val myDataUrl = dataUrl!!

            // On a cache hit this callback runs before getData returns, so the adapter may already
            // hold data when the view is returned.
            CustomAdFactoryImpl.getData(myAdId, myDataUrl, object: ITaskCallback {
                override fun onFinished() {
                    logMe("getData finished")
                    // settings.adId equals myAdId, the key the task stored the data under.
                    val data = adDataMap[settings.adId]
                    if (data != null) {
                        (recyclerView.adapter as? CustomAdRecyclerAdapter)?.setData(data.adData)
                    }
                }
                // A failed fetch hands null to the adapter.
                override fun onFailed() {
                    logMe("getData failed")
                    (recyclerView.adapter as? CustomAdRecyclerAdapter)?.setData(null)
                }
            })
            customAdList.add(WeakReference(view))
            return view
        }
        return null
    }

    /**
     * Removes the first entry whose still-reachable view equals adView; entries whose views were
     * collected stay in the list. The loop stops right after removing, so the shifted indices are
     * never read.
     */
    override fun onDestroy(adView: View?) {
        logMe("onDestroy")
        if (adView != null) {
            for (i in 0 until customAdList.size) {
                val ad = customAdList[i].get()
                if (ad != null) {
                    if (adView == ad) {
                        customAdList.removeAt(i)
                        break
                    }
                }
            }
        }
    }

    /**
     * onPause, onRefresh and onResume only call logMe, which writes nothing while DEBUG is false.
     */
    override fun onPause(adView: View?) {
        logMe("onPause")
    }

    override fun onRefresh(ctx: Context, adView: View?) {
        logMe("onRefresh")
    }

    override fun onResume(adView: View?) {
        logMe("onResume")
    }
}
