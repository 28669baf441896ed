package de.evlator.jsonx

import java.io.IOException

/**
 * Generifizierte Schnittstelle für stream-basierende JSON Generierung.
 */
interface JsonWriter {
    /**
     * Beginnt ein JSON Array im aktuellen Kontext (oder auf oberster Ebene).
     * Elemente eines Arrays werden ohne Element-Namen ergänzt.
     * @return Veränderter [JsonWriter]-Kontext
     */
    @Throws(JsonException::class, IOException::class)
    fun beginArray(): JsonWriter

    /**
     * Beginnt ein JSON Objekt im aktuellen Kontext (oder auf oberster Ebene).
     * Elemente eines Objekts werden immer zusammen mit ihrem Namen ergänzt
     * (siehe auch [name]).
     * @return Veränderter [JsonWriter]-Kontext
     */
    @Throws(JsonException::class, IOException::class)
    fun beginObject(): JsonWriter

    /**
     * Schließt das zuletzt begonnene Array ab.
     * @return Veränderter [JsonWriter]-Kontext
     */
    @Throws(JsonException::class, IOException::class)
    fun endArray(): JsonWriter

    /**
     * Schließt das zuletzt begonnene Objekt ab.
     * @return Veränderter [JsonWriter]-Kontext
     */
    @Throws(JsonException::class, IOException::class)
    fun endObject(): JsonWriter

    /**
     * Setzt den Namen des nächsten Elements im aktuellen Objekt.
     * Siehe auch [beginObject].
     */
    @Throws(JsonException::class, IOException::class)
    fun name(name: String): JsonWriter

    /**
     * Fügt den Wert `null` ein.
     * @return Veränderter [JsonWriter]-Kontext.
     */
    @Throws(JsonException::class, IOException::class)
    fun nullValue(): JsonWriter

    /**
     * Setzt den Zustand des [JsonWriter] zurück.
     * @return Veränderter [JsonWriter]-Kontext.
     */
    fun reset(): JsonWriter

    /**
     * Fügt einen String-Wert JSON-kodiert ein.
     * @return Veränderter [JsonWriter]-Kontext.
     */
    @Throws(JsonException::class, IOException::class)
    fun value(value: String?): JsonWriter

    /**
     * Fügt einen Double-Wert ein.
     * @return Veränderter [JsonWriter]-Kontext.
     */
    @Throws(JsonException::class, IOException::class)
    fun value(value: Double): JsonWriter

    /**
     * Fügt einen Float-Wert ein.
     * @return Veränderter [JsonWriter]-Kontext.
     */
    @Throws(JsonException::class, IOException::class)
    fun value(value: Float): JsonWriter

    /**
     * Fügt einen 32 Bit Integer ein.
     * @return Veränderter [JsonWriter]-Kontext.
     */
    @Throws(JsonException::class, IOException::class)
    fun value(value: Int): JsonWriter

    /**
     * Fügt einen 64 Bit Long-Wert ein.
     * @return Veränderter [JsonWriter]-Kontext.
     */
    @Throws(JsonException::class, IOException::class)
    fun value(value: Long): JsonWriter

    /**
     * Fügt den boolean'schen Wert typsicher ein.
     * @return Veränderter [JsonWriter]-Kontext.
     */
    @Throws(JsonException::class, IOException::class)
    fun value(value: Boolean) = value(value, true)

    /**
     * Fügt den boolean'schen Wert ein, wahlweise typsicher.
     * @return Veränderter [JsonWriter]-Kontext.
     */
    @Throws(JsonException::class, IOException::class)
    fun value(value: Boolean, typeSafe: Boolean = true): JsonWriter
}
