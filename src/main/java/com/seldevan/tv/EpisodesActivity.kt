/*
 * Shows one series' episodes grouped by season, laid out for remote-control navigation. onCreate
 * reads the series from the intent, wires both lists and their scroll buttons, then loadEpisodes
 * fetches episodes on a background task and posts the results back to the UI thread. The fetched
 * list becomes `episodes`, from which `seasons` is derived; applySeason narrows it to one season
 * in `seasonItems`. Both the episode adapter and the episode click handler index `seasonItems` by
 * row, so the list and the adapter are replaced together. Tapping an episode loads the whole
 * season into PlayQueue before opening PlayerActivity.
 */
package com.seldevan.tv

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONObject

/**
 * Episode browser for one TV‑series title, fetched with the line credentials from Prefs.
 * Series show their seasons down the left — pick one and its episodes appear on the right.
 * Picking an episode queues the season's episodes and plays from the chosen one.
 */
class EpisodesActivity : TvActivity() {
    private var seriesId = 0
    private var seriesName = ""
    private var seriesImage = ""

    private lateinit var seasonList: ListView
    private lateinit var episodeList: ListView
    private lateinit var status: TextView
    private lateinit var count: TextView
    private lateinit var busy: ProgressBar

    /**
     * Holds only the episodes that have a URL, sorted by season and then by episode. It stays
     * empty until the fetch succeeds.
     */
    private var episodes: List<Episode> = emptyList()
    /**
     * Row i of the season list stands for seasons[i], so the season click handler maps the row
     * back through this list.
     */
    private var seasons: List<Int> = emptyList()
    /**
     * Holds the selected season's entries in the same order as the episode list rows. This same
     * list is handed to PlayQueue.
     */
    private var seasonItems: List<CatalogueItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_episodes)

        // If an extra is missing, the fallbacks are 0, "Series" and an empty image string, and the
        // fetch still goes ahead with that id.
        seriesId = intent.getIntExtra("seriesId", 0)
        seriesName = intent.getStringExtra("seriesName") ?: "Series"
        seriesImage = intent.getStringExtra("seriesImage") ?: ""

        seasonList = findViewById(R.id.seasonList)
        episodeList = findViewById(R.id.episodeList)
        status = findViewById(R.id.episodesStatus)
        count = findViewById(R.id.episodesCount)
        busy = findViewById(R.id.episodesBusy)
        findViewById<TextView>(R.id.episodesTitle).text = seriesName

        seasonList.setOnItemClickListener { _, _, pos, _ ->
            ClickGold.land(seasonList, pos)
            // getOrNull ignores a row position that has no matching season.
            seasons.getOrNull(pos)?.let {
                applySeason(it)
                episodeList.requestFocus() // after choosing a season you're going in to its episodes
            }
        }
        episodeList.setOnItemClickListener { _, _, pos, _ ->
            if (pos < 0 || pos >= seasonItems.size) return@setOnItemClickListener
            ClickGold.land(episodeList, pos)
            // The queue holds the whole season with the index on the tapped row, is marked not
            // live, and has its resume offset set to zero.
            PlayQueue.items = seasonItems
            PlayQueue.index = pos
            PlayQueue.live = false
            PlayQueue.resumeSeconds = 0
            startActivity(Intent(this, PlayerActivity::class.java))
        }
        // Page the season menu and the episode list with the on-screen scroll buttons.
        PageScroll.attach(findViewById(R.id.seasonScrollUp), findViewById(R.id.seasonScrollDown), seasonList)
        PageScroll.attach(findViewById(R.id.episodeScrollUp), findViewById(R.id.episodeScrollDown), episodeList)
        ClickGold.syncSelection(episodeList)
        ClickGold.followDrag(episodeList, true)
        ClickGold.followDrag(seasonList, false)

        loadEpisodes()
    }

    // With nothing focused, Down/Up moves focus into the season list and steps its selection,
    // clamped to the first and last season. Once a column has focus, its keys take over.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only true while no view in the window has focus. Once a list has focus, this branch is
        // skipped.
        val nothingFocused = currentFocus == null
        if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_UP) && nothingFocused &&
            seasonList.adapter != null && seasonList.adapter.count > 0
        ) {
            seasonList.requestFocus()
            val step = if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) 1 else -1
            val n = seasonList.adapter.count
            // selectedItemPosition is -1 when nothing is selected, so Down goes to row 0. With 3
            // seasons, Down on row 2 gives 3, which is clamped back to 2.
            val next = (seasonList.selectedItemPosition + step).coerceIn(0, n - 1)
            seasonList.setSelection(next)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun loadEpisodes() {
        busy.visibility = View.VISIBLE
        status.text = "Fetching the episodes…"
        // The network call runs off the UI thread. Views are touched only inside runOnUiThread.
        PanelClient.runAsync {
            try {
                val body = JSONObject()
                    .put("serverUrl", Prefs.lineServerUrl)
                    .put("username", Prefs.lineUsername)
                    .put("password", Prefs.linePassword)
                    .put("seriesId", seriesId)
                // If the reply has no "episodes" array, the list stays empty and the empty-result
                // message is shown.
                val arr = PanelClient.call("xtreamSeriesEpisodes", body).optJSONArray("episodes")
                val list = ArrayList<Episode>()
                if (arr != null) for (i in 0 until arr.length())
                    // Entries that are not JSON objects are skipped.
                    arr.optJSONObject(i)?.let { list.add(Episode.fromJson(it)) }
                runOnUiThread {
                    busy.visibility = View.GONE
                    // Drop anything the server handed back without a link — it can't be played.
                    episodes = list.filter { it.url.isNotEmpty() }
                        .sortedWith(compareBy({ it.season }, { it.episode }))
                    // For example, episodes in seasons 1, 1, 2 and 4 give [1, 2, 4].
                    seasons = episodes.map { it.season }.distinct().sorted()
                    seasonList.adapter = ArrayAdapter(this, R.layout.row_category, seasons.map { "Season $it" })
                    // When at least one season exists, applySeason overwrites this text straight
                    // away with the per-season count.
                    count.text = "${episodes.size} episodes"
                    status.text = if (episodes.isEmpty()) "No episodes came back for that series." else ""
                    // Check the first season, show its episodes and focus the season list.
                    if (seasons.isNotEmpty()) {
                        seasonList.setItemChecked(0, true)
                        applySeason(seasons[0])
                        seasonList.requestFocus()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    busy.visibility = View.GONE
                    // Any failure during the fetch or parse lands here and shows the exception
                    // message. Both lists are left as they were.
                    status.text = e.message ?: "No episodes came back for that series."
                }
            }
        }
    }

    private fun applySeason(season: Int) {
        val inSeason = episodes.filter { it.season == season }
        seasonItems = inSeason.map { it.toItem(seriesId, seriesImage) }
        episodeList.adapter = EpisodeAdapter(seasonItems)
        // For example, 4 episodes in season 2 out of 10 in total shows "4 episodes in Season 2 ·
        // 10 in all".
        count.text = "${seasonItems.size} episodes in Season $season · ${episodes.size} in all"
    }

    private inner class EpisodeAdapter(private val items: List<CatalogueItem>) : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = items[position].id.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when the list offers one and inflates row_episode otherwise.
            val v = convertView ?: LayoutInflater.from(this@EpisodesActivity)
                .inflate(R.layout.row_episode, parent, false)
            val item = items[position]
            // Keep only the part of sub after the "· " separator for a tight row.
            v.findViewById<TextView>(R.id.episodeName).text =
                item.sub.substringAfter("· ").trim() + " — " + item.name
            v.findViewById<TextView>(R.id.episodeSub).text = item.sub + " · Tap to play"
            ImageLoader.load(item.image, v.findViewById(R.id.episodeLogo))
            return v
        }
    }
}
