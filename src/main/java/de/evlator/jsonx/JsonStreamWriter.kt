package de.evlator.jsonx

import de.evlator.jsonx.JsonConstants.SCOPE_CLOSED
import de.evlator.jsonx.JsonConstants.SCOPE_DANGLING_NAME
import de.evlator.jsonx.JsonConstants.SCOPE_EMPTY_ARRAY
import de.evlator.jsonx.JsonConstants.SCOPE_EMPTY_DOCUMENT
import de.evlator.jsonx.JsonConstants.SCOPE_EMPTY_OBJECT
import de.evlator.jsonx.JsonConstants.SCOPE_NONEMPTY_ARRAY
import de.evlator.jsonx.JsonConstants.SCOPE_NONEMPTY_DOCUMENT
import de.evlator.jsonx.JsonConstants.SCOPE_NONEMPTY_OBJECT
import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.util.Formatter
import java.util.Locale

/**
 * Writer for values in Json format to allow advanced control of the writing lifecycle.
 *
 * It is initialized with a [Writer] to which the values are written.
 *
 * To write an array call [beginArray], write all values, and then call [endArray].
 * To write an object, call [beginObject], write the name-value pairs for the object
 * (each value preceded by [name]), and then call [endObject].
 *
 * The writer automatically writes commas between values and colons between names and values.
 *
 * Additional restrictions:
 * - Names only work within objects but not within arrays.
 * - Number values must be finite; [Float.NaN] and infinite values are rejected.
 *
 * @param writer The writer to which the output is written.
 * @param checkScope If set to `true`, [close] checks that the document is complete.
 */
class JsonStreamWriter @JvmOverloads constructor(writer: Writer, checkScope: Boolean = true) : JsonWriter, Closeable {

    private val mWriter: Writer = writer

    /**
     * Scope stack; slot 0 holds the document state, and deeper slots hold one state per open array
     * or object.
     */
    private var mScope: ByteArray = byteArrayOf(
        SCOPE_EMPTY_DOCUMENT, 0, 0, 0
    )

    private var mScopeDepth = 0

    private val mCheckScope: Boolean = checkScope

    @JvmOverloads
    constructor(output: OutputStream, checkScope: Boolean = true) :
            this(OutputStreamWriter(output, Charsets.UTF_8), checkScope)

    /**
     * Closes the underlying writer.
     *
     * @throws IOException If scope checking is active and the document is not complete, or if closing the writer fails
     */
    @Throws(IOException::class)
    override fun close() {
        // A second close does nothing, because slot 0 is SCOPE_CLOSED after the first one.
        if (mScope[0] != SCOPE_CLOSED) {
            // If we got called before having a complete document, _and_ check is active we have a problem.
            val theBlowup = if (mCheckScope && (mScopeDepth > 0 || mScope[0] != SCOPE_NONEMPTY_DOCUMENT)) {
                // The error is only created here and thrown after the writer is closed, so the
                // stream is always released.
                IOException(JsonExpectException())
            } else null
            // Release refs
            mFormatter = null
            try {
                mWriter.close()
            } finally {
                mScope[0] = SCOPE_CLOSED
            }
            // Finally make the bad news known to the caller
            theBlowup?.let { throw it }
        }
    }

    /**
     * Pushes a new scope onto the scope stack.
     */
    private fun push(scope: Byte) {
        // We use a simple array-list impl
        if ((++mScopeDepth) == mScope.size) {
            // Grows in steps of four slots when the next push would run past the end.
            mScope = mScope.copyOf(mScopeDepth + 4)
        }
        // Store new type in next slot
        mScope[mScopeDepth] = scope
    }

    /**
     * Starts writing an object.
     *
     * @throws JsonExpectException If an object is not allowed at the current position
     */
    @Throws(IOException::class, JsonException::class)
    override fun beginObject(): JsonStreamWriter {
        // A value is refused directly in an object without a name, after the single top-level
        // value, and after close.
        when (mScope[mScopeDepth]) {
            SCOPE_CLOSED, SCOPE_EMPTY_OBJECT, SCOPE_NONEMPTY_DOCUMENT, SCOPE_NONEMPTY_OBJECT -> throw JsonExpectException()
        }
        // Writes any pending comma or colon and marks the parent as non-empty before the new scope
        // is pushed.
        value()
        push(SCOPE_EMPTY_OBJECT)
        mWriter.write(JsonConstants.OBJECT_OPEN, 0, JsonConstants.OBJECT_OPEN.size)
        return this
    }

    /**
     * Starts writing a key value pair within the current object.
     *
     * @param name The key for this pair
     *
     * @throws JsonExpectException If the current scope is not an object
     */
    @Throws(IOException::class, JsonException::class)
    override fun name(name: String): JsonStreamWriter {
        if (mScope[mScopeDepth] == SCOPE_NONEMPTY_OBJECT) {
            mWriter.write(JsonConstants.COMMA, 0, JsonConstants.COMMA.size)
        } else if (mScope[mScopeDepth] != SCOPE_EMPTY_OBJECT) {
            throw JsonExpectException()
        }
        // The name is written through string(), not value(), so no colon comes before it; the next
        // value() writes the colon.
        mScope[mScopeDepth] = SCOPE_DANGLING_NAME
        string(name)
        return this
    }

    /**
     * Closes the current object.
     *
     * @throws JsonExpectException If the current scope is not an object or a name is still waiting for its value
     */
    @Throws(IOException::class, JsonException::class)
    override fun endObject(): JsonStreamWriter {
        when (mScope[mScopeDepth]) {
            SCOPE_EMPTY_OBJECT, SCOPE_NONEMPTY_OBJECT -> Unit
            else -> throw JsonExpectException()
        }
        // The parent is left untouched here; if it is SCOPE_DANGLING_NAME, it was already set to
        // non-empty by value() in beginObject.
        mScopeDepth--
        mWriter.write(JsonConstants.OBJECT_CLOSE, 0, JsonConstants.OBJECT_CLOSE.size)
        return this
    }

    /**
     * Starts writing an array.
     *
     * @throws JsonExpectException If an array is not allowed at the current position
     */
    @Throws(IOException::class, JsonException::class)
    override fun beginArray(): JsonStreamWriter {
        when (mScope[mScopeDepth]) {
            SCOPE_CLOSED, SCOPE_EMPTY_OBJECT, SCOPE_NONEMPTY_DOCUMENT, SCOPE_NONEMPTY_OBJECT -> throw JsonExpectException()
        }
        value()
        push(SCOPE_EMPTY_ARRAY)
        mWriter.write(JsonConstants.ARRAY_OPEN, 0, JsonConstants.ARRAY_OPEN.size)
        return this
    }

    /**
     * Closes the current array.
     *
     * @throws JsonExpectException If the current scope is not an array
     */
    @Throws(IOException::class, JsonException::class)
    override fun endArray(): JsonStreamWriter {
        when (mScope[mScopeDepth]) {
            SCOPE_EMPTY_ARRAY, SCOPE_NONEMPTY_ARRAY -> Unit
            else -> throw JsonExpectException()
        }
        // Pops the array scope; the check below covers a parent that is still waiting for its
        // value.
        mScopeDepth--
        if (mScope[mScopeDepth] == SCOPE_DANGLING_NAME) {
            mScope[mScopeDepth] = SCOPE_NONEMPTY_OBJECT
        }
        mWriter.write(JsonConstants.ARRAY_CLOSE, 0, JsonConstants.ARRAY_CLOSE.size)
        return this
    }

    /**
     * Writes a boolean value as number (eg `0`) or alternatively as literal (eg `true`).
     *
     * @param value The boolean value to write.
     * @param typeSafe If set to <code>true</code> a literal value is generated. Otherwise it writes either "0" (for <code>false</code>) or "1" (for <code>true</code>).
     */
    @Throws(IOException::class, JsonException::class)
    override fun value(value: Boolean, typeSafe: Boolean): JsonStreamWriter {
        value()
        if (typeSafe) {
            if (value) {
                mWriter.write(JsonConstants.BOOLEAN_TRUE_LONG, 0, JsonConstants.BOOLEAN_TRUE_LONG.size)
            } else {
                mWriter.write(JsonConstants.BOOLEAN_FALSE_LONG, 0, JsonConstants.BOOLEAN_FALSE_LONG.size)
            }
       } else {
            // Both short forms are one char long, so BOOLEAN_TRUE.size fits either array.
            mWriter.write(
                if (value) JsonConstants.BOOLEAN_TRUE else JsonConstants.BOOLEAN_FALSE,
                0, JsonConstants.BOOLEAN_TRUE.size
            )
            return this
        }
        return this
    }

    /**
     * Writes a value as a number.
     *
     * @param value The value to write.
     */
    @Throws(IOException::class, JsonException::class)
    override fun value(value: Int): JsonStreamWriter {
        value()
        mWriter.write(value.toString(10))
        return this
    }

    /**
     * Writes a value as a number.
     *
     * @param value The value to write.
     */
    @Throws(IOException::class, JsonException::class)
    override fun value(value: Long): JsonStreamWriter {
        value()
        mWriter.write(value.toString(10))
        return this
    }

    /**
     * Writes a value as a number.
     *
     * @param value The value to write.
     */
    @Throws(IOException::class, JsonException::class)
    override fun value(value: Float): JsonStreamWriter {
        // The check runs before value(), so a rejected number changes neither the scope nor the
        // output.
        if (value.isNaN() || value.isInfinite()) {
            // RFC 7159 section 6 states that floats and doubles have to be finite.
            throw JsonExpectException()
        }
        value()
        mWriter.write(value.toString())
        return this
    }

    /**
     * Writes a value as a number.
     *
     * @param value The value to write.
     */
    @Throws(IOException::class, JsonException::class)
    override fun value(value: Double): JsonStreamWriter {
        if (value.isNaN() || value.isInfinite()) {
            // RFC 7159 section 6 states that floats and doubles have to be finite.
            throw JsonExpectException()
        }
        value()
        mWriter.write(value.toString())
        return this
    }

    /**
     * Writes a value as a string.
     *
     * @param value The value to write.
     */
    @Throws(IOException::class, JsonException::class)
    override fun value(value: String?): JsonStreamWriter {
        value()
        if (value == null) {
            mWriter.write(JsonConstants.NULL, 0, JsonConstants.NULL.size)
            return this
        } else {
            return string(value)
        }
    }

    /**
     * Write a null values literally (eg `null`).
     *
     * @throws JsonExpectException If a value is not allowed at the current position
     */
    @Throws(IOException::class, JsonException::class)
    override fun nullValue(): JsonStreamWriter {
        value()
        mWriter.write(JsonConstants.NULL, 0, JsonConstants.NULL.size)
        return this
    }

    /**
     * Writes the separator needed before a value and moves the current scope to its non-empty
     * state; the top level accepts exactly one value.
     */
    @Throws(IOException::class, JsonException::class)
    private fun value() {
        when (mScope[mScopeDepth]) {
            SCOPE_NONEMPTY_ARRAY -> mWriter.write(JsonConstants.COMMA, 0, JsonConstants.COMMA.size)
            SCOPE_DANGLING_NAME -> {
                mScope[mScopeDepth] = SCOPE_NONEMPTY_OBJECT
                mWriter.write(JsonConstants.COLON, 0, JsonConstants.COLON.size)
            }
            SCOPE_EMPTY_ARRAY -> mScope[mScopeDepth] = SCOPE_NONEMPTY_ARRAY
            SCOPE_EMPTY_DOCUMENT -> mScope[mScopeDepth] = SCOPE_NONEMPTY_DOCUMENT
            else -> throw JsonExpectException()
        }
    }

    @Throws(IOException::class)
    private fun string(string: String): JsonStreamWriter {
        val writer = mWriter
        writer.write(JsonConstants.QUOTE, 0, JsonConstants.QUOTE.size)
        // last is the start of the run of characters not yet written, which is flushed in one
        // write before each escape.
        var last = 0
        for (index in string.indices) {
            val set = when (string[index]) {
                '\"' -> JsonConstants.CHAR_QUOTE
                '\\' -> JsonConstants.CHAR_BACKSLASH
                '\t' -> JsonConstants.CHAR_TAB
                '\b' -> JsonConstants.CHAR_BACKSPACE
                '\n' -> JsonConstants.CHAR_NEWLINE
                '\r' -> JsonConstants.CHAR_RETURN
                '\u000c' -> JsonConstants.CHAR_FORM_FEED
                '\u2028' -> JsonConstants.CHAR_LINE_SEPARATOR
                '\u2029' -> JsonConstants.CHAR_PARAGRAPH_SEPARATOR
                else -> {
                    // For non-printable chars we use unicode
                    if (string[index].code <= 0x1F) {
                        if (last != index) {
                            writer.write(string, last, index - last)
                            last = index + 1
                        } else {
                            last++
                        }
                        if (mFormatter == null) {
                            // The Formatter is created lazily and writes straight to the
                            // underlying writer.
                            @Suppress("INACCESSIBLE_TYPE", "KotlinDeprecation")
                            mFormatter = Formatter(writer as Appendable, null)
                        }
                        mFormatter!!.format(null as Locale?, "\\u%04x", string[index].code)
                    }
                    null
                }
            }
            set?.also { data ->
                if (last != index) {
                    // See above for splitting the string
                    writer.write(string, last, index - last)
                    last = index + 1
                } else {
                    last++
                }
                writer.write(data, 0, data.size)
            }
        }
        // Flushes the tail, or the whole string if nothing needed escaping.
        if (last != string.length) {
            // Write the remaining unescaped characters
            writer.write(string, last, string.length - last)
        }
        writer.write(JsonConstants.QUOTE, 0, JsonConstants.QUOTE.size)
        return this
    }

    private var mFormatter: Formatter? = null

    /**
     * Resets this writer to the state on instantiation. Can be used if the underlying writer is reused somehow.
     */
    override fun reset(): JsonStreamWriter {
        // Clears the state only; the underlying writer and any output already written stay as they
        // are.
        mScope[0] = SCOPE_EMPTY_DOCUMENT
        mScopeDepth = 0

        return this
    }
}
