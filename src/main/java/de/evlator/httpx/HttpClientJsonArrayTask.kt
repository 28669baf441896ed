/*
 * Puts a response body that is a JSON array into result. The inherited stream handling opens the
 * JsonReader and then calls the final onProcess(reader) below. failure and reset both clear
 * result, so an array from an earlier run does not stay after a failed or reset run.
 */
package de.evlator.httpx

import androidx.annotation.CallSuper
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.getJSONArray
import java.io.IOException
import org.json.JSONArray

@Suppress("unused")
public abstract class HttpClientJsonArrayTask @JvmOverloads public constructor(
    throwJsonError: Boolean = HttpClientExperiments.alwaysThrowJsonError,
    bufferSize: Int = 16384,
    checkTrailingData: Boolean = true,
) : HttpClientJsonReaderTask(throwJsonError, bufferSize, checkTrailingData) {

    /**
     * Ergebnis des Task, bei erfolgreicher Verarbeitung und, wenn das geparste Dokument
     * tatsächlich ein JsonArray war
     *
     * @see [JSONArray]
     * @see [JsonReader.beginArray]
     * @see [getJSONArray]
     */
    public var result: JSONArray? = null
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
        // A JsonException thrown here is caught by the base class. It is stored in jsonException
        // there and rethrown only if throwJsonError is set.
        result = reader.getJSONArray(false)
    }

}
