/*
 * Keeps the latest getAppFeed response in one process-wide object. fetch runs the call through
 * PanelClient.runAsync, stores the response and its fetch time, copies non-empty property, room,
 * logo and guest fields into Prefs, and posts the result or the error to the main thread. get
 * hands back whatever is cached first and only waits on the network when nothing is cached or a
 * refresh is forced. The accessor functions pull typed lists and per-language maps out of a feed
 * object and skip malformed entries.
 */
package com.seldevan.tv

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-memory store for the latest getAppFeed response. A fetched feed counts
 * as fresh for 60 s.
 */
object FeedCache {
    /**
     * Handler on the main looper, so onDone and onError posted from fetch run on the UI thread
     * whatever thread the work ran on.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Written from the background work in fetch and read from other threads; feed and fetchedAtMs
     * are two separate volatile writes, not one atomic update.
     */
    @Volatile var feed: JSONObject? = null
        private set
    @Volatile private var fetchedAtMs: Long = 0L

    /**
     * Example: a feed fetched at 10_000 ms is fresh when checked at 69_999 (difference 59_999),
     * and stale from 70_000 on.
     */
    val isFresh: Boolean get() = feed != null && (System.currentTimeMillis() - fetchedAtMs) < 60_000

    /**
     * Clearing both fields makes the next get fetch before it calls onDone.
     */
    fun invalidate() { feed = null; fetchedAtMs = 0L }

    fun fetch(onDone: (JSONObject) -> Unit, onError: (String) -> Unit = {}) {
        PanelClient.runAsync {
            try {
                val resp = PanelClient.call("getAppFeed", PanelClient.viewerArgs(true))
                // The feed is stored before onDone is posted, so a callback that calls get again
                // receives this response and sees it as fresh.
                feed = resp
                fetchedAtMs = System.currentTimeMillis()
                val propertyName = resp.optString("propertyName", "")
                val roomNumber = resp.optString("roomNumber", "")
                val logoUrl = resp.optString("logoUrl", "")
                val guestName = resp.optString("guestName", "")
                // A missing key reads as an empty string, so the value already saved in Prefs is
                // kept rather than blanked.
                if (propertyName.isNotEmpty()) Prefs.propertyName = propertyName
                if (roomNumber.isNotEmpty()) Prefs.roomNumber = roomNumber
                if (logoUrl.isNotEmpty()) Prefs.logoUrl = logoUrl
                if (guestName.isNotEmpty()) Prefs.guestName = guestName
                ui.post { onDone(resp) }
            } catch (e: Exception) {
                // Uses a generic message when the exception has none; on failure the previously
                // cached feed stays in place.
                val m = e.message ?: "The feed could not be loaded."
                ui.post { onError(m) }
            }
        }
    }

    /**
     * Hands any cached feed straight to onDone (refreshing it in the background
     * when stale); otherwise, or when forceRefresh is set, fetches first.
     */
    fun get(forceRefresh: Boolean = false, onDone: (JSONObject) -> Unit, onError: (String) -> Unit = {}) {
        val cached = feed
        if (cached != null && !forceRefresh) {
            // On this path onDone runs right away on the caller's thread, not posted to the main
            // thread as in fetch.
            onDone(cached)
            // Background refresh of a stale feed
            if (!isFresh) fetch({ /* silently updated */ }, { /* ignore */ })
            return
        }
        // Reached with no cache or with forceRefresh; the caller waits for the network, and
        // failures go to onError.
        fetch(onDone, onError)
    }

    // Convenience accessors --------------------------------------------------
    fun welcomeLanguages(f: JSONObject): List<WelcomeLanguage> {
        val arr = f.optJSONArray("welcomeLanguages") ?: return emptyList()
        // mapNotNull drops entries that are not JSON objects, so the list can be shorter than the
        // array.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(WelcomeLanguage::fromJson) }
    }

    fun welcomeText(f: JSONObject, lang: String): Pair<String, String>? {
        val map = f.optJSONObject("welcomeTexts") ?: return null
        val entry = map.optJSONObject(lang) ?: return null
        // An unknown language returns null; a known one with a missing title or message yields
        // empty strings instead.
        return entry.optString("title", "") to entry.optString("message", "")
    }

    fun welcomeAudioUrl(f: JSONObject, lang: String): String {
        val map = f.optJSONObject("welcomeAudioUrls") ?: return ""
        // isNull is true for a missing key and for an explicit JSON null, which optString would
        // otherwise return as the text "null".
        if (map.isNull(lang)) return ""
        return map.optString(lang, "")
    }

    fun bulletins(f: JSONObject): List<Bulletin> {
        val arr = f.optJSONArray("bulletins") ?: return emptyList()
        // Same pattern as welcomeLanguages: non-object entries are skipped.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(Bulletin::fromJson) }
    }

    fun shopProducts(f: JSONObject): List<ShopProduct> {
        val arr = f.optJSONArray("shopProducts") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(ShopProduct::fromJson) }
    }

    fun guideItems(f: JSONObject): List<GuideItem> {
        val arr = f.optJSONArray("guideItems") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(GuideItem::fromJson) }
    }
}
