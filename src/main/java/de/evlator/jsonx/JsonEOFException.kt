/*
 * Marker subclass of JsonException, recognized only by its type.
 */
package de.evlator.jsonx

class JsonEOFException : JsonException()
