/*
 * Stateless marker object that attachKnownTag stores as a request tag.
 */
package de.evlator.httpx.internal

internal object KnownTag
