/*
 * Models a JSON response for Gson; snake_case keys map to camelCase, and privacy and ext stay
 * loosely typed as Any.
 */
package de.bravirel.agmasdk.android.id5

import com.google.gson.annotations.SerializedName

data class Id5Response(
    val signature: String,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("original_uid")
    val originalUid: String,
    @SerializedName("universal_uid")
    val universalUid: String,
    val privacy: Any?,
    val ext: Map<String,Any>?
)
