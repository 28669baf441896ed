/*
 * Parses a response body as JSON. onProcess(InputStream) wraps the stream in a JsonReader with the
 * configured buffer size and trailing-data check, peeks once, logs the reader's text and hands the
 * reader to the abstract onProcess(reader) of subclasses. A JsonException is logged with its
 * message and the reader content, kept in jsonException, and rethrown only when throwJsonError is
 * true. reset clears it. onFailureProcess parses an error body only to log it at VERBOSE.
 */
package de.evlator.httpx

import android.util.Log
import androidx.annotation.CallSuper
import de.evlator.httpx.internal.stackTraceString
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import java.io.IOException
import java.io.InputStream

@Suppress("unused")
public abstract class HttpClientJsonReaderTask @JvmOverloads public constructor(
    private val throwJsonError: Boolean = HttpClientExperiments.alwaysThrowJsonError,
    private val bufferSize: Int = 16384,
    private val checkTrailingData: Boolean = true,
) : HttpClientTask() {

    /**
     * Die beim Parsen aufgetretene [JsonException], sonst null.
     */
    public var jsonException: JsonException? = null
        private set

    @Throws(IOException::class)
    override fun onProcess(inputStream: InputStream) {
        // use closes the reader on every path out of the block, including when the exception is
        // rethrown.
        JsonReader(inputStream.reader(), bufferSize, checkTrailingData).use { reader ->
            var content: String? = null
            try {
                // peek reads up to the first token before anything is logged or processed, so a
                // malformed start already lands in the catch below.
                reader.peek()
                // Taken before subclass processing, so the catch can fall back to it when the
                // reader's text is blank after the error.
                content = reader.toString()
                if (logLevel <= Log.VERBOSE) {
                    Log.v(logTag, "[$id] $content")
                }
                onProcess(reader)
            } catch (e: JsonException) {
                // If peek itself threw, content is still null and a blank reader text yields null.
                content = reader.toString().let { if (it.isNotBlank()) it else content }
                lastExceptionContent = content
                // Example: with logLevel DEBUG and throwJsonError false, the stack trace is
                // appended to the log. With throwJsonError true, only message and content are
                // logged.
                val throwable = if (logLevel <= Log.DEBUG && !throwJsonError) e else null
                if (logLevel <= Log.ERROR) {
                    if (throwable != null)
                        // Both branches build the same "[id] message" line. The newline before the
                        // content is added only when a non-blank message precedes it.
                        Log.println(
                            Log.ERROR,
                            logTag,
                            buildString {
                                append('[')
                                append(id)
                                append("] ")
                                val message = e.message
                                if (!message.isNullOrBlank())
                                    append(message)
                                val exceptionContent = lastExceptionContent
                                if (exceptionContent != null) {
                                    if (!message.isNullOrBlank())
                                        append('\n')
                                    append(exceptionContent)
                                }
                            } + "\n" +
                                    throwable.stackTraceString
                        )
                    else
                        Log.println(
                            Log.ERROR,
                            logTag,
                            buildString {
                                append('[')
                                append(id)
                                append("] ")
                                val message = e.message
                                if (!message.isNullOrBlank())
                                    append(message)
                                val exceptionContent = lastExceptionContent
                                if (exceptionContent != null) {
                                    if (!message.isNullOrBlank())
                                        append('\n')
                                    append(exceptionContent)
                                }
                            }
                        )
                }
                jsonException = e
                // wird nur die normale Verarbeitung aehtzt, dann ist ein Trailing-Data kein Problem!
                reader.checkTrailingData = false
                // Without rethrowing, onProcess returns normally, and the parse error is visible
                // only through jsonException.
                if (throwJsonError)
                    throw e
            }
        }
    }

    @CallSuper
    @Throws(IOException::class)
    override fun onFailureProcess(inputStream: InputStream) {
        if (logLevel <= Log.VERBOSE) {
            // Trailing-data checking is off for the error body. The stream is read only when
            // VERBOSE logging is enabled.
            JsonReader(inputStream.reader(), bufferSize, false).use { reader ->
                try {
                    reader.peek()
                    Log.v(logTag, "[$id] $reader")
                } catch (e: JsonException) {
                    Log.v(logTag, "[$id] $reader")
                }
            }
        }
    }

    @CallSuper
    override fun reset() {
        super.reset()
        jsonException = null
    }

    /**
     * Wird aufgerufen, sobald der JSONReader instanziiert wurde.
     * Überschreibe diese Methode, um auf den geöffneten Datenstrom zugreifen zu können.
     *
     * @see [JsonReader.beginArray]
     * @see [JsonReader.beginObject]
     * @see [JsonReader.nextTokenType]
     */
    @Suppress("EmptyMethod")
    @Throws(IOException::class, JsonException::class)
    protected abstract fun onProcess(reader: JsonReader)
}
