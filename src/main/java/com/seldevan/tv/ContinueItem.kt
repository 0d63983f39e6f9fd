/*
 * Holds a saved playback entry parsed from JSON, works out where to resume it, and converts it
 * into a CatalogueItem for display or playback.
 */
package com.seldevan.tv

import org.json.JSONObject

data class ContinueItem(
    val title: String,
    val sub: String,
    val url: String,
    val image: String,
    val itemKind: String,
    val seriesId: Int,
    val positionSeconds: Int,
    val durationSeconds: Int,
    val audioConvert: Boolean
) {
    /**
     * Resumes at zero for live items or when position or duration is not positive; for example,
     * position 120 with duration 0 gives 0.
     */
    val resumeSeconds: Int
        get() = if (itemKind == "live" || durationSeconds <= 0 || positionSeconds <= 0) 0 else positionSeconds

    fun toItem(): CatalogueItem =
        CatalogueItem(title, sub, url, image, url.hashCode(), audioConvert, seriesId, itemKind, sub)

    companion object {
        // Missing keys fall back to defaults, and a JSON null seriesId becomes 0.
        fun fromJson(o: JSONObject): ContinueItem = ContinueItem(
            title = o.optString("title", "Untitled"),
            sub = o.optString("sub", ""),
            url = o.optString("url", ""),
            image = o.optString("image", ""),
            itemKind = o.optString("itemKind", "movie"),
            seriesId = if (o.isNull("seriesId")) 0 else o.optInt("seriesId", 0),
            positionSeconds = o.optInt("positionSeconds", 0),
            durationSeconds = o.optInt("durationSeconds", 0),
            audioConvert = o.optBoolean("audioConvert", false)
        )
    }
}
