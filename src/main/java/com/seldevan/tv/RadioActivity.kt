/*
 * Shows a browsable grid of radio genres and, once a genre is picked, that genre's live stations,
 * which are handed to RadioPlayer to play. A genre tap runs openGenre: it fills the list from
 * stationCache if the entry is under 30 minutes old, or else fetches getRadioStations on a
 * background thread and paints the result back on the UI thread. The genre and stations fields
 * hold the current screen; genre being null means the grid is showing, and showGenres resets both.
 * While the activity is resumed, RadioPlayer's listener calls paintNow, which refreshes the
 * now-playing bar and the rows' and genre tiles' playing markers.
 */
package com.seldevan.tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Radio for the TV — browse internet radio genres, tap a station, and
 * it plays through RadioPlayer while you keep scrolling around.
 * Stations come from the server's getRadioStations call, cached per
 * genre.
 */
class RadioActivity : TvActivity() {

    /** One genre tile: [key] is what selects the server's stations for
     *  it, [plate] is a bundled artwork drawable. */
    data class Genre(val key: String, val label: String, val emoji: String, val blurb: String, val plate: Int)

    private lateinit var title: TextView
    private lateinit var hint: TextView
    private lateinit var count: TextView
    private lateinit var backBtn: Button
    private lateinit var genreGrid: GridView
    private lateinit var stationList: ListView
    private lateinit var status: TextView
    private lateinit var busy: ProgressBar
    private lateinit var note: TextView
    private lateinit var nowBar: View
    private lateinit var nowArt: ImageView
    private lateinit var nowName: TextView
    private lateinit var nowSub: TextView
    private lateinit var nowToggleBtn: Button

    /**
     * Null while the genre grid is shown. The async fetch compares its key with this field, so
     * clearing or changing it makes a late response skip painting.
     */
    private var genre: Genre? = null
    /**
     * Backs StationAdapter and the station click handler. It is emptied whenever the list is left
     * or reloaded, so a position from an old list cannot pick a station.
     */
    private var stations: List<RadioStation> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_radio)

        title = findViewById(R.id.radioTitle)
        hint = findViewById(R.id.radioHint)
        count = findViewById(R.id.radioCount)
        backBtn = findViewById(R.id.radioBackBtn)
        genreGrid = findViewById(R.id.genreGrid)
        stationList = findViewById(R.id.stationList)
        status = findViewById(R.id.radioStatus)
        busy = findViewById(R.id.radioBusy)
        note = findViewById(R.id.radioNote)
        nowBar = findViewById(R.id.nowBar)
        nowArt = findViewById(R.id.nowArt)
        nowName = findViewById(R.id.nowName)
        nowSub = findViewById(R.id.nowSub)
        nowToggleBtn = findViewById(R.id.nowToggleBtn)

        val genreAdapter = GenreAdapter()
        genreGrid.adapter = genreAdapter
        // The grid position indexes GENRES directly, so the order of GENRES is the order of the
        // tiles.
        genreGrid.setOnItemClickListener { _, _, pos, _ ->
            val g = GENRES.getOrNull(pos) ?: return@setOnItemClickListener
            // ClickGold.land runs BEFORE the swap, while the
            // tapped tile is still the one on screen.
            ClickGold.land(genreGrid, pos)
            openGenre(g)
        }
        stationList.setOnItemClickListener { _, _, pos, _ ->
            val st = stations.getOrNull(pos) ?: return@setOnItemClickListener
            // A station plays only with a current genre, because the genre label is passed to the
            // player and later used by GenreAdapter to mark the playing tile.
            val g = genre ?: return@setOnItemClickListener
            ClickGold.land(stationList, pos)
            RadioPlayer.playStation(st, g.label)
        }

        // Page Up/Down on the remote — covers whichever of the two lists
        // is currently visible.
        PageScroll.attach(
            findViewById(R.id.radioScrollUp),
            findViewById(R.id.radioScrollDown)
        ) { if (stationList.visibility == View.VISIBLE) stationList else genreGrid }

        // Both lists are wired once here, since each view lives for the whole activity and only
        // its visibility is swapped.
        ClickGold.syncSelection(genreGrid)
        ClickGold.syncSelection(stationList)
        ClickGold.followDrag(genreGrid, true)
        ClickGold.followDrag(stationList, true)

        backBtn.setOnClickListener { showGenres() }
        nowToggleBtn.setOnClickListener { RadioPlayer.toggle() }
        findViewById<Button>(R.id.nowStopBtn).setOnClickListener { RadioPlayer.stop() }

        count.text = "${GENRES.size} genres"
        // Start with focus on the grid so the remote can move around it straight away.
        genreGrid.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // The listener is set on every resume and cleared in onPause, so player updates only reach
        // this screen while it is in the foreground. The direct paintNow call catches up on any
        // change that happened while paused.
        RadioPlayer.listener = { paintNow() }
        paintNow()
    }

    override fun onPause() {
        // Audio keeps playing — only the UI callback goes away.
        if (RadioPlayer.listener != null) RadioPlayer.listener = null
        super.onPause()
    }

    override fun onDestroy() {
        // Leaving the Radio screen for good ends the music too.
        if (isFinishing) RadioPlayer.stop()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first returns from a station list to the grid. Only from the grid does it leave the
        // screen.
        if (genre != null) showGenres() else super.onBackPressed()
    }

    // ---- views ----

    private fun showGenres() {
        // Clearing genre here also makes any fetch still in flight drop its result instead of
        // painting the hidden list.
        genre = null
        stations = emptyList()
        title.text = "Radio"
        hint.text = "${GENRES.size} genres · live stations"
        count.text = "${GENRES.size} genres"
        backBtn.visibility = View.GONE
        stationList.visibility = View.GONE
        genreGrid.visibility = View.VISIBLE
        status.text = ""
        genreGrid.requestFocus()
    }

    private fun openGenre(g: Genre) {
        genre = g
        title.text = "${g.emoji} ${g.label}"
        hint.text = "Live stations from around the world — tap one to play it right here"
        backBtn.visibility = View.VISIBLE
        genreGrid.visibility = View.GONE
        stationList.visibility = View.VISIBLE
        // The adapter is cleared before anything else, so neither the cache path nor the network
        // path shows the previous genre's rows in the meantime.
        stationList.adapter = null   // drop the stale list until this one lands
        stations = emptyList()

        // Genre-level cache so flipping back and forth between two genres
        // doesn't hit the network every time.
        stationCache[g.key]?.let { (stamp, list) ->
            if (System.currentTimeMillis() - stamp < CACHE_MS) {
                paintStations(list)
                stationList.requestFocus()
                return
            }
        }
        busy.visibility = View.VISIBLE
        status.text = "Finding ${g.label} stations…"
        // Everything inside runs off the UI thread. Views are touched only inside runOnUiThread.
        PanelClient.runAsync {
            try {
                val out = PanelClient.call("getRadioStations", JSONObject().put("genre", g.key))
                val list = mutableListOf<RadioStation>()
                val arr = out.optJSONArray("stations")
                if (arr != null) for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let {
                        val s = RadioStation.fromJson(it)
                        // Entries with an empty stream URL are dropped, since nothing could be
                        // played from them. If every entry is dropped, the list is empty and
                        // paintStations shows the "no stations" message.
                        if (s.streamUrl.isNotEmpty()) list.add(s)
                    }
                }
                // The result is cached even when the user has already moved on, and even when it
                // is empty. Reopening that genre within 30 minutes then reuses it without a
                // network call.
                stationCache[g.key] = System.currentTimeMillis() to list
                runOnUiThread {
                    // The spinner is hidden whatever genre is current, but the list is painted
                    // only for the genre that asked for it.
                    busy.visibility = View.GONE
                    if (genre?.key == g.key) {   // still looking at it
                        paintStations(list)
                        stationList.requestFocus()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    busy.visibility = View.GONE
                    if (genre?.key == g.key) {
                        // On failure nothing is cached, so the next open of this genre tries the
                        // network again.
                        status.text = e.message ?: "The station list could not be loaded just now."
                        count.text = ""
                    }
                }
            }
        }
    }

    private fun paintStations(list: List<RadioStation>) {
        stations = list
        // A new adapter is made on each paint; it reads the stations field, which is set just
        // above.
        stationList.adapter = StationAdapter()
        count.text = if (list.isNotEmpty()) "${list.size} live stations" else ""
        status.text =
            if (list.isEmpty()) "No ${genre?.label} stations answered just now — try another genre, or this one again in a moment."
            else ""
    }

    /** The now-playing card + per-row highlight. Called on every player
     *  state change. */
    private fun paintNow() {
        // now pairs the playing station with the genre label it was started under; null means
        // nothing is loaded.
        val now = RadioPlayer.now
        if (now == null) {
            nowBar.visibility = View.GONE
            note.visibility = View.GONE
            (stationList.adapter as? BaseAdapter)?.notifyDataSetChanged()
            (genreGrid.adapter as? BaseAdapter)?.notifyDataSetChanged()
            return
        }
        val (st, g) = now
        nowBar.visibility = View.VISIBLE
        ImageLoader.load(st.favicon, nowArt)
        nowName.text = st.name
        // Empty parts are filtered out before joining. For example, "Jazz", "France", bitrate 128
        // and codec "MP3" give "Jazz · France · 128 kbps · MP3". A bitrate of 0 drops the kbps
        // part, and an empty country is skipped too.
        nowSub.text = listOf(
            g,
            st.country,
            if (st.bitrate > 0) "${st.bitrate} kbps" else "",
            st.codec
        ).filter { it.isNotEmpty() }.joinToString(" · ")
        nowToggleBtn.text = if (RadioPlayer.playing) "⏸ Pause" else "▶ Resume"

        // failed is checked before reconnecting, so if both are set only the failure text shows.
        note.text = when {
            RadioPlayer.failed -> "That station did not start — try another."
            RadioPlayer.reconnecting -> "⏳ Reconnecting… the station dropped — hold on a moment."
            else -> ""
        }
        note.visibility = if (note.text.isNotEmpty()) View.VISIBLE else View.GONE

        // repaint any currently visible row's and genre tile's "now playing" state
        (stationList.adapter as? BaseAdapter)?.notifyDataSetChanged()
        (genreGrid.adapter as? BaseAdapter)?.notifyDataSetChanged()
    }

    private inner class GenreAdapter : BaseAdapter() {
        override fun getCount() = GENRES.size
        override fun getItem(position: Int) = GENRES[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: LayoutInflater.from(this@RadioActivity)
                .inflate(R.layout.row_item, parent, false)
            val g = GENRES[position]
            // The tile is marked by comparing genre labels, matching the label passed to
            // playStation, not the genre key.
            val isPlaying = RadioPlayer.now?.second == g.label
            row.findViewById<TextView>(R.id.itemName).text =
                "${g.emoji} ${g.label}${if (isPlaying) "  ♪" else ""}"
            row.findViewById<TextView>(R.id.itemSub).text =
                if (isPlaying) "♪ Playing now" else g.blurb
            row.findViewById<TextView>(R.id.itemStar).visibility = View.GONE
            val logo = row.findViewById<ImageView>(R.id.itemLogo)
            logo.scaleType = ImageView.ScaleType.CENTER_CROP
            logo.setPadding(0, 0, 0, 0)
            logo.setImageResource(g.plate)   // bundled art never fetches
            return row
        }
    }

    private inner class StationAdapter : BaseAdapter() {
        override fun getCount() = stations.size
        override fun getItem(position: Int) = stations[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: LayoutInflater.from(this@RadioActivity)
                .inflate(R.layout.row_compact, parent, false)
            val st = stations[position]
            // Rows are matched to the playing station by stream URL. The ♪ prefix shows even while
            // paused, but the "Now playing" suffix needs playback to be running.
            val isPlaying = RadioPlayer.now?.first?.streamUrl == st.streamUrl
            row.findViewById<TextView>(R.id.compactName).text =
                (if (isPlaying) "♪ " else "") + st.name
            row.findViewById<TextView>(R.id.compactSub).text =
                listOf(
                    st.country,
                    if (st.bitrate > 0) "${st.bitrate} kbps" else "",
                    st.codec
                ).filter { it.isNotEmpty() }.joinToString(" · ") +
                    when {
                        isPlaying && RadioPlayer.playing -> " · Now playing"
                        else -> ""
                    }
            row.findViewById<TextView>(R.id.compactStar).visibility = View.GONE
            ImageLoader.load(st.favicon, row.findViewById<ImageView>(R.id.compactLogo))
            return row
        }
    }

    companion object {
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, the age after which a cached genre is fetched again.
         */
        private const val CACHE_MS = 30 * 60 * 1000L

        // genre key → (loadedAt ms, stations)
        @JvmField
        internal val stationCache = ConcurrentHashMap<String, Pair<Long, List<RadioStation>>>()

        /**
         * The key is sent to the server as the genre parameter and used as the cache key. The
         * label is shown on screen and used to match the playing genre.
         */
        val GENRES = listOf(
            Genre("pop", "Pop", "🎤", "Chart hits & today's favourites", R.drawable.genre_pop),
            Genre("rock", "Rock", "🎸", "Guitars, classics & anthems", R.drawable.genre_rock),
            Genre("reggae", "Reggae", "🌴", "Island rhythms & dancehall", R.drawable.genre_reggae),
            Genre("jazz", "Jazz", "🎷", "Late-night clubs & smooth sax", R.drawable.genre_jazz),
            Genre("classical", "Classical", "🎻", "Orchestras & concert halls", R.drawable.genre_classical),
            Genre("country", "Country", "🤠", "Porch songs & highway ballads", R.drawable.genre_country),
            Genre("hiphop", "Hip-Hop", "🎧", "Beats, bars & turntables", R.drawable.genre_hiphop),
            Genre("electronic", "Electronic", "🎹", "Synths, house & dance floors", R.drawable.genre_electronic),
            Genre("latin", "Latin", "💃", "Salsa, carnival & fiesta", R.drawable.genre_latin),
            Genre("oldies", "Oldies", "📻", "Golden hits from the vault", R.drawable.genre_oldies),
            Genre("chill", "Chill", "🌙", "Slow evenings, easy listening", R.drawable.genre_chill),
            Genre("news", "News & Talk", "🗞️", "Headlines, sport & conversation", R.drawable.genre_news)
        )
    }
}
