package de.evlator.util;

/**
 * Android Log wrapper, only logging according to LOGLEVEL_MINIMUM (or higher) and including threadId of current thread.
 * <p>
 * In general, this class should not be instantiated.
 * <p>
 * The "tag" parameter of all logging functions may be a String, a Class or any other object;
 * for classes and objects the simple class name is used.
 */
public class Log {

    /**
     * Priority constant for the println method; use Log.d.
     */
    public static final int DEBUG = android.util.Log.DEBUG;

    /**
     * Priority constant for the println method; use Log.e.
     */
    public static final int ERROR = android.util.Log.ERROR;

    /**
     * Priority constant for the println method; use Log.i.
     */
    public static final int INFO = android.util.Log.INFO;

    /**
     * Priority constant for the println method.
     */
    public static final int WARN = android.util.Log.WARN;

    /**
     * Priority constant for the println method; use Log.v.
     */
    public static final int VERBOSE = android.util.Log.VERBOSE;

    /**
     * Priority constant for the println method; use Log.a.
     */
    public static final int ASSERT = android.util.Log.ASSERT;

    /**
     * Minimum Android log level used to skip logging, should be set to Log.WARN or Log.VERBOSE properly in app, log levels are: {@link Log#VERBOSE},
     * {@link Log#INFO}, {@link Log#DEBUG}, {@link Log#WARN}, {@link Log#ERROR}, {@link Log#ASSERT}
     */
    public static int LOGLEVEL_MINIMUM = VERBOSE;

    /**
     * Builds the message and logs it line by line
     * @param pPri Log Level
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pMsg String message to write
     * @param pThr Throwable to write in stack trace format
     * @return number of bytes written, 0 if below LOGLEVEL_MINIMUM
     */
    private static int println(int pPri, Object pTag, String pMsg, Throwable pThr) {

        // Check minimum log level
        if (pPri >= LOGLEVEL_MINIMUM) {

            // Create String message
            String vMessage = (pMsg == null) ? "" : pMsg;
            // Trimming before the throwable is appended also drops trailing newlines, avoiding an
            // empty last line.
            vMessage = vMessage.trim();
            if (pThr != null) {
                // A newline separates message and stack trace only when there is message text, so
                // a throwable alone does not start with an empty line.
                vMessage += (vMessage.length() > 0) ? '\n' : "";
                vMessage += android.util.Log.getStackTraceString(pThr);
            }

            if (pTag instanceof String) {
                // Every entry point splits on '\n' so each line is sent as its own log call
                // carrying the thread prefix.
                return println(pPri, (String)pTag, vMessage.split("\n"));
            }

            if (pTag != null) {
                if (pTag instanceof Class<?>) {
                    return println(pPri, ((Class<?>)pTag).getSimpleName(), vMessage.split("\n"));
                }
                // Instance tags also carry the identity hash, so two objects of the same class log
                // with different tags.
                return println(pPri, pTag.getClass().getSimpleName() + '[' + System.identityHashCode(pTag) + ']', vMessage.split("\n"));
            }
            // A null tag is logged with an empty tag instead of failing.
            return println(pPri, "", vMessage.split("\n"));

        }

        return 0;
    }

    /**
     * Synchronized so the lines and markers of one multi-line message are not interleaved with
     * another message logged through this class.
     */
    private static synchronized int println(int pPri, String pTag, String[] pArr) {
        // Create String message
        final String vThreadIdPrefix = "{threadId=" + Thread.currentThread().getId() + "} ";

        int vSize = 0;

        // Begin "message"
        if (pArr.length > 1) {
            // Single-line messages skip the begin and end markers.
            vSize += android.util.Log.println(pPri, pTag, "vvvvvvvvvvvvvvvvvvvv");
        }

        // Log's "message"
        for (String vLine : pArr) {
            vSize += android.util.Log.println(pPri, pTag, vThreadIdPrefix + vLine);
        }

        // End "message"
        if (pArr.length > 1) {
            vSize += android.util.Log.println(pPri, pTag, "^^^^^^^^^^^^^^^^^^^^");
        }

        // Sum of the return values of all android.util.Log.println calls, markers included.
        return vSize;
    }

    /**
     * Log Level DEBUG
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pMsg String message to write
     * @return number of bytes written
     */
    public static int d(Object pTag, String pMsg) {
        return println(DEBUG, pTag, pMsg, null);
    }

    /**
     * Log Level DEBUG
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pThr Throwable to write in stack trace format
     * @return number of bytes written
     */
    public static int d(Object pTag, Throwable pThr) {
        return println(DEBUG, pTag, null, pThr);
    }

    /**
     * Log Level DEBUG
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pMsg String message to write
     * @param pThr Throwable to write in stack trace format
     * @return number of bytes written
     */
    public static int d(Object pTag, String pMsg, Throwable pThr) {
        return println(DEBUG, pTag, pMsg, pThr);
    }

    /**
     * Log Level ERROR
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pMsg String message to write
     * @return number of bytes written
     */
    public static int e(Object pTag, String pMsg) {
        return println(ERROR, pTag, pMsg, null);
    }

    /**
     * Log Level ERROR
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pThr Throwable to write in stack trace format
     * @return number of bytes written
     */
    public static int e(Object pTag, Throwable pThr) {
        return println(ERROR, pTag, null, pThr);
    }

    /**
     * Log Level ERROR
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pMsg String message to write
     * @param pThr Throwable to write in stack trace format
     * @return number of bytes written
     */
    public static int e(Object pTag, String pMsg, Throwable pThr) {
        return println(ERROR, pTag, pMsg, pThr);
    }

    /**
     * Log Level INFO
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pMsg String message to write
     * @return number of bytes written
     */
    public static int i(Object pTag, String pMsg) {
        return println(INFO, pTag, pMsg, null);
    }

    /**
     * Log Level INFO
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pThr Throwable to write in stack trace format
     * @return number of bytes written
     */
    public static int i(Object pTag, Throwable pThr) {
        return println(INFO, pTag, null, pThr);
    }

    /**
     * Log Level INFO
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pMsg String message to write
     * @param pThr Throwable to write in stack trace format
     * @return number of bytes written
     */
    public static int i(Object pTag, String pMsg, Throwable pThr) {
        return println(INFO, pTag, pMsg, pThr);
    }

    /**
     * Log Level WARN
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pMsg String message to write
     * @return number of bytes written
     */
    public static int w(Object pTag, String pMsg) {
        return println(WARN, pTag, pMsg, null);
    }

    /**
     * Log Level WARN
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pThr Throwable to write in stack trace format
     * @return number of bytes written
     */
    public static int w(Object pTag, Throwable pThr) {
        return println(WARN, pTag, null, pThr);
    }

    /**
     * Log Level WARN
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pMsg String message to write
     * @param pThr Throwable to write in stack trace format
     * @return number of bytes written
     */
    public static int w(Object pTag, String pMsg, Throwable pThr) {
        return println(WARN, pTag, pMsg, pThr);
    }

    /**
     * Log Level VERBOSE
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pMsg String message to write
     * @return number of bytes written
     */
    public static int v(Object pTag, String pMsg) {
        return println(VERBOSE, pTag, pMsg, null);
    }

    /**
     * Log Level VERBOSE
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pThr Throwable to write in stack trace format
     * @return number of bytes written
     */
    public static int v(Object pTag, Throwable pThr) {
        return println(VERBOSE, pTag, null, pThr);
    }

    /**
     * Log Level VERBOSE
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pMsg String message to write
     * @param pThr Throwable to write in stack trace format
     * @return number of bytes written
     */
    public static int v(Object pTag, String pMsg, Throwable pThr) {
        return println(VERBOSE, pTag, pMsg, pThr);
    }

    /**
     * Log Level ASSERT
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pMsg String message to write
     * @return number of bytes written
     */
    public static int a(Object pTag, String pMsg) {
        return println(ASSERT, pTag, pMsg, null);
    }

    /**
     * Log Level ASSERT
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pThr Throwable to write in stack trace format
     * @return number of bytes written
     */
    public static int a(Object pTag, Throwable pThr) {
        return println(ASSERT, pTag, null, pThr);
    }

    /**
     * Log Level ASSERT
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pMsg String message to write
     * @param pThr Throwable to write in stack trace format
     * @return number of bytes written
     */
    public static int a(Object pTag, String pMsg, Throwable pThr) {
        return println(ASSERT, pTag, pMsg, pThr);
    }

    /**
     * Logs a terrible failure, regardless of LOGLEVEL_MINIMUM
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pMsg String message to write
     * @return number of bytes written
     */
    public static int wtf(Object pTag, String pMsg) {
        return wtf(pTag, pMsg, null);
    }

    /**
     * Logs a terrible failure, regardless of LOGLEVEL_MINIMUM
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pThr Throwable to write, its message is used as message
     * @return number of bytes written
     */
    public static int wtf(Object pTag, Throwable pThr) {
        return wtf(pTag, null, pThr);
    }

    /**
     * Logs a terrible failure, regardless of LOGLEVEL_MINIMUM
     * @param pTag Use class name, anonymous inner class name, or static string
     * @param pMsg String message to write
     * @param pThr Throwable to write in stack trace format
     * @return number of bytes written
     */
    public static int wtf(Object pTag, String pMsg, Throwable pThr) {

        // Create Message
        String vMessage = (pMsg == null) ? ((pThr == null) ? null : pThr.getMessage()) : pMsg;
        // A null pMsg with a null or message-less throwable is logged as an empty message.
        vMessage = (vMessage == null) ? "" : vMessage.trim();

        // Goes straight to android.util.Log.wtf, so LOGLEVEL_MINIMUM, line splitting and the
        // thread prefix do not apply.
        if (pTag instanceof String) {
            return android.util.Log.wtf((String)pTag, vMessage, pThr);
        }

        if (pTag != null) {
            if (pTag instanceof Class<?>) {
                return android.util.Log.wtf(((Class<?>)pTag).getSimpleName(), vMessage, pThr);
            }
            // Unlike println, no identity hash is appended to instance tags here.
            return android.util.Log.wtf(pTag.getClass().getSimpleName(), vMessage, pThr);
        }

        return android.util.Log.wtf("", vMessage, pThr);
    }

}
