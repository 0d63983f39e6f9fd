/*
 * Runs the TV home screen: a wall of navigation tiles built in code, a Continue Watching row
 * filled from the feed, and a hidden staff menu. onCreate builds the tiles first, which fills
 * subViews and badgeViews and sets firstTile. It then paints the property identity from Prefs,
 * focuses the first tile and loads the feed. Each successful feed load repaints the identity,
 * rewrites tile subtitles and badges through those maps, and rebuilds the continue row. Select-key
 * presses are timed with a delayed runnable on the main-looper handler, so a long hold opens the
 * staff sheet; BACK closes it.
 */
package com.seldevan.tv

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONObject
import java.util.Locale

class HomeActivity : TvActivity() {

    private lateinit var status: TextView
    private lateinit var propertyName: TextView
    private lateinit var roomLabel: TextView
    private lateinit var logo: ImageView
    private lateinit var cwSection: View
    private lateinit var cwRow: LinearLayout
    private lateinit var cwClearBtn: Button
    /**
     * Main-looper handler shared by the staff-hold timer and the delayed hiding of the "Cleared."
     * note; both are cancelled or posted by runnable identity.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * The first tile added by buildWall (the Live TV tile); it gets focus on start and again
     * whenever the staff sheet closes.
     */
    private var firstTile: View? = null
    /**
     * Subtitle TextView of each tile, keyed by Door.key; makeTile fills it and paintTileSubs
     * rewrites the text from the feed.
     */
    private val subViews = HashMap<String, TextView>()
    /**
     * Hidden corner badge of each tile, keyed by Door.key; only the "messages" badge is ever
     * shown, by paintTileSubs.
     */
    private val badgeViews = HashMap<String, TextView>()

    // The staff-only device menu. Opened by long-pressing the header bar or by holding the select key.
    private lateinit var staffSheet: View
    private lateinit var staffRepairBtn: Button
    private lateinit var staffForgetBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        propertyName = findViewById(R.id.propertyName)
        roomLabel = findViewById(R.id.roomLabel)
        status = findViewById(R.id.homeStatus)
        logo = findViewById(R.id.propertyLogo)
        cwSection = findViewById(R.id.cwSection)
        cwRow = findViewById(R.id.cwRow)
        cwClearBtn = findViewById(R.id.cwClearBtn)
        // Clearing is optimistic: the row is hidden before the server call returns.
        cwClearBtn.setOnClickListener { clearContinueWatching() }
        // Must run before firstTile is focused and before any feed paint, because both depend on
        // the tiles and maps this creates.
        buildWall()

        staffSheet = findViewById(R.id.staffSheet)
        staffRepairBtn = findViewById(R.id.staffRepairBtn)
        staffForgetBtn = findViewById(R.id.staffForgetBtn)
        // Re-pair opens the pairing screen but keeps this activity on the stack, unlike Forget
        // below.
        staffRepairBtn.setOnClickListener { startActivity(Intent(this, PairActivity::class.java)) }
        // Forget = wipe this TV's local pairing, then go back to the pairing screen.
        staffForgetBtn.setOnClickListener {
            Prefs.forgetPairing()
            startActivity(Intent(this, PairActivity::class.java))
            finish()
        }
        // Long-press the header bar to open the staff menu.
        findViewById<View>(R.id.topBar).setOnLongClickListener { openStaffSheet(); true }

        paintIdentity()
        // Null-safe call, so if no tile was built, nothing receives focus.
        firstTile?.requestFocus()
        loadFeed()
    }

    private fun openStaffSheet() {
        // Guards against a second hold or long-press stealing focus back to the repair button
        // while the sheet is already open.
        if (staffSheet.visibility == View.VISIBLE) return
        staffSheet.visibility = View.VISIBLE
        staffRepairBtn.requestFocus()
    }

    private fun closeStaffSheet() {
        // Hidden, not just made invisible, so the sheet takes no space and dispatchKeyEvent
        // resumes hold timing.
        staffSheet.visibility = View.GONE
        firstTile?.requestFocus()
    }

    // Centre / ENTER / NUMPAD ENTER: a HOLD opens the staff menu.
    // We take the KeyEvent first so we can time the hold, and swallow the release after a hold fired.
    private var staffHoldFired = false
    /**
     * The flag is set before the sheet opens, so the matching ACTION_UP is recognised as the end
     * of a hold and dropped.
     */
    private val staffHoldRunnable = Runnable { staffHoldFired = true; openStaffSheet() }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While the sheet is open, select keys pass straight through so its buttons react to
        // ordinary presses.
        if (staffSheet.visibility == View.VISIBLE) return super.dispatchKeyEvent(event)
        val code = event.keyCode
        val isSelect = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER ||
            code == KeyEvent.KEYCODE_NUMPAD_ENTER
        if (!isSelect) return super.dispatchKeyEvent(event)
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // Only the first DOWN of a press starts the timer; auto-repeat DOWNs while the key
                // is held carry repeatCount above 0 and must not restart the 3 s countdown.
                if (event.repeatCount == 0) {
                    staffHoldFired = false
                    // Drops any timer left from an earlier press before posting a fresh one.
                    ui.removeCallbacks(staffHoldRunnable)
                    ui.postDelayed(staffHoldRunnable, STAFF_HOLD_MS)
                }
                // Return unhandled so the focused tile/button's own select handler still gets it — then a
                // SHORT press taps the tile/button normally. We only swallow on RELEASE if a hold fired.
            }
            KeyEvent.ACTION_UP -> {
                // A release before STAFF_HOLD_MS elapses cancels the timer, so a short press never
                // opens the menu.
                ui.removeCallbacks(staffHoldRunnable)
                if (staffHoldFired) { staffHoldFired = false; return true }   // a hold happened — dropped
            }
        }
        return super.dispatchKeyEvent(event)
    }

    // BACK closes the staff menu first.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only when the sheet is showing; otherwise BACK gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && staffSheet.visibility == View.VISIBLE) {
            closeStaffSheet()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // A backgrounded hold must never fire the staff menu: cancel a pending hold on leaving.
    override fun onPause() { ui.removeCallbacks(staffHoldRunnable); super.onPause() }

    /**
     * One home tile: key links it to subViews and badgeViews, plate is the background drawable,
     * the two sizes are text sizes in sp, and action runs on click.
     */
    private data class Door(
        val key: String, val plate: Int, val title: String, val sub: String,
        val titleSize: Float, val subSize: Float, val action: () -> Unit
    )

    /**
     * Builds three rows of tiles into layout rows found by id; the first row uses larger text
     * (30/15 sp) than the others (20/12.5 sp).
     */
    private fun buildWall() {
        val big = 30f to 15f
        val small = 20f to 12.5f
        val rows = listOf(
            R.id.wallRow1 to listOf(
                Door("live", R.drawable.tile_live_tv, "Live TV", "Channels, live now", big.first, big.second) { openList("live") },
                Door("movies", R.drawable.tile_movies, "Movies", "Films on demand", big.first, big.second) { openList("movies") },
                Door("series", R.drawable.tile_series, "Series", "Shows & episodes", big.first, big.second) { openList("series") }
            ),
            R.id.wallRow2 to listOf(
                Door("radio", R.drawable.tile_radio, "Radio", "12 genres · live stations", small.first, small.second) { startActivity(Intent(this, RadioActivity::class.java)) },
                Door("shop", R.drawable.tile_shop, "Shop", "Delivered to your room", small.first, small.second) { startActivity(Intent(this, ShopActivity::class.java)) },
                Door("games", R.drawable.tile_games, "Games", "The in-TV arcade", small.first, small.second) { startActivity(Intent(this, GamesActivity::class.java)) },
                Door("concierge", R.drawable.tile_concierge, "Concierge", "Ask me anything", small.first, small.second) { startActivity(Intent(this, ConciergeActivity::class.java)) }
            ),
            R.id.wallRow3 to listOf(
                Door("search", R.drawable.tile_search, "Search", "Titles & categories", small.first, small.second) { startActivity(Intent(this, SearchActivity::class.java)) },
                Door("favourites", R.drawable.tile_tonight, "★ Favourites", "Your starred picks", small.first, small.second) { startActivity(Intent(this, FavouritesActivity::class.java)) },
                Door("messages", R.drawable.tile_messages, "Messages", "From the front desk", small.first, small.second) { startActivity(Intent(this, MessagesActivity::class.java)) },
                Door("welcome", R.drawable.tile_welcome, "Welcome", "Your stay, in 9 languages", small.first, small.second) {
                    // Reopen the welcome anytime, as a fresh task.
                    startActivity(Intent(this, WelcomeActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                }
            )
        )
        /**
         * Tiles are added in list order, which is also the order D-pad focus moves across a row.
         */
        for ((rowId, doors) in rows) {
            val row = findViewById<LinearLayout>(rowId)
            doors.forEachIndexed { i, door ->
                val tile = makeTile(door, isLast = i == doors.lastIndex)
                row.addView(tile)
                // Only the very first tile of the first row is kept, since firstTile is set once
                // and never overwritten here.
                if (firstTile == null) firstTile = tile
            }
        }
    }

    /**
     * Layers the tile from back to front: the plate image, a scrim, the hidden badge, then the
     * title and subtitle block pinned to the bottom.
     */
    private fun makeTile(door: Door, isLast: Boolean): View {
        val tile = FrameLayout(this).apply {
            // Zero width with weight 1 makes every tile in a row the same width: thirds in the
            // first row, quarters in the others.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                .apply { if (!isLast) marginEnd = dp(14) }
            setBackgroundColor(getColor(R.color.tile_ground))
            isFocusable = true
            isClickable = true
            // The frame drawable is set as the foreground so it draws over the image and scrim.
            foreground = getDrawable(R.drawable.tile_frame)
            setOnClickListener { door.action() }
        }
        tile.addView(ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(door.plate)
            // The title doubles as the image's accessibility text.
            contentDescription = door.title
        })
        tile.addView(View(this).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            setBackgroundResource(R.drawable.tile_scrim)
        })
        val badge = TextView(this).apply {
            layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = Gravity.END or Gravity.TOP
                topMargin = dp(10); marginEnd = dp(10)
            }
            setBackgroundResource(R.drawable.connected_pill)
            setPadding(dp(12), dp(5), dp(12), dp(5))
            setTextColor(getColor(R.color.gold_light))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            typeface = Typeface.DEFAULT_BOLD
            // Stays hidden until paintTileSubs finds something to show.
            visibility = View.GONE
        }
        // Stored by door key; a repeated key would replace the earlier tile's entry.
        tile.addView(badge); badgeViews[door.key] = badge
        val text = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { gravity = Gravity.BOTTOM }
            setPadding(dp(20), 0, dp(16), dp(13))
        }
        text.addView(TextView(this).apply {
            this.text = door.title
            setTextColor(getColor(R.color.ink))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, door.titleSize)
            typeface = Typeface.DEFAULT_BOLD
            // The semi-transparent black shadow keeps text readable over bright plate images.
            setShadowLayer(6f, 0f, 2f, 0xAA000000.toInt())
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        })
        text.addView(TextView(this).apply {
            this.text = door.sub
            setTextColor(getColor(R.color.gold_2))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, door.subSize)
            setShadowLayer(4f, 0f, 1f, 0xAA000000.toInt())
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        })
        // Child index 1 is the subtitle because the title was added first; reordering the two
        // addView calls would break this lookup.
        subViews[door.key] = text.getChildAt(1) as TextView
        tile.addView(text)
        liftOnFocus(tile)
        return tile
    }

    /**
     * A focused view grows by 5.5% and rises to translationZ 14 over 160 ms, then animates back to
     * normal size and depth when focus leaves.
     */
    private fun liftOnFocus(tile: View) {
        tile.setOnFocusChangeListener { v, has ->
            v.animate()
                .scaleX(if (has) 1.055f else 1f).scaleY(if (has) 1.055f else 1f)
                .translationZ(if (has) 14f else 0f)
                .setDuration(160).start()
        }
    }

    private fun openList(part: String) {
        // The "part" extra ("live", "movies" or "series" from buildWall) tells ListActivity which
        // catalogue to show.
        startActivity(Intent(this, ListActivity::class.java).putExtra("part", part))
    }

    private fun paintIdentity() {
        // An empty stored name leaves whatever text the layout already shows, while an empty room
        // number blanks the room label.
        if (Prefs.propertyName.isNotEmpty()) propertyName.text = Prefs.propertyName
        roomLabel.text = if (Prefs.roomNumber.isNotEmpty()) "Room ${Prefs.roomNumber}" else ""
        if (Prefs.logoUrl.isNotEmpty()) {
            // The stored logo value goes through PanelClient.resolveUrl before loading, and an
            // empty value skips loading entirely.
            ImageLoader.load(PanelClient.resolveUrl(Prefs.logoUrl), logo)
        }
    }

    /**
     * Converts density-independent pixels to whole pixels for this screen; the fraction is
     * truncated by toInt.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * Builds one fixed-size 216×86 dp Continue Watching card that starts playback of its item when
     * clicked.
     */
    private fun continueChip(c: ContinueItem): View {
        val chip = FrameLayout(this).apply {
            isFocusable = true
            isClickable = true
            setBackgroundResource(R.drawable.poster_bg)
            foreground = getDrawable(R.drawable.tile_frame)
            layoutParams = LinearLayout.LayoutParams(dp(216), dp(86)).apply { marginEnd = dp(14) }
        }
        chip.addView(ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(0xFF0A1428.toInt())
            // The dark background colour shows until, or unless, the image loads.
            ImageLoader.load(c.image, this)
        })
        chip.addView(View(this).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            setBackgroundResource(R.drawable.tile_scrim)
        })
        val text = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { gravity = Gravity.BOTTOM }
            setPadding(dp(10), 0, dp(10), dp(8))
        }
        text.addView(TextView(this).apply {
            this.text = c.title
            setTextColor(getColor(R.color.cream))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            typeface = Typeface.DEFAULT_BOLD
            setShadowLayer(5f, 0f, 1f, 0xAA000000.toInt())
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        })
        text.addView(TextView(this).apply {
            // Label priority: live items read "● LIVE"; items with a known length and a saved
            // position show time left; otherwise the item's sub text, then its kind.
            this.text = when {
                c.itemKind == "live" -> "● LIVE"
                // Remaining time is rounded up to whole minutes: duration 3600 and position 3000
                // give (600+59)/60 = 10 min; position 3590 gives 69/60 = 1; a position past the
                // end gives at most 0, which maxOf lifts to 1.
                c.durationSeconds > 0 && c.positionSeconds > 0 -> "${maxOf(1, (c.durationSeconds - c.positionSeconds + 59) / 60)} min left"
                c.sub.isNotEmpty() -> c.sub
                else -> c.itemKind
            }
            setTextColor(getColor(R.color.gold_2))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setShadowLayer(4f, 0f, 1f, 0xAA000000.toInt())
            gravity = Gravity.START
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        })
        chip.addView(text)
        // Same condition as the time-left label, so a progress bar appears only on cards that show
        // minutes left.
        if (c.itemKind != "live" && c.durationSeconds > 0 && c.positionSeconds > 0) {
            val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 1000
                // Progress in tenths of a percent: position 1800 of 3600 gives 1800000/3600 = 500;
                // coerceIn caps a position past the end at 1000.
                progress = (c.positionSeconds * 1000 / c.durationSeconds).coerceIn(0, 1000)
                progressDrawable = getDrawable(R.drawable.seek_progress)
                layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, dp(4)).apply { gravity = Gravity.BOTTOM }
            }
            chip.addView(bar)
        }
        // Replaces the whole play queue with this one item before starting the player, so the
        // player has to read PlayQueue after these fields are set.
        chip.setOnClickListener {
            val item = c.toItem()
            PlayQueue.items = listOf(item)
            PlayQueue.index = 0
            PlayQueue.live = c.itemKind == "live"
            PlayQueue.resumeSeconds = c.resumeSeconds
            startActivity(Intent(this, PlayerActivity::class.java))
        }
        liftOnFocus(chip)
        return chip
    }

    // Clear this TV's own Continue Watching: send the view scope plus 'continue' only.
    private fun clearContinueWatching() {
        // The row is emptied and hidden at once; the server call below runs afterwards.
        cwRow.removeAllViews()
        cwSection.visibility = View.GONE
        status.visibility = View.VISIBLE
        status.text = "Cleared."
        PanelClient.runAsync {
            try {
                val body = JSONObject()
                    .put("scope", PanelClient.viewScope())
                    .put("which", "continue")
                // Sends the scope from PanelClient.viewScope with which = "continue", so only the
                // continue list is cleared.
                PanelClient.call("clearMyViewingLists", body)
                // Without invalidating, the next loadFeed could get a cached feed that still holds
                // the cleared items.
                FeedCache.invalidate()   // so the next loadFeed fetches fresh
                // The note is hidden after 3.5 s only if it still reads "Cleared.", so a message
                // written meanwhile, such as a load error, is left on screen.
                runOnUiThread { ui.postDelayed({ if (status.text.toString() == "Cleared.") { status.text = ""; status.visibility = View.GONE } }, CLEARED_NOTE_MS) }
            } catch (e: Exception) {
                runOnUiThread {
                    // After a failure the row is rebuilt from the feed, because it was already
                    // emptied above; the error is shown after loadFeed's "Loading your TV…".
                    loadFeed() // snap the row back to truth
                    status.visibility = View.VISIBLE
                    status.text = e.message ?: "Continue Watching could not be cleared just now."
                }
            }
        }
    }

    /**
     * Asks FeedCache for the feed with a success callback that repaints the screen and an error
     * callback that shows the message in the status line.
     */
    private fun loadFeed() {
        status.text = "Loading your TV…"
        FeedCache.fetch({ feed ->
            paintIdentity()
            paintTileSubs(feed)
            val cw = ArrayList<ContinueItem>()
            feed.optJSONArray("continueWatching")?.let { a ->
                for (i in 0 until a.length()) {
                    a.optJSONObject(i)?.let {
                        val cc = ContinueItem.fromJson(it)
                        // Entries without a URL are skipped, so cards that could not play never
                        // appear.
                        if (cc.url.isNotEmpty()) cw.add(cc)
                    }
                }
            }
            // The row is rebuilt from scratch on every load, so cards never pile up across
            // reloads.
            cwRow.removeAllViews()
            if (cw.isNotEmpty()) {
                cw.forEach { cwRow.addView(continueChip(it)) }
                cwSection.visibility = View.VISIBLE
            } else {
                cwSection.visibility = View.GONE
            }
            if (status.text.toString() == "Loading your TV…") { status.text = ""; status.visibility = View.GONE }  // the feed read fine — clear "Loading your TV…"
        }, { msg -> status.visibility = View.VISIBLE; status.text = msg })
    }

    companion object {
        // Hold the remote's select button this long to open the staff menu.
        private const val STAFF_HOLD_MS = 3000L
        /**
         * Delay before the "Cleared." note hides itself.
         */
        private const val CLEARED_NOTE_MS = 3500L

        /**
         * Returns the positive count under key, or null when the object or key is absent, the
         * value is JSON null, or the count is zero or below; null means the tile keeps its current
         * subtitle.
         */
        private fun positiveTotal(obj: JSONObject?, key: String): Int? =
            if (obj == null || obj.isNull(key)) null else obj.optInt(key, 0).takeIf { it > 0 }

        /**
         * Groups thousands with US separators whatever the device locale: 12345 becomes "12,345".
         */
        fun fmtCount(n: Int) = String.format(Locale.US, "%,d", n)
    }

    /**
     * Writes feed-driven subtitles and the messages badge onto the tiles through the maps filled
     * by makeTile.
     */
    private fun paintTileSubs(feed: JSONObject) {
        val tot = feed.optJSONObject("catalogueTotals")
        positiveTotal(tot, "live")?.let { subViews["live"]?.text = "${fmtCount(it)} channels" }
        positiveTotal(tot, "movies")?.let { subViews["movies"]?.text = "${fmtCount(it)} to watch" }
        positiveTotal(tot, "series")?.let { subViews["series"]?.text = "${fmtCount(it)} to watch" }
        // A missing product array counts as 0 products.
        val products = feed.optJSONArray("shopProducts")?.length() ?: 0
        // The shop subtitle is always rewritten; a missing shopEnabled flag counts as closed.
        subViews["shop"]?.text = if (feed.optBoolean("shopEnabled", false))
            "$products products · delivered to you"
        else
            "The shop is closed right now"
        val guestName = feed.optString("guestName", "").trim()
        // A blank or missing guest name leaves the Welcome subtitle unchanged.
        if (guestName.isNotEmpty()) {
            subViews["welcome"]?.text = "Hello, $guestName"
        }
        val unreadCount = feed.optInt("unreadCount", 0)
        val badge = badgeViews["messages"]
        // Zero or a missing unreadCount resets both the subtitle and the badge, so a badge from an
        // earlier load disappears once messages are read.
        if (unreadCount > 0) {
            subViews["messages"]?.text = "$unreadCount new from the front desk"
            badge?.text = "$unreadCount new"
            badge?.visibility = View.VISIBLE
        } else {
            subViews["messages"]?.text = "From the front desk"
            badge?.visibility = View.GONE
        }
    }
}
