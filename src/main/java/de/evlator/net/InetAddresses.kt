/*
 * Checks whether a character sequence is a literal IPv4 or IPv6 address, or names the local host,
 * using only its own text with no lookup. IPv4 gets a cheap length and character filter, then a
 * regex. IPv6 optionally strips square brackets, handles leading or trailing colons up front, then
 * scans once to count hex digits per group, groups and runs of colons.
 */
package de.evlator.net

/**
 * `true` if this is an IPv4 or IPv6 address, `false` otherwise
 */
fun CharSequence.isIpAddress(optionalIP6Brackets: Boolean = false): Boolean =
    isIP4Address() || isIP6Address(optionalIP6Brackets)

/**
 * `true` if this is an IPv4 address, `false` otherwise
 */
fun CharSequence.isIP4Address(): Boolean {
    val nLen = length
    if (nLen in 7..15 && indexOfFirst { ch -> ch != '.' && ch < '0' || ch > '9' } == -1)
        return Regex("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|\\d)){3}\$")
            .matches(this)
    return false
}

/**
 * `true` if this is an IPv6 address, `false` otherwise
 */
fun CharSequence.isIP6Address(optionalBrackets: Boolean = false): Boolean {
    if (length < 2)
        return false

    val nStart: Int
    var nEnd: Int
    if (optionalBrackets && first() == '[') {
        if (length !in 4..47 || last() != ']')
            return false

        nStart = 1
        // nEnd is an inclusive index; for "[::1]" the scan covers indices 1 to 3.
        nEnd = length - 2
    } else {
        if (length !in 2..45)
            return false

        nStart = 0
        nEnd = length - 1
    }

    // `::`
    if (nEnd - nStart == 1) {
        // A two-character body is valid only as "::".
        return this[nStart] == ':' && this[nEnd] == ':'
    } else {
        val nGroupLimit: Int
        var hasPreMappedSuffix: Boolean
        var index: Int
        if (this[nStart] != ':') {
            if (this[nEnd] != ':') {
                // With no colon at either end, eight groups are required unless a "::" turns up
                // inside.
                nGroupLimit = 8
                hasPreMappedSuffix = false
            } else if (this[nEnd - 1] != ':' || this[nEnd - 2] == ':') {
                // A trailing colon must come as exactly two, so "1:" and "1:::" are rejected.
                return false
            } else {
                // trailing `::` is not part of the scanned range
                nGroupLimit = 7
                hasPreMappedSuffix = true
                nEnd -= 2
            }
            index = nStart
        } else {
            if (this[nStart + 1] != ':') {
                return false
            }

            // A leading "::" counts as the one allowed double colon and leaves room for at most
            // seven groups.
            nGroupLimit = 7
            hasPreMappedSuffix = true
            index = nStart + 2
            if (this[index] == ':') return false
        }

        // cursor counts hex digits in the current group, groupCount counts groups started, and
        // colonCount counts consecutive colons.
        var cursor = 0
        var groupCount = 0
        var colonCount = 0
        while (true) {
            when (this[index]) {
                '0', '1', '2', '3', '4',
                '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F',
                'a', 'b', 'c', 'd', 'e', 'f' -> {
                    // A fifth hex digit in one group returns false.
                    if (++cursor == 1) {
                        groupCount++
                        colonCount = 0
                    } else if (cursor > 4) return false
                }

                ':' -> {
                    colonCount++
                    if (colonCount == 1) {
                        // A separator after the last allowed group means there are too many
                        // groups.
                        if (groupCount == nGroupLimit)
                            return false
                        cursor = 0
                    } else if (colonCount == 2) {
                        // A second "::" returns false.
                        if (!hasPreMappedSuffix)
                            hasPreMappedSuffix = true
                        else
                            return false
                    } else if (colonCount == 3) {
                        return false
                    }
                }

                else -> return false
            }

            // Because nEnd is inclusive, the character at nEnd is checked before the loop stops.
            if (index == nEnd) {
                break
            }
            index++
        }

        // "1:2:3:4:5:6:7:8" reaches eight groups with no "::" and passes.
        if (!hasPreMappedSuffix && groupCount < nGroupLimit)
            return false
    }

    // A group count below the limit without any "::" is rejected above, so "1:2:3" returns
    // false.
    return true
}

/**
 * `true` if this names the local host, `false` otherwise
 */
fun CharSequence.isLocalhost(): Boolean =
    contentEquals("localhost", true) ||
        startsWith("127.") && isIP4Address() ||
        contentEquals("::1")
