/*
 * Models one guide entry read from the feed, with optional per-language title and body overrides
 * that titleFor checks before it falls back to the default title.
 */
package com.seldevan.tv

import org.json.JSONObject

data class GuideItem(
    val category: String,
    val title: String,
    val body: String,
    val translations: Map<String, Pair<String, String>> // langCode -> (title, body)
) {
    /**
     * Example: translations {"de" to ("", "Text")} with lang "de" gives the default title, because
     * an empty translated title counts as absent.
     */
    fun titleFor(lang: String): String =
        translations[lang]?.first?.takeIf { it.isNotEmpty() } ?: title

    companion object {
        fun fromJson(o: JSONObject): GuideItem {
            val tr = HashMap<String, Pair<String, String>>()
            val tObj = o.optJSONObject("translations")
            if (tObj != null) {
                val keys = tObj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // Translation values that are not objects are skipped, so that language falls
                    // back to the defaults.
                    val v = tObj.optJSONObject(k) ?: continue
                    tr[k] = v.optString("title", "") to v.optString("body", "")
                }
            }
            return GuideItem(
                category = o.optString("category", ""),
                title = o.optString("title", ""),
                body = o.optString("body", ""),
                translations = tr
            )
        }
    }
}
