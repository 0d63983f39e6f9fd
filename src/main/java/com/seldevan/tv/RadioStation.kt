/*
 * Builds a RadioStation from a JSON object. Absent keys fall back: name to "Station", bitrate to
 * 0, and every other string to empty.
 */
package com.seldevan.tv

import org.json.JSONObject

/** One radio station, parsed from JSON. */
data class RadioStation(
    val name: String,
    val streamUrl: String,
    val country: String,
    val bitrate: Int,
    val codec: String,
    val favicon: String,
) {
    companion object {
        /**
         * optString and optInt return the fallback instead of throwing, so a sparse object still
         * parses.
         */
        fun fromJson(o: JSONObject) = RadioStation(
            name = o.optString("name", "Station"),
            streamUrl = o.optString("streamUrl", ""),
            country = o.optString("country", ""),
            bitrate = o.optInt("bitrate", 0),
            codec = o.optString("codec", ""),
            favicon = o.optString("favicon", ""),
        )
    }
}
