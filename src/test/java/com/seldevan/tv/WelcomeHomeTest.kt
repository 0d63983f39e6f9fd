/*
 * Robolectric tests that drive the welcome, home and pairing screens through TestPanel helpers and
 * then check both what the UI shows and the requests reported by TestPanel.received. Each test
 * starts with pair(). The first test uses the screen pair() returns as the welcome screen; the
 * others open screens directly. Waits poll for asynchronous feed text and requests before
 * asserting.
 */
package com.seldevan.tv

import android.view.View
import android.widget.GridView
import com.seldevan.tv.TestPanel.click
import com.seldevan.tv.TestPanel.clickRow
import com.seldevan.tv.TestPanel.follow
import com.seldevan.tv.TestPanel.open
import com.seldevan.tv.TestPanel.pair
import com.seldevan.tv.TestPanel.waitFor
import com.seldevan.tv.TestPanel.waitForText
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class WelcomeHomeTest {

    @Test fun welcomeGreetsTheGuestTakesALanguageSpeaksAndGoesHome() {
        // Counts the bytes written to any AudioTrack, so the test proves the greeting was played
        // and not only requested.
        val played = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        val welcome = pair()
        waitForText(welcome, "Welcome, Ms Alvarez")
        click(welcome, "🌐 Choose language")
        clickRow(welcome.findViewById<GridView>(R.id.langGrid), "Español")
        click(welcome, "Tap here to open")
        assertTrue(follow(welcome) is HomeActivity)
        // Choosing Español stores "es" as today's welcome language.
        assertEquals("es", Prefs.getWelcomedLangToday())
        // Speech is asynchronous, so this polls until a conciergeSpeak request carries the Spanish
        // greeting with the guest's name.
        waitFor("the spoken greeting") {
            TestPanel.received("conciergeSpeak").any { it.optString("text").startsWith("Bienvenido a Harbour View, Ms Alvarez") }
        }
        waitFor("the greeting to play") { played.get() > 0 }
    }

    @Test fun aGuestWelcomedTodayIsWelcomedBackWithoutTheChooser() {
        pair()
        // Saving today's welcome makes the screen say welcome back with no chooser, and the test
        // checks that no conciergeSpeak request was sent.
        Prefs.saveWelcomed("en")
        val welcome = open(WelcomeActivity::class.java)
        waitForText(welcome, "Welcome back, Ms Alvarez")
        click(welcome, "Tap here to open")
        assertTrue(follow(welcome) is HomeActivity)
        assertTrue(TestPanel.received("conciergeSpeak").isEmpty())
    }

    @Test fun homeTilesShowTheFeedAndOpenEveryScreen() {
        pair()
        val home = open(HomeActivity::class.java)
        waitForText(home, "3 products · delivered to you")
        waitForText(home, "2 new from the front desk")
        waitForText(home, "Room 214")
        // Each tile label maps to the activity it must start, and several tiles share
        // ListActivity.
        val screens = mapOf("Live TV" to ListActivity::class.java, "Movies" to ListActivity::class.java,
            "Series" to ListActivity::class.java, "Radio" to RadioActivity::class.java,
            "Shop" to ShopActivity::class.java, "Games" to GamesActivity::class.java,
            "Concierge" to ConciergeActivity::class.java, "Search" to SearchActivity::class.java,
            "★ Favourites" to FavouritesActivity::class.java, "Messages" to MessagesActivity::class.java,
            "Welcome" to WelcomeActivity::class.java)
        for ((tile, screen) in screens) {
            click(home, tile)
            // The tile name is the failure message, so a mismatch names the tile. Robolectric's
            // nextStartedActivity removes the intent it returns, so each click is checked against
            // its own intent.
            assertEquals(tile, screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }

    @Test fun continueWatchingResumesAndClears() {
        pair()
        // This records 600 of 3600 seconds, which leaves 3000 seconds, or the 50 min left shown
        // below.
        PanelClient.recordWatch(CatalogueItem.fromJson(JSONObject().put("name", "Deep Harbour")
            .put("category", "Drama").put("url", "http://streams.harbour.invalid/movie/203.mp4")), 600, 3600)
        waitFor("the watch record") { TestPanel.received("recordWatch").isNotEmpty() }
        val home = open(HomeActivity::class.java)
        waitForText(home, "Deep Harbour")
        waitForText(home, "50 min left")
        click(home, "Deep Harbour")
        assertTrue(follow(home) is PlayerActivity)
        // Opening the item resumes from the recorded 600 seconds.
        assertEquals(600, PlayQueue.resumeSeconds)
        click(home, "Clear")
        assertEquals(View.GONE, home.findViewById<View>(R.id.cwSection).visibility)
        waitFor("the clear request") {
            TestPanel.received("clearMyViewingLists").any { it.optString("scope") == "line:4214" }
        }
        // The feed cache is invalidated before home is reopened, and the wait for the products
        // line makes the screen text checked next come from a loaded feed.
        FeedCache.invalidate()
        assertFalse(TestPanel.screen(open(HomeActivity::class.java).also { waitForText(it, "3 products · delivered to you") })
            .contains("Deep Harbour"))
    }

    @Test fun staffSheetForgetsThePairing() {
        pair()
        val home = open(HomeActivity::class.java)
        // A long press on the top bar opens the sheet that holds Forget.
        home.findViewById<View>(R.id.topBar).performLongClick()
        click(home, "Forget")
        assertFalse(Prefs.isPaired)
        assertTrue(follow(home) is PairActivity)
    }
}
