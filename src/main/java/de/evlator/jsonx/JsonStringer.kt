/*
 * Builds JSON text step by step in a StringBuilder and checks each call against a stack of
 * per-level scope states, so tokens come in a legal order and commas and colons are added
 * automatically. Opening calls push a level, closing calls pop one, and every value goes through
 * the private value() step, which writes the separator and moves the current level to its next
 * state. String values and names are escaped by string(). close() can demand one finished
 * top-level value, and reset() makes the instance reusable.
 */
package de.evlator.jsonx

import java.io.Closeable
import java.io.IOException
import java.util.Formatter
import java.util.Locale

// Scope states kept per nesting level in mScope
private const val SCOPE_CLOSED: Byte = 1
private const val SCOPE_DANGLING_NAME: Byte = 2
private const val SCOPE_EMPTY_ARRAY: Byte = 3
private const val SCOPE_EMPTY_DOCUMENT: Byte = 4
private const val SCOPE_EMPTY_OBJECT: Byte = 5
private const val SCOPE_NONEMPTY_ARRAY: Byte = 6
private const val SCOPE_NONEMPTY_DOCUMENT: Byte = 7
private const val SCOPE_NONEMPTY_OBJECT: Byte = 8

/**
 * Optionally check scope
 *
 * Pass `false` if being used as writer to process partial fragments, otherwise writer will
 * be checked for having valid JSON when closed
 *
 * @param mCheckScope Optionally check scope flag
 */
class JsonStringer @JvmOverloads constructor(
  private val mBuilder: StringBuilder = StringBuilder(),
  private val mCheckScope: Boolean = true
) : JsonWriter, Closeable {
  /**
   * Index in mScope of the current nesting level, where 0 is the document level.
   */
  private var mScopeDepth = 0
  /**
   * Slot 0 holds the document state, which close() overwrites with SCOPE_CLOSED and reset()
   * restores.
   */
  private var mScope = byteArrayOf(SCOPE_EMPTY_DOCUMENT, 0, 0, 0)
  private var mFormatter: Formatter? = null

  @Throws(IOException::class)
  override fun close() {
    // A second close() returns without checking again.
    if (mScope[0] == SCOPE_CLOSED) {
      return
    }
    // With checking on, an open object or array (depth > 0) fails, and so does a document in which
    // nothing was written.
    val exception = if (mCheckScope && (mScopeDepth > 0 || mScope[0] != SCOPE_NONEMPTY_DOCUMENT)) {
      IOException(JsonExpectException())
    } else {
      null
    }
    // The closed state is stored before the throw, so a failed close still leaves the writer
    // closed.
    mFormatter = null
    mScope[0] = SCOPE_CLOSED
    if (exception != null) {
      throw exception
    }
  }

  private fun push(scope: Byte) {
    ++mScopeDepth
    // The array grows by four slots once depth reaches its size, so a depth of 4 in a 4-slot array
    // copies it to 8 slots.
    if (mScopeDepth == mScope.size) {
      mScope = mScope.copyOf(mScopeDepth + 4)
    }
    mScope[mScopeDepth] = scope
  }

  @Throws(JsonException::class)
  override fun beginObject(): JsonStringer {
    return when (mScope[mScopeDepth]) {
      // An object or array can't start where a name is expected, after a finished document or
      // after close.
      SCOPE_CLOSED, SCOPE_EMPTY_OBJECT, SCOPE_NONEMPTY_DOCUMENT, SCOPE_NONEMPTY_OBJECT -> throw JsonExpectException()
      else -> {
        // The separator and the parent's state change are written before the brace, since push()
        // makes the new level current.
        value()
        push(SCOPE_EMPTY_OBJECT)
        mBuilder.append(JsonConstants.OBJECT_OPEN)
        this
      }
    }
  }

  @Throws(JsonException::class)
  override fun name(name: String): JsonStringer {
    when (mScope[mScopeDepth]) {
      // Every name except the first in an object gets a leading comma.
      SCOPE_NONEMPTY_OBJECT -> mBuilder.append(JsonConstants.COMMA)
      SCOPE_EMPTY_OBJECT -> Unit
      else -> throw JsonExpectException()
    }
    // The DANGLING_NAME state makes the next value() write a colon and mark the object nonempty.
    mScope[mScopeDepth] = SCOPE_DANGLING_NAME
    string(name)
    return this
  }

  @Throws(JsonException::class)
  override fun endObject(): JsonStringer {
    when (mScope[mScopeDepth]) {
      // A name still waiting for its value (DANGLING_NAME) makes endObject throw.
      SCOPE_EMPTY_OBJECT, SCOPE_NONEMPTY_OBJECT -> --mScopeDepth
      else -> throw JsonExpectException()
    }
    mBuilder.append(JsonConstants.OBJECT_CLOSE)
    return this
  }

  @Throws(JsonException::class)
  override fun beginArray(): JsonStringer {
    return when (mScope[mScopeDepth]) {
      SCOPE_CLOSED, SCOPE_EMPTY_OBJECT, SCOPE_NONEMPTY_DOCUMENT, SCOPE_NONEMPTY_OBJECT -> throw JsonExpectException()
      else -> {
        value()
        push(SCOPE_EMPTY_ARRAY)
        mBuilder.append(JsonConstants.ARRAY_OPEN)
        this
      }
    }
  }

  @Throws(JsonException::class)
  override fun endArray(): JsonStringer {
    when (mScope[mScopeDepth]) {
      SCOPE_EMPTY_ARRAY, SCOPE_NONEMPTY_ARRAY -> --mScopeDepth
      else -> throw JsonExpectException()
    }
    if (mScope[mScopeDepth] == SCOPE_DANGLING_NAME) {
      mScope[mScopeDepth] = SCOPE_NONEMPTY_OBJECT
    }
    mBuilder.append(JsonConstants.ARRAY_CLOSE)
    return this
  }

  @Throws(JsonException::class)
  override fun value(value: Boolean, typeSafe: Boolean): JsonStringer {
    value()
    if (typeSafe) {
      if (value) {
        mBuilder.append(JsonConstants.BOOLEAN_TRUE_LONG)
      } else {
        mBuilder.append(JsonConstants.BOOLEAN_FALSE_LONG)
      }
    } else {
      mBuilder.append(if (value) JsonConstants.BOOLEAN_TRUE else JsonConstants.BOOLEAN_FALSE)
    }
    return this
  }

  @Throws(JsonException::class)
  override fun value(value: Int): JsonStringer {
    value()
    mBuilder.append(value)
    return this
  }

  @Throws(JsonException::class)
  override fun value(value: Long): JsonStringer {
    value()
    mBuilder.append(value)
    return this
  }

  @Throws(JsonException::class)
  override fun value(value: Float): JsonStringer {
    // The check runs before value(), so a rejected number leaves the scope state unchanged.
    if (value.isNaN() || value.isInfinite()) {
      throw JsonExpectException()
    }
    value()
    mBuilder.append(value)
    return this
  }

  @Throws(JsonException::class)
  override fun value(value: Double): JsonStringer {
    if (value.isNaN() || value.isInfinite()) {
      throw JsonExpectException()
    }
    value()
    mBuilder.append(value)
    return this
  }

  @Throws(JsonException::class)
  override fun value(value: String?): JsonStringer {
    value()
    if (value == null) {
      mBuilder.append(JsonConstants.NULL)
    } else {
      string(value)
    }
    return this
  }

  @Throws(JsonException::class)
  override fun nullValue(): JsonStringer {
    value()
    mBuilder.append(JsonConstants.NULL)
    return this
  }

  @Throws(JsonException::class)
  private fun value() {
    // A nonempty array adds a comma, a pending name adds a colon, and an empty array or empty
    // document only changes state. Any other state throws.
    val scope = mScope[mScopeDepth]
    if (scope == SCOPE_NONEMPTY_ARRAY) {
      mBuilder.append(JsonConstants.COMMA)
    } else if (scope == SCOPE_DANGLING_NAME) {
      mScope[mScopeDepth] = SCOPE_NONEMPTY_OBJECT
      mBuilder.append(JsonConstants.COLON)
    } else if (scope == SCOPE_EMPTY_ARRAY) {
      mScope[mScopeDepth] = SCOPE_NONEMPTY_ARRAY
    } else if (scope != SCOPE_EMPTY_DOCUMENT) {
      throw JsonExpectException()
    } else {
      mScope[mScopeDepth] = SCOPE_NONEMPTY_DOCUMENT
    }
  }

  /**
   * Unescaped runs are copied whole from start to pos. For a"b, 'a' is copied when the quote is
   * reached, start moves past the quote, its escape is appended, and the trailing 'b' is copied
   * after the loop.
   */
  private fun string(string: String) {
    // Reserves room for the text plus two quotes, and escapes may still grow the builder.
    mBuilder.ensureCapacity(mBuilder.length + string.length + 2)
    mBuilder.append(JsonConstants.QUOTE)
    var start = 0
    var pos = start
    while (pos < string.length) {
      val replacement = when (string[pos]) {
        '"' -> JsonConstants.CHAR_QUOTE
        '\\' -> JsonConstants.CHAR_BACKSLASH
        '\u2028' -> JsonConstants.CHAR_LINE_SEPARATOR
        '\u2029' -> JsonConstants.CHAR_PARAGRAPH_SEPARATOR
        '\n' -> JsonConstants.CHAR_NEWLINE
        '\r' -> JsonConstants.CHAR_RETURN
        '\b' -> JsonConstants.CHAR_BACKSPACE
        '\u000c' -> JsonConstants.CHAR_FORM_FEED
        '\t' -> JsonConstants.CHAR_TAB
        else -> {
          if (string[pos].code <= 0x1f) {
            // start equal to pos means there is no pending run to copy, so start just skips this
            // character.
            if (start == pos) {
              start++
            } else {
              mBuilder.append(string, start, pos)
              start = pos + 1
            }
            if (mFormatter == null) {
              mFormatter = Formatter(mBuilder, null)
            }
            mFormatter!!.format(null as Locale?, "\\u%04x", string[pos].code)
          }
          pos++
          continue
        }
      }
      if (start == pos) {
        start++
      } else {
        mBuilder.append(string, start, pos)
        start = pos + 1
      }
      mBuilder.append(replacement, 0, replacement.size)
      pos++
    }
    // Copies the last unescaped run, if there is one.
    if (start != pos) {
      mBuilder.append(string, start, pos)
    }
    mBuilder.append(JsonConstants.QUOTE)
  }

  override fun reset(): JsonStringer {
    // This also reopens a closed writer, and mScope keeps its grown size.
    mScope[0] = SCOPE_EMPTY_DOCUMENT
    mScopeDepth = 0
    mBuilder.setLength(0)
    return this
  }

  override fun toString(): String {
    // Returns whatever has been written so far, even if it is not yet a complete document.
    return mBuilder.toString()
  }

}
