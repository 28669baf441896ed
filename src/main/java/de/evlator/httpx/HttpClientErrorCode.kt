package de.evlator.httpx

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Alle möglichen Fehlercodes.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class HttpClientErrorCode
