/*
 * Models a user record and merges an ID5 response into its ext map under "eids". The merge leaves
 * the User unchanged and returns a new map that keeps every other ext key.
 */
package de.bravirel.agmasdk.android.ortb2

import de.bravirel.agmasdk.android.id5.Id5Response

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
         * Shared instance with every field null.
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

fun User.extByMergingId5Response(response: Id5Response): Map<String, Any> {
    // Existing eids are read only when stored as an ArrayList; otherwise the merge starts from an
    // empty list.
    val eids = (this.ext?.get("eids") as? ArrayList<Map<String, Any>>).orEmpty()
    val newEids = mutableListOf<Any>()

    var replaced = false

    for (eid in eids) {
        // Every entry with this source is replaced, so duplicates each become the new entry.
        if (eid["source"] == "id5-sync.com") {
            newEids.add(mapOf(
                "source" to "id5-sync.com",
                "uids" to listOf(mapOf("id" to response.universalUid))
            ))
            replaced = true
        } else {
            newEids.add(eid)
        }
    }

    // If no entry matched, such as when ext is null, the result is a single-entry eids list.
    if (!replaced) {
        newEids.add(mapOf(
            "source" to "id5-sync.com",
            "uids" to listOf(mapOf("id" to response.universalUid))
        ))
    }

    return this.ext.orEmpty().toMutableMap().apply {
        this["eids"] = newEids
    }.toMap()
}
