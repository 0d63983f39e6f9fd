/*
 * Runs a TV search screen. An on-screen QWERTY grid of buttons and physical key presses both edit
 * one StringBuilder query, which paintQuery redraws after each change. runSearch trims the query
 * and works on a background thread through PanelClient.runAsync. There it calls xtreamSearch once
 * for each of live, movies and series, keeps titles whose names contain the query, and counts
 * categories whose names contain it. The merged list goes back to the UI thread as cells, which is
 * shared state: it is replaced only in runSearch, and the adapter, click, long-click and MENU
 * handlers all index into it by grid position.
 */
package com.seldevan.tv

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

/**
 * Search screen. An on-screen keyboard (TV-friendly: it needs no text field to gain focus) feeds
 * the panel's `xtreamSearch`, called once per part. Live and movie hits play right away; series
 * open their episodes.
 */
class SearchActivity : TvActivity() {

    /**
     * Bound in onCreate, so any use before setContentView and the lookups would throw for an
     * uninitialised lateinit.
     */
    private lateinit var queryView: TextView
    private lateinit var results: GridView
    private lateinit var status: TextView
    private lateinit var count: TextView
    private lateinit var busy: ProgressBar

    /**
     * The typed text, changed only by typeChar, backspace and the Clear key, and never longer than
     * MAX_QUERY characters.
     */
    private val query = StringBuilder()
    /**
     * The top-left key, which buildKeyboard records so onCreate can give it first focus. It stays
     * null only if buildKeyboard never ran.
     */
    private var firstKey: Button? = null

    /** What the grid can show: a poster to open, or a category row to jump into. */
    sealed class Cell {
        /**
         * siblings is the whole matched list of the same part, shared by every Title built from
         * that part, so the player can step through the other hits.
         */
        data class Title(val part: String, val item: CatalogueItem, val siblings: List<CatalogueItem>) : Cell()
        /**
         * found counts the loaded items of this part that carry the category. It is not a server
         * total.
         */
        data class CategoryHit(val part: String, val category: String, val found: Int) : Cell()
    }

    private var cells: List<Cell> = emptyList()
    // Counts the searches started; each result block paints only if it is still the latest.
    private var searchSeq = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        queryView = findViewById(R.id.searchQuery)
        results = findViewById(R.id.searchResults)
        results.columnWidth = dp(110)
        status = findViewById(R.id.searchStatus)
        count = findViewById(R.id.searchCount)
        busy = findViewById(R.id.searchBusy)
        count.text = ""
        status.text = HINT
        // This must run before firstKey is used at the end of onCreate, because buildKeyboard is
        // what sets it.
        buildKeyboard(findViewById(R.id.searchKeyboard))
        paintQuery()

        findViewById<Button>(R.id.searchBtn).setOnClickListener { runSearch() }
        // getOrNull ignores positions outside the current cells, for example after the list was
        // cleared at the start of a new search.
        results.setOnItemClickListener { _, _, pos, _ ->
            when (val cell = cells.getOrNull(pos)) {
                is Cell.Title -> { ClickGold.land(results, pos); openTitle(cell) }
                // A category hit opens that category in the list.
                is Cell.CategoryHit -> {
                    ClickGold.land(results, pos)
                    startActivity(Intent(this, ListActivity::class.java)
                        .putExtra("part", cell.part)
                        .putExtra("category", cell.category))
                }
                null -> Unit
            }
        }
        // Only titles can be starred. For a category hit it returns false, so the long press is
        // not consumed.
        results.setOnItemLongClickListener { _, _, pos, _ ->
            val title = cells.getOrNull(pos) as? Cell.Title ?: return@setOnItemLongClickListener false
            toggleFavourite(title.part, title.item)
            true
        }

        PageScroll.attach(findViewById(R.id.searchScrollUp), findViewById(R.id.searchScrollDown), results)
        ClickGold.syncSelection(results)
        ClickGold.followDrag(results, true)

        // Focus starts on the keyboard, so the D-pad can type at once without a text field.
        firstKey?.requestFocus()
    }

    // ── The keyboard ───────────────────────────────────────────────────────

    private data class Key(val label: String, val glyph: Char?, val weight: Float = 1f)

    /**
     * Each row becomes a horizontal LinearLayout, and every key gets width 0 with a weight, so
     * keys share the row by weight. In the last row, seven letters of weight 1 plus Space and
     * Clear of weight 2 total 11, so Space takes about 2/11 of the width less the 6dp gaps.
     */
    private fun buildKeyboard(box: LinearLayout) {
        // QWERTY with numbers on top.
        val rows = listOf(
            "1234567890".map { Key("$it", it) },
            "QWERTYUIOP".map { Key("$it", it) },
            "ASDFGHJKL".map { Key("$it", it) } + Key("⌫", null),
            "ZXCVBNM".map { Key("$it", it) } + Key("Space", ' ', 2f) + Key("Clear", null, 2f),
        )
        rows.forEachIndexed { rowIndex, keys ->
            val line = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { if (rowIndex > 0) topMargin = dp(8) }
            }
            keys.forEachIndexed { keyIndex, key ->
                val button = Button(this).apply {
                    text = key.label
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
                    setTextColor(getColor(R.color.cream))
                    typeface = Typeface.DEFAULT_BOLD
                    isAllCaps = false
                    setBackgroundResource(R.drawable.key_bg)
                    layoutParams = LinearLayout.LayoutParams(0, dp(54), key.weight).apply {
                        if (keyIndex > 0) leftMargin = dp(6)
                    }
                    setOnClickListener { pressKey(key) }
                }
                // Row 0, key 0 is the "1" key.
                if (rowIndex == 0 && keyIndex == 0) firstKey = button
                line.addView(button)
            }
            box.addView(line)
        }
    }

    /**
     * Dispatch goes by label because ⌫ and Clear have no glyph. Space carries ' ', so it reaches
     * typeChar like any letter.
     */
    private fun pressKey(key: Key) {
        when (key.label) {
            "⌫" -> backspace()
            "Clear" -> { query.setLength(0); paintQuery() }
            else -> key.glyph?.let { typeChar(it) }
        }
    }

    /**
     * A space is dropped when the query is empty or already ends in a space, so "AB " plus a space
     * stays "AB ". A trailing single space can remain; runSearch trims it.
     */
    private fun typeChar(ch: Char) {
        // Collapse runs of spaces and cap the length.
        if (ch == ' ' && (query.isEmpty() || query.endsWith(' '))) return
        // At 60 characters every further key is ignored.
        if (query.length >= MAX_QUERY) return
        query.append(ch)
        paintQuery()
    }

    private fun backspace() {
        if (query.isNotEmpty()) { query.deleteCharAt(query.length - 1); paintQuery() }
    }

    /**
     * An empty query shows a muted placeholder. Otherwise a ▌ cursor is appended and only that
     * last character is coloured. For "CAT" the text is "CAT▌" and the span covers index 3 to 4.
     */
    private fun paintQuery() {
        if (query.isEmpty()) {
            queryView.text = "Type a title or category…"
            queryView.setTextColor(getColor(R.color.muted))
            return
        }
        queryView.setTextColor(getColor(R.color.cream))
        val text = SpannableString("$query▌")
        text.setSpan(
            ForegroundColorSpan(getColor(R.color.gold_2)),
            text.length - 1, text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        queryView.text = text
    }

    /** Physical keyboards type straight in; Enter searches, Delete erases the last character. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // MENU toggles ★ on the focused poster.
        if (keyCode == KeyEvent.KEYCODE_MENU && results.hasFocus()) {
            (cells.getOrNull(results.selectedItemPosition) as? Cell.Title)?.let {
                toggleFavourite(it.part, it.item)
                return true
            }
        }
        when (keyCode) {
            // Enter and Delete are consumed whatever has focus, so Enter on the grid searches
            // again.
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> { runSearch(); return true }
            KeyEvent.KEYCODE_DEL -> { backspace(); return true }
        }
        // Keys that print nothing, such as the D-pad, give a unicodeChar of 0. They fail the test
        // below and reach super, which keeps focus movement working.
        val ch = event.unicodeChar
        // Codes below 32 and 127 are control characters. Ctrl and Alt combinations are passed on
        // rather than typed.
        if (ch >= 32 && ch != 127 && !event.isCtrlPressed && !event.isAltPressed) {
            typeChar(ch.toChar())
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /** Toggles a search hit in Favourites and refreshes the grid's stars. */
    private fun toggleFavourite(part: String, item: CatalogueItem) {
        // The returned state chooses the toast text. notifyDataSetChanged makes getView read
        // Favourites again, so the star appears or disappears.
        val nowFavourite = Favourites.toggle(part, item)
        (results.adapter as? BaseAdapter)?.notifyDataSetChanged()
        Toast.makeText(
            this,
            if (nowFavourite) "★ Added to Favourites — ${item.name}"
            else "Removed from Favourites — ${item.name}",
            Toast.LENGTH_SHORT,
        ).show()
    }

    /**
     * Series open the episode list using effectiveSeriesId. Live and movie hits fill PlayQueue
     * before starting the player.
     */
    private fun openTitle(cell: Cell.Title) {
        if (cell.part == "series") {
            startActivity(Intent(this, EpisodesActivity::class.java)
                .putExtra("seriesId", cell.item.effectiveSeriesId)
                .putExtra("seriesName", cell.item.name)
                .putExtra("seriesImage", cell.item.image))
        } else {
            // The player gets the other matches of the same part as its queue.
            PlayQueue.items = cell.siblings
            // indexOf compares by data-class equality. If the item is not found it returns -1,
            // which is raised to 0 so the queue starts at the first sibling.
            PlayQueue.index = cell.siblings.indexOf(cell.item).coerceAtLeast(0)
            PlayQueue.live = cell.part == "live"
            // Resets the start position to zero, so a search hit always plays from the beginning.
            PlayQueue.resumeSeconds = 0
            startActivity(Intent(this, PlayerActivity::class.java))
        }
    }

    // ── Search ─────────────────────────────────────────────────────────────

    private fun runSearch() {
        // A blank or all-space query only restores the hint and makes no network call.
        val q = query.toString().trim()
        if (q.isEmpty()) { status.text = HINT; return }

        // Only the newest search may paint; an older one that answers later is dropped.
        val seq = ++searchSeq
        busy.visibility = View.VISIBLE
        status.text = "Searching everything…"
        // The grid is emptied before the async work, so stale cells cannot be opened while the
        // search runs.
        cells = emptyList()
        results.adapter = null

        // One call per part, so a part that fails doesn't lose the other parts' results.
        PanelClient.runAsync {
            // These are captured and updated by scan on the background thread. The UI block reads
            // them only after all three parts have finished.
            var anyPartAnswered = false
            var totalMatches = 0
            var firstFailure: Exception? = null
            // Sends the saved line credentials with the query and part. Any exception records the
            // first failure and yields an empty list, so the remaining parts still run.
            // anyPartAnswered turns true only after a call returns.
            fun scan(part: String): List<CatalogueItem> =
                try {
                    val payload = JSONObject()
                        .put("serverUrl", Prefs.lineServerUrl)
                        .put("username", Prefs.lineUsername)
                        .put("password", Prefs.linePassword)
                        .put("query", q)
                        .put("part", part)
                    val data = PanelClient.call("xtreamSearch", payload)
                    anyPartAnswered = true
                    // A missing totalMatches adds 0.
                    totalMatches += data.optInt("totalMatches", 0)
                    // This returns from scan itself, giving an empty list when the reply has no
                    // items array.
                    val array = data.optJSONArray("items") ?: return emptyList()
                    buildList {
                        for (i in 0 until array.length()) {
                            val o = array.optJSONObject(i) ?: continue
                            val item = CatalogueItem.fromJson(o)
                            val kind = kindOf(part)
                            // Series items get their own id as seriesId. kind comes from kindOf,
                            // so "movies" becomes "movie".
                            add(
                                item.copy(
                                    seriesId = if (part == "series") item.id else item.seriesId,
                                    kind = kind,
                                ),
                            )
                        }
                    }
                } catch (e: Exception) {
                    if (firstFailure == null) firstFailure = e
                    emptyList()
                }

            // Titles must contain the query; live and movie hits also need a stream URL.
            val titles = mutableListOf<Cell.Title>()
            val hits = mutableListOf<Cell.CategoryHit>()
            val lowerQuery = q.lowercase()
            PARTS.forEach { part ->
                try {
                    val loaded = scan(part)
                    // The name match ignores case. Series are exempt from the URL check, since
                    // they open episodes rather than a stream.
                    val matched = loaded.filter {
                        it.name.lowercase().contains(lowerQuery) && (part == "series" || it.url.isNotEmpty())
                    }
                    matched.forEach { titles.add(Cell.Title(part, it, matched)) }
                    // Count the loaded items per non-empty category whose name contains the query.
                    val cats = mutableMapOf<String, Int>()
                    // Counting runs over loaded, not matched. With query "sport" and three loaded
                    // items in "Sports HD", a hit with found = 3 appears even if no title name
                    // matches.
                    loaded.forEach { item ->
                        if (item.category.isNotEmpty() && item.category.lowercase().contains(lowerQuery)) {
                            cats[item.category] = (cats[item.category] ?: 0) + 1
                        }
                    }
                    cats.forEach { (category, found) -> hits.add(Cell.CategoryHit(part, category, found)) }
                } catch (e: Exception) {
                    // Catches failures in filtering or counting for this part, so the other parts
                    // still contribute.
                    if (firstFailure == null) firstFailure = e
                }
            }
            // Categories follow the titles, biggest match first.
            hits.sortWith(compareByDescending<Cell.CategoryHit> { it.found }.thenBy { it.category })
            val merged: List<Cell> = buildList {
                addAll(titles)
                addAll(hits)
            }

            runOnUiThread {
                if (seq != searchSeq) return@runOnUiThread
                busy.visibility = View.GONE
                // This branch runs only when every part's call threw. It shows the first error
                // message or a fallback.
                if (!anyPartAnswered) {
                    status.text = firstFailure?.message ?: "Search could not be reached just now."
                    count.text = ""
                    return@runOnUiThread
                }
                if (merged.isEmpty()) {
                    status.text = "Nothing found for \"$q\"."
                    count.text = "0 results"
                    return@runOnUiThread
                }
                cells = merged
                results.adapter = ResultsAdapter()
                status.text = "Hold OK on a poster to ★ it."
                // The server's match count, summed over all parts.
                count.text = "$totalMatches results"
                results.requestFocus()
            }
        }
    }

    companion object {
        private const val MAX_QUERY = 60
        private const val HINT = "Type with the keyboard, then press SEARCH."
        private val PARTS = listOf("live", "movies", "series")

        /**
         * Any part other than live or movies maps to "series". partLabel below follows the same
         * rule.
         */
        fun kindOf(part: String): String =
            if (part == "live") "live" else if (part == "movies") "movie" else "series"

        fun partLabel(part: String): String =
            if (part == "live") "Live TV" else if (part == "movies") "Movies" else "Series"
    }

    /**
     * Reads cells directly, so it must be replaced with a new adapter, or notified, whenever cells
     * changes.
     */
    private inner class ResultsAdapter : BaseAdapter() {
        // Movies and series use the portrait card; live keeps the landscape one.
        override fun getViewTypeCount() = 2
        /**
         * Type 1 means a portrait card for movie and series titles. Live titles and category hits
         * use type 0, so a recycled view always comes from the same layout.
         */
        override fun getItemViewType(position: Int): Int {
            val cell = cells[position]
            return if (cell is Cell.Title && cell.part != "live") 1 else 0
        }

        override fun getCount() = cells.size
        override fun getItem(position: Int) = cells[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(this@SearchActivity).inflate(
                if (getItemViewType(position) == 1) R.layout.row_item_portrait else R.layout.row_item,
                parent, false,
            )
            // Both row layouts must provide these four ids, because one binding path serves either
            // card.
            val name = view.findViewById<TextView>(R.id.itemName)
            val sub = view.findViewById<TextView>(R.id.itemSub)
            val star = view.findViewById<TextView>(R.id.itemStar)
            val logo = view.findViewById<ImageView>(R.id.itemLogo)
            when (val cell = cells[position]) {
                is Cell.Title -> {
                    name.text = cell.item.name
                    sub.text = listOf(partLabel(cell.part), cell.item.category)
                        .filter { it.isNotEmpty() }
                        .joinToString(" · ")
                    // ★ marks titles already in Favourites.
                    star.visibility = if (Favourites.isFavourite(cell.part, cell.item)) View.VISIBLE else View.GONE
                    ImageLoader.load(cell.item.image, logo)
                }
                is Cell.CategoryHit -> {
                    name.text = "📁 ${cell.category}"
                    sub.text = "${partLabel(cell.part)} · ${cell.found} found · tap for the full list"
                    star.visibility = View.GONE
                    ImageLoader.load("", logo)
                }
            }
            return view
        }
    }

    /**
     * Converts density-independent pixels to pixels for this screen, dropping any fraction.
     */
    private fun dp(value: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
