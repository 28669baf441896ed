/*
 * Holds shared JSON values: integer token kinds, the character sequences JsonStreamWriter writes,
 * and byte codes for its scope stack.
 */
package de.evlator.jsonx

object JsonConstants {

    /**
     * Token kinds are distinct ints 0 through 10, with 0 meaning no token.
     */
    const val TOKEN_NONE = 0

    const val TOKEN_BEGIN_ARRAY = 1

    const val TOKEN_BEGIN_OBJECT = 2

    const val TOKEN_BOOLEAN = 3

    const val TOKEN_END_ARRAY = 4

    const val TOKEN_END_DOCUMENT = 5

    const val TOKEN_END_OBJECT = 6

    const val TOKEN_NAME = 7

    const val TOKEN_NULL = 8

    const val TOKEN_NUMBER = 9

    const val TOKEN_STRING = 10

    @JvmField val ARRAY_OPEN = charArrayOf('[')
    @JvmField val ARRAY_CLOSE = charArrayOf(']')

    /**
     * JsonStreamWriter writes these one-char forms when typeSafe is false, and the literal words
     * otherwise. Both one-char forms must stay one char, because it writes BOOLEAN_TRUE.size chars
     * of either.
     */
    @JvmField val BOOLEAN_TRUE = charArrayOf('1')
    @JvmField val BOOLEAN_TRUE_LONG = charArrayOf('t', 'r', 'u', 'e')

    @JvmField val BOOLEAN_FALSE = charArrayOf('0')
    @JvmField val BOOLEAN_FALSE_LONG = charArrayOf('f', 'a', 'l', 's', 'e')

    /**
     * Escapes written instead of a quote, backslash, control character, U+2028 or U+2029 inside
     * strings.
     */
    @JvmField val CHAR_BACKSLASH = charArrayOf('\\', '\\')
    @JvmField val CHAR_BACKSPACE = charArrayOf('\\', 'b')
    @JvmField val CHAR_FORM_FEED = charArrayOf('\\', 'f')
    @JvmField val CHAR_LINE_SEPARATOR = charArrayOf('\\', 'u', '2', '0', '2', '8')
    @JvmField val CHAR_PARAGRAPH_SEPARATOR = charArrayOf('\\', 'u', '2', '0', '2', '9')
    @JvmField val CHAR_NEWLINE = charArrayOf('\\', 'n')
    @JvmField val CHAR_QUOTE = charArrayOf('\\', '"')
    @JvmField val CHAR_RETURN = charArrayOf('\\', 'r')
    @JvmField val CHAR_TAB = charArrayOf('\\', 't')

    @JvmField val COLON = charArrayOf(':')

    @JvmField val COMMA = charArrayOf(',')

    @JvmField val NULL = charArrayOf('n', 'u', 'l', 'l')

    @JvmField val OBJECT_OPEN = charArrayOf('{')
    @JvmField val OBJECT_CLOSE = charArrayOf('}')

    @JvmField val QUOTE = charArrayOf('"')

    /**
     * Scope codes are distinct bytes 1 to 8; each writer starts with SCOPE_EMPTY_DOCUMENT, and
     * SCOPE_CLOSED marks it closed.
     */
    const val SCOPE_EMPTY_DOCUMENT: Byte = 4

    const val SCOPE_EMPTY_ARRAY: Byte = 3

    const val SCOPE_EMPTY_OBJECT: Byte = 5

    const val SCOPE_NONEMPTY_ARRAY: Byte = 6

    const val SCOPE_NONEMPTY_DOCUMENT: Byte = 7

    const val SCOPE_NONEMPTY_OBJECT: Byte = 8

    const val SCOPE_DANGLING_NAME: Byte = 2

    const val SCOPE_CLOSED: Byte = 1

}
