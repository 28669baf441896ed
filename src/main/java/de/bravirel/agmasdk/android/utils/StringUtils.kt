/*
 * Checks for exactly 64 hex characters, the length of a SHA-256 hex digest.
 */
package de.bravirel.agmasdk.android.utils

fun String.isPotentiallySha256() = this.length == 64 && Regex("^[a-fA-F0-9]*$").matches(this)
