/*
 * Builds a German-labelled, newline-separated summary of the device model, manufacturer and
 * Android release, and can write it to the log.
 */
package de.evlator.util;

import android.content.Context;

public class DeviceInfoUtil {

    private DeviceInfoUtil() {
        super();
    }

    public static String getAllInfo(Context context) {
        final StringBuilder sb = new StringBuilder();
        String value = null;

        // trim turns null or blank build values into null, so lines for such values are left out
        // entirely.
        if ((value = trim(android.os.Build.MODEL)) != null)
            sb.append("Modell: ").append(value).append('\n');

        if ((value = trim(android.os.Build.MANUFACTURER)) != null)
            sb.append("Hersteller: ").append(value).append('\n');

        if ((value = trim(android.os.Build.VERSION.RELEASE)) != null)
            sb.append("Android: ").append(value).append(" (API ").append(android.os.Build.VERSION.SDK_INT).append(")\n");

        // Drops the trailing newline, and returns null when no value was present.
        return (sb.length() > 0) ? sb.substring(0, sb.length() - 1) : null;
    }

    public static void dump(Context context) {
        // String concatenation makes a null summary appear in the log as the text null.
        android.util.Log.i("DeviceInfo", "" + getAllInfo(context));
    }

    private static String trim(String value) {
        if (value != null) {
            value = value.trim();

            return (value.length() > 0) ? value : null;
        }

        return null;
    }

}
