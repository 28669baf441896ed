/*
 * Global switches for diagnostic output and behaviour. Each flag is DEBUG combined with a literal
 * false, so all of them are false even when DEBUG is set to true.
 */
package de.evlator.util;

public class DebugFlags {
    public static boolean DEBUG = false;

    /**
     * These are computed once when the class is initialised, so changing DEBUG at runtime leaves
     * them unchanged.
     */
    public static boolean BROADCAST_DATA = DEBUG && false;
    public static boolean COUPON_DATA = DEBUG && false;

    public static boolean WEBVIEW_COOKIES = DEBUG && false;
    public static boolean WEBVIEW_LOAD_URL = DEBUG && false;
    public static boolean WEBVIEW_RELOAD = DEBUG && false;
    public static boolean WEBVIEW_CLIENT_URL = DEBUG && false;
    public static boolean WEBVIEW_CLIENT_PROGRESS = DEBUG && false;

    public static boolean HTTPCLIENT_COOKIES = DEBUG && false;
    public static boolean HTTPCLIENT_POST_DATA = DEBUG && false;
    public static boolean HTTPCLIENT_URL = DEBUG && false;

    public static boolean ADS_MARKING = DEBUG && false;
    public static boolean DISABLE_PRELOAD_LOGOS = DEBUG && false;

    public static boolean ANALYTICS_TRACKING = DEBUG && false;
    public static boolean ANALYTICS_TRACKING_TOAST = ANALYTICS_TRACKING && false;
    public static boolean ANALYTICS_REGISTRATION = DEBUG && false;
}
