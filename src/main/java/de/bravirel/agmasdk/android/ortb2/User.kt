package de.bravirel.agmasdk.android.ortb2

data class User(
    val id: String?,
    val buyerUid: String?,
    val yob: Int?,
    val gender: String?,
    val keywords: String?,
    val customData: String?,
    val ext: Map<String, Any>?,
) {
    companion object {
        /**
         * Shared instance with every field null; a data class, so copy() derives variants from it
         * without changing this one.
         */
        val empty = User(
            id = null,
            buyerUid = null,
            yob = null,
            gender = null,
            keywords = null,
            customData = null,
            ext = null,
        )
    }
}
