/*
 * Holds one bulletin message and builds it from a JSON object, falling back to a default for every
 * missing field.
 */
package com.seldevan.tv

import org.json.JSONObject

/**
 * A bulletin message. [read] is the message's read mark.
 */
data class Bulletin(
    val id: Int,
    val title: String,
    val body: String,
    val source: String,
    val pinned: Boolean,
    var read: Boolean,
    val expiresAt: String,
) {
    companion object {
        /**
         * Each field uses its default when the key is absent. expiresAt is checked with isNull, so
         * a missing key and an explicit JSON null both become "".
         */
        fun fromJson(o: JSONObject): Bulletin = Bulletin(
            id = o.optInt("id", 0),
            title = o.optString("title", ""),
            body = o.optString("body", ""),
            source = o.optString("source", ""),
            pinned = o.optBoolean("pinned", false),
            read = o.optBoolean("read", false),
            expiresAt = if (o.isNull("expiresAt")) "" else o.optString("expiresAt", ""),
        )
    }
}
