/*
 * Puts a response body that is a JSON object into result, by the same route as the array task: the
 * base class creates the JsonReader and calls the final onProcess(reader). failure clears result
 * before it delegates, and reset clears it afterwards, so no earlier object stays behind.
 */
package de.evlator.httpx

import androidx.annotation.CallSuper
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.getJSONObject
import java.io.IOException
import org.json.JSONObject

@Suppress("unused")
public abstract class HttpClientJsonObjectTask @JvmOverloads public constructor(
    throwJsonError: Boolean = HttpClientExperiments.alwaysThrowJsonError,
    bufferSize: Int = 16384,
    checkTrailingData: Boolean = true,
) : HttpClientJsonReaderTask(throwJsonError, bufferSize, checkTrailingData) {

    /**
     * Ergebnis des Task, bei erfolgreicher Verarbeitung und, wenn das geparste Dokument
     * tatsächlich ein JSONObject war.
     *
     * @see [JSONObject]
     * @see [JsonReader.beginObject]
     * @see [getJSONObject]
     */
    public var result: JSONObject? = null
        private set

    @CallSuper
    override fun failure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
        result = null
        super.failure(errorCode, suggestionCode, exception)
    }

    @CallSuper
    override fun reset() {
        super.reset()
        result = null
    }

    /**
     * @suppress
     */
    @Suppress("RedundantVisibilityModifier")
    @Throws(IOException::class, JsonException::class)
    protected final override fun onProcess(reader: JsonReader) {
        // Assigned only when parsing returns. A JsonException leaves result as it was and goes to
        // the base class catch, which records it in jsonException.
        result = reader.getJSONObject(false)
    }

}
