/*
 * Static helpers that read values from org.json objects and arrays and coerce them to long, int,
 * short, boolean or String. Each conversion has a throwing form that raises JSONException for
 * null, JSONObject.NULL or unconvertible input. It also has a lenient get/opt form that returns a
 * caller-supplied fallback instead, and several lenient forms delegate to the throwing ones and
 * catch the exception. Strings are parsed as whole decimal integers, while Number values are
 * narrowed with longValue or intValue.
 */
package de.evlator.util;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    private JSONUtils() {
    }

    /**
     * Returns value when name is absent or holds null or something unconvertible.
     */
    public static long getLong(final JSONObject obj, final String name, final long value) {
        if (obj.has(name)) {
            try {
                final Object val = obj.get(name);
                return toLong(val, value);
            } catch (JSONException e) {
                return value;
            }
        }
        return value;
    }

    /**
     * A String must parse as a plain integer, so "12.5" yields value; a Double such as 12.9 goes
     * through longValue and becomes 12.
     */
    public static long toLong(final Object val, final long value) {
        if (val != null && val != JSONObject.NULL) {
            if (val instanceof String) {
                try {
                    return Long.parseLong((String) val);
                } catch (NumberFormatException e) {
                    return value;
                }
            } else if (long.class.isAssignableFrom(val.getClass())) {
                return long.class.cast(val);
            } else if (Long.class.isAssignableFrom(val.getClass())) {
                return Long.class.cast(val);
            } else if (val instanceof Number) {
                return ((Number) val).longValue();
            }
        }
        return value;
    }

    /**
     * Throws JSONException when name is missing, since JSONObject.get does.
     */
    public static long toLong(final JSONObject obj, final String name) throws JSONException {
        return toLong(obj.get(name));
    }

    /**
     * Same coercion as the lenient toLong, but failures become JSONException, including a
     * NumberFormatException whose message is kept.
     */
    public static long toLong(final Object val) throws JSONException {
        if (val == null || val == JSONObject.NULL) {
            throw new JSONException("value is null");
        } else if (val instanceof String) {
            try {
                return Long.parseLong((String) val);
            } catch (NumberFormatException e) {
                throw new JSONException(e.getMessage());
            }
        } else if (long.class.isAssignableFrom(val.getClass())) {
            return long.class.cast(val);
        } else if (Long.class.isAssignableFrom(val.getClass())) {
            return Long.class.cast(val);
        } else if (val instanceof Number) {
            return ((Number) val).longValue();
        }
        throw new JSONException("value is not convertable");
    }

    public static int toInt(final JSONObject obj, final String name) throws JSONException {
        return toInt(obj.get(name));
    }

    public static int getInt(final JSONObject obj, final String name, final int value) {
        if (obj.has(name)) {
            try {
                final Object val = obj.get(name);
                return toInt(val, value);
            } catch (JSONException e) {
                return value;
            }
        }
        return value;
    }

    /**
     * Returns value for a negative or out-of-range idx as well as for null or unconvertible
     * entries.
     */
    public static int getInt(final JSONArray array, final int idx, final int value) {
        if (idx >= 0 && array.length() > idx) {
            try {
                return toInt(array.opt(idx));
            } catch (JSONException e) {
                return value;
            }
        }
        return value;
    }

    /**
     * A String must parse as a plain integer; other Numbers are narrowed with intValue, so a
     * Double 3.9 becomes 3.
     */
    public static int toInt(final Object val, final int value) {
        if (val != null && val != JSONObject.NULL) {
            if (val instanceof String) {
                try {
                    return Integer.parseInt((String) val);
                } catch (NumberFormatException e) {
                    return value;
                }
            } else if (int.class.isAssignableFrom(val.getClass())) {
                return int.class.cast(val);
            } else if (Integer.class.isAssignableFrom(val.getClass())) {
                return Integer.class.cast(val);
            } else if (val instanceof Number) {
                return ((Number) val).intValue();
            }
        }
        return value;
    }

    public static int toInt(final Object val) throws JSONException {
        if (val == null || val == JSONObject.NULL) {
            throw new JSONException("value is null");
        } else if (val instanceof String) {
            try {
                return Integer.parseInt((String) val);
            } catch (NumberFormatException e) {
                throw new JSONException(e.getMessage());
            }
        } else if (int.class.isAssignableFrom(val.getClass())) {
            return int.class.cast(val);
        } else if (Integer.class.isAssignableFrom(val.getClass())) {
            return Integer.class.cast(val);
        } else if (val instanceof Number) {
            return ((Number) val).intValue();
        }
        throw new JSONException("value is not convertable");
    }

    /**
     * Catches any Throwable, so a null array, a missing index or an unconvertible entry all return
     * fallback.
     */
    public static int optInt(final JSONArray a, final int index, final int fallback) {
        try {
            return JSONUtils.toInt(a.opt(index));
        } catch (final Throwable t) {
        }

        return fallback;
    }

    /**
     * Range is checked by casting to short and comparing back: 40000 casts to -25536, which
     * differs, so it is rejected.
     */
    public static short toShort(final Object obj) throws JSONException {
        if (obj == null || obj == JSONObject.NULL) {
            throw new JSONException("value is null");
        } else if (obj instanceof String) {
            try {
                int i = Integer.parseInt((String) obj);
                short s = (short) i;
                // The comparison widens s back to int, so any value outside -32768..32767 fails
                // it.
                if (i != s) {
                    throw new JSONException("value is out of range");
                }
                return s;
            } catch (NumberFormatException e) {
                throw new JSONException(e.getMessage());
            }
        } else if (obj instanceof Number) {
            int i = ((Number) obj).intValue();
            short s = (short) i;
            if (i != s) {
                throw new JSONException("value is out of range");
            }
            return s;
        }
        throw new JSONException("value is not convertable");
    }

    /**
     * Unlike the other lenient converters, this one logs conversion failures before returning
     * value; null and JSONObject.NULL return it silently.
     */
    public static short toShort(final Object obj, final short value) {
        if (obj == null || obj == JSONObject.NULL) {
            return value;
        } else {

            try {
                return toShort(obj);
            } catch (JSONException e) {
                Log.e(JSONUtils.class, e);
                return value;
            }
        }
    }

    /**
     * Non-string values are rendered with toString, so a number 5 becomes "5"; only null and
     * JSONObject.NULL are rejected.
     */
    public static String toNotNullString(final Object obj) throws JSONException {
        if (obj == null || obj == JSONObject.NULL) {
            throw new JSONException("value is null");
        } else if (obj instanceof String) {
            return (String)obj;
        } else {
            return obj.toString();
        }
    }

    /**
     * Missing, JSONObject.NULL and empty-text values all give null; other values are converted
     * with toString and interned, so numbers come back as their text.
     */
    public static String optString(final JSONObject o, final String name) {
        Object obj = o.opt(name);
        String result = null;
        if (obj != null && obj != JSONObject.NULL) {
            result = obj.toString();
            if (result.length() > 0) {
                // Interning makes equal results share one String instance.
                return result.intern();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public static String optString(final JSONArray array, final int index) {
        Object obj = array.opt(index);
        String result = null;
        if (obj != null && obj != JSONObject.NULL) {
            result = obj.toString();
            if (result.length() > 0) {
                return result.intern();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Only genuine String values are returned; a number or boolean under name gives null rather
     * than its text.
     */
    public static String getStringOrNull(final JSONObject obj, final String name) {
        Object o = obj.opt(name);
        if (o instanceof String) {
            return (String)o;
        } else {
            return null;
        }
    }

    /**
     * Stricter than optString: JSONArray.get throws for a missing index, and null or empty values
     * raise JSONException.
     */
    public static String toString(final JSONArray array, final int index) throws JSONException {
        Object obj = array.get(index);
        String result = null;
        if (obj == null || obj == JSONObject.NULL) {
            throw new JSONException("value is null");
        }
        result = obj.toString();
        if (result.length() > 0) {
            return result.intern();
        } else {
            throw new JSONException("value is empty");
        }
    }

    /**
     * Missing, null and unconvertible values all read as false.
     */
    public static boolean optBoolean(final JSONObject o, final String name) {
        Object value = o.opt(name);
        if (value == null || value == JSONObject.NULL) {
            return false;
        } else {
            try {
                return toBoolean(value);
            } catch (JSONException e) {
                return false;
            }
        }
    }

    /**
     * Accepts Booleans, "true"/"false" in any case, integer strings and Numbers, where non-zero
     * means true. Numbers go through intValue, so 0.5 reads as false, and strings like "yes" are
     * rejected.
     */
    private static boolean toBoolean(final Object obj) throws JSONException {
        if (obj instanceof Boolean) {
            return ((Boolean)obj).booleanValue();
        } else if (boolean.class.isInstance(obj)) {
            return boolean.class.cast(obj);
        } else if (obj instanceof String) {
            if (((String)obj).equalsIgnoreCase(Boolean.FALSE.toString())) {
                return false;
            } else if (((String)obj).equalsIgnoreCase(Boolean.TRUE.toString())) {
                return true;
            }

            try {
                int i = Integer.parseInt((String) obj);
                return i != 0;
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        // Reached for non-String input and for strings that are neither a boolean word nor an
        // integer; such strings are not Numbers and fall through to the exception.
        if (obj instanceof Number) {
            return ((Number) obj).intValue() != 0 ? true : false;
        }
        throw new JSONException("value is not convertable");
    }

    /**
     * Falls back to value when name is absent or unconvertible; a JSONObject.NULL entry also falls
     * back because toBoolean rejects it.
     */
    public static boolean getBoolean(final JSONObject obj, final String name, final boolean value) {
        if (obj.has(name)) {
            try {
                final Object val = obj.get(name);
                return toBoolean(val);
            } catch (JSONException e) {
                return value;
            }
        }
        return value;
    }

    /**
     * Expects the preference to hold the text of a JSON array of strings; returns null, after
     * logging, when the key is absent or the stored value cannot be read as such an array.
     */
    public static String[] getStringArray(SharedPreferences prefs, String key) {
        if (prefs.contains(key)) {
            try {
                JSONArray arr = new JSONArray(prefs.getString(key, null));
                String[] result = new String[arr.length()];
                // Elements are read in order, and a failure on any element discards the whole
                // result.
                for (int i = 0, n = arr.length(); i < n; i++) {
                    result[i] = arr.getString(i);
                }
                return result;
            } catch (JSONException e) {
                Log.e(JSONUtils.class, "error parsing preference", e);
            } catch (ClassCastException e) {
                Log.e(JSONUtils.class, "error parsing preference", e);
            } catch (NullPointerException e) {
                Log.e(JSONUtils.class, "error parsing preference", e);
            }
        }
        return null;
    }

}
