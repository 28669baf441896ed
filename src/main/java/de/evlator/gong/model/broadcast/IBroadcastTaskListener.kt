/*
 * Callbacks for the end states of a broadcast task, each one a no-op by default.
 */
package de.evlator.gong.model.broadcast

interface IBroadcastTaskListener {
	fun onTaskCancelled() {}

	fun onTaskFailed(errorCode: Int) {}

	fun onTaskFinished() {}
}
