/*
 * Tests of launch and pairing against the test panel. MainActivity routes to PairActivity or
 * WelcomeActivity, and a valid code stores the room's details. Refused codes and credentials show
 * the panel's wording, and a sign-out queued on the panel unpairs the TV on its next launch.
 */
package com.seldevan.tv

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.seldevan.tv.TestPanel.follow
import com.seldevan.tv.TestPanel.open
import com.seldevan.tv.TestPanel.pair
import com.seldevan.tv.TestPanel.waitForText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchAndPairTest {

    @Test fun launchRecognisesTheTvAndRoutesAnUnpairedOneToPairing() {
        val next = follow(open(MainActivity::class.java))
        assertTrue(next is PairActivity)
        assertTrue(TestPanel.received("recogniseDevice").isNotEmpty())
    }

    @Test fun pairingCodeStoresTheRoomAndOpensWelcome() {
        assertTrue(pair() is WelcomeActivity)
        assertTrue(Prefs.isPaired)
        assertEquals("214", Prefs.roomNumber)
        assertEquals("room214", Prefs.lineUsername)
        assertEquals(4214, Prefs.subscriberId)
    }

    /**
     * Three refusals come in a row: a blank code, an unknown one and one meant for the staff app.
     * Each shows its own message, and afterwards the TV is still unpaired and the connect button
     * is enabled again.
     */
    @Test fun wrongStaffAndEmptyCodesShowTheirErrorAndLeaveTheTvUnpaired() {
        val screen = open(PairActivity::class.java)
        val input = screen.findViewById<EditText>(R.id.codeInput)
        val connect = screen.findViewById<View>(R.id.connectBtn)
        input.setText("  ")
        connect.performClick()
        waitForText(screen, "Type the pairing code from the panel first.")
        input.setText("ZZ999")
        connect.performClick()
        waitForText(screen, "That pairing code is not valid")
        input.setText("POST77")
        connect.performClick()
        waitForText(screen, "SeldeVan Post, the staff app")
        assertFalse(Prefs.isPaired)
        assertTrue(connect.isEnabled)
    }

    @Test fun signOutFromThePanelForgetsThePairingOnTheNextLaunch() {
        pair()
        // The sign-out is queued for this TV's device key. The next launch clears the pairing and
        // empties the room number.
        TestPanel.admin("/admin/signout", JSONObject().put("deviceKey", Prefs.getDeviceKey()))
        val next = follow(open(MainActivity::class.java))
        assertTrue(next is PairActivity)
        assertFalse(Prefs.isPaired)
        assertEquals("", Prefs.roomNumber)
    }

    @Test fun aPairedTvLaunchesToWelcomeWhenNoSignOutIsQueued() {
        pair()
        assertTrue(follow(open(MainActivity::class.java)) is WelcomeActivity)
        assertTrue(TestPanel.received("pollDeviceCommands").isNotEmpty())
    }

    @Test fun aRefusedCredentialShowsThePanelsMessage() {
        pair()
        // A credential the panel never issued makes the screen's next call come back with the
        // panel's not-paired message.
        Prefs.deviceCredential = "not-the-issued-credential"
        val messages = open(MessagesActivity::class.java)
        waitForText(messages, "This TV is not paired with the panel")
        assertTrue(messages.findViewById<TextView>(R.id.messagesStatus).text.isNotEmpty())
    }
}
