/*
 * Robolectric tests of the catalogue lists, the episode and favourites screens, search and
 * PlayerActivity, run against the test panel on a TV paired before each test. A test clicks rows
 * or keys, opens the activity that was started with follow, then checks PlayQueue and the requests
 * the panel recorded. Every wait runs the main looper in 20 ms steps for up to 20 seconds, so
 * panel answers are only seen after a wait.
 */
package com.seldevan.tv

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.seldevan.tv.TestPanel.click
import com.seldevan.tv.TestPanel.clickRow
import com.seldevan.tv.TestPanel.follow
import com.seldevan.tv.TestPanel.open
import com.seldevan.tv.TestPanel.pair
import com.seldevan.tv.TestPanel.waitFor
import com.seldevan.tv.TestPanel.waitForText
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {

    /**
     * pair() types the default code on PairActivity and follows to the screen it opens.
     */
    @Before fun paired() { pair() }

    /**
     * open() drops FeedCache first, so each list loads afresh; the part extra is the section name,
     * such as movies or live.
     */
    private fun list(part: String) = open(ListActivity::class.java, Intent().putExtra("part", part))

    private fun grid(a: android.app.Activity) = a.findViewById<AdapterView<*>>(R.id.itemGrid)

    /**
     * Drama shows two rows, and the queue holds both with Deep Harbour, the second, as current. In
     * PlayerActivity a previous key would step back to The Lighthouse Keeper, and a next key would
     * do nothing, because index 2 is outside the queue.
     */
    @Test fun aCategoryNarrowsTheListAndAMoviePlaysWithTheListAsItsQueue() {
        val movies = list("movies")
        clickRow(movies.findViewById<ListView>(R.id.categoryList), "Drama")
        waitFor("the Drama rows") { grid(movies).adapter?.count == 2 }
        assertTrue(TestPanel.received("xtreamCatalogCategory").any { it.optString("category") == "Drama" })
        clickRow(grid(movies), "Deep Harbour")
        assertTrue(follow(movies) is PlayerActivity)
        assertEquals("Deep Harbour", PlayQueue.current!!.name)
        assertEquals(listOf("The Lighthouse Keeper", "Deep Harbour"), PlayQueue.items.map { it.name })
        assertFalse(PlayQueue.live)
    }

    @Test fun recentlyAddedListsTheNewestFirst() {
        val movies = list("movies")
        clickRow(movies.findViewById<ListView>(R.id.categoryList), "Recently Added")
        waitFor("the recent rows") { grid(movies).adapter?.count == 3 }
        assertEquals("Tides of Summer", (grid(movies).adapter.getItem(0) as CatalogueItem).name)
    }

    /**
     * The header counts 2 episodes in Season 1 out of 3 in all, which leaves one for Season 2. The
     * queue built from Smokehouse holds just that one, so an episode is queued with its own season
     * only.
     */
    @Test fun aSeriesOpensItsEpisodesBySeasonAndAnEpisodePlaysWithItsSeason() {
        val series = list("series")
        clickRow(grid(series), "Coastal Kitchens")
        val episodes = follow(series)
        assertTrue(episodes is EpisodesActivity)
        waitForText(episodes, "2 episodes in Season 1 · 3 in all")
        clickRow(episodes.findViewById<ListView>(R.id.seasonList), "Season 2")
        clickRow(episodes.findViewById<ListView>(R.id.episodeList), "Smokehouse")
        assertTrue(follow(episodes) is PlayerActivity)
        assertEquals(listOf("Smokehouse"), PlayQueue.items.map { it.name })
    }

    /**
     * PlayerActivity clears its status only on STATE_READY, so an empty status means the title is
     * ready. The next key runs step(1), which reports the first title before moving on. pause()
     * runs onPause, which reports the second. durationSeconds 10 is the player's duration in ms
     * divided by 1000.
     */
    @Test fun thePlayerPlaysThroughTheRelayStepsOnAndReportsItsPosition() {
        val movies = list("movies")
        clickRow(grid(movies), "The Lighthouse Keeper")
        val player = follow(movies)
        val status = player.findViewById<TextView>(R.id.playerStatus)
        waitFor("the first title to be ready") { status.text.isEmpty() }
        player.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT))
        waitForText(player, "Tides of Summer")
        waitFor("the second title to be ready") { status.text.isEmpty() }
        TestPanel.pause(player)
        waitFor("both watch reports") {
            TestPanel.received("recordWatch").map { it.optString("title") to it.optInt("durationSeconds") }
                .containsAll(listOf("The Lighthouse Keeper" to 10, "Tides of Summer" to 10))
        }
        assertTrue(TestPanel.received("recordWatch").all { it.has("positionSeconds") })
    }

    /**
     * The queue is set directly here. Its host is under the reserved .invalid name and never
     * resolves, so onPlayerError puts up the message.
     */
    @Test fun aTitleThatCannotBePlayedShowsAMessage() {
        PlayQueue.items = listOf(CatalogueItem("Lost Reel", "Drama", "http://streams.harbour.invalid/gone.mp4", "", 9, false))
        PlayQueue.index = 0
        val player = open(PlayerActivity::class.java)
        waitForText(player, "This title could not be played just now.")
    }

    /**
     * Positions 0 of the live grid and 2 of the movies grid are long-clicked. The regex needs each
     * heading before its item, with Live TV before Movies. Playing the channel sets
     * PlayQueue.live, so PlayerActivity skips its watch reports.
     */
    @Test fun starredItemsAreListedBySectionAndPlay() {
        val live = list("live")
        waitFor("the channels") { grid(live).adapter?.count == 3 }
        grid(live).onItemLongClickListener.onItemLongClick(grid(live), null, 0, 0)
        val movies = list("movies")
        waitFor("the movies") { grid(movies).adapter?.count == 3 }
        grid(movies).onItemLongClickListener.onItemLongClick(grid(movies), null, 2, 0)
        val favourites = open(FavouritesActivity::class.java)
        val shown = TestPanel.screen(favourites)
        assertTrue(shown, Regex("Live TV.*Harbour News 24.*Movies.*Deep Harbour").containsMatchIn(shown))
        clickRow(favourites.findViewById<ListView>(R.id.favList), "Harbour News 24")
        assertTrue(follow(favourites) is PlayerActivity)
        assertTrue(PlayQueue.live)
    }

    /**
     * click finds a shown text view whose text equals the single character, so each letter is
     * pressed as an on-screen key.
     */
    @Test fun searchTypedOnTheKeyboardFindsTitlesAndCategories() {
        val search = open(SearchActivity::class.java)
        "HARBOUR".forEach { click(search, "$it") }
        search.findViewById<TextView>(R.id.searchBtn).performClick()
        waitForText(search, "Hold OK on a poster")
        assertTrue(TestPanel.received("xtreamSearch").any { it.optString("query") == "HARBOUR" })
        clickRow(search.findViewById<AdapterView<*>>(R.id.searchResults), "Deep Harbour")
        assertTrue(follow(search) is PlayerActivity)
        assertEquals("Deep Harbour", PlayQueue.current!!.name)
    }

    /**
     * The admin call names SPORT and one second. The test relies on it to make the SPORT search
     * answer after the later TIDES search.
     */
    @Test fun anEarlierSearchThatAnswersLastLeavesTheNewerResults() {
        TestPanel.admin("/admin/slow", JSONObject().put("query", "SPORT").put("seconds", 1))
        val search = open(SearchActivity::class.java)
        "SPORT".forEach { click(search, "$it") }
        search.findViewById<TextView>(R.id.searchBtn).performClick()
        click(search, "Clear")
        "TIDES".forEach { click(search, "$it") }
        search.findViewById<TextView>(R.id.searchBtn).performClick()
        waitFor("the earlier search to answer") { TestPanel.received("xtreamSearch").count { it.optString("query") == "SPORT" } == 3 }
        // This gives about one second of looper and real time for the late SPORT answer to arrive
        // and be handled before the results are read.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
        val results = search.findViewById<AdapterView<*>>(R.id.searchResults)
        assertEquals(listOf("Tides of Summer"), (0 until results.adapter.count).map { (results.adapter.getItem(it) as? SearchActivity.Cell.Title)?.item?.name })
        assertEquals("1 results", search.findViewById<TextView>(R.id.searchCount).text.toString())
    }
}
