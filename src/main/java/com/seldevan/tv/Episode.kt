/*
 * Parses an episode from JSON and turns it into a CatalogueItem of kind "episode", labelled with
 * its season and episode numbers.
 */
package com.seldevan.tv

import org.json.JSONObject

data class Episode(
    val name: String,
    val season: Int,
    val episode: Int,
    val url: String,
    val image: String,
    val audioConvert: Boolean
) {
    /**
     * Uses the show's image when the episode's own image is empty, and takes the id from the
     * caller's showId.
     */
    fun toItem(showId: Int, showImage: String): CatalogueItem =
        CatalogueItem(
            name,
            subLine,
            url,
            image.ifEmpty { showImage },
            url.hashCode(),
            audioConvert,
            showId,
            "episode",
            subLine
        )

    val subLine: String
        get() = "Season $season · Episode $episode"

    companion object {
        /**
         * A missing season defaults to 1 and a missing episode to 0, which gives "Season 1 ·
         * Episode 0".
         */
        fun fromJson(o: JSONObject): Episode = Episode(
            name = o.optString("name", "Episode"),
            season = o.optInt("season", 1),
            episode = o.optInt("episode", 0),
            url = o.optString("url", ""),
            image = o.optString("image", ""),
            audioConvert = o.optBoolean("audioConvert", false)
        )
    }
}
