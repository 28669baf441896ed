/*
 * Callback through which a finished Id5Response is handed to its receiver.
 */
package de.bravirel.agmasdk.android.id5

interface Id5ResponseListener {

    fun onId5ResponseReceived(response: Id5Response)
}
