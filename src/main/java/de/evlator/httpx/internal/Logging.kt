/*
 * Filters log lines by level and writes them to Android's Log at levels VERBOSE through ERROR. A
 * line passes only when the threshold is at or below its level, since Android's level constants
 * rise from VERBOSE to ERROR. Task-based overloads read the threshold and tag from an
 * HttpClientTask, add the task id to exception-only lines, and never call Log.isLoggable.
 * Overloads that take a threshold and tag directly call Log.isLoggable when the threshold is above
 * the level, so the tag's log setting can let through a line the threshold would block. In every
 * helper except logPrintln, a stack trace from stackTraceString is appended only when DEBUG is
 * enabled. Inline msg lambdas run only once the line is known to print.
 */
package de.evlator.httpx.internal

import android.util.Log

import de.evlator.httpx.HttpClientTask

import java.io.PrintWriter
import java.io.StringWriter

/**
 * Simple threshold check: it returns before msg runs when allowedLogLevel is above logLevel, so no
 * message string is built for a filtered line. Unlike the other helpers, it appends the stack
 * trace whenever an exception is given, with no DEBUG check.
 */
private inline fun logPrintln(allowedLogLevel: Int, logLevel: Int, tag: String, exception: Throwable? = null, msg: () -> String) {
    if (allowedLogLevel > logLevel) {
        return
    }

    if (exception == null) {
        Log.println(logLevel, tag, msg())
    } else {
        Log.println(logLevel, tag, msg() + "\n" + exception.stackTraceString)
    }
}

/**
 * Renders the stack trace into a String, as printStackTrace writes it, so it can go into a single
 * Log.println message.
 */
val Throwable.stackTraceString: String
    get() {
        val writer = StringWriter()
        val printWriter = PrintWriter(writer)
        printStackTrace(printWriter)
        printWriter.flush()
        return writer.toString()
    }

//CHECKSTYLE:OFF

private inline fun checkedLogPrintln(allowedLogLevelIn: Int, logLevel: Int, tag: String, exceptionIn: Throwable? = null, msg: () -> String) {
    // Parameters are copied into vars because the threshold may be lowered and the exception
    // dropped below.
    var allowedLogLevel = allowedLogLevelIn
    var exception = exceptionIn
    if (allowedLogLevel > logLevel) {
        // When the caller's threshold blocks this level, Log.isLoggable for the tag decides. If it
        // allows the level, the threshold drops to exactly logLevel; otherwise nothing prints.
        // Example: threshold WARN, level INFO and isLoggable(tag, INFO) true give threshold INFO,
        // and the line prints.
        if (Log.isLoggable(tag, logLevel)) {
            allowedLogLevel = logLevel
        } else {
            return
        }
    }

    // Kotlin reads this as null || (threshold > DEBUG && !isLoggable(DEBUG)). The trace is kept
    // only when the threshold, possibly lowered above, is DEBUG or VERBOSE, or when the tag is
    // loggable at DEBUG. Example: threshold INFO with DEBUG not loggable prints the message
    // without the trace.
    if (exception == null || allowedLogLevel > Log.DEBUG && !Log.isLoggable(tag, Log.DEBUG)) {
        exception = null
    }

    if (allowedLogLevel <= logLevel) {
        if (exception == null) {
            Log.println(logLevel, tag, msg())
        } else {
            Log.println(logLevel, tag, msg() + "\n" + exception.stackTraceString)
        }
    }
}

/**
 * Task-based helper: the threshold and tag come from task and Log.isLoggable is never called, so a
 * line below task.logLevel is dropped whatever the tag's log setting.
 */
private inline fun uncheckedLogPrintln(logLevel: Int, task: HttpClientTask, exception: Throwable?, msg: () -> String) {
    val allowedLogLevel = task.logLevel
    val tag = task.logTag
    var e: Throwable? = null

    // The stack trace is attached only when the task itself logs at DEBUG or VERBOSE; at INFO and
    // above, only the message text prints.
    if (exception != null && task.logLevel <= Log.DEBUG) {
        e = exception
    }

    if (allowedLogLevel <= logLevel) {
        if (e == null) {
            Log.println(logLevel, tag, msg())
        } else {
            Log.println(logLevel, tag, msg() + "\n" + e.stackTraceString)
        }
    }
}

/**
 * Filters the same way as the overload above, but builds the text from the exception: "[" +
 * task.id + "] " followed by exception.message, or the bare prefix when the exception or its
 * message is null.
 */
private inline fun uncheckedLogPrintln(logLevel: Int, task: HttpClientTask, exception: Throwable?) {
    val allowedLogLevel = task.logLevel
    val tag = task.logTag
    var e: Throwable? = null

    if (exception != null && task.logLevel <= Log.DEBUG) {
        e = exception
    }

    if (allowedLogLevel <= logLevel) {
        if (e == null) {
            // The text is built from exception rather than e, so the message still appears when
            // the DEBUG check dropped the trace.
            Log.println(logLevel, tag, "[" + task.id + "] " + (exception?.message ?: ""))
        } else {
            Log.println(logLevel, tag, "[" + task.id + "] " + (exception?.message ?: "") + "\n" + e.stackTraceString)
        }
    }
}

/**
 * ERROR-level twin of checkedLogPrintln whose text is only the exception's message, with no task
 * id; a null exception or message gives an empty line.
 */
internal fun logError(allowedLogLevelIn: Int, logTag: String, exception: Throwable? = null) {
    var allowedLogLevel = allowedLogLevelIn

    if (allowedLogLevel > Log.ERROR) {
        if (Log.isLoggable(logTag, Log.ERROR)) {
            allowedLogLevel = Log.ERROR
        } else {
            return
        }
    }

    // Keeps the exception for a trace when the threshold is DEBUG or lower, or the tag is loggable
    // at DEBUG. Because || short-circuits, isLoggable runs only for thresholds above DEBUG.
    val exceptionToLog = if (exception != null && (allowedLogLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG))) {
        exception
    } else {
        null
    }
    if (allowedLogLevel <= Log.ERROR) {
        if (exceptionToLog == null) {
            Log.println(Log.ERROR, logTag, exception?.message ?: "")
        } else {
            Log.println(Log.ERROR, logTag, (exception?.message ?: "") + "\n" + exceptionToLog.stackTraceString)
        }
    }
}

/**
 * Prints "[id] message" at ERROR unless task.logLevel is above ERROR, for example ASSERT. With
 * task.logLevel INFO and an exception, the line prints without a trace, because INFO is above
 * DEBUG.
 */
fun logError(task: HttpClientTask, exception: Throwable? = null) {
    val allowedLogLevel = task.logLevel
    val tag = task.logTag

    val exceptionToLog = if (exception != null && task.logLevel <= Log.DEBUG) {
        exception
    } else {
        null
    }
    if (allowedLogLevel <= Log.ERROR) {
        if (exceptionToLog == null) {
            Log.println(Log.ERROR, tag, "[" + task.id + "] " + (exception?.message ?: ""))
        } else {
            Log.println(Log.ERROR, tag, "[" + task.id + "] " + (exception?.message ?: "") + "\n" + exceptionToLog.stackTraceString)
        }
    }
}

/**
 * Writes caller-built text at ERROR using the task's threshold and tag. No task id is added, so
 * msg must include it if it is wanted.
 */
internal inline fun logError(task: HttpClientTask, exceptionIn: Throwable? = null, msg: () -> String) {
    val allowedLogLevel = task.logLevel
    val tag = task.logTag
    val exception = if (exceptionIn != null && task.logLevel <= Log.DEBUG) {
        exceptionIn
    } else {
        null
    }
    if (allowedLogLevel <= Log.ERROR) {
        if (exception == null) {
            Log.println(Log.ERROR, tag, msg())
        } else {
            Log.println(Log.ERROR, tag, msg() + "\n" + exception.stackTraceString)
        }
    }
}

/**
 * A threshold above ERROR gets through only when Log.isLoggable(logTag, ERROR) is true, and is
 * then lowered to ERROR. The trace then needs either a threshold of DEBUG or lower, or DEBUG
 * loggable for the tag.
 */
internal inline fun logError(allowedLogLevelIn: Int, logTag: String, exceptionIn: Throwable? = null, msg: () -> String) {
    var allowedLogLevel = allowedLogLevelIn
    if (allowedLogLevel > Log.ERROR) {
        if (Log.isLoggable(logTag, Log.ERROR)) {
            allowedLogLevel = Log.ERROR
        } else {
            return
        }
    }

    var exception = exceptionIn
    if (exception == null || allowedLogLevel > Log.DEBUG && !Log.isLoggable(logTag, Log.DEBUG)) {
        exception = null
    }

    if (allowedLogLevel <= Log.ERROR) {
        if (exception == null) {
            Log.println(Log.ERROR, logTag, msg())
        } else {
            Log.println(Log.ERROR, logTag, msg() + "\n" + exception.stackTraceString)
        }
    }
}

/**
 * Works like the task-based ERROR overload, at WARN: prints "[id] message" when task.logLevel is
 * WARN or lower.
 */
fun logWarning(task: HttpClientTask, exception: Throwable? = null) {
    val allowedLogLevel = task.logLevel
    val tag = task.logTag

    val exceptionToLog = if (exception != null && task.logLevel <= Log.DEBUG) {
        exception
    } else {
        null
    }
    if (allowedLogLevel <= Log.WARN) {
        if (exceptionToLog == null) {
            Log.println(Log.WARN, tag, "[" + task.id + "] " + (exception?.message ?: ""))
        } else {
            Log.println(Log.WARN, tag, "[" + task.id + "] " + (exception?.message ?: "") + "\n" + exceptionToLog.stackTraceString)
        }
    }
}

/**
 * Prints when task.logLevel is at or below WARN, but keeps the trace only when it is at or below
 * DEBUG, so a task at WARN or INFO gets no trace here.
 */
internal inline fun logWarning(task: HttpClientTask, exceptionIn: Throwable? = null, msg: () -> String) {
    val allowedLogLevel = task.logLevel
    val tag = task.logTag
    val exception = if (exceptionIn != null && task.logLevel <= Log.DEBUG) {
        exceptionIn
    } else {
        null
    }
    if (allowedLogLevel <= Log.WARN) {
        if (exception == null) {
            Log.println(Log.WARN, tag, msg())
        } else {
            Log.println(Log.WARN, tag, msg() + "\n" + exception.stackTraceString)
        }
    }
}

/**
 * Example: threshold ERROR with isLoggable(tag, WARN) false returns before msg runs; with it true,
 * the threshold becomes WARN and the line prints.
 */
internal inline fun logWarning(allowedLogLevelIn: Int, logTag: String, exceptionIn: Throwable? = null, msg: () -> String) {
    var allowedLogLevel = allowedLogLevelIn
    if (allowedLogLevel > Log.WARN) {
        if (Log.isLoggable(logTag, Log.WARN)) {
            allowedLogLevel = Log.WARN
        } else {
            return
        }
    }

    var exception = exceptionIn
    if (exception == null || allowedLogLevel > Log.DEBUG && !Log.isLoggable(logTag, Log.DEBUG)) {
        exception = null
    }

    if (allowedLogLevel <= Log.WARN) {
        if (exception == null) {
            Log.println(Log.WARN, logTag, msg())
        } else {
            Log.println(Log.WARN, logTag, msg() + "\n" + exception.stackTraceString)
        }
    }
}

/**
 * Prints "[id] message" at INFO; the line is skipped when task.logLevel is WARN or ERROR.
 */
fun logInfo(task: HttpClientTask, exception: Throwable? = null) {
    val allowedLogLevel = task.logLevel
    val tag = task.logTag

    val exceptionToLog = if (exception != null && task.logLevel <= Log.DEBUG) {
        exception
    } else {
        null
    }
    if (allowedLogLevel <= Log.INFO) {
        if (exceptionToLog == null) {
            Log.println(Log.INFO, tag, "[" + task.id + "] " + (exception?.message ?: ""))
        } else {
            Log.println(Log.INFO, tag, "[" + task.id + "] " + (exception?.message ?: "") + "\n" + exceptionToLog.stackTraceString)
        }
    }
}

/**
 * Writes caller-built text at INFO from the task's settings; a trace is attached only for tasks at
 * DEBUG or VERBOSE.
 */
internal inline fun logInfo(task: HttpClientTask, exceptionIn: Throwable? = null, msg: () -> String) {
    val allowedLogLevel = task.logLevel
    val tag = task.logTag
    val exception = if (exceptionIn != null && task.logLevel <= Log.DEBUG) {
        exceptionIn
    } else {
        null
    }
    if (allowedLogLevel <= Log.INFO) {
        if (exception == null) {
            Log.println(Log.INFO, tag, msg())
        } else {
            Log.println(Log.INFO, tag, msg() + "\n" + exception.stackTraceString)
        }
    }
}

/**
 * Threshold WARN with the tag loggable at INFO lowers the threshold to INFO and prints, yet the
 * trace still needs DEBUG to be loggable for the tag.
 */
internal inline fun logInfo(allowedLogLevelIn: Int, logTag: String, exceptionIn: Throwable? = null, msg: () -> String) {
    var allowedLogLevel = allowedLogLevelIn
    if (allowedLogLevel > Log.INFO) {
        if (Log.isLoggable(logTag, Log.INFO)) {
            allowedLogLevel = Log.INFO
        } else {
            return
        }
    }

    var exception = exceptionIn
    if (exception == null || allowedLogLevel > Log.DEBUG && !Log.isLoggable(logTag, Log.DEBUG)) {
        exception = null
    }

    if (allowedLogLevel <= Log.INFO) {
        if (exception == null) {
            Log.println(Log.INFO, logTag, msg())
        } else {
            Log.println(Log.INFO, logTag, msg() + "\n" + exception.stackTraceString)
        }
    }
}

/**
 * At DEBUG the print check and the trace check match, so every printed line that has an exception
 * carries its stack trace.
 */
fun logDebug(task: HttpClientTask, exception: Throwable? = null) {
    val allowedLogLevel = task.logLevel
    val tag = task.logTag

    val exceptionToLog = if (exception != null && task.logLevel <= Log.DEBUG) {
        exception
    } else {
        null
    }
    if (allowedLogLevel <= Log.DEBUG) {
        if (exceptionToLog == null) {
            Log.println(Log.DEBUG, tag, "[" + task.id + "] " + (exception?.message ?: ""))
        } else {
            Log.println(Log.DEBUG, tag, "[" + task.id + "] " + (exception?.message ?: "") + "\n" + exceptionToLog.stackTraceString)
        }
    }
}

/**
 * Printing requires task.logLevel <= DEBUG, which also keeps the trace, so a supplied exception
 * always shows up in full.
 */
internal inline fun logDebug(task: HttpClientTask, exceptionIn: Throwable? = null, msg: () -> String) {
    val allowedLogLevel = task.logLevel
    val tag = task.logTag
    val exception = if (exceptionIn != null && task.logLevel <= Log.DEBUG) {
        exceptionIn
    } else {
        null
    }
    if (allowedLogLevel <= Log.DEBUG) {
        if (exception == null) {
            Log.println(Log.DEBUG, tag, msg())
        } else {
            Log.println(Log.DEBUG, tag, msg() + "\n" + exception.stackTraceString)
        }
    }
}

/**
 * When the threshold is above DEBUG and the tag is loggable at DEBUG, the threshold becomes DEBUG,
 * which also passes the trace check below.
 */
internal inline fun logDebug(allowedLogLevelIn: Int, logTag: String, exceptionIn: Throwable? = null, msg: () -> String) {
    var allowedLogLevel = allowedLogLevelIn
    if (allowedLogLevel > Log.DEBUG) {
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            allowedLogLevel = Log.DEBUG
        } else {
            return
        }
    }

    var exception = exceptionIn
    // After the check above, allowedLogLevel is at most DEBUG here, so any supplied exception is
    // kept.
    if (exception == null || allowedLogLevel > Log.DEBUG && !Log.isLoggable(logTag, Log.DEBUG)) {
        exception = null
    }

    if (allowedLogLevel <= Log.DEBUG) {
        if (exception == null) {
            Log.println(Log.DEBUG, logTag, msg())
        } else {
            Log.println(Log.DEBUG, logTag, msg() + "\n" + exception.stackTraceString)
        }
    }
}

/**
 * Prints "[id] message" only when task.logLevel is VERBOSE or lower; such a task is also at or
 * below DEBUG, so an exception always brings its trace.
 */
fun logVerbose(task: HttpClientTask, exception: Throwable? = null) {
    val allowedLogLevel = task.logLevel
    val tag = task.logTag

    val exceptionToLog = if (exception != null && task.logLevel <= Log.DEBUG) {
        exception
    } else {
        null
    }
    if (allowedLogLevel <= Log.VERBOSE) {
        if (exceptionToLog == null) {
            Log.println(Log.VERBOSE, tag, "[" + task.id + "] " + (exception?.message ?: ""))
        } else {
            Log.println(Log.VERBOSE, tag, "[" + task.id + "] " + (exception?.message ?: "") + "\n" + exceptionToLog.stackTraceString)
        }
    }
}

/**
 * Writes caller-built text at VERBOSE; msg never runs for tasks whose level is above VERBOSE.
 */
internal inline fun logVerbose(task: HttpClientTask, exceptionIn: Throwable? = null, msg: () -> String) {
    val allowedLogLevel = task.logLevel
    val tag = task.logTag
    val exception = if (exceptionIn != null && task.logLevel <= Log.DEBUG) {
        exceptionIn
    } else {
        null
    }
    if (allowedLogLevel <= Log.VERBOSE) {
        if (exception == null) {
            Log.println(Log.VERBOSE, tag, msg())
        } else {
            Log.println(Log.VERBOSE, tag, msg() + "\n" + exception.stackTraceString)
        }
    }
}

/**
 * Only a threshold of VERBOSE or lower, or the tag loggable at VERBOSE, lets the line through; the
 * threshold is then at most VERBOSE.
 */
internal inline fun logVerbose(allowedLogLevelIn: Int, logTag: String, exceptionIn: Throwable? = null, msg: () -> String) {
    var allowedLogLevel = allowedLogLevelIn
    if (allowedLogLevel > Log.VERBOSE) {
        if (Log.isLoggable(logTag, Log.VERBOSE)) {
            allowedLogLevel = Log.VERBOSE
        } else {
            return
        }
    }

    var exception = exceptionIn
    // Because the threshold is now at most VERBOSE, which is below DEBUG, the right side of || is
    // false and any supplied exception reaches the trace.
    if (exception == null || allowedLogLevel > Log.DEBUG && !Log.isLoggable(logTag, Log.DEBUG)) {
        exception = null
    }

    if (allowedLogLevel <= Log.VERBOSE) {
        if (exception == null) {
            Log.println(Log.VERBOSE, logTag, msg())
        } else {
            Log.println(Log.VERBOSE, logTag, msg() + "\n" + exception.stackTraceString)
        }
    }
}

//CHECKSTYLE:ON
