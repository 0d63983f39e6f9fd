/*
 * Tests of the room services against the test panel, each on a paired TV: bulletins, the shop and
 * its card payment, radio playback, the concierge and the arcade's access gate. Each test drives
 * one screen through TestPanel's clicks and waits, then checks the screen text and the requests
 * the panel recorded.
 */
package com.seldevan.tv

import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import com.seldevan.tv.TestPanel.click
import com.seldevan.tv.TestPanel.clickRow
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
class RoomServicesTest {

    @Before fun paired() { pair() }

    @Test fun openingABulletinMarksItRead() {
        val messages = open(MessagesActivity::class.java)
        waitForText(messages, "2 new")
        clickRow(messages.findViewById<AdapterView<*>>(R.id.bulletinList), "Pool hours")
        // This is read with no wait, so the unread count must drop on the click itself. The read
        // mark and the refreshed feed arrive later and are waited for.
        assertEquals("1 new", messages.findViewById<TextView>(R.id.messagesCount).text.toString())
        waitFor("the read mark") { TestPanel.received("markBulletinRead").any { it.optInt("bulletinId") == 1 } }
        waitFor("the refreshed feed") { FeedCache.feed?.optInt("unreadCount") == 1 }
    }

    /**
     * Each row click adds one box, so the basket holds two. USD 24.00 is 2400 cents, so one box
     * costs 1200 cents. The order button then calls placeOrder, whose success shows the card note
     * waited for here.
     */
    private fun orderChocolate(): ShopActivity {
        val shop = open(ShopActivity::class.java)
        val list = shop.findViewById<AdapterView<*>>(R.id.shopList)
        clickRow(list, "Chocolate box")
        clickRow(list, "Chocolate box")
        waitForText(shop, "Total: USD 24.00")
        shop.findViewById<View>(R.id.shopOrderBtn).performClick()
        waitForText(shop, "Pay by card at the link on your order")
        return shop
    }

    @Test fun anOrderIsPlacedAndItsCardPaymentIsPolledUntilPaid() {
        val shop = orderChocolate()
        val orderId = Regex("Order (\\d+) placed").find(TestPanel.screen(shop))!!.groupValues[1].toInt()
        assertTrue(TestPanel.received("placeShopOrder").any {
            it.getJSONArray("items").getJSONObject(0).toString() == JSONObject().put("productId", 12).put("qty", 2).toString()
        })
        // Marks the order paid on the panel. The next getShopOrderPayment poll, run every 4000 ms
        // by cardPoll, answers paid, and showCardDone puts up the thank-you text.
        TestPanel.admin("/admin/pay", JSONObject().put("orderId", orderId))
        waitForText(shop, "Paid — thank you! Your order is on its way.")
        assertTrue(TestPanel.received("getShopOrderPayment").any { it.optInt("orderId") == orderId })
    }

    /**
     * TestPanel starts the panel with --order-ttl 3, and this test relies on that for the order to
     * expire within the wait. On expired, paintCardNote drops cardPay and returns to LIST.
     * placeOrder had already cleared the basket, so the order button now refuses it as empty.
     */
    @Test fun anUnpaidOrderExpiresAndAnEmptyBasketIsRefused() {
        val shop = orderChocolate()
        waitForText(shop, "This payment link has expired.")
        shop.findViewById<View>(R.id.shopOrderBtn).performClick()
        waitForText(shop, "Your basket is empty — pick something first.")
    }

    @Test fun radioPlaysAGenresStationThroughTheSoundUrlAndPausesAndStops() {
        val radio = open(RadioActivity::class.java)
        clickRow(radio.findViewById<AdapterView<*>>(R.id.genreGrid), "Jazz")
        val stations = radio.findViewById<AdapterView<*>>(R.id.stationList)
        waitFor("the jazz stations") { stations.adapter?.count == 2 }
        clickRow(stations, "Blue Note Coast")
        waitForText(radio, "Jazz · AU · 96 kbps · AAC")
        waitForText(radio, "⏸ Pause")
        // A live station keeps playing past the end of any finished file, with no drop in between.
        repeat(240) {
            // 240 steps of 50 ms give about twelve seconds of looper and real time.
            // RealTimeAudioTrack plays at clock pace, so the toggle must keep reading Pause
            // throughout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50)
            assertEquals("⏸ Pause", radio.findViewById<TextView>(R.id.nowToggleBtn).text.toString())
        }
        click(radio, "⏸ Pause")
        waitForText(radio, "▶ Resume")
        click(radio, "▶ Resume")
        waitForText(radio, "⏸ Pause")
        radio.findViewById<View>(R.id.nowStopBtn).performClick()
        waitFor("the now-playing bar to close") { radio.findViewById<View>(R.id.nowBar).visibility == View.GONE }
        assertFalse(RadioPlayer.hasStation())
    }

    @Test fun theConciergeAnswersATypedQuestionFromTheGuideAndSpeaksIt() {
        val concierge = open(ConciergeActivity::class.java)
        waitForText(concierge, "Ask anything about your stay at Harbour View Hotel")
        click(concierge, "Español")
        concierge.findViewById<EditText>(R.id.questionField).setText("¿A qué hora es el desayuno?")
        concierge.findViewById<View>(R.id.askBtn).performClick()
        waitForText(concierge, "El desayuno se sirve en el restaurante Lighthouse")
        assertTrue(TestPanel.received("conciergeChat").any { it.optString("lang") == "es" })
        waitFor("the spoken answer") { TestPanel.received("conciergeSpeak").any { it.optString("lang") == "es" } }
    }

    @Test fun theArcadeGateRefusesAWrongOrEmptyCodeAndStaysUp() {
        val games = open(GamesActivity::class.java)
        val gate = games.findViewById<View>(R.id.gamesGate)
        waitFor("the access check") { TestPanel.received("checkGamesAccess").isNotEmpty() && gate.visibility == View.VISIBLE }
        for (code in listOf("", "WRONG123")) {
            // texts skips views that are not VISIBLE. Hiding the error first means the wait below
            // sees the message only once this attempt shows it again.
            games.findViewById<View>(R.id.gamesGateError).visibility = View.GONE
            games.findViewById<EditText>(R.id.gamesCodeInput).setText(code)
            games.findViewById<View>(R.id.gamesEnterBtn).performClick()
            waitForText(games, "That code did not work — check it and try again.")
            assertEquals(View.VISIBLE, gate.visibility)
            assertEquals(View.GONE, games.findViewById<View>(R.id.gamesWeb).visibility)
            assertEquals("", Prefs.arcadeCode)
        }
    }
}
