/*
 * Signals JSON input that cannot be parsed, as a JsonException subtype.
 */
package de.evlator.jsonx

class MalformedJsonException : JsonException()
