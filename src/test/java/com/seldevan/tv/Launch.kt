/*
 * The start example: launches the app as its users do, from MainActivity, under Robolectric, with
 * the panel setting pointing at the stand-in panel in stubs/. It follows the activities the app
 * starts and prints the screen reached and its visible texts. Run only by its own command:
 * mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.seldevan.tv

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun start() {
        println("Panel: ${TestPanel.base}")
        var screen: Activity = TestPanel.open(MainActivity::class.java)
        while (true) {
            TestPanel.waitFor("the screen to settle") { shadowOf(screen).peekNextStartedActivity() != null || screen !is MainActivity }
            if (shadowOf(screen).peekNextStartedActivity() == null) break
            screen = TestPanel.follow(screen)
        }
        TestPanel.waitFor("the screen to settle") { true }
        println("Screen reached: ${screen.javaClass.simpleName}")
        TestPanel.texts(screen.window.decorView).forEach { println("  $it") }
    }
}
