/*
 * Base dialog fragment that records when its view was created, so subclasses can hold back an
 * action until three seconds after that. An optional listener, set through a chainable setter, is
 * told when the dialog is dismissed. Subclasses also get long toasts and a dismiss that tolerates
 * saved state.
 */
package de.evlator.gong.app

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.DialogFragment

abstract class AbstractDialogFragment : AppCompatDialogFragment() {

	/**
	 * Uptime in ms when the view was created; 0 means there is no view yet or the fragment is
	 * destroyed, and then runDelayed runs at once.
	 */
	private var aUptime = 0L

	var listener: IAbstractDialogListener? = null

	fun setDialogActionListener(listener: IAbstractDialogListener?): AbstractDialogFragment {
		this.listener = listener
		return this
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		aUptime = SystemClock.uptimeMillis()
	}

	override fun onDestroy() {
		aUptime = 0L
		super.onDestroy()
	}

	override fun onDismiss(dialog: DialogInterface) {
		super.onDismiss(dialog)

		listener?.onDismiss(this)
	}

	protected fun runDelayed(runnable: Runnable) {
		if (aUptime != 0L) {
			val now = SystemClock.uptimeMillis()

			// Example: view created at 10,000 ms and now is 11,200 ms, so 1,200 ms have passed and
			// the runnable is posted 1,800 ms later on the main thread. A clock below aUptime, or
			// 3,000 ms or more elapsed, runs it now.
			if (now >= aUptime && now - aUptime < DISMISS_UPTIME_DELAY) {
				Handler(Looper.getMainLooper()).postDelayed(
					runnable,
					DISMISS_UPTIME_DELAY - (now - aUptime)
				)

				return
			}
		}

		runnable.run()
	}

	protected fun showToast(msg: String?) {
		// Null, empty or blank messages show no toast.
		val message = msg.takeUnless { it.isNullOrBlank() }

		if (message != null) {
			val activity = activity

			if (activity != null) {
				activity.runOnUiThread {
					Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
				}
			}
		}
	}

	fun doDismiss() {
		// dismissAllowingStateLoss does not throw after state is saved, and the isAdded check
		// skips fragments that are not attached.
		if (isAdded) {
			dismissAllowingStateLoss()
		}
	}

	companion object {
		protected const val DISMISS_UPTIME_DELAY = 3000L
	}

	/**
	 * Every callback has an empty default, so implementers override only the ones they need.
	 */
	interface IAbstractDialogListener {
		fun onDismiss(dialog: DialogFragment) { }
		fun onPositiveButtonClicked(dialog: DialogFragment) { }
		fun onNeutralButtonClicked(dialog: DialogFragment) { }
		fun onNegativeButtonClicked(dialog: DialogFragment) { }
	}
}
