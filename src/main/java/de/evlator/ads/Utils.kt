/*
 * Static helpers for the ad providers: recursive search of a view tree by class, opening links in
 * another app, finding the current process name, and lenient reads of JSON configuration values.
 * The getInherit* functions walk several JSONObjects in order. Each later object that holds the
 * key overrides the result so far, and the per-object conversion goes to the matching opt* reader,
 * which accepts strings, numbers or booleans and falls back to the running value. getExtraData and
 * setExtraData handle only AdsContainer and AdsSharedView.
 */
package de.evlator.ads

import android.app.ActivityManager
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Browser
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import org.json.JSONObject
import java.util.LinkedList

@Suppress("WeakerAccess")
object Utils {
    /**
     * Searches recursively for a view of type T and returns the first one found.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> findViewByClass(root: View?, cls: Class<T>): T? {
        // isInstance(null) is false, so a null root gets null. The search is depth-first and
        // pre-order: the root is tested first, then each child in index order, so the match
        // returned is the earliest one in that order.
        if (cls.isInstance(root))
            return root as T?

        if (root is ViewGroup) {
            val group = root as ViewGroup?
            val count = group!!.childCount
            for (i in 0 until count) {
                val type = findViewByClass(group.getChildAt(i), cls)
                if (type != null)
                    return type
            }
        }
        return null
    }

    /**
     * Searches recursively for all views of type T.
     */
    @JvmStatic
    fun <T> findViewsByClass(root: View?, cls: Class<T>): Collection<T> {
        // The private overload fills this collection in the same pre-order as findViewByClass.
        val result = LinkedList<T>()
        findViewsByClass(root, cls, result)
        return result
    }

    /**
     * Once a view matches, its children are not searched. Matches nested inside a matching
     * ViewGroup are therefore not collected.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> findViewsByClass(root: View?, cls: Class<T>, result: MutableCollection<T>) {
        if (cls.isInstance(root)) {
            result.add(root as T)
            return
        }

        if (root is ViewGroup) {
            val group = root as ViewGroup?
            val count = group!!.childCount
            for (i in 0 until count) {
                findViewsByClass(group.getChildAt(i), cls, result)
            }
        }
    }

    /**
     * Uses the identity hash as hex, so an overridden hashCode has no effect. It returns "NO
     * OBJECT" for null.
     */
    @JvmStatic
    fun getIdentityFromObject(obj: Any?): String {
        return if (obj != null) {
            Integer.toHexString(System.identityHashCode(obj))
        } else "NO OBJECT"
    }

    /**
     * Does nothing for a null or empty url. Otherwise it starts an ACTION_VIEW intent tagged with
     * this app's package name as the browser application id.
     */
    @JvmStatic
    fun onLinkClicked(context: Context, url: String?) {
        if (!url.isNullOrEmpty())
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.packageName)
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // Picks the localized message, then the plain message, then "NULL", so Log.e
                // always gets a non-null text. A short toast then tells the user that no matching
                // app was found.
                val message = if (!e.localizedMessage.isNullOrEmpty()) e.localizedMessage else if (!e.message.isNullOrEmpty()) e.message else "NULL"

                Log.e(context.javaClass.simpleName, message)
                Toast.makeText(context, "Es konnte keine passende App gefunden werden.", Toast.LENGTH_SHORT).show()
            }
    }

    @JvmStatic
    fun getProcessName(context: Application): String? {
        // From API 28 the static Application.getProcessName is used. Older versions search
        // runningAppProcesses for this pid and give null when no entry matches.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (processInfo in manager.runningAppProcesses) {
                if (processInfo.pid == Process.myPid()) {
                    return processInfo.processName
                }
            }
            null
        }
    }

    /**
     * Returns the first argument that is neither null nor empty. For example, ("", null, "a")
     * gives "a", and all empty gives null.
     */
    fun <T : CharSequence?> selectNotEmpty(vararg strings: T): T? {
        for (str in strings)
            if (str != null && str.isNotEmpty())
                return str

        return null
    }

    @JvmStatic
    fun getInheritBoolean(property: String, defaultValue: Boolean, vararg objects: JSONObject?): Boolean {
        var result = defaultValue
        for (obj in objects)
            if (obj?.has(property) == true)
                result = optBoolean(obj, property, result)

        return result
    }

    @JvmStatic
    fun optBoolean(o: JSONObject, key: String, defaultValue: Boolean): Boolean {
        if (o.has(key)) {
            val obj = o.opt(key)

            when {
                obj is Boolean -> return obj
                Boolean::class.java.isInstance(obj) -> return Boolean::class.java.cast(obj)
                obj is String -> {
                    if (obj.equals("false", ignoreCase = true)) return false
                    if (obj.equals("true", ignoreCase = true)) return true

                    val result = try {
                        Integer.parseInt(obj)
                    } catch (e: NumberFormatException) {
                        null
                    }

                    if (result != null) return result != 0
                }
            }

            if (obj is Number) return obj.toInt() != 0
        }
        return defaultValue
    }

    @JvmStatic
    fun getInheritString(property: String, vararg objects: JSONObject?): String? {
        var result: String? = null
        for (obj in objects)
            if (obj?.has(property) == true)
                result = optString(obj, property)

        return result
    }

    @JvmStatic
    fun getInheritInt(property: String, defaultValue: Int, vararg objects: JSONObject?): Int {
        var result = defaultValue
        for (obj in objects)
            if (obj?.has(property) == true)
                result = optInt(obj, property, result)

        return result
    }

    @JvmStatic
    fun getInheritDouble(property: String, defaultValue: Double, vararg objects: JSONObject?): Double {
        var result = defaultValue
        for (obj in objects)
            if (obj?.has(property) == true)
                result = optDouble(obj, property, result)

        return result
    }

    @JvmStatic
    fun optString(obj: JSONObject, property: String): String? {
        if (obj.has(property)) {
            val value = obj.opt(property)

            when {
                value is String -> return if (value.isEmpty()) null else value.intern()
                value != null && value !== JSONObject.NULL -> {
                    val string = value.toString()
                    if (string.isNotEmpty()) return string.intern()
                }
            }
        }
        return null
    }

    @JvmStatic
    fun optInt(obj: JSONObject, key: String, defaultValue: Int): Int {
        if (obj.has(key)) {
            val value = obj.opt(key)
            when {
                value == null || value === JSONObject.NULL -> return defaultValue
                value is String -> return try {
                    Integer.parseInt(value)
                } catch (e: NumberFormatException) {
                    defaultValue
                }
                Integer.TYPE.isAssignableFrom(value::class.java) -> return Integer.TYPE.cast(value)
                Integer.TYPE.isAssignableFrom(value::class.java) -> return Integer.TYPE.cast(value)
                value is Number -> return value.toInt()
            }
        }
        return defaultValue
    }

    @JvmStatic
    fun optDouble(obj: JSONObject, key: String, defaultValue: Double): Double {
        if (obj.has(key)) {
            val value = obj.opt(key)

            when {
                value == null || value === JSONObject.NULL -> return defaultValue
                value is String -> return try {
                    java.lang.Double.parseDouble(value)
                } catch (e: NumberFormatException) {
                    defaultValue
                }
                java.lang.Double.TYPE.isAssignableFrom(value::class.java) -> return java.lang.Double.TYPE.cast(value)
                java.lang.Double.TYPE.isAssignableFrom(value::class.java) -> return java.lang.Double.TYPE.cast(value)
                value is Number -> return value.toDouble()
            }
        }
        return defaultValue
    }

    @JvmStatic
    fun setSoftwareLayer(v: View) {
        // Switches this view to a software layer instead of hardware rendering.
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    @JvmStatic
    fun getExtraData(view: View?): AdsExtraData? {
        // Views of any other type, and null, give null. The setter below ignores them.
        return when {
            view is AdsContainer -> view.extraData
            view is AdsSharedView -> view.extraData
            else -> null
        }
    }

    @JvmStatic
    fun setExtraData(view: View?, extraData: AdsExtraData?) {
        when {
            view is AdsContainer -> view.extraData = extraData
            view is AdsSharedView -> view.extraData = extraData
        }
    }
}
