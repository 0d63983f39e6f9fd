/*
 * Shows a TV-style grid of catalogue rows for the section named by the intent's "part" extra. It
 * can also show a single category when a "category" extra is passed. onCreate wires the views and
 * listeners, then loadCatalogue fetches the rows through PanelClient on a background thread and
 * paints them back on the UI thread. Picking a rail entry goes through applyCategory: "All" shows
 * the loaded rows, "Recently Added" goes to loadRecent, and any other category is served from a
 * small LRU cache or fetched. categoryLoadSeq and appliedCategory let only the latest pick paint,
 * while reportedTotal and categoryOnlyTotal feed paintCount.
 */
package com.seldevan.tv

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import org.json.JSONObject

/**
 * Listing for one section — Live TV, Series or Movies — with a category rail, or for a single
 * category when one is passed in the intent.
 */
class ListActivity : TvActivity() {

    /**
     * The intent's "part" extra, defaulting to "live"; it is set first in onCreate and never
     * changes, so kind, favSection and the tile layout stay fixed for the screen.
     */
    private lateinit var part: String

    /** The section's rows as the panel returned them. */
    private var allItems: List<CatalogueItem> = emptyList()
    /** What the grid is actually showing. */
    private var shownItems: List<CatalogueItem> = emptyList()
    /** Category passed in the intent; null = the whole section, with a rail. */
    private var categoryOnly: String? = null
    /**
     * Mirrors the rail adapter's order, so a rail click at index i means categoryNames[i]; it
     * starts as just "All" so a click before loading falls back to it.
     */
    private var categoryNames: List<String> = listOf(ALL)

    /** Recently Added rows, once fetched. */
    private var recentItems: List<CatalogueItem>? = null
    /** Categories fetched this session, bounded so the least recently used ones fall off. */
    private val categoryCache = CategoryCache()

    private lateinit var grid: GridView
    /**
     * Bumped by every applyCategory call; each fetch captures its value and paints only if it is
     * still current.
     */
    private var categoryLoadSeq = 0

    private lateinit var categories: ListView
    private lateinit var status: TextView
    private lateinit var count: TextView
    private lateinit var busy: ProgressBar

    /**
     * Tags every parsed row; "movies" becomes "movie", and any part other than "live" or "movies"
     * counts as "series".
     */
    private val kind: String
        get() = when (part) {
            "live" -> "live"
            "movies" -> "movie"
            else -> "series"
        }

    /**
     * Favourites are keyed by the raw part, so each section keeps its own starred set.
     */
    private val favSection: String get() = part

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        part = intent.getStringExtra("part") ?: "live"
        categoryOnly = intent.getStringExtra("category")

        grid = findViewById(R.id.itemGrid)
        // Series and movies use portrait tiles and need wider columns; 160 dp is 320 px at density
        // 2.0.
        if (part != "live") grid.columnWidth = dp(160)
        categories = findViewById(R.id.categoryList)
        status = findViewById(R.id.listStatus)
        count = findViewById(R.id.listCount)
        busy = findViewById(R.id.listBusy)

        // A passed category name wins over the section title.
        findViewById<TextView>(R.id.listTitle).text =
            categoryOnly ?: when (part) {
                "live" -> "Live TV"
                "series" -> "Series"
                else -> "Movies"
            }

        if (part == "series") {
            findViewById<TextView>(R.id.listHint).text = "Tap a show for its episodes · hold OK to ★ it"
        }

        // A position outside shownItems is ignored, since the adapter is swapped whenever
        // shownItems changes.
        grid.setOnItemClickListener { _, _, i, _ ->
            if (i !in shownItems.indices) return@setOnItemClickListener
            ClickGold.land(grid, i)
            val item = shownItems[i]
            if (part == "series") {
                startActivity(Intent(this, EpisodesActivity::class.java)
                    .putExtra("seriesId", item.effectiveSeriesId)
                    .putExtra("seriesName", item.name)
                    .putExtra("seriesImage", item.image))
            } else {
                // Queue the shown list so the player can step through it.
                PlayQueue.items = shownItems
                // The queue is filled before startActivity; live is true only for Live TV, and
                // resumeSeconds is reset to 0 for this fresh pick.
                PlayQueue.index = i
                PlayQueue.live = part == "live"
                PlayQueue.resumeSeconds = 0
                startActivity(Intent(this, PlayerActivity::class.java))
            }
        }
        // Hold OK to ★ the row.
        grid.setOnItemLongClickListener { _, _, i, _ ->
            if (i !in shownItems.indices) return@setOnItemLongClickListener false
            // Returning true marks the long press handled; a bad position returns false and leaves
            // it to default handling.
            toggleFavourite(shownItems[i]); true
        }

        categories.setOnItemClickListener { _, _, i, _ ->
            ClickGold.land(categories, i)
            // getOrNull falls back to "All" for an index past the known names.
            applyCategory(categoryNames.getOrNull(i) ?: ALL)
            grid.requestFocus()
        }

        // Page up / down buttons for the rail and the grid.
        PageScroll.attach(
            findViewById(R.id.railScrollUp), findViewById(R.id.railScrollDown), categories)
        PageScroll.attach(
            findViewById(R.id.gridScrollUp), findViewById(R.id.gridScrollDown), grid)

        // Keep the highlight on the selected row, also while dragging.
        ClickGold.syncSelection(grid)
        ClickGold.followDrag(grid, true)
        ClickGold.followDrag(categories, false)

        // Runs last because its callbacks touch every view assigned above.
        loadCatalogue()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The remote's Menu key toggles ★ on the selected tile.
        if (keyCode == KeyEvent.KEYCODE_MENU && grid.hasFocus()) {
            // selectedItemPosition is -1 when nothing is selected, which fails the indices check.
            val pos = grid.selectedItemPosition
            if (pos in shownItems.indices) { toggleFavourite(shownItems[pos]); return true }
        }
        // With nothing focused an arrow would be dropped; move it onto the rail instead.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) &&
            currentFocus == null && categories.visibility == View.VISIBLE &&
            categories.adapter != null && categories.adapter.count > 0
        ) {
            categories.requestFocus()
            // Moves one step and clamps to the rail: at 0 with UP, -1 clamps to 0; with 5 rows at
            // 4 and DOWN, 5 clamps to 4.
            val step = if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) 1 else -1
            categories.setSelection(
                (categories.selectedItemPosition + step).coerceIn(0, categories.adapter.count - 1))
            return true
        }
        // Every other key gets the default handling.
        return super.onKeyDown(keyCode, event)
    }

    private fun toggleFavourite(item: CatalogueItem) {
        // toggle's result tells whether the row is now starred; the adapter refresh redraws the ★
        // on visible tiles.
        val added = Favourites.toggle(favSection, item)
        (grid.adapter as? BaseAdapter)?.notifyDataSetChanged()
        Toast.makeText(
            this,
            if (added) "★ Added to Favourites — ${item.name}"
            else "Removed from Favourites — ${item.name}",
            Toast.LENGTH_SHORT,
        ).show()
    }

    private fun loadCatalogue() {
        busy.visibility = View.VISIBLE
        status.text = when (part) {
            "live" -> "Loading channels…"
            "series" -> "Loading series…"
            else -> "Loading movies…"
        }
        // The network call runs off the UI thread, and every view change is posted back through
        // runOnUiThread.
        PanelClient.runAsync {
            try {
                // put returns the same JSONObject, so the shared body gains either "category" or
                // "roomNumber" below.
                val body = JSONObject()
                    .put("serverUrl", Prefs.lineServerUrl)
                    .put("username", Prefs.lineUsername)
                    .put("password", Prefs.linePassword)
                    .put("part", part)
                // Opened on one category: fetch just that category, otherwise the whole section.
                val res = if (categoryOnly != null) {
                    PanelClient.call("xtreamCatalogCategory", body
                        .put("category", categoryOnly))
                } else {
                    PanelClient.call("xtreamCatalogPart", body
                        .put("roomNumber", Prefs.roomNumber))
                }
                // -1 when the panel sends no "total", so paintCount then counts the rows instead.
                if (categoryOnly != null) categoryOnlyTotal = res.optInt("total", -1)
                val list = parseItems(res)
                runOnUiThread {
                    busy.visibility = View.GONE
                    allItems = list

                    if (categoryOnly != null) {
                        // A single category is the whole list; there is no rail.
                        categoryNames = listOf(ALL)
                        categories.visibility = View.GONE
                        applyCategory(ALL)
                        status.text = if (allItems.isEmpty()) "Nothing in this category just now." else ""
                        grid.requestFocus()
                    } else {
                        // A LinkedHashSet keeps first-seen order and drops repeats: rows in News,
                        // Sports, News give the rail All, Recently Added, News, Sports. Empty
                        // names and any row labelled "All" or "Recently Added" are skipped so the
                        // pinned entries are not doubled.
                        val names = LinkedHashSet<String>()
                        for (row in allItems) if (row.category.isNotEmpty() && row.category != RECENT && row.category != ALL) names.add(row.category)
                        // "All" and "Recently Added" are pinned ahead of the panel's categories.
                        categoryNames = listOf(ALL, RECENT) + names.toList()
                        categories.adapter = ArrayAdapter(this, R.layout.row_category, categoryNames)
                        // Row 0, "All", is checked to match the applyCategory(ALL) below.
                        if (categoryNames.isNotEmpty()) categories.setItemChecked(0, true)
                        applyCategory(ALL)
                        status.text = if (allItems.isEmpty()) "Nothing came back for this section — the panel may still be capturing the catalogue." else ""
                        // Start on the rail when there is more than one row in it.
                        if (categoryNames.size > 1) categories.requestFocus() else grid.requestFocus()
                    }
                }
            } catch (e: Exception) {
                // On failure the rail and grid stay as they were; only the spinner and the message
                // change.
                runOnUiThread {
                    busy.visibility = View.GONE
                    status.text = e.message ?: "This section could not be loaded."
                }
            }
        }
    }

    /**
     * A missing "items" array gives an empty list, and entries that are not objects are skipped.
     * Each row is passed through withSectionKind() before the filter below.
     */
    private fun parseItems(res: JSONObject): List<CatalogueItem> {
        val raw = res.optJSONArray("items")
        val parsed = mutableListOf<CatalogueItem>()
        if (raw != null) {
            for (i in 0 until raw.length()) {
                raw.optJSONObject(i)?.let { parsed.add(withSectionKind(CatalogueItem.fromJson(it))) }
            }
        }
        // Series rows open their episodes; everything else must have a stream to play.
        return if (part == "series") parsed else parsed.filter { it.url.isNotEmpty() }
    }

    /**
     * Series rows use their own id as seriesId; other rows keep the seriesId they came with.
     */
    private fun withSectionKind(row: CatalogueItem) = row.copy(
        kind = kind, seriesId = if (part == "series") row.id else row.seriesId)

    /**
     * Recording the pick and bumping the sequence first makes any fetch still running for an
     * earlier pick fail its checks when it returns.
     */
    private fun applyCategory(cat: String) {
        appliedCategory = cat
        val reqSeq = ++categoryLoadSeq

        // On a single-category screen "Recently Added" is not on the rail; such a call takes the
        // branch below instead.
        if (cat == RECENT && categoryOnly == null) {
            loadRecent(reqSeq)
            return
        }

        // "All", or a screen opened on one category: show the loaded rows as they are.
        if (cat == ALL || categoryOnly != null) {
            busy.visibility = View.GONE
            // -1 makes paintCount use categoryOnlyTotal or the number of rows shown.
            reportedTotal = -1
            shownItems = allItems
            grid.adapter = ItemAdapter(shownItems)
            paintCount(cat)
            return
        }
        // A category already fetched this session paints at once.
        val cachedCat = categoryCache[cat]
        if (cachedCat != null) {
            busy.visibility = View.GONE
            // Only the rows are cached, so a cached category shows its row count rather than the
            // panel's total.
            reportedTotal = cachedCat.size
            shownItems = cachedCat
            grid.adapter = ItemAdapter(shownItems)
            paintCount(cat)
            status.text = ""
            return
        }

        // Otherwise clear the grid and fetch the category; the result is dropped if another
        // category was chosen meanwhile.
        busy.visibility = View.VISIBLE
        status.text = "Loading $cat…"
        // The grid and count are cleared so the previous category's rows are not shown under the
        // new label while loading.
        shownItems = emptyList()
        grid.adapter = ItemAdapter(shownItems)
        count.text = ""
        PanelClient.runAsync {
            try {
                val res = PanelClient.call("xtreamCatalogCategory", JSONObject()
                    .put("serverUrl", Prefs.lineServerUrl)
                    .put("username", Prefs.lineUsername)
                    .put("password", Prefs.linePassword)
                    .put("part", part)
                    .put("category", cat))
                val total = res.optInt("total", -1)
                val filtered = parseItems(res)
                runOnUiThread {
                    // The result is cached even when stale, so a later pick of this category
                    // paints at once.
                    categoryCache[cat] = filtered
                    if (reqSeq == categoryLoadSeq && appliedCategory == cat) {
                        busy.visibility = View.GONE
                        // If the panel reports 250 but sends 100 rows, the count reads "250 in
                        // Sports"; without a total it reads 100.
                        reportedTotal = if (total >= 0) total else filtered.size
                        shownItems = filtered
                        grid.adapter = ItemAdapter(shownItems)
                        paintCount(cat)
                        status.text = if (filtered.isEmpty()) "Nothing in $cat just now." else ""
                    }
                }
            } catch (e: Exception) {
                // Fall back to the section's own rows for that category.
                runOnUiThread {
                    if (reqSeq == categoryLoadSeq && appliedCategory == cat) {
                        busy.visibility = View.GONE
                        reportedTotal = -1
                        // Falls back to the section's rows with exactly this category name, and
                        // shows the error text.
                        shownItems = allItems.filter { it.category == cat }
                        grid.adapter = ItemAdapter(shownItems)
                        paintCount(cat)
                        status.text = e.message ?: "That category could not be loaded just now."
                    }
                }
            }
        }
    }

    /** Total reported for Recently Added; -1 until it has been fetched. */
    private var recentTotal = -1

    /**
     * Asks the panel for up to RECENT_LIMIT newest rows. The list and its total are kept for the
     * life of this screen.
     */
    private fun loadRecent(reqSeq: Int) {
        // Already fetched on this screen: paint it now.
        val cached = recentItems
        if (cached != null) {
            busy.visibility = View.GONE
            // recentTotal already holds the panel's total or the list size.
            reportedTotal = recentTotal
            shownItems = cached
            grid.adapter = ItemAdapter(shownItems)
            paintCount(RECENT)
            status.text = ""
            return
        }

        busy.visibility = View.VISIBLE
        status.text = "Loading $RECENT…"
        shownItems = emptyList()
        grid.adapter = ItemAdapter(shownItems)
        count.text = ""
        PanelClient.runAsync {
            try {
                val res = PanelClient.call("xtreamRecentlyAdded", JSONObject()
                    .put("serverUrl", Prefs.lineServerUrl)
                    .put("username", Prefs.lineUsername)
                    .put("password", Prefs.linePassword)
                    .put("part", part)
                    .put("limit", RECENT_LIMIT))
                val total = res.optInt("total", -1)
                val list = parseItems(res)
                runOnUiThread {
                    // Stored even if the user has moved on, so the next Recently Added pick paints
                    // at once.
                    recentItems = list
                    recentTotal = if (total >= 0) total else list.size
                    if (reqSeq == categoryLoadSeq && appliedCategory == RECENT) {
                        busy.visibility = View.GONE
                        reportedTotal = recentTotal
                        shownItems = list
                        grid.adapter = ItemAdapter(shownItems)
                        paintCount(RECENT)
                        status.text = if (list.isEmpty()) "Nothing newly added just now." else ""
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (reqSeq == categoryLoadSeq && appliedCategory == RECENT) {
                        busy.visibility = View.GONE
                        reportedTotal = -1
                        // Recently Added has no fallback rows: the grid empties and recentItems
                        // stays null, so the next pick tries again.
                        shownItems = emptyList()
                        grid.adapter = ItemAdapter(shownItems)
                        count.text = ""
                        status.text = e.message ?: "$RECENT could not be loaded just now."
                    }
                }
            }
        }
    }

    /** The category most recently chosen; late results for any other are dropped. */
    private var appliedCategory = ALL

    /** The size we know, for the category we heard it for. -1 = count what is painted instead. */
    private var reportedTotal = -1

    /**
     * For "Sports" with reportedTotal 250 the count reads "250 in Sports". For "All" on a movies
     * screen opened on "Kids" with categoryOnlyTotal 40 it reads "40 movies". Anything else counts
     * shownItems.
     */
    private fun paintCount(cat: String) {
        // A chosen category uses its reported total; "All" on a single-category screen uses that
        // category's total; otherwise count the rows shown.
        val n = if (cat != ALL && reportedTotal >= 0) reportedTotal
                else if (cat == ALL && categoryOnly != null && categoryOnlyTotal >= 0)
                    categoryOnlyTotal
                else shownItems.size
        count.text = when {
            part == "live" && cat == ALL -> "$n channels"
            part == "live" -> "$n in $cat"
            part == "series" && cat == ALL -> "$n series"
            cat == ALL -> "$n movies"
            else -> "$n in $cat"
        }
    }

    /** Total reported for the single category this screen was opened on. */
    private var categoryOnlyTotal = -1

    /** A category's rows, remembered for the session. */
    private class CategoryCache : LinkedHashMap<String, List<CatalogueItem>>(CATEGORY_CACHE_LIMIT, 0.75f, true) {
        /**
         * The third constructor argument turns on access order; after each put, a seventh entry
         * evicts the least recently used one, holding the cache at CATEGORY_CACHE_LIMIT.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<CatalogueItem>>) =
            size > CATEGORY_CACHE_LIMIT
    }

    /**
     * Wraps a fixed list; new rows mean a new adapter rather than a mutated one.
     */
    private inner class ItemAdapter(private val items: List<CatalogueItem>) : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = items[position].id.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Since part never changes, every recycled view already has the layout this screen
            // uses.
            val v = convertView ?: LayoutInflater.from(this@ListActivity).inflate(
                if (part == "live") R.layout.row_item else R.layout.row_item_portrait,
                parent,
                false,
            )
            val item = items[position]
            v.findViewById<TextView>(R.id.itemName).text = item.name
            v.findViewById<TextView>(R.id.itemSub).text = item.category
            // ★ marks a favourite.
            v.findViewById<TextView>(R.id.itemStar).visibility =
                if (Favourites.isFavourite(favSection, item)) View.VISIBLE else View.GONE
            ImageLoader.load(item.image, v.findViewById(R.id.itemLogo))
            return v
        }
    }

    /**
     * Converts dp to pixels and truncates, e.g. 160 dp at density 1.5 is 240 px.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * ALL and RECENT are both rail labels and the keys compared throughout; a panel category with
     * either name cannot appear as its own rail entry.
     */
    companion object {
        private const val ALL = "All"
        private const val RECENT = "Recently Added"
        private const val CATEGORY_CACHE_LIMIT = 6
        private const val RECENT_LIMIT = 100
    }
}
