/*
 * Immutable record of app metadata; every field is nullable and has no default, so each
 * constructor call must pass all thirteen.
 */
package de.bravirel.agmasdk.android.ortb2

data class App(
    val id: String?,
    val name: String?,
    val bundle: String?,
    val domain: String?,
    val storeUrl: String?,
    val cat: List<String>?,
    val sectionCat: List<String>?,
    val pageCat: List<String>?,
    val ver: String?,
    val privacyPolicy: Int?,
    val paid: Int?,
    val keywords: String?,
    val ext: Map<String, Any>?,
)
