/*
 * Keeps a per-section list of starred catalogue items in private SharedPreferences, so starred
 * titles survive app restarts. Every public call except init reads the section's JSON array back
 * into an ordered map with load, and toggle changes that map and writes the whole section back
 * with save. Entries are matched by the string from keyOf, and that key is stored with each entry.
 * init must run before any other call, because sp is only assigned there.
 */
package com.seldevan.tv

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Starred titles for Live, Movies and Series, stored on the device.
 *
 * Each section is a JSON array kept under "section:<name>". Every entry is a
 * snapshot of the [CatalogueItem] under its [keyOf] key, so the Favourites
 * screen can render and play entries without the catalogue being loaded.
 */
object Favourites {

    /**
     * Accessing this before init has run throws UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences

    /** Section order for the screen: live · movies · series. */
    val SECTIONS = listOf("live", "movies", "series")

    fun init(context: Context) {
        sp = context.getSharedPreferences("seldevan-tv-favourites-v1", Context.MODE_PRIVATE)
    }

    /**
     * Picks the first usable identity: id, then seriesId, then url, then name. For example, id 0
     * and seriesId 42 gives "id:42". Both numeric cases share the "id:" prefix.
     */
    fun keyOf(item: CatalogueItem): String = when {
        item.id != 0 -> "id:${item.id}"
        item.seriesId != 0 -> "id:${item.seriesId}"
        item.url.isNotEmpty() -> "url:${item.url}"
        else -> "name:${item.name}"
    }

    /**
     * Returns an empty map when the section was never saved.
     */
    private fun load(section: String): LinkedHashMap<String, CatalogueItem> {
        val map = LinkedHashMap<String, CatalogueItem>()
        val raw = sp.getString("section:$section", null) ?: return map
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                // Array slots that are not objects are skipped. Missing fields fall back to the
                // defaults below.
                val o = arr.optJSONObject(i) ?: continue
                val item = CatalogueItem(
                    name = o.optString("name", "Untitled"),
                    category = o.optString("category", ""),
                    url = o.optString("url", ""),
                    image = o.optString("image", ""),
                    id = o.optInt("id", 0),
                    audioConvert = o.optBoolean("audioConvert", false),
                    seriesId = o.optInt("seriesId", 0),
                    kind = o.optString("kind", ""),
                    sub = o.optString("sub", ""),
                )
                // Uses the stored key and only recomputes keyOf if "key" is absent. A repeated key
                // replaces the value but keeps the slot where it was first seen.
                map[o.optString("key", keyOf(item))] = item
            }
        } catch (e: Exception) { /* corrupt — keep what was read */ }
        // If parsing fails partway, the entries read before the failure are still returned.
        return map
    }

    /**
     * Rewrites the entire section from the map, so the stored order is the map's iteration order.
     */
    private fun save(section: String, map: LinkedHashMap<String, CatalogueItem>) {
        val arr = JSONArray()
        map.forEach { (k, item) ->
            arr.put(
                JSONObject()
                    .put("key", k).put("name", item.name).put("category", item.category)
                    .put("url", item.url).put("image", item.image).put("id", item.id)
                    .put("audioConvert", item.audioConvert).put("seriesId", item.seriesId)
                    .put("kind", item.kind).put("sub", item.sub)
            )
        }
        // apply() writes in the background, but later reads through sp already see the new string.
        sp.edit().putString("section:$section", arr.toString()).apply()
    }

    /**
     * Parses the whole section on every call, with no cache.
     */
    fun isFavourite(section: String, item: CatalogueItem): Boolean =
        load(section).containsKey(keyOf(item))

    /** Toggle: add if absent, remove if present. Returns the new state. */
    fun toggle(section: String, item: CatalogueItem): Boolean {
        // This read-modify-write covers the whole section, so a new star is appended after the
        // existing ones.
        val map = load(section)
        val key = keyOf(item)
        return if (map.containsKey(key)) {
            map.remove(key)
            save(section, map)
            false
        } else {
            map[key] = item
            save(section, map)
            true
        }
    }

    /** Entries per section in insertion order (LinkedHashMap), sections in
     *  [SECTIONS] order. Only sections that have items are returned. */
    fun all(): List<Pair<String, List<CatalogueItem>>> =
        SECTIONS.map { s -> s to load(s).values.toList() }.filter { it.second.isNotEmpty() }
}
