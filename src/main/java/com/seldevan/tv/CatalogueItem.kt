/*
 * Describes one catalogue channel and parses it from JSON. effectiveSeriesId picks the id used for
 * programme-guide lookups: seriesId when it is positive, otherwise the catalogue id. A missing or
 * zero seriesId therefore still yields a usable key.
 */
package com.seldevan.tv

import org.json.JSONObject

/**
 * One channel in the catalogue.
 *
 *   • id           the item's catalogue id.
 *   • seriesId     the EPG channel id; 0 = none.
 *   • name         readable title.
 *   • category     the group name the item belongs to.
 *   • url          the stream URL.
 *   • image        optional logo URL ("" when none).
 *   • audioConvert whether the item's audio needs converting.
 */
data class CatalogueItem(
    val name: String,
    val category: String,
    val url: String,
    val image: String,
    val id: Int,
    val audioConvert: Boolean,
    /** EPG id; 0 when the catalogue didn't carry one. Resolved by
     *  [effectiveSeriesId]. */
    val seriesId: Int = 0,
    val kind: String = "",
    val sub: String = "",
) {
    /** [seriesId] when positive, otherwise the catalogue [id]. */
    val effectiveSeriesId: Int get() = if (seriesId > 0) seriesId else id

    companion object {
        /**
         * The parser never reads kind or sub, so parsed items always keep "" for both. A missing
         * name becomes "Untitled", and a missing seriesId becomes 0. For example, {"id":42} gives
         * effectiveSeriesId 42, and adding "seriesId":7 gives 7.
         */
        fun fromJson(o: JSONObject): CatalogueItem = CatalogueItem(
            name = o.optString("name", "Untitled"),
            category = o.optString("category", ""),
            url = o.optString("url", ""),
            image = o.optString("image", ""),
            id = o.optInt("id", 0),
            audioConvert = o.optBoolean("audioConvert", false),
            seriesId = o.optInt("seriesId", 0),
        )
    }
}
