/*
 * Pulls JSON tokens one at a time from a Reader through a single char window, a byte stack of
 * scope states and one cached token code. peek() picks a scanner from the state on top of the
 * stack: the root value, the next array element, the next object member, or the value after a
 * name. That scanner stores any scalar text in mValue and caches the token in mToken. The public
 * read methods act on that token and clear mToken, so each token is scanned only once however
 * often peek is called. The opt methods turn values of another type into a default and skip
 * containers they were not asked for. close() can require that only whitespace follows the root
 * value before it closes the reader.
 */
package de.evlator.jsonx

import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.io.StringReader

/**
 * Streaming JSON parser reading from a [Reader].
 */
class JsonReader @JvmOverloads constructor(
    reader: Reader,
    bufferSize: Int = 4096,
    checkTrailingData: Boolean = true
) : Closeable {
    /**
     * Wraps the stream in a UTF-8 decoding InputStreamReader with the default 4096-char window;
     * closing this reader closes that stream reader as well.
     */
    @JvmOverloads
    constructor(input: InputStream, checkTrailingData: Boolean = true) : this(
        InputStreamReader(input, Charsets.UTF_8),
        4096,
        checkTrailingData
    )

    /**
     * Reads text already in memory through a StringReader, with the same 4096-char window.
     */
    @JvmOverloads
    constructor(input: String, checkTrailingData: Boolean = true) : this(
        StringReader(input),
        4096,
        checkTrailingData
    )

    /**
     * When true, close() throws unless the root value was fully read and only whitespace follows
     * it; it can be changed at any time before close.
     */
    var checkTrailingData: Boolean = checkTrailingData

    /**
     * Chars in [mBufferPosition, mBufferSize) are unread; fillBuffer moves them to index 0 before
     * it reads more, so a token split across reads stays contiguous.
     */
    private val mBuffer = CharArray(bufferSize)
    private val mReader = reader
    /**
     * Index of the next unread char; scanners step it back by one to unread a char they only
     * looked at.
     */
    private var mBufferPosition = 0
    /**
     * Count of valid chars in mBuffer, which is not its capacity.
     */
    private var mBufferSize = 0
    /**
     * Token cached by peek until a read method sets it back to 0: 1 begin array, 2 begin object, 3
     * boolean, 4 end array, 5 end document, 6 end object, 7 name, 8 null, 9 number, 10 string.
     */
    private var mToken = 0

    // scope stack: 1 closed, 2 after name, 3 empty array, 4 empty document,
    // 5 empty object, 6 array, 7 document, 8 object
    private var mScope = byteArrayOf(4, 0, 0, 0)
    /**
     * Index of the top of mScope; the root slot 0 starts as 4, and push and the closing scanners
     * only move this index.
     */
    private var mScopeDepth = 0

    /**
     * Value of the last boolean literal, read by optBoolean only while the cached token is 3.
     */
    private var mValueBoolean = false
    /**
     * Text of the last name, string, number or boolean; it is null after a null literal or an
     * empty string, and it is not updated while skipping.
     */
    private var mValue: String? = null

    /**
     * While set, the scanners still check syntax but do not store names, strings, numbers or
     * booleans.
     */
    private var mSkipping = false
    private val mStringPool = StringPool()

    @Throws(IOException::class)
    override fun close() {
        // State 1 marks the reader closed, so a second call does nothing.
        if (this.mScope[mScopeDepth] != 1.toByte()) {
            // check ending before closing the reader
            var exception: IOException? = null
            if (this.checkTrailingData) {
                // Only a root slot in state 7 at depth 0 means the root value was entered and
                // every container it opened has been closed. An open container or a document never
                // peeked fails with JsonExpectException.
                if (mScopeDepth <= 0 && mScope[0] == 7.toByte()) {
                    try {
                        // Skipping mode keeps the lookahead from storing a value. If a root scalar
                        // was peeked but not consumed, peek returns its cached token and the check
                        // fails.
                        mSkipping = true
                        // Token 5 means the input ended after only whitespace. Any other char
                        // makes peek throw, and that exception is caught and wrapped below.
                        if (peek() != 5) {
                            exception = IOException(MalformedJsonException())
                        }
                    } catch (e: JsonException) {
                        exception = IOException(e)
                    } finally {
                        mSkipping = false
                    }
                } else {
                    exception = IOException(JsonExpectException())
                }
            }
            try {
                // The reader is closed even when the check failed, and the finally marks the state
                // closed even if closing throws.
                mReader.close()
            } finally {
                mScope[mScopeDepth] = 1
            }
            if (exception != null) {
                throw exception
            }
        }
    }

    /**
     * Grows the stack by four slots once the depth reaches its size. For example, the initial 4
     * slots are copied into 8 when the fourth push raises the depth to 4.
     */
    private fun push(newTop: Byte) {
        mScopeDepth++
        if (mScopeDepth == mScope.size) {
            mScope = mScope.copyOf(mScopeDepth + 4)
        }
        mScope[mScopeDepth] = newTop
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Scan
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Throws(IOException::class)
    private fun fillBuffer(): Boolean {
        if (mBufferSize != mBufferPosition) {
            System.arraycopy(mBuffer, mBufferPosition, mBuffer, 0, mBufferSize - mBufferPosition)
            mBufferSize -= mBufferPosition
        } else {
            mBufferSize = 0
        }
        mBufferPosition = 0
        // Reads into the free tail only. If the window is already full, this asks for zero chars.
        val read = mReader.read(mBuffer, mBufferSize, mBuffer.size - mBufferSize)
        // At end of input only the empty-document state returns false quietly. In every other
        // state, EOF raises JsonEOFException, which peek turns into the end-document token while
        // in state 7.
        if (read < 0) {
            if (mScope[mScopeDepth] != 4.toByte()) {
                throw JsonEOFException()
            }
            return false
        }
        if (read > 0) {
            mBufferSize += read
            return true
        }
        // A read of zero chars also reports no progress, which ends the refill loops of the
        // scanners.
        return false
    }

    @Throws(IOException::class)
    private fun nextNonWhitespace(): Char {
        // Skips space, tab, newline and carriage return and returns the next char, already
        // consumed. Running out of input throws MalformedJsonException unless fillBuffer has
        // already thrown.
        do {
            if (mBufferPosition >= mBufferSize && !fillBuffer()) {
                throw MalformedJsonException()
            }
            val c = mBuffer[mBufferPosition++]
            when (c) {
                ' ', '\t', '\n', '\r' ->
                    continue

                else ->
                    return c
            }
        } while (true)
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Peek
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Throws(IOException::class, JsonException::class)
    fun peek(): Int {
        // A token already scanned is returned again without reading, so repeated peeks give the
        // same result until a read method clears mToken.
        if (mToken != 0) {
            return mToken
        }
        when (mScope[mScopeDepth]) {
            // The depth is captured first because nextValue may push a nested scope.
            4.toByte() -> {
                // doc - it is the first token
                val depth = mScopeDepth
                val token = nextValue()
                // The root slot becomes 7 only after the value is scanned, so a top-level scalar
                // that runs to end of input still sees fillBuffer return false instead of
                // throwing. For example, for input "42", the refill in nextNumber hits EOF while
                // the slot is still 4.
                mScope[depth] = 7
                if (token == 1 || token == 2 || token == 3 || token == 10 || token == 8 || token == 9) {
                    return token
                }
                throw MalformedJsonException()
            }

            5.toByte() -> {
                // in object - first token or key
                return nextInObject(true)
            }

            8.toByte() -> {
                // in object - next token or key
                return nextInObject(false)
            }

            3.toByte() -> {
                // in array - first token or value
                return nextInArray(true)
            }

            6.toByte() -> {
                // in array - next token or value
                return nextInArray(false)
            }

            // The containing object is marked 8 before nextValue, so a nested { or [ is pushed
            // above it. Once that value is done, the next peek looks for ',' or '}'.
            2.toByte() -> {
                // after a name - its value
                mScope[mScopeDepth] = 8
                return nextValue()
            }

            // After the root value, any char other than whitespace is an error. EOF raises
            // JsonEOFException from fillBuffer, and the catch turns it into token 5, which stays
            // cached.
            7.toByte() -> {
                // end of doc
                try {
                    nextNonWhitespace()
                    throw MalformedJsonException()
                } catch (e: JsonEOFException) {
                    mToken = 5
                    return 5
                }
            }

            // State 1 means close() has already run.
            1.toByte() -> throw IOException()
            else -> throw MalformedJsonException()
        }
    }

    /**
     * Picks the value kind from its first char, consumes the rest of a literal, string or number
     * and caches the token. Containers only push their empty state here; their contents are read
     * by later peeks.
     */
    @Throws(IOException::class)
    private fun nextValue(): Int {
        val token: Int
        when (val c = nextNonWhitespace()) {
            '{' -> {
                push(5)
                token = 2
            }

            '[' -> {
                push(3)
                token = 1
            }

            't' -> {
                nextBooleanTrue()
                token = 3
            }

            'f' -> {
                nextBooleanFalse()
                token = 3
            }

            'n' -> {
                nextNull()
                token = 8
            }

            '"' -> {
                nextString()
                token = 10
            }

            '-', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' -> {
                // The sign or digit belongs to the number, so it is unread for nextNumber to scan
                // and check again.
                mBufferPosition--
                nextNumber()
                token = 9
            }

            else -> throw MalformedJsonException()
        }
        mToken = token
        return token
    }

    @Throws(IOException::class)
    private fun nextBooleanTrue() {
        // The 't' is already consumed, and "rue" must be in the window. The loop refills until
        // three chars are there or input ends, and the compaction in fillBuffer keeps the chars
        // read before each refill.
        if (mBufferPosition + 3 > mBufferSize) {
            while (fillBuffer() && mBufferPosition + 3 > mBufferSize);
            if (mBufferPosition + 3 > mBufferSize) {
                throw MalformedJsonException()
            }
        }
        // Only these letters are checked. A char that directly follows, as in truex, is left for
        // the next token scan, where it fails as a missing separator or as trailing data.
        if (mBuffer[mBufferPosition] != 'r' || mBuffer[mBufferPosition + 1] != 'u' || mBuffer[mBufferPosition + 2] != 'e') {
            throw MalformedJsonException()
        }
        mBufferPosition += 3
        if (!mSkipping) {
            mValue = "true"
            mValueBoolean = true
        }
    }

    @Throws(IOException::class)
    private fun nextBooleanFalse() {
        // Same refill-and-match as nextBooleanTrue, for the four chars "alse" after the consumed
        // 'f'.
        if (mBufferPosition + 4 > mBufferSize) {
            while (fillBuffer() && mBufferPosition + 4 > mBufferSize);
            if (mBufferPosition + 4 > mBufferSize) {
                throw MalformedJsonException()
            }
        }
        if (mBuffer[mBufferPosition] != 'a' || mBuffer[mBufferPosition + 1] != 'l' || mBuffer[mBufferPosition + 2] != 's' || mBuffer[mBufferPosition + 3] != 'e') {
            throw MalformedJsonException()
        }
        mBufferPosition += 4
        if (!mSkipping) {
            mValue = "false"
            mValueBoolean = false
        }
    }

    @Throws(IOException::class)
    private fun nextNull() {
        // Same check for "ull". Clearing mValue makes optString report null for this token.
        if (mBufferPosition + 3 > mBufferSize) {
            while (fillBuffer() && mBufferPosition + 3 > mBufferSize);
            if (mBufferPosition + 3 > mBufferSize) {
                throw MalformedJsonException()
            }
        }
        if (mBuffer[mBufferPosition] != 'u' || mBuffer[mBufferPosition + 1] != 'l' || mBuffer[mBufferPosition + 2] != 'l') {
            throw MalformedJsonException()
        }
        mBufferPosition += 3
        if (!mSkipping) {
            mValue = null
        }
    }

    /**
     * Scans a number that may span several window fills and tracks its grammar in the bit flags
     * below. Chunks that reach the window edge are collected in sb, and the char that ends the
     * number is left unread.
     */
    @Throws(IOException::class)
    private fun nextNumber() {
        /*
        flags:
            1   minus
            2   digit
            4   non-zero digit before the dot
            8   fraction dot
            16  non-zero digit after the dot
            32  exponent
            64  exponent sign
            128 exponent digit
         */
        var start: Int
        var sb: StringBuilder? = null
        var end: Int
        var length = 0
        // Worked example "-0.5e+3": '-' gives 1, '0' gives 3, '.' gives 11, '5' gives 27, 'e'
        // gives 59, '+' gives 123 and '3' gives 251. Bit 2 is set and all 224 bits are set, so the
        // number is accepted.
        var flags = 0
        do {
            start = mBufferPosition
            end = start
            while (mBufferPosition < mBufferSize) {
                val c = mBuffer[mBufferPosition++]
                end = mBufferPosition
                when (c) {
                    '-' -> {
                        // A minus is allowed only as the very first char, or once directly inside
                        // the exponent.
                        if ((flags and 32) != 0) {
                            if ((flags and 64) != 0) {
                                throw MalformedJsonException()
                            }
                            flags = flags or 64
                        } else {
                            if (flags != 0) {
                                throw MalformedJsonException()
                            }
                            flags = flags or 1
                        }
                    }

                    '+' -> {
                        if ((flags and 32) == 0 || (flags and 64) != 0) {
                            throw MalformedJsonException()
                        }
                        flags = flags or 64
                    }

                    '0' -> {
                        // Outside the exponent, a zero is rejected when (flags and 14) == 2: a
                        // digit was seen, but no non-zero digit and no dot. So "00" fails while
                        // "10" and "0.0" pass.
                        if ((flags and 32) == 0) {
                            if ((flags and 14) != 2) {
                                flags = flags or 2
                            } else {
                                throw MalformedJsonException()
                            }
                        } else {
                            // Inside the exponent, any digit sets both 64 and 128, so the exponent
                            // counts as complete and a later sign is rejected.
                            flags = flags or 192
                        }
                    }

                    '1', '2', '3', '4', '5', '6', '7', '8', '9' -> {
                        // A non-zero digit sets 192 inside the exponent, 16 after the dot, and
                        // otherwise 6, meaning a digit plus a non-zero integer digit.
                        if ((flags and 32) != 0) {
                            flags = flags or 192
                        } else if ((flags and 8) != 0) {
                            flags = flags or 16
                        } else {
                            flags = flags or 6
                        }
                    }

                    '.' -> {
                        // A dot needs an integer digit before it and may appear only once.
                        if ((flags and 6) != 0 && (flags and 8) == 0) {
                            flags = flags or 8
                        } else {
                            throw MalformedJsonException()
                        }
                    }

                    'E', 'e' -> {
                        // An exponent mark needs a digit or a dot before it and may appear only
                        // once.
                        if ((flags and 32) == 0 && (flags and 30) != 0) {
                            flags = flags or 32
                        } else {
                            throw MalformedJsonException()
                        }
                    }

                    else -> {
                        // Any other char ends the number. The position is set back so that char is
                        // scanned as the next token.
                        mBufferPosition = end - 1
                        // Rejected when no integer digit was seen, or when an exponent has no
                        // digit. For example, "1e" leaves flags 38, and 38 and 224 gives 32, not
                        // 224.
                        if ((flags and 6) == 0 || ((flags and 32) != 0) && (flags and 224) != 224) {
                            throw MalformedJsonException()
                        }
                        if (!mSkipping) {
                            // If earlier chunks are in sb, the final run is appended to them.
                            // Otherwise the whole number lies in the window and is taken from the
                            // pool.
                            mValue = sb?.append(mBuffer, start, mBufferPosition - start)?.toString()
                                ?: mStringPool.get(mBuffer, start, mBufferPosition - start)
                        }
                        return
                    }
                }
            }
            // The window ran out mid-number, so this chunk is saved before fillBuffer compacts and
            // overwrites it.
            if (!mSkipping && end > start) {
                if (sb == null) {
                    sb = StringBuilder()
                }
                sb.append(mBuffer, start, mBufferPosition - start)
            }
            length = mBufferPosition - start
        } while (fillBuffer())
        // When input ends inside a number, such as a root value with nothing after it, the same
        // two checks apply.
        if ((flags and 6) == 0 || ((flags and 32) != 0) && (flags and 224) != 224) {
            throw MalformedJsonException()
        }
        if (!mSkipping) {
            mValue = sb?.toString()
                ?: mStringPool.get(mBuffer, 0, length)
        }
    }

    /**
     * Applies the flag grammar of nextNumber to the current mValue to decide whether a string
     * token can be read as a number. A null value counts as not a number.
     */
    private fun isNaN(): Boolean {
        // same flags as in nextNumber; true if the value is no valid number
        var flags = 0
        val value = mValue ?: return true
        val length = value.length
        var i = 0
        while (i < length) {
            val c = value[i++]
            when (c) {
                '-' -> {
                    if ((flags and 32) != 0) {
                        if ((flags and 64) != 0) {
                            return true
                        }
                        flags = flags or 64
                    } else {
                        // A minus counts only as the first char or inside the exponent, so "1-2"
                        // returns true.
                        if (flags and 255 != 0) {
                            return true
                        }
                        flags = flags or 1
                    }
                }

                '+' -> {
                    if ((flags and 32) == 0 || (flags and 64) != 0) {
                        return true
                    }
                    flags = flags or 64
                }

                '0' -> {
                    if ((flags and 32) == 0) {
                        if ((flags and 14) != 2) {
                            flags = flags or 2
                        } else {
                            return true
                        }
                    } else {
                        flags = flags or 192
                    }
                }

                '1', '2', '3', '4', '5', '6', '7', '8', '9' -> {
                    if ((flags and 32) == 0) {
                        if ((flags and 8) == 0) {
                            flags = flags or 6
                        } else {
                            flags = flags or 16
                        }
                    } else {
                        flags = flags or 192
                    }
                }

                '.' -> {
                    if ((flags and 6) == 0 || (flags and 8) != 0) {
                        return true
                    }
                    flags = flags or 8
                }

                'E', 'e' -> {
                    if ((flags and 32) == 0 && (flags and 30) != 0) {
                        flags = flags or 32
                    } else {
                        return true
                    }
                }

                else -> {
                    // Any char outside the number grammar, including whitespace, makes the text
                    // not a number.
                    return true
                }
            }
        }
        // True when no integer digit was seen, when a dot was seen without a digit 1-9 after it,
        // or when an exponent has no digit. For example, "12" ends with flags 6 and gives false,
        // and "5." ends with 14, whose 24 bits are 8, and gives true.
        return (flags and 6) == 0 || (flags and 24) == 8 || (flags and 32) != 0 && (flags and 224) != 224
    }

    /**
     * On the first element, an immediate ']' closes the array; otherwise that char is unread for
     * nextValue. Later elements must be preceded by ',' or closed by ']'. Closing pops the scope
     * and yields token 4.
     */
    @Throws(IOException::class)
    private fun nextInArray(start: Boolean): Int {
        if (start) {
            if (nextNonWhitespace() == ']') {
                mScopeDepth--
                mToken = 4
                return 4
            }
            mBufferPosition--
        } else {
            when (nextNonWhitespace()) {
                ']' -> {
                    mScopeDepth--
                    mToken = 4
                    return 4
                }

                ',' -> {
                }

                else -> throw MalformedJsonException()
            }
        }
        // The array is marked non-empty before nextValue, which may push a nested scope above it.
        mScope[mScopeDepth] = 6
        return nextValue()
    }

    /**
     * Works like nextInArray for objects, except that each member needs a quoted name followed by
     * ':'. The name goes to mValue, and state 2 leaves the value for the next peek.
     */
    @Throws(IOException::class)
    private fun nextInObject(start: Boolean): Int {
        if (start) {
            if (nextNonWhitespace() == '}') {
                mScopeDepth--
                mToken = 6
                return 6
            }
            mBufferPosition--
        } else {
            when (nextNonWhitespace()) {
                '}' -> {
                    mScopeDepth--
                    mToken = 6
                    return 6
                }

                ',' -> {}
                else -> throw MalformedJsonException()
            }
        }
        if (nextNonWhitespace() != '"') {
            throw MalformedJsonException()
        }
        // The name is read like a string value, so an empty name leaves mValue null, which
        // nextName turns into "".
        nextString()
        if (nextNonWhitespace() != ':') {
            throw MalformedJsonException()
        }
        mScope[mScopeDepth] = 2
        mToken = 7
        return 7
    }

    /**
     * Reads from after the opening quote through the closing quote. While skipping, it only
     * decodes escapes, so an escaped quote does not end the string.
     */
    @Throws(IOException::class)
    private fun nextString() {
        if (mSkipping) {
            do {
                while (mBufferPosition < mBufferSize) {
                    when (mBuffer[mBufferPosition++]) {
                        '"' -> return
                        '\\' -> readEscapeCharacter()
                    }
                }
            } while (fillBuffer())
            throw MalformedJsonException()
        }
        // sb is created only when an escape or a window boundary splits the text. A string that
        // lies wholly in the window without escapes comes straight from the pool.
        var sb: StringBuilder? = null
        do {
            var start = mBufferPosition
            var end = start
            while (mBufferPosition < mBufferSize) {
                when (mBuffer[mBufferPosition++]) {
                    '"' -> {
                        sb?.let {
                            it.append(mBuffer, start, end - start)
                            it.toString()?.run {
                                mValue = this
                                return
                            }
                        }
                        // an empty string gives a null value
                        val count = mBufferPosition - start - 1
                        mValue = if (count != 0) mStringPool.get(mBuffer, start, count) else null
                        return
                    }
                    '\\' -> {
                        if (sb == null) {
                            sb = StringBuilder(mBufferPosition - start)
                        }
                        // The pending run is appended before the escape is read, because
                        // readEscapeCharacter may refill and shift the window. start is then reset
                        // to the new position.
                        sb.append(mBuffer, start, mBufferPosition - 1 - start)
                        sb.append(readEscapeCharacter())
                        start = mBufferPosition
                    }
                }
                end = mBufferPosition
            }
            // The window ended inside the string, so the run not yet saved is kept before the
            // refill.
            if (end > start) {
                if (sb == null) {
                    sb = StringBuilder()
                }
                sb.append(mBuffer, start, mBufferPosition - start)
            }
        } while (fillBuffer())
        // Input ended before the closing quote.
        throw MalformedJsonException()
    }

    @Throws(IOException::class)
    private fun readEscapeCharacter(): Char {
        if (mBufferPosition == mBufferSize && !fillBuffer()) {
            throw MalformedJsonException()
        }
        var c = mBuffer[mBufferPosition++]
        if (c == 'u') {
            if (mBufferPosition + 4 > mBufferSize) {
                while (fillBuffer() && mBufferPosition + 4 > mBufferSize);
                if (mBufferPosition + 4 > mBufferSize) {
                    throw MalformedJsonException()
                }
            }
            c = mBuffer[mBufferPosition++]
            if (c.code in 48..57 || c.code in 97..102 || c.code in 65..70) {
                c = mBuffer[mBufferPosition++]
                if (c.code in 48..57 || c.code in 97..102 || c.code in 65..70) {
                    c = mBuffer[mBufferPosition++]
                    if (c.code in 48..57 || c.code in 97..102 || c.code in 65..70) {
                        c = mBuffer[mBufferPosition++]
                        if (c.code in 48..57 || c.code in 97..102 || c.code in 65..70) {
                            return Integer.parseInt(
                                mStringPool.get(mBuffer, mBufferPosition - 4, 4),
                                16
                            ).toChar()
                        }
                        throw MalformedJsonException()
                    }
                    throw MalformedJsonException()
                }
                throw MalformedJsonException()
            }
            throw MalformedJsonException()
        }
        return when (c) {
            'b' -> '\b'
            'f' -> '\u000C'
            'n' -> '\n'
            'r' -> '\r'
            't' -> '\t'
            else -> c
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Read
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Throws(IOException::class, JsonException::class)
    fun optBeginObject(): Boolean {
        // Consumes an object start and returns true. Any other value, scalars included, is skipped
        // whole and false is returned; an end token instead makes skipValue throw.
        when (peek()) {
            2 -> {
                mToken = 0
                return true
            }

            else -> {
                skipValue()
                return false
            }
        }
    }

    @Throws(IOException::class, JsonException::class)
    fun beginObject() {
        // Unlike optBeginObject, this never consumes a value of another kind.
        when (peek()) {
            2 -> {
                mToken = 0
            }

            else -> {
                throw JsonExpectException()
            }
        }
    }

    @Throws(IOException::class, JsonException::class)
    fun endObject() {
        // Only an end-of-object token is accepted, so callers loop while hasNext is true before
        // calling this.
        when (peek()) {
            6 -> {
                mToken = 0
            }

            else -> {
                throw MalformedJsonException()
            }
        }
    }

    @Throws(IOException::class, JsonException::class)
    fun optBeginArray(): Boolean {
        // Array counterpart of optBeginObject: a non-array value is skipped whole.
        when (peek()) {
            1 -> {
                mToken = 0
                return true
            }

            else -> {
                skipValue()
                return false
            }
        }
    }

    @Throws(IOException::class, JsonException::class)
    fun beginArray() {
        when (peek()) {
            1 -> {
                mToken = 0
            }

            else -> {
                throw JsonExpectException()
            }
        }
    }

    @Throws(IOException::class, JsonException::class)
    fun endArray() {
        when (peek()) {
            4 -> {
                mToken = 0
            }

            else -> {
                throw MalformedJsonException()
            }
        }
    }

    @JvmOverloads
    @Throws(IOException::class, JsonException::class)
    fun optInt(defaultValue: Int = 0): Int {
        when (peek()) {
            // number
            9 -> {
                val value = mValue!!
                mToken = 0
                try {
                    // Text with '.', 'e' or 'E' goes through Double and is truncated toward zero
                    // and clamped to the Int range, so "2.9e1" gives 29 and "-1.5" gives -1. A
                    // plain integer outside the Int range, such as 3000000000, fails to parse and
                    // gives defaultValue after a log warning.
                    return if (value.contains('.') || value.contains('e') || value.contains('E')) {
                        value.toDouble().toInt()
                    } else {
                        value.toInt()
                    }
                } catch (e: NumberFormatException) {
                    Log.w("JsonReader", e.message ?: "", e)
                    return defaultValue
                }
            }

            // string
            10 -> {
                // A string is parsed only if isNaN accepts its text. An empty string has a null
                // mValue and gives the default.
                val value = mValue
                return if (value == null || isNaN()) {
                    mToken = 0
                    defaultValue
                } else {
                    mToken = 0
                    try {
                        if (value.contains('.') || value.contains('e') || value.contains('E')) {
                            value.toDouble().toInt()
                        } else {
                            value.toInt()
                        }
                    } catch (e: NumberFormatException) {
                        Log.w("JsonReader", e.message ?: "", e)
                        defaultValue
                    }
                }
            }

            // null
            8 -> {
                mToken = 0
                return defaultValue
            }

            // boolean
            3 -> {
                mToken = 0
                return defaultValue
            }

            // An end token or a name where a value is expected is a structure error, not a missing
            // value.
            4, 5, 6, 7 -> throw MalformedJsonException()

            else -> {
                // The remaining tokens start containers, which are skipped whole.
                skipValue()
                return defaultValue
            }
        }
    }

    @JvmOverloads
    @Throws(IOException::class, JsonException::class)
    fun optLong(defaultValue: Long = 0L): Long {
        when (peek()) {
            // number
            9 -> {
                val value = mValue!!
                mToken = 0
                try {
                    // Same rules as optInt, with the Long range; for example, 1e19 clamps to
                    // Long.MAX_VALUE.
                    return if (value.contains('.') || value.contains('e') || value.contains('E')) {
                        value.toDouble().toLong()
                    } else {
                        value.toLong()
                    }
                } catch (e: NumberFormatException) {
                    Log.w("JsonReader", e.message ?: "", e)
                    return defaultValue
                }
            }

            // string
            10 -> {
                val value = mValue
                return if (value == null || isNaN()) {
                    mToken = 0
                    defaultValue
                } else {
                    mToken = 0
                    try {
                        if (value.contains('.') || value.contains('e') || value.contains('E')) {
                            value.toDouble().toLong()
                        } else {
                            value.toLong()
                        }
                    } catch (e: NumberFormatException) {
                        Log.w("JsonReader", e.message ?: "", e)
                        defaultValue
                    }
                }
            }

            // null
            8 -> {
                mToken = 0
                return defaultValue
            }

            // boolean
            3 -> {
                mToken = 0
                return defaultValue
            }

            4, 5, 6, 7 -> throw MalformedJsonException()

            else -> {
                skipValue()
                return defaultValue
            }
        }
    }

    @JvmOverloads
    @Throws(IOException::class, JsonException::class)
    fun optDouble(defaultValue: Double = 0.0): Double {
        when (peek()) {
            // number
            9 -> {
                val value = mValue!!
                mToken = 0
                try {
                    // Magnitudes beyond the Double range give Infinity instead of failing; for
                    // example, 1e400 does.
                    return value.toDouble()
                } catch (e: NumberFormatException) {
                    Log.w("JsonReader", e.message ?: "", e)
                    return defaultValue
                }
            }

            // string
            10 -> {
                val value = mValue
                return if (value == null || isNaN()) {
                    mToken = 0
                    defaultValue
                } else {
                    mToken = 0
                    try {
                        value.toDouble()
                    } catch (e: NumberFormatException) {
                        Log.w("JsonReader", e.message ?: "", e)
                        defaultValue
                    }
                }
            }

            // null
            8 -> {
                mToken = 0
                return defaultValue
            }

            // boolean
            3 -> {
                mToken = 0
                return defaultValue
            }

            4, 5, 6, 7 -> throw MalformedJsonException()

            else -> {
                skipValue()
                return defaultValue
            }
        }
    }

    @JvmOverloads
    @Throws(IOException::class, JsonException::class)
    fun optFloat(defaultValue: Float = 0f): Float {
        when (peek()) {
            // number
            9 -> {
                val value = mValue!!
                mToken = 0
                try {
                    // Float precision applies, so 1e39 gives Infinity.
                    return value.toFloat()
                } catch (e: NumberFormatException) {
                    Log.w("JsonReader", e.message ?: "", e)
                    return defaultValue
                }
            }

            // string
            10 -> {
                val value = mValue
                return if (value == null || isNaN()) {
                    mToken = 0
                    defaultValue
                } else {
                    mToken = 0
                    try {
                        value.toFloat()
                    } catch (e: NumberFormatException) {
                        Log.w("JsonReader", e.message ?: "", e)
                        defaultValue
                    }
                }
            }

            // null
            8 -> {
                mToken = 0
                return defaultValue
            }

            // boolean
            3 -> {
                mToken = 0
                return defaultValue
            }

            4, 5, 6, 7 -> throw MalformedJsonException()

            else -> {
                skipValue()
                return defaultValue
            }
        }
    }

    @JvmOverloads
    @Throws(IOException::class, JsonException::class)
    fun optBoolean(defaultValue: Boolean = false): Boolean {
        // A boolean returns its stored value, while strings and numbers are passed with the
        // default to JsonUtils.optBoolean.
        when (peek()) {
            // boolean
            3 -> {
                mToken = 0
                return mValueBoolean
            }

            // string, number
            10, 9 -> {
                mToken = 0
                return JsonUtils.optBoolean(mValue, defaultValue)
            }

            // null
            8 -> {
                mToken = 0
                return defaultValue
            }

            4, 5, 6, 7 -> throw MalformedJsonException()

            else -> {
                skipValue()
                return defaultValue
            }
        }
    }

    @JvmOverloads
    @Throws(IOException::class, JsonException::class)
    fun optString(defaultValue: String? = null): String? {
        when (peek()) {
            // string, number
            10, 9 -> {
                mToken = 0
                return mValue
            }

            // boolean
            3 -> {
                mToken = 0
                return mValue
            }

            // null
            8 -> {
                // A null literal returns null, not defaultValue, because nextNull cleared mValue.
                mToken = 0
                return mValue
            }

            4, 5, 6, 7 -> throw MalformedJsonException()

            else -> {
                skipValue()
                return defaultValue
            }
        }
    }

    @Throws(IOException::class, JsonException::class)
    fun nextName(): String {
        // Only a pending name token, scanned by nextInObject, is accepted.
        if (peek() == 7) {
            mToken = 0
            return mValue ?: ""
        }
        throw JsonExpectException()
    }

    @Throws(IOException::class, JsonException::class)
    fun skipValue() {
        // Skipping mode stops values from being stored. The peek in hasNext may still return a
        // token that was scanned earlier, before skipping began.
        mSkipping = true
        // There is nothing to skip at the end of an array or object, or at the end of the
        // document, which hasNext reports as true.
        if (!hasNext() || mToken == 5) {
            throw MalformedJsonException()
        }
        // A depth counter: a scalar ends the loop after one token, and a container ends it at its
        // matching end. For example, {"a":[1]} gives 2 (depth 1), 7, 1 (depth 2), 9, 4 (depth 1),
        // then 6 (depth 0).
        var level = 0
        do {
            when (peek()) {
                1, 2 -> level++

                4, 6 -> level--
            }
            // Each token is consumed so the next peek scans further.
            mToken = 0
        } while (level != 0)
        mSkipping = false
    }

    @Throws(IOException::class, JsonException::class)
    fun hasNext(): Boolean {
        val token = peek()
        // Also true at the end of the document, token 5.
        return token != 6 && token != 4
    }

    override fun toString(): String {
        // Shows the whole filled window from index 0, including chars already consumed.
        return String(mBuffer, 0, mBufferSize)
    }
}
