/*
 * Gives Java callers a static entry point that receives a Firebase RemoteMessage.
 */
package de.evlator.epg.organizer

import com.google.firebase.messaging.RemoteMessage

object FirebaseHelper {
	@JvmStatic
	fun logMessage(message: RemoteMessage) {
	}
}
