/*
 * Converts between org.json trees, JSON text, Kotlin maps and lists, and Android Bundle and Intent
 * extras, and coerces loosely typed JSON values to booleans and strings. Reading goes through
 * JsonReader extensions: optAny dispatches on peek() to the object, array, map, list, string or
 * boolean readers, and those readers call back into optAny for every nested value. Writing goes
 * the other way: the JsonWriter.value overloads and valueAny walk a tree and emit it into a fresh
 * JsonStringer, whose text the toJSONString extensions return. JsonUtils wraps these extensions as
 * static calls for Java, and the Bundle and Intent helpers keep JSON as plain string extras under
 * a key.
 */
package de.evlator.jsonx

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Java-facing facade: its get functions throw when a value is absent or unconvertible, and its opt
 * functions return a fallback instead.
 */
object JsonUtils {

    /**
     * Objects match when their sizes match and every key of a maps to an equal value in b. Arrays
     * match element by element in order, for example [1, 2] against [2, 1] is false. Both cases
     * recurse through this method. JSONObject.NULL and Kotlin null count as equal, and other leaf
     * pairs rely on ==.
     */
    @JvmStatic fun equals(a: Any?, b: Any?): Boolean = when {
        a == b -> true
        a == JSONObject.NULL && b == null -> true
        a == null && b == JSONObject.NULL -> true
        a == null || b == null -> false
        a is JSONObject && b is JSONObject -> a.length() == b.length() && a.keys().asSequence().all { equals(a.opt(it), b.opt(it)) }
        a is JSONArray && b is JSONArray -> a.length() == b.length() && (0 until a.length()).all { equals(a.opt(it), b.opt(it)) }
        else -> false
    }

    /**
     * JSONArray.opt returns null for an index outside the array, and null falls through to the
     * fallback.
     */
    @JvmStatic @JvmOverloads fun optBoolean(array: JSONArray, index: Int, fallback: Boolean = false): Boolean =
            optBoolean(array.opt(index), fallback)

    @JvmStatic @JvmOverloads fun optBoolean(obj: JSONObject, name: String, fallback: Boolean = false): Boolean =
            optBoolean(obj.opt(name), fallback)

    /**
     * An index at or past the end throws IndexOutOfBoundsException rather than JSONException. A
     * JSON null element yields false instead of an error.
     */
    @Throws(JSONException::class)
    @JvmStatic fun getBoolean(array: JSONArray, index: Int): Boolean {

        if (array.length() <= index) throw IndexOutOfBoundsException()

        return getBoolean(array.opt(index))
    }

    @Throws(JSONException::class)
    @JvmStatic fun getBoolean(obj: JSONObject, name: String): Boolean {

        // JSONObject.get throws JSONException when the name is absent, while a present JSON null
        // reaches the private getBoolean and yields false.
        return getBoolean(obj.get(name))
    }

    /**
     * Any non-zero number is true. Strings are read as words or integers: "Yes" and "12" give
     * true, "no" and "0" give false, and "", "x" or "maybe" return the fallback.
     */
    fun optBoolean(value: Any?, fallback: Boolean): Boolean = when {
        value is Boolean -> value
        value is Long -> value != 0L
        value is Int -> value != 0
        value is Float -> value != 0f
        value is Double -> value != 0.0
        // Strings of two or more characters: the words are compared case-insensitively, and a
        // string of only digits, or a '-' followed by only digits, counts as true, e.g. "-7".
        value is String && value.length > 1 -> when {
            value.equals("true", true) || value.equals("yes", true) -> true
            value.equals("false", true) || value.equals("no", true) -> false
            TextUtils.isDigitsOnly(value) -> true
            value[0] == '-' && TextUtils.isDigitsOnly(value.substring(1)) -> true
            else -> fallback
        }
        // Only one-character strings reach these branches, so "0" gives false and "1" through "9"
        // give true.
        value is String && value == "0" -> false
        value is String && value.isNotEmpty() && TextUtils.isDigitsOnly(value) -> true
        else -> fallback
    }

    /**
     * Same coercion as optBoolean, but null and JSONObject.NULL give false, and anything
     * unconvertible, including an empty string, throws JSONException.
     */
    @Throws(JSONException::class)
    private fun getBoolean(value: Any?): Boolean = when {
        value == null || value == JSONObject.NULL -> false
        value is Boolean -> value
        value is Long -> value != 0L
        value is Int -> value != 0
        value is Float -> value != 0f
        value is Double -> value != 0.0
        value is String -> when {
            value.isEmpty() -> throw JSONException("value is not convertible")
            value.equals("true", true) || value.equals("yes", true) -> true
            value.equals("false", true) || value.equals("no", true) -> false
            value == "0" -> false
            TextUtils.isDigitsOnly(value) -> true
            value.length > 1 && value[0] == '-' && TextUtils.isDigitsOnly(value.substring(1)) -> true
            else -> throw JSONException("value is not convertible")
        }
        else -> throw JSONException("value is not convertible")
    }

    @Throws(JSONException::class)
    @JvmStatic fun getString(array: JSONArray, index: Int): String {

        // A missing index throws IndexOutOfBoundsException, while a null or empty element throws
        // JSONException.
        if (array.length() <= index) throw IndexOutOfBoundsException()

        val value = array.opt(index)
        if (value == null || value == JSONObject.NULL) throw JSONException("null value for index $index")

        // Non-string values are converted with toString, so the number 5 gives "5" and a nested
        // object gives its JSON text. intern() returns the canonical instance, so repeated reads
        // of equal text share one String.
        return value.toString().ifEmpty { throw JSONException("empty value for index $index") }.intern()
    }

    @Throws(JSONException::class)
    @JvmStatic fun getString(obj: JSONObject, name: String): String {

        // An absent name, a JSON null and an empty string each throw JSONException, each with its
        // own message.
        if (!obj.has(name)) throw JSONException("No value for $name")

        val value = obj.opt(name)
        if (value == null || value == JSONObject.NULL) throw JSONException("null value for $name")

        return value.toString().ifEmpty {
            throw JSONException("empty value for $name")
        }.intern()
    }

    /**
     * Forwards with missing equal to fallback, so an index past the end and a null or empty
     * element give the same result.
     */
    @JvmStatic @JvmOverloads fun optString(array: JSONArray, index: Int, fallback: String? = null): String? =
            optString(array, index, fallback, fallback)

    /**
     * Three outcomes: an index at or past length() returns missing, a null or empty element
     * returns fallback, and any other value returns its interned text. For example, with ["a",
     * ""], index 1 gives fallback and index 5 gives missing.
     */
    @JvmStatic fun optString(array: JSONArray, index: Int, fallback: String? = null, missing: String? = fallback): String? {

        if (array.length() <= index) return missing

        val value = array.opt(index)
        if (value == null || value == JSONObject.NULL) return fallback

        return value.toString().ifEmpty {
            return fallback
        }.intern()
    }

    @JvmStatic @JvmOverloads fun optString(obj: JSONObject, name: String, fallback: String? = null): String? =
            optString(obj, name, fallback, fallback)

    /**
     * Same three outcomes keyed by name: for {"a": ""}, name "a" returns fallback and name "b"
     * returns missing.
     */
    @JvmStatic fun optString(obj: JSONObject, name: String, fallback: String? = null, missing: String? = fallback): String? {

        if (!obj.has(name)) return missing

        val value = obj.opt(name)
        if (value == null || value == JSONObject.NULL) return fallback

        return value.toString().ifEmpty {
            return fallback
        }.intern()
    }

    /**
     * These four parse a string through JsonReader. The opt forms log and return null on
     * JsonException, and the get forms let it propagate.
     */
    @Throws(JsonException::class, IOException::class)
    fun optJSONObject(string: String): JSONObject? = string.optJSONObject()

    @Throws(JsonException::class, IOException::class)
    fun getJSONObject(string: String): JSONObject = string.toJSONObject()

    @Throws(IOException::class)
    fun optJSONArray(string: String): JSONArray? = string.optJSONArray()

    @Throws(JsonException::class, IOException::class)
    fun getJSONArray(string: String): JSONArray = string.toJSONArray()

    @JvmStatic fun optStringArray(obj: JSONObject, name: String): Array<String>? {

        // Returns null when the name is absent or not mapped to an array.
        val array = obj.optJSONArray(name) ?: return null

        return asStringArray(array)
    }

    /**
     * Empty arrays and arrays with no usable element both give null rather than an empty array.
     * For example, ["x", null, ""] gives ["x"] and [null] gives null.
     */
    @JvmStatic fun asStringArray(array: JSONArray): Array<String>? {

        if (array.length() <= 0) return null

        return ArrayList<String>().also { list ->
            for (i in 0 until array.length())
                // optString with its default null fallback returns null for JSON nulls and empty
                // strings, so those elements are skipped.
                optString(array, i)?.let(list::add)
        }.takeIf(List<*>::isNotEmpty)?.toTypedArray()
    }

    /**
     * deepCopy rebuilds every nested JSONObject and JSONArray. shallowCopy copies only the top
     * level, so nested containers stay shared with the source.
     */
    @Throws(JSONException::class)
    @JvmStatic fun deepCopy(obj: JSONObject): JSONObject = obj.deepCopy()

    @Throws(JSONException::class)
    @JvmStatic fun deepCopy(array: JSONArray): JSONArray = array.deepCopy()

    @Throws(JSONException::class)
    @JvmStatic fun shallowCopy(obj: JSONObject): JSONObject = obj.copy()

    @JvmStatic fun shallowCopy(array: JSONArray): JSONArray = array.copy()

    /**
     * Every deprecated toString overload forwards to the same toJSONString extension, and omitted
     * flags default to typeSafe true and lenient false.
     */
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

    /**
     * The toJSONString overloads are the current entry points. Each builds its text in a new
     * JsonStringer through the JsonWriter.value extensions.
     */
    @Throws(JsonException::class, IOException::class)
    @JvmStatic @JvmOverloads fun toJSONString(value: JSONObject, typeSafe: Boolean = true, lenient: Boolean = false): String = value.toJSONString(typeSafe = typeSafe, lenient = lenient)

    @Throws(JsonException::class, IOException::class)
    @JvmStatic @JvmOverloads fun toJSONString(value: JSONArray, typeSafe: Boolean = true, lenient: Boolean = false): String = value.toJSONString(typeSafe = typeSafe, lenient = lenient)

    @Throws(JsonException::class, IOException::class)
    @JvmStatic @JvmOverloads fun toJSONString(value: Map<String, *>, typeSafe: Boolean = true, lenient: Boolean = false): String = value.toJSONString(typeSafe = typeSafe, lenient = lenient)

    @Throws(JsonException::class, IOException::class)
    @JvmStatic @JvmOverloads fun toJSONString(value: Collection<*>, typeSafe: Boolean = true, lenient: Boolean = false): String = value.toJSONString(typeSafe = typeSafe, lenient = lenient)
}

/**
 * JsonStringer is used here as a JsonWriter, so the tree goes through the value and valueAny
 * dispatch below before the text is read out.
 */
fun JSONObject.toJSONString(typeSafe: Boolean = true, lenient: Boolean = false): String =
    JsonStringer().value(this, typeSafe, lenient).toString()

/**
 * Recursively turns JSONObject.NULL into null, nested objects into mutable maps and nested arrays
 * into mutable lists. For example, {"a": null, "b": [1, {}]} gives a=null and b=[1, {}], with the
 * inner {} as a map.
 */
fun JSONObject.toMap(): MutableMap<String, Any?> = mutableMapOf<String, Any?>().also {
    for (key in keys()) {
        var value: Any? = opt(key)
        if (value == JSONObject.NULL) {
            value = null
        } else if (value is JSONObject) {
            value = value.toMap()
        } else if (value is JSONArray) {
            value = value.toList()
        }

        it[key] = value
    }
}

fun JSONArray.toJSONString(typeSafe: Boolean = true, lenient: Boolean = false): String =
    JsonStringer().value(this, typeSafe, lenient).toString()

/**
 * Same recursive conversion for arrays, keeping element order and length.
 */
fun JSONArray.toList(): MutableList<Any?> = mutableListOf<Any?>().also {
    for (i in 0 until length()) {
        var value: Any? = opt(i)
        if (value == JSONObject.NULL) {
            value = null
        } else if (value is JSONObject) {
            value = value.toMap()
        } else if (value is JSONArray) {
            value = value.toList()
        }

        it.add(value)
    }
}

fun Map<String, *>.toJSONString(typeSafe: Boolean = true, lenient: Boolean = false): String =
    JsonStringer().value(this, typeSafe, lenient).toString()

fun Map<String, *>.toJSONObject() = JSONObject(this)

fun Collection<*>.toJSONString(typeSafe: Boolean = true, lenient: Boolean = false): String =
    JsonStringer().value(this, typeSafe, lenient).toString()

fun Collection<*>.toJSONArray() = JSONArray(this)

/**
 * Only JsonException is caught, logged and turned into null. The reader is closed by use whether
 * parsing succeeds or throws.
 */
fun String.optJSONArray(): JSONArray? = try {
    JsonReader(this).use { it.optJSONArray() }
} catch (e: JsonException) {
    // TODO: handle all possible exceptions!
    Log.w("JsonUtils", e.message ?: "failed to convert string to JSONArray", e)
    null
}

/**
 * Throws on malformed text instead of returning null.
 */
fun String.toJSONArray(): JSONArray = JsonReader(this).use { it.getJSONArray() }

fun String.optJSONObject() = try {
    JsonReader(this).use { it.optJSONObject() }
} catch (e: JsonException) {
    // TODO: handle all possible exceptions!
    Log.w("JsonUtils", e.message ?: "failed to convert string to JSONObject", e)
    null
}

fun String.toJSONObject(): JSONObject = JsonReader(this).use { it.getJSONObject() }

/**
 * A shallow copy: nested objects and arrays are shared with the source. A null value is written as
 * JSONObject.NULL because JSONObject.put with null removes the key.
 */
fun JSONObject.copy() = JSONObject().also { target ->
    keys().forEach { key ->
        target.put(key, opt(key) ?: JSONObject.NULL)
    }
}

/**
 * Appends elements in source order, with nested containers shared rather than copied.
 */
fun JSONArray.copy() = JSONArray().also { target ->
    repeat(length()) {
        target.put(opt(it))
    }
}

fun JSONObject.deepCopy() = deepCopy(this) as JSONObject

fun JSONArray.deepCopy() = deepCopy(this) as JSONArray

/**
 * Recursive helper behind both deepCopy extensions: the local functions rebuild containers and
 * call back here for each nested JSONObject or JSONArray, while other values are put as they are.
 * The two callers pass only a JSONObject or a JSONArray, so they never reach the AssertionError
 * branch.
 */
private fun deepCopy(initialSource: Any?): Any {
    fun deepCopyJSONObject(source: JSONObject) = JSONObject().also { target ->
        for (key: String in source.keys()) {
            val value = source.opt(key)
            if (value is JSONObject || value is JSONArray) {
                target.put(key, deepCopy(value))
            } else {
                // Null becomes JSONObject.NULL so the key survives in the copy instead of being
                // removed by put.
                target.put(key, value ?: JSONObject.NULL)
            }
        }
    }
    fun deepCopyJSONArray(source: JSONArray) = JSONArray().also { target ->
        repeat(source.length()) {
            val value = source.opt(it)
            if (value is JSONObject || value is JSONArray) {
                target.put(deepCopy(value))
            } else {
                target.put(value)
            }
        }
    }
    return when (initialSource) {
        is JSONObject -> deepCopyJSONObject(initialSource)
        is JSONArray -> deepCopyJSONArray(initialSource)
        else -> throw AssertionError()
    }
}

/**
 * A missing or blank extra returns null, while non-blank malformed text throws from toJSONObject.
 */
@Throws(JsonException::class)
fun Bundle.getJSONObject(key: String): JSONObject? = getString(key)?.takeIf { !it.isBlank() }?.toJSONObject()

@Throws(JsonException::class)
fun Bundle.getJSONArray(key: String): JSONArray? = getString(key)?.takeIf { !it.isBlank() }?.toJSONArray()

/**
 * A null value stores a null string under the key. Otherwise the value is serialized with the
 * given flags.
 */
fun Bundle.putJSONObject(key: String, value: JSONObject?, typeSafe: Boolean = true, lenient: Boolean = false): Unit =
    putString(key, value?.toJSONString(typeSafe, lenient))

fun Bundle.putJSONArray(key: String, value: JSONArray?, typeSafe: Boolean = true, lenient: Boolean = false): Unit =
    putString(key, value?.toJSONString(typeSafe, lenient))

/**
 * body reads from a reader over the stored text, and use closes the reader after body returns or
 * throws. A missing or blank extra returns null without calling body.
 */
@Throws(JsonException::class)
fun <R> Bundle.getJson(key: String, body: JsonReader.() -> R): R? {
    val data = getString(key)?.takeIf { !it.isBlank() } ?: return null
    return JsonReader(data).use { body(it) }
}

/**
 * use closes the writer after body runs and before toString is read, so body must write one
 * complete value. The resulting text is stored as a string extra.
 */
fun Bundle.putJson(key: String, body: JsonStringer.() -> Unit) {
    val writer = JsonStringer()
    writer.use { body(it) }
    putString(key, writer.toString())
}

/**
 * These Intent helpers work like their Bundle counterparts, but read and write string extras. The
 * put forms return the Intent for chaining.
 */
@Throws(JsonException::class)
fun Intent.getJSONObject(key: String): JSONObject? = getStringExtra(key)?.takeIf { !it.isBlank() }?.toJSONObject()

@Throws(JsonException::class)
fun Intent.getJSONArray(key: String): JSONArray? = getStringExtra(key)?.takeIf { !it.isBlank() }?.toJSONArray()

fun Intent.putJSONObject(key: String, value: JSONObject?, typeSafe: Boolean = true, lenient: Boolean = false): Intent =
    putExtra(key, value?.toJSONString(typeSafe, lenient))

fun Intent.putJSONArray(key: String, value: JSONArray?, typeSafe: Boolean = true, lenient: Boolean = false): Intent =
    putExtra(key, value?.toJSONString(typeSafe, lenient))

@Throws(JsonException::class)
fun <R> Intent.getJson(key: String, body: JsonReader.() -> R): R? {
    val data = getStringExtra(key)?.takeIf { !it.isBlank() } ?: return null
    return JsonReader(data).use { body(it) }
}

fun Intent.putJson(key: String, body: JsonStringer.() -> Unit): Intent {
    val writer = JsonStringer()
    writer.use { body(it) }
    return putExtra(key, writer.toString())
}

/**
 * Reads the next value whatever its kind. collections chooses Kotlin Map and List results over
 * JSONObject and JSONArray, and nonNull chooses the readers that drop null members. Token codes
 * that do not match a branch throw MalformedJsonException.
 */
@JvmOverloads
@Throws(MalformedJsonException::class)
fun JsonReader.optAny(collections: Boolean = false, nonNull: Boolean = false): Any? = when (peek()) {
    2 -> if (collections) if (nonNull) optMapNonNull() else optMap() else optJSONObject(nonNull)
    1 -> if (collections) if (nonNull) optListNonNull() else optList() else optJSONArray(nonNull)
    8 -> optString()
    3 -> optBoolean()
    // This branch parses the token text as a number. Text containing '.' becomes a Double. Text
    // with an exponent but no '.' becomes a Long when the value is integral, so "1e3" gives 1000L
    // and "2e-1" gives 0.2. Any other text becomes a Long.
    9 -> {
        val optString = optString()!!
        try {
            when {
                optString.contains('.') -> optString.toDouble()
                optString.contains('e') || optString.contains('E') -> {
                    val value = optString.toDouble()
                    val longValue = value.toLong()
                    if (value == longValue.toDouble()) longValue else value
                }
                else -> optString.toLong()
            }
        } catch (e: NumberFormatException) {
            Log.w("JsonReader", e.message ?: "", e)
            optString // fall back to string!
        }
    }
    10 -> optString()
    else -> throw MalformedJsonException()
}

@JvmOverloads
fun JsonReader.optJSONObject(nonNull: Boolean = false): JSONObject? = if (optBeginObject()) {
    if (hasNext()) {
        var object_: JSONObject? = null
        // In nonNull mode, the object is created only at the first non-null member. So {"a": null,
        // "b": 1} gives {"b": 1}, and {"a": null} gives null.
        if (nonNull) {
            run nonNullValue@{
                while (hasNext()) {
                    val name = nextName()
                    val value = optAny(collections = false, nonNull = true)
                    if (value != null) {
                        object_ = JSONObject()
                        try {
                            object_!!.put(name, value)
                        } catch (e: JSONException) {
                            Log.w("JsonReader", e.message ?: "", e)
                        }
                        // Leaves only the first scan. The loop below continues from the next
                        // member, adding each later non-null value.
                        return@nonNullValue
                    }
                }
            }
            if (object_ != null && hasNext()) {
                while (hasNext()) {
                    val name = nextName()
                    val value = optAny(collections = false, nonNull = true)
                    if (value != null) {
                        try {
                            object_!!.put(name, value)
                        } catch (e: JSONException) {
                            Log.w("JsonReader", e.message ?: "", e)
                        }
                    }
                }
            }
        } else {
            // Without nonNull, a null value is stored as JSONObject.NULL so its key is kept. With
            // a repeated name, the later value replaces the earlier one.
            object_ = JSONObject()
            while (hasNext()) {
                try {
                    // Name and value are read before put runs, so a put failure skips only this
                    // member and the reader stays in step.
                    object_!!.put(nextName(), optAny() ?: JSONObject.NULL)
                } catch (e: JSONException) {
                    Log.w("JsonReader", e.message ?: "", e)
                }
            }
        }
        object_
    } else {
        null
    }.also {
        // endObject runs for both the filled and the empty case, so the reader always leaves the
        // object.
        endObject()
    }
} else {
    null
}

@JvmOverloads
@Throws(JsonException::class)
fun JsonReader.getJSONObject(nonNull: Boolean = false): JSONObject {
    beginObject()
    val object_ = JSONObject()
    if (nonNull) {
        while (hasNext()) {
            val name = nextName()
            val value = optAny(collections = false, nonNull = true)
            if (value != null) {
                try {
                    object_.put(name, value)
                } catch (e: JSONException) {
                    Log.w("JsonReader", e.message ?: "", e)
                }
            }
        }
    } else {
        while (hasNext()) {
            try {
                object_.put(nextName(), optAny() ?: JSONObject.NULL)
            } catch (e: JSONException) {
                Log.w("JsonReader", e.message ?: "", e)
            }
        }
    }
    endObject()
    return object_
}

@JvmOverloads
fun JsonReader.optJSONArray(nonNull: Boolean = false): JSONArray? = if (optBeginArray()) {
    var array: JSONArray? = null
    if (hasNext()) {
        if (nonNull) {
            run nonNullValue@{
                while (hasNext()) {
                    val value = optAny(collections = false, nonNull = true)
                    if (value != null) {
                        array = JSONArray()
                        try {
                            array!!.put(value)
                        } catch (e: JSONException) {
                            Log.w("JsonReader", e.message ?: "", e)
                        }
                        return@nonNullValue
                    }
                }
            }
            if (array != null && hasNext()) {
                while (hasNext()) {
                    val value = optAny(collections = false, nonNull = true)
                    if (value != null) {
                        try {
                            array!!.put(value)
                        } catch (e: JSONException) {
                            Log.w("JsonReader", e.message ?: "", e)
                        }
                    }
                }
            }
        } else {
            array = JSONArray()
            while (hasNext()) {
                try {
                    // Without nonNull, the optAny result is appended as it is, null included.
                    array!!.put(optAny())
                } catch (e: JSONException) {
                    Log.w("JsonReader", e.message ?: "", e)
                }
            }
        }
    }
    array.also {
        // Runs whether array is null or filled, consuming the array's closing token in both cases.
        endArray()
    }
} else {
    null
}

@JvmOverloads
@Throws(MalformedJsonException::class)
fun JsonReader.getJSONArray(nonNull: Boolean = false): JSONArray {
    beginArray()
    val array = JSONArray()
    if (nonNull) {
        while (hasNext()) {
            val value = optAny(collections = false, nonNull = true)
            if (value != null) {
                try {
                    array.put(value)
                } catch (e: JSONException) {
                    Log.w("JsonReader", e.message ?: "", e)
                }
            }
        }
    } else {
        while (hasNext()) {
            try {
                array.put(optAny())
            } catch (e: JSONException) {
                Log.w("JsonReader", e.message ?: "", e)
            }
        }
    }
    endArray()
    return array
}

@Throws(MalformedJsonException::class)
fun JsonReader.optList(): List<Any?>? = if (optBeginArray()) {
    var list: MutableList<Any?>? = null
    if (hasNext()) {
        list = mutableListOf()
        while (hasNext()) {
            list.add(optAny(collections = true, nonNull = false))
        }
    }
    list
        .also {
            endArray()
        }
} else {
    null
}

@Throws(MalformedJsonException::class)
fun JsonReader.optListNonNull(): List<Any?>? = if (optBeginArray()) {
    var list: MutableList<Any?>? = null
    while (hasNext()) {
        val value = optAny(collections = true, nonNull = true)
        if (value != null) {
            list = mutableListOf(value)
            while (hasNext()) {
                // continue skips a null element in the inner loop. Once that loop has drained the
                // array, break ends the outer loop.
                list.add(optAny(collections = true, nonNull = true) ?: continue)
            }
            break
        }
    }
    list
        .also {
            endArray()
        }
} else {
    null
}

/**
 * String counterpart of optList: optString results are kept in order, nulls included, and an empty
 * array gives null.
 */
fun JsonReader.optStringList(): List<String?>? = if (optBeginArray()) {
    var list: MutableList<String?>? = null
    if (hasNext()) {
        list = mutableListOf()
        while (hasNext()) {
            list.add(optString())
        }
    }
    list
        .also {
            endArray()
        }
} else {
    null
}

/**
 * Same skip-then-collect pattern as optListNonNull: null strings are dropped, and an array with
 * none left gives null.
 */
fun JsonReader.optStringListNonNull(): List<String>? = if (optBeginArray()) {
    var list: MutableList<String>? = null
    while (hasNext()) {
        val value = optString() ?: continue
        list = mutableListOf(value)
        while (hasNext()) {
            list.add(optString() ?: continue)
        }
        break
    }
    list
        .also {
            endArray()
        }
} else {
    null
}

@Throws(MalformedJsonException::class)
fun JsonReader.optMap(): Map<String, Any?>? = if (optBeginObject()) {
    var map: MutableMap<String, Any?>? = null
    if (hasNext()) {
        map = mutableMapOf()
        while (hasNext()) {
            map[nextName()] = optAny(collections = true, nonNull = false)
        }
    }
    map
        .also {
            endObject()
        }
} else {
    null
}

@Throws(MalformedJsonException::class)
fun JsonReader.optMapNonNull(): Map<String, Any>? = if (optBeginObject()) {
    var map: MutableMap<String, Any>? = null
    while (hasNext()) {
        val name = nextName()
        val value = optAny(collections = true, nonNull = true)
        if (value != null) {
            map = mutableMapOf(name to value)
            while (hasNext()) {
                map[nextName()] = optAny(collections = true, nonNull = true) ?: continue
            }
            break
        }
    }
    map
        .also {
            endObject()
        }
} else {
    null
}

@JvmOverloads
@Throws(JsonConversionException::class)
fun JsonWriter.value(value: JSONObject?, typeSafe: Boolean = true, lenient: Boolean = false): JsonWriter {
    if (value == null) return nullValue()
    beginObject()
    value.keys().forEach { key -> name(key).valueAny(value.opt(key), typeSafe, lenient) }
    return endObject()
}

@JvmOverloads
@Throws(JsonConversionException::class)
fun JsonWriter.value(value: JSONArray?, typeSafe: Boolean = true, lenient: Boolean = false): JsonWriter {
    if (value == null) return nullValue()
    beginArray()
    repeat(value.length()) { valueAny(value.opt(it), typeSafe, lenient) }
    return endArray()
}

@JvmOverloads
@Throws(JsonConversionException::class)
fun JsonWriter.value(values: Map<*, *>?, typeSafe: Boolean = true, lenient: Boolean = false): JsonWriter {
    if (values == null) return nullValue()
    beginObject()
    if (lenient) {
        for ((rawKey, value) in values) {
            // Null and JSONObject.NULL keys are skipped together with their values.
            val key = rawKey?.takeIf { it != JSONObject.NULL }?.toString() ?: continue
            name(key).valueAny(value, typeSafe, true)
        }
    } else {
        for ((key, value) in values) {
            if (key is String) {
                name(key).valueAny(value, typeSafe, false)
            } else {
                // Entries before the bad key are already written and the object is left open, so
                // the writer's output is incomplete when this throws.
                throw JsonConversionException()
            }
        }
    }
    return endObject()
}

@JvmOverloads
@Throws(JsonConversionException::class)
fun JsonWriter.value(values: Collection<*>?, typeSafe: Boolean = true, lenient: Boolean = false): JsonWriter {
    if (values == null) return nullValue()
    beginArray()
    values.forEach { valueAny(it, typeSafe, lenient) }
    return endArray()
}

@JvmOverloads
@Throws(JsonConversionException::class)
fun JsonWriter.valueAny(value: Any?, typeSafe: Boolean = true, lenient: Boolean = false): JsonWriter = when {
    value == null || value == JSONObject.NULL -> nullValue()
    value is JSONArray -> this.value(value, typeSafe, lenient)
    value is JSONObject -> this.value(value, typeSafe, lenient)
    value is Boolean -> this.value(value, typeSafe)
    // Integral numbers are written as longs, so 3.0 becomes 3 and 2.5 stays a double. Whether a
    // number is integral is decided by comparing its double value with its toLong value.
    value is Number -> {
        val longValue = value.toLong()
        if (value.toDouble() == longValue.toDouble()) this.value(longValue) else this.value(value.toDouble())
    }
    value is Map<*, *> -> this.value(value, typeSafe, lenient)
    value is Collection<*> -> this.value(value, typeSafe, lenient)
    value is String -> this.value(value)
    lenient -> this.value(value.toString())
    else -> throw JsonConversionException()
}
