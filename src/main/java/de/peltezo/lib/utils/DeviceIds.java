/*
 * Process-wide static switch, off by default, that RequestData reads when deciding whether
 * hardware identifiers are collected.
 */
package de.peltezo.lib.utils;

class DeviceIds {

    private static boolean enabled = false;

    public static boolean getEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        DeviceIds.enabled = enabled;
    }

}
