@file:JvmName("HttpClientKt")

package de.evlator.httpx

import androidx.annotation.IntDef

/**
 * Internal message codes for posting task callbacks; they must stay distinct.
 */
private const val MSG_TASK_FINISH = 1
private const val MSG_TASK_CANCELLED = 2
private const val MSG_TASK_FAILURE = 3
private const val MSG_TASK_EXECUTE = 4

/**
 * Gibt an, ob der Task erneut ausgeführt werden soll.
 *
 * @see [RETRY_NEVER]
 * @see [RETRY_NOW]
 * @see [RETRY_DELAYED]
 */
@IntDef(
    flag = false,
    value = [
        RETRY_NEVER,
        RETRY_NOW,
        RETRY_DELAYED
    ]
)
/**
 * Restricted to parameters so that retry arguments are lint-checked against the three RETRY_
 * values.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.SOURCE)
@MustBeDocumented
public annotation class HttpClientTaskRetry

/**
 * Es wird keine Wiederholung angestoßen.
 */
public const val RETRY_NEVER: Int = 0

/**
 * Sofort wieder ausführen.
 */
public const val RETRY_NOW: Int = 1

/**
 * Verzögert wieder ausführen.
 */
public const val RETRY_DELAYED: Int = 2
