/*
 * Callbacks for the subscription screen's buttons; the FAQ callback defaults to doing nothing.
 */
package de.evlator.hoerzu.ui

interface ISubscriptionClickListener {
	fun onClickedSubscriptionMonthly()
	fun onClickedContact()
	fun onClickedImprint()
	fun onClickedAboMagazine()
	fun onClickedFAQ(): Unit = Unit
}
