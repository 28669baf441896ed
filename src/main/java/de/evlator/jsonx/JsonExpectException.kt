/*
 * JsonStreamWriter throws this for out-of-scope calls or non-finite numbers.
 */
package de.evlator.jsonx

class JsonExpectException : JsonException()
