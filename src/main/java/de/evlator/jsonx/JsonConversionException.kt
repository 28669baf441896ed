/*
 * Marker subclass of JsonException, carrying no message or cause.
 */
package de.evlator.jsonx

class JsonConversionException : JsonException()
