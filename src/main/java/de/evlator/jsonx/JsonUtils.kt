package de.evlator.jsonx

import android.text.TextUtils
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Helpers over org.json that treat JSONObject.NULL the same as a Kotlin null and coerce values
 * loosely into booleans and strings.
 */
object JsonUtils {

    @JvmStatic fun equals(a: Any?, b: Any?): Boolean = when {
        a == b -> true
        // JSONObject.NULL and null count as equal in either order, so an explicit JSON null
        // matches an absent value.
        a == JSONObject.NULL && b == null -> true
        a == null && b == JSONObject.NULL -> true
        a == null || b == null -> false
        // Keys are taken from a only; equal lengths stand in for equal key sets. Numbers compare
        // by boxed type, so 1 as Int and 1L as Long are unequal.
        a is JSONObject && b is JSONObject -> a.length() == b.length() && a.keys().asSequence().all { equals(a.opt(it), b.opt(it)) }
        a is JSONArray && b is JSONArray -> a.length() == b.length() && (0 until a.length()).all { equals(a.opt(it), b.opt(it)) }
        else -> false
    }

    @JvmStatic @JvmOverloads fun optBoolean(array: JSONArray, index: Int, fallback: Boolean = false): Boolean =
            optBoolean(array.opt(index), fallback)

    @JvmStatic @JvmOverloads fun optBoolean(obj: JSONObject, name: String, fallback: Boolean = false): Boolean =
            optBoolean(obj.opt(name), fallback)

    @Throws(JSONException::class)
    @JvmStatic fun getBoolean(array: JSONArray, index: Int): Boolean {

        // An index past the end throws IndexOutOfBoundsException rather than JSONException. A
        // negative index is not caught here: opt returns null and the result is false.
        if (array.length() <= index) throw IndexOutOfBoundsException()

        return getBoolean(array.opt(index))
    }

    @Throws(JSONException::class)
    @JvmStatic fun getBoolean(obj: JSONObject, name: String): Boolean {

        // get throws JSONException for an absent name, but an explicit null value yields false.
        return getBoolean(obj.get(name))
    }

    fun optBoolean(value: Any?, fallback: Boolean): Boolean = when {
        value is Boolean -> value
        value is Long -> value != 0L
        value is Int -> value != 0
        value is Float -> value != 0f
        value is Double -> value != 0.0
        // Strings of two or more characters: "true"/"yes" and "false"/"no" ignoring case, then any
        // digit run, with or without a leading '-', is true. So "00" and "-0" are true; "maybe"
        // gives the fallback.
        value is String && value.length > 1 -> when {
            value.equals("true", true) || value.equals("yes", true) -> true
            value.equals("false", true) || value.equals("no", true) -> false
            TextUtils.isDigitsOnly(value) -> true
            value[0] == '-' && TextUtils.isDigitsOnly(value.substring(1)) -> true
            else -> fallback
        }
        // Single characters: only "0" is false and a lone digit is true; "-" or a letter gives the
        // fallback.
        value is String && value == "0" -> false
        // isNotEmpty is needed because TextUtils.isDigitsOnly returns true for "", which would
        // otherwise turn an empty string into true.
        value is String && value.isNotEmpty() && TextUtils.isDigitsOnly(value) -> true
        else -> fallback
    }

    @Throws(JSONException::class)
    private fun getBoolean(value: Any?): Boolean = when {
        // Unlike the string cases, a missing or JSON null value is false rather than an error.
        value == null || value == JSONObject.NULL -> false
        value is Boolean -> value
        value is Long -> value != 0L
        value is Int -> value != 0
        value is Float -> value != 0f
        value is Double -> value != 0.0
        value is String -> when {
            // Checked first because isDigitsOnly("") is true and would let "" through as true.
            value.isEmpty() -> throw JSONException("value is not convertible")
            value.equals("true", true) || value.equals("yes", true) -> true
            value.equals("false", true) || value.equals("no", true) -> false
            // Only the exact "0" is false; "00" and "-0" fall through to the digit checks and come
            // out true.
            value == "0" -> false
            TextUtils.isDigitsOnly(value) -> true
            value.length > 1 && value[0] == '-' && TextUtils.isDigitsOnly(value.substring(1)) -> true
            else -> throw JSONException("value is not convertible")
        }
        else -> throw JSONException("value is not convertible")
    }

    @Throws(JSONException::class)
    @JvmStatic fun getString(array: JSONArray, index: Int): String {

        if (array.length() <= index) throw IndexOutOfBoundsException()

        val value = array.opt(index)
        if (value == null || value == JSONObject.NULL) throw JSONException("null value for index $index")

        // Numbers, booleans and nested objects are turned into their text form. The result is
        // interned, so equal strings share one instance.
        return value.toString().ifEmpty { throw JSONException("empty value for index $index") }.intern()
    }

    @Throws(JSONException::class)
    @JvmStatic fun getString(obj: JSONObject, name: String): String {

        if (!obj.has(name)) throw JSONException("No value for $name")

        val value = obj.opt(name)
        if (value == null || value == JSONObject.NULL) throw JSONException("null value for $name")

        return value.toString().ifEmpty {
            throw JSONException("empty value for $name")
        }.intern()
    }

    @JvmStatic @JvmOverloads fun optString(array: JSONArray, index: Int, fallback: String? = null): String? =
            optString(array, index, fallback, fallback)

    /**
     * missing is returned when the index is past the end, fallback when the value is null, JSON
     * null or empty. A negative index reaches opt, which gives null, so it returns fallback rather
     * than missing.
     */
    @JvmStatic fun optString(array: JSONArray, index: Int, fallback: String? = null, missing: String? = fallback): String? {

        if (array.length() <= index) return missing

        val value = array.opt(index)
        if (value == null || value == JSONObject.NULL) return fallback

        // ifEmpty is inline, so this return leaves optString itself with fallback instead of
        // interning "".
        return value.toString().ifEmpty {
            return fallback
        }.intern()
    }

    @JvmStatic @JvmOverloads fun optString(obj: JSONObject, name: String, fallback: String? = null): String? =
            optString(obj, name, fallback, fallback)

    @JvmStatic fun optString(obj: JSONObject, name: String, fallback: String? = null, missing: String? = fallback): String? {

        // missing covers an absent key only; a key present with a null or empty value returns
        // fallback.
        if (!obj.has(name)) return missing

        val value = obj.opt(name)
        if (value == null || value == JSONObject.NULL) return fallback

        return value.toString().ifEmpty {
            return fallback
        }.intern()
    }

    @Throws(JsonException::class, IOException::class)
    fun optJSONObject(string: String): JSONObject? = string.optJSONObject()

    @Throws(JsonException::class, IOException::class)
    fun getJSONObject(string: String): JSONObject = string.toJSONObject()

    @Throws(IOException::class)
    fun optJSONArray(string: String): JSONArray? = string.optJSONArray()

    @Throws(JsonException::class, IOException::class)
    fun getJSONArray(string: String): JSONArray = string.toJSONArray()

    @JvmStatic fun optStringArray(obj: JSONObject, name: String): Array<String>? {

        // optJSONArray gives null both for an absent name and for a value that is not an array.
        val array = obj.optJSONArray(name) ?: return null

        return asStringArray(array)
    }

    @JvmStatic fun asStringArray(array: JSONArray): Array<String>? {

        // Returns null, never an empty array, both here and when every entry is dropped below.
        if (array.length() <= 0) return null

        return ArrayList<String>().also { list ->
            for (i in 0 until array.length())
                // Null, JSON null and empty entries are skipped, so positions shift: ["a", null,
                // "", 3] becomes ["a", "3"].
                optString(array, i)?.let(list::add)
        }.takeIf(List<*>::isNotEmpty)?.toTypedArray()
    }

    @Throws(JSONException::class)
    @JvmStatic fun deepCopy(obj: JSONObject): JSONObject = obj.deepCopy()

    @Throws(JSONException::class)
    @JvmStatic fun deepCopy(array: JSONArray): JSONArray = array.deepCopy()

    @Throws(JSONException::class)
    @JvmStatic fun shallowCopy(obj: JSONObject): JSONObject = obj.copy()

    @JvmStatic fun shallowCopy(array: JSONArray): JSONArray = array.copy()

    @Deprecated(message = "renamed to JsonUtils.toJSONString", replaceWith = ReplaceWith(expression = "JsonUtils.toJSONString(value)"))
    @Throws(JsonException::class, IOException::class)
    @JvmStatic fun toString(value: JSONArray): String = value.toJSONString(typeSafe = true, lenient = false)

    @Deprecated(message = "renamed to JsonUtils.toJSONString", replaceWith = ReplaceWith(expression = "JsonUtils.toJSONString(value, typeSafe = typeSafe)"))
    @Throws(JsonException::class, IOException::class)
    @JvmStatic fun toString(value: JSONArray, typeSafe: Boolean): String = value.toJSONString(typeSafe = typeSafe, lenient = false)

    @Deprecated(message = "renamed to toJSONString", replaceWith = ReplaceWith(expression = "toJSONString(value, typeSafe = typeSafe, lenient = lenient)"))
    @Throws(JsonException::class, IOException::class)
    @JvmStatic fun toString(value: JSONArray, typeSafe: Boolean, lenient: Boolean): String = value.toJSONString(typeSafe = typeSafe, lenient = lenient)

    @Deprecated(message = "renamed to JsonUtils.toJSONString", replaceWith = ReplaceWith(expression = "JsonUtils.toJSONString(value)"))
    @Throws(JsonException::class, IOException::class)
    @JvmStatic fun toString(value: JSONObject): String = value.toJSONString(typeSafe = true, lenient = false)

    @Deprecated(message = "renamed to JsonUtils.toJSONString", replaceWith = ReplaceWith(expression = "JsonUtils.toJSONString(value, typeSafe = typeSafe)"))
    @Throws(JsonException::class, IOException::class)
    @JvmStatic fun toString(value: JSONObject, typeSafe: Boolean): String = value.toJSONString(typeSafe = typeSafe, lenient = false)

    @Deprecated(message = "renamed to toJSONString", replaceWith = ReplaceWith(expression = "toJSONString(value, typeSafe = typeSafe, lenient = lenient)"))
    @Throws(JsonException::class, IOException::class)
    @JvmStatic fun toString(value: JSONObject, typeSafe: Boolean, lenient: Boolean): String = value.toJSONString(typeSafe = typeSafe, lenient = lenient)

    @Deprecated(message = "renamed to JsonUtils.toJSONString", replaceWith = ReplaceWith(expression = "JsonUtils.toJSONString(value)"))
    @Throws(JsonException::class, IOException::class)
    @JvmStatic fun toString(value: Map<String, *>): String = value.toJSONString(typeSafe = true, lenient = false)

    @Deprecated(message = "renamed to JsonUtils.toJSONString", replaceWith = ReplaceWith(expression = "JsonUtils.toJSONString(value, typeSafe = typeSafe)"))
    @Throws(JsonException::class, IOException::class)
    @JvmStatic fun toString(value: Map<String, *>, typeSafe: Boolean): String = value.toJSONString(typeSafe = typeSafe, lenient = false)

    @Deprecated(message = "renamed to toJSONString", replaceWith = ReplaceWith(expression = "toJSONString(value, typeSafe = typeSafe, lenient = lenient)"))
    @Throws(JsonException::class, IOException::class)
    @JvmStatic fun toString(value: Map<String, *>, typeSafe: Boolean, lenient: Boolean): String = value.toJSONString(typeSafe = typeSafe, lenient = lenient)

    @Deprecated(message = "renamed to JsonUtils.toJSONString", replaceWith = ReplaceWith(expression = "JsonUtils.toJSONString(value)"))
    @Throws(JsonException::class, IOException::class)
    @JvmStatic fun toString(value: Collection<*>): String = value.toJSONString(typeSafe = true, lenient = false)

    @Deprecated(message = "renamed to JsonUtils.toJSONString", replaceWith = ReplaceWith(expression = "JsonUtils.toJSONString(value, typeSafe = typeSafe)"))
    @Throws(JsonException::class, IOException::class)
    @JvmStatic fun toString(value: Collection<*>, typeSafe: Boolean): String = value.toJSONString(typeSafe = typeSafe, lenient = false)

    @Deprecated(message = "renamed to toJSONString", replaceWith = ReplaceWith(expression = "toJSONString(value, typeSafe = typeSafe, lenient = lenient)"))
    @Throws(JsonException::class, IOException::class)
    @JvmStatic fun toString(value: Collection<*>, typeSafe: Boolean, lenient: Boolean): String = value.toJSONString(typeSafe = typeSafe, lenient = lenient)

    @Throws(JsonException::class, IOException::class)
    @JvmStatic @JvmOverloads fun toJSONString(value: JSONObject, typeSafe: Boolean = true, lenient: Boolean = false): String = value.toJSONString(typeSafe = typeSafe, lenient = lenient)

    @Throws(JsonException::class, IOException::class)
    @JvmStatic @JvmOverloads fun toJSONString(value: JSONArray, typeSafe: Boolean = true, lenient: Boolean = false): String = value.toJSONString(typeSafe = typeSafe, lenient = lenient)

    @Throws(JsonException::class, IOException::class)
    @JvmStatic @JvmOverloads fun toJSONString(value: Map<String, *>, typeSafe: Boolean = true, lenient: Boolean = false): String = value.toJSONString(typeSafe = typeSafe, lenient = lenient)

    @Throws(JsonException::class, IOException::class)
    @JvmStatic @JvmOverloads fun toJSONString(value: Collection<*>, typeSafe: Boolean = true, lenient: Boolean = false): String = value.toJSONString(typeSafe = typeSafe, lenient = lenient)
}
