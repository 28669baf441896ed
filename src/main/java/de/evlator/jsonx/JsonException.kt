/*
 * Sealed, so every subclass must sit in this package and module.
 */
package de.evlator.jsonx

sealed class JsonException : Exception()
