/*
 * Checks that IdleWatch sends an idle screen back to WelcomeActivity in a fresh task within five
 * and a half minutes of looper time, and leaves PlayerActivity open.
 */
package com.seldevan.tv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.seldevan.tv.TestPanel.open
import com.seldevan.tv.TestPanel.pair
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IdleWatchTest {

    /** IdleWatch starts once per process; each test here gets a fresh application, so start it on that one. */
    @Before fun startTheWatchOnThisApplication() {
        // Clears the private started flag by reflection, so start registers on this test's
        // application.
        IdleWatch::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(IdleWatch, false)
        IdleWatch.start(RuntimeEnvironment.getApplication())
        pair()
    }

    private fun idleFiveAndAHalfMinutes(a: Activity): Intent? {
        shadowOf(a).clearNextStartedActivities()
        // 330 seconds of looper clock pass at once, with no real waiting. Earlier starts were
        // cleared just above, so only a start made during this idle is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(330))
        return shadowOf(a).nextStartedActivity
    }

    @Test fun anIdleScreenReturnsToWelcome() {
        val next = idleFiveAndAHalfMinutes(open(MessagesActivity::class.java))
        assertEquals(WelcomeActivity::class.java.name, next!!.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
    }

    @Test fun thePlayerIsNeverLeftForIdle() {
        PlayQueue.items = listOf(CatalogueItem("Harbour News 24", "News", "http://streams.harbour.invalid/live/101.ts", "", 101, false))
        PlayQueue.index = 0
        // Null means nothing was started while the player stayed open.
        assertNull(idleFiveAndAHalfMinutes(open(PlayerActivity::class.java)))
    }
}
