/*
 * Shows every starred title as one flat list, with a header row before each non-empty section.
 * reload turns Favourites.all() into the rows list, and the adapter, the click listeners and the
 * menu-key handler all index into it by list position. OK on an entry opens or plays it. A long
 * press or the menu key calls Favourites.toggle to remove the entry and then rebuilds the list.
 */
package com.seldevan.tv

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

/**
 * Favourites — every starred title across Live, Movies and Series in one
 * list, grouped by section. Entries are [CatalogueItem] snapshots. Press OK
 * to watch, hold OK (or the menu button) to un-star.
 */
class FavouritesActivity : TvActivity() {

    /**
     * Header and Entry rows share one list, so each position maps to exactly one of the two.
     */
    private sealed class Row {
        data class Header(val text: String) : Row()
        data class Entry(val section: String, val item: CatalogueItem) : Row()
    }

    private lateinit var list: ListView
    private lateinit var status: TextView
    private lateinit var count: TextView
    /**
     * The only data the adapter reads. It is replaced on each reload.
     */
    private var rows: List<Row> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favourites)
        list = findViewById(R.id.favList)
        status = findViewById(R.id.favStatus)
        count = findViewById(R.id.favCount)

        list.setOnItemClickListener { _, _, pos, _ ->
            val row = rows.getOrNull(pos) as? Row.Entry ?: return@setOnItemClickListener
            ClickGold.land(list, pos)
            open(row)
        }
        list.setOnItemLongClickListener { _, _, pos, _ ->
            val row = rows.getOrNull(pos) as? Row.Entry ?: return@setOnItemLongClickListener false
            unstar(row)
            true
        }

        PageScroll.attach(findViewById(R.id.favScrollUp), findViewById(R.id.favScrollDown), list)
        ClickGold.syncSelection(list)
        ClickGold.followDrag(list, true)
        reload()
    }

    // The menu button un-stars the selected entry, like holding OK.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Handled only while the list has focus, so the menu key keeps its default behaviour
        // elsewhere.
        if (keyCode == KeyEvent.KEYCODE_MENU && list.hasFocus()) {
            val p = list.selectedItemPosition
            (rows.getOrNull(p) as? Row.Entry)?.let { row -> unstar(row); return true }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun open(row: Row.Entry) {
        val item = row.item
        // Series favourites open the episode screen; everything else plays directly.
        if (row.section == Favourites.SECTIONS[2]) {
            startActivity(Intent(this, EpisodesActivity::class.java).apply {
                putExtra("seriesId", item.effectiveSeriesId)
                putExtra("seriesName", item.name)
                putExtra("seriesImage", item.image)
            })
        } else {
            // Queues just this one item and starts it from the beginning. SECTIONS[0] ("live")
            // sets the live flag.
            PlayQueue.items = listOf(item)
            PlayQueue.index = 0
            PlayQueue.live = row.section == Favourites.SECTIONS[0]
            PlayQueue.resumeSeconds = 0
            startActivity(Intent(this, PlayerActivity::class.java))
        }
    }

    private fun unstar(row: Row.Entry) {
        // The row came from the current list, so the item is present and toggle removes it.
        Favourites.toggle(row.section, row.item) // → false (removed)
        Toast.makeText(this, "Removed from Favourites — ${row.item.name}", Toast.LENGTH_SHORT).show()
        reload()
    }

    /**
     * For example, 2 live entries, no movies and 1 series entry give 5 rows (two headers plus
     * three entries) and the text "3 starred".
     */
    private fun reload() {
        val built = mutableListOf<Row>()
        var total = 0
        for ((section, items) in Favourites.all()) {
            built += Row.Header(SearchActivity.partLabel(section))
            items.forEach { built += Row.Entry(section, it) }
            total += items.size
        }
        rows = built
        // A new adapter is set on each reload instead of notifying the old one.
        list.adapter = FavAdapter()
        count.text = if (total > 0) "$total starred" else ""
        status.text = if (total == 0)
            "No favourites yet — tap ★ on any channel, movie or show (hold OK on its poster) to keep it here."
        else ""
        // Focus goes to the list only when it has entries. The empty-state message covers the
        // other case.
        if (total > 0) list.requestFocus()
    }

    private inner class FavAdapter : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        override fun getItemId(position: Int) = position.toLong()
        /**
         * Type 0 is a header, 1 is a live entry (landscape row) and 2 is a movie or series entry
         * (portrait row). A recycled convertView therefore always has the layout that getView
         * would inflate for that position.
         */
        override fun getViewTypeCount() = 3
        override fun getItemViewType(position: Int) = when (val r = rows[position]) {
            is Row.Header -> 0
            is Row.Entry -> if (r.section == Favourites.SECTIONS[0]) 1 else 2
        }
        /**
         * Headers are disabled, so they cannot be selected or clicked.
         */
        override fun isEnabled(position: Int) = rows[position] is Row.Entry

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return when (val row = rows[position]) {
                is Row.Header -> {
                    val v = convertView ?: LayoutInflater.from(this@FavouritesActivity)
                        .inflate(R.layout.row_section_header, parent, false)
                    (v as TextView).text = row.text
                    v
                }
                is Row.Entry -> {
                    // This must use the same section test as getItemViewType. Otherwise a recycled
                    // view could carry the wrong layout.
                    val portrait = row.section != Favourites.SECTIONS[0]
                    val v = convertView ?: LayoutInflater.from(this@FavouritesActivity)
                        .inflate(
                            if (portrait) R.layout.row_compact_portrait else R.layout.row_compact,
                            parent, false,
                        )
                    v.findViewById<TextView>(R.id.compactName).text = row.item.name
                    // Empty parts are dropped, so a blank category leaves just the section label
                    // with no trailing separator.
                    v.findViewById<TextView>(R.id.compactSub).text = listOf(
                        SearchActivity.partLabel(row.section),
                        row.item.category,
                    ).filter { it.isNotEmpty() }.joinToString(" · ")
                    v.findViewById<TextView>(R.id.compactStar).visibility = View.VISIBLE
                    val logo = v.findViewById<ImageView>(R.id.compactLogo)
                    // Only landscape rows get crop scaling and zero padding. Portrait rows keep
                    // their layout's own settings.
                    if (!portrait) {
                        logo.scaleType = ImageView.ScaleType.CENTER_CROP
                        logo.setPadding(0, 0, 0, 0)
                    }
                    ImageLoader.load(row.item.image, logo)
                    v
                }
            }
        }
    }
}
